package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.control.ReplayControllerTask;
import com.navercorp.pinpoint.yittrace.task.reporter.command.CommandStatReporterList;
import com.navercorp.pinpoint.yittrace.task.reporter.task.TaskResultReporterList;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the command listeners by name, so that a command "NAME,args..." finds the listener that
 * turns it into tasks, and runs the commands a controller receives.
 */
public class TaskService {

    private final Map<String, CommandListener> commandListeners = new ConcurrentHashMap<>();
    private final AgentInfo agentInfo;
    private final CommandStatReporterList commandStatReporterList = new CommandStatReporterList();
    private final TaskResultReporterList taskResultReporterList = new TaskResultReporterList();
    private final ExecutorService controllerExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "replay-controller");
        thread.setDaemon(true);
        return thread;
    });

    public TaskService() {
        this(null);
    }

    public TaskService(AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    public void register(CommandListener commandListener) {
        Objects.requireNonNull(commandListener, "commandListener must no be null");
        commandListeners.put(commandListener.name(), commandListener);
    }

    public void deregister(CommandListener commandListener) {
        Objects.requireNonNull(commandListener, "commandListener must no be null");
        commandListeners.remove(commandListener.name(), commandListener);
    }

    /**
     * The listener of a command: the text before its first comma names it. Null when none is
     * registered under that name.
     */
    public CommandListener getCommandListener(String command) {
        final int splitIndex = command.indexOf(',');
        return commandListeners.get(splitIndex < 0 ? command : command.substring(0, splitIndex));
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public CommandStatReporterList getCommandStatReporterList() {
        return commandStatReporterList;
    }

    public TaskResultReporterList getTaskResultReporterList() {
        return taskResultReporterList;
    }

    /**
     * Runs a command received from a controller off the caller's thread.
     */
    public void runControllerTask(ReplayControllerTask task) {
        controllerExecutor.execute(task);
    }
}
