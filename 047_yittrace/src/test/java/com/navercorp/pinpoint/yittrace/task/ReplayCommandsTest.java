/*
 * Runs two built-in commands: the datasource switch and the replay-data printer. Both work against
 * a ReplayDatasource made from a dynamic proxy that records each checkout and serves one recorded
 * span. TaskService routes each command string to the listener registered for its name, and only
 * that listener's first task is run. The checkedOut list shows which DatasourceInfo the switch
 * handed over, and that a rejected command hands over none.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.LocalDatasourceUtils;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.common.replay.TaskResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReplayCommandsTest {

    /**
     * Every info passed to checkout, in call order.
     */
    private final List<DatasourceInfo> checkedOut = new ArrayList<>();

    /** a datasource that switches to local H2 infos and holds the recorded span (tx1, 7) */
    private ReplayDatasource datasource() {
        // Accepts only LOCAL infos and creates one only for the "toLocal" command with an H2 info;
        // for any other command it returns null.
        DatasourceInfoSupplier local = new DatasourceInfoSupplier() {
            @Override
            public boolean include(DatasourceInfo datasourceInfo) {
                return datasourceInfo.type() == DatasourceInfo.Type.LOCAL;
            }

            @Override
            public DatasourceInfo create(String command, String info) {
                return "toLocal".equals(command) && LocalDatasourceUtils.isH2Info(info) ? DatasourceInfo.local(info) : null;
            }
        };
        // The ReplayData proxy answers allMetaJson with a fixed meta string and returns null for
        // every other method.
        ReplayData replayData = (ReplayData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ReplayData.class},
                (proxy, method, args) -> "allMetaJson".equals(method.getName()) ? "requestData meta=({\"api\":\"A:b\"})" : null);
        // Handles three methods; any other call throws UnsupportedOperationException, so a command
        // that calls something unexpected fails the test.
        return (ReplayDatasource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ReplayDatasource.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDatasourceInfoSuppliers":
                            return Collections.singletonList(local);
                        case "checkout":
                            checkedOut.add((DatasourceInfo) args[0]);
                            return null;
                        case "getReplayData":
                            // Only the span ("tx1", 7) has data; every other pair gets null, which
                            // the printer turns into an empty-datasource failure.
                            return "tx1".equals(args[0]) && (Long) args[1] == 7L ? replayData : null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Takes the first task of the listener matched by the command text and runs it without setting
     * a task context.
     */
    private static TaskResult run(TaskService taskService, String command) {
        return taskService.getCommandListener(command).taskIterator(command).next().run();
    }

    @Test
    public void builtInCommandsSwitchDatasourceAndPrintMeta() {
        TaskService taskService = new TaskService();
        ReplayDatasource datasource = datasource();
        DatasourceCommandListener.registerReplayDatasourceCommand(taskService, datasource);
        ReplayDataInfoCommand.registerReplayDataInfoCommand(taskService, datasource);

        // "toLocal,h2:db1" matches the local supplier, so checkout receives the info equal to
        // h2Local("db1").
        assertEquals(MsgType.NORMAL, run(taskService, "REPLAY_DATASOURCE_COMMAND,toLocal,h2:db1").getMsgType());
        assertEquals(Collections.singletonList(LocalDatasourceUtils.h2Local("db1")), checkedOut);
        // No supplier creates an info for "toMars", so the command fails its format check and the
        // list keeps its single entry.
        assertEquals(MsgType.FAIL_COMMAND_FORMAT_ERROR, run(taskService, "REPLAY_DATASOURCE_COMMAND,toMars").getMsgType());
        assertEquals(1, checkedOut.size());

        // The printed message ends with the span's meta string returned by allMetaJson.
        TaskResult printed = run(taskService, "REPLAY_DATA_INFO_COMMAND,print_txid_spanid_meta,tx1,7");
        assertEquals(MsgType.NORMAL, printed.getMsgType());
        assertTrue(printed.getMsg(), printed.getMsg().endsWith("requestData meta=({\"api\":\"A:b\"})"));
        // "tx2" with span 7 has no replay data.
        assertEquals(MsgType.FAIL_DATASOURCE_EMPTY_EXCEPTION, run(taskService, "REPLAY_DATA_INFO_COMMAND,print_txid_spanid_meta,tx2,7").getMsgType());
        // The span id "x" is not a number, so the command is rejected as badly formatted.
        assertEquals(MsgType.FAIL_COMMAND_FORMAT_ERROR, run(taskService, "REPLAY_DATA_INFO_COMMAND,print_txid_spanid_meta,tx1,x").getMsgType());
    }
}
