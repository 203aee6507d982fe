package com.drarenor.athena.asa.constant;

/**
 * Model a corpus entry trains.
 */
public enum CorpusModelType {
    ALL,
    NLU,
    LLM,
    model_1,
    model_2;
}
