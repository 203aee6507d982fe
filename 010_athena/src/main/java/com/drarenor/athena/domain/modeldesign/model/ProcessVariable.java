/*
 * A process variable's name, type and rule, with per-language texts.
 */
package com.drarenor.athena.domain.modeldesign.model;

import java.util.Map;

import lombok.Data;

@Data
public class ProcessVariable {
    private Map<String,Map<String,String>> lang;
    private String variableName;
    private String variableRule;
    private String variableType;
}
