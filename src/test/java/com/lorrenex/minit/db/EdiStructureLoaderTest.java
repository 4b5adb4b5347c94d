/*
 * Builds the structure tree for a generated 850 purchase order and checks what the standards data
 * adds to it. It checks segment and element names and requirement flags, and N1 names that include
 * the meaning of their qualifier. It also checks a composite REF element split into components,
 * and the release, transaction and party ids that the loader keeps from the envelope after
 * building.
 */
package com.lorrenex.minit.db;

import com.lorrenex.minit.FxTestSupport;
import com.lorrenex.minit.ediparser.EDIParser;
import com.lorrenex.minit.model.SegmentTreeItem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The structure view as MainController's runTask joins it: the standards database copied into
 * the data folder, EDIParser, then buildTree.
 */
class EdiStructureLoaderTest {

    @TempDir
    Path dir;

    @Test
    void buildsNamedTreeWithQualifiersComponentsAndMissingEnvelope() throws Exception {
        // buildTree takes its segment and element names from this database, so the copy must exist
        // before the tree is built.
        new DatabaseCopy().initialize(FxTestSupport.dataDir());
        Path file = FxTestSupport.write850(dir.resolve("po.edi"), 1);

        List<String> raw = new ArrayList<>();
        char elemSep;
        char subElemSep;
        try (EDIParser parser = EDIParser.openFile(file.toString())) {
            for (List<String> elements : parser.segments()) {
                // buildTree takes whole segment strings, so each element list is joined again with
                // the separator the parser read; the separator is cast because the parser holds it
                // as a number.
                raw.add(String.join(String.valueOf((char) parser.elemSep), elements));
            }
            elemSep = (char) parser.elemSep;
            subElemSep = (char) parser.subElemSep;
        }
        EdiStructureLoader loader = new EdiStructureLoader();
        TreeItem<SegmentTreeItem> root = loader.buildTree(raw, elemSep, subElemSep);

        List<String> ids = new ArrayList<>();
        root.getChildren().forEach(n -> ids.add(n.getValue().getId()));
        // Every segment from ISA to IEA is a direct child of the root in file order, including
        // both N1 groups.
        assertEquals(List.of("ISA", "GS", "ST", "BEG", "REF", "DTM", "N1", "N3", "N4", "N1", "PO1", "CTT", "SE",
                "GE", "IEA"), ids);

        SegmentTreeItem beg = root.getChildren().get(3).getValue();
        assertEquals("Beginning Segment for Purchase Order", beg.getName());
        // The third child of BEG carries the purchase order number, marked M for mandatory.
        SegmentTreeItem poNumber = root.getChildren().get(3).getChildren().get(2).getValue();
        assertEquals("Purchase Order Number", poNumber.getName());
        assertEquals("PO12345", poNumber.getValue());
        assertEquals("M", poNumber.getReq());

        assertEquals("Party Identification (ST - Ship To)", root.getChildren().get(6).getValue().getName());
        assertEquals("Party Identification (BT - Bill To)", root.getChildren().get(9).getValue().getName());
        assertEquals("Head Office", root.getChildren().get(9).getChildren().get(1).getValue().getValue());

        // The fourth child of REF is the composite C040, whose own children are its components.
        TreeItem<SegmentTreeItem> ref04 = root.getChildren().get(4).getChildren().get(3);
        assertEquals("C040", ref04.getValue().getId());
        List<String> components = new ArrayList<>();
        ref04.getChildren().forEach(c -> components.add(c.getValue().getValue()));
        // Six component slots come back with the last two null, so the composite lists every
        // defined position, not only those present in the data.
        assertEquals(Arrays.asList("VR", "V1", "IA", "IA7", null, null), components);

        assertEquals("Functional Group Trailer", root.getChildren().get(13).getValue().getName());
        // These values are read from the envelope during buildTree and are available only after it
        // has run.
        assertEquals("5010", loader.getLastTsRelease());
        assertEquals("850", loader.getLastTsNum());
        assertEquals("SENDER1", loader.getLastSenderId());
        assertEquals("RECEIVER1", loader.getLastReceiverId());
    }
}
