/*
 * Model kinds of an assistant project, each paired with the lowercase string getType returns.
 */
package com.drarenor.athena.asa.constant;

/**
 * Models an assistant project uses.
 */
public enum ModelType {
    NLU("nlu"),
    LLM("llm"),
    ES("es");

    private final String type;

    ModelType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
