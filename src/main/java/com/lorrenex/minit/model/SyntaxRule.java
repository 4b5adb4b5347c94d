/*
 * Lombok data holder for one syntax rule: up to six nullable positions plus nullable flags telling
 * which condition applies.
 */
package com.lorrenex.minit.model;

import lombok.Data;

@Data
public class SyntaxRule {
    private String tsRelease;
    private String segmElemId;
    private Integer pos1;
    private Integer pos2;
    private Integer pos3;
    private Integer pos4;
    private Integer pos5;
    private Integer pos6;
    private Boolean either;
    private Boolean requireAll;
    private Boolean requireOne;
    private Boolean onlyOne;
    private Boolean atLeastOne;

    /**
     * Null-safe flag readers where an unset flag counts as false; Lombok names the wrapper getters
     * getEither and so on, so these do not clash.
     */
    public boolean isEither() { return Boolean.TRUE.equals(either); }
    public boolean isRequireAll() { return Boolean.TRUE.equals(requireAll); }
    public boolean isRequireOne() { return Boolean.TRUE.equals(requireOne); }
    public boolean isOnlyOne() { return Boolean.TRUE.equals(onlyOne); }
    public boolean isAtLeastOne() { return Boolean.TRUE.equals(atLeastOne); }
}
