/*
 * Synonym entry kinds, each paired with the lowercase string that getType returns.
 */
package com.drarenor.athena.asa.constant;

/**
 * Kinds of synonym entries.
 */
public enum SynonymType {
    SYNONYM("synonym"),
    KEYWORD("keyword");

    private final String type;

    SynonymType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
