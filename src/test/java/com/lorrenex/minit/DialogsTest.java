/*
 * JavaFX tests that drive three dialogs through their controls on the FX thread and then check
 * what reached storage. Rules are read back through MappingService, options through a newly
 * constructed OptionsConfig, and Save As through its controller's result. Each test starts from a
 * reset data folder and hides every window afterwards, so saved mappings, rules and options do not
 * carry over between tests. Dialogs opened from the main menu are fired with later, because they
 * block until closed.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.config.OptionsConfig;
import com.lorrenex.minit.model.MappingEntry;
import com.lorrenex.minit.model.MappingRule;

import java.nio.file.Files;
import java.util.List;

import static com.lorrenex.minit.FxTestSupport.call;
import static com.lorrenex.minit.FxTestSupport.later;
import static com.lorrenex.minit.FxTestSupport.node;
import static com.lorrenex.minit.FxTestSupport.run;
import static com.lorrenex.minit.FxTestSupport.text;
import static com.lorrenex.minit.FxTestSupport.waitUntil;
import static com.lorrenex.minit.FxTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Rules, Options and Save As dialogs. */
class DialogsTest {

    @BeforeAll
    static void startFx() {
        // startFx tolerates a toolkit that is already running, so each test class in the JVM can
        // call it.
        FxTestSupport.startFx();
    }

    @BeforeEach
    void resetData() throws Exception {
        FxTestSupport.resetDataDir();
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxTestSupport.closeWindows();
    }

    /** Opens a dialog from the main window's menu and returns its scene. */
    private Scene openFromMenu(String menuText, String title) throws Exception {
        FXMLLoader main = FxTestSupport.showMainWindow();
        // The menu action opens a blocking dialog, so it is queued with later instead of waited
        // on. window then polls until a showing stage with the given title appears.
        later(() -> FxTestSupport.menuItem(((Node) main.getRoot()).getScene(), menuText).fire());
        return window(title).getScene();
    }

    private static void press(Scene scene, String buttonText) throws Exception {
        // run waits for the button handler to finish, so the assertions that follow see its
        // effects.
        run(() -> FxTestSupport.button(scene, buttonText).fire());
    }

    private static void mapping(String name) throws Exception {
        MappingEntry entry = new MappingEntry();
        entry.setName(name);
        // Only the name is set; the rules test just needs these mappings to exist under their
        // names.
        MappingService.getInstance().saveMapping(entry);
    }

    @SuppressWarnings("unchecked")
    private static void addRule(Scene rules, String mapping, String release, String tsNum) throws Exception {
        // The three fields are set in one FX call before Add is pressed, so the handler sees all
        // of them together.
        run(() -> {
            ((ComboBox<String>) node(rules, "comboMappingName")).setValue(mapping);
            ((TextField) node(rules, "fieldRelease")).setText(release);
            ((TextField) node(rules, "fieldTransaction")).setText(tsNum);
        });
        press(rules, "Add");
    }

    @Test
    void rulesNeedAMappingWarnOfConflictsAndSave() throws Exception {
        mapping("Orders");
        mapping("Invoices");
        Scene rules = openFromMenu("Rules…", "Map Execution Rules");

        // A null mapping with a blank release and a blank transaction must be refused with a
        // status message.
        addRule(rules, null, "", "");
        assertEquals("Select a mapping name before adding a rule.", text(rules, "statusLabel"));

        // The release is padded with spaces and is expected back as plain 5010. The second rule
        // leaves every field blank, which shows as * and overlaps the first rule, so the conflict
        // label must appear.
        addRule(rules, "Orders", " 5010 ", "850");
        addRule(rules, "Invoices", "", "");
        assertTrue(call(() -> node(rules, "conflictLabel").isVisible()));
        assertTrue(text(rules, "conflictLabel").contains("[5010 850 * → Orders] vs [* * * → Invoices]"));

        // Save persists both rules in the order they were added and closes the dialog, even though
        // a conflict was shown.
        press(rules, "Save");
        List<MappingRule> saved = MappingService.getInstance().loadRules();
        assertEquals(2, saved.size());
        assertEquals("5010", saved.get(0).getReleaseNumber());
        assertEquals("*", saved.get(1).getSenderId());
        assertFalse(call(() -> rules.getWindow().isShowing()));
    }

    @Test
    void optionsSaveWritesTheFourOptions() throws Exception {
        Scene options = openFromMenu("Options…", "Options");
        // The input path has surrounding spaces and the CSV header box is cleared, so the saved
        // values show both trimming and a stored false.
        run(() -> {
            ((TextField) node(options, "inputDirField")).setText(" /data/in ");
            ((TextField) node(options, "outputDirField")).setText("/data/out");
            ((CheckBox) node(options, "deleteInputFilesCheck")).setSelected(true);
            ((CheckBox) node(options, "produceCsvHeaderCheck")).setSelected(false);
        });
        press(options, "Save");

        // The checks go through a newly constructed OptionsConfig rather than the dialog's state,
        // and the file must exist in the data folder.
        OptionsConfig saved = new OptionsConfig();
        assertEquals("/data/in", saved.getInputDirectory());
        assertEquals("/data/out", saved.getOutputDirectory());
        assertTrue(saved.isDeleteInputFilesOnDone());
        assertFalse(saved.isProduceCsvHeader());
        assertTrue(Files.exists(FxTestSupport.dataDir().resolve(OptionsConfig.CONFIG_FILE)));
    }

    @Test
    void saveAsCutsLongDefaultNameAndRefusesEmptyName() throws Exception {
        FXMLLoader loader = FxTestSupport.showView("SaveAsMappingView.fxml");
        SaveAsMappingController controller = loader.getController();
        Scene scene = call(() -> ((Node) loader.getRoot()).getScene());

        // A 60-character default name must be cut to 50 characters in the name field.
        run(() -> controller.setDefaultName("N".repeat(60)));
        assertEquals(50, call(() -> ((TextField) node(scene, "mappingNameField")).getText().length()));

        // A name made only of spaces must leave the result null and keep the dialog open.
        run(() -> ((TextField) node(scene, "mappingNameField")).setText("   "));
        press(scene, "Save");
        assertNull(controller.getResult());
        assertTrue(call(() -> scene.getWindow().isShowing()));

        // A padded name is trimmed to Orders. The window's closing is checked with waitUntil,
        // which polls until it is no longer showing.
        run(() -> ((TextField) node(scene, "mappingNameField")).setText(" Orders "));
        press(scene, "Save");
        assertEquals("Orders", controller.getResult());
        waitUntil(() -> !scene.getWindow().isShowing());
    }
}
