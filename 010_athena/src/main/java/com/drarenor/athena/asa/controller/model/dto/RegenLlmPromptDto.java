/*
 * Input to regenLlmPrompt: the project and model codes it works on.
 */
package com.drarenor.athena.asa.controller.model.dto;

import lombok.Data;

@Data
public class RegenLlmPromptDto {
    private String modelCode;
    private String projectCode;
}
