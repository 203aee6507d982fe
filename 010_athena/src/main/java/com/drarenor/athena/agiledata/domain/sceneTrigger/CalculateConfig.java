/*
 * Holds a flat set of string settings and a key-to-MultiLanguageDTO map on top of MeasureConfig,
 * with Lombok generating accessors, equals, hashCode and toString.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger;

import com.drarenor.athena.agiledata.domain.dataFlow.MeasureConfig;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

/**
 * The generated equals and hashCode compare only the fields declared here, not inherited ones.
 */
@Data
public class CalculateConfig extends MeasureConfig {
    private String newField;
    private String title;
    private Map<String, MultiLanguageDTO> language;
    private String valueType;
    private String calcType;
    private String fieldA;
    private String fieldB;
    private String showStyle;
    private String precision;
    private String precisionType;
    private String formatA;
    private String suffix;
}
