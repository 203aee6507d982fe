/*
 * Tests three parts of replay task bookkeeping that share one CommandContext. First, a
 * CompletableCounter whose future completes once the expected number of tasks have completed.
 * Second, a call context that passes a task's result to the command's task reporter. Third, a
 * CommandReportBuilder that folds per-task report indexes into one CommandReport. The anonymous
 * task reporter captures what the second step reports, so the test can read the TaskReport fields
 * directly.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.report.InMemoryReplayReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskInfo;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.Stat;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.context.DefaultReplayCallContext;
import com.navercorp.pinpoint.yittrace.context.ReplayTaskContext;
import com.navercorp.pinpoint.yittrace.manager.ReplayCallContextManager;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandReport;
import com.navercorp.pinpoint.yittrace.modle.report.CommandStat;
import com.navercorp.pinpoint.yittrace.modle.report.TaskReport;
import com.navercorp.pinpoint.yittrace.modle.report.TaskReportIndex;
import com.navercorp.pinpoint.yittrace.modle.report.suppler.CommandInfoSuppler;
import com.navercorp.pinpoint.yittrace.report.CommandReportBuilder;
import com.navercorp.pinpoint.yittrace.task.result.CompleteResult;
import com.navercorp.pinpoint.yittrace.task.result.FinishResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommandReportTest {

    /**
     * Builds one task event from the enum codes; every index in this test passes 0L as the last
     * argument.
     */
    private static TaskReportIndex index(int taskId, Stat stat, MsgType msgType) {
        return new TaskReportIndex(taskId, stat.getCode(), msgType.getCode(), 0L);
    }

    @Test
    public void tracksTasksReportsCallsAndBuildsTheCommandReport() throws Exception {
        // A one-element array, because a local captured by the anonymous reporter must be
        // effectively final, yet the test still needs the report it receives.
        final ReplayTaskReport[] reported = new ReplayTaskReport[1];
        InMemoryReplayReporter statReporter = new InMemoryReplayReporter();
        // Overrides replayReport to keep the last report instead of storing lines, which is where
        // the call context's report ends up.
        InMemoryReplayReporter taskReporter = new InMemoryReplayReporter() {
            @Override
            public void replayReport(TaskInfo taskInfo, ReplayTaskReport taskReport) {
                reported[0] = taskReport;
            }
        };
        // Command id 9 is what the built report returns later; the two reporters are the ones the
        // counter and the call context reach through this context.
        CommandContext command = new CommandContext(9L, "REPLAY_X", "REPLAY_X,a", null, statReporter, taskReporter);

        CompletableCounter counter = new CompletableCounter(command);
        // Expects two tasks: after two starts and one complete the future is still open.
        CompletableFuture<FinishResult> future = counter.future(2);
        counter.incStartedRun();
        counter.incStartedRun();
        counter.incComplete();
        assertFalse(future.isDone());
        // One fail and a second complete: the two completes meet the expected count of 2, so get()
        // below returns, with completeCount 2 and failCount 1 counted separately.
        counter.incFail();
        counter.incComplete();
        // The finish result is cast to CompleteResult to build the CommandInfo, which reports
        // FINISH.
        CommandInfo finished = CommandInfoSuppler.createCommandInfo((CompleteResult) future.get());
        assertEquals(CommandStat.FINISH, finished.getStat());
        assertEquals(2, finished.getCompleteCount());
        assertEquals(1, finished.getFailCount());

        // The setters live on DefaultReplayCallContext, so the cast is needed to bind task 1 of
        // the command and the tx id.
        ReplayCallContext callContext = new ReplayCallContextManager().create();
        ((DefaultReplayCallContext) callContext).setTaskContext(new ReplayTaskContext(1, command));
        ((DefaultReplayCallContext) callContext).setTxId("tx9");
        // The report goes from the call context through task 1's context to the command's task
        // reporter. It carries the call context's tx id "tx9" and the result's datasource ids
        // "dtx" and 4.
        callContext.replayReport(TaskResult.newFail(MsgType.FUZZY_SEARCH_REPORT, "fuzzy").setDatasourceTxId("dtx").setDatasourceSpanId(4L));
        TaskReport taskReport = (TaskReport) reported[0];
        assertEquals(MsgType.FUZZY_SEARCH_REPORT, taskReport.getMsgType());
        assertEquals("tx9", taskReport.getTxId());
        assertEquals("dtx", taskReport.getDatasourceTxId());
        assertEquals(4L, taskReport.getDatasourceSpanId());
        assertTrue(taskReport.getMsg(), taskReport.getMsg().contains("fuzzy"));

        Map<CommandStat, CommandInfo> infos = new EnumMap<>(CommandStat.class);
        // Seeds the builder with the CREATED info for 2 tasks of this command, which the report
        // shows as commandId 9 and taskCount 2.
        infos.put(CommandStat.CREATED, CommandInfoSuppler.createCommandInfo(command, 2, CommandStat.CREATED));
        CommandReportBuilder builder = CommandReportBuilder.newBuilder(new AgentInfo("agent1", 1L), infos);
        // Task 1 starts, reports a fuzzy search and finishes normally; task 2 starts and finishes
        // with a failure type.
        builder.addTaskReports(Arrays.asList(index(1, Stat.STAT_STARTED_RUN, MsgType.NORMAL),
                index(1, Stat.STAT_REPORT, MsgType.FUZZY_SEARCH_REPORT), index(1, Stat.STAT_FINISH, MsgType.NORMAL)));
        builder.addTaskReports(Arrays.asList(index(2, Stat.STAT_STARTED_RUN, MsgType.NORMAL),
                index(2, Stat.STAT_FINISH, MsgType.FAIL_CAN_NOT_FOUND_REPLAY_EVENT)));
        CommandReport report = builder.build();

        // Trace: two starts and two finishes give 2 and 2. Task 1's finish counts as normal and
        // task 2's as an error finish, which adds no log entry. The single STAT_REPORT becomes one
        // NORMAL_FUZZY_SEARCH node mapping FUZZY_SEARCH_REPORT to 1, and there are no error logs.
        assertEquals(9L, report.getCommandId());
        assertEquals(2, report.getTaskCount());
        assertEquals(2, report.getStartedRunCount());
        assertEquals(2, report.getFinishCount());
        assertEquals(1, report.getFinishNormalLogs().getCount());
        assertEquals(1, report.getFinishErrorLogs().getCount());
        assertEquals(0, report.getFinishErrorLogs().getLogSize());
        assertEquals(1, report.getNormalLogs().getLogSize());
        assertEquals(CommandReport.ReportType.NORMAL_FUZZY_SEARCH, report.getNormalLogs().getReportNodes().get(0).getReportType());
        assertEquals(Collections.singletonMap(MsgType.FUZZY_SEARCH_REPORT, 1), report.getNormalLogs().getReportNodes().get(0).getReportMap());
        assertEquals(0, report.getErrorLogs().getCount());
    }
}
