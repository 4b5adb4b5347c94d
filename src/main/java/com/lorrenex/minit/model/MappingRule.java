package com.lorrenex.minit.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One rule in the X12 mapping library. It is scoped by release number,
 * transaction number and sender ID; each of these can be {@code *} as a
 * wildcard.
 *
 * <p>Matching is case-insensitive and exact on each field (no partial/glob
 * syntax beyond a literal {@code *}); a {@code null} field matches anything.
 */
@Data
@NoArgsConstructor
public class MappingRule {
    /** Name of the mapping this rule refers to. */
    private String mappingName;

    /** Map ID this rule uses. */
    private String mapId;

    /** Release scope; {@code *} = match any release. */
    private String releaseNumber;

    /** Transaction-set scope; {@code *} = match any transaction number. */
    private String transactionNumber;

    /** Sender scope; {@code *} = match any sender. */
    private String senderId;

    /** True when every field of this rule matches the given values. */
    public boolean matches(String tsRelease, String tsNum, String senderIdValue) {
        // All three fields must match, and evaluation stops at the first mismatch.
        return fieldMatches(releaseNumber, tsRelease)
            && fieldMatches(transactionNumber, tsNum)
            && fieldMatches(senderId, senderIdValue);
    }

    /**
     * A null or literal "*" rule field matches any value. Otherwise the value is trimmed and a
     * null value becomes empty, but the rule field is not trimmed.
     */
    private boolean fieldMatches(String ruleField, String value) {
        if (ruleField == null || ruleField.equals("*")) return true;
        return ruleField.equalsIgnoreCase(value == null ? "" : value.trim());
    }
}
