/*
 * Lombok bean for one element row of a saved mapping. subelements starts as an empty list, so a
 * newly constructed row never holds null there.
 */
package com.lorrenex.minit.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An element row of a saved mapping's tree.
 */
@Data
@NoArgsConstructor
public class MappedElement {
    private String id;
    private String name;
    private String qualifier;
    private String req;
    private String value;
    private boolean selected;
    private List<MappedSubelement> subelements = new ArrayList<>();
}
