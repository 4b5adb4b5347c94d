/*
 * Backs the options dialog: setUserSettings fills the inputs from a newly created OptionsConfig,
 * and Save copies the inputs back into that same object before closing the window. The Browse
 * buttons fill a directory field from a directory chooser, and Cancel closes without touching the
 * config. setUserSettings must run before Save, since onSave writes through the optionsConfig it
 * creates.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.config.OptionsConfig;
import com.lorrenex.minit.config.UserSettings;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the Options dialog.
 * Allows the user to configure the input and output directories for batch processing,
 * whether input files are deleted when done, and whether a CSV header is produced.
 */
@Slf4j
public class OptionsController {

    @FXML private TextField inputDirField;
    @FXML private TextField outputDirField;
    @FXML private CheckBox deleteInputFilesCheck;
    @FXML private CheckBox produceCsvHeaderCheck;

    private UserSettings userSettings;
    private OptionsConfig optionsConfig;

    /** Stores the user settings and fills the fields from the current options. */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
        // A new OptionsConfig is built on every call, so the fields show whatever values it holds
        // when created.
        this.optionsConfig = new OptionsConfig();
        inputDirField.setText(optionsConfig.getInputDirectory());
        outputDirField.setText(optionsConfig.getOutputDirectory());
        deleteInputFilesCheck.setSelected(optionsConfig.isDeleteInputFilesOnDone());
        produceCsvHeaderCheck.setSelected(optionsConfig.isProduceCsvHeader());
    }

    @FXML
    private void onSave() {
        String inputDir = inputDirField.getText().trim();
        String outputDir = outputDirField.getText().trim();
        // A blank or whitespace-only field is stored as null, not as an empty string.
        optionsConfig.setInputDirectory(inputDir.isEmpty() ? null : inputDir);
        optionsConfig.setOutputDirectory(outputDir.isEmpty() ? null : outputDir);
        optionsConfig.setDeleteInputFilesOnDone(deleteInputFilesCheck.isSelected());
        optionsConfig.setProduceCsvHeader(produceCsvHeaderCheck.isSelected());

        log.info("Options saved — Input: {}, Output: {}, DeleteInputFiles: {}, ProduceCsvHeader: {}",
                inputDir, outputDir, deleteInputFilesCheck.isSelected(), produceCsvHeaderCheck.isSelected());

        closeDialog();
    }

    @FXML
    private void onCancel() {
        closeDialog();
    }

    @FXML
    private void onBrowseInput() {
        // The chooser returns null when dismissed, which leaves the current path in the field.
        File chosen = showDirectoryChooser(inputDirField.getScene().getWindow(), "Select Input Directory");
        if (chosen != null) {
            inputDirField.setText(chosen.getAbsolutePath());
        }
    }

    @FXML
    private void onBrowseOutput() {
        File chosen = showDirectoryChooser(outputDirField.getScene().getWindow(), "Select Output Directory");
        if (chosen != null) {
            outputDirField.setText(chosen.getAbsolutePath());
        }
    }

    private void closeDialog() {
        // The field's window is the dialog's stage, so closing it ends the dialog whichever button
        // was pressed.
        Stage stage = (Stage) inputDirField.getScene().getWindow();
        stage.close();
    }

    private static File showDirectoryChooser(Window window, String title) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);
        return chooser.showDialog(window);
    }
}
