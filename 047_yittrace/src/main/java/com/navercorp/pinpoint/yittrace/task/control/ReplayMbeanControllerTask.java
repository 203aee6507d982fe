/*
 * Splits a command string to get its leading name, then hands the name, the full string, the
 * config source and the id to TaskService.runCommand. run() does not wait for the returned future.
 * A callback logs the outcome at warn level once it completes normally, including task counts when
 * the value is a CompleteResult.
 */
package com.navercorp.pinpoint.yittrace.task.control;

import com.navercorp.pinpoint.yittrace.config.ConfigContent;
import com.navercorp.pinpoint.yittrace.task.CompleteResult;
import com.navercorp.pinpoint.yittrace.task.TaskService;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayMbeanControllerTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayMbeanControllerTask.class);

    private final TaskService taskService;
    private final ConfigContent configContent;
    private final String command;

    /**
     * Travels with the command into runCommand and into every finish log line.
     */
    private final long id;


    public ReplayMbeanControllerTask(long id, TaskService taskService, ConfigContent configContent, String command) {
        this.id = id;
        this.taskService = Objects.requireNonNull(taskService, "taskService must no be null");
        this.configContent = Objects.requireNonNull(configContent, "configContent must no be null");
        // command must be non-null by the time run() is called, since run() calls indexOf on it.
        this.command = command;
    }

    @Override
    public void run() {
        // The name is the text before the first comma, or the whole string if there is none. For
        // example, "dump,a,b" gives "dump". The full original string is still passed on as well.
        final int splitIndex = this.command.indexOf(",");
        String commandName = null;
        if (splitIndex < 0) {
            commandName = this.command;
        } else {
            // 取出命令;
            commandName = this.command.substring(0, splitIndex);
        }
        final CompletableFuture completableFuture = taskService
                .runCommand(commandName, this.command, configContent, this.id);

        // thenAccept fires only on normal completion, so an exceptionally completed future logs
        // nothing here.
        completableFuture.thenAccept(o -> {
            if (o instanceof CompleteResult) {
                CompleteResult taskResult = (CompleteResult) o;
                LOGGER.warn(String.format("finish commandId(%s) command(%s) taskCount(%s) completeCount(%s)",
                        this.id, this.command, taskResult.getTaskCount(), taskResult.getCompleteCount()));

            } else {
                // Any other result value is logged through its toString.
                LOGGER.warn(String.format("finish commandId(%s) command(%s) msg:%s",
                        this.id, this.command, o.toString()));
            }
        });
    }
}
