package com.drarenor.athena.constant.modelDriven;

/**
 * Preset buttons of a data-entry page (names are keys of the button title preset).
 */
public enum ButtonEnum {
    SAVE("save"),
    DELETE("delete"),
    VALID("valid"),
    INVALID("invalid"),
    SEND_AUDIT("sendAudit"),
    CANCEL_AUDIT("cancelAudit");

    private final String buttonName;

    ButtonEnum(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getButtonName() {
        return buttonName;
    }
}
