/*
 * Turns one controller command into tasks on the thread that calls run(), and keeps a
 * CompletableCounter shared with the command's CommandContext in step with every task it runs. The
 * command's finish report comes from the counter's future once the task count is known. The two
 * early exits, an unknown command name and a listener that throws while making tasks, report
 * finish with a FailResult at once and start no task.
 */
package com.navercorp.pinpoint.yittrace.task.control;

import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.context.ReplayTaskContext;
import com.navercorp.pinpoint.yittrace.supplier.PathDataSupplier;
import com.navercorp.pinpoint.yittrace.task.CommandContext;
import com.navercorp.pinpoint.yittrace.task.CompletableCounter;
import com.navercorp.pinpoint.yittrace.task.TaskService;
import com.navercorp.pinpoint.yittrace.task.reporter.CommandStatReporter;
import com.navercorp.pinpoint.yittrace.task.reporter.TaskResultReporter;
import com.navercorp.pinpoint.yittrace.task.result.FailResult;
import com.navercorp.pinpoint.yittrace.util.TaskMsgCodeUrilts;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * One command received from a controller. run() finds the listener named by the text before the
 * first comma, makes the command's tasks and runs them one after another, reporting: start
 * creating, created(n), each task's start and finish, then the command's finish. A command
 * nobody listens to, or whose tasks cannot be made, fails as a whole.
 */
public class ReplayControllerTask implements Runnable {

    private final long id;
    private final TaskService taskService;
    private final PathDataSupplier pathDataSupplier;
    /**
     * The full command text: only the part before the first comma names the listener, while the
     * whole text, arguments included, goes to the listener to build the tasks.
     */
    private final String command;
    private final CommandStatReporter commandStatReporter;
    private final TaskResultReporter taskResultReporter;

    public ReplayControllerTask(long id, TaskService taskService, PathDataSupplier pathDataSupplier, String command,
                                CommandStatReporter commandStatReporter, TaskResultReporter taskResultReporter) {
        this.id = id;
        this.taskService = Objects.requireNonNull(taskService, "taskService must no be null");
        // Not null-checked like the other arguments, so it can be null here; it is handed
        // unchanged to the CommandContext.
        this.pathDataSupplier = pathDataSupplier;
        this.command = Objects.requireNonNull(command, "command must no be null");
        this.commandStatReporter = Objects.requireNonNull(commandStatReporter, "commandStatReporter must no be null");
        this.taskResultReporter = Objects.requireNonNull(taskResultReporter, "taskResultReporter must no be null");
    }

    @Override
    public void run() {
        // Same split as TaskService.getCommandListener, so the reported name is the one looked up:
        // "REDIS,get,k1" gives "REDIS", and "PING" with no comma gives "PING".
        final int splitIndex = command.indexOf(',');
        final String commandName = splitIndex < 0 ? command : command.substring(0, splitIndex);
        final CommandContext context = new CommandContext(id, commandName, command, pathDataSupplier, commandStatReporter, taskResultReporter);
        // The counter is built from the context and then given to it, so from here on each refers
        // to the other.
        final CompletableCounter counter = new CompletableCounter(context);
        context.setCounter(counter);

        final CommandListener listener = taskService.getCommandListener(command);
        // The command type is set before startCreateTasks so the start report carries it; for an
        // unknown command it stays at the CommandContext's own value.
        if (listener != null) {
            context.setCommandType(listener.commandType());
        }
        // Reported even when no listener exists, so an unknown command still shows a start
        // followed by a finish.
        commandStatReporter.startCreateTasks(context);
        if (listener == null) {
            commandStatReporter.finish(new FailResult(context, "can not found command listener: " + commandName));
            return;
        }

        // All tasks are drawn from the iterator before any runs: the count is then known for
        // createdTasks, and an error while iterating fails the whole command before any task
        // starts. Only RuntimeException is caught; an Error propagates out of run().
        final List<Task> tasks = new ArrayList<>();
        try {
            Iterator<Task> iterator = listener.taskIterator(command);
            while (iterator.hasNext()) {
                tasks.add(iterator.next());
            }
        } catch (RuntimeException e) {
            commandStatReporter.finish(new FailResult(context, "create tasks error", e));
            return;
        }
        // The count may be zero when the listener yields no tasks.
        commandStatReporter.createdTasks(context, tasks.size());

        for (int i = 0; i < tasks.size(); i++) {
            // Task ids are 1-based: index 0 runs as task 1. Tasks run one at a time, each
            // finishing before the next starts.
            runTask(new ReplayTaskContext(i + 1, context), tasks.get(i), counter);
        }
        // The finish report is sent with whatever result the counter's future gives for
        // tasks.size() expected completions.
        counter.future(tasks.size()).thenAccept(result -> commandStatReporter.finish(result));
    }

    /**
     * The context is set before run() so the task can report through it. For 3 tasks where the
     * second throws, the counter sees 3 started, 1 fail and 3 complete, and the remaining tasks
     * still run. The completion is counted last, after the task's finish report.
     */
    private void runTask(ReplayTaskContext taskContext, Task task, CompletableCounter counter) {
        task.setContext(taskContext);
        counter.incStartedRun();
        taskResultReporter.startTask(taskContext);
        TaskResult result;
        try {
            result = task.run();
        } catch (RuntimeException e) {
            result = TaskResultUtils.newCommandRunFail("run task error", e);
        }
        if (TaskMsgCodeUrilts.isError(result)) {
            counter.incFail();
        }
        taskResultReporter.finish(taskContext, result);
        counter.incComplete();
    }
}
