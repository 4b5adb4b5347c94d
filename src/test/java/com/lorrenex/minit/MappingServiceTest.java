/*
 * Tests the mapping store that the service keeps in the data folder, which is reset before every
 * test. The first test imports a YAML document over existing mappings and rules and expects them
 * merged by name. The second expects the mapId that ties a rule to its mapping to survive reloads
 * and resaves. The third expects a mappings file that fails to parse to read as empty and to be
 * left untouched when a later save fails.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.model.MappingEntry;
import com.lorrenex.minit.model.MappingRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MappingServiceTest {

    /**
     * The service is not rebuilt per test, so the counts and order asserted below hold only
     * because resetData clears the files first.
     */
    private final MappingService service = MappingService.getInstance();

    @BeforeEach
    void resetData() throws Exception {
        FxTestSupport.resetDataDir();
    }

    @Test
    void importMergesMappingsAndRulesByName() throws Exception {
        MappingEntry orders = new MappingEntry();
        orders.setName("Orders");
        orders.setTsNum("850");
        service.saveMapping(orders);
        MappingEntry kept = new MappingEntry();
        kept.setName("Kept");
        service.saveMapping(kept);
        MappingRule rule = new MappingRule();
        rule.setMappingName("Orders");
        rule.setReleaseNumber("5010");
        service.saveRules(List.of(rule));

        // Before the import, Orders has tsNum 850 and one rule with release 5010, Kept has no
        // counterpart in the YAML, and Invoices is new.
        service.importMappings("""
                mappings:
                - name: Orders
                  tsNum: '875'
                - name: Invoices
                  tsNum: '810'
                rules:
                - mappingName: Orders
                  releaseNumber: '4010'
                  transactionNumber: '*'
                  senderId: '*'
                - mappingName: Invoices
                  releaseNumber: '*'
                  transactionNumber: '810'
                  senderId: '*'
                """);

        List<MappingEntry> all = service.loadAll();
        // Existing entries keep their place, Orders is updated in place rather than duplicated,
        // and Invoices is appended at the end.
        assertEquals(List.of("Kept", "Orders", "Invoices"), all.stream().map(MappingEntry::getName).toList());
        assertEquals("875", all.get(1).getTsNum());
        List<MappingRule> rules = service.loadRules();
        // Two rules, not three: the imported Orders rule replaces the stored 5010 one.
        assertEquals(2, rules.size());
        assertEquals("4010", rules.get(0).getReleaseNumber());
        // The '*' transaction and sender act as wildcards, so release 4010 with any sender finds
        // Orders.
        assertEquals("Orders", service.findMatchingMappingName("4010", "875", "ANY"));
        // The Invoices rule matches through its '*' release and its 810 transaction number.
        assertEquals("Invoices", service.findMatchingMappingName("5010", "810", "ANY"));
    }

    @Test
    void rulesKeepTheMappingIdThroughReloadsAndResaves() throws Exception {
        MappingEntry orders = new MappingEntry();
        orders.setName("Orders");
        service.saveMapping(orders);
        MappingRule rule = new MappingRule();
        rule.setMappingName("Orders");
        service.saveRules(List.of(rule));
        service.saveRules(service.loadRules());
        MappingEntry resaved = new MappingEntry();
        resaved.setName("Orders");
        // This new entry carries no mapId, yet the assertions expect the id already stored under
        // the name Orders to be kept.
        service.saveMapping(resaved);

        String mapId = service.loadAll().get(0).getMapId();
        assertFalse(mapId.isBlank());
        assertEquals(mapId, service.loadRules().get(0).getMapId());
    }

    @Test
    void unreadableMappingsFileIsLeftAsItIs() throws Exception {
        Path file = service.getMappingsFilePath();
        // A flow sequence that is never closed, so the file cannot be parsed.
        Files.writeString(file, "mappings: [unclosed");
        assertTrue(service.loadAll().isEmpty());

        MappingEntry orders = new MappingEntry();
        orders.setName("Orders");
        // The save fails rather than replacing the unreadable file with a list holding only the
        // new entry.
        assertThrows(IOException.class, () -> service.saveMapping(orders));
        assertEquals("mappings: [unclosed", Files.readString(file));
    }
}
