package com.lorrenex.minit.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One CSV output column mapped from an X12 segment element.
 *
 * <ul>
 *   <li>{@link RowType#ELEMENT}: the value comes from a segment-level element.</li>
 *   <li>{@link RowType#SUBELEMENT}: the value comes from a composite sub-element.</li>
 * </ul>
 */
@Data
@NoArgsConstructor
public class MappedOutputItem implements Serializable {

    public enum RowType { ELEMENT, SUBELEMENT }

    private String  id;
    private String  displayName;
    private String  segmentId;         // "N1", "BHT", "SVC", ...
    private String  qualifier;
    /**
     * The no-arg constructor leaves this 0, rowType null and both flags false until they are set.
     */
    private int     elementIndex;      // element position inside the segment
    private String  name;
    private String  csvFieldName;      // header written into the CSV
    private RowType rowType;
    private boolean newRowCreator;     // if true, a value here starts a new CSV row
    private boolean repeatValueIfEmpty;// blank cells repeat an earlier value
}
