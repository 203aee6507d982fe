/*
 * Result of regenLlmPrompt: the LLM prompt text and its id.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class RegenLlmPromptVo {
    private String llmPrompt;
    private String llmPromptId;
}
