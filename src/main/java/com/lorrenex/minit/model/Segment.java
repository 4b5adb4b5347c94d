package com.lorrenex.minit.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of an X12 segment catalog: a segment of a transaction set with its
 * position, requirement and loop information.
 */
@Data
@NoArgsConstructor
public class Segment {
    private String tsRelease;   // e.g. "004010"
    private String tsNum;       // transaction-set number
    private String segmId;      // e.g. "B1N"
    /**
     * Boxed Integer fields stay null when unset, so unboxing them without a null check throws
     * NullPointerException.
     */
    private Integer pos;        // position within the transaction set
    private String name;        // human-readable segment name
    private String req;         // requirement designator
    /**
     * Kept as text, unlike loopId and loopStart.
     */
    private String maxLoop;
    private Integer loopId;     // which loop owns this segment
    private Integer level;      // nesting level
    private String loopRpt;
    private Integer loopStart;
    private String notes;
}
