package com.drarenor.athena.agiledata.enums;

/**
 * Steps of an automatic release: S created, S0 test publish, S1 test switch, S2 production publish, S3 production switch.
 */
public enum AutoSwitchStepEnum {
    S("S"),
    S0("S0"),
    S1("S1"),
    S2("S2"),
    S3("S3");

    private final String code;

    AutoSwitchStepEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
