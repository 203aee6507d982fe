package com.drarenor.athena.enums.workbench;

/**
 * The client a workbench portal or menu is made for.
 */
public enum ClientTypeEnum {
    PC("pc"),
    MOBILE("mobile");

    private final String val;

    ClientTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
