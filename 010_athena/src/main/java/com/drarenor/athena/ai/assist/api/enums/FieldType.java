package com.drarenor.athena.ai.assist.api.enums;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The level type of an API field: M the main model, then by level number a collection (D, SD, FOUR_D ...) and the
 * fields under it (MF, DF, SDF, FOUR_DF ...).
 */
@Getter
@AllArgsConstructor
public enum FieldType {
    M(0, "M"),
    MF(1, "MF"),
    D(2, "D"),
    DF(3, "DF"),
    SD(4, "SD"),
    SDF(5, "SDF"),
    FOUR_D(6, "FOUR_D"),
    FOUR_DF(7, "FOUR_DF"),
    FIVE_D(8, "FIVE_D"),
    FIVE_DF(9, "FIVE_DF"),
    SIX_D(10, "SIX_D"),
    SIX_DF(11, "SIX_DF"),
    SEVEN_D(12, "SEVEN_D");

    private final int number;
    private final String value;

    public static String getValueByNumber(Integer number) {
        return Arrays.stream(values()).filter(t -> number != null && t.number == number).map(FieldType::getValue).findFirst().orElse(null);
    }
}
