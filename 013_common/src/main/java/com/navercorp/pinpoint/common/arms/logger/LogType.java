package com.navercorp.pinpoint.common.arms.logger;

/**
 * Log types with their string names.
 */
public enum LogType {
    LOGGER("logger"),
    RETURN("return"),
    THROW("throw");

    private String type;

    LogType(String type) {
        this.type = type;
    }

    /**
     * Returns the string name such as "throw". This differs from Enum.valueOf(String), which looks
     * a constant up by name.
     */
    public String valueOf() {
        return type;
    }
}
