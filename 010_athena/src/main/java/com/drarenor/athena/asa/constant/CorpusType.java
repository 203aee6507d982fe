package com.drarenor.athena.asa.constant;

/**
 * Kinds of assistant corpus entries, stored as the corpus's corpusType / originalType number.
 */
public enum CorpusType {
    TRAIN(1),
    TRAIN_OPT(2),
    TEST(3),
    EXAMPLE(4),
    NG(5),
    NONE(6);

    private final Integer type;

    CorpusType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
