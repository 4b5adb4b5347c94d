package com.lorrenex.minit;

import com.lorrenex.minit.config.LicenseService;
import com.lorrenex.minit.config.OptionsConfig;
import com.lorrenex.minit.config.UserSettings;
import com.lorrenex.minit.db.EdiStructureLoader;
import com.lorrenex.minit.ediparser.EDIParser;
import com.lorrenex.minit.model.MappedElement;
import com.lorrenex.minit.model.MappedOutputItem;
import com.lorrenex.minit.model.MappedSegment;
import com.lorrenex.minit.model.MappedSubelement;
import com.lorrenex.minit.model.MappingEntry;
import com.lorrenex.minit.model.MappingRule;
import com.lorrenex.minit.model.SegmentTreeItem;
import com.lorrenex.minit.model.TranslationHistoryItem;
import com.lorrenex.minit.model.ValidationErrorItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;

import lombok.extern.slf4j.Slf4j;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

@Slf4j
public class MainController {

    // ── MappingSection ────────────────────────────────────────────────────────
    @FXML private ComboBox<String> mappingsCombo;
    @FXML private Button browseButton;
    @FXML private Button deleteButton;
    @FXML private Button exportMappingButton;
    @FXML private Button importMappingsButton;
    @FXML private ToggleButton toggle997Button;
    @FXML private ToggleButton toggle999Button;
    @FXML private Button toggleUniqueButton;
    @FXML private Button exportButton;
    @FXML private Button saveAllButton;
    @FXML private Button undoAllButton;
    @FXML private Button clearHistoryButton;
    @FXML private Label versionLabel;

    // ── Menu Items ────────────────────────────────────────────────────────────
    @FXML private MenuItem menuFileNew;
    @FXML private MenuItem menuFileSave;
    @FXML private MenuItem menuFileSaveAs;
    @FXML private MenuItem menuTranslate;
    @FXML private MenuItem menuRetranslate;
    @FXML private MenuItem menuBrowse;
    @FXML private MenuItem menuExportCsv;
    @FXML private MenuItem menuExportPdf;
    @FXML private MenuItem menuRevalidate;
    @FXML private MenuItem menuImportSettings;
    @FXML private MenuItem menuExportSettings;
    @FXML private MenuItem menuExit;
    @FXML private MenuItem menuExportMapping;
    @FXML private MenuItem menuImportMappings;
    @FXML private MenuItem menuRules;
    @FXML private MenuItem onShowAcknowledgements;
    @FXML private MenuItem onShowDisableRules;
    @FXML private MenuItem onShowCustomRules;

    // ── Status Bar ────────────────────────────────────────────────────────────
    @FXML private Label statusLabel;
    @FXML private Label errorCountLabel;
    @FXML private Label skippedCountLabel;
    @FXML private Label customErrorsCountLabel;
    @FXML private ProgressBar progressBar;

    // Panel 1: Input structure — TreeTableView with checkbox column
    @FXML private TreeTableView<SegmentTreeItem> segmentTree;
    @FXML private TreeTableColumn<SegmentTreeItem, Boolean> treeCheckCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeIdCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeNameCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeReqCol;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeValueCol;
    @FXML private Label segmentCountLabel;

    @FXML private Label totalErrorsLabel;

    // Panel 3: Output fields — right-hand TableView
    @FXML private TableView<MappedOutputItem> outputTable;
    // ── Panel4: Translation History ─────────────────────────────────────────
    @FXML private TableView<TranslationHistoryItem> translationHistoryTable;
    @FXML private Label limitWarningLabel;

    // Data (errors list used as temp storage during processing)
    private final ObservableList<ValidationErrorItem> allErrors = FXCollections.observableArrayList();
    private final ObservableList<MappedOutputItem> outputItems  = FXCollections.observableArrayList();

    // Output context menu items (created in code)
    private MenuItem moveUpItem;
    private MenuItem moveDownItem;
    private MenuItem deleteItem;
    private MenuItem saveAllContextItem;
    private MenuItem undoAllContextItem;

    // History context menu items (created in code)
    private MenuItem histTranslateItem;
    private MenuItem histRulesItem;
    private MenuItem histOptionsItem;
    private MenuItem histClearItem;

    // In-memory translation history (session-only)
    private final ObservableList<TranslationHistoryItem> historyItems = FXCollections.observableArrayList();

    // Currently loaded mapping name (null = unsaved / unloaded)
    private String  currentMappingName = null;
    private boolean mappingModified    = false;

    // Last processed file (for Retranslate)
    private File lastFile = null;

    // Cached parsed EDI tree — used by the rule-matched CSV export; set by runTask callbacks
    private TreeItem<SegmentTreeItem> parsedEdiTreeRoot = null;
    // Raw parsed segments + separators — used by writeCsv for repeating-segment expansion
    private List<String> parsedRawSegments = new ArrayList<>();
    private char parsedElemSep    = '*';
    private char parsedSubElemSep = ':';
    // Set by writeCsvWithItems: whether its last write cut rows at the Basic limit
    private volatile boolean lastCsvLimited = false;
    // Path of the source file the currently-loaded mapping was based on (blank = not yet set)
    private String sourceMappingFile = "";

    // EDI header fields from last loaded tree (updated by runTask)
    private String currentTsRelease;
    private String currentTsNum;
    private String currentSenderId;
    private String currentReceiverId;
    private UserSettings userSettings;

    /** Injects the shared UserSettings. */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /** Wires up the unsaved-changes confirmation on window close. */
    public void setupCloseHandler(Stage mainStage) {
        if (mainStage == null) return;
        mainStage.setOnCloseRequest(event -> {
            // Only this flag decides whether to prompt. Output edits, checkbox changes and
            // reorders all set it.
            if (!mappingModified) return; // no unsaved changes, close normally

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            ButtonType btnSave    = new ButtonType("Save",        ButtonBar.ButtonData.YES);
            ButtonType btnDontSave = new ButtonType("Don't Save", ButtonBar.ButtonData.NO);
            ButtonType btnCancel  = ButtonType.CANCEL;
            alert.setTitle("Unsaved Mapping");
            alert.setHeaderText(null);
            String displayName = currentMappingName != null && !currentMappingName.isBlank()
                    ? currentMappingName : "unsaved mapping";
            alert.setContentText("The mapping \"" + displayName + "\" has unsaved changes. Save before closing?");
            alert.getButtonTypes().setAll(btnSave, btnDontSave, btnCancel);
            alert.initOwner(mainStage);

            Optional<ButtonType> response = alert.showAndWait();
            // An empty response means the dialog was closed without pressing a button. That is
            // treated as Cancel.
            if (response.isEmpty() || response.get() == btnCancel) {
                event.consume(); // cancel close
            } else if (response.get() == btnSave) {
                // onFileSave only clears the flag after a successful save. A cancelled Save As
                // leaves it set as well, so the window stays open.
                onFileSave(); // save mapping
                // If modified is still true, the save failed — block close
                if (mappingModified) {
                    event.consume();
                }
            }
            // btnDontSave → close normally (do nothing)
        });
    }

    // ── Threshold constants ────────────────────────────────────────────────────
    /** CSV output row cap for Basic license. */
    public static final int BASIC_CSV_ROW_LIMIT = 50;

    // ── Init ──────────────────────────────────────────────────────────────────
    @FXML
    public void initialize() {
        // Column wiring must finish before mappings load, since selecting a mapping fills the tree
        // and the Output table.
        setupSegmentTree();
        setupErrorTable();
        setupFilter();
        loadMappingsCombo();
        setupMappingsCombo();
        updateMappingButtons();   // disable Delete/Export by default (empty list)
        setupOutputTable();
        setupTranslationHistoryTable();

        // Wire keyboard accelerators directly on MenuItems
        menuExit.setAccelerator(KeyCombination.keyCombination("Shortcut+Q"));
        menuFileNew.setAccelerator(KeyCombination.keyCombination("Shortcut+N"));
        menuFileSave.setAccelerator(KeyCombination.keyCombination("Shortcut+S"));
        menuFileSaveAs.setAccelerator(KeyCombination.keyCombination("Shortcut+Shift+S"));
        menuTranslate.setAccelerator(KeyCombination.keyCombination("Shortcut+T"));
        menuRules.setAccelerator(KeyCombination.keyCombination("Shortcut+R"));

        // Processing error stats are hidden by default in the toolbar area
        skippedCountLabel.setVisible(false);
        // setManaged(false) also removes the labels from layout, so they take no space.
        skippedCountLabel.setManaged(false);
        customErrorsCountLabel.setVisible(false);
        customErrorsCountLabel.setManaged(false);

        // Warn about Pro license expiring within 10 days
        checkLicenseExpirySoon();

        // Startup status hint
        updateInitialStatus();
    }

       // ── Panel 1 setup ─────────────────────────────────────────────────────────

    /** Wires the TreeTableView columns and starts with an empty root. */
    private void setupSegmentTree() {
        // The hidden root holds a non-null empty item. The tree searches stop at roots whose value
        // is null.
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        root.setExpanded(true);
        segmentTree.setRoot(root);
        segmentTree.setShowRoot(false);
        segmentTree.setEditable(true);

        // Checkbox column
        treeCheckCol.setCellValueFactory(param -> {
            SegmentTreeItem item = param.getValue().getValue();
            // The model's own property is returned, not a copy. Checkbox clicks then write into
            // SegmentTreeItem and fire the listeners from attachSelectionListeners.
            return item != null ? item.selectedProperty() : null;
        });
        treeCheckCol.setCellFactory(col -> new CheckBoxTreeTableCell<>());

        // Element column
        treeIdCol.setCellValueFactory(param -> {
            SegmentTreeItem item = param.getValue().getValue();
            return item != null ? new SimpleStringProperty(item.getId()) : null;
        });

        treeNameCol.setCellValueFactory(param -> {
            SegmentTreeItem item = param.getValue().getValue();
            return item != null ? new SimpleStringProperty(item.getName()) : null;
        });
        // Bold for segments, smaller for elements, italic for subelements
        treeNameCol.setCellFactory(col -> buildStyledCell(false));

        treeReqCol.setCellValueFactory(param -> {
            SegmentTreeItem item = param.getValue().getValue();
            return item != null ? new SimpleStringProperty(item.getReq()) : null;
        });

        treeValueCol.setCellValueFactory(param -> {
            SegmentTreeItem item = param.getValue().getValue();
            return item != null ? new SimpleStringProperty(item.getValue()) : null;
        });
        treeValueCol.setCellFactory(col -> buildStyledCell(true));
    }

    /**
     * Cell factory: segment rows bold, element rows smaller, subelement rows smaller and italic.
     */
    private TreeTableCell<SegmentTreeItem, String> buildStyledCell(boolean isValueCol) {
        return new TreeTableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so empty cells must clear both text and style.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                    return;
                }
                setText(item);
                // The row type is not part of the cell's string, so it is read from the row's tree
                // item.
                SegmentTreeItem data = getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                        ? getTreeTableRow().getTreeItem().getValue() : null;
                if (data == null) {
                    setStyle("");
                    return;
                }
                boolean isElem = (data.getRowType() == SegmentTreeItem.RowType.ELEMENT);
                boolean isSub  = (data.getRowType() == SegmentTreeItem.RowType.SUBELEMENT);
                if (isElem) {
                    setStyle("-fx-font-size: 11px; -fx-text-fill: #444;");
                } else if (isSub) {
                    setStyle("-fx-font-size: 10px; -fx-text-fill: #666; -fx-font-style: italic;");
                } else {
                    setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }
        };
    }

    // ── Panel 2 setup (Errors — write to temp list only) ─────────────────────

    /** Errors are kept in memory only; no table is bound. */
    private void setupErrorTable() {
        // No live binding — allErrors holds temporary validation results.
    }

    // ── Panel 3 setup ─────────────────────────────────────────────────────────

    private void setupOutputTable() {
        outputTable.setItems(outputItems);
        outputTable.setEditable(true);

        // Placeholder shown when the table is empty
        Label emptyPlaceholder = new Label("Right click to get context popup menu");
        emptyPlaceholder.setStyle("-fx-text-fill: #888;");
        outputTable.setPlaceholder(emptyPlaceholder);

        // The casts depend on the column order in the FXML: segment ID, element index, CSV field
        // name, New Row, Repeat If Empty. Reordering those columns breaks this setup.
        TableColumn<MappedOutputItem, String>  colSegId   = (TableColumn<MappedOutputItem, String>) outputTable.getColumns().get(0);
        TableColumn<MappedOutputItem, Integer> colElemIdx = (TableColumn<MappedOutputItem, Integer>) outputTable.getColumns().get(1);
        TableColumn<MappedOutputItem, String>  colName    = (TableColumn<MappedOutputItem, String>) outputTable.getColumns().get(2);

        colSegId.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getSegmentId()));
        colElemIdx.setCellValueFactory(param -> new SimpleIntegerProperty(param.getValue().getElementIndex()).asObject());
        colName.setCellValueFactory(param -> {
            MappedOutputItem item = param.getValue();
            // A blank CSV field name shows the item name, the same fallback the CSV header uses.
            String csvField = (item.getCsvFieldName() != null && !item.getCsvFieldName().isBlank())
                    ? item.getCsvFieldName()
                    : item.getName();
            return new SimpleStringProperty(csvField);
        });

        // Third column: editable CSV Field Name (column index 2)
        colName.setCellFactory(col -> new TextFieldTableCell<>(new DefaultStringConverter()));
        colName.setOnEditCommit(event -> {
            MappedOutputItem row = event.getRowValue();
            String newName = event.getNewValue() == null ? "" : event.getNewValue().strip();
            // Save empty string if user cleared the field (they know what they're doing)
            row.setCsvFieldName(newName);
            mappingModified = true;
            showSaveUndoAllButtons(true);
        });

        // Fourth column: New Row checkbox (column index 3)
        TableColumn<MappedOutputItem, Boolean> colNewRow = (TableColumn<MappedOutputItem, Boolean>) outputTable.getColumns().get(3);
        colNewRow.setEditable(true);
        colNewRow.setCellValueFactory(param -> {
            MappedOutputItem item = param.getValue();
            // The property is created with the item's value, so the listener fires only on real
            // toggles. Each created property carries its own listener.
            SimpleBooleanProperty prop = new SimpleBooleanProperty(item.isNewRowCreator());
            // Save listener so UI checkbox state persists to the item
            prop.addListener((obs, oldVal, newVal) -> {
                // The checkbox writes straight into the item, so this change counts as an edit.
                item.setNewRowCreator(newVal);
                mappingModified = true;
                showSaveUndoAllButtons(true);
            });
            return prop;
        });
        colNewRow.setCellFactory(CheckBoxTableCell.forTableColumn(colNewRow));

        // Fifth column: Repeat If Empty checkbox (column index 4)
        TableColumn<MappedOutputItem, Boolean> colRepeat = (TableColumn<MappedOutputItem, Boolean>) outputTable.getColumns().get(4);
        colRepeat.setEditable(true);
        colRepeat.setCellValueFactory(param -> {
            MappedOutputItem item = param.getValue();
            SimpleBooleanProperty prop = new SimpleBooleanProperty(item.isRepeatValueIfEmpty());
            // Save listener so UI checkbox state persists to the item
            prop.addListener((obs, oldVal, newVal) -> {
                item.setRepeatValueIfEmpty(newVal);
                mappingModified = true;
                showSaveUndoAllButtons(true);
            });
            return prop;
        });
        colRepeat.setCellFactory(CheckBoxTableCell.forTableColumn(colRepeat));

        // Context menu: Save All / Move Up / Move Down / Delete
        ContextMenu contextMenu = new ContextMenu();
        moveUpItem   = new MenuItem("Move Up");
        moveDownItem = new MenuItem("Move Down");
        deleteItem   = new MenuItem("Delete");

        // Initial state: no selection yet
        moveUpItem.setDisable(true);
        moveDownItem.setDisable(true);
        deleteItem.setDisable(true);

        moveUpItem.setOnAction(event -> {
            int idx = outputTable.getSelectionModel().getSelectedIndex();
            // The first row cannot move up. Otherwise the item is removed and reinserted one place
            // higher, for example from index 2 to 1.
            if (idx > 0) {
                MappedOutputItem item = outputItems.get(idx);
                outputItems.remove(idx);
                outputItems.add(idx - 1, item);
                mappingModified = true;
                showSaveUndoAllButtons(true);
                // Selection is set again after the move so the same item stays selected.
                outputTable.getSelectionModel().select(idx - 1);
            }
        });
        moveDownItem.setOnAction(event -> {
            int idx = outputTable.getSelectionModel().getSelectedIndex();
            // The row must have a row below it. The last row cannot move down.
            if (idx >= 0 && idx < outputItems.size() - 1) {
                MappedOutputItem item = outputItems.get(idx);
                outputItems.remove(idx);
                outputItems.add(idx + 1, item);
                mappingModified = true;
                showSaveUndoAllButtons(true);
                outputTable.getSelectionModel().select(idx + 1);
            }
        });
        deleteItem.setOnAction(event -> {
            MappedOutputItem selectedItem = outputTable.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                outputItems.remove(selectedItem);
                // The item is removed before the tree is updated. Unchecking then fires
                // onTreeCheckboxChanged, which finds no existing item and removes nothing a second
                // time.
                findAndDeselectInTree(selectedItem);
                mappingModified = true;
                showSaveUndoAllButtons(true);
            }
        });

        // Save All item
        saveAllContextItem = new MenuItem("Save All");
        saveAllContextItem.setOnAction(event -> onSaveCsvFieldNames());

        contextMenu.getItems().addAll(saveAllContextItem);

        // Separator between Save and tree-backed operations
        contextMenu.getItems().add(new SeparatorMenuItem());
        // Disable Save All unless something changed (or the mapping is new and unsaved)
        contextMenu.setOnShowing(event -> {
            boolean hasTree = segmentTree.getRoot() != null
                    && !segmentTree.getRoot().getChildren().isEmpty();
            // Save All is disabled without a tree, and when an already named mapping has not
            // changed. A new, unnamed mapping can always be saved.
            saveAllContextItem.setDisable(!hasTree || (!mappingModified && currentMappingName != null));
        });

        // Add tree-backed operations (only relevant when a file is loaded)
        contextMenu.getItems().addAll(moveUpItem, moveDownItem);
        contextMenu.getItems().add(new SeparatorMenuItem());
        contextMenu.getItems().addAll(deleteItem);

        outputTable.setContextMenu(contextMenu);

        // Update enabled/disabled state based on selection
        outputTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            // Move Up is disabled on the first row, Move Down on the last, and all three with no
            // selection.
            int idx = outputTable.getSelectionModel().getSelectedIndex();
            moveUpItem.setDisable(idx <= 0);
            moveDownItem.setDisable(idx < 0 || idx >= outputItems.size() - 1);
            deleteItem.setDisable(idx < 0);
        });
    }

    private void setupFilter(){}

    // ── Panel 4 setup — Translation History table ─────────────────────────────

    /**
     * Wires the Translation History table, its columns, placeholder, and context menu.
     */
    private void setupTranslationHistoryTable() {
        translationHistoryTable.setItems(historyItems);

        Label emptyPlaceholder = new Label("Right click to get context popup menu");
        emptyPlaceholder.setStyle("-fx-text-fill: #888;");
        translationHistoryTable.setPlaceholder(emptyPlaceholder);

        // Context menu — right-click on the history table (works on empty space too)
        ContextMenu historyContextMenu = new ContextMenu();
        histTranslateItem  = new MenuItem("Translate");
        SeparatorMenuItem sep1 = new SeparatorMenuItem();
        histRulesItem      = new MenuItem("Rules");
        histOptionsItem    = new MenuItem("Options");
        SeparatorMenuItem sep2 = new SeparatorMenuItem();
        histClearItem      = new MenuItem("Clear");
        historyContextMenu.getItems().addAll(histTranslateItem, sep1, histRulesItem, histOptionsItem, sep2, histClearItem);

        // Wire actions
        histTranslateItem.setOnAction(event -> onTranslate());
        // These entries call the same handlers as the menu bar and toolbar.
        histRulesItem.setOnAction(event -> onShowRules());
        histOptionsItem.setOnAction(event -> onShowOptions());
        histClearItem.setOnAction(event -> onClearHistory());

        // Attach to table
        translationHistoryTable.setContextMenu(historyContextMenu);

        // Wire column cell value factories (columns already declared in FXML)
        TableColumn<TranslationHistoryItem, String>  colInput     = (TableColumn<TranslationHistoryItem, String>)  translationHistoryTable.getColumns().get(0);
        TableColumn<TranslationHistoryItem, String>  colOutput    = (TableColumn<TranslationHistoryItem, String>)  translationHistoryTable.getColumns().get(1);
        TableColumn<TranslationHistoryItem, String>  colMapping   = (TableColumn<TranslationHistoryItem, String>)  translationHistoryTable.getColumns().get(2);
        TableColumn<TranslationHistoryItem, Integer> colTotalRows = (TableColumn<TranslationHistoryItem, Integer>) translationHistoryTable.getColumns().get(3);

        colInput.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getInputFile()));
        colOutput.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getOutputFile()));
        colMapping.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getMappingName()));
        colTotalRows.setCellValueFactory(param -> new SimpleIntegerProperty(param.getValue().getTotalRows()).asObject());
    }

    // ── File actions ──────────────────────────────────────────────────────────

    @FXML
    private void onBrowse() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select EDI File");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("EDI Files", "*.edi", "*.txt", "*.x12", "*.dat"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        File f = fc.showOpenDialog(browseButton.getScene().getWindow());
        if (f != null) {
            // The file is remembered for Retranslate, which re-runs it with rule matching.
            lastFile = f;
            runTask(f, false);
        }
    }

    @FXML
    private void onTranslate() {
        // 1. Read configured directories from Options
        OptionsConfig options = new OptionsConfig();
        // A new OptionsConfig is created here so that directories saved since startup are picked
        // up.
        String inputDir  = options.getInputDirectory().trim();
        String outputDir = options.getOutputDirectory().trim();

        // 2. Directories must be configured
        if (inputDir.isEmpty() || outputDir.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Missing directories");
            alert.setHeaderText(null);
            alert.setContentText("Missing input or output directory. Please configure them in Options.");
            alert.showAndWait();
            onShowOptions();
            options = new OptionsConfig();
            inputDir  = options.getInputDirectory().trim();
            outputDir = options.getOutputDirectory().trim();
            if (inputDir.isEmpty() || outputDir.isEmpty()) return;
        }

        // 3. Rules must exist
        List<MappingRule> rules = MappingService.getInstance().loadRules();
        // Batch translation cannot choose a mapping without rules, so it stops before touching any
        // files.
        if (rules.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Missing Rules");
            alert.setHeaderText(null);
            alert.setContentText("Missing Rules, please setup Mappings then Rules to run translations");
            alert.showAndWait();
            return;
        }

        // 4. Input directory must exist
        File inDir  = new File(inputDir);
        if (!inDir.isDirectory()) {
            setStatus("Input directory does not exist: " + inputDir, true);
            return;
        }

        // 5. Output directory must exist
        File outDir = new File(outputDir);
        if (!outDir.isDirectory()) {
            setStatus("Output directory does not exist: " + outputDir, true);
            return;
        }

        // 6. Find candidate input files
        File[] candidates = inDir.listFiles(f -> f.isFile()
                && f.getName().matches("(?i).*\\.(edi|txt|x12|dat)$"));
        List<File> files = new ArrayList<>();
        // listFiles returns null when the directory cannot be read. That case then falls through
        // to the "no files" alert.
        if (candidates != null) files.addAll(Arrays.asList(candidates));
        // Names are compared with String.compareTo, which puts uppercase before lowercase: "B.edi"
        // sorts before "a.edi".
        files.sort((a, b) -> a.getName().compareTo(b.getName()));

        if (files.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No EDI Files");
            alert.setHeaderText(null);
            alert.setContentText("No EDI files (*.edi, *.txt, *.x12, *.dat) found in:\n" + inDir.getAbsolutePath());
            alert.showAndWait();
            return;
        }

        // 7. Run batch translation off the JavaFX Application Thread
        runBatchTranslation(files, outDir);
    }

    /**
     * Batch-translates a list of EDI files from inputDir into outputDir.
     * Each file is parsed, rule-matched, and written as a CSV named <baseName>.csv.
     * Files that cannot be matched or written are skipped; errors are reported at the end.
     */
    private void runBatchTranslation(List<File> inputFiles, File outputDir) {
        // -1 puts the bar into indeterminate mode until the summary resets it to 0.
        progressBar.setProgress(-1);
        browseButton.setDisable(true);
        // The options are read on the UI thread before the task starts. Changing Options during a
        // run does not affect deletion.
        boolean deleteInput = new OptionsConfig().isDeleteInputFilesOnDone();
        setStatus("Starting batch translation of " + inputFiles.size() + " file(s)…", false);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                int total      = inputFiles.size();
                int succeeded  = 0;
                int failed     = 0;
                List<String> errors    = new ArrayList<>(); // collected error messages
                // The license is checked once per batch. Every file in the run uses the same limit
                // decision.
                boolean applyLimit = !LicenseService.getInstance().isProLicense();
                // One-element arrays let values change while the variable stays effectively final,
                // as lambda capture requires.
                boolean[] limitHit = {false};

                for (int i = 0; i < total; i++) {
                    File file = inputFiles.get(i);
                    int current = i + 1;
                    // setStatus posts to the UI thread, so it can be called from this worker.
                    setStatus("Translating " + current + "/" + total + ": " + file.getName() + "…", false);

                    try {
                        // 1. Parse EDI file
                        List<String> rawSegments = new ArrayList<>();
                        char elemSep = '*', subElemSep = ':';
                        try (EDIParser parser = EDIParser.openFile(file.getAbsolutePath())) {
                            for (List<String> elements : parser.segments()) {
                                if (elements.isEmpty()) continue;
                                StringBuilder sb = new StringBuilder(elements.get(0));
                                // Each raw segment is rebuilt as ID plus each element prefixed by
                                // the file's own element separator, so the CSV writer can split it
                                // back by position.
                                for (int ei = 1; ei < elements.size(); ei++)
                                    sb.append((char) parser.elemSep).append(elements.get(ei));
                                rawSegments.add(sb.toString());
                            }
                            // The parser reports read errors through getErr rather than throwing
                            // during iteration. Rethrowing sends them to the per-file catch, so
                            // this file fails and the batch continues.
                            if (parser.getErr() != null) throw parser.getErr();
                            // The separators are read only after iteration because the parser
                            // learns them from the data. They must match the character used to
                            // join rawSegments, or later splits misalign.
                            elemSep    = (char) parser.elemSep;
                            subElemSep = (char) parser.subElemSep;
                        }

                        // 2. Build EDI tree (populates loader header fields)
                        EdiStructureLoader loader = new EdiStructureLoader();
                        // buildTree also fills the loader's last release, transaction, sender and
                        // receiver fields. Rule matching reads them next, so this call must come
                        // first.
                        TreeItem<SegmentTreeItem> tree = loader.buildTree(rawSegments, elemSep, subElemSep);

                        // 3. Match rules — collect all matches, then check for conflicts
                        List<MappingRule> matchingRules = MappingService.getInstance().findMatchingRules(
                                loader.getLastTsRelease(), loader.getLastTsNum(), loader.getLastSenderId());

                        if (matchingRules.isEmpty()) {
                            String msg = file.getName() + ": no rule matched (release=" + loader.getLastTsRelease()
                                    + " tx=" + loader.getLastTsNum() + " sender=" + loader.getLastSenderId() + ")";
                            errors.add(msg);
                            log.warn("Batch translation — {}", msg);
                            failed++;
                            continue;
                        }

                        // Check if all matching rules point to the same mapping name
                        boolean hasConflict = false;
                        // A conflict needs two or more rules that name different mappings. Rules A
                        // and A still translate; rules A and B skip the file and count it as
                        // failed.
                        if (matchingRules.size() > 1) {
                            String firstTarget = null;
                            for (MappingRule r : matchingRules) {
                                if (firstTarget == null) {
                                    firstTarget = r.getMappingName();
                                } else if (!firstTarget.equals(r.getMappingName())) {
                                    hasConflict = true;
                                    break;
                                }
                            }
                        }

                        if (hasConflict) {
                            errors.add(file.getName() + ": skipped due to conflicting rules.");
                            failed++;
                            continue;
                        }

                        // 4. Resolve mapping name (all matching rules point to a single target)
                        String matchedName = MappingService.getInstance().findMatchingMappingName(
                                loader.getLastTsRelease(), loader.getLastTsNum(), loader.getLastSenderId());

                        // The name is looked up again from the header fields. It can still come
                        // back blank even though rules matched, and that is reported as no match.
                        if (matchedName == null || matchedName.isBlank()) {
                            String msg = file.getName() + ": no rule matched (release=" + loader.getLastTsRelease()
                                    + " tx=" + loader.getLastTsNum() + " sender=" + loader.getLastSenderId() + ")";
                            errors.add(msg);
                            log.warn("Batch translation — {}", msg);
                            failed++;
                            continue;
                        }

                        // 5. Find the matched mapping entry
                        MappingEntry entry = null;
                        for (MappingEntry e : MappingService.getInstance().loadAll()) {
                            if (matchedName.equals(e.getName())) { entry = e; break; }
                        }

                        if (entry == null) {
                            String msg = file.getName() + ": matched mapping \"" + matchedName + "\" not found";
                            errors.add(msg);
                            log.warn("Batch translation — {}", msg);
                            failed++;
                            continue;
                        }

                        // 6. Write CSV to outputDir/<baseName>.csv (same logic as interactive translate)
                        List<MappedOutputItem> items = entry.getOutputItems();
                        if (items == null || items.isEmpty()) {
                            String msg = file.getName() + ": mapping \"" + matchedName
                                    + "\" has no output fields, skipping CSV export";
                            errors.add(msg);
                            log.warn("Batch translation — {}", msg);
                            failed++;
                            continue;
                        }

                        // Only the last extension is stripped: "inv.001.edi" becomes "inv.001".
                        // Inputs "a.edi" and "a.txt" both map to a.csv. Because files are
                        // processed in sorted order, a.txt's output replaces a.edi's.
                        String baseName = file.getName().replaceAll("\\.[^.]+$", "");
                        File csvFile = new File(outputDir, baseName + ".csv");
                        int rowCount = writeCsvWithItems(csvFile, tree, items, rawSegments, elemSep, subElemSep, applyLimit);

                        String csvPath   = csvFile.getAbsolutePath();
                        String inputPath = file.getAbsolutePath();
                        // Locals are copied into final variables for the lambda. Each entry goes
                        // in at index 0, so the history lists the newest first.
                        Platform.runLater(() -> historyItems.add(0,
                                new TranslationHistoryItem(inputPath, csvPath,
                                        matchedName, rowCount)));

                        // Detect 50-row truncation hit
                        if (lastCsvLimited) {
                            // Truncation is flagged when the writer cut this file's rows at the
                            // cap. The warning itself appears only after the whole batch.
                            limitHit[0] = true;
                        }

                        log.info("Batch translated {} → {} using mapping \"{}\"",
                                file.getName(), csvFile.getName(), matchedName);
                        succeeded++;

                        // Delete input file if configured
                        if (deleteInput) {
                            // The input file is deleted only after its CSV has been written. A
                            // failed delete is logged but the file still counts as translated.
                            try {
                                Files.delete(file.toPath());
                            } catch (IOException exDelete) {
                                log.warn("Failed to delete input file {}: {}",
                                        file.getAbsolutePath(), exDelete.getMessage());
                            }
                        }

                    } catch (Exception ex) {
                        // Any exception for one file is recorded and counted, and the loop moves
                        // on. failed() only runs for errors outside this per-file handling.
                        String msg = file.getName() + ": " + ex.getMessage();
                        errors.add(msg);
                        log.error("Batch translation failed for {}", file.getName(), ex);
                        failed++;
                    }
                }

                // 8. Final summary
                final int ok = succeeded;
                final int nok = failed;
                // The error list is copied so the UI-thread lambda does not read a list this
                // worker still holds.
                final List<String> errList = new ArrayList<>(errors);
                Platform.runLater(() -> {
                    progressBar.setProgress(0);
                    browseButton.setDisable(false);
                    if (nok == 0) {
                        setStatus("Batch complete: " + ok + "/" + total + " file(s) translated.", false);
                    } else {
                        setStatus("Batch complete: " + ok + " ok, " + nok + " failed. See log for details.", true);
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Batch Translation — Some Errors");
                        alert.setHeaderText(nok + " file(s) could not be translated:");
                        alert.setContentText(String.join("\n", errList));
                        alert.initOwner(mappingsCombo.getScene().getWindow());
                        // show() does not block, because this runs inside runLater where waiting
                        // would hold up the UI thread.
                        alert.show();
                    }
                    if (applyLimit && limitHit[0]) {
                        showLimitWarning(true);
                    }
                });
                return null;
            }

            @Override
            protected void failed() {
                // This runs on the UI thread and undoes the busy state set at the start of the
                // batch.
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Batch translation error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Batch translation task failed", ex);
            }
        };

        Thread t = new Thread(task, "batch-task-worker");
        // Daemon threads do not keep the JVM alive, so exit is possible while a translation is
        // running.
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onRetranslate() {
        if (lastFile == null) {
            setStatus("No file selected for translation.", true);
            return;
        }
        runTask(lastFile, true);
    }

    @FXML
    private void onDeleteMapping() {
        String selected = mappingsCombo.getValue();
        if (selected == null || selected.isBlank()) { setStatus("No mapping selected.", true); return; }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete Mapping");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to delete the mapping \"" + selected + "\"?\nThis cannot be undone.");
        // The dialog result must be OK. Closing the dialog or pressing Cancel deletes nothing.
        confirm.showAndWait().filter(response -> response == ButtonType.OK).ifPresent(response -> {
            try {
                MappingService.getInstance().deleteMapping(selected);
                currentMappingName = null;
                sourceMappingFile  = "";
                loadMappingsCombo();
                mappingsCombo.getSelectionModel().clearSelection();
                allErrors.clear();
                TreeItem<SegmentTreeItem> emptyRoot = new TreeItem<>(
                        new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
                segmentTree.setRoot(emptyRoot);
                segmentCountLabel.setText("—");
                outputItems.clear();
                totalErrorsLabel.setText("—");
                errorCountLabel.setText("");
                progressBar.setProgress(0);
                setStatus("Mapping \"" + selected + "\" deleted.", false);
            } catch (Exception e) {
                log.error("Failed to delete mapping: {}", selected, e);
                setStatus("Failed to delete mapping: " + e.getMessage(), true);
            }
        });
    }

    @FXML
    private void onExit() {
        Platform.exit();
    }

    /**
     * Export the currently-loaded mapping to a YAML file.
     */
    @FXML
    private void onExportMapping() {
        if (currentMappingName == null || currentMappingName.isBlank()) {
            setStatus("No mapping is currently loaded.", true);
            return;
        }
        FileChooser fc = new FileChooser();
        fc.setTitle("Export Mapping");
        fc.setInitialFileName(currentMappingName + ".yaml");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File f = fc.showSaveDialog(mappingsCombo.getScene().getWindow());
        if (f == null) return;
        try {
            // The export is built from the tree and Output table on screen, so unsaved edits are
            // included.
            MappingEntry entry = buildMappingEntry(currentMappingName);
            // All stored rules are written, not just those pointing at this mapping.
            List<MappingRule> rules = MappingService.getInstance().loadRules();
            String yaml = serializeToYaml(List.of(entry), rules);
            Files.writeString(f.toPath(), yaml, StandardCharsets.UTF_8);
            log.info("Exported mapping '{}' to {}", currentMappingName, f.getAbsolutePath());
            setStatus("Exported mapping " + currentMappingName + " to " + f.getName(), false);
        } catch (Exception e) {
            log.error("Failed to export mapping", e);
            setStatus("Error exporting mapping: " + e.getMessage(), true);
        }
    }

    /**
     * Import mappings (and optionally rules) from a YAML file
     * via MappingService.importMappings.
     */
    @FXML
    private void onImportMappings() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Import Mappings");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File f = fc.showOpenDialog(mappingsCombo.getScene().getWindow());
        if (f == null) return;
        try {
            String yaml = Files.readString(f.toPath(), StandardCharsets.UTF_8);
            MappingService.getInstance().importMappings(yaml);
            loadMappingsCombo();
            // Auto-select the last mapping in the list
            List<String> names = mappingsCombo.getItems();
            // This selects whichever name loadAll lists last.
            if (!names.isEmpty()) {
                selectMappingInCombo(names.get(names.size() - 1));
            }
            setStatus("Imported mappings from " + f.getName(), false);
        } catch (Exception e) {
            log.error("Failed to import mappings", e);
            setStatus("Error importing mappings: " + e.getMessage(), true);
        }
    }

    /**
     * Serialize one or more MappingEntry objects and the given rules to a YAML string.
     */
    private String serializeToYaml(List<MappingEntry> entries, List<MappingRule> rules) {
        // Build mappings list
        List<Map<String, Object>> mappingsList = new ArrayList<>();
        for (MappingEntry entry : entries) {
            mappingsList.add(toMap(entry));
        }
        // Build rules list
        List<Map<String, Object>> rulesList = new ArrayList<>();
        for (MappingRule rule : rules) {
            rulesList.add(toMap(rule));
        }
        // Wrap in root map
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("mappings", mappingsList);
        root.put("rules", rulesList);
        // Block style with two-space indent gives one key per line. LinkedHashMap keeps the keys
        // in insertion order.
        DumpSettings settings = DumpSettings.builder()
                .setDefaultFlowStyle(FlowStyle.BLOCK)
                .setIndent(2)
                .build();
        Dump dump = new Dump(settings);
        return dump.dumpToString(root);
    }

    private Map<String, Object> toMap(MappingEntry entry) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", entry.getName());
        // Null fields are written as "" so the YAML holds no null values.
        m.put("tsRelease", entry.getTsRelease() != null ? entry.getTsRelease() : "");
        m.put("tsNum", entry.getTsNum() != null ? entry.getTsNum() : "");
        m.put("senderId", entry.getSenderId() != null ? entry.getSenderId() : "");
        m.put("receiverId", entry.getReceiverId() != null ? entry.getReceiverId() : "");
        m.put("sourceFile", entry.getSourceFile() != null ? entry.getSourceFile() : "");
        // outputItems
        List<Map<String, Object>> outList = new ArrayList<>();
        for (MappedOutputItem oi : entry.getOutputItems()) {
            outList.add(toMap(oi));
        }
        m.put("outputItems", outList);
        // segments
        List<Map<String, Object>> segList = new ArrayList<>();
        for (MappedSegment seg : entry.getSegments()) {
            segList.add(toMap(seg));
        }
        m.put("segments", segList);
        return m;
    }

    private Map<String, Object> toMap(MappedSegment seg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", seg.getId() != null ? seg.getId() : "");
        m.put("name", seg.getName() != null ? seg.getName() : "");
        m.put("qualifier", seg.getQualifier() != null ? seg.getQualifier() : "");
        m.put("req", seg.getReq() != null ? seg.getReq() : "");
        m.put("selected", seg.isSelected());
        List<Map<String, Object>> elemList = new ArrayList<>();
        for (MappedElement elem : seg.getElements()) {
            elemList.add(toMap(elem));
        }
        m.put("elements", elemList);
        return m;
    }

    private Map<String, Object> toMap(MappedElement elem) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", elem.getId() != null ? elem.getId() : "");
        m.put("name", elem.getName() != null ? elem.getName() : "");
        m.put("qualifier", elem.getQualifier() != null ? elem.getQualifier() : "");
        m.put("req", elem.getReq() != null ? elem.getReq() : "");
        m.put("value", elem.getValue() != null ? elem.getValue() : "");
        m.put("selected", elem.isSelected());
        List<Map<String, Object>> subList = new ArrayList<>();
        for (MappedSubelement sub : elem.getSubelements()) {
            subList.add(toMap(sub));
        }
        m.put("subelements", subList);
        return m;
    }

    private Map<String, Object> toMap(MappedSubelement sub) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", sub.getId() != null ? sub.getId() : "");
        m.put("name", sub.getName() != null ? sub.getName() : "");
        m.put("qualifier", sub.getQualifier() != null ? sub.getQualifier() : "");
        m.put("req", sub.getReq() != null ? sub.getReq() : "");
        m.put("value", sub.getValue() != null ? sub.getValue() : "");
        m.put("selected", sub.isSelected());
        return m;
    }

    private Map<String, Object> toMap(MappedOutputItem oi) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", oi.getId() != null ? oi.getId() : "");
        m.put("displayName", oi.getDisplayName() != null ? oi.getDisplayName() : "");
        m.put("segmentId", oi.getSegmentId() != null ? oi.getSegmentId() : "");
        m.put("qualifier", oi.getQualifier() != null ? oi.getQualifier() : "");
        m.put("elementIndex", oi.getElementIndex());
        m.put("name", oi.getName() != null ? oi.getName() : "");
        // A missing row type is written as ELEMENT.
        m.put("rowType", oi.getRowType() != null ? oi.getRowType().name() : "ELEMENT");
        // csvFieldName is written only when it is not null. A cleared name is kept as "", while a
        // name that was never set is left out.
        if (oi.getCsvFieldName() != null) {
            m.put("csvFieldName", oi.getCsvFieldName());
        }
        m.put("newRowCreator", oi.isNewRowCreator());
        m.put("repeatValueIfEmpty", oi.isRepeatValueIfEmpty());
        return m;
    }

    private Map<String, Object> toMap(MappingRule rule) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mappingName", rule.getMappingName() != null ? rule.getMappingName() : "");
        m.put("mapId", rule.getMapId() != null ? rule.getMapId() : "");
        // Null rule fields are written as "*".
        m.put("releaseNumber", rule.getReleaseNumber() != null ? rule.getReleaseNumber() : "*");
        m.put("transactionNumber", rule.getTransactionNumber() != null ? rule.getTransactionNumber() : "*");
        m.put("senderId", rule.getSenderId() != null ? rule.getSenderId() : "*");
        return m;
    }

    /** Clear the Translation History list (used by context menu Clear). */
    @FXML
    private void onClearHistory() {
        historyItems.clear();
        log.info("Translation history cleared.");
    }

    @FXML
    private void onShowOptions() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("OptionsView.fxml"));
            Parent root = loader.load();

            // Pass shared UserSettings to the options controller
            OptionsController optionsController = loader.getController();
            // The dialog still opens without settings; the missing settings are only logged.
            if (userSettings != null) {
                optionsController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show Options dialog: MainController has no UserSettings.");
            }

            Stage stage = new Stage();
            stage.setTitle("Options");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.showAndWait();
        } catch (Exception e) {
            log.error("Failed to load Options dialog", e);
            setStatus("Error loading options dialog.", true);
        }
    }

    @FXML
    private void onShowLicense() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("LicenseView.fxml"));
            Parent root = loader.load();

            LicenseController licenseController = loader.getController();
            if (userSettings != null) {
                licenseController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show License dialog: MainController has no UserSettings.");
            }

            Stage stage = new Stage();
            stage.setTitle("Your License");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setScene(new Scene(root));
            // The title is refreshed when the dialog closes, because the license type may have
            // changed there.
            stage.setOnHidden(event -> updateWindowTitle());
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load License dialog", e);
            setStatus("Error loading license dialog.", true);
        }
    }

    @FXML
    private void onShowAbout() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AboutView.fxml"));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("About Application");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load About dialog", e);
            setStatus("Error loading about dialog.", true);
        }
    }

    // ── Envelope loader ───────────────────────────────────────────────────────

    /** Loads the envelope tree into the segment tree off-thread. */
    private void loadEnvelopeTree() {
        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {
            @Override
            protected TreeItem<SegmentTreeItem> call() {
                return new EdiStructureLoader().buildEnvelopeTree();
            }

            @Override
            protected void succeeded() {
                TreeItem<SegmentTreeItem> root = getValue();
                // The tree is replaced on the UI thread after loading. Selection listeners are
                // attached to the new nodes.
                segmentTree.setRoot(root);
                segmentTree.setShowRoot(false);
                attachSelectionListeners(root);
                segmentCountLabel.setText(String.valueOf(root.getChildren().size()));
            }

            @Override
            protected void failed() {
                log.error("Failed to load envelope tree", getException());
            }
        };
        Thread t = new Thread(task, "envelope-loader");
        t.setDaemon(true);
        t.start();
    }

    // ── Rules dialog ──────────────────────────────────────────────────────────

    @FXML
    private void onShowRules() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("MappingRulesView.fxml"));
            Parent root       = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Map Execution Rules");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load Rules dialog", e);
            setStatus("Error loading rules dialog.", true);
        }
    }

    // ── Task runner (off-thread) ──────────────────────────────────────────────

    private void runTask(File file, boolean applyRules) {
        // Reset editing state
        currentMappingName = null;
        mappingModified    = false;
        sourceMappingFile  = file.getAbsolutePath();
        showSaveUndoAllButtons(false);

        allErrors.clear();
        outputItems.clear();

        TreeItem<SegmentTreeItem> emptyRoot = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        // The old tree is replaced at once, so no stale tree can be edited or saved while the
        // worker parses.
        segmentTree.setRoot(emptyRoot);
        segmentCountLabel.setText("—");

        progressBar.setProgress(-1); // indeterminate
        browseButton.setDisable(true);
        setStatus("Processing " + file.getName() + "…", false);

        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {
            // These task fields carry results from the worker to succeeded(). Controller fields
            // are changed only there, on the UI thread.
            private EdiStructureLoader loaderRef;
            private final List<String> capturedRawSegments = new ArrayList<>();
            private char capturedElemSep    = '*';
            private char capturedSubElemSep = ':';

            @Override
            protected TreeItem<SegmentTreeItem> call() throws Exception {
                // 1. Parse EDI file into raw segment strings (one String per segment line)
                //    Each entry = "SEGID*elem0*elem1*..." with original separators intact.
                List<String> rawSegments = new ArrayList<>();
                char elemSep    = '*';
                char subElemSep = ':';

                try (EDIParser parser = EDIParser.openFile(file.getAbsolutePath())) {
                    for (List<String> elements : parser.segments()) {
                        // Empty segments are skipped, and element 0 is taken as the segment ID.
                        if (elements.isEmpty()) continue;
                        // Reconstruct: SEGID + each element preceded by the element separator char
                        StringBuilder sb = new StringBuilder(elements.get(0)); // segment ID
                        for (int i = 1; i < elements.size(); i++) {
                            sb.append((char) parser.elemSep).append(elements.get(i));
                        }
                        rawSegments.add(sb.toString());
                    }
                    // Parser errors are rethrown so the task fails and failed() reports them.
                    if (parser.getErr() != null) throw parser.getErr();
                    elemSep    = (char) parser.elemSep;
                    subElemSep = (char) parser.subElemSep;
                }

                capturedRawSegments.addAll(rawSegments);
                capturedElemSep    = elemSep;
                capturedSubElemSep = subElemSep;

                // 2. Build tree from raw segments

                loaderRef = new EdiStructureLoader();
                return loaderRef.buildTree(rawSegments, elemSep, subElemSep);
            }

            @Override
            protected void succeeded() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                // The segments are copied so the controller does not share the task's list.
                parsedRawSegments = new ArrayList<>(capturedRawSegments);
                parsedElemSep     = capturedElemSep;
                parsedSubElemSep  = capturedSubElemSep;
                if (loaderRef != null) {
                    currentTsRelease  = loaderRef.getLastTsRelease();
                    currentTsNum      = loaderRef.getLastTsNum();
                    currentSenderId   = loaderRef.getLastSenderId();
                    currentReceiverId = loaderRef.getLastReceiverId();
                }

                TreeItem<SegmentTreeItem> root = getValue();
                segmentTree.setRoot(root);
                attachSelectionListeners(root);
                // The new file is the state Undo All returns to: nothing ticked, no output items.
                snapshotOutputItems   = FXCollections.observableArrayList();
                snapshotSelectedState = new IdentityHashMap<>();
                for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
                    collectSelectedState(segNode);
                }
                // The count covers top-level segment nodes, as built by the loader.
                int count = root.getChildren().size();
                segmentCountLabel.setText(String.valueOf(count));
                updateMappingButtons();
                setStatus("Loaded " + file.getName() + " — " + count + " unique segment(s).", false);
                // Only the Retranslate path stores the parsed tree and runs rule matching. Browse
                // and New just show the file's structure.
                if (applyRules) {
                    parsedEdiTreeRoot = root;
                    applyRuleMatch();
                }
            }

            @Override
            protected void failed() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Processing task failed", ex);
            }
        };

        Thread t = new Thread(task, "task-worker");
        t.setDaemon(true);
        t.start();
    }

    // ── Rule matching helpers ─────────────────────────────────────────────────

    /**
     * Resolves the mapping for the loaded file via the execution rules.
     * If a mapping is found, selects it and exports CSV; otherwise stops after reporting.
     */
    private void applyRuleMatch() {
        // 1. Ask how many rules match
        String matchedName = findMatchedMappingName();
        if (matchedName == null) return;

        // 2. Locate the matched mapping
        MappingEntry matchedEntry = resolveMatchedEntry(matchedName);
        // The mapping must be selected before exporting, because the CSV uses the Output items
        // loaded from that mapping. The parsed file tree and raw segments are kept separately and
        // are not replaced.
        if (matchedEntry == null) return;

        // 3. Switch combo (triggers same load logic as UI selection)
        selectMappingInCombo(matchedName);
        setStatus("Rule matched mapping \"" + matchedName + "\".", false);

        // 4. Export using the chosen mapping's output items
        exportCsvForMatchedMapping(matchedName);
    }

    /**
     * Queries MappingService for the name of the mapping that matches the current file.
     * Shows an alert and returns null when no rule matches.
     */
    private String findMatchedMappingName() {
        List<MappingRule> matchingRules = MappingService.getInstance().findMatchingRules(
                currentTsRelease, currentTsNum, currentSenderId);

        if (matchingRules.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("No Rule Matched");
            alert.setHeaderText(null);
            alert.setContentText("No execution rule matched the incoming file\n"
                    + "  Release: " + (currentTsRelease != null ? currentTsRelease : "(unknown)") + "\n"
                    + "  Transaction: " + (currentTsNum != null ? currentTsNum : "(unknown)") + "\n"
                    + "  Sender ID: " + (currentSenderId != null ? currentSenderId : "(unknown)") + "\n\n"
                    + "Please set up a rule in the Rules dialog.");
            alert.initOwner(mappingsCombo.getScene().getWindow());
            alert.showAndWait();
            setStatus("No rule matched — translation aborted.", true);
            return null;
        }

        // Unlike the batch path, this path does not check for conflicting targets. A null result
        // makes applyRuleMatch stop without a message.
        return MappingService.getInstance().findMatchingMappingName(
                currentTsRelease, currentTsNum, currentSenderId);
    }

    /**
     * Finds the MappingEntry whose name matches the given name, or shows an error and returns null if not found.
     */
    private MappingEntry resolveMatchedEntry(String matchedName) {
        for (MappingEntry entry : MappingService.getInstance().loadAll()) {
            if (matchedName.equals(entry.getName())) {
                return entry;
            }
        }

        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Mapping Not Found");
        alert.setHeaderText(null);
        alert.setContentText("Rule matched mapping \"" + matchedName + "\" but that mapping does not exist.");
        alert.initOwner(mappingsCombo.getScene().getWindow());
        alert.showAndWait();

        setStatus("Matched mapping \"" + matchedName + "\" not found.", true);
        return null;
    }

    /**
     * Uses the OutputItems of the chosen mapping retranslates last loaded file.
     * Asks for output path, generates CSV, and adds a history entry.
     */
    private void exportCsvForMatchedMapping(String matchedName) {
        // Uses the current OutputItems in the table.
        if (outputItems.isEmpty()) {
            // An empty Output list writes no file and adds no history entry.
            setStatus("Rule matched mapping \"" + matchedName
                    + "\" — no Output fields selected, skipping CSV export.", false);
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Save CSV Output");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        if (lastFile != null) {
            fc.setInitialFileName(lastFile.getName().replaceAll("\\.[^.]+$", "") + "_output.csv");
        } else {
            fc.setInitialFileName("output.csv");
        }
        File csvFile = fc.showSaveDialog(mappingsCombo.getScene().getWindow());
        if (csvFile != null) {
            int rowCount;
            try {
                // Rows are built from the parsed file saved by runTask, not from the mapping tree
                // now on screen.
                rowCount = writeCsv(csvFile, parsedEdiTreeRoot);
                setStatus("CSV written to " + csvFile.getName() + " using mapping \"" + matchedName + "\".", false);
            } catch (IOException e) {
                log.error("Failed to write CSV", e);
                setStatus("Error writing CSV: " + e.getMessage(), true);
                return;
            }

            // Record translation history with the number of data rows written, as the writer
            // counts them. If the write failed, the method has already returned and no history
            // entry is added.
            historyItems.add(0, new TranslationHistoryItem(
                    lastFile != null ? lastFile.getAbsolutePath() : "(unknown)",
                    csvFile.getAbsolutePath(), matchedName, rowCount));
        } else {
            setStatus("CSV export cancelled.", false);
        }
    }

    // ── CSV export helpers ────────────────────────────────────────────────────

    /** Write the mapped output to a CSV file (uses current UI OutputItems and parsed EDI tree). */
    private int writeCsv(File csvFile, TreeItem<SegmentTreeItem> ediRoot) throws IOException {
        // The license is checked at write time. After an upgrade, the next export is not capped.
        int rows = writeCsvWithItems(csvFile, ediRoot, outputItems, parsedRawSegments, parsedElemSep, parsedSubElemSep, !LicenseService.getInstance().isProLicense());
        // The warning is shown only when the writer cut rows at the cap.
        if (lastCsvLimited) {
            Platform.runLater(() -> showLimitWarning(false));
        }
        return rows;
    }

    /**
     * Core CSV writer — builds rows from ediRoot using items, then writes to csvFile.
     * Returns the number of data rows written.
     * When applyRowLimit is true and the translation is Basic (not Pro), rows are capped
     * at BASIC_CSV_ROW_LIMIT to enforce the Basic license limitation.
     */
    private int writeCsvWithItems(File csvFile, TreeItem<SegmentTreeItem> ediRoot,
                                   List<MappedOutputItem> items, List<String> rawSegments,
                                   char elemSep, char subElemSep, boolean applyRowLimit) throws IOException {
        // Build matrix: each row is a Map<String,String> keyed by column identifier
        List<Map<String, String>> rows = buildCsvRows(ediRoot, items, rawSegments, elemSep, subElemSep);

        // Basic license: cap CSV output at BASIC_CSV_ROW_LIMIT rows.
        // Only when rows actually exceed the limit (so we know real data was truncated).
        boolean limited = false;
        // The return value is the number of data rows written, never counting the header line.
        int rowCount = rows.size();
        // Truncation needs both the caller's flag and a non-Pro license at write time. With 120
        // built rows, only the first 50 are written and 50 is returned. With 50 or fewer, nothing
        // is cut.
        if (applyRowLimit && !LicenseService.getInstance().isProLicense()
                && rows.size() > BASIC_CSV_ROW_LIMIT) {
            limited = true;
            log.info("CSV output truncated to {} rows — Basic license limit", BASIC_CSV_ROW_LIMIT);
            rows = new ArrayList<>(rows.subList(0, BASIC_CSV_ROW_LIMIT));
            rowCount = BASIC_CSV_ROW_LIMIT;
        }

        // The header option is read on every write, so a change in Options applies to the next
        // export without a restart.
        boolean produceHeader = new OptionsConfig().isProduceCsvHeader();
        // newBufferedWriter creates or truncates the target, so an existing file of the same name
        // is replaced.
        try (BufferedWriter writer = Files.newBufferedWriter(csvFile.toPath(), StandardCharsets.UTF_8)) {
            // Build header row
            List<String> headers = new ArrayList<>();
            // Columns follow the order of items, which is the Output table order. A blank CSV
            // field name falls back to the item name, the same rule the table display uses.
            for (MappedOutputItem item : items) {
                String header = (item.getCsvFieldName() != null && !item.getCsvFieldName().isBlank())
                        ? item.getCsvFieldName() : item.getName();
                headers.add(csvEscape(header));
            }
            if (produceHeader) {
                writer.write(String.join(",", headers));
                writer.newLine();
            }

            // Data rows
            for (Map<String, String> row : rows) {
                List<String> values = new ArrayList<>();
                for (MappedOutputItem item : items) {
                    String key = outputItemMatchKey(item);
                    // The lookup tries the match key first and falls back to the item id. For a
                    // segment qualifier "PE - Payee", the match key is "NM1|PE|3|Name" and the id
                    // is "NM1|PE - Payee|3|Name". Only the first of these equals the event key
                    // built from raw data. Any key with no event becomes an empty field.
                    String val = row.get(key);
                    if (val == null) val = row.getOrDefault(item.getId(), "");
                    values.add(csvEscape(val));
                }
                writer.write(String.join(",", values));
                writer.newLine();
            }
        }
        lastCsvLimited = limited;
        return rowCount;
    }

    /**
     * Build per-row maps from parsed EDI structure.
     * 1. A new row is started when a NewRowCreator key appears again while it is
     *    already present in the current row.
     * 2. Repeat-if-empty: blank values of those keys are filled from the previous row.
     */
    private List<Map<String, String>> buildCsvRows(TreeItem<SegmentTreeItem> ediRoot,
                                                     List<MappedOutputItem> items,
                                                     List<String> rawSegments, char elemSep, char subElemSep) {
        Set<String> newRowKeys = new HashSet<>();
        List<String> repeatKeys = new ArrayList<>();
        for (MappedOutputItem item : items) {
            String key = outputItemMatchKey(item);
            if (item.isNewRowCreator()) newRowKeys.add(key);
            if (item.isRepeatValueIfEmpty()) repeatKeys.add(key);
        }

        // Collect all matched field events from parsed EDI data (or tree as fallback)
        List<String[]> events = collectEdiEvents(ediRoot, rawSegments, elemSep, subElemSep);

        // Build rows
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> current = new LinkedHashMap<>();
        Map<String, String> prevValues = new LinkedHashMap<>();

        // Worked example, with new-row key K and repeat-if-empty key A. The events K=1, A=x, K=2,
        // A=(blank), K=3 give three rows: {K:1,A:x}, {K:2,A:x} and {K:3,A:x}. The second row takes
        // x through the fill, and the third inherits it from the already-filled second row.
        for (String[] ev : events) {
            String key   = ev[0];
            String value = ev[1];

            // A NewRowCreator key seen again starts a new row
            if (newRowKeys.contains(key) && current.containsKey(key)) {
                applyRepeatFill(current, prevValues, repeatKeys);
                rows.add(current);
                // prevValues is copied after the fill, so a repeated value carries forward through
                // any number of following blank rows.
                prevValues.clear(); prevValues.putAll(current);
                current = new LinkedHashMap<>();
            }
            // Within one row only the first value seen for a key is kept. A later repeat of a key
            // that is not a new-row creator is dropped, not overwritten.
            current.putIfAbsent(key, value);
        }
        // The trailing partial row is always flushed. An input with no events still yields one
        // empty row, which is written as a line of empty fields.
        if (!current.isEmpty() || rows.isEmpty()) {
            applyRepeatFill(current, prevValues, repeatKeys);
            rows.add(current);
            prevValues.clear(); prevValues.putAll(current);
        }
        return rows;
    }

    private void applyRepeatFill(Map<String, String> row, Map<String, String> previousRow, List<String> repeatKeys) {
        // The first row has no previous row and is never filled. A blank previous value is not
        // copied either.
        if (previousRow == null || previousRow.isEmpty()) { return; }
        for (String key : repeatKeys) {
            String val = row.get(key);
            if (val == null || val.isBlank()) {
                String prev = previousRow.get(key);
                if (prev != null && !prev.isBlank()) {
                    row.put(key, prev);
                }
            }
        }
    }

    /**
     * Collect ordered field events from raw EDI segment strings (preferred) or from the
     * parsed tree (fallback).  Each event is a [fieldKey, fieldValue] pair, split
     * down to component level using the given separators.
     */
    private List<String[]> collectEdiEvents(TreeItem<SegmentTreeItem> root,
                                              List<String> rawSegments, char elemSep, char subElemSep) {
        List<String[]> events = new ArrayList<>();

        // Fallback to tree if raw data not available
        if (rawSegments == null || rawSegments.isEmpty()) {
            // With no raw segments, events come from the tree. These keys have the form
            // segId|index|name, with no qualifier part.
            return collectEdiEventsFromTree(root);
        }

        // Build position→name lookup from the tree once (fast, no repeated traversal)
        // segId → list of element names by position
        Map<String, List<String>> elemNames = new LinkedHashMap<>();
        // "segId|idx" → list of subelement names
        Map<String, List<String>> subNames  = new LinkedHashMap<>();
        // segId → first qualifier element index
        Map<String, Integer>      qualifierCols = new LinkedHashMap<>();
        buildSchema(root, elemNames, subNames, qualifierCols);

        String elemRe = Pattern.quote(String.valueOf(elemSep));
        String subRe  = Pattern.quote(String.valueOf(subElemSep));

        for (String raw : rawSegments) {
            if (raw == null || raw.isBlank()) continue;
            // The -1 limit keeps trailing and inner empties. For example, "N1*PE**12" splits to
            // ["N1","PE","","12"], so element positions stay aligned.
            String[] parts = raw.split(elemRe, -1);
            String segId = parts[0].trim();
            List<String> names = elemNames.get(segId);
            // Segments whose ID has no node in the tree produce no events and so never reach the
            // CSV.
            if (names == null) continue; // segment not in tree

            // Each element yields a qualifier-specific event. When a code was found it also yields
            // a generic "segId||c|name" event, so items saved with or without a qualifier both
            // find a value.
            String qualCode = "";
            Integer qualCol = qualifierCols.get(segId);
            if (qualCol != null) {
                // qualCol indexes the schema names, so one is added to index parts. If names[0] is
                // the qualifier element, the code comes from parts[1].
                int qi = qualCol + 1;
                if (qi < parts.length) qualCode = parts[qi].trim();
            }

            // Names come from the tree schema, so the column count follows the tree. Extra data
            // elements are ignored, and missing ones become "". partsIndex is c+1 because parts[0]
            // holds the segment ID.
            for (int c = 0; c < names.size(); c++) {
                int partsIndex = c + 1; // shifted by 1 so parts[0] is segment ID
                String rawVal = (partsIndex < parts.length) ? parts[partsIndex].trim() : "";
                // Qualifier-specific element key
                events.add(new String[]{segId + "|" + qualCode + "|" + c + "|" + names.get(c), rawVal});
                // Generic key (no qualifier)
                if (!qualCode.isEmpty())
                    events.add(new String[]{segId + "||" + c + "|" + names.get(c), rawVal});

                List<String> subs = subNames.get(segId + "|" + c);
                if (subs == null || subs.isEmpty()) continue;
                // An empty element value gives no components, so every subelement event for it
                // carries "". The -1 limit keeps empty components in position: "A::C" splits to
                // ["A","","C"].
                String[] compParts = rawVal.isEmpty() ? new String[0] : rawVal.split(subRe, -1);
                for (int j = 0; j < subs.size(); j++) {
                    String subVal = j < compParts.length ? compParts[j].trim() : "";
                    events.add(new String[]{segId + "|" + qualCode + "|" + j + "|" + subs.get(j), subVal});
                    if (!qualCode.isEmpty())
                        events.add(new String[]{segId + "||" + j + "|" + subs.get(j), subVal});
                }
            }
        }
        return events;
    }

    /** Extract schema info (element/subelement names) from the tree for position-based lookup. */
    private void buildSchema(TreeItem<SegmentTreeItem> root,
                              Map<String, List<String>> elemNames,
                              Map<String, List<String>> subNames,
                              Map<String, Integer>      qualifierCols) {
        if (root == null) return;
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            SegmentTreeItem segItem = segNode.getValue();
            if (segItem == null) continue;
            String segId = segItem.getId();
            // Only the first node for a segment ID defines its schema. Later nodes with the same
            // ID are skipped, even if their elements differ.
            if (elemNames.containsKey(segId)) continue; // already built for this segment type

            List<String> names = new ArrayList<>();
            List<TreeItem<SegmentTreeItem>> elemNodes = segNode.getChildren();
            for (int i = 0; i < elemNodes.size(); i++) {
                SegmentTreeItem elemItem = elemNodes.get(i).getValue();
                String elemName = elemItem != null ? elemItem.getName() : "";
                names.add(elemName);

                // The qualifier column is the first of the first three elements whose name
                // contains "qualifier" or "identifier", ignoring case. It is fixed once per
                // segment ID. Segments without such an element get no qualifier code.
                if (!qualifierCols.containsKey(segId) && i < 3 && elemName != null) {
                    String lower = elemName.toLowerCase();
                    if (lower.contains("qualifier") || lower.contains("identifier")) {
                        qualifierCols.put(segId, i);
                    }
                }
                List<TreeItem<SegmentTreeItem>> subNodes = elemNodes.get(i).getChildren();
                if (subNodes != null && !subNodes.isEmpty()) {
                    List<String> subs = new ArrayList<>();
                    for (TreeItem<SegmentTreeItem> subNode : subNodes) {
                        SegmentTreeItem subItem = subNode.getValue();
                        subs.add(subItem != null ? subItem.getName() : "");
                    }
                    subNames.put(segId + "|" + i, subs);
                }
            }
            elemNames.put(segId, names);
        }
    }

    /** Fallback: extract events directly from a parsed tree. */
    private List<String[]> collectEdiEventsFromTree(TreeItem<SegmentTreeItem> root) {
        List<String[]> events = new ArrayList<>();
        if (root == null) return events;
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            SegmentTreeItem segItem = segNode.getValue();
            if (segItem == null) continue;
            String segId = segItem.getId();
            List<TreeItem<SegmentTreeItem>> elemNodes = segNode.getChildren();
            for (int i = 0; i < elemNodes.size(); i++) {
                TreeItem<SegmentTreeItem> elemNode = elemNodes.get(i);
                SegmentTreeItem elemItem = elemNode.getValue();
                if (elemItem == null) continue;
                String elemKey = segId + "|" + i + "|" + elemItem.getName();
                events.add(new String[]{elemKey, elemItem.getValue() != null ? elemItem.getValue() : ""});
                List<TreeItem<SegmentTreeItem>> subNodes = elemNode.getChildren();
                for (int j = 0; j < subNodes.size(); j++) {
                    SegmentTreeItem subItem = subNodes.get(j).getValue();
                    if (subItem == null) continue;
                    String subKey = segId + "|" + j + "|" + subItem.getName();
                    events.add(new String[]{subKey, subItem.getValue() != null ? subItem.getValue() : ""});
                }
            }
        }
        return events;
    }

    /** Consistent key for matching a MappedOutputItem to an event key in buildCsvRows.
     *  qualifierCode is always included so a mapping item never matches an EDI event
     *  belonging to a different transaction set that uses the same segment+element. */
    private String outputItemMatchKey(MappedOutputItem item) {
        // The code part is used here because the event keys carry the code read from the data, not
        // the descriptive qualifier text. A blank qualifier gives "REF||1|Name", which equals the
        // generic event key emitted for every qualified segment.
        String qualCode = qualifierCode(item.getQualifier());
        return item.getSegmentId() + "|" + qualCode + "|" + item.getElementIndex() + "|" + item.getName();
    }

    /** Extracts the code part of a qualifier such as "PE - Payee" (text before " - "). */
    private String qualifierCode(String qualifier) {
        if (qualifier == null || qualifier.isBlank()) return "";
        int dash = qualifier.indexOf(" - ");
        return (dash >= 0 ? qualifier.substring(0, dash) : qualifier).trim();
    }

    /** Escape a CSV field value for writing. */
    private String csvEscape(String value) {
        if (value == null) return "";
        // Values with a comma, quote or line feed are wrapped in quotes, and inner quotes are
        // doubled. For example, a,b becomes "a,b", and say "x" becomes "say ""x""".
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /** Refresh the main window title to show license type. */
    private void updateWindowTitle() {
        boolean isPro = LicenseService.getInstance().isProLicense();
        Stage mainStage = (Stage) mappingsCombo.getScene().getWindow();
        mainStage.setTitle(isPro
                ? "Acme EDI Converter — Pro License"
                : "Acme EDI Converter — Basic License");
    }

    /**
     * If the Pro license expires within 10 days, show a warning in the status label.
     * Called once during initialize.
     */
    private void checkLicenseExpirySoon() {
        LicenseService ls = LicenseService.getInstance();
        if (!ls.isProLicense()) return; // not a Pro license
        LicenseService.LicenseInfo info = ls.getLicenseInfo();
        if (info == null) return;
        // expires is compared in epoch seconds. Integer division truncates, so 9.9 days left shows
        // 9.
        long secondsLeft = info.expires - java.time.Instant.now().getEpochSecond();
        long daysLeft = secondsLeft / 86400L;
        if (daysLeft < 10L) {
            // Zero or negative days, meaning less than a day left or already past, shows the
            // "today" message.
            String msg = daysLeft <= 0L
                    ? "Pro license expires today."
                    : "Pro license expires in " + daysLeft + (daysLeft == 1L ? " day." : " days.");
            statusLabel.setText(msg);
            statusLabel.setStyle("-fx-text-fill: #e65100; -fx-font-size: 11px;");
        }
    }

    /**
     * Shows a startup status hint based on whether directories are configured
     * and mappings / rules are present.
     */
    private void updateInitialStatus() {
        // The checks run in setup order: directories first, then mappings, then rules. Only the
        // first missing step is shown.
        OptionsConfig options = new OptionsConfig();
        String inputDir  = options.getInputDirectory().trim();
        String outputDir = options.getOutputDirectory().trim();

        if (inputDir.isEmpty() || outputDir.isEmpty()) {
            setStatus("Setup input and output directories via Options screen", false);
            return;
        }

        if (MappingService.getInstance().loadAll().isEmpty()) {
            setStatus("Start with Mappings and press New button, choose your EDI file, then setup Rules", false);
            return;
        }

        if (MappingService.getInstance().loadRules().isEmpty()) {
            setStatus("Setup Rules to run specific mappings based on input file contents", false);
        }
    }

    private void setStatus(String msg, boolean isError) {
        // Updates always go through runLater, so workers can call this. Messages appear in call
        // order, and the last one wins.
        Platform.runLater(() -> {
            statusLabel.setText(msg);
            statusLabel.setStyle(isError
                    ? "-fx-text-fill: #ff6b6b; -fx-font-size: 11px;"
                    : "-fx-text-fill: #aaaaaa; -fx-font-size: 11px;");
        });
    }

    private void showLimitWarning(boolean inBatch) {
        // The batch wording says the cap applies per file. The label stays visible once shown.
        String msg = "Basic license limit reached—CSV output truncated to " + BASIC_CSV_ROW_LIMIT
                + (inBatch ? " rows per file. " : " row. ") + "Upgrade to Pro for unlimited translations.";
        Platform.runLater(() -> {
            limitWarningLabel.setText(msg);
            limitWarningLabel.setVisible(true);
            limitWarningLabel.setManaged(true);
        });
    }

    // ── New / Save / Save As handlers ────────────────────────────────────────

    /**
     * Resets the UI to start a new mapping from a sample EDI file.
     * Prompts for a file and clears the mapping combo selection.
     */
    @FXML
    private void onFileNew() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select Sample EDI File for New Mapping");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("EDI Files", "*.edi", "*.txt", "*.x12", "*.dat"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File f = fc.showOpenDialog(mappingsCombo.getScene().getWindow());
        // Clearing the combo first makes its handler reset sourceMappingFile, so no existing
        // mapping stays selected for the new file.
        if (f != null) {
            // Clear the combo so no existing mapping is selected
            mappingsCombo.setValue(null);
            lastFile = f;
            runTask(f, false);
        }
    }

    /**
     * Saves the currently-loaded mapping via MappingService.
     * If no mapping is loaded, delegates to Save As to prompt for a name.
     */
    @FXML
    private void onFileSave() {
        if (currentMappingName == null || currentMappingName.isBlank()) {
            onFileSaveAs();
            return;
        }
        try {
            // If saving throws, the modified flag keeps its value, and the close handler relies on
            // that.
            MappingEntry entry = buildMappingEntry(currentMappingName);
            MappingService.getInstance().saveMapping(entry);
            loadMappingsCombo();
            // Reselecting rebuilds the tree and the Undo snapshot from the stored entry, so Undo
            // afterwards returns to the state just saved.
            selectMappingInCombo(currentMappingName); // reloads tree & output without marking modified
            mappingModified = false;
            showSaveUndoAllButtons(false);
            setStatus("Mapping \"" + currentMappingName + "\" saved.", false);
        } catch (Exception e) {
            log.error("Failed to save mapping", e);
            setStatus("Error saving mapping: " + e.getMessage(), true);
        }
    }

    /**
     * Opens the SaveAsMappingView dialog to prompt for a name, saves the result, then
     * reloads the mapping list and selects the new name.
     */
    @FXML
    private void onFileSaveAs() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SaveAsMappingView.fxml"));
            Parent root = loader.load();

            SaveAsMappingController dialogCtrl = loader.getController();
            dialogCtrl.setDefaultName(buildDefaultMappingName());

            Stage stage = new Stage();
            stage.setTitle("Save As Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.showAndWait();

            // A null result means the dialog was cancelled. Nothing is saved and the name is
            // unchanged.
            String mappingName = dialogCtrl.getResult();
            if (mappingName == null) return; // user cancelled

            // The name is set before the entry is built, so the entry and later saves use the new
            // name.
            currentMappingName = mappingName;

            MappingEntry entry = buildMappingEntry(mappingName);
            MappingService.getInstance().saveMapping(entry);
            mappingModified    = false;
            loadMappingsCombo();
            selectMappingInCombo(mappingName);
            setStatus("Mapping \"" + mappingName + "\" saved.", false);
        } catch (Exception e) {
            log.error("Failed to save mapping", e);
            setStatus("Error saving mapping: " + e.getMessage(), true);
        }
    }

    /** Generates the default mapping name as "Map RELEASE TXNUM". */
    private String buildDefaultMappingName() {
        String rel = currentTsRelease != null ? currentTsRelease : "";
        String num = currentTsNum     != null ? currentTsNum     : "";
        String name = ("Map " + rel + " " + num).strip();
        // Names are cut to 50 characters. For example, release R1 and number T2 give "Map R1 T2".
        if (name.length() > SaveAsMappingController.MAX_NAME_LENGTH) name = name.substring(0, SaveAsMappingController.MAX_NAME_LENGTH);
        return name.isEmpty() ? "Map" : name;
    }

    /** Builds a MappingEntry from the current tree and output table state. */
    private MappingEntry buildMappingEntry(String mappingName) {
        MappingEntry entry = new MappingEntry();
        entry.setName(mappingName);
        entry.setTsRelease(currentTsRelease != null ? currentTsRelease : "");
        entry.setTsNum(currentTsNum         != null ? currentTsNum     : "");
        entry.setSenderId(currentSenderId   != null ? currentSenderId  : "");
        entry.setReceiverId(currentReceiverId != null ? currentReceiverId : "");
        if (!sourceMappingFile.isEmpty()) entry.setSourceFile(sourceMappingFile);

        // Collect all tree segments
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        // With no root, the entry has header fields only and no segments or output items.
        if (root == null) return entry;

        List<MappedSegment> regularSegs = new ArrayList<>();   // header + transaction + others
        List<MappedSegment> closingSegs = new ArrayList<>();   // SE, GE, IEA — always last

        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            SegmentTreeItem segItem = segNode.getValue();
            if (segItem == null) continue;

            String segId = segItem.getId();
            MappedSegment seg = new MappedSegment();
            seg.setId(segId);
            seg.setName(segItem.getName());
            seg.setQualifier(segItem.getQualifier());
            seg.setReq(segItem.getReq());
            seg.setSelected(segItem.isSelected());

            // Elements
            for (TreeItem<SegmentTreeItem> elemNode : segNode.getChildren()) {
                SegmentTreeItem elemItem = elemNode.getValue();
                if (elemItem == null) continue;

                MappedElement elem = new MappedElement();
                elem.setId(elemItem.getId());
                elem.setName(elemItem.getName());
                elem.setQualifier(elemItem.getQualifier());
                elem.setReq(elemItem.getReq());
                elem.setValue(elemItem.getValue());
                elem.setSelected(elemItem.isSelected());

                // Subelements
                for (TreeItem<SegmentTreeItem> subNode : elemNode.getChildren()) {
                    SegmentTreeItem subItem = subNode.getValue();
                    if (subItem == null) continue;
                    MappedSubelement sub = new MappedSubelement();
                    sub.setId(subItem.getId());
                    sub.setName(subItem.getName());
                    sub.setQualifier(subItem.getQualifier());
                    sub.setReq(subItem.getReq());
                    sub.setValue(subItem.getValue());
                    sub.setSelected(subItem.isSelected());
                    elem.getSubelements().add(sub);
                }
                seg.getElements().add(elem);
            }

            // SE, GE and IEA are moved after all other segments. Both groups keep their order from
            // the tree.
            if ("SE".equals(segId) || "GE".equals(segId) || "IEA".equals(segId)) {
                closingSegs.add(seg);
            } else {
                regularSegs.add(seg);
            }
        }
        entry.getSegments().addAll(regularSegs);
        entry.getSegments().addAll(closingSegs);

        log.info("buildMappingEntry: {} segments, {} outputItems", entry.getSegments().size(), entry.getOutputItems().size());

        // This is a new list holding the same output item objects as the table.
        entry.setOutputItems(new ArrayList<>(outputItems));
        return entry;
    }

    // ── Panel 1 setup ────────────────────────────────────────────────────────

    /**
     * Propagates a segment's checkbox state to its child elements and their subelements.
     */
    private void propagateSelection(TreeItem<SegmentTreeItem> segNode, boolean selected) {
        for (TreeItem<SegmentTreeItem> child : segNode.getChildren()) {
            // Each change fires that row's own checkbox listener. Checking a segment therefore
            // adds all its elements and subelements as output items, and unchecking removes them.
            child.getValue().setSelected(selected);
            // Also select children of this element (subelements)
            if (child.getChildren() != null) {
                for (TreeItem<SegmentTreeItem> sub : child.getChildren()) {
                    sub.getValue().setSelected(selected);
                }
            }
        }
    }

    /** Snapshots the Input Fields panel and Output Fields panel for Undo All. */
    private ObservableList<MappedOutputItem> snapshotOutputItems;
    private Map<SegmentTreeItem, Boolean>  snapshotSelectedState;
    private boolean restoringSnapshot = false;

    // ── Panel 3 setup ─────────────────────────────────────────────────────────

    /**
     * Called when a tree checkbox item changes (element or subelement row).
     * Adds/removes the corresponding OutputItem and updates mappingModified.
     * The selection state is already stored in SegmentTreeItem.selectedProperty —
     * no separate outputSelection map needed.
     */
    private void onTreeCheckboxChanged(SegmentTreeItem item) {
        // This returns before touching the modified flag, so a snapshot restore is not counted as
        // an edit.
        if (restoringSnapshot) return;
        // Any checkbox change marks the mapping modified, including changes on segment rows, which
        // themselves add no output items.
        mappingModified = true;
        showSaveUndoAllButtons(true);

        if (item == null) return;
        if (item.getRowType() == SegmentTreeItem.RowType.ELEMENT
                || item.getRowType() == SegmentTreeItem.RowType.SUBELEMENT) {
            boolean selected = item.isSelected();
            String key = buildOutputItemId(item);
            MappedOutputItem existing = findOutputItemByKey(key);
            // The key guard keeps a second check of the same field from adding a duplicate row.
            // Unchecking removes only the matching item.
            if (selected && existing == null) {
                outputItems.add(buildOutputItem(item));
            } else if (!selected && existing != null) {
                outputItems.remove(existing);
            }
        }
    }

    /**
     * Builds a stable key from a SegmentTreeItem for use in the outputItems ObservableList.
     * Key format: segmentId|segmentQualifier|elementIndex|elementName
     */
    private String buildOutputItemId(SegmentTreeItem item) {
        // Find parent segment and element index by searching the tree
        TreeItem<SegmentTreeItem> parent = findParentElement(item);
        // For an element, the index is its position in its segment. For a subelement, it is its
        // position within its element. An item not found in the tree gets index 0 and an empty
        // segment ID.
        int elemIdx = (parent != null) ? indexOfChild(parent, item) : 0;
        String segId = findSegmentIdForItem(item);
        // Include segment qualifier so fields from different transaction sets don't collide.
        // e.g. NM1 qualifier "PE" (Payee) vs NM1 qualifier "DN" (Referring) get different keys.
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        // This uses the segment's full qualifier text, not the code part. The id therefore differs
        // from outputItemMatchKey whenever the qualifier contains " - ".
        String segQualifier = (segParent != null && segParent.getValue() != null
                && segParent.getValue().getQualifier() != null)
                ? segParent.getValue().getQualifier() : "";
        // Worked example: element 3 "Name" under NM1 with qualifier "PE - Payee" gives "NM1|PE -
        // Payee|3|Name".
        return segId + "|" + segQualifier + "|" + elemIdx + "|" + item.getName();
    }

    /** Builds a MappedOutputItem from a tree element/subelement item. */
    private MappedOutputItem buildOutputItem(SegmentTreeItem item) {
        TreeItem<SegmentTreeItem> parent = findParentElement(item);
        int elemIdx = (parent != null) ? indexOfChild(parent, item) : 0;
        String segId = findSegmentIdForItem(item);

        MappedOutputItem outItem = new MappedOutputItem();
        outItem.setId(buildOutputItemId(item));
        outItem.setSegmentId(segId);
        outItem.setElementIndex(elemIdx);
        outItem.setName(item.getName());
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        String rawQualifier = (segParent != null && segParent.getValue() != null
            && segParent.getValue().getQualifier() != null)
            ? segParent.getValue().getQualifier() : "";
        outItem.setQualifier(rawQualifier);
        // Pre-fill CSV field name as qualifier_fieldName (underscore separator) for segments with a qualifier
        String segQualifier = (!rawQualifier.isBlank()) ? rawQualifier + "_" : "";
        // The full qualifier text is used here too. "PE - Payee" plus "Name" pre-fills "PE -
        // Payee_Name", and an unqualified segment gives just "Name".
        outItem.setCsvFieldName(segQualifier + item.getName());

        outItem.setRowType(item.getRowType() == SegmentTreeItem.RowType.SUBELEMENT
                ? MappedOutputItem.RowType.SUBELEMENT
                : MappedOutputItem.RowType.ELEMENT);
        // Build display name for the output table
        String displayName = segId + " / Element " + elemIdx + " / " + item.getName();
        // Example display name: "NM1 / Element 3 / Name".
        outItem.setDisplayName(displayName);

        return outItem;
    }

    /** Finds an existing OutputItem matching the given key string (by id). */
    private MappedOutputItem findOutputItemByKey(String key) {
        for (MappedOutputItem item : outputItems) {
            if (key.equals(item.getId())) return item;
        }
        return null;
    }

    /** Syncs the tree checkbox when an output item is deleted. */
    private void findAndDeselectInTree(MappedOutputItem item) {
        SegmentTreeItem found = findSegmentItemForOutput(item);
        if (found != null && found.isSelected()) {
            found.setSelected(false);
        }
    }

    /** Finds the live SegmentTreeItem in the segment tree that matches the given OutputItem. */
    private SegmentTreeItem findSegmentItemForOutput(MappedOutputItem item) {
        String key = item.getId();
        if (key == null || segmentTree.getRoot() == null) return null;
        return findSegmentItemByOutputId(segmentTree.getRoot(), key);
    }

    /** Traverses the tree to find a SegmentTreeItem whose output ID matches. */
    private SegmentTreeItem findSegmentItemByOutputId(TreeItem<SegmentTreeItem> root, String targetKey) {
        if (root == null || root.getValue() == null) return null;
        if (root.getValue().getRowType() == SegmentTreeItem.RowType.ELEMENT
                || root.getValue().getRowType() == SegmentTreeItem.RowType.SUBELEMENT) {
            // Every element and subelement node has its key rebuilt, and each rebuild searches the
            // tree again. The cost grows with the square of the tree size.
            String nodeKey = buildOutputItemId(root.getValue());
            if (targetKey.equals(nodeKey)) {
                return root.getValue();
            }
        }
        for (TreeItem<SegmentTreeItem> child : root.getChildren()) {
            SegmentTreeItem found = findSegmentItemByOutputId(child, targetKey);
            if (found != null) return found;
        }
        return null;
    }

    /** Finds the parent TreeItem that directly contains the given element/subelement item. */
    private TreeItem<SegmentTreeItem> findParentElement(SegmentTreeItem item) {
        return findParentInTree(segmentTree.getRoot(), item);
    }

    private TreeItem<SegmentTreeItem> findParentInTree(TreeItem<SegmentTreeItem> root,
                                                         SegmentTreeItem target) {
        if (root == null || root.getValue() == null) return null;
        for (TreeItem<SegmentTreeItem> child : root.getChildren()) {
            // Direct identity match
            if (child.getValue() != null && child.getValue() == target) {
                // The match is by reference (==). Two rows with equal content are still told
                // apart.
                return root;
            }
            // Recurse into children
            TreeItem<SegmentTreeItem> found = findParentInTree(child, target);
            if (found != null) return found;
        }
        return null;
    }

    /** Returns the index of a child within its parent's children list. */
    private int indexOfChild(TreeItem<SegmentTreeItem> parent, SegmentTreeItem child) {
        if (parent == null || child == null) return 0;
        for (int i = 0; i < parent.getChildren().size(); i++) {
            if (parent.getChildren().get(i).getValue() == child) return i;
        }
        return 0;
    }

    /** Finds the segment ID for a given element node (traverses upward to segment parent). */
    private String findSegmentIdForItem(SegmentTreeItem item) {
        // Search the tree for the segment that owns this item
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        return (segParent != null && segParent.getValue() != null)
                ? segParent.getValue().getId() : "";
    }

    /** Finds the segment-level parent TreeItem that owns this element. */
    private TreeItem<SegmentTreeItem> findSegmentParent(SegmentTreeItem item) {
        return findSegmentParentInTree(segmentTree.getRoot(), item);
    }

    private TreeItem<SegmentTreeItem> findSegmentParentInTree(TreeItem<SegmentTreeItem> current,
                                                                SegmentTreeItem target) {
        if (current == null || current.getValue() == null) return null;
        // Check direct children
        for (TreeItem<SegmentTreeItem> child : current.getChildren()) {
            // Only top-level children are checked as owners. This relies on the tree shape root,
            // then segment, then element, then subelement.
            if (child.getValue() != null && child.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT
                    && isDescendant(child, target)) {
                return child;
            }
        }
        return null;
    }

    private boolean isDescendant(TreeItem<SegmentTreeItem> ancestor, SegmentTreeItem target) {
        for (TreeItem<SegmentTreeItem> child : ancestor.getChildren()) {
            if (child.getValue() == target) return true;
            if (isDescendant(child, target)) return true;
        }
        return false;
    }

    // ── Mapping combo ─────────────────────────────────────────────────────────

    private void loadMappingsCombo() {
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        List<String> names = new ArrayList<>();
        for (MappingEntry e : all) names.add(e.getName());
        // The value is read before setAll so the selection can be restored after the list is
        // replaced. A name that no longer exists is not reselected.
        String current = mappingsCombo.getValue();
        mappingsCombo.getItems().setAll(names);
        // Restore selection: first try the combo's current value (preserves in-memory selection
        // through save), then fall back to currentMappingName (new load path)
        if (current != null && names.contains(current)) {
            mappingsCombo.setValue(current);
        } else if (!names.isEmpty() && currentMappingName != null && names.contains(currentMappingName)) {
            mappingsCombo.setValue(currentMappingName);
        }
        // Enable/disable delete and export based on whether anything is selected
        updateMappingButtons();
    }

    /** Programmatically select a mapping by name in the combo and load it into the tree. */
    private void selectMappingInCombo(String name) {
        if (name == null || name.isBlank()) return;
        // Setting the value fires the combo's own action handler as well. The loop below then
        // loads the entry by name.
        mappingsCombo.setValue(name);
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        for (MappingEntry entry : all) {
            if (name.equals(entry.getName())) {
                loadMappingIntoTree(entry);
                updateMappingButtons();
                break;
            }
        }
    }

    /**
     * When the user selects a mapping from the combo, populate the segment tree
     * and OutputItems from the stored MappingEntry.
     */
    private void setupMappingsCombo() {
        mappingsCombo.setOnAction(event -> {
            String selected = mappingsCombo.getValue();
            if (selected == null || selected.isBlank()) {
                sourceMappingFile = "";
                updateMappingButtons();
                return;
            }
            List<MappingEntry> all = MappingService.getInstance().loadAll();
            for (MappingEntry entry : all) {
                if (selected.equals(entry.getName())) {
                    // loadMappingIntoTree clears the flag. Restoring it here keeps an edit pending
                    // across a combo switch. The button refresh is deferred, so it sees the
                    // restored value.
                    boolean wasModified = mappingModified; // preserve across load
                    loadMappingIntoTree(entry);
                    mappingModified = wasModified; // restore original modified state
                    updateMappingButtons();
                    break;
                }
            }
        });
    }

    /** Enable/disable Delete, Export, and File-menu items based on whether a mapping is selected. */
    private void updateMappingButtons() {
        // The Save/Undo refresh is posted to the UI thread, so it runs after the caller has
        // finished updating the flags.
        String selected = mappingsCombo.getValue();
        boolean hasSelection = selected != null && !selected.isBlank();
        deleteButton.setDisable(!hasSelection);
        exportMappingButton.setDisable(!hasSelection);
        menuExportMapping.setDisable(!hasSelection);
        // Refresh Save All / Undo All state
        Platform.runLater(this::updateSaveUndoAllVisibility);
    }

    /** Show/hide and enable/disable Save All, Undo All toolbar buttons and File menu Save items. */
    private void updateSaveUndoAllVisibility() {
        boolean hasTree = segmentTree.getRoot() != null
                && !segmentTree.getRoot().getChildren().isEmpty();
        saveAllButton.setDisable(!hasTree);
        // Save is shown for an unnamed mapping even when nothing changed, so a tree loaded from a
        // new file can always be saved. Undo appears only after an edit.
        boolean showSave = hasTree && (mappingModified || currentMappingName == null || currentMappingName.isBlank());
        saveAllButton.setVisible(showSave);
        saveAllButton.setManaged(showSave);
        undoAllButton.setVisible(mappingModified);
        undoAllButton.setManaged(mappingModified);
        // File menu: Save and Save As disabled when nothing has changed
        menuFileSave.setDisable(!hasTree || (!mappingModified && currentMappingName != null));
        menuFileSaveAs.setDisable(!hasTree || (!mappingModified && currentMappingName != null));
    }

    /** Refreshes Save All / Undo All state; the flag is not used. */
    private void showSaveUndoAllButtons(boolean show) {
        // The argument is ignored. Visibility is always derived from the current tree, name and
        // modified flag.
        Platform.runLater(this::updateSaveUndoAllVisibility);
    }

    // ── Save All (CSV field names are inline TextEditField in output table) ──

    /** Save All — saves the current mapping (same as File > Save). */
    @FXML
    private void onSaveCsvFieldNames() {
        onFileSave();
    }

    // ── Undo All (reverts output items + segment tree selection state) ───────

    @FXML
    private void onUndoCsvFieldNames() {
        // This flag makes onTreeCheckboxChanged ignore the restore, so output items are not added
        // or removed and the mapping is not marked modified mid-restore. finally clears the flag
        // even if a restore throws.
        restoringSnapshot = true;
        try {
            // The walk is pre-order, so a segment is restored before its children. Its propagation
            // listener sets the children, and their own snapshot values then win.
            if (segmentTree.getRoot() != null && snapshotSelectedState != null) {
                for (TreeItem<SegmentTreeItem> segNode : segmentTree.getRoot().getChildren()) {
                    applySnapshotSelection(segNode);
                }
            }
            // The output list is restored wholesale from the snapshot rather than rebuilt from the
            // checkboxes. Copies go into the table, so later edits leave the snapshot as it was.
            if (snapshotOutputItems != null) {
                outputItems.clear();
                for (MappedOutputItem snap : snapshotOutputItems) {
                    outputItems.add(copyOutputItem(snap));
                }
            }
        } finally {
            restoringSnapshot = false;
        }

        // After an undo the mapping counts as unchanged. Save All stays visible only for an
        // unnamed mapping.
        mappingModified = false;
        showSaveUndoAllButtons(false);
    }

    private void applySnapshotSelection(TreeItem<SegmentTreeItem> node) {
        SegmentTreeItem item = node.getValue();
        if (item != null) {
            // The map is keyed by object identity. Items in the tree that were not in the snapshot
            // keep their current state.
            Boolean prev = snapshotSelectedState.get(item);
            if (prev != null) {
                item.setSelected(prev);
            }
        }
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            applySnapshotSelection(child);
        }
    }

    /** Replaces the segment tree with the stored mapping and repopulates OutputItems. */
    private void loadMappingIntoTree(MappingEntry entry) {
        currentMappingName = entry.getName();

        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        root.setExpanded(true);

        for (MappedSegment seg : entry.getSegments()) {
            SegmentTreeItem segItem = new SegmentTreeItem(
                    SegmentTreeItem.RowType.SEGMENT, seg.getId(), seg.getName(), seg.getQualifier(), seg.getReq());
            segItem.setSelected(seg.isSelected());
            TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segItem);
            segNode.setExpanded(true);

            for (MappedElement elem : seg.getElements()) {
                SegmentTreeItem elemItem = new SegmentTreeItem(
                        SegmentTreeItem.RowType.ELEMENT, elem.getId(), elem.getName(), elem.getQualifier(), elem.getReq());
                elemItem.setValue(elem.getValue());
                elemItem.setSelected(elem.isSelected());
                TreeItem<SegmentTreeItem> elemNode = new TreeItem<>(elemItem);
                elemNode.setExpanded(false);

                for (MappedSubelement sub : elem.getSubelements()) {
                    SegmentTreeItem subItem = new SegmentTreeItem(
                            SegmentTreeItem.RowType.SUBELEMENT, sub.getId(), sub.getName(), sub.getQualifier(), sub.getReq());
                    subItem.setValue(sub.getValue());
                    subItem.setSelected(sub.isSelected());
                    elemNode.getChildren().add(new TreeItem<>(subItem));
                }
                segNode.getChildren().add(elemNode);
            }
            root.getChildren().add(segNode);
        }

        segmentTree.setRoot(root);
        segmentTree.setShowRoot(false);
        // Listeners are attached after the new root is in place. The items were created with their
        // saved state, so loading adds no output items and does not mark the mapping modified.
        attachSelectionListeners(root);

        int count = root.getChildren().size();
        segmentCountLabel.setText(String.valueOf(count));

        // Update header fields so buildMappingEntry can include them on save
        currentTsRelease  = entry.getTsRelease();
        currentTsNum      = entry.getTsNum();
        currentSenderId   = entry.getSenderId();
        currentReceiverId = entry.getReceiverId();
        sourceMappingFile = entry.getSourceFile() != null ? entry.getSourceFile() : "";

        // Repopulate OutputItems from saved mapping
        outputItems.clear();
        // The saved output items are added as stored. The Output table then edits these same
        // objects.
        if (entry.getOutputItems() != null) {
            outputItems.addAll(entry.getOutputItems());
        }

        setStatus("Loaded mapping \"" + entry.getName() + "\" — " + count + " segment(s).", false);
        // setStatus posts in call order, so this second message replaces the first when a source
        // file is recorded.
        if (!sourceMappingFile.isEmpty()) {
            setStatus("Loaded mapping \"" + entry.getName() + "\" — " + count + " segment(s) | Mapping based on: " + sourceMappingFile, false);
        }
        // Take undo/save snapshot for the new mapping — do NOT mark dirty (file is already saved)
        snapshotOutputItems = FXCollections.observableArrayList();
        // Identity keys are needed because SegmentTreeItem is compared by reference, as noted
        // below.
        snapshotSelectedState = new IdentityHashMap<>();
        for (MappedOutputItem item : outputItems) {
            // Each output item is copied field by field, so edits made in the table before Undo do
            // not reach the snapshot.
            snapshotOutputItems.add(copyOutputItem(item));
        }
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            collectSelectedState(segNode);
        }
        // A freshly loaded mapping starts unmodified. Callers that must keep a pending change
        // restore the flag themselves.
        mappingModified = false;
        showSaveUndoAllButtons(false);
    }

    /** A field-by-field copy of an output item, for the Undo All snapshot and its restore. */
    private static MappedOutputItem copyOutputItem(MappedOutputItem item) {
        MappedOutputItem snap = new MappedOutputItem();
        snap.setId(item.getId()); snap.setSegmentId(item.getSegmentId());
        snap.setQualifier(item.getQualifier()); snap.setElementIndex(item.getElementIndex());
        snap.setName(item.getName()); snap.setCsvFieldName(item.getCsvFieldName());
        snap.setNewRowCreator(item.isNewRowCreator());
        snap.setRepeatValueIfEmpty(item.isRepeatValueIfEmpty());
        snap.setRowType(item.getRowType()); snap.setDisplayName(item.getDisplayName());
        return snap;
    }

    /** Snapshot the selected state (checkbox values) — identity-based (SegmentTreeItem doesn't override equals). */
    private void collectSelectedState(TreeItem<SegmentTreeItem> node) {
        if (node.getValue() != null) {
            snapshotSelectedState.put(node.getValue(), node.getValue().isSelected());
        }
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            collectSelectedState(child);
        }
    }

    /** Attaches selection-property listeners so checking a segment row propagates to its elements. */
    private void attachSelectionListeners(TreeItem<SegmentTreeItem> root) {
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            if (segNode.getValue() != null
                    && segNode.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                // Each segment gets two listeners: this one for propagation and the per-row change
                // handler added below. Listeners are attached only to freshly built items, so
                // reloads do not stack them.
                segNode.getValue().selectedProperty().addListener((obs, oldVal, newVal) ->
                        propagateSelection(segNode, newVal));
            }
            // Per-element checkbox listeners for Save All / Undo All
            attachCheckboxListeners(segNode);
        }
    }

    /** Attaches listeners to all nested element/subelement checkbox items. */
    private void attachCheckboxListeners(TreeItem<SegmentTreeItem> node) {
        // A row with no value stops the walk, so its descendants get no listeners.
        if (node.getValue() == null) return;
        SegmentTreeItem item = node.getValue();
        item.selectedProperty().addListener((obs, oldVal, newVal) ->
                onTreeCheckboxChanged(item));
        // Always recurse so segment-children get listeners too
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            attachCheckboxListeners(child);
        }
    }

}
