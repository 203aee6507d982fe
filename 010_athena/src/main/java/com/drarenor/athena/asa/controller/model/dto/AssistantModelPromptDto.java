/*
 * Input to modifyPrompt: project and model codes with the LLM mode and prompt.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class AssistantModelPromptDto {
    private String llmMode;
    private String llmPrompt;
    private String llmPromptId;
    private String modelCode;
    private String projectCode;
}
