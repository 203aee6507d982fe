/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): joins the replay runtime to the agent at start
 * when "profiler.replay.enable" is true. It makes 047's TaskService with the agent's AgentInfo (agent id and start
 * time), gives it the agent's own printing reporter (the ReplayContext's) for command and task reports, registers the
 * built-in filter command on it and hands it to the ReplayContext, which registers the plug-ins' commands there too. With "yittrace.replay.report.tcp.enable" it adds the reporters of 008's
 * TcpReplayResultReporterFactory to the TaskService. With "yittrace.replay.zk.command.listener.enable" it registers the
 * built-in datasource switch and replay data info commands on the replay datasource, starts 048's
 * ReplayCommandControllerService and closes it at exit. The classes are found by name, as DefaultReplayContext finds
 * ReplayCallContextManager.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.DefaultReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;

import java.util.logging.Level;
import java.util.logging.Logger;

import static com.navercorp.pinpoint.bootstrap.context.replay.DefaultReplayContext.loadClass;

final class ReplayTaskStarter {

    private static final Logger LOGGER = Logger.getLogger(ReplayTaskStarter.class.getName());

    private static final String AGENT_INFO = "com.navercorp.pinpoint.yittrace.modle.AgentInfo";
    private static final String TASK_SERVICE = "com.navercorp.pinpoint.yittrace.task.TaskService";
    private static final String DATASOURCE_COMMAND = "com.navercorp.pinpoint.yittrace.task.DatasourceCommandListener";
    private static final String DATA_INFO_COMMAND = "com.navercorp.pinpoint.yittrace.task.ReplayDataInfoCommand";
    private static final String FILTER_COMMAND = "com.navercorp.pinpoint.yittrace.task.ReplayFilterCommandListener";
    private static final String REPORTER_FACTORY = "com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.reporter.TcpReplayResultReporterFactory";
    private static final String CONTROLLER_SERVICE = "com.navercorp.pinpoint.yittrace.task.control.zk.replay.ReplayCommandControllerService";

    private ReplayTaskStarter() {
    }

    static void start(DefaultTraceContext traceContext) {
        final ProfilerConfig config = traceContext.getProfilerConfig();
        if (!config.isProfilerReplayEnable()) {
            return;
        }
        final Class<?> agentInfoType;
        final Object agentInfo;
        final Class<?> taskServiceType;
        final Object taskService;
        final DefaultReplayContext replayContext;
        try {
            agentInfoType = loadClass(AGENT_INFO);
            agentInfo = agentInfoType.getConstructor(String.class, long.class)
                    .newInstance(traceContext.getAgentId(), traceContext.getAgentStartTime());
            taskServiceType = loadClass(TASK_SERVICE);
            taskService = taskServiceType.getConstructor(agentInfoType).newInstance(agentInfo);
            replayContext = (DefaultReplayContext) traceContext.getReplayContext();
            loadClass(FILTER_COMMAND).getMethod("registerReplayFilterCommand", taskServiceType, ReplayContext.class)
                    .invoke(null, taskService, replayContext);
            addReporters(taskServiceType, taskService, replayContext.getTaskResultReporter(), replayContext.getCommandStatReporter());
            replayContext.setTaskService(taskService);
            LOGGER.info("replay task service started for agent " + traceContext.getAgentId());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "replay task service not started", e);
            return;
        }
        if (config.readBoolean("yittrace.replay.report.tcp.enable", false)) {
            try {
                final Object factory = loadClass(REPORTER_FACTORY).getDeclaredConstructor().newInstance();
                factory.getClass().getMethod("setConfig", ReplayConfig.class, agentInfoType)
                        .invoke(factory, ReplayConfig.getOrCreate(config), agentInfo);
                addReporters(taskServiceType, taskService,
                        factory.getClass().getMethod("createTaskReplayReporter").invoke(factory),
                        factory.getClass().getMethod("createCommandStatReporter").invoke(factory));
                LOGGER.info("replay reports over TCP");
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.log(Level.WARNING, "replay reports over TCP not started", e);
            }
        }
        if (config.readBoolean("yittrace.replay.zk.command.listener.enable", false)) {
            try {
                // only a controller reaches the datasource commands: the datasource is made for them now, else at its
                // first use (the H2 file may be written after the agent started)
                final ReplayDatasource datasource = replayContext.getReplayDatasource();
                if (datasource != null) {
                    loadClass(DATASOURCE_COMMAND).getMethod("registerReplayDatasourceCommand", taskServiceType, ReplayDatasource.class)
                            .invoke(null, taskService, datasource);
                    loadClass(DATA_INFO_COMMAND).getMethod("registerReplayDataInfoCommand", taskServiceType, ReplayDatasource.class)
                            .invoke(null, taskService, datasource);
                }
                final Object controller = loadClass(CONTROLLER_SERVICE).getDeclaredConstructor().newInstance();
                controller.getClass().getMethod("control", taskServiceType, ProfilerConfig.class, agentInfoType)
                        .invoke(controller, taskService, config, agentInfo);
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        controller.getClass().getMethod("close").invoke(controller);
                    } catch (ReflectiveOperationException e) {
                        LOGGER.log(Level.WARNING, "replay command controller not closed", e);
                    }
                }, "replay-controller-close"));
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.log(Level.WARNING, "replay commands over ZooKeeper not started", e);
            }
        }
    }

    private static void addReporters(Class<?> taskServiceType, Object taskService, Object taskReporter, Object commandReporter)
            throws ReflectiveOperationException {
        final Object taskReporters = taskServiceType.getMethod("getTaskResultReporterList").invoke(taskService);
        taskReporters.getClass().getMethod("add", TaskResultReporter.class).invoke(taskReporters, taskReporter);
        final Object commandReporters = taskServiceType.getMethod("getCommandStatReporterList").invoke(taskService);
        commandReporters.getClass().getMethod("add", CommandStatReporter.class).invoke(commandReporters, commandReporter);
    }
}
