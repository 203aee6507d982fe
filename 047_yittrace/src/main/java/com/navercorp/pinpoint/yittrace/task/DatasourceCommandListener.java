/*
 * Switches the replay data source in response to commands of the form
 * "<keyword>,<taskCommand>[,<info>]". Field 0 is not read here. taskIterator wraps each command in
 * one task. The task splits the command on commas and asks DatasourceInfoSupplierList for a
 * DatasourceInfo built from the second field and the optional third field. If it gets one, it
 * checks that info out on the ReplayDatasource. The static register method adds a listener to a
 * TaskService only when the data source is present and returns suppliers.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.modle.DatasourceInfoSupplierList;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

import java.util.Iterator;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 用于切换数据源
 */
public class DatasourceCommandListener implements CommandListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceCommandListener.class.getName());

    /**
     * These are field positions after splitting the command on commas. Index 1 selects the data
     * source entry, and index 2 is the optional extra value passed to the supplier list.
     */
    private static final int TASK_COMMAND_INDEX = 1;
    private static final int GROUP_NAME_COMMAND_INDEX = 2;


    private final ReplayDatasource replayDatasource;

    private final DatasourceInfoSupplierList datasourceInfoSupplierList;

    public DatasourceCommandListener(ReplayDatasource replayDatasource) {
        this.replayDatasource = Objects.requireNonNull(replayDatasource, "replayDatasource must no be null");
        // The supplier list is built once, from the suppliers the data source returns at
        // construction.
        datasourceInfoSupplierList = new DatasourceInfoSupplierList(replayDatasource.getDatasourceInfoSuppliers());
    }

    @Override
    public String name() {
        return "REPLAY_DATASOURCE_COMMAND";
    }

    @Override
    public CommandType commandType() {
        return CommandType.DATASOURCE_COMMAND;
    }

    @Override
    public Iterator<Task> taskIterator(String command) {
        // Each command yields exactly one new task that carries its own command text.
        return CommandListener.singleTaskIterator(new DatasourceCommandTask(command));
    }

    /**
     * 注册
     *
     * @param taskService       taskService
     * @param replayDatasource  ReplayDatasource
     */
    public static void registerReplayDatasourceCommand(TaskService taskService, ReplayDatasource replayDatasource) {
        Objects.requireNonNull(taskService, "taskService must no be null");
        // A null data source or an empty supplier list logs a warning and registers nothing.
        if (replayDatasource == null || CollectionUtils.isEmpty(replayDatasource.getDatasourceInfoSuppliers())) {
            LOGGER.warn("register ReplayDatasourceCommand fail : ReplayDatasource is " + (replayDatasource == null ? "null" : "not replayDatasource.getDatasourceInfoSuppliers() is empty"));
            return;
        }


        DatasourceCommandListener datasourceCommandListener = new DatasourceCommandListener(replayDatasource);

        taskService.register(datasourceCommandListener);
    }

    /**
     * An inner class, so each task uses the enclosing listener's data source and supplier list.
     */
    class DatasourceCommandTask implements Task {
        private final String command;


        public DatasourceCommandTask(String command) {
            this.command = Objects.requireNonNull(command, "command must no be null");
        }

        @Override
        public void setContext(TaskContext context) {
            // ignore
        }

        @Override
        public void rejectedExecution(Throwable e) {
            LOGGER.error("run ReplayFilterTask error ", e);
        }

        @Override
        public TaskResult run() {
            // String.split drops trailing empty strings. For example, "X,dev," yields two fields,
            // so info below stays null.
            String[] commands = command.split(",");

            // This check runs before commands[1] is read. If it fails, a format-failure result
            // built from indexErrorFormat is returned.
            if (!CommandConstants.indexAvailable(commands, TASK_COMMAND_INDEX)) {
                return TaskResultUtils.newCommandFormatFail(CommandConstants.indexErrorFormat(command, TASK_COMMAND_INDEX));
            }

            String taskCommand = commands[TASK_COMMAND_INDEX];
            String info = null;
            if (CommandConstants.indexAvailable(commands, GROUP_NAME_COMMAND_INDEX)) {
                info = commands[GROUP_NAME_COMMAND_INDEX];
            }

            // A null result means the supplier list produced nothing for this input. In that case
            // a format failure naming the task command and the full command is returned.
            DatasourceInfo datasourceInfo = datasourceInfoSupplierList.create(taskCommand, info);
            if (datasourceInfo != null) {
                // The data source is switched before the success result is built.
                replayDatasource.checkout(datasourceInfo);
                return TaskResult.newNormalResult(String.format("to data %s source succeed", datasourceInfo.toString()));
            }
            return TaskResultUtils.newCommandFormatFail(String.format("can not found taskCommand(%s) command(%s) for datasource command", taskCommand, command));
        }
    }


}
