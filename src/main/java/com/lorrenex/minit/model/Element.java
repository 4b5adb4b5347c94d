package com.lorrenex.minit.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One element of a segment, or one component of a composite, from the standards database.
 */
@Data
@NoArgsConstructor
public class Element {
    private String elemId;       // data element number or composite id, e.g. "98", "C040"
    private String name;
    private String req;          // requirement designator
    private Boolean subelements; // true for a composite
}
