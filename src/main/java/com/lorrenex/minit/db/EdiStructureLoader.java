/*
 * Turns raw X12 EDI segment lines into a JavaFX TreeItem tree of segment, element and sub-element
 * rows, using segment, element, composite and code-definition rows read through MyBatis mappers.
 * buildTree first takes the release from GS08 and the transaction set from ST01, then loads
 * definitions for that pair plus the "ENV" envelope set and joins them to the raw values by
 * position. If no ST01 is found, or the database work throws, it shows the raw segments with
 * numbered element rows instead. buildEnvelopeTree builds a definition-only tree for the envelope
 * segments of the default release. The getters expose metadata cached by the most recent buildTree
 * call.
 */
package com.lorrenex.minit.db;

import com.lorrenex.minit.mapper.CompositeMapper;
import com.lorrenex.minit.mapper.DefinitionMapper;
import com.lorrenex.minit.mapper.ElementMapper;
import com.lorrenex.minit.mapper.SegmentMapper;
import com.lorrenex.minit.model.Definition;
import com.lorrenex.minit.model.Element;
import com.lorrenex.minit.model.Segment;
import com.lorrenex.minit.model.SegmentTreeItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.scene.control.TreeItem;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.SqlSession;

/**
 * Loads EDI structure definitions from the database and builds a TreeItem tree.
 *
 * Row 0: root node (title="")
 * Row 1+: segment nodes with element/subelement children or raw element values
 */
@Slf4j
public class EdiStructureLoader {

    /**
     * Both keywords are matched as substrings of the lower-cased element name, so any element
     * whose name contains either word counts as a qualifier candidate.
     */
    private static final String QUALIFIER_KEYWORD = "qualifier";
    private static final String IDENTIFIER_KEYWORD = "identifier";
    /**
     * Used for the envelope-only tree, and returned by detectTsRelease when no GS segment with a
     * version of at least six characters is found.
     */
    private static final String DEFAULT_TS_RELEASE = "5010";

    // Metadata extracted during buildTree() — available after tree is built
    private String lastTsRelease;
    private String lastTsNum;
    private String lastSenderId;
    private String lastReceiverId;

    /**
     * All four are null until buildTree runs; each call overwrites them, and the sender and
     * receiver stay null when no ST01 was found or no ISA line exists.
     */
    public String getLastTsRelease() { return lastTsRelease; }
    public String getLastTsNum() { return lastTsNum; }
    public String getLastSenderId() { return lastSenderId; }
    public String getLastReceiverId() { return lastReceiverId; }
    /**
     * Build the complete envelope tree from DB ENV segments.
     * The root (row 0) always has title="".
     */
    public TreeItem<SegmentTreeItem> buildEnvelopeTree() {
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        // One session serves all mapper calls; on any exception the error is logged and the root
        // is returned with whatever children were added before the failure.
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            SegmentMapper segmentMapper = session.getMapper(SegmentMapper.class);
            ElementMapper elementMapper = session.getMapper(ElementMapper.class);
            CompositeMapper compositeMapper = session.getMapper(CompositeMapper.class);
            List<Segment> envSegments = segmentMapper.findByTsNum(DEFAULT_TS_RELEASE, "ENV");
            log.info("buildEnvelopeTree: tsRelease={} envSegments.size={}", DEFAULT_TS_RELEASE, envSegments.size());
            for (Segment seg : envSegments) {
                TreeItem<SegmentTreeItem> node = buildSegmentNode(seg, null, elementMapper, compositeMapper, DEFAULT_TS_RELEASE);
                root.getChildren().add(node);
            }
        } catch (Exception e) {
            log.error("Error building envelope tree", e);
        }
        return root;
    }

    /**
     * Build EDI structure tree from raw segment lines + DB definitions.
     *
     * @param rawSegments list of raw EDI segment lines split by the detected separator
     * @param elemSep     element separator char (e.g. '*')
     * @param subElemSep  sub-element separator char (e.g. ':' or '<')
     */
    public TreeItem<SegmentTreeItem> buildTree(List<String> rawSegments, char elemSep, char subElemSep) {
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));

        // Detect ts_release and ts_num to pick the right definition rows
        String tsRelease = detectTsRelease(rawSegments, elemSep);
        String tsNum = detectTsNum(rawSegments, elemSep);

        // Cache metadata for callers
        lastTsRelease = tsRelease;
        lastTsNum = tsNum;
        lastSenderId = null;
        lastReceiverId = null;

        // detectTsRelease never returns null, so this branch is taken only when no "ST" line with
        // a first element exists.
        if (tsRelease == null || tsNum == null) {
            log.warn("Could not detect ts_release ({}) or ts_num ({}) — showing raw segments only",
                    tsRelease, tsNum);
        } else {
            // Extract sender/receiver IDs from ISA segment (ISA06 and ISA08; parts[0] is "ISA")
            for (String raw : rawSegments) {
                if (raw != null && raw.startsWith("ISA" + elemSep)) {
                    // Splitting with limit -1 keeps trailing empty fields, so the element counts
                    // line up with the ISA positions even when the last elements are blank.
                    String[] parts = raw.split(Pattern.quote(String.valueOf(elemSep)), -1);
                    if (parts.length > 6) lastSenderId = parts[6].trim();
                    if (parts.length > 8) lastReceiverId = parts[8].trim();
                    // Only the first ISA line is read.
                    break;
                }
            }
            try (SqlSession session = DatabaseManager.getInstance().openSession()) {
                SegmentMapper segmentMapper = session.getMapper(SegmentMapper.class);
                ElementMapper elementMapper = session.getMapper(ElementMapper.class);
                DefinitionMapper definitionMapper = session.getMapper(DefinitionMapper.class);
                CompositeMapper compositeMapper = session.getMapper(CompositeMapper.class);

                // Load segment definitions for the detected TS release
                List<Segment> stdSegments = segmentMapper.findByTsNum(tsRelease, tsNum);
                log.info("buildTree: tsRelease={} tsNum={} stdSegments.size={}", tsRelease, tsNum, stdSegments.size());
                Map<String, Segment> stdBySegmId = new LinkedHashMap<>();
                for (Segment s : stdSegments) {
                    stdBySegmId.put(s.getSegmId(), s);
                }
                // Also load ENV segments (ISA, IEA, GS, GE)
                List<Segment> envSegments = segmentMapper.findByTsNum(tsRelease, "ENV");
                Map<String, Segment> envBySegmId = new LinkedHashMap<>();
                for (Segment s : envSegments) {
                    // A segment defined under both the transaction set and ENV keeps the
                    // transaction-set definition for its name and element lookup.
                    stdBySegmId.putIfAbsent(s.getSegmId(), s); // don't override ts_num definitions
                    envBySegmId.put(s.getSegmId(), s);
                }

                // Key = "SEGMID*qualifier" when a qualifier is found (e.g. N1*ST vs N1*BT),
                //     otherwise just segm_id
                Map<String, TreeItem<SegmentTreeItem>> seenKeys = new LinkedHashMap<>();
                // Records which envelope segments the file contains, so the loop after the main
                // pass adds only the missing ones.
                Set<String> rawEnvIds = new HashSet<>(); // track which ENV segments appear in raw file

                for (String raw : rawSegments) {
                    if (raw == null || raw.isBlank()) continue;
                    String[] parts = raw.split(Pattern.quote(String.valueOf(elemSep)), -1);
                    String segmId = parts[0].trim();

                    Segment stdSegment = stdBySegmId.get(segmId);
                    // Element definitions are loaded only for segment ids found among the loaded
                    // definitions; an unknown id gets an empty list, which sends it to the
                    // numbered-element branch below.
                    List<Element> elements = (stdSegment != null)
                            ? elementMapper.findByParentId(tsRelease, segmId)
                            : new ArrayList<>();

                    log.debug("segment={} inDB={} elements.size={}", segmId, stdSegment != null, elements.size());

                    String qualifier = (stdSegment != null)
                            ? findQualifier(parts, elements, definitionMapper, tsRelease)
                            : null;
                    // For example, with qualifier "ST - X" an N1 line gets the key "N1*ST - X", so
                    // N1 lines with different qualifier codes become separate nodes while a
                    // repeated code maps to the same key.
                    String key = (qualifier != null) ? segmId + "*" + qualifier : segmId;

                    // Only the first raw line for each key gets a node; later lines with the same
                    // key, such as repeated loop segments, are dropped along with their values.
                    if (seenKeys.containsKey(key)) continue;

                    String segmName = (stdSegment != null && stdSegment.getName() != null)
                            ? stdSegment.getName()
                            : segmId; // fallback for segments not in DB
                    String displayName = (qualifier != null) ? segmName + " (" + qualifier + ")" : segmName;

                    // Segment node — shows only the segment name on the top row
                    SegmentTreeItem segRow = new SegmentTreeItem(
                            SegmentTreeItem.RowType.SEGMENT,
                            segmId,
                            displayName,
                            qualifier != null ? qualifier : "",
                            ""
                    );
                    TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segRow);
                    segNode.setExpanded(true);

                    if (!elements.isEmpty()) {
                        // DB definitions available — create element children
                        for (int ei = 0; ei < elements.size(); ei++) {
                            // Definitions are matched to raw fields by position only, so the list
                            // order returned by the mapper must follow the element order in the
                            // segment.
                            Element el = elements.get(ei);

                            // Element row: title = element name
                            SegmentTreeItem elRow = new SegmentTreeItem(
                                    SegmentTreeItem.RowType.ELEMENT,
                                    el.getElemId(),
                                    el.getName() != null ? el.getName() : el.getElemId(),
                                    "",
                                    el.getReq() != null ? el.getReq() : ""
                            );
                            // Value is parts[ei+1] in raw segment (parts[0]=segmId, parts[1]=el1, ...)
                            int partsIndex = ei + 1;
                            // A raw line with fewer fields than definitions leaves the trailing
                            // element rows without a value, because setValue is skipped.
                            if (partsIndex < parts.length) {
                                elRow.setValue(parts[partsIndex].trim());
                            }
                            TreeItem<SegmentTreeItem> elNode = new TreeItem<>(elRow);

                            // Sub-elements: value is the subElemSep-delimited component at the same partsIndex
                            if (Boolean.TRUE.equals(el.getSubelements())) {
                                // Component definitions are looked up by the element's own id, and
                                // each component is paired with the raw component at the same
                                // index.
                                List<Element> subElements = compositeMapper.findByParentId(tsRelease, el.getElemId());
                                // Components are split on subElemSep with limit -1, so empty components
                                // keep their slots, e.g. "A::C" gives three parts.
                                String[] compParts = (parts.length > partsIndex)
                                        ? parts[partsIndex].split(Pattern.quote(String.valueOf(subElemSep)), -1)
                                        : new String[0];
                                for (int si = 0; si < subElements.size(); si++) {
                                    Element sub = subElements.get(si);
                                    SegmentTreeItem subRow = new SegmentTreeItem(
                                            SegmentTreeItem.RowType.SUBELEMENT,
                                            sub.getElemId(),
                                            sub.getName() != null ? sub.getName() : sub.getElemId(),
                                            "",
                                            sub.getReq() != null ? sub.getReq() : ""
                                    );
                                    // Components beyond the raw text, such as the second one for
                                    // "A" with two definitions, are left without a value.
                                    if (si < compParts.length) {
                                        subRow.setValue(compParts[si].trim());
                                    }
                                    elNode.getChildren().add(new TreeItem<>(subRow));
                                }
                                elNode.setExpanded(true);
                            }

                            segNode.getChildren().add(elNode);
                        }
                    } else {
                        // No element defs in DB — element id and title are the zero-padded element number
                        for (int i = 1; i < parts.length; i++) {
                            String elemValue = parts[i].trim();
                            SegmentTreeItem elRow = new SegmentTreeItem(
                                    SegmentTreeItem.RowType.ELEMENT,
                                    String.format("%02d", i),
                                    String.format("%02d", i),
                                    "",
                                    ""
                            );
                            elRow.setValue(elemValue);
                            segNode.getChildren().add(new TreeItem<>(elRow));
                        }
                    }

                    // Only the segment id is recorded, so a qualified ENV segment still counts as
                    // present.
                    if (envBySegmId.containsKey(segmId)) rawEnvIds.add(segmId); // mark present in file
                    seenKeys.put(key, segNode);
                    root.getChildren().add(segNode);
                }

                // Add ENV segments that do not appear in the raw file
                for (Segment envSeg : envSegments) {
                    String envId = envSeg.getSegmId();
                    if (!rawEnvIds.contains(envId)) {
                        TreeItem<SegmentTreeItem> envNode = buildSegmentNode(envSeg, null, elementMapper, compositeMapper, tsRelease);
                        seenKeys.put(envId, envNode);
                        root.getChildren().add(envNode);
                    }
                }

                return root;

            } catch (Exception e) {
                log.error("Error building EDI structure tree with DB enrichment", e);
                // Fall through to raw-only fallback below
            }
        }

        // Fallback: show raw segments without DB enrichment
        Map<String, TreeItem<SegmentTreeItem>> seenKeys = new LinkedHashMap<>();
        for (String raw : rawSegments) {
            if (raw == null || raw.isBlank()) continue;
            String[] parts = raw.split(Pattern.quote(String.valueOf(elemSep)), -1);
            String segmId = parts[0].trim();
            if (seenKeys.containsKey(segmId)) continue;

            SegmentTreeItem segRow = new SegmentTreeItem(
                    SegmentTreeItem.RowType.SEGMENT, segmId, segmId, "", "");
            TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segRow);
            segNode.setExpanded(true);

            for (int i = 1; i < parts.length; i++) {
                String elemValue = parts[i].trim();
                // The title shows the raw value itself, or "(empty)" when the trimmed field is
                // blank, while the id keeps the two-digit position.
                SegmentTreeItem elRow = new SegmentTreeItem(
                        SegmentTreeItem.RowType.ELEMENT,
                        String.format("%02d", i),
                        elemValue.isEmpty() ? "(empty)" : elemValue,
                        "",
                        ""
                );
                elRow.setValue(elemValue);
                segNode.getChildren().add(new TreeItem<>(elRow));
            }

            seenKeys.put(segmId, segNode);
            root.getChildren().add(segNode);
        }

        return root;
    }

    /**
     * Builds one segment node from definitions only, with no raw values, for the envelope tree and
     * for envelope segments absent from the file. Composite elements get one sub-element row per
     * component definition and are expanded.
     */
    private TreeItem<SegmentTreeItem> buildSegmentNode(Segment seg, String qualifier,
            ElementMapper elementMapper, CompositeMapper compositeMapper, String tsRelease) {
        String segmName = seg.getName() != null ? seg.getName() : seg.getSegmId();
        String displayName = (qualifier != null) ? segmName + " (" + qualifier + ")" : segmName;
        SegmentTreeItem segRow = new SegmentTreeItem(
            SegmentTreeItem.RowType.SEGMENT, seg.getSegmId(), displayName,
            qualifier != null ? qualifier : "", "");
        TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segRow);
        segNode.setExpanded(true);

        List<Element> elements = elementMapper.findByParentId(tsRelease, seg.getSegmId());
        for (Element el : elements) {
            SegmentTreeItem elRow = new SegmentTreeItem(
                SegmentTreeItem.RowType.ELEMENT,
                el.getElemId(),
                el.getName() != null ? el.getName() : el.getElemId(),
                "", el.getReq() != null ? el.getReq() : ""
            );
            TreeItem<SegmentTreeItem> elNode = new TreeItem<>(elRow);

            if (Boolean.TRUE.equals(el.getSubelements())) {
                List<Element> subElements = compositeMapper.findByParentId(tsRelease, el.getElemId());
                for (Element sub : subElements) {
                    SegmentTreeItem subRow = new SegmentTreeItem(
                        SegmentTreeItem.RowType.SUBELEMENT,
                        sub.getElemId(),
                        sub.getName() != null ? sub.getName() : sub.getElemId(),
                        "", sub.getReq() != null ? sub.getReq() : ""
                    );
                    elNode.getChildren().add(new TreeItem<>(subRow));
                }
                elNode.setExpanded(true);
            }
            segNode.getChildren().add(elNode);
        }
        return segNode;
    }

    /**
     * Find the qualifier value from the segment parts.
     * Looks for the element whose DB definition has a name containing "qualifier" or "identifier".
     */
    private String findQualifier(String[] parts, List<Element> elements,
                                  DefinitionMapper definitionMapper, String tsRelease) {
        // Only the first three elements are checked, and each check needs both a raw field at
        // parts[i] and a definition at index i - 1, so a segment with two fields checks at most
        // elements one and two.
        for (int i = 1; i <= 3 && i < parts.length && (i - 1) < elements.size(); i++) {
            Element el = elements.get(i - 1);
            if (el.getName() != null) {
                String nameLower = el.getName().toLowerCase();
                // For instance, if element 1 is named "Entity Identifier Code", the raw value at
                // parts[1] is taken as the qualifier.
                if (nameLower.contains(QUALIFIER_KEYWORD) || nameLower.contains(IDENTIFIER_KEYWORD)) {
                    String code = parts[i].trim();
                    // A matching element with a blank value does not end the search; the loop
                    // moves on to the next of the first three positions.
                    if (!code.isEmpty()) {
                        String descr = resolveDefinition(definitionMapper, tsRelease, el.getElemId(), code);
                        // Yields "code - description" when a definition matches, otherwise just
                        // the code.
                        return descr != null ? code + " - " + descr : code;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Look up the definition description for a specific element code value.
     */
    private String resolveDefinition(DefinitionMapper mapper, String tsRelease, String elemId, String code) {
        try {
            // All definitions for the element are fetched and scanned linearly; the first exact,
            // case-sensitive code match wins.
            List<Definition> defs = mapper.findByElemId(tsRelease, elemId);
            for (Definition d : defs) {
                if (code.equals(d.getCode())) {
                    return d.getDescr();
                }
            }
        } catch (Exception e) {
            // Failures are logged at debug level and treated as "no description", so the qualifier
            // falls back to the bare code.
            log.debug("Could not resolve definition for elemId={} code={}", elemId, code);
        }
        return null;
    }

    /**
     * Detect ts_release from the GS08 version code: the first six characters with
     * leading zeros removed (e.g. "005010X221A1" → "5010").
     */
    private String detectTsRelease(List<String> rawSegments, char elemSep) {
        for (String seg : rawSegments) {
            if (seg.startsWith("GS" + elemSep)) {
                String[] parts = seg.split(Pattern.quote(String.valueOf(elemSep)), -1);
                // GS08 is the 9th element (index 8)
                if (parts.length >= 9) {
                    String ver = parts[8].trim(); // e.g. "005010X221A1"
                    // Shorter versions are skipped and the search goes on to the next GS line,
                    // e.g. "00401" does not qualify.
                    if (ver.length() >= 6) {
                        String release = ver.substring(0, 6).replaceFirst("^0+", ""); // "005010" → "5010"
                        // An all-zero prefix such as "000000" strips to an empty string, so "0" is
                        // returned instead.
                        return release.isEmpty() ? "0" : release;
                    }
                }
            }
        }
        return DEFAULT_TS_RELEASE; // default
    }

    /**
     * Detect ts_num from ST01 segment (transaction set ID: e.g. "850", "856").
     */
    private String detectTsNum(List<String> rawSegments, char elemSep) {
        for (String seg : rawSegments) {
            if (seg.startsWith("ST" + elemSep)) {
                String[] parts = seg.split(Pattern.quote(String.valueOf(elemSep)), -1);
                if (parts.length >= 2) {
                    // Only the first ST line is used, so a file with several transaction sets is
                    // mapped with the first set's definitions.
                    return parts[1].trim();
                }
            }
        }
        return null;
    }

    /**
     * Split raw EDI text into individual segment strings using the segment separator.
     */
    public static List<String> splitSegments(String ediText, char segmSep) {
        List<String> result = new ArrayList<>();
        if (ediText == null || ediText.isBlank()) return result;
        // Limit -1 keeps empty pieces, which the loop below then drops, e.g. "A~B~\r\n" gives "A",
        // "B" and a piece that strips to empty.
        String[] parts = ediText.split(Pattern.quote(String.valueOf(segmSep)), -1);
        for (String p : parts) {
            // strip removes Unicode whitespace at both ends, so line breaks between segments do
            // not become part of the segment id.
            String trimmed = p.strip(); // strip \r\n and whitespace
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }
}
