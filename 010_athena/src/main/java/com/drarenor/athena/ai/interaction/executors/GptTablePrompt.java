package com.drarenor.athena.ai.interaction.executors;

import com.drarenor.athena.ai.interaction.GptPlaceholders;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a scene task asks: its group, the placeholder values and the text (the context's message when null).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GptTablePrompt {
    private String groupCode;
    private GptPlaceholders placeholders;
    private String content;
}
