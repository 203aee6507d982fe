/*
 * Starts the full agent with replay and the ZooKeeper command listener on, configured through
 * system properties. The test then acts as the operator through a CommandService on the same test
 * server and namespace. The operator writes an exclusions list for the agent and sends the filter
 * command. The test polls the agent's task infos until that command reports FINISH, then reads the
 * filter and reporter lines straight from the agent's replay context.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.navercorp.pinpoint.bootstrap.context.replay.DefaultReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.report.InMemoryReplayReporter;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.ReplayFilter;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.yittrace.modle.report.CommandStat;
import com.navercorp.pinpoint.yittrace.task.control.zk.config.ReplayZookeeperConfig;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.Command;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.TaskInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.CommandService;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.CommandServiceFactory;

import java.util.Arrays;
import java.util.Collections;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * The agent started with replay and the ZooKeeper listener on joins the replay runtime: it registers itself and runs
 * the built-in filter command an operator sends, whose result the agent's reporter prints.
 */
public class AgentReplayStartTest {

    @Test
    public void agentStartedWithTheListenerOnRunsTheOperatorsFilterCommand() throws Exception {
        // left running: the agent closes its controller at exit
        TestingServer server = new TestingServer(0, true);
        // Agent id s1 is the id the operator addresses below, and the namespace must equal the
        // CommandService's, or the two sides never see each other's nodes.
        String[][] settings = {{"profiler.agentId", "s1"}, {"profiler.replay.enable", "true"},
                {"yittrace.replay.zk.command.listener.enable", "true"},
                {"yittrace.replay.zk.command.listener.connect", server.getConnectString()},
                {"yittrace.replay.zk.command.listener.namespace", "start/replay"}};
        // Set before Agent.start so the agent can read them while it starts.
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1]);
        }
        Agent.start();
        // Cleared right after start so the settings do not carry into other tests in the same JVM.
        for (String[] setting : settings) {
            System.clearProperty(setting[0]);
        }

        // Connects with the same connect string and namespace the agent was given.
        CommandService commandService = CommandServiceFactory.create(new ReplayZookeeperConfig(true, server.getConnectString(), "start/replay", 5000));
        try {
            // The agent registered itself while starting, so it is the first active agent.
            assertEquals("s1", commandService.getActiveAgentInfos().get(0).getAgentId());
            // Writes an exclusions list for s1 that the "replay-filter" command then reads: greet
            // is excluded and bye still replays.
            commandService.setFilters("s1", Collections.singletonMap("exclusionsListFilter", Arrays.asList("DUBBO_CONSUMER,a.Greeter,greet")));
            // A fresh id, used both in the command and to find its task info while polling.
            long id = commandService.incrementCommandId();
            commandService.runCommand("s1", new Command(id, "REPLAY_FILTER_COMMAND,replay-filter"));
            awaitFinish(commandService, id);

            ReplayFilter filter = Agent.getTraceContext().getReplayContext().getReplayFilter();
            assertFalse(filter.isReplay(RecordDataType.DUBBO_CONSUMER.getCode(), "a.Greeter", "greet"));
            assertTrue(filter.isReplay(RecordDataType.DUBBO_CONSUMER.getCode(), "a.Greeter", "bye"));
            // the task's result reaches the agent's own reporter
            InMemoryReplayReporter reporter = (InMemoryReplayReporter) ((DefaultReplayContext) Agent.getTraceContext().getReplayContext()).getTaskResultReporter();
            // The task's normal message reaches the agent's in-memory reporter, whose lines
            // contain "set replay filter".
            assertTrue(reporter.getLines().toString(), reporter.getLines().toString().contains("set replay filter"));
        } finally {
            // Only the operator's connection is closed here; the server stays up for the agent.
            commandService.close();
        }
    }

    /**
     * Polls s1's task infos every 50 ms for up to 10 s. It returns at the first info with this id
     * in FINISH, skips infos in any other state or with another id, and throws AssertionError at
     * the deadline.
     */
    private static void awaitFinish(CommandService commandService, long id) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (TaskInfo taskInfo : commandService.getTaskInfoList("s1")) {
                if (taskInfo.getStat().getId() == id && taskInfo.getStat().getStat() == CommandStat.FINISH) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("command " + id + " never finished");
    }
}
