/*
 * Describes one enumerated value of a metric field, with a description and per-language text.
 */
package com.drarenor.athena.agiledata.domain.metric;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class MetricFieldEnum {
    private String enumValue;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
}
