package com.drarenor.athena.asa.constant;

/**
 * Kinds of assistant corpus entries.
 */
public enum CorpusType {
    TRAIN("train"),
    TRAIN_OPT("trainOpt"),
    TEST("test"),
    EXAMPLE("example"),
    NG("ng"),
    NONE("none");

    private final String type;

    CorpusType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
