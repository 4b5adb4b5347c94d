package com.lorrenex.minit.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One code of a data element's code list, e.g. "ST" - "Ship To".
 */
@Data
@NoArgsConstructor
public class Definition {
    private String code;
    private String descr;
}
