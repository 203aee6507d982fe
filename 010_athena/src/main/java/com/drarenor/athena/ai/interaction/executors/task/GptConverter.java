package com.drarenor.athena.ai.interaction.executors.task;

import com.drarenor.athena.ai.interaction.SceneKey;
import com.drarenor.athena.ai.interaction.executors.GptContext;

/**
 * Turns the answers of a scene's tasks into application data.
 */
public interface GptConverter {
    SceneKey mode();

    void convert(GptContext gptContext);

    /**
     * What the chat shows for the conversion of the text.
     */
    String message(String text);
}
