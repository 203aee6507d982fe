/*
 * Runs the agent side and the operator side of ZooKeeper replay control against one in-process
 * server. The agent side is a controller started in setUp with a TaskService that knows an ECHO
 * command; the operator side uses the same connect string and namespace. The tests cover a
 * command's round trip with its state written back, filter lists the agent can read, an agent that
 * stays registered when a duplicate closes, and a node deletion reaching a listener. Each test
 * closes the controller itself, and tearDown then closes the operator and stops the server.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandStat;
import com.navercorp.pinpoint.yittrace.task.TaskService;
import com.navercorp.pinpoint.yittrace.task.control.zk.config.ReplayZookeeperConfig;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.Command;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.TaskInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClient;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClientFactory;
import com.navercorp.pinpoint.yittrace.task.control.zk.replay.ReplayCommandControllerService;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.CommandService;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.CommandServiceFactory;
import com.navercorp.pinpoint.yittrace.task.control.zk.supplier.ZookeeperPathDataSupplier;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The agent side (ReplayCommandControllerService) and the operator side (CommandService) against
 * an in-process ZooKeeper on 127.0.0.1.
 */
public class ZookeeperReplayControlTest {

    /**
     * Shared by the agent's properties and the operator's config; the two sides only meet if these
     * match.
     */
    private static final String NAMESPACE = "test/replay/default";

    private TestingServer server;
    private ReplayZookeeperConfig config;
    private ProfilerConfig profilerConfig;
    /**
     * The agent's id a1, which the operator uses to address commands and filters.
     */
    private final AgentInfo agentInfo = new AgentInfo("a1", 100L);
    private CommandService commandService;
    /**
     * JUnit makes a new instance for each test, so each test gets its own controller.
     */
    private final ReplayCommandControllerService controller = new ReplayCommandControllerService();
    /**
     * Filled by the ECHO task on the agent's thread; the test waits on it with a timeout.
     */
    private final BlockingQueue<String> ranCommands = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port; true starts it at once.
        server = new TestingServer(0, true);
        config = new ReplayZookeeperConfig(true, server.getConnectString(), NAMESPACE, 5000);

        // The properties the agent-side controller reads to find the server, mirroring the
        // operator's config.
        Properties properties = new Properties();
        properties.setProperty("yittrace.replay.zk.command.listener.enable", "true");
        properties.setProperty("yittrace.replay.zk.command.listener.connect", server.getConnectString());
        properties.setProperty("yittrace.replay.zk.command.listener.namespace", NAMESPACE);
        profilerConfig = new DefaultProfilerConfig(properties);

        // ECHO is registered before control(...) starts the controller, so the TaskService already
        // knows it when commands arrive.
        TaskService taskService = new TaskService(agentInfo);
        taskService.register(new EchoCommand());
        controller.control(taskService, profilerConfig, agentInfo);
        commandService = CommandServiceFactory.create(config);
    }

    @After
    public void tearDown() throws Exception {
        // The operator is closed before the server it talks to.
        commandService.close();
        server.close();
    }

    @Test
    public void commandSentByTheOperatorRunsOnTheAgentAndItsStateIsWrittenBack() throws Exception {
        // setUp's controller has registered a1 as an active agent.
        assertEquals("a1", commandService.getActiveAgentInfos().get(0).getAgentId());

        // A fresh id for the command; the same id finds its task info below.
        long id = commandService.incrementCommandId();
        commandService.runCommand("a1", new Command(id, "ECHO,hello"));
        // Waits up to 10 s for the agent to run the task with the full command text.
        assertEquals("ECHO,hello", ranCommands.poll(10, TimeUnit.SECONDS));
        // The agent writes back FINISH with one completed task and its own agent id.
        TaskInfo taskInfo = awaitTaskInfo(id, CommandStat.FINISH);
        assertEquals(1, taskInfo.getStat().getCompleteCount());
        assertEquals("a1", taskInfo.getStat().getAgentId());

        // The key includesListFilter is written under the agent's filters; the read below shows it
        // at "replay-filter/pinpoint-replay-includes.list".
        commandService.setFilters("a1", Collections.singletonMap("includesListFilter", Arrays.asList("1,Foo,bar")));
        // the agent reads the list the operator wrote
        ZookeeperController reader = ZookeeperControllerFactory.create(profilerConfig, agentInfo);
        assertEquals(Arrays.asList("1,Foo,bar"), new ZookeeperPathDataSupplier(reader).apply("replay-filter/pinpoint-replay-includes.list"));
        reader.close();

        // Closing the controller removes a1's registration, so the active list becomes empty.
        controller.close();
        assertTrue(commandService.getActiveAgentInfos().isEmpty());
    }

    @Test
    public void closingADuplicateAgentKeepsTheLiveOneRegistered() throws Exception {
        try {
            // Starts and closes a second controller with the same agent info; the live
            // controller's registration remains, so one agent stays listed.
            ZookeeperController duplicate = ZookeeperControllerFactory.create(profilerConfig, agentInfo);
            duplicate.start();
            duplicate.close();
            assertEquals(1, commandService.getActiveAgentInfos().size());
        } finally {
            controller.close();
        }
    }

    @Test
    public void deletedNodeReachesTheListenerAsNull() throws Exception {
        // Talks to the server directly with the operator's config, outside both services.
        ZookeeperClient client = ZookeeperClientFactory.create(config);
        try {
            // A node with one byte of data; the listener added next is first told its current data
            // as a byte array.
            client.createPersistent("/watched", new byte[]{1});
            BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
            client.addNodeListener("/watched", data -> changes.add(data == null ? "deleted" : data));
            assertTrue(changes.poll(10, TimeUnit.SECONDS) instanceof byte[]);

            // After deletion the listener is called with null, which the test records as
            // "deleted".
            client.deleteNodeAndChildren("/watched");
            assertEquals("deleted", changes.poll(10, TimeUnit.SECONDS));
        } finally {
            client.close();
            controller.close();
        }
    }

    /**
     * Same polling as the agent start test, for any state, returning the matching TaskInfo so its
     * counts can be checked.
     */
    private TaskInfo awaitTaskInfo(long id, CommandStat stat) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (TaskInfo taskInfo : commandService.getTaskInfoList("a1")) {
                if (taskInfo.getStat().getId() == id && taskInfo.getStat().getStat() == stat) {
                    return taskInfo;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("command " + id + " never reached " + stat);
    }

    /**
     * A command of one task that records the command it ran.
     */
    private class EchoCommand implements CommandListener {
        /**
         * Matches the first field of the command text, as in "ECHO,hello".
         */
        @Override
        public String name() {
            return "ECHO";
        }

        @Override
        public CommandType commandType() {
            return CommandType.DATASOURCE_COMMAND;
        }

        @Override
        public Iterator<Task> taskIterator(String command) {
            // One task per command; run records the full command text and returns a normal result.
            return CommandListener.singleTaskIterator(new Task() {
                @Override
                public void setContext(TaskContext context) {
                }

                @Override
                public void rejectedExecution(Throwable e) {
                }

                @Override
                public TaskResult run() {
                    ranCommands.add(command);
                    return TaskResult.newNormalResult("echo " + command);
                }
            });
        }
    }
}
