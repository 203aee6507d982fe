/*
 * Publishes the progress of a replay command to ZooKeeper and forwards each event to the task
 * service's reporter list. Each stage first calls the list, then builds a CommandInfo for the
 * stage, stamps it with the agent id and start time, serializes it to JSON and writes it through
 * the controller under the command's id. A later stage therefore overwrites the state written by
 * an earlier one.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.replay;

import com.fasterxml.jackson.yittrace.core.JsonProcessingException;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfoUtils;
import com.navercorp.pinpoint.yittrace.modle.report.CommandStat;
import com.navercorp.pinpoint.yittrace.task.CommandContext;
import com.navercorp.pinpoint.yittrace.task.control.zk.ZookeeperController;
import com.navercorp.pinpoint.yittrace.task.reporter.CommandStatReporter;
import com.navercorp.pinpoint.yittrace.task.reporter.command.CommandStatReporterList;
import com.navercorp.pinpoint.yittrace.task.result.CompleteResult;
import com.navercorp.pinpoint.yittrace.task.result.FailResult;
import com.navercorp.pinpoint.yittrace.task.result.FinishResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayZookeeperCommandReporter implements CommandStatReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayZookeeperCommandReporter.class);

    private final CommandStatReporterList commandStatReporterList;
    private final ZookeeperController zookeeperController;
    private final AgentInfo agentInfo;

    public ReplayZookeeperCommandReporter(ZookeeperController zookeeperController, CommandStatReporterList commandStatReporterList, AgentInfo agentInfo) {
        this.zookeeperController = zookeeperController;
        this.commandStatReporterList = commandStatReporterList;
        this.agentInfo = agentInfo;
    }


    @Override
    public void startCreateTasks(CommandContext command) {
        this.commandStatReporterList.startCreateTasks(command);

        setCommandInfo(CommandInfoUtils.createCommandInfo(command, CommandStat.START_CREATE));

    }

    @Override
    public void createdTasks(CommandContext command, int taskCount) {
        this.commandStatReporterList.createdTasks(command, taskCount);

        CommandInfo commandInfo = CommandInfoUtils.createCommandInfo(command, taskCount, CommandStat.CREATED);
        setCommandInfo(commandInfo);
    }

    @Override
    public void finish(FinishResult result) {
        this.commandStatReporterList.finish(result);
        // Only CompleteResult and FailResult are written to ZooKeeper; any other FinishResult is
        // forwarded to the list only.
        if (result instanceof CompleteResult){
           CommandInfo commandInfo = CommandInfoUtils.createCommandInfo((CompleteResult) result);
            setCommandInfo(commandInfo);
        } else if (result instanceof FailResult) {
            // The reporter list has already had finish, and fail forwards the same result again,
            // so for a failure the list sees both calls.
            fail((FailResult) result);
        }
    }

    public void fail(FailResult failResult) {
        this.commandStatReporterList.fail(failResult);


        CommandInfo commandInfo = CommandInfoUtils.createCommandInfo(failResult);
        setCommandInfo(commandInfo);
    }

    private void setCommandInfo(CommandInfo commandInfo) {
        commandInfo.setAgentId(this.agentInfo.getAgentId());
        commandInfo.setAgentStartTime(this.agentInfo.getStartTime());
        byte[] data = null;
        try {
            // On a serialization failure the error is logged with the command id and stage, and
            // nothing is written, so ZooKeeper keeps the previous stage.
            data = ReplayZookeeperSerializer.data(commandInfo);
        } catch (JsonProcessingException e) {
            LOGGER.error(String.format("Serializer stat error id(%s) stat(%s)", Long.toString(commandInfo.getId()), commandInfo.getStat().name()), e);
            return;
        }
        this.zookeeperController.setCommandStat(commandInfo.getId(), data);

    }
}
