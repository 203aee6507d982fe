package com.drarenor.athena.agiledata.enums;

/**
 * State of an automatic release task or one of its stages.
 */
public enum SwitchExecuteStatus {
    ON_EXECUTE("onExecute"),
    EXECUTE("execute"),
    SUCCESS("success"),
    FAILED("failed");

    private final String code;

    SwitchExecuteStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
