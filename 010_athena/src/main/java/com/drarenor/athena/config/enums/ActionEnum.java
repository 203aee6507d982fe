package com.drarenor.athena.config.enums;

import java.util.Arrays;

/**
 * Kinds of action metadata: the label stored on an action, its display name and the bean that
 * handles it.
 */
public enum ActionEnum {
    ESP("EspAction", "ESP", "actionServiceImpl"),
    START_SERVICE_COMPOSER("StartServiceComposerAction", "服务编排", "actionServiceImpl"),
    TM("TM", "任务", "actionServiceImpl");

    private final String label;
    private final String name;
    private final String service;

    ActionEnum(String label, String name, String service) {
        this.label = label;
        this.name = name;
        this.service = service;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getService() {
        return service;
    }

    /**
     * The kind for a label, ESP for a label not listed.
     */
    public static ActionEnum getActionByLabel(String label) {
        return Arrays.stream(values()).filter(a -> a.label.equals(label)).findFirst().orElse(ESP);
    }
}
