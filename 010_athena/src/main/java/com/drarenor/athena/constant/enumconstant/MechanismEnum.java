/*
 * Groups two nested enums of mechanism settings. Each constant carries a code string returned by
 * getCode.
 */
package com.drarenor.athena.constant.enumconstant;

/**
 * Enumerations of mechanisms: where a mechanism's target comes from, and component kinds.
 */
public class MechanismEnum {

    /**
     * Where a mechanism's target comes from. DATA_ENTRY_SOURCE's code is the camel-case dataEntry.
     */
    public enum TargetSourceType {
        TASK_SOURCE("task"), PROJECT_SOURCE("project"), DATA_ENTRY_SOURCE("dataEntry");

        private final String code;

        TargetSourceType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Kinds of mechanism component, coded open and selector.
     */
    public enum ComponentType {
        OPEN("open"), SELECTOR("selector");

        private final String code;

        ComponentType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
