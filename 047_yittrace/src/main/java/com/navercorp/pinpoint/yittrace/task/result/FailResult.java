/*
 * Holds a fixed report for a failed command, with the CommandContext as its command info and a
 * message, a throwable, or both.
 */
package com.navercorp.pinpoint.yittrace.task.result;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFailInfo;
import com.navercorp.pinpoint.yittrace.task.CommandContext;

public class FailResult implements FinishResult, CommandFailInfo {
    private final CommandContext command;
    private final String message;
    private final Throwable ex;

    /**
     * The two-argument constructors leave the other of message and ex null, so callers of
     * getMessage() and getEx() must handle null.
     */
    public FailResult(CommandContext command, String message) {
        this(command, message, null);
    }

    public FailResult(CommandContext command, Throwable ex) {
        this(command, null, ex);
    }

    public FailResult(CommandContext command, String message, Throwable ex) {
        this.command = command;
        this.message = message;
        this.ex = ex;
    }

    @Override
    public CommandCreatedInfo getCommandInfo() {
        return command;
    }

    @Override
    public Throwable getEx() {
        return ex;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
