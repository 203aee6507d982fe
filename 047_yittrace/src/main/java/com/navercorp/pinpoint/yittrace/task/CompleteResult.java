/*
 * Immutable pair of counts, tasks and completed tasks, that ReplayMbeanControllerTask logs when a
 * command's future yields one.
 */
package com.navercorp.pinpoint.yittrace.task;

public class CompleteResult {

    private final int taskCount;
    private final int completeCount;

    public CompleteResult(int taskCount, int completeCount) {
        this.taskCount = taskCount;
        this.completeCount = completeCount;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    @Override
    public String toString() {
        // Renders as, for example, TaskResult{taskCount=3, completeCount=2}.
        final StringBuilder sb = new StringBuilder("TaskResult{");
        sb.append("taskCount=").append(taskCount);
        sb.append(", completeCount=").append(completeCount);
        sb.append('}');
        return sb.toString();
    }
}
