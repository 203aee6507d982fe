/*
 * The single inference task kind, M2CONF, whose getType gives "m2conf".
 */
package com.drarenor.athena.asa.constant;

/**
 * Kinds of inference task.
 */
public enum InferenceTaskType {
    M2CONF("m2conf");

    private final String type;

    InferenceTaskType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
