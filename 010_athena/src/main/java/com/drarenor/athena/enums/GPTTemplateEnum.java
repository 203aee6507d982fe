package com.drarenor.athena.enums;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The generation templates of the kafka-middle AI: type (sent by the front end) and the AI method that answers it.
 */
@Getter
@AllArgsConstructor
public enum GPTTemplateEnum {
    ASKING_FIELD_DEFAULT("askingFieldDefault", "askingField"),
    ASKING_FIELD_TRANSACTION("askingFieldTransaction", "askingFieldTransaction"),
    ASKING_FIELD_OCR_FORM("askingFieldOcrForm", "ocrForm"),
    ASKINGSQL("askingSql", "askingSql");

    private final String type;
    private final String method;

    public static GPTTemplateEnum getPrompt(String type) {
        return Arrays.stream(values()).filter(e -> e.type.equals(type)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown generation type " + type));
    }
}
