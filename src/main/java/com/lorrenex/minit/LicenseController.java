/*
 * Drives the license dialog, where a token arrives from stored settings, the clipboard or an HTTP
 * lookup by email. Each path fills the detail fields from the decoded token, hands the token to
 * the shared LicenseService singleton for validation and reports the result in the status label;
 * the paste and activate paths also persist it through UserSettings. setUserSettings must run
 * after FXML injection because it writes to injected controls, and saving or removing skips
 * persistence while the settings are null. Activation does its network call on a daemon thread
 * through a JavaFX Task, whose succeeded and failed callbacks run on the FX thread before touching
 * controls.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.config.AppProperties;
import com.lorrenex.minit.config.LicenseNotActivatedException;
import com.lorrenex.minit.config.LicenseService;
import com.lorrenex.minit.config.UserSettings;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the License dialog.
 * <ul>
 *   <li>"Paste Token" — reads the JWT from the system clipboard and applies it instantly (offline).</li>
 *   <li>"Activate"    — fetches the PRO token from the activation server using an email address.</li>
 * </ul>
 */
@Slf4j
public class LicenseController {

    /** The activation server; the system property activation.url points it elsewhere. */
    private static final String ACTIVATE_API_BASE_URL =
            System.getProperty("activation.url", "http://activation.example");
    /**
     * Read once when the class loads and used as a path segment of every activation request.
     */
    private static final String APP_NAME              = AppProperties.getInstance().get("app.name");

    /**
     * Applied both as the client's connect timeout and as the request's own timeout in onActivate.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /** Pattern to extract the JWT token from the server JSON response: {"token":"eyJ..."} */
    private static final Pattern JWT_PATTERN =
            Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"");

    // ── FXML bound fields ──────────────────────────────────────────────────────

    @FXML private TextField  emailField;
    /**
     * Receives the token text from each path but is never read back; onClose also uses it to reach
     * the window.
     */
    @FXML private TextArea   jwtTokenField;
    @FXML private Button     activateButton;

    /**
     * These four fields mirror the decoded token's claims, filled by populateDetailFields and
     * emptied on removal.
     */
    @FXML private TextField  applicationField;
    @FXML private TextField  licenseEmailField;
    @FXML private TextField  licenseTypeField;
    @FXML private TextField  expiresField;

    /**
     * Text and style are always set together by showStatus; an empty message clears both.
     */
    @FXML private Label      statusLabel;

    // ── Internal state ─────────────────────────────────────────────────────────

    private UserSettings userSettings;

    // ── Public API ────────────────────────────────────────────────────────────

    public void setUserSettings(UserSettings userSettings) {
        // Kept for saveToken and onRemoveLicense, which both skip persistence while it is null.
        this.userSettings = userSettings;
        // A blank stored token leaves the dialog empty; a saved one is re-displayed and re-applied
        // without being saved again, so the status shows whether it is still valid.
        String token = userSettings.get("jwt.token", "").trim();
        if (!token.isEmpty()) {
            jwtTokenField.setText(token);
            populateDetailFields(token);
            showStatus(LicenseService.getInstance().applyToken(token));
        }
    }

    /**
     * Nothing to set up here; the dialog's state is loaded only when setUserSettings is called.
     */
    @FXML
    public void initialize() {
    }

    // ── FXML action handlers ───────────────────────────────────────────────────

    /**
     * Reads text from the system clipboard and applies it as the JWT token.
     */
    @FXML
    private void onPasteToken() {
        try {
            // If the clipboard holds no text, getData throws and the catch below reports it in the
            // status label instead of crashing the handler.
            String text = (String) Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);

            // A blank clipboard returns silently and leaves the status unchanged.
            if (text == null || text.isBlank()) return;

            // Strip surrounding quotes/whitespace that may appear when copying a JSON value
            String token = text.replaceAll("^[\\s\"']+|[\\s\"']+$", "");

            // Only leading and trailing quotes and whitespace are stripped above, so a clipboard
            // value of  "eyJabc" followed by a newline becomes eyJabc, while inner characters
            // stay.
            jwtTokenField.setText(token);
            populateDetailFields(token);

            LicenseService.TokenValidationResult result =
                    LicenseService.getInstance().applyToken(token);

            // The token is saved whatever the validation result, so an invalid paste replaces the
            // stored token too.
            saveToken(token);
            showStatus(result);
        } catch (Exception e) {
            log.warn("Failed to paste from clipboard: {}", e.getMessage());
            showStatus("Could not read from clipboard: " + e.getMessage(), true);
        }
    }

    /**
     * Fetches the JWT token from the activation server using the entered email.
     * Runs on a background thread; updates UI on success or error.
     */
    @FXML
    private void onActivate() {
        // Read on the FX thread and captured by the task, since the background call must not touch
        // controls.
        String email = emailField.getText();
        if (email == null || email.isBlank()) {
            showAlert(Alert.AlertType.ERROR,
                    "Validation Error", "Please enter your email address.");
            return;
        }

        // Disable button while in progress
        activateButton.setDisable(true);
        // Restored by resetActivateButton in both the succeeded and failed callbacks.
        activateButton.setText("Activating…");

        Task<String> task = new Task<>() {
            @Override
            protected String call() throws Exception {
                String encodedEmail = URLEncoder.encode(email.trim(), StandardCharsets.UTF_8);
                String url = ACTIVATE_API_BASE_URL + "/api/keys/" + APP_NAME + "/" + encodedEmail;

                // A new client is built for each activation attempt.
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(REQUEST_TIMEOUT)
                        .build();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(REQUEST_TIMEOUT)
                        .GET()
                        .build();

                HttpResponse<String> response =
                        client.send(request, HttpResponse.BodyHandlers.ofString());

                int status = response.statusCode();

                // A 404 gets its own exception type so the failure alert shows this explanatory
                // message; any other non-200 status becomes a generic HTTP error.
                if (status == 404) {
                    throw new LicenseNotActivatedException(
                            "License is not activated. It takes up to 24 hours after purchase to activate Pro license. Please try again later.");
                }
                if (status != 200) {
                    throw new RuntimeException("Server returned HTTP " + status);
                }

                // The body is not parsed as JSON; find takes the first "token" key's string value
                // anywhere in it, and group 1 is the text between its quotes.
                Matcher matcher = JWT_PATTERN.matcher(response.body());
                if (!matcher.find()) {
                    throw new RuntimeException(
                            "JWT token not found in server response.");
                }
                return matcher.group(1);
            }

            @Override
            protected void succeeded() {
                // Runs on the FX thread, so the controls can be updated directly with the fetched
                // token.
                String token = getValue();
                jwtTokenField.setText(token);
                populateDetailFields(token);

                LicenseService.TokenValidationResult result =
                        LicenseService.getInstance().applyToken(token);

                saveToken(token);
                showStatus(result);
                // Reset before the modal alert below, so the button is usable again as soon as the
                // alert is dismissed.
                resetActivateButton();

                // The success alert appears only when the service accepts the token; a rejected
                // token still ends up saved and shown in the status label.
                if (result.valid) {
                    showAlert(Alert.AlertType.INFORMATION,
                            "Success", "License activated successfully.");
                }
            }

            @Override
            protected void failed() {
                resetActivateButton();
                Throwable ex = getException();
                // getException may be null, so a fixed fallback text keeps the alert from showing
                // null.
                String msg = ex != null ? ex.getMessage() : "Unknown error occurred.";
                log.error("License activation failed", ex);

                showAlert(Alert.AlertType.ERROR,
                            "Activation Failed", msg);
            }
        };

        Thread t = new Thread(task, "license-activate");
        // Daemon, so a pending request does not keep the JVM alive after the application's windows
        // close.
        t.setDaemon(true);
        t.start();
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void populateDetailFields(String token) {
        // An empty result marks the token as undecodable: the application field shows a marker and
        // the other detail fields are blanked.
        Optional<LicenseService.LicenseInfo> opt =
                LicenseService.getInstance().decodeToken(token);

        if (opt.isPresent()) {
            LicenseService.LicenseInfo info = opt.get();
            applicationField.setText(info.application);
            licenseEmailField.setText(info.email);
            licenseTypeField.setText(info.license);
            expiresField.setText(info.expiresFormatted);
        } else {
            applicationField.setText("(invalid token)");
            licenseEmailField.setText("");
            licenseTypeField.setText("");
            expiresField.setText("");
        }
    }

    /**
     * A valid result always shows the fixed success text and ignores result.message.
     */
    private void showStatus(LicenseService.TokenValidationResult result) {
        if (result.valid) {
            showStatus("Pro license is active.", false);
        } else {
            showStatus(result.message, true);
        }
    }

    /**
     * isError only chooses the style; the text is the same in both branches.
     */
    private void showStatus(String message, boolean isError) {
        if (message == null || message.isEmpty()) {
            statusLabel.setText("");
            statusLabel.setStyle("");
            return;
        }
        if (isError) {
            statusLabel.setText(message);
            statusLabel.setStyle("-fx-text-fill: #d32f2f; -fx-font-size: 11px;");
        } else {
            statusLabel.setText(message);
            statusLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-size: 11px;");
        }
    }

    private void saveToken(String token) {
        if (userSettings != null) {
            userSettings.set("jwt.token", token);
            userSettings.save();
        }
    }

    private void resetActivateButton() {
        activateButton.setDisable(false);
        activateButton.setText("Activate");
    }

    @FXML
    private void onRemoveLicense() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Remove License");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to remove the license? The application will revert to Basic mode.");

        // Only an OK press proceeds; Cancel or closing the dialog leaves the license untouched.
        confirm.showAndWait()
               .filter(response -> response == ButtonType.OK)
               .ifPresent(response -> {
                   if (userSettings != null) {
                       // Stored as an empty string, which setUserSettings treats as "no token" the
                       // next time the dialog opens.
                       userSettings.set("jwt.token", "");
                       userSettings.save();
                   }
                   // The service is cleared even when no settings were supplied.
                   LicenseService.getInstance().clear();
                   jwtTokenField.setText("");
                   emailField.setText("");
                   applicationField.setText("");
                   licenseEmailField.setText("");
                   licenseTypeField.setText("");
                   expiresField.setText("");
                   showStatus("License removed. Running in Basic mode.", false);
                   log.info("License removed by user");
               });
    }

    @FXML
    private void onClose() {
        // The window is reached through an injected control's scene.
        Stage stage = (Stage) jwtTokenField.getScene().getWindow();
        stage.close();
    }

    /**
     * Modal: showAndWait blocks the caller until the user dismisses the alert.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
