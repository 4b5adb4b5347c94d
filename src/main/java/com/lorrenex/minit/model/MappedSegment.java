package com.lorrenex.minit.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A segment row of a saved mapping's tree.
 */
@Data
@NoArgsConstructor
public class MappedSegment {
    private String id;
    private String name;
    private String qualifier;
    private String req;
    private boolean selected;
    private List<MappedElement> elements = new ArrayList<>();
}
