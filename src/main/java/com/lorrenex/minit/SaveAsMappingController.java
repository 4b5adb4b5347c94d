package com.lorrenex.minit;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the "Save Mapping As…" dialog.
 * Prompts the user for a mapping name, enforcing a 50-character maximum,
 * then exposes the result via {@link #getResult()}.
 */
@Slf4j
public class SaveAsMappingController {

    /**
     * Enforced both when a name is prefilled and while typing.
     */
    static final int MAX_NAME_LENGTH = 50;

    @FXML private TextField mappingNameField;

    /** The mapping name the user entered, or {@code null} if cancelled. */
    @Getter
    private String result = null;

    /**
     * Called by the caller to pre-populate the field with a suggested name.
     */
    public void setDefaultName(String defaultName) {
        String name = (defaultName == null) ? "" : defaultName;
        if (name.length() > MAX_NAME_LENGTH) {
            // Cut before setText because the listener would otherwise revert an over-long default
            // to the previous text; a 60-character suggestion keeps its first 50.
            name = name.substring(0, MAX_NAME_LENGTH);
        }
        mappingNameField.setText(name);
        mappingNameField.selectAll();
    }

    /**
     * Install a text-change listener that rejects input longer than MAX_NAME_LENGTH.
     * Called automatically by JavaFX after FXML fields are injected.
     */
    @FXML
    public void initialize() {
        mappingNameField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && newVal.length() > MAX_NAME_LENGTH) {
                // Restoring oldVal rejects the whole edit, so an over-long paste leaves the field
                // unchanged rather than truncating it. The nested change carries oldVal, which
                // already fits.
                mappingNameField.setText(oldVal);
            }
        });
    }

    @FXML
    private void onSave() {
        String name = mappingNameField.getText();
        if (name != null) {
            // The length cap applies before stripping, so leading and trailing spaces count toward
            // the 50.
            name = name.strip();
        }
        if (name == null || name.isEmpty()) {
            mappingNameField.setStyle("-fx-border-color: #e05252; -fx-border-width: 1.5;");
            mappingNameField.requestFocus();
            return;
        }
        // result is set only on a successful save, so it stays null if the window is closed some
        // other way.
        result = name;
        closeStage();
    }

    @FXML
    private void onCancel() {
        result = null;
        closeStage();
    }

    private void closeStage() {
        Stage stage = (Stage) mappingNameField.getScene().getWindow();
        stage.close();
    }
}
