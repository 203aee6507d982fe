package com.navercorp.pinpoint.common.replay;

/**
 * One unit of work of a command.
 */
public interface Task {

    void setContext(TaskContext context);

    void rejectedExecution(Throwable e);

    TaskResult run();
}
