/*
 * Checks that mapping data survives a YAML round trip by building `MappingEntry` objects in memory
 * and converting each to nested ordered maps with `entryToMap`. `buildYaml` dumps those maps to a
 * block-style string with SnakeYAML Engine, and `roundTripToMap` parses the string back into plain
 * maps and lists. Each test asserts on the reloaded structure, so the round trip happens entirely
 * in strings and writes no files.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.model.MappedOutputItem;
import com.lorrenex.minit.model.MappedSegment;
import com.lorrenex.minit.model.MappingEntry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

/**
 * Tests the YAML save/load cycle for mappings to verify that
 * outputItems and all mapping data survive round-trip serialization.
 */
class YamlSerializationTest {

    /**
     * JUnit creates a fresh temporary directory and injects it here before each test runs.
     */
    @TempDir
    Path tempDir;

    private MappingService serviceWithDir(Path dir) throws Exception {
        MappingService svc = MappingService.getInstance();
        // `getDeclaredField` throws `NoSuchFieldException` if `MappingService` declares no field
        // named `instance`, so the helper fails before returning in that case.
        MappingService.class.getDeclaredField("instance");
        return svc;
    }

    /**
     * Load a YAML string with SnakeYAML Engine and return its root map.
     */
    private Map<String, Object> roundTripToMap(String yaml) {
        // With default settings, loaded YAML mappings come back as Maps, sequences as Lists and
        // true/false as Boolean, which is why the tests cast to these types and compare against
        // `Boolean.TRUE`.
        Load load = new Load(LoadSettings.builder().build());
        Object root = load.loadFromString(yaml);
        assertTrue(root instanceof Map, "Root should be a Map");
        // This unchecked cast assumes every root key is a string, which holds for the documents
        // built by `buildYaml`.
        return (Map<String, Object>) root;
    }

    /**
     * Build a YAML document with a "mappings" list from the given entries,
     * then dump to string.
     */
    private String buildYaml(MappingEntry... entries) throws IOException {
        // Block style writes each key on its own indented line instead of inline braces, with two
        // spaces per nesting level.
        DumpSettings settings = DumpSettings.builder()
                .setDefaultFlowStyle(FlowStyle.BLOCK)
                .setIndent(2)
                .build();
        Dump dump = new Dump(settings);

        List<Map<String, Object>> list = new ArrayList<>();
        for (MappingEntry entry : entries) {
            list.add(entryToMap(entry));
        }
        // `LinkedHashMap` keeps insertion order, so keys are dumped in the order they are put,
        // here and in `entryToMap`.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("mappings", list);
        return dump.dumpToString(root);
    }

    /**
     * Convert a mapping entry into the map structure written to YAML.
     */
    private Map<String, Object> entryToMap(MappingEntry entry) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", entry.getName());
        // A null field is written as an empty string instead of a YAML null, so the key is present
        // with a string value on reload; for example, an entry with no `tsRelease` yields
        // `tsRelease` mapped to "".
        m.put("tsRelease", entry.getTsRelease() != null ? entry.getTsRelease() : "");
        m.put("tsNum", entry.getTsNum() != null ? entry.getTsNum() : "");
        // `senderId` and `receiverId` are always written empty and are not taken from the entry.
        m.put("senderId", "");
        m.put("receiverId", "");
        m.put("mapId", entry.getMapId() != null ? entry.getMapId() : "");

        // Output items
        List<Map<String, Object>> outList = new ArrayList<>();
        // The `outputItems` key is put even when the entry has no items, so it reloads as an empty
        // list rather than being absent; `testMappingWithNoOutputItems` depends on this.
        for (MappedOutputItem oi : entry.getOutputItems()) {
            Map<String, Object> om = new LinkedHashMap<>();
            om.put("id", oi.getId());
            om.put("displayName", oi.getDisplayName());
            om.put("segmentId", oi.getSegmentId());
            om.put("elementIndex", oi.getElementIndex());
            om.put("name", oi.getName());
            // The row type is stored by its enum constant name, for example ELEMENT, so
            // `getRowType()` must not return null or this line throws `NullPointerException`.
            om.put("rowType", oi.getRowType().name());
            outList.add(om);
        }
        m.put("outputItems", outList);

        // Segments
        List<Map<String, Object>> segList = new ArrayList<>();
        for (MappedSegment seg : entry.getSegments()) {
            Map<String, Object> sm = new LinkedHashMap<>();
            sm.put("id", seg.getId());
            sm.put("name", seg.getName() != null ? seg.getName() : "");
            // `qualifier` and `req` are always empty, and `elements` is always an empty list, so
            // element-level data is not part of these round trips.
            sm.put("qualifier", "");
            sm.put("req", "");
            sm.put("selected", seg.isSelected());
            sm.put("elements", new ArrayList<>());
            segList.add(sm);
        }
        m.put("segments", segList);

        return m;
    }

    @Test
    void testFullSaveLoadCycleWithOutputItems() throws IOException {
        // Create entry with output items
        MappingEntry entry = new MappingEntry();
        entry.setName("test");
        entry.setTsRelease("4010");
        entry.setTsNum("837");

        // Add a segment
        MappedSegment seg = new MappedSegment();
        seg.setId("ISA");
        seg.setName("Interchange Control Header");
        seg.setSelected(false);
        entry.getSegments().add(seg);

        // Add an output item
        MappedOutputItem outItem = new MappedOutputItem();
        // The id contains pipe characters, and the assertion below on `id` confirms that this
        // string comes back unchanged after dumping and loading.
        outItem.setId("ISA|0|Sender ID");
        outItem.setSegmentId("ISA");
        outItem.setElementIndex(0);
        outItem.setName("Sender ID");
        outItem.setDisplayName("ISA / Element 0 / Sender ID");
        outItem.setRowType(MappedOutputItem.RowType.ELEMENT);
        entry.getOutputItems().add(outItem);

        // Build YAML
        String yaml = buildYaml(entry);
        // Prints the generated YAML so its layout can be inspected in the test output.
        System.out.println("Generated YAML:\n" + yaml);

        // Load it back
        Map<String, Object> root = roundTripToMap(yaml);
        List<Object> mappings = (List<Object>) root.get("mappings");
        assertNotNull(mappings, "mappings list should exist");
        // `buildYaml` adds one list element per entry passed in, so a single entry gives exactly
        // one mapping.
        assertEquals(1, mappings.size());

        Map<String, Object> m = (Map<String, Object>) mappings.get(0);
        assertEquals("test", m.get("name"));

        // Key assertion: outputItems must be present and non-empty
        List<Object> outputs = (List<Object>) m.get("outputItems");
        assertNotNull(outputs, "outputItems should exist");
        assertEquals(1, outputs.size());

        Map<String, Object> oi = (Map<String, Object>) outputs.get(0);
        assertEquals("ISA|0|Sender ID", oi.get("id"));
        assertEquals("ISA / Element 0 / Sender ID", oi.get("displayName"));
    }

    @Test
    void testMappingWithNoOutputItems() throws IOException {
        MappingEntry entry = new MappingEntry();
        entry.setName("empty-outputs");
        entry.setTsRelease("005010");
        entry.setTsNum("850");

        MappedSegment seg = new MappedSegment();
        seg.setId("ST");
        seg.setName("Transaction Set Header");
        // `selected` is set to true here so that the reloaded value can be checked as
        // `Boolean.TRUE` rather than just non-null.
        seg.setSelected(true);
        entry.getSegments().add(seg);

        String yaml = buildYaml(entry);
        Map<String, Object> root = roundTripToMap(yaml);
        List<Object> mappings = (List<Object>) root.get("mappings");
        assertEquals(1, mappings.size());

        Map<String, Object> m = (Map<String, Object>) mappings.get(0);
        // outputItems should be present as empty list
        List<Object> outputs = (List<Object>) m.get("outputItems");
        assertNotNull(outputs, "outputItems key should still be present");
        assertTrue(outputs.isEmpty(), "outputItems should be empty list");

        // Segments should still be present
        List<Object> segs = (List<Object>) m.get("segments");
        assertNotNull(segs);
        assertEquals(1, segs.size());
        Map<String, Object> s = (Map<String, Object>) segs.get(0);
        assertEquals("ST", s.get("id"));
        assertEquals(Boolean.TRUE, s.get("selected"));
    }

    @Test
    void testMultipleMappingsRoundTrip() throws IOException {
        // Only the name is set, so `tsRelease`, `tsNum`, `mapId` and the segment name are null and
        // are written as empty strings by `entryToMap`.
        MappingEntry e1 = new MappingEntry();
        e1.setName("first");
        MappedSegment s1 = new MappedSegment();
        s1.setId("ISA");
        s1.setSelected(true);
        e1.getSegments().add(s1);

        MappedOutputItem oi = new MappedOutputItem();
        oi.setId("ISA|0|Sender ID");
        oi.setSegmentId("ISA");
        oi.setElementIndex(0);
        oi.setName("Sender ID");
        oi.setDisplayName("ISA / Element 0 / Sender ID");
        oi.setRowType(MappedOutputItem.RowType.ELEMENT);
        e1.getOutputItems().add(oi);

        // The second entry gets no output items, so its reloaded `outputItems` list must be
        // present but empty.
        MappingEntry e2 = new MappingEntry();
        e2.setName("second");
        MappedSegment s2 = new MappedSegment();
        s2.setId("ST");
        s2.setSelected(false);
        e2.getSegments().add(s2);

        String yaml = buildYaml(e1, e2);
        Map<String, Object> root = roundTripToMap(yaml);
        List<Object> mappings = (List<Object>) root.get("mappings");
        // The varargs order is kept through the list and the YAML sequence, so index 0 is "first"
        // and index 1 is "second".
        assertEquals(2, mappings.size());

        Map<String, Object> m1 = (Map<String, Object>) mappings.get(0);
        assertEquals("first", m1.get("name"));
        List<Object> out1 = (List<Object>) m1.get("outputItems");
        assertNotNull(out1);
        assertEquals(1, out1.size());

        Map<String, Object> m2 = (Map<String, Object>) mappings.get(1);
        assertEquals("second", m2.get("name"));
        List<Object> out2 = (List<Object>) m2.get("outputItems");
        assertNotNull(out2);
        assertTrue(out2.isEmpty());
    }
}
