/*
 * Input to evalModel: project and model codes, LLM mode, model and prompt, a re-evaluate flag, and
 * NG and train-opt entries.
 */
package com.drarenor.athena.asa.controller.model.dto;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelEvalDto {
    private String llmMode;
    private String llmModel;
    private String llmPrompt;
    private String llmPromptId;
    private String modelCode;
    private List<NgCorpus> ngCorpuses;
    private String projectCode;
    private Boolean reEval;
    private List<TrainOptCorpus> trainOptCorpus;
}
