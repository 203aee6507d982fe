package com.drarenor.athena.ai.interaction.executors.task;

import com.drarenor.athena.ai.interaction.executors.StageExecutor;

/**
 * A step of a stage; it may run further tasks through the stage.
 */
public interface GptTask {
    void execute(StageExecutor stage) throws Exception;
}
