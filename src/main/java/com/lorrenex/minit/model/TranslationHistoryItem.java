/*
 * Immutable translation-run record; @Data on final fields yields a constructor and getters, no
 * setters.
 */
package com.lorrenex.minit.model;

import lombok.Data;

@Data
public final class TranslationHistoryItem {
    private final String inputFile;
    private final String outputFile;
    private final String mappingName;
    private final int totalRows;
}
