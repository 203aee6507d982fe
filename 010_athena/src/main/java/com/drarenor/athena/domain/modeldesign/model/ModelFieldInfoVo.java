/*
 * Holds a model's code, comment, language texts and variable code, with its field tree as
 * ModelFieIdInfo entries.
 */
package com.drarenor.athena.domain.modeldesign.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ModelFieldInfoVo {
    private String comment;
    private Map<String,Map<String,String>> lang;
    private String modelCode;
    private List<ModelFieIdInfo> modelFileInfos;
    private String variableCode;
}
