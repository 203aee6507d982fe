/*
 * Holds one command's id, name, text and creation time, plus the collaborators its tasks use: a
 * path data supplier, a status reporter and a task result reporter. These are fixed in the
 * constructor. The command type and the CompletableCounter are set later through setters and read
 * back as null until then. The counter keeps a reference back to its context, so the two are
 * linked both ways.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.yittrace.supplier.PathDataSupplier;

public class CommandContext implements CommandCreatedInfo {

    private final long id;
    private final String name;
    private final String command;
    private final PathDataSupplier pathDataSupplier;
    private final CommandStatReporter statusReporter;


    private final TaskResultReporter taskResultReporter;
    private final long createTime;
    /**
     * Set after construction through setCommandType; null until then.
     */
    private CommandType commandType;
    /**
     * Tracks this command's task progress; attached after construction through setCounter.
     */
    private CompletableCounter counter;

    public CommandContext(long id, String name, String command, PathDataSupplier pathDataSupplier, CommandStatReporter statusReporter, TaskResultReporter taskResultReporter) {
        this.id = id;
        this.name = name;
        this.command = command;
        this.pathDataSupplier = pathDataSupplier;
        this.statusReporter = statusReporter;
        this.taskResultReporter = taskResultReporter;
        // Wall-clock milliseconds taken once when the context is built; getCreateTime returns it.
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    public TaskResultReporter getTaskResultReporter() {
        return taskResultReporter;
    }

    public void setCounter(CompletableCounter counter) {
        this.counter = counter;
    }

    public CompletableCounter getCounter() {
        return counter;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCommand() {
        return command;
    }

    public PathDataSupplier getPathDataSupplier() {
        return pathDataSupplier;
    }

    public CommandStatReporter getStatusReporter() {
        return statusReporter;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public CommandType getCommandType() {
        return commandType;
    }
}
