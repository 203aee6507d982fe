package com.drarenor.athena.asa.constant;

/**
 * Kinds of assistant scene, stored as the scene's integer type.
 */
public enum SceneType {
    BUSINESS(1),
    DATA(2),
    KNOWLEDGE(3);

    private final Integer type;

    SceneType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
