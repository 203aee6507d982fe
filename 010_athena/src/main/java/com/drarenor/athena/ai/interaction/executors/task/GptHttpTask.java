package com.drarenor.athena.ai.interaction.executors.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.interaction.GptTaskInvoker;
import com.drarenor.athena.ai.interaction.GptTaskReq;
import com.drarenor.athena.ai.interaction.SceneTaskKey;
import com.drarenor.athena.ai.interaction.executors.GptTablePrompt;
import com.drarenor.athena.ai.interaction.executors.StageExecutor;
import com.drarenor.athena.config.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the AI one scene task and keeps the answer in the context under the task key; a splitting task then asks its
 * next tasks, each on its part of the answer (the whole answer when it names no part).
 */
public class GptHttpTask implements GptTask {
    private final GptTaskReq req;

    public GptHttpTask(GptTaskReq req) {
        this.req = req;
    }

    @Override
    public void execute(StageExecutor stage) throws Exception {
        String answer = AppContext.getBean(GptTaskInvoker.class).invoke(req);
        req.getContext().getKeyContentMap().put(req.getTaskKey(), answer);
        List<SceneTaskKey> next = req.getTaskKey().getNext();
        if (next.isEmpty()) {
            return;
        }
        JSONObject parts = JSON.isValidObject(answer) ? JSON.parseObject(answer) : new JSONObject();
        List<GptTask> tasks = new ArrayList<>();
        for (SceneTaskKey key : next) {
            GptTaskReq nextReq = new GptTaskReq();
            nextReq.setTaskKey(key);
            nextReq.setHiddenLog(req.getHiddenLog());
            nextReq.setContext(req.getContext());
            String part = parts.containsKey(key.name()) ? parts.getString(key.name()) : answer;
            nextReq.setPrompt(new GptTablePrompt(key.name(), req.getPrompt().getPlaceholders(), part));
            tasks.add(new GptHttpTask(nextReq));
        }
        stage.executeParallel(tasks);
    }
}
