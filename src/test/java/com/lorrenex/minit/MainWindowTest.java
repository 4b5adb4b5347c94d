/*
 * Drives the main window's jobs through its controls on the FX thread. These cover building a
 * mapping from a sample 850, editing the Output table, saving, reopening, deleting, exporting and
 * importing mappings, batch translation, retranslation and the close prompt. Each test resets the
 * data folder and opens a fresh main window, keeping its FXMLLoader so controls can be reached by
 * fx:id through the namespace. Steps that sit behind native file choosers are reached by calling
 * private MainController members through reflection. Actions that open an alert are queued with
 * later so that answerAlert can answer it.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.config.OptionsConfig;
import com.lorrenex.minit.model.MappedOutputItem;
import com.lorrenex.minit.model.MappingEntry;
import com.lorrenex.minit.model.MappingRule;
import com.lorrenex.minit.model.SegmentTreeItem;
import com.lorrenex.minit.model.TranslationHistoryItem;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.lorrenex.minit.FxTestSupport.answerAlert;
import static com.lorrenex.minit.FxTestSupport.call;
import static com.lorrenex.minit.FxTestSupport.later;
import static com.lorrenex.minit.FxTestSupport.run;
import static com.lorrenex.minit.FxTestSupport.waitUntil;
import static com.lorrenex.minit.FxTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's jobs, driven through its menus, buttons, tree and tables. */
class MainWindowTest {

    /**
     * JUnit supplies a fresh temporary folder to each test, for the sample files and the input and
     * output folders.
     */
    @TempDir
    Path dir;

    /**
     * Replaced before each test, and again when a test reopens the window, so ns and stage follow
     * the window opened last.
     */
    private FXMLLoader loader;

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @BeforeEach
    void openMainWindow() throws Exception {
        FxTestSupport.resetDataDir();
        loader = FxTestSupport.showMainWindow();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxTestSupport.closeWindows();
    }

    @SuppressWarnings("unchecked")
    private <T> T ns(String fxId) {
        // An unchecked lookup in the FXML namespace. A wrong fx:id gives null here, and the
        // failure only shows where the value is used.
        return (T) loader.getNamespace().get(fxId);
    }

    private Stage stage() {
        // The stage is reached through the root node's scene, because showMainWindow returns only
        // the loader.
        return (Stage) ((Node) loader.getRoot()).getScene().getWindow();
    }

    /**
     * Finds a private MainController method by name and parameter types, then invokes it on the FX
     * thread and returns its result.
     */
    private Object invoke(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = MainController.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return call(() -> m.invoke(loader.getController(), args));
    }

    /** What File ▸ New does once its (native) file chooser has returned the file. */
    private void newMappingFrom(Path file) throws Exception {
        // A new mapping has no saved name, so the combo is cleared before the file is loaded.
        run(() -> ns("mappingsCombo", ComboBox.class).setValue(null));
        // Passes the file and false for the boolean parameter, as File ▸ New does once its chooser
        // has returned.
        invoke("runTask", new Class<?>[] {File.class, boolean.class}, file.toFile(), false);
        // Loading finishes asynchronously. It counts as done once the segment count label no
        // longer shows its placeholder dash.
        waitUntil(() -> !"—".equals(this.<Label>ns("segmentCountLabel").getText()));
    }

    private <T> T ns(String fxId, Class<T> type) {
        // A checked-cast lookup, for callers that name the control's type.
        return type.cast(loader.getNamespace().get(fxId));
    }

    /**
     * Returns the first top-level node with this id. For a repeated segment such as N1, that is
     * the first loop, Ship To.
     */
    private TreeItem<SegmentTreeItem> segment(String id) {
        TreeTableView<SegmentTreeItem> tree = ns("segmentTree");
        return tree.getRoot().getChildren().stream()
                .filter(n -> id.equals(n.getValue().getId())).findFirst().orElseThrow();
    }

    /**
     * The index counts children from 0 in tree order. For example, index 2 of BEG is its third
     * element, the purchase order number, as the batch test's CSV header shows.
     */
    private SegmentTreeItem element(String segmentId, int index) {
        return segment(segmentId).getChildren().get(index).getValue();
    }

    private void tick(String segmentId, int index) throws Exception {
        // Only the selected property is set, and the window is expected to add the matching Output
        // row in response.
        run(() -> element(segmentId, index).setSelected(true));
    }

    private List<MappedOutputItem> outputs() throws Exception {
        // Copied on the FX thread so the test can read the items afterwards without touching the
        // live list.
        return call(() -> new ArrayList<>(this.<TableView<MappedOutputItem>>ns("outputTable").getItems()));
    }

    /** Ticks the checkbox cell of an Output column (3 New Row, 4 Repeat If Empty). */
    private void flag(int column, int row) throws Exception {
        // Sets the cell's BooleanProperty directly instead of clicking the checkbox; row is the
        // index into the Output table.
        run(() -> ((BooleanProperty) this.<TableView<MappedOutputItem>>ns("outputTable")
                .getColumns().get(column).getCellObservableValue(row)).set(true));
    }

    private void saveAs(String name) throws Exception {
        // Save As opens a blocking dialog, so it is fired with later and the dialog is then found
        // by its title.
        later(() -> ns("menuFileSaveAs", MenuItem.class).fire());
        Stage dialog = window("Save As Mapping");
        run(() -> {
            ((javafx.scene.control.TextField) dialog.getScene().lookup("#mappingNameField")).setText(name);
            FxTestSupport.button(dialog.getScene(), "Save").fire();
        });
        // The save counts as done once the combo shows the new name.
        waitUntil(() -> name.equals(ns("mappingsCombo", ComboBox.class).getValue()));
    }

    /** PO number and Ship To name repeat when empty; each PO1 line starts a row. */
    private void buildPoMapping(Path sample) throws Exception {
        newMappingFrom(sample);
        // Ticks four elements: BEG index 2 (PO number), N1 index 1 in the Ship To loop (name), PO1
        // index 0 (assigned identification) and PO1 index 6 (product ID). This gives four Output
        // rows in that order. Row 2, the PO1 line number, then starts a new row, and rows 0 and 1
        // repeat when empty.
        tick("BEG", 2);
        tick("N1", 1);
        tick("PO1", 0);
        tick("PO1", 6);
        flag(3, 2);
        flag(4, 0);
        flag(4, 1);
        saveAs("PO map");
    }

    /**
     * Rules are saved straight through MappingService, without going through the Rules dialog.
     */
    private static MappingRule rule(String mapping, String release, String tsNum, String sender) {
        MappingRule rule = new MappingRule();
        rule.setMappingName(mapping);
        rule.setReleaseNumber(release);
        rule.setTransactionNumber(tsNum);
        rule.setSenderId(sender);
        return rule;
    }

    @Test
    void newMappingShowsStructureAndTicksBecomeOutputColumns() throws Exception {
        newMappingFrom(FxTestSupport.write850(dir.resolve("po.edi"), 2));

        assertEquals("15", call(() -> this.<Label>ns("segmentCountLabel").getText()));
        assertEquals("Party Identification (ST - Ship To)", call(() -> segment("N1").getValue().getName()));
        assertEquals(null, call(() -> ns("mappingsCombo", ComboBox.class).getValue()));

        tick("N1", 1);
        // Ticking the whole PO1 segment selects all of its children. The one N1 element plus PO1's
        // nine children give 10 Output rows, and index 8 of PO1 is ticked too.
        run(() -> segment("PO1").getValue().setSelected(true));
        List<MappedOutputItem> outputs = outputs();
        assertEquals(10, outputs.size());
        assertEquals("ST - Ship To_Name", outputs.get(0).getCsvFieldName());
        assertTrue(call(() -> element("PO1", 8).isSelected()));

        TableView<MappedOutputItem> table = ns("outputTable");
        run(() -> {
            // Move Down acts on the selected row, moving the N1 name from row 0 to row 1.
            table.getSelectionModel().select(0);
            table.getContextMenu().getItems().stream().filter(i -> "Move Down".equals(i.getText()))
                    .findFirst().orElseThrow().fire();
        });
        assertEquals("ST - Ship To_Name", outputs().get(1).getCsvFieldName());
        // Delete removes the selected row, which is still the moved N1 row, and clears its tick in
        // the tree, leaving 9 rows.
        run(() -> table.getContextMenu().getItems().stream().filter(i -> "Delete".equals(i.getText()))
                .findFirst().orElseThrow().fire());
        assertEquals(9, outputs().size());
        assertFalse(call(() -> element("N1", 1).isSelected()));
    }

    @Test
    void saveAsWritesTheMappingAndTheComboListsIt() throws Exception {
        buildPoMapping(FxTestSupport.write850(dir.resolve("po.edi"), 2));

        // The mapping is saved to minit_mappings.yaml in the data folder. The YAML text is also
        // passed as the assertion message, so a failure shows it.
        String yaml = Files.readString(FxTestSupport.dataDir().resolve("minit_mappings.yaml"));
        assertTrue(yaml.contains("name: PO map"), yaml);
        assertEquals(List.of("PO map"), call(() -> new ArrayList<>(ns("mappingsCombo", ComboBox.class).getItems())));
        MappingEntry saved = MappingService.getInstance().loadAll().get(0);
        // Saved with the sample's release, the four ticked outputs in order, and the New Row flag
        // on the third output.
        assertEquals("5010", saved.getTsRelease());
        assertEquals(4, saved.getOutputItems().size());
        assertTrue(saved.getOutputItems().get(2).isNewRowCreator());
    }

    @Test
    void openSavedMappingThenTickAndUndoAll() throws Exception {
        buildPoMapping(FxTestSupport.write850(dir.resolve("po.edi"), 2));
        // Closing and reopening the main window shows that the mapping comes back from storage
        // rather than from the old window.
        FxTestSupport.closeWindows();
        loader = FxTestSupport.showMainWindow();

        // Choosing the saved name restores the tree, the four outputs and the ticks.
        run(() -> ns("mappingsCombo", ComboBox.class).setValue("PO map"));
        assertEquals("15", call(() -> this.<Label>ns("segmentCountLabel").getText()));
        assertEquals(4, outputs().size());
        assertTrue(call(() -> element("PO1", 6).isSelected()));

        // Undo All drops changes made since the mapping was opened. Here it drops an added tick (5
        // rows back to 4) and, below, a New Row flag set on row 0.
        tick("PO1", 1);
        assertEquals(5, outputs().size());
        run(() -> ns("undoAllButton", Button.class).fire());
        assertEquals(4, outputs().size());
        assertFalse(call(() -> element("PO1", 1).isSelected()));

        flag(3, 0);
        run(() -> ns("undoAllButton", Button.class).fire());
        assertFalse(outputs().get(0).isNewRowCreator());

        tick("PO1", 1);
        // File ▸ Save writes over the selected mapping. The stored sender id is SENDER1, the
        // sender carried by the sample.
        run(() -> ns("menuFileSave", MenuItem.class).fire());
        assertEquals("SENDER1", MappingService.getInstance().loadAll().get(0).getSenderId());

        // For a new, unsaved mapping, Undo All goes back to an empty Output table with nothing
        // ticked.
        newMappingFrom(dir.resolve("po.edi"));
        tick("BEG", 2);
        run(() -> ns("undoAllButton", Button.class).fire());
        assertTrue(outputs().isEmpty());
        assertFalse(call(() -> element("BEG", 2).isSelected()));
    }

    @Test
    void deleteMappingAfterConfirmationRemovesItAndItsRules() throws Exception {
        buildPoMapping(FxTestSupport.write850(dir.resolve("po.edi"), 2));
        MappingEntry other = new MappingEntry();
        other.setName("Other");
        MappingService.getInstance().saveMapping(other);
        // Each of the two mappings has one rule, so deleting one mapping must remove exactly its
        // own rule.
        MappingService.getInstance().saveRules(List.of(rule("PO map", "5010", "850", "*"), rule("Other", "4010", "*", "*")));
        run(() -> ns("mappingsCombo", ComboBox.class).setValue("PO map"));

        // Delete asks for confirmation in an alert that names the mapping in quotes, and OK
        // confirms it.
        later(() -> ns("deleteButton", Button.class).fire());
        assertTrue(answerAlert("OK").contains("\"PO map\""));

        // The combo changes only after the confirmation, so its items are polled.
        waitUntil(() -> !ns("mappingsCombo", ComboBox.class).getItems().contains("PO map"));
        assertEquals(List.of("Other"), MappingService.getInstance().loadAll().stream().map(MappingEntry::getName).toList());
        assertEquals(List.of("Other"), MappingService.getInstance().loadRules().stream().map(MappingRule::getMappingName).toList());
    }

    @Test
    void exportedMappingImportsIntoAnotherDataFolder() throws Exception {
        buildPoMapping(FxTestSupport.write850(dir.resolve("po.edi"), 2));
        MappingService.getInstance().saveRules(List.of(rule("PO map", "5010", "850", "*")));

        // Export is done by calling the private builders directly, avoiding the save chooser. The
        // mapping entry is built first and then serialized together with all rules.
        Object entry = invoke("buildMappingEntry", new Class<?>[] {String.class}, "PO map");
        String yaml = (String) invoke("serializeToYaml", new Class<?>[] {List.class, List.class},
                List.of(entry), MappingService.getInstance().loadRules());
        // Resetting the data folder removes the mapping and the rules, so the reads below can only
        // see what importMappings brought back.
        FxTestSupport.resetDataDir();
        MappingService.getInstance().importMappings(yaml);

        MappingEntry imported = MappingService.getInstance().loadAll().get(0);
        assertEquals("PO map", imported.getName());
        assertEquals(4, imported.getOutputItems().size());
        assertEquals(15, imported.getSegments().size());
        assertEquals("850", MappingService.getInstance().loadRules().get(0).getTransactionNumber());
    }

    @Test
    void batchTranslateWritesCsvPerFileCapsBasicAt50RowsDeletesInputsAndClearEmptiesHistory() throws Exception {
        buildPoMapping(FxTestSupport.write850(dir.resolve("po.edi"), 2));
        // The rule names release 5010, transaction set 850 and sender SENDER1, all of which the
        // sample files carry.
        MappingService.getInstance().saveRules(List.of(rule("PO map", "5010", "850", "SENDER1")));
        OptionsConfig options = new OptionsConfig();
        options.setInputDirectory(dir.resolve("in").toString());
        options.setOutputDirectory(Files.createDirectories(dir.resolve("out")).toString());
        options.setDeleteInputFilesOnDone(true);
        FxTestSupport.write850(dir.resolve("in/a.edi"), 2);
        // Two inputs with different extensions: a.edi has 2 PO1 lines, and b.x12 has 60, more than
        // the basic limit of 50 rows per file.
        FxTestSupport.write850(dir.resolve("in/b.x12"), 60);

        run(() -> ns("menuTranslate", MenuItem.class).fire());
        TableView<TranslationHistoryItem> history = ns("translationHistoryTable");
        // Translation finishes asynchronously, so the test waits for both history rows and the
        // limit warning.
        waitUntil(() -> history.getItems().size() == 2 && ns("limitWarningLabel", Label.class).isVisible());

        // a.csv holds a header plus one row per PO1 line. The PO number and the Ship To name
        // repeat on every row because they are flagged Repeat If Empty.
        assertEquals(List.of(
                "Purchase Order Number,ST - Ship To_Name,Assigned Identification,Product/Service ID",
                "PO12345,Main Warehouse,1,SKU1",
                "PO12345,Main Warehouse,2,SKU2"), Files.readAllLines(dir.resolve("out/a.csv")));
        List<String> capped = Files.readAllLines(dir.resolve("out/b.csv"));
        assertEquals(51, capped.size());
        assertEquals("PO12345,Main Warehouse,50,SKU50", capped.get(50));
        // History index 1 is the a.edi run, whose 2 rows match its 2 PO1 lines.
        TranslationHistoryItem first = call(() -> history.getItems().get(1));
        assertEquals("PO map", first.getMappingName());
        assertEquals(2, first.getTotalRows());
        assertTrue(call(() -> ns("limitWarningLabel", Label.class).getText()).contains("50 rows per file"));
        // Delete-on-done removed a.edi after it was translated.
        assertFalse(Files.exists(dir.resolve("in/a.edi")));

        run(() -> ns("clearHistoryButton", Button.class).fire());
        assertTrue(call(() -> history.getItems().isEmpty()));
    }

    @Test
    void batchTranslateReportsMissingRulesMissingFoldersAndFailedFiles() throws Exception {
        OptionsConfig options = new OptionsConfig();
        options.setInputDirectory(dir.resolve("in").toString());
        options.setOutputDirectory(dir.toString());
        // With no rules saved, Translate stops at an alert that starts with Missing Rules.
        later(() -> ns("menuTranslate", MenuItem.class).fire());
        assertTrue(answerAlert("OK").startsWith("Missing Rules"));

        MappingService.getInstance().saveRules(List.of(rule("PO map", "5010", "850", "*"), rule("Other", "*", "*", "*")));
        run(() -> ns("menuTranslate", MenuItem.class).fire());
        // With rules saved but no in folder, the status line reports the missing input directory.
        waitUntil(() -> ns("statusLabel", Label.class).getText().startsWith("Input directory does not exist"));

        FxTestSupport.write850(dir.resolve("in/a.edi"), 1);
        Files.writeString(dir.resolve("in/notes.txt"), "no EDI here");
        later(() -> ns("menuTranslate", MenuItem.class).fire());
        // Both rules match a.edi, because the second one is all wildcards, so the file is skipped
        // as conflicting. notes.txt fails with the message EDIParser sets when the text does not
        // start with ISA.
        String errors = answerAlert("OK");
        assertTrue(errors.contains("a.edi: skipped due to conflicting rules."), errors);
        assertTrue(errors.contains("notes.txt: Not an X12 file"), errors);
        // No CSV is written for the skipped file.
        assertFalse(Files.exists(dir.resolve("a.csv")));
    }

    @Test
    void retranslateSelectsTheMappingOfTheMatchingRule() throws Exception {
        Path sample = FxTestSupport.write850(dir.resolve("po.edi"), 2);
        buildPoMapping(sample);
        var lastFile = MainController.class.getDeclaredField("lastFile");
        lastFile.setAccessible(true);
        // lastFile is set through reflection, so Retranslate has a file without one being opened
        // through a chooser.
        lastFile.set(loader.getController(), sample.toFile());

        later(() -> ns("menuRetranslate", MenuItem.class).fire());
        // Without rules, no mapping can be picked, and an alert says so.
        assertTrue(answerAlert("OK").startsWith("No execution rule matched the incoming file"));

        MappingService.getInstance().saveRules(List.of(rule("PO map", "5010", "850", "SENDER1")));
        // With a matching rule saved and the combo cleared, Retranslate must select PO map from
        // that rule.
        run(() -> ns("mappingsCombo", ComboBox.class).setValue(null));
        run(() -> ns("menuRetranslate", MenuItem.class).fire());
        waitUntil(() -> "PO map".equals(ns("mappingsCombo", ComboBox.class).getValue()));
    }

    @Test
    void aboutShowsTheAboutView() throws Exception {
        run(() -> FxTestSupport.menuItem(stage().getScene(), "About").fire());
        Stage about = window("About Application");
        // The about view must show the application name minit in one of its labels.
        assertTrue(call(() -> about.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> "minit".equals(((Label) n).getText()))));
    }

    @Test
    void closingWithUnsavedChangesAsksFirst() throws Exception {
        newMappingFrom(FxTestSupport.write850(dir.resolve("po.edi"), 1));
        // One tick leaves unsaved changes, so a close request asks first, and Cancel keeps the
        // window open.
        tick("BEG", 2);

        later(() -> stage().fireEvent(new WindowEvent(stage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(answerAlert("Cancel").contains("unsaved changes"));
        assertTrue(call(() -> stage().isShowing()));

        // A directory placed at the mappings file path makes the save fail. After Save and the
        // Save As dialog, the status shows the error and the window stays open.
        Files.createDirectories(FxTestSupport.dataDir().resolve("minit_mappings.yaml"));
        later(() -> stage().fireEvent(new WindowEvent(stage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        answerAlert("Save");
        Stage saveAs = window("Save As Mapping");
        run(() -> FxTestSupport.button(saveAs.getScene(), "Save").fire());
        waitUntil(() -> ns("statusLabel", Label.class).getText().startsWith("Error saving mapping"));
        assertTrue(call(() -> stage().isShowing()));

        later(() -> stage().fireEvent(new WindowEvent(stage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        // Don't Save closes the window without saving.
        answerAlert("Don't Save");
        waitUntil(() -> !stage().isShowing());
    }
}
