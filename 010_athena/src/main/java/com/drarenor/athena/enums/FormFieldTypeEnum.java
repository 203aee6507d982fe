/*
 * Has three constants, each holding a lowercase value ("string", "number", "date") that getValue
 * returns and that differs in case from name().
 */
package com.drarenor.athena.enums;

/**
 * Value types of form fields.
 */
public enum FormFieldTypeEnum {
    STRING("string"),
    NUMBER("number"),
    DATE("date");

    private final String value;

    FormFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
