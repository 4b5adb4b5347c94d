package com.lorrenex.minit.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One mapping in the X12 mapping library, bound to a release, transaction
 * number and sender ID.
 */
@Data
@NoArgsConstructor
public class MappingEntry {
    /** Mapping name. */
    private String name;

    /** The release number this mapping targets, e.g. "004010". */
    private String tsRelease;

    /** The transaction-set number this mapping targets, e.g. "940". */
    private String tsNum;

    /** Sender ID. */
    private String senderId;

    /** Receiver ID. */
    private String receiverId;

    /** Map ID. */
    private String mapId;

    /** Segments the mapping pulls data from. */
    private List<MappedSegment> segments = new ArrayList<>();

    /** CSV output columns. */
    private List<MappedOutputItem> outputItems = new ArrayList<>();

    /** Path this mapping was loaded from. */
    private String sourceFile = "";
}
