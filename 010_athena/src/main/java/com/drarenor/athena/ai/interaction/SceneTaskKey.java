package com.drarenor.athena.ai.interaction;

import java.util.List;

/**
 * The AI tasks of the scenes (the name is the key of the task's gptKnowledgeMap prompt). A task with next tasks
 * splits the text: its answer is a JSON object giving each next task its part of the text by the task's name.
 */
public enum SceneTaskKey {
    basedata_logic_LLM1,
    basedata_component,
    basedata_operate,
    basedata_ctrl,
    basedata_split(basedata_logic_LLM1, basedata_component, basedata_operate, basedata_ctrl);

    private final List<SceneTaskKey> next;

    SceneTaskKey(SceneTaskKey... next) {
        this.next = List.of(next);
    }

    public List<SceneTaskKey> getNext() {
        return next;
    }
}
