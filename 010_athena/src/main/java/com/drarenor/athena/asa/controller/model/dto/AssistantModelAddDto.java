/*
 * Input to addModel: assistant, language, LLM, name, integer model types, and the counts of none,
 * test, train and train-opt entries.
 */
package com.drarenor.athena.asa.controller.model.dto;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelAddDto {
    private String assistantCode;
    private String language;
    private String llmModel;
    private String modelName;
    private List<Integer> modelTypes;
    private Integer noneDataNum;
    private Integer testDataNum;
    private Integer trainDataNum;
    private Integer trainOptDataNum;
}
