package com.drarenor.athena.http.deploymentDevPlatform.dto;

import lombok.Data;

/**
 * The AI service's answer to a hooks question: the generated hooks and the text around them.
 */
@Data
public class AIHooksResDto {
    private String question;
    private String answer;
    private Object hooks;
}
