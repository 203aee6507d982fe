package com.navercorp.pinpoint.common.arms.constants;

/**
 * RPC types that metrics and thread-pool monitors are kept under.
 */
public enum EnumRpcType {
    ELASTICSEARCH(72, "elasticsearch"),
    DRUID(73, "druid"),
    SCHEDULERX(74, "schedulerx");

    private final int code;
    private final String name;

    EnumRpcType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
