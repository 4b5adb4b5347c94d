/*
 * Edits an ordered list of mapping rules, each pairing a mapping name with release, transaction
 * and sender filters, held in one observable list that backs the table. Rules are loaded from and
 * saved to the MappingService singleton; edits stay in memory until Save writes a copy of the list
 * and closes the window. The combo box offers the names of MappingService's entries. After loading
 * and after most edits, checkConflicts compares every pair of rules and shows a warning label when
 * rules for different mappings could match the same input. Selecting a row enables the delete and
 * move buttons and copies the rule into the editor fields.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.model.MappingEntry;
import com.lorrenex.minit.model.MappingRule;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the Mapping Rules panel.
 *
 * <p>The FXML editor supports three filters: Release Number, Interchange Header Sender,
 * and Transaction Set Number. Blank fields are stored as {@code "*"} (wildcard).</p>
 */
@Slf4j
public class MappingRulesController {

    // ── Table ─────────────────────────────────────────────────────────────────
    @FXML private TableView<MappingRule>            rulesTable;
    /**
     * The filter columns show blank values as "*"; the name column shows the name as stored.
     */
    @FXML private TableColumn<MappingRule, String>  colMappingName;
    @FXML private TableColumn<MappingRule, String>  colRelease;
    @FXML private TableColumn<MappingRule, String>  colTransaction;
    @FXML private TableColumn<MappingRule, String>  colSender;

    // ── Editor fields ─────────────────────────────────────────────────────────
    @FXML private ComboBox<String>                  comboMappingName;
    /**
     * Free-text filters; a blank field is stored as "*" when the rule is added.
     */
    @FXML private TextField                         fieldRelease;
    @FXML private TextField                         fieldTransaction;
    @FXML private TextField                         fieldSender;

    // ── Action buttons ────────────────────────────────────────────────────────
    @FXML private Button                            deleteRuleButton;
    /**
     * Disabled whenever no row is selected, via the selection listener in initialize.
     */
    @FXML private Button                            moveUpButton;
    @FXML private Button                            moveDownButton;
    @FXML private Label                             statusLabel;
    /**
     * Hidden when there are no conflicts; otherwise it shows a multi-line list of them.
     */
    @FXML private Label                             conflictLabel;

    // ── Data ──────────────────────────────────────────────────────────────────
    private final ObservableList<MappingRule> rules = FXCollections.observableArrayList();

    // =========================================================================
    // Initialisation
    // =========================================================================

    @FXML
    public void initialize() {
        // Each cell gets a new property built from the rule's current value, so the table does not
        // observe later setter calls on a rule.
        colMappingName.setCellValueFactory(p ->
                new SimpleStringProperty(p.getValue().getMappingName()));
        colRelease.setCellValueFactory(p ->
                new SimpleStringProperty(blankToStar(p.getValue().getReleaseNumber())));
        colTransaction.setCellValueFactory(p ->
                new SimpleStringProperty(blankToStar(p.getValue().getTransactionNumber())));
        colSender.setCellValueFactory(p ->
                new SimpleStringProperty(blankToStar(p.getValue().getSenderId())));

        populateMappingCombo();
        // The table shares the rules list itself, so adding, removing or moving an entry in rules
        // redraws the rows directly.
        rulesTable.setItems(rules);

        // Enable/disable buttons depending on selection
        rulesTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> {
                    // A null selection, such as after a delete, only disables the buttons and
                    // leaves the editor fields as they are.
                    boolean hasSelection = newVal != null;
                    deleteRuleButton.setDisable(!hasSelection);
                    moveUpButton.setDisable(!hasSelection);
                    moveDownButton.setDisable(!hasSelection);
                    // Load selected rule into editor when clicked
                    if (newVal != null) {
                        // A blank mapping name appears as "*" in the combo even though that value
                        // is not among its loaded names.
                        comboMappingName.setValue(blankToStar(newVal.getMappingName()));
                        fieldRelease.setText(blankToStar(newVal.getReleaseNumber()));
                        fieldTransaction.setText(blankToStar(newVal.getTransactionNumber()));
                        fieldSender.setText(blankToStar(newVal.getSenderId()));
                    }
                });

        // Set explicitly because the listener fires only on a selection change, not for the
        // initial empty state.
        deleteRuleButton.setDisable(true);
        moveUpButton.setDisable(true);
        moveDownButton.setDisable(true);

        // Load saved rules
        List<MappingRule> loaded = MappingService.getInstance().loadRules();
        // setAll replaces the contents in place, keeping the same list instance bound to the
        // table.
        rules.setAll(loaded);
        checkConflicts(rules);
    }

    // =========================================================================
    // Button handlers
    // =========================================================================

    @FXML
    private void onAddRule() {
        // Only the mapping name is required; blank filters become wildcards.
        String name = comboMappingName.getValue();
        if (name == null || name.isBlank()) {
            statusLabel.setText("Select a mapping name before adding a rule.");
            statusLabel.setStyle("-fx-text-fill: #ff6b6b;");
            return;
        }

        MappingRule rule = new MappingRule();
        rule.setMappingName(name);
        // emptyToStar trims and substitutes, e.g. " 004010 " is stored as "004010" and "" as "*".
        rule.setReleaseNumber(emptyToStar(fieldRelease.getText()));
        rule.setTransactionNumber(emptyToStar(fieldTransaction.getText()));
        rule.setSenderId(emptyToStar(fieldSender.getText()));

        // Appended at the end, so a new rule comes last in the list order.
        rules.add(rule);

        // Clear fields for next entry
        comboMappingName.setValue(null);
        fieldRelease.clear();
        fieldTransaction.clear();
        fieldSender.clear();

        // Select the newly added rule
        rulesTable.getSelectionModel().select(rule);

        // The rule exists only in memory until Save.
        statusLabel.setText("Rule added. Click Save to persist.");
        statusLabel.setStyle("-fx-text-fill: #888;");
        checkConflicts(rules);
    }

    @FXML
    private void onDeleteRule() {
        MappingRule selected = rulesTable.getSelectionModel().getSelectedItem();
        // With nothing selected there is nothing to remove.
        if (selected == null) return;
        rules.remove(selected);
        // Clear editor fields
        comboMappingName.setValue(null);
        fieldRelease.clear();
        fieldTransaction.clear();
        fieldSender.clear();
        statusLabel.setText("Rule removed. Click Save to persist.");
        statusLabel.setStyle("-fx-text-fill: #888;");
        checkConflicts(rules);
    }

    @FXML
    private void onMoveUp() {
        int idx = rulesTable.getSelectionModel().getSelectedIndex();
        // Index -1 means no selection and 0 is already the top, so both return; e.g. index 2 is
        // removed and reinserted at 1.
        if (idx <= 0) return;
        MappingRule rule = rules.remove(idx);
        rules.add(idx - 1, rule);
        // Re-selected by its new index because the remove-and-insert loses the old selection.
        rulesTable.getSelectionModel().select(idx - 1);
    }

    @FXML
    private void onMoveDown() {
        int idx = rulesTable.getSelectionModel().getSelectedIndex();
        // With 3 rules, index 2 is already last and returns, while index 1 moves to 2; -1 means no
        // selection.
        if (idx < 0 || idx >= rules.size() - 1) return;
        MappingRule rule = rules.remove(idx);
        rules.add(idx + 1, rule);
        rulesTable.getSelectionModel().select(idx + 1);
        checkConflicts(rules);
    }

    @FXML
    private void onSave() {
        try {
            // A copy is handed over, so the service never holds the observable list bound to the
            // table.
            MappingService.getInstance().saveRules(new ArrayList<>(rules));
            statusLabel.setText("Rules saved.");
            statusLabel.setStyle("-fx-text-fill: #4a90d9;");
            checkConflicts(rules);

            // Close the window after saving
            Stage stage = (Stage) rulesTable.getScene().getWindow();
            stage.close();
        } catch (Exception e) {
            log.error("Failed to save rules", e);
            statusLabel.setText("Error saving rules: " + e.getMessage());
            statusLabel.setStyle("-fx-text-fill: #ff6b6b;");
        }
    }

    @FXML
    private void onClose() {
        Stage stage = (Stage) rulesTable.getScene().getWindow();
        stage.close();
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private String blankToStar(String value) {
        // Used for display, so non-blank values are kept untrimmed.
        return (value == null || value.isBlank()) ? "*" : value;
    }

    private String emptyToStar(String value) {
        // Used for stored values, so non-blank input is trimmed.
        return (value == null || value.isBlank()) ? "*" : value.trim();
    }

    /** Loads all mapping entries and populates the combo box with their names. */
    private void populateMappingCombo() {
        // Entries with a null or blank name are skipped; duplicate names are kept.
        List<MappingEntry> entries = MappingService.getInstance().loadAll();
        ObservableList<String> names = FXCollections.observableArrayList();
        for (MappingEntry entry : entries) {
            String n = entry.getName();
            if (n != null && !n.isBlank()) {
                names.add(n);
            }
        }
        comboMappingName.setItems(names);
    }

    /** Shows a warning for each pair of overlapping rules that target different mappings. */
    private void checkConflicts(List<MappingRule> allRules) {
        // Each unordered pair is checked once; e.g. [004010 850 * → A] and [* 850 S1 → B] overlap
        // because * matches anything and 850 equals 850, so one warning is added.
        List<String> warnings = new ArrayList<>();
        for (int i = 0; i < allRules.size(); i++) {
            for (int j = i + 1; j < allRules.size(); j++) {
                MappingRule a = allRules.get(i);
                MappingRule b = allRules.get(j);
                // Rules for the same mapping never conflict; this name comparison is
                // case-sensitive, unlike the filter comparison.
                if (a.getMappingName().equals(b.getMappingName())) continue;
                if (rulesOverlap(a, b)) {
                    warnings.add(String.format("%s vs %s — both target different mappings",
                            formatRule(a), formatRule(b)));
                }
            }
        }
        if (warnings.isEmpty()) {
            conflictLabel.setVisible(false);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Conflicting rules detected:\n");
            for (String w : warnings) {
                sb.append("  • ").append(w).append("\n");
            }
            // One bullet line per conflicting pair.
            conflictLabel.setText(sb.toString());
            conflictLabel.setVisible(true);
        }
    }

    private boolean rulesOverlap(MappingRule a, MappingRule b) {
        // Two rules overlap only when all three filters overlap.
        return fieldOverlaps(a.getReleaseNumber(), b.getReleaseNumber())
                && fieldOverlaps(a.getTransactionNumber(), b.getTransactionNumber())
                && fieldOverlaps(a.getSenderId(), b.getSenderId());
    }

    private boolean fieldOverlaps(String v1, String v2) {
        // Null or "*" on either side matches anything; other values compare ignoring case, so
        // "850" vs "850" overlaps and "810" vs "850" does not.
        if (v1 == null || v1.equals("*")) return true;
        if (v2 == null || v2.equals("*")) return true;
        return v1.equalsIgnoreCase(v2);
    }

    private String formatRule(MappingRule r) {
        // Produces text such as [004010 850 * → A].
        return String.format("[%s %s %s → %s]",
                blankToStar(r.getReleaseNumber()),
                blankToStar(r.getTransactionNumber()),
                blankToStar(r.getSenderId()),
                r.getMappingName());
    }
}
