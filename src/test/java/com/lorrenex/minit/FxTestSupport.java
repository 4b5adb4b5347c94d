package com.lorrenex.minit;

import com.lorrenex.minit.config.UserDirectory;
import com.lorrenex.minit.config.UserSettings;
import com.lorrenex.minit.db.DatabaseCopy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Headless JavaFX (Monocle) helpers, the test data folder and sample X12 files.
 * Surefire points user.home under target/, so the data folder is target/test-home/.minit.
 */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    public static Path dataDir() {
        return UserDirectory.getAppDataDirectory("minit");
    }

    /** Empties the data folder but for the standards database, which is copied in if missing. */
    public static void resetDataDir() throws IOException {
        try (Stream<Path> files = Files.list(dataDir())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!p.getFileName().toString().startsWith("edistddb")) {
                    deleteTree(p);
                }
            }
        }
        new DatabaseCopy().initialize(dataDir());
    }

    public static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this JVM
        }
        Platform.setImplicitExit(false);
    }

    /** Runs on the FX thread and waits for the result. */
    public static <T> T call(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Runs on the FX thread without waiting: for actions that open a blocking dialog. */
    public static void later(Runnable action) {
        Platform.runLater(action);
    }

    /** Polls on the FX thread until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a showing window with this title. */
    public static Stage window(String title) throws Exception {
        Stage[] found = new Stage[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for an alert, presses the button with this text and returns the alert's text. */
    public static String answerAlert(String buttonText) throws Exception {
        DialogPane[] pane = new DialogPane[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p) {
                    pane[0] = p;
                    return true;
                }
            }
            return false;
        });
        return call(() -> {
            for (var type : pane[0].getButtonTypes()) {
                if (type.getText().equals(buttonText)) {
                    ((Button) pane[0].lookupButton(type)).fire();
                    return pane[0].getContentText();
                }
            }
            throw new AssertionError("no button " + buttonText);
        });
    }

    public static void closeWindows() throws Exception {
        run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /** A menu bar item by its text. */
    public static MenuItem menuItem(Scene scene, String text) {
        return ((MenuBar) scene.lookup(".menu-bar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    /** A button by its text. */
    public static Button button(Scene scene, String text) {
        return scene.getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Scene scene, String fxId) {
        return (T) scene.lookup("#" + fxId);
    }

    public static String text(Scene scene, String fxId) throws Exception {
        return call(() -> ((Labeled) node(scene, fxId)).getText());
    }

    /** A dialog view loaded and shown the way MainController opens it. */
    public static FXMLLoader showView(String fxml) throws Exception {
        return call(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource(fxml));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            return loader;
        });
    }

    /** The main window loaded the way MainApp.start loads it. */
    public static FXMLLoader showMainWindow() throws Exception {
        return call(() -> {
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("MainView.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load(), 1200, 800));
            MainController controller = loader.getController();
            controller.setUserSettings(new UserSettings("minit", "settings.properties"));
            stage.show();
            controller.setupCloseHandler(stage);
            return loader;
        });
    }

    /**
     * An 850 of release 5010 with '*', '>' and '~', one segment a line, with Ship To and Bill To
     * N1 loops, REF04 as a composite and {@code lines} PO1 lines; it has no GE or IEA.
     */
    public static Path write850(Path file, int lines) throws IOException {
        StringBuilder sb = new StringBuilder()
                .append("ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER1      ")
                .append("*240101*1200*^*00501*000000001*0*P*>~\n")
                .append("GS*PO*SENDER1*RECEIVER1*20240101*1200*1*X*005010~\n")
                .append("ST*850*0001~\n")
                .append("BEG*00*SA*PO12345**20240101~\n")
                .append("REF*DP*042**VR>V1>IA>IA7~\n")
                .append("DTM*002*20240115~\n")
                .append("N1*ST*Main Warehouse*92*WH1~\n")
                .append("N3*1 Dock Road~\n")
                .append("N4*Springfield*IL*62701*US~\n")
                .append("N1*BT*Head Office*92*HO1~\n");
        for (int i = 1; i <= lines; i++) {
            sb.append("PO1*").append(i).append("*10*EA*2.50**VP*SKU").append(i).append("~\n");
        }
        sb.append("CTT*").append(lines).append("~\n")
          .append("SE*").append(lines + 9).append("*0001~\n");
        Files.createDirectories(file.getParent());
        return Files.writeString(file, sb.toString());
    }
}
