package com.lorrenex.minit.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A composite component row of a saved mapping's tree.
 */
@Data
@NoArgsConstructor
public class MappedSubelement {
    private String id;
    private String name;
    private String qualifier;
    private String req;
    private String value;
    private boolean selected;
}
