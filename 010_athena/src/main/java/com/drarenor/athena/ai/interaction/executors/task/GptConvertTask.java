/*
 * A stage task that passes the run's whole context to the converter registered for its scene.
 */
package com.drarenor.athena.ai.interaction.executors.task;

import com.drarenor.athena.ai.interaction.GptTaskInvoker;
import com.drarenor.athena.ai.interaction.executors.GptContext;
import com.drarenor.athena.ai.interaction.executors.StageExecutor;
import com.drarenor.athena.config.AppContext;

/**
 * Hands the answers of a scene to the GptConverter of the scene.
 */
public class GptConvertTask implements GptTask {
    private final GptContext context;

    public GptConvertTask(GptContext context) {
        this.context = context;
    }

    @Override
    public void execute(StageExecutor stage) {
        // The converter is looked up on every execution through the GptTaskInvoker bean, keyed by
        // the request's scene key.
        AppContext.getBean(GptTaskInvoker.class).getConverter(context.getPo().getSceneKey()).convert(context);
    }
}
