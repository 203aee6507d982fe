package com.drarenor.athena.asa.constant;

/**
 * Kinds of assistant scene.
 */
public enum SceneType {
    BUSINESS("business"),
    DATA("data"),
    KNOWLEDGE("knowledge");

    private final String type;

    SceneType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
