/*
 * Holds one module that is published on its own, whose string code getModule returns.
 */
package com.drarenor.athena.enums;

/**
 * Modules published on their own.
 */
public enum ModulePublishEnum {
    DATA_ENTRY("dataEntry");

    private final String module;

    ModulePublishEnum(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }
}
