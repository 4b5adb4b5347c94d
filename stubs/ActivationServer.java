// Stand-in for the licence activation server, which cannot be had here. It always refuses:
// every GET under /api/keys/ is answered 404, which the License dialog reports as
// "License is not activated…". It hands out no token.
//
// Run: java stubs/ActivationServer.java [port]   (default 8089)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ActivationServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/keys/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Activation stand-in refusing on http://localhost:" + port);
    }
}
