/*
 * Tests the license dialog as the program opens it. Each scenario writes a token into the stored
 * settings, starts the whole program through MainApp.start, opens the license view from the menu,
 * and then reads its status text and fields. Before any test runs, a small HTTP server is launched
 * as a separate Java process on a free port. Its address is published through the activation.url
 * system property, so that activation requests go to it.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.config.UserSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;

import static com.lorrenex.minit.FxTestSupport.answerAlert;
import static com.lorrenex.minit.FxTestSupport.call;
import static com.lorrenex.minit.FxTestSupport.later;
import static com.lorrenex.minit.FxTestSupport.node;
import static com.lorrenex.minit.FxTestSupport.run;
import static com.lorrenex.minit.FxTestSupport.text;
import static com.lorrenex.minit.FxTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Help ▸ License… as the program opens it after MainApp.start, against the activation server
 * stand-in (stubs/ActivationServer.java), which always refuses. No token here passes the check.
 */
class LicenseControllerTest {

    /**
     * Kept so that the server process can be destroyed once every test has run.
     */
    private static Process activationServer;

    @BeforeAll
    static void startActivationServerAndFx() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port. The socket is closed again so the
        // child process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the single source file with the java launcher of the running JDK and passes the
        // port. Stderr is merged so that the ready line can be read from one stream.
        activationServer = new ProcessBuilder(java, "stubs/ActivationServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(activationServer.getInputStream())).readLine();
        // Set before any test starts the program.
        System.setProperty("activation.url", "http://localhost:" + port);
        FxTestSupport.startFx();
    }

    @AfterAll
    static void stopActivationServer() {
        activationServer.destroy();
    }

    /**
     * Builds a dot-separated three-part token. The first and last parts are fixed, and the middle
     * part is a JSON payload in unpadded base64url. The payload carries application, email,
     * license and expires in epoch seconds, so each case can vary just the field under test.
     */
    private static String token(String application, String license, long expires) {
        String payload = "{\"application\":\"" + application + "\",\"email\":\"buyer@example.com\",\"license\":\""
                + license + "\",\"expires\":" + expires + "}";
        return "eyJhbGciOiJub25lIn0."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + ".c2ln";
    }

    /** Starts the program with this stored token and opens Help ▸ License…. */
    private static Scene openLicense(String storedToken) throws Exception {
        // Every call starts over. Windows from the previous opening are hidden and the data folder
        // is reset before the token is written.
        FxTestSupport.closeWindows();
        FxTestSupport.resetDataDir();
        UserSettings settings = new UserSettings("minit", "settings.properties");
        settings.set("jwt.token", storedToken);
        // The token is written to settings.properties on disk, so the program started next finds
        // it there.
        settings.save();
        run(() -> {
            Stage main = new Stage();
            try {
                new MainApp().start(main);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The menu item is fired in the same FX call, and window then polls for the dialog's
            // title.
            FxTestSupport.menuItem(main.getScene(), "License…").fire();
        });
        return window("Your License").getScene();
    }

    private static void press(Scene scene, String buttonText) {
        // Queued without waiting, because these buttons open an alert that answerAlert must then
        // answer.
        later(() -> FxTestSupport.button(scene, buttonText).fire());
    }

    @Test
    void refusedTokensSayWhyAndRemoveLicenseClearsTheStoredToken() throws Exception {
        // One year ahead in epoch seconds: 365 × 86400 = 31,536,000 seconds are added to now.
        long nextYear = Instant.now().getEpochSecond() + 365L * 86400;

        // A string with no token structure yields the malformed message and a placeholder in the
        // application field.
        Scene scene = openLicense("not-a-token");
        assertEquals("Token is invalid or malformed.", text(scene, "statusLabel"));
        assertEquals("(invalid token)", call(() -> ((TextField) node(scene, "applicationField")).getText()));

        assertEquals("Token is for application \"other\", but this application is \"minit\".",
                text(openLicense(token("other", "pro", nextYear)), "statusLabel"));
        // An expires of 1,000,000,000 seconds lies in the past, so the expired message is shown.
        // Only its beginning is checked.
        assertTrue(text(openLicense(token("minit", "pro", 1_000_000_000L)), "statusLabel")
                .startsWith("License token expired on 09/"));

        // A current token for this application with license basic is refused as not Pro, yet the
        // email field is still filled from the payload.
        Scene basic = openLicense(token("minit", "basic", nextYear));
        assertEquals("Token does not grant a Pro license (type: \"basic\").", text(basic, "statusLabel"));
        assertEquals("buyer@example.com", call(() -> ((TextField) node(basic, "licenseEmailField")).getText()));

        // Remove License asks for confirmation. After OK, the status reports Basic mode and the
        // stored token is an empty string rather than absent.
        press(basic, "Remove License");
        answerAlert("OK");
        assertEquals("License removed. Running in Basic mode.", text(basic, "statusLabel"));
        assertEquals("", new UserSettings("minit", "settings.properties").get("jwt.token", null));
    }

    @Test
    void activateRefusesEmptyEmailAndReportsTheServersRefusal() throws Exception {
        // An empty stored token opens the dialog without a license, so Activate is available to
        // try.
        Scene scene = openLicense("");

        // With the email field empty, Activate only shows a warning.
        press(scene, "Activate");
        assertEquals("Please enter your email address.", answerAlert("OK"));

        run(() -> ((TextField) node(scene, "emailField")).setText("buyer@example.com"));
        // With an email, the request goes to the local server. Its refusal is reported in an
        // alert, and the button's label is back to Activate afterwards.
        press(scene, "Activate");
        assertTrue(answerAlert("OK").startsWith("License is not activated."));
        assertEquals("Activate", text(scene, "activateButton"));
    }
}
