/*
 * Answers "print_txid_spanid_meta" commands by looking up the replay data for a txId and spanId
 * and returning its metadata as JSON. The static register method builds an instance around a
 * ReplayDatasource and registers its inner listener with a TaskService. The listener creates one
 * task per command, and the task splits the command on commas and dispatches on the second field
 * to printApiMeta. Any exception raised during dispatch becomes a run-failure result instead of
 * being thrown. main runs only the parse and dispatch steps on a fixed sample and never queries a
 * data source.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

import java.util.Iterator;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayDataInfoCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayDataInfoCommand.class.getName());

    private static final int TASK_COMMAND_INDEX = 1;
    private static final int TXID_COMMAND_INDEX = 2;
    private static final int SPANID_COMMAND_INDEX = 3;

    /**
     * Evaluates to 3, the highest index printApiMeta reads, so a single bounds check covers both
     * txId and spanId. Because it takes the maximum, it stays correct if the indexes are
     * renumbered.
     */
    private static final int PRINT_COMMAND_MAX_INDEX = Math.max(Math.max(TASK_COMMAND_INDEX, TXID_COMMAND_INDEX), SPANID_COMMAND_INDEX);

    private final ReplayDatasource replayDatasource;

    /**
     * One listener per instance, created with it. It is an inner class, so the tasks it makes
     * reach this instance's replayDatasource.
     */
    private final ReplayDataInfoCommandListener replayDataInfoCommandListener = new ReplayDataInfoCommandListener();

    class ReplayDataInfoCommandListener implements CommandListener {

        @Override
        public String name() {
            return "REPLAY_DATA_INFO_COMMAND";
        }

        @Override
        public CommandType commandType() {
            return CommandType.PRINT_RECORD_DATA_INFO_COMMAND;
        }

        @Override
        public Iterator<Task> taskIterator(String command) {
            return CommandListener.singleTaskIterator(new ReplayDataInfoTask(command));
        }
    }


    /**
     * An inner class, so run can call the enclosing instance's printApiMeta.
     */
    class ReplayDataInfoTask implements Task {
        private final String command;

        public ReplayDataInfoTask(String command) {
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
            try {
                String[] commands = command.split(",");

                if (!CommandConstants.indexAvailable(commands, TASK_COMMAND_INDEX)) {
                    return TaskResultUtils.newCommandFormatFail(CommandConstants.indexErrorFormat(command, TASK_COMMAND_INDEX));
                }

                String taskCommand = commands[TASK_COMMAND_INDEX];
                // Only one subcommand is recognised. Any other value yields a format failure that
                // quotes the whole command.
                switch (taskCommand) {
                    case "print_txid_spanid_meta":
                        return printApiMeta(command, commands);

                    default:
                        return TaskResultUtils.newCommandFormatFail("can not found command: " + command);
                }

            } catch (Exception e) {
                // Also catches exceptions thrown inside printApiMeta, including those from the
                // data source lookup.
                return TaskResultUtils.newCommandRunFail(String.format("run command(%s) error ", command), e);
            }
        }


    }

    public ReplayDataInfoCommand(ReplayDatasource replayDatasource) {
        // A null data source throws here. Since registerReplayDataInfoCommand constructs the
        // instance first, nothing is registered in that case.
        this.replayDatasource = Objects.requireNonNull(replayDatasource, "replayDatasource must no be null");
    }


    public static void registerReplayDataInfoCommand(TaskService taskService, ReplayDatasource replayDatasource) {
        Objects.requireNonNull(taskService, "taskService must no be null");
        ReplayDataInfoCommand replayDataInfoCommand = new ReplayDataInfoCommand(replayDatasource);

        taskService.register(replayDataInfoCommand.getReplayDataInfoCommandListener());
    }


    public ReplayDataInfoCommandListener getReplayDataInfoCommandListener() {
        return replayDataInfoCommandListener;
    }


    // REPLAY_DATA_INFO_COMMAND,print_txid_spanid_meta,<txId>,<spanId>
    public TaskResult printApiMeta(String command, String[] commands) {
        // Example: "REPLAY_DATA_INFO_COMMAND,print_txid_spanid_meta,abc" has three fields with no
        // index 3, so it gets a format failure.
        if (!CommandConstants.indexAvailable(commands, PRINT_COMMAND_MAX_INDEX)) {
            return TaskResultUtils.newCommandFormatFail(CommandConstants.indexErrorFormat(command, PRINT_COMMAND_MAX_INDEX));
        }
        String txId = commands[TXID_COMMAND_INDEX];
        long spanId = 0;
        try {
            // Long.valueOf accepts an optional sign. Non-numeric or out-of-range text returns a
            // format failure that quotes the bad value and carries the parse exception.
            spanId = Long.valueOf(commands[SPANID_COMMAND_INDEX]);
        } catch (Exception e) {
            return TaskResultUtils.newCommandFormatFail(String.format("Long.valueOf(messages[%s]=%s) error", SPANID_COMMAND_INDEX, commands[SPANID_COMMAND_INDEX]), e);
        }

        ReplayData replayData = replayDatasource.getReplayData(txId, spanId);
        // No data for this txId and spanId is reported as a datasource-empty failure rather than a
        // format error.
        if (replayData == null) {
            return TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_DATASOURCE_EMPTY_EXCEPTION, String.format("can not found replay data for(%s, %s)", txId, spanId));
        }

        // The metadata JSON is embedded in the message text of the normal result.
        return TaskResult.newNormalResult(String.format("all trace(%s, %s) meta is: %s", txId, spanId, replayData.allMetaJson()));
    }


    /**
     * Runs the same split and switch as ReplayDataInfoTask.run on a hard-coded command. It prints
     * a marker line for the known subcommand and logs anything else.
     */
    public static void main(String[] args) {
        String command = "REPLAY_DATA_INFO_COMMAND,print_txid_spanid_meta,7c4c94974f-s5m7w-am-serv^1568969348226^2,4615031680076474565";
        try {
            String[] commands = command.split(",");

            if (!CommandConstants.indexAvailable(commands, TASK_COMMAND_INDEX)) {
                LOGGER.error(CommandConstants.indexErrorFormat(command, TASK_COMMAND_INDEX));
                return;
            }

            String taskCommand = commands[TASK_COMMAND_INDEX];
            switch (taskCommand) {
                case "print_txid_spanid_meta":
                    System.out.println("yes =============");
                    return;

                default:
                    LOGGER.error("can not found command: " + command);
                    return;
            }
        } catch (Exception e) {
            LOGGER.error("run command({}) error ", command, e);
        }
    }


}
