/*
 * Turns command bytes from ZooKeeper into replay tasks. Each command is parsed as JSON into a
 * Command and run through the task service as a ReplayControllerTask. Every task shares the one
 * command reporter built in the constructor but gets a new task-result reporter of its own.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.replay;

import com.navercorp.pinpoint.yittrace.supplier.PathDataSupplier;
import com.navercorp.pinpoint.yittrace.task.TaskService;
import com.navercorp.pinpoint.yittrace.task.control.ReplayControllerTask;
import com.navercorp.pinpoint.yittrace.task.control.zk.ZookeeperCommandListener;
import com.navercorp.pinpoint.yittrace.task.control.zk.ZookeeperController;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.Command;
import com.navercorp.pinpoint.yittrace.task.reporter.CommandStatReporter;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayZookeeperTaskController implements ZookeeperCommandListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayZookeeperTaskController.class);

    private final TaskService taskService;
    private final PathDataSupplier pathDataSupplier;

    private final ZookeeperController zookeeperController;
    private final CommandStatReporter reporter;

    public ReplayZookeeperTaskController(TaskService taskService, PathDataSupplier pathDataSupplier, ZookeeperController zookeeperController) {
        this.taskService = Objects.requireNonNull(taskService, "taskService must no be null");
        this.pathDataSupplier = Objects.requireNonNull(pathDataSupplier, "pathDataSupplier must no be null");
        this.zookeeperController = Objects.requireNonNull(zookeeperController, "zookeeperController must no be null");
        // Built once, so every command's progress is written through the same controller and agent
        // info.
        this.reporter = new ReplayZookeeperCommandReporter(zookeeperController, taskService.getCommandStatReporterList(), taskService.getAgentInfo());
    }


    @Override
    public void runCommand(byte[] command) {

        // Unreadable command bytes are logged and dropped, and no stage is reported for them.
        Command commandObj = null;
        try {
            commandObj = ReplayZookeeperSerializer.readCommand(command);
        } catch (IOException e) {
            LOGGER.error("read Command Obj error" , e);
            return;
        }


        // A new result reporter per task keeps each task's last failure message apart from other
        // commands.
        ReplayControllerTask mBeanControllerTask =
                new ReplayControllerTask(commandObj.getId(), this.taskService, this.pathDataSupplier, commandObj.getCommand(),
                        this.reporter, new ReplayZookeeperTaskResultReporter(this.taskService.getTaskResultReporterList()));
        this.taskService.runControllerTask(mBeanControllerTask);
    }

    @Override
    public String getName() {
        return "Replay Zookeeper Task Listener";
    }
}
