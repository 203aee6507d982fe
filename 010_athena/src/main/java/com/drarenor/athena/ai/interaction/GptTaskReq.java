package com.drarenor.athena.ai.interaction;

import com.drarenor.athena.ai.interaction.executors.GptContext;
import com.drarenor.athena.ai.interaction.executors.GptTablePrompt;

import lombok.Data;

/**
 * A scene task to ask the AI: which task, in which context, with what prompt, and whether its messages are hidden
 * in the chat.
 */
@Data
public class GptTaskReq {
    private SceneTaskKey taskKey;
    private Boolean hiddenLog;
    private GptContext context;
    private GptTablePrompt prompt;
}
