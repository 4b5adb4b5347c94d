/*
 * Boots the JavaFX UI: it prepares the database in the per-user application data directory, loads
 * user settings, lets LicenseService pick the license tier from them, then loads MainView.fxml and
 * gives the same settings object to its controller. The window title reflects the tier only as it
 * was at startup. The close handler is installed after the stage is shown.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.config.AppProperties;
import com.lorrenex.minit.config.LicenseService;
import com.lorrenex.minit.config.UserDirectory;
import com.lorrenex.minit.config.UserSettings;
import com.lorrenex.minit.db.DatabaseCopy;

import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MainApp extends Application {

    private static final String SETTINGS_FILE = "settings.properties";

    /**
     * Read once when the class loads; names both the application data directory and the settings
     * store.
     */
    private static final String APP_NAME =  AppProperties.getInstance().get("app.name");

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Any failure below is printed and logged, and the application then exits without showing
        // a window.
        try {
            log.info("Starting JavaFX application");

            // Initialize the database in the application data directory
            DatabaseCopy databaseCopy = new DatabaseCopy();
            // Done first, so a failure here stops startup before settings or the license are read.
            databaseCopy.initialize(UserDirectory.getAppDataDirectory(APP_NAME));

            // Read from properties
            String dbconn = AppProperties.getInstance().get("database.connection");
            // Only logged; the connection string is not passed on from here.
            log.info("dbconn: " + dbconn);

            // Load user settings
            UserSettings settings = new UserSettings(APP_NAME, SETTINGS_FILE);

            // Initialize LicenseService; tier is Basic or Pro
            LicenseService.getInstance().initialize(settings);

            // Resolved relative to MainApp's package, so the FXML must sit in that package path on
            // the classpath.
            URL fxmlLocation = getClass().getResource("MainView.fxml");

            if (fxmlLocation == null) {
                throw new RuntimeException("Cannot find MainView.fxml file. Make sure it's in the resources folder or same package as MainApp.java");
            }

            FXMLLoader loader = new FXMLLoader(fxmlLocation);
            // Opens at 1800×1000; the minimums set below only limit how far the user can shrink
            // it.
            Scene scene = new Scene(loader.load(), 1800, 1000);

            // Get controller and pass settings
            MainController mainController = loader.getController();
            // The same settings instance went to LicenseService, so the controller and the service
            // share its values.
            mainController.setUserSettings(settings);

            // Build window title with current license tier
            String licenseTitle = LicenseService.getInstance().isProLicense()
                    ? "Acme Desk — Pro License"
                    : "Acme Desk — Basic License";
            // Set once here; nothing shown updates the title if the license changes later.
            primaryStage.setTitle(licenseTitle);
            primaryStage.setMinWidth(800);
            primaryStage.setMinHeight(400);
            primaryStage.setScene(scene);
            primaryStage.show();

            // Called after show, handing the controller the displayed stage so it can attach its
            // close behaviour.
            mainController.setupCloseHandler(primaryStage);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error loading FXML: {}", e.getMessage());
            Platform.exit();
        }
    }
}
