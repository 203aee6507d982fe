/*
 * Carries the input for training an assistant model: bean validation requires non-blank project
 * and model codes, while the LLM prompt, mode and model settings, the source and both corpus lists
 * are optional. Lombok's @Data generates the accessors that convert relies on. The static convert
 * builds a training request from an evaluation request.
 */
package com.drarenor.athena.asa.controller.model.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

@Data
public class AssistantModelTrainDto {

    /**
     * 项目代码
     */
    @NotBlank(message = "projectCode不能为空")
    private String projectCode;
    /**
     * 模型代码
     */
    @NotBlank(message = "modelCode不能为空")
    private String modelCode;
    /**
     * LLM提示ID
     */
    private String llmPromptId;

    /**
     * LLM提示
     */
    private String llmPrompt;

    /**
     * LLM模式
     */
    private String llmMode;

    /**
     * 使用的大模型代码
     */
    private String llmModel;

    /**
     * 操作来源
     */
    private String from;

    /**
     * 训练词条列表
     */
    private List<TrainOptCorpus> trainOptCorpus;

    /**
     * ngCorpus列表
     */
    private List<NgCorpus> ngCorpuses;

    /**
     * Copies both codes, the four LLM settings and both corpus lists through the generated
     * setters, leaving from null. It performs no validation, so blank codes pass through
     * unchecked. A null dto throws NullPointerException at the first getter call.
     */
    public static AssistantModelTrainDto convert(AssistantModelEvalDto dto){
        AssistantModelTrainDto assistantModelTrainDto = new AssistantModelTrainDto();
        assistantModelTrainDto.setModelCode(dto.getModelCode());
        assistantModelTrainDto.setProjectCode(dto.getProjectCode());
        assistantModelTrainDto.setLlmPromptId(dto.getLlmPromptId());
        assistantModelTrainDto.setLlmPrompt(dto.getLlmPrompt());
        assistantModelTrainDto.setLlmMode(dto.getLlmMode());
        assistantModelTrainDto.setLlmModel(dto.getLlmModel());
        assistantModelTrainDto.setTrainOptCorpus(dto.getTrainOptCorpus());
        assistantModelTrainDto.setNgCorpuses(dto.getNgCorpuses());
        return assistantModelTrainDto;
    }
}
