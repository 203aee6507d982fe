/*
 * One source of a sub-approval condition drop-down: column and its suffix, field, variable type,
 * window key and per-language texts.
 */
package com.drarenor.athena.mongodb.domain.process;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.Data;

@Data
public class SourceSubApproveConditionDropDownConfig {
    private String column;
    private String columnSuffix;
    private String field;
    private Map<String, MultiLanguageDTO> lang;
    private String openWindowKey;
    private String variableType;
}
