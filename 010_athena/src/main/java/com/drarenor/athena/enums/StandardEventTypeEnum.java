/*
 * Lists the standard events of a model, each with its event-type suffix, display name and
 * category, which the getters expose.
 */
package com.drarenor.athena.enums;

/**
 * Events every model raises: eventType is the last part of the event id, category "common" for
 * all models.
 */
public enum StandardEventTypeEnum {
    /**
     * Create, update and delete carry category common. The validity pair carries validity, and the
     * audit-complete and abolished pair carries audit.
     */
    CREATE("create", "新增", "common"),
    UPDATE("update", "修改", "common"),
    DELETE("delete", "删除", "common"),
    DATA_VALID("dataValid", "生效", "validity"),
    DATA_INVALID("dataInvalid", "失效", "validity"),
    AUDIT_COMPLETE("auditComplete", "审核完成", "audit"),
    ABOLISHED("abolished", "作废", "audit");

    private final String eventType;
    private final String eventName;
    private final String category;

    StandardEventTypeEnum(String eventType, String eventName, String category) {
        this.eventType = eventType;
        this.eventName = eventName;
        this.category = category;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventName() {
        return eventName;
    }

    public String getCategory() {
        return category;
    }
}
