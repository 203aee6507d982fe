package com.drarenor.athena.dto.ai;

import java.util.List;

import lombok.Data;

/**
 * A field generation request: the table description, earlier messages and the model type.
 */
@Data
public class WordPromptAIRequest {
    private String content;
    private List<ChatGPTPromptDTO> historyPrompts;
    private String modelType;
}
