/*
 * Mutable bean of string settings plus a key-to-MultiLanguageDTO map, extending BaseFieldInfo,
 * with no behaviour beyond what Lombok generates.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * The generated equals and hashCode ignore fields inherited from BaseFieldInfo.
 */
@Data
public class CalculationConfig extends BaseFieldInfo {
    private String newField;
    private String title;
    private Map<String, MultiLanguageDTO> language;
    private String valueType;
    private String calcType;
    private String fieldA;
    private String fieldB;
    /**
     * Lombok keeps the underscore in accessor names, giving getFieldA_type and setFieldA_type.
     */
    private String fieldA_type;
    private String fieldB_type;
    private String retain;
    private String showStyle;
    private String percent;
    /**
     * Values such as precision, lower and upper are stored as strings, so nothing here parses or
     * range-checks them.
     */
    private String precision;
    private String precisionType;
    private String formatA;
    private String formatB;
    private String suffix;
    private String lower;
    private String lowerType;
    private String lowerDataType;
    private String upper;
    private String upperType;
    private String upperDataType;
    private String value;
    private String valueDataType;
    private String decision;
    private String exceptionHandling;
}
