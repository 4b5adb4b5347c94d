/*
 * Keeps one YAML file of saved field-selection mappings and the rules that pick a mapping for an
 * incoming document, reached through one shared instance. Every write reads the whole file through
 * loadRootMap into mutable lists, edits them, and rewrites the file through serializeToYaml, so
 * the file is the only shared state and nothing is cached between calls. Reading walks the
 * loader's raw maps down through mappings, segments, elements, subelements and output items, and
 * writing turns the model back into ordered maps. Rules point at a mapping by mapId, falling back
 * to the mapping name, and each rule lookup re-reads the file.
 */
package com.lorrenex.minit;

import com.lorrenex.minit.config.UserDirectory;
import com.lorrenex.minit.model.MappedElement;
import com.lorrenex.minit.model.MappedOutputItem;
import com.lorrenex.minit.model.MappedSegment;
import com.lorrenex.minit.model.MappedSubelement;
import com.lorrenex.minit.model.MappingEntry;
import com.lorrenex.minit.model.MappingRule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

/**
 * Manages the persistent mapping settings file ({@code minit_mappings.yaml}).
 * <p>
 * The file stores {@link MappingEntry} objects that capture a labelled set of
 * flat-tree field selections for a specific transaction type (TS release + number).
 */
@Slf4j
public class MappingService {

    private static final String MAPPINGS_FILE = "minit_mappings.yaml";

    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * way to reach it.
     */
    private static final MappingService INSTANCE = new MappingService();

    private MappingService() {}

    public static MappingService getInstance()
    {
        return INSTANCE;
    }

    /** Returns the full path of the mappings file in the app data directory. */
    public Path getMappingsFilePath()
    {
        // Resolved on every call rather than stored, so each read and write looks the directory up
        // again.
        return UserDirectory.getAppDataDirectory("minit")
                            .resolve(MAPPINGS_FILE);
    }

    /**
     * Loads all saved mappings from the file.
     * Returns an empty list if the file does not exist or cannot be parsed.
     */
    public List<MappingEntry> loadAll()
    {
        // A missing file already gives empty lists inside loadRootMap, so only a file that cannot
        // be read or parsed reaches the catch, which logs the message and returns an empty,
        // mutable list.
        try
        {
            return loadRootMap().entries;
        }
        catch (IOException e)
        {
            log.warn("{}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Loads all saved mapping rules from the file.
     * Returns an empty list if the file does not exist or has no rules section.
     */
    public List<MappingRule> loadRules()
    {
        // Same fallback as loadAll: a missing file or a file without a rules list gives no rules,
        // and a parse failure is logged and also gives an empty list.
        try
        {
            return loadRootMap().rules;
        }
        catch (IOException e)
        {
            log.warn("{}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the rules section of the file with the given rules, keeping the saved mappings.
     * Mappings without a mapId get one, and rules without a mapId are linked to their mapping by name.
     */
    public void saveRules(List<MappingRule> rules) throws IOException
    {
        // The current file is loaded first so the mappings section is written back unchanged apart
        // from the ids added below; a parse failure throws here before anything is written.
        RootData data = loadRootMap();

        Map<String, String> nameToMapId = new LinkedHashMap<>();
        // Gives each named mapping a new random mapId when it has none, and these ids are saved
        // with the file; with duplicate names the later mapping's id wins because put overwrites
        // the earlier one.
        for (MappingEntry e : data.entries)
        {
            if (e.getName() != null && (e.getMapId() == null || e.getMapId().isBlank()))
            {
                e.setMapId(UUID.randomUUID().toString());
            }
            if (e.getName() != null)
            {
                nameToMapId.put(e.getName(), e.getMapId());
            }
        }

        // The && binds tighter than ||, so a rule is skipped when it already has a non-blank mapId
        // or has no mapping name. Example: a rule for mapping Billing with a blank mapId, next to
        // a saved mapping Billing whose id is abc, leaves with mapId abc; a name with no saved
        // mapping gets an empty id.
        for (MappingRule rule : rules)
        {
            if (rule.getMapId() != null && !rule.getMapId().isBlank() || rule.getMappingName() == null)
            {
                continue;
            }
            rule.setMapId(nameToMapId.getOrDefault(rule.getMappingName(), ""));
        }

        Path path = getMappingsFilePath();
        // The whole file is rewritten with the given list as the rules section, so stored rules
        // left out of the list are dropped.
        Files.writeString(path, serializeToYaml(data.entries, rules), StandardCharsets.UTF_8);
        log.info("Saved {} rule(s) to {}", rules.size(), path);
    }

    /**
     * Returns the mapping names of all saved rules that match the given criteria.
     *
     * @param tsRelease     e.g. {@code "STC-5010"}
     * @param tsNum         e.g. {@code "834"}
     * @param senderIdValue sender/interchange ID, or empty/null
     */
    public List<String> findMatchingRuleNames(String tsRelease, String tsNum, String senderIdValue)
    {
        // Each call re-reads and parses the file; rules are tested in file order and the name of
        // every match is kept, duplicates included.
        List<String> result = new ArrayList<>();
        for (MappingRule rule : loadRules())
        {
            if (rule.matches(tsRelease, tsNum, senderIdValue))
            {
                result.add(rule.getMappingName());
            }
        }
        return result;
    }

    /**
     * Returns all mapping rules that match the given document.
     */
    public List<MappingRule> findMatchingRules(String tsRelease, String tsNum, String senderIdValue)
    {
        List<MappingRule> result = new ArrayList<>();
        // Like findMatchingRuleNames but returns the rule objects, which are fresh copies from
        // this read, so changing them does not touch the file.
        for (MappingRule rule : loadRules())
        {
            if (rule.matches(tsRelease, tsNum, senderIdValue))
            {
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * Finds the mapping name of the first rule that matches the given document.
     *
     * @param tsRelease        e.g. {@code "STC-5010"}
     * @param tsNum            e.g. {@code "834"}
     * @param senderIdValue    sender/interchange ID, or null/empty
     * @return the matched mapping name, or {@code null} if no rule matches
     */
    public String findMatchingMappingName(String tsRelease, String tsNum, String senderIdValue)
    {
        // Stops at the first match in file order, so when several rules match, the one listed
        // earlier decides; an unreadable file behaves like an empty rules list and gives null.
        for (MappingRule rule : loadRules())
        {
            if (rule.matches(tsRelease, tsNum, senderIdValue))
            {
                return rule.getMappingName();
            }
        }
        return null;
    }

    /** Parsed root map holder. */
    private static class RootData {
        /**
         * Both lists are mutable ArrayLists so the write methods can edit them in place before
         * serialising.
         */
        final List<MappingEntry> entries;
        final List<MappingRule> rules;

        RootData(List<MappingEntry> entries, List<MappingRule> rules)
        {
            this.entries = entries;
            this.rules = rules;
        }
    }

    /**
     * Saves (add or replace by name) a single {@link MappingEntry} to the file.
     */
    public void saveMapping(MappingEntry entry) throws IOException
    {
        // Read-modify-write: the file is parsed, the entry is merged in by name, and the whole
        // file is written back.
        RootData data = loadRootMap();

        // Assign a mapId if not already set: the stored mapping's of the same name, else a new one
        if (entry.getMapId() == null || entry.getMapId().isBlank())
        {
            // Reusing the stored mapping's id keeps rules that point at it by mapId linked after
            // the replacement; a stored blank id does not count. The entry's name is dereferenced
            // for each stored mapping, so a null name fails once the file holds any mapping.
            entry.setMapId(data.entries.stream()
                    .filter(m -> entry.getName().equals(m.getName()) && !m.getMapId().isBlank())
                    .map(MappingEntry::getMapId).findFirst().orElse(UUID.randomUUID().toString()));
        }

        // Replace existing entry with same name, otherwise append
        data.entries.removeIf(m -> entry.getName().equals(m.getName()));
        // Appending after the removal moves a replaced mapping to the end of the list in the file.
        data.entries.add(entry);

        Path path = getMappingsFilePath();
        Files.writeString(path, serializeToYaml(data.entries, data.rules), StandardCharsets.UTF_8);
        log.info("Saved mapping '{}' to {}", entry.getName(), path);
    }

    /**
     * Deletes a mapping (and all rules referencing it) by name and rewrites the file.
     */
    public void deleteMapping(String name) throws IOException
    {
        // The mapId is taken from the first mapping with this name before removal, since the rule
        // cleanup below needs it after the entry is gone.
        RootData data = loadRootMap();

        // Find the mapId of the mapping being deleted
        Optional<String> deletedMapIdOpt = data.entries.stream()
                .filter(e -> name.equals(e.getName()))
                .map(MappingEntry::getMapId)
                .findFirst();

        // Every mapping with the name is removed, not only the first; an unknown name returns
        // before writing and leaves the file untouched.
        boolean removed = data.entries.removeIf(m -> name.equals(m.getName()));
        if (!removed)
        {
            log.warn("Mapping '{}' not found, nothing to delete", name);
            return;
        }

        // Remove all rules that referenced this mapping (by mapId if available, else by mappingName)
        int before = data.rules.size();
        // When the deleted mapping had an id, rules carrying that id are removed whatever mapping
        // name they hold.
        deletedMapIdOpt.ifPresent(deletedMapId ->
                data.rules.removeIf(r -> deletedMapId.equals(r.getMapId())));
        // Without a usable mapId, also remove rules referenced by name only
        if (deletedMapIdOpt.isEmpty() || deletedMapIdOpt.get().isBlank())
        {
            // Name matching applies only in this case, so while a real id exists, a rule that
            // names the mapping but carries a different id stays.
            data.rules.removeIf(r -> name.equals(r.getMappingName()));
        }

        Path path = getMappingsFilePath();
        Files.writeString(path, serializeToYaml(data.entries, data.rules), StandardCharsets.UTF_8);
        // The logged count is the difference between the rule list size taken before either
        // removal pass and the size now.
        log.info("Deleted mapping '{}' and {} rule(s) from {}", name, before - data.rules.size(), path);
    }

    /**
     * Imports mappings and rules from the given YAML string into the existing file,
     * merging by name (replacing existing entries with the same name).
     */
    public void importMappings(String yaml) throws IOException
    {
        // The stored file is parsed before the incoming text, so an unreadable file stops the
        // import before the new YAML is even looked at.
        RootData existing = loadRootMap();
        // A parse failure here throws before the file is rewritten.
        RootData incoming = parseRootMap(yaml);

        // An incoming mapping replaces every stored one of the same name and goes to the end,
        // keeping its own mapId; no ids are assigned here. Of several incoming mappings with one
        // name only the last stays, since each pass also removes the one just added.
        for (MappingEntry inc : incoming.entries)
        {
            existing.entries.removeIf(e -> e.getName().equals(inc.getName()));
            existing.entries.add(inc);
        }

        // Rules are keyed only by mapping name, so an incoming rule removes every stored rule for
        // that mapping, including ones with other criteria; of several incoming rules for one name
        // only the last stays, for the same reason as above.
        for (MappingRule inc : incoming.rules)
        {
            existing.rules.removeIf(r -> r.getMappingName().equals(inc.getMappingName()));
            existing.rules.add(inc);
        }

        Path path = getMappingsFilePath();
        Files.writeString(path, serializeToYaml(existing.entries, existing.rules), StandardCharsets.UTF_8);
        log.info("Imported {} mapping(s) and {} rule(s) into {}", incoming.entries.size(), incoming.rules.size(), path);
    }

    // -----------------------------------------------------------------------
    // YAML helpers
    // -----------------------------------------------------------------------

    /** Parses a YAML string into a RootData with both mappings and rules. */
    @SuppressWarnings("unchecked")
    private RootData parseRootMap(String yaml) throws IOException
    {
        try
        {
            // Builds the same RootData as loadRootMap, but from text in memory instead of the
            // mappings file.
            Load load =
                new Load(LoadSettings.builder().build());
            Object root = load.loadFromString(yaml);
            // A root that is not a map, such as a bare list or scalar, gives empty lists rather
            // than an error.
            if (!(root instanceof Map<?, ?> rootMap))
            {
                return new RootData(new ArrayList<>(), new ArrayList<>());
            }
            List<MappingEntry> entries = new ArrayList<>();
            Object mappingsObj = ((Map<String, Object>) rootMap).get("mappings");
            // A missing or non-list section, and list items that are not maps, are skipped without
            // notice.
            if (mappingsObj instanceof List<?> mappingsList)
            {
                for (Object item : mappingsList)
                {
                    if (item instanceof Map<?, ?> m)
                    {
                        entries.add(readMappingEntry((Map<String, Object>) m));
                    }
                }
            }
            List<MappingRule> rules = new ArrayList<>();
            Object rulesObj = ((Map<String, Object>) rootMap).get("rules");
            if (rulesObj instanceof List<?> rulesList)
            {
                for (Object item : rulesList)
                {
                    if (item instanceof Map<?, ?> m)
                    {
                        rules.add(readMappingRule((Map<String, Object>) m));
                    }
                }
            }
            return new RootData(entries, rules);
        }
        catch (Exception e)
        {
            // Malformed YAML fails the import, so the caller reports it.
            throw new IOException("Could not parse incoming YAML: " + e.getMessage(), e);
        }
    }

    /** Reads a single rule map entry from its raw YAML map. */
    private MappingRule readMappingRule(Map<String, Object> m)
    {
        // Missing keys read as empty strings through str, so a rule loaded here never has null
        // fields; criteria are kept as written, including the * that toMap writes for unset ones.
        MappingRule rule = new MappingRule();
        rule.setMappingName(str(m, "mappingName"));
        rule.setReleaseNumber(str(m, "releaseNumber"));
        rule.setTransactionNumber(str(m, "transactionNumber"));
        rule.setSenderId(str(m, "senderId"));
        rule.setMapId(str(m, "mapId"));
        return rule;
    }

    /** Loads both mappings and rules in a single file parse. */
    @SuppressWarnings("unchecked")
    private RootData loadRootMap() throws IOException
    {
        Path path = getMappingsFilePath();
        // A missing file counts as empty, so the first save creates it holding only the new data.
        if (!Files.exists(path))
        {
            return new RootData(new ArrayList<>(), new ArrayList<>());
        }
        try
        {
            String yaml = Files.readString(path, StandardCharsets.UTF_8);
            Load load =
                new Load(LoadSettings.builder().build());
            Object root = load.loadFromString(yaml);
            // Root-type check and the section walk below mirror parseRootMap; only the source of
            // the text and the error message differ.
            if (!(root instanceof Map<?, ?> rootMap))
            {
                return new RootData(new ArrayList<>(), new ArrayList<>());
            }
            // mappings
            List<MappingEntry> entries = new ArrayList<>();
            Object mappingsObj = ((Map<String, Object>) rootMap).get("mappings");
            if (mappingsObj instanceof List<?> mappingsList)
            {
                for (Object item : mappingsList)
                {
                    if (item instanceof Map<?, ?> m)
                    {
                        entries.add(readMappingEntry((Map<String, Object>) m));
                    }
                }
            }
            // rules
            List<MappingRule> rules = new ArrayList<>();
            Object rulesObj = ((Map<String, Object>) rootMap).get("rules");
            if (rulesObj instanceof List<?> rulesList)
            {
                for (Object item : rulesList)
                {
                    if (item instanceof Map<?, ?> m)
                    {
                        rules.add(readMappingRule((Map<String, Object>) m));
                    }
                }
            }
            return new RootData(entries, rules);
        }
        catch (Exception e)
        {
            // An unreadable file fails every write, so no save replaces it with only the new data.
            throw new IOException("Could not parse mappings file: " + e.getMessage(), e);
        }
    }

    /**
     * Builds one mapping from its raw map, descending into segments and output items; scalars go
     * through str, so absent or non-string values become empty strings, and list items that are
     * not maps are dropped.
     */
    @SuppressWarnings("unchecked")
    private MappingEntry readMappingEntry(Map<String, Object> m)
    {
        MappingEntry entry = new MappingEntry();
        entry.setName(str(m, "name"));
        entry.setTsRelease(str(m, "tsRelease"));
        entry.setTsNum(str(m, "tsNum"));
        entry.setSenderId(str(m, "senderId"));
        entry.setReceiverId(str(m, "receiverId"));
        entry.setSourceFile(str(m, "sourceFile"));
        entry.setMapId(str(m, "mapId"));

        Object segsObj = m.get("segments");
        if (segsObj instanceof List<?> segsList)
        {
            for (Object s : segsList)
            {
                if (s instanceof Map<?, ?> sm)
                {
                    entry.getSegments().add(readMappedSegment((Map<String, Object>) sm));
                }
            }
        }

        Object outObj = m.get("outputItems");
        if (outObj instanceof List<?> outList)
        {
            for (Object o : outList)
            {
                if (o instanceof Map<?, ?> om)
                {
                    entry.getOutputItems().add(readMappedOutputItem((Map<String, Object>) om));
                }
            }
        }
        log.info("readMappingEntry: {} outputItems for '{}'", entry.getOutputItems().size(), entry.getName());
        return entry;
    }

    @SuppressWarnings("unchecked")
    private MappedSegment readMappedSegment(Map<String, Object> m)
    {
        // Segments carry their own elements; the selected flag reads as described in bool.
        MappedSegment seg = new MappedSegment();
        seg.setId(str(m, "id"));
        seg.setName(str(m, "name"));
        seg.setQualifier(str(m, "qualifier"));
        seg.setReq(str(m, "req"));
        seg.setSelected(bool(m, "selected"));

        Object elemsObj = m.get("elements");
        if (elemsObj instanceof List<?> elemsList)
        {
            for (Object e : elemsList)
            {
                if (e instanceof Map<?, ?> em)
                {
                    seg.getElements().add(readMappedElement((Map<String, Object>) em));
                }
            }
        }
        return seg;
    }

    @SuppressWarnings("unchecked")
    private MappedElement readMappedElement(Map<String, Object> m)
    {
        // An element adds a value and a nested list of subelements, read the same way as segments
        // read elements.
        MappedElement elem = new MappedElement();
        elem.setId(str(m, "id"));
        elem.setName(str(m, "name"));
        elem.setQualifier(str(m, "qualifier"));
        elem.setReq(str(m, "req"));
        elem.setValue(str(m, "value"));
        elem.setSelected(bool(m, "selected"));

        Object subsObj = m.get("subelements");
        if (subsObj instanceof List<?> subsList)
        {
            for (Object s : subsList)
            {
                if (s instanceof Map<?, ?> sm)
                {
                    elem.getSubelements().add(readMappedSubelement((Map<String, Object>) sm));
                }
            }
        }
        return elem;
    }

    private MappedSubelement readMappedSubelement(Map<String, Object> m)
    {
        // Subelements are the leaves of the tree and have no nested list.
        MappedSubelement sub = new MappedSubelement();
        sub.setId(str(m, "id"));
        sub.setName(str(m, "name"));
        sub.setQualifier(str(m, "qualifier"));
        sub.setReq(str(m, "req"));
        sub.setValue(str(m, "value"));
        sub.setSelected(bool(m, "selected"));
        return sub;
    }

    private MappedOutputItem readMappedOutputItem(Map<String, Object> m)
    {
        MappedOutputItem item = new MappedOutputItem();
        item.setId(str(m, "id"));
        item.setDisplayName(str(m, "displayName"));
        item.setSegmentId(str(m, "segmentId"));
        item.setQualifier(str(m, "qualifier"));
        // A missing or non-number elementIndex becomes 0, and a fractional YAML number is cut to
        // its integer part by intValue.
        Object idxObj = m.get("elementIndex");
        item.setElementIndex(idxObj instanceof Number n ? n.intValue() : 0);
        item.setName(str(m, "name"));
        String rowTypeStr = str(m, "rowType");
        // Only the text SUBELEMENT, in any letter case, selects SUBELEMENT; a missing or unknown
        // value falls back to ELEMENT, the same default toMap writes for a null row type.
        item.setRowType("SUBELEMENT".equalsIgnoreCase(rowTypeStr)
                ? MappedOutputItem.RowType.SUBELEMENT
                : MappedOutputItem.RowType.ELEMENT);
        Object csvObj = m.get("csvFieldName");
        // An absent or blank csvFieldName reads as null, and toMap leaves the key out when it is
        // null, so an unset name survives a save and reload as absent.
        item.setCsvFieldName(csvObj != null && !(csvObj instanceof String s && s.isBlank()) ? (String) csvObj : null);
        Object nrcObj = m.get("newRowCreator");
        // Only a YAML boolean true turns these flags on; a missing key or the text true leaves
        // them false.
        item.setNewRowCreator(nrcObj instanceof Boolean b && b);
        Object rveObj = m.get("repeatValueIfEmpty");
        item.setRepeatValueIfEmpty(rveObj instanceof Boolean b && b);
        return item;
    }

    // -----------------------------------------------------------------------
    // YAML serialisation
    // -----------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private String serializeToYaml(List<MappingEntry> entries, List<MappingRule> rules)
    {
        List<Map<String, Object>> mappingsList = new ArrayList<>();
        for (MappingEntry entry : entries)
        {
            mappingsList.add(toMap(entry));
        }
        List<Map<String, Object>> rulesList = new ArrayList<>();
        for (MappingRule rule : rules)
        {
            rulesList.add(toMap(rule));
        }
        // LinkedHashMap keeps mappings ahead of rules in the output, and both keys are written
        // even when their lists are empty, so a reload always finds both sections.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("mappings", mappingsList);
        root.put("rules", rulesList);

        // Block style writes nested maps and lists as indented lines instead of inline
        // collections, with two spaces per level.
        DumpSettings settings =
                DumpSettings.builder()
                        .setDefaultFlowStyle(FlowStyle.BLOCK)
                        .setIndent(2)
                        .build();
        Dump dump = new Dump(settings);
        return dump.dumpToString(root);
    }

    private Map<String, Object> toMap(MappingRule rule)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        // Null rule fields become empty strings for the link fields and * for the three criteria,
        // so a reload sees * where the rule had null.
        m.put("mappingName", rule.getMappingName() != null ? rule.getMappingName() : "");
        m.put("mapId", rule.getMapId() != null ? rule.getMapId() : "");
        m.put("releaseNumber", rule.getReleaseNumber() != null ? rule.getReleaseNumber() : "*");
        m.put("transactionNumber", rule.getTransactionNumber() != null ? rule.getTransactionNumber() : "*");
        m.put("senderId", rule.getSenderId() != null ? rule.getSenderId() : "*");
        return m;
    }

    private Map<String, Object> toMap(MappingEntry entry)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        // The name is written as is, so a null name is dumped as a YAML null and reads back as an
        // empty string through str.
        m.put("name", entry.getName());
        m.put("tsRelease", entry.getTsRelease() != null ? entry.getTsRelease() : "");
        m.put("tsNum", entry.getTsNum() != null ? entry.getTsNum() : "");
        m.put("senderId", entry.getSenderId() != null ? entry.getSenderId() : "");
        m.put("receiverId", entry.getReceiverId() != null ? entry.getReceiverId() : "");
        m.put("sourceFile", entry.getSourceFile() != null ? entry.getSourceFile() : "");
        m.put("mapId", entry.getMapId() != null ? entry.getMapId() : "");

        // Output items are written before segments; the readers look keys up by name, so this
        // order only changes the file layout.
        List<Map<String, Object>> outList = new ArrayList<>();
        for (MappedOutputItem oi : entry.getOutputItems())
        {
            outList.add(toMap(oi));
        }
        m.put("outputItems", outList);

        List<Map<String, Object>> segList = new ArrayList<>();
        for (MappedSegment seg : entry.getSegments())
        {
            segList.add(toMap(seg));
        }
        m.put("segments", segList);
        return m;
    }

    private Map<String, Object> toMap(MappedSegment seg)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", seg.getId() != null ? seg.getId() : "");
        m.put("name", seg.getName() != null ? seg.getName() : "");
        m.put("qualifier", seg.getQualifier() != null ? seg.getQualifier() : "");
        m.put("req", seg.getReq() != null ? seg.getReq() : "");
        // Written as a YAML boolean, the only form bool reads back as true.
        m.put("selected", seg.isSelected());

        List<Map<String, Object>> elemList = new ArrayList<>();
        for (MappedElement elem : seg.getElements())
        {
            elemList.add(toMap(elem));
        }
        m.put("elements", elemList);
        return m;
    }

    private Map<String, Object> toMap(MappedElement elem)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", elem.getId() != null ? elem.getId() : "");
        m.put("name", elem.getName() != null ? elem.getName() : "");
        m.put("qualifier", elem.getQualifier() != null ? elem.getQualifier() : "");
        m.put("req", elem.getReq() != null ? elem.getReq() : "");
        m.put("value", elem.getValue() != null ? elem.getValue() : "");
        m.put("selected", elem.isSelected());

        List<Map<String, Object>> subList = new ArrayList<>();
        for (MappedSubelement sub : elem.getSubelements())
        {
            subList.add(toMap(sub));
        }
        m.put("subelements", subList);
        return m;
    }

    private Map<String, Object> toMap(MappedSubelement sub)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", sub.getId() != null ? sub.getId() : "");
        m.put("name", sub.getName() != null ? sub.getName() : "");
        m.put("qualifier", sub.getQualifier() != null ? sub.getQualifier() : "");
        m.put("req", sub.getReq() != null ? sub.getReq() : "");
        m.put("value", sub.getValue() != null ? sub.getValue() : "");
        m.put("selected", sub.isSelected());
        return m;
    }

    private Map<String, Object> toMap(MappedOutputItem oi)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", oi.getId() != null ? oi.getId() : "");
        m.put("displayName", oi.getDisplayName() != null ? oi.getDisplayName() : "");
        m.put("segmentId", oi.getSegmentId() != null ? oi.getSegmentId() : "");
        m.put("qualifier", oi.getQualifier() != null ? oi.getQualifier() : "");
        // Written as a number, which readMappedOutputItem reads back through Number.
        m.put("elementIndex", oi.getElementIndex());
        m.put("name", oi.getName() != null ? oi.getName() : "");
        // The enum constant name is what readMappedOutputItem compares against, so the two stay in
        // step.
        m.put("rowType", oi.getRowType() != null ? oi.getRowType().name() : "ELEMENT");
        if (oi.getCsvFieldName() != null)
        {
            m.put("csvFieldName", oi.getCsvFieldName());
        }
        m.put("newRowCreator", oi.isNewRowCreator());
        m.put("repeatValueIfEmpty", oi.isRepeatValueIfEmpty());
        return m;
    }

    // -----------------------------------------------------------------------
    // Utility helpers
    // -----------------------------------------------------------------------

    private String str(Map<String, Object> m, String key)
    {
        // Only String values pass; a key whose value loads as another type, such as an unquoted
        // number like 834 loading as an integer, reads as empty.
        Object v = m.get(key);
        return v instanceof String s ? s : "";
    }

    private boolean bool(Map<String, Object> m, String key)
    {
        Object v = m.get(key);
        // Only Boolean.TRUE gives true, so null, a missing key, or the text true all give false.
        return Boolean.TRUE.equals(v);
    }
}
