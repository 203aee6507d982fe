package stub.replayserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.client.TcpReplayDatasourceFactory;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.reporter.TcpReplayResultReporterFactory;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayAgentInfo;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayCommandReport;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayReportData;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.ObjectCoder;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonCodecFactory;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.context.ReplayTaskContext;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventBody;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventInfo;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import com.navercorp.pinpoint.yittrace.task.CommandContext;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.thrift.TBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 008_v1's TCP datasource and reporters against the stand-in replay server on 127.0.0.1.
 */
public class TcpReplayOverServerTest {

    private final ReplayDataStore store = new ReplayDataStore();
    private ReplayServer server;
    private ReplayConfig replayConfig;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < 12; i++) {
            store.addPerpetual("g1", span(i));
        }
        store.addRealTime(span(0));
        server = new ReplayServer(store, 0);

        Properties properties = new Properties();
        properties.setProperty("yittrace.replay.remote.datasource.tcp.port", Integer.toString(server.getPort()));
        properties.setProperty("yittrace.replay.report.tcp.enable", "true");
        properties.setProperty("yittrace.replay.report.tcp.port", Integer.toString(server.getPort()));
        replayConfig = ReplayConfig.getOrCreate(new DefaultProfilerConfig(properties));
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    @Test
    public void readsSpansEventsAndPagesFromTheServer() {
        TcpReplayDatasourceFactory factory = new TcpReplayDatasourceFactory();
        factory.setConfig(replayConfig, "shop");
        BaseDatasource datasource = factory.create();

        RecordResult byId = datasource.getSpanResultById("agent^1^0", 0L);
        assertEquals("OrderService.get(long)", byId.getRequestRecordEvent().getMeta().getApi());
        assertNull(datasource.getSpanResultById("agent^1^99", 99L));

        datasource.checkeout(DatasourceInfo.perpetual("g1"));
        RecordEvent event = datasource.getEventResult(eventMeta(5));
        assertEquals("row-5", event.getBody().getResult().getData());

        // 12 spans come in two pages of at most 10, the second asked for with the first's id
        int count = 0;
        for (Iterator<RecordResult> it = datasource.replayDataIterator("shop", 0, Long.MAX_VALUE); it.hasNext(); it.next()) {
            count++;
        }
        assertEquals(12, count);
    }

    @Test
    public void reportsOnlyDubboReplaysAfterTheAgentInfo() throws Exception {
        TcpReplayResultReporterFactory factory = new TcpReplayResultReporterFactory();
        factory.setConfig(replayConfig, new AgentInfo("a1", 100L));
        CommandStatReporter commandReporter = factory.createCommandStatReporter();
        TaskResultReporter taskReporter = factory.createTaskReplayReporter();

        CommandContext local = command(6, CommandType.DATASOURCE_COMMAND, commandReporter, taskReporter);
        commandReporter.startCreateTasks(local);
        CommandContext dubbo = command(7, CommandType.DUBBO_REPLAY_COMMAND, commandReporter, taskReporter);
        commandReporter.startCreateTasks(dubbo);
        taskReporter.finish(new ReplayTaskContext(1, dubbo), TaskResult.newNormalResult("ok"));

        List<TBase<?, ?>> reports = awaitReports(3);
        assertEquals(3, reports.size());
        assertTrue(reports.get(0) instanceof TReplayAgentInfo);
        TReplayCommandReport commandReport = (TReplayCommandReport) reports.get(1);
        assertEquals(7L, commandReport.getCommandId());
        assertEquals("START_CREATE", commandReport.getStat());
        TReplayReportData taskReport = (TReplayReportData) reports.get(2);
        assertEquals(7L, taskReport.getCommandId());
        assertEquals(1, taskReport.getTaskId());
        assertEquals("a1", taskReport.getAgentId());
        assertEquals(ReplayResultConstants.Stat.STAT_FINISH.getCode(), taskReport.getStatCode());
    }

    private List<TBase<?, ?>> awaitReports(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (server.getReports().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return server.getReports();
    }

    private static CommandContext command(long id, CommandType type, CommandStatReporter commandReporter, TaskResultReporter taskReporter) {
        CommandContext context = new CommandContext(id, type.name(), type.name() + ",x", null, commandReporter, taskReporter);
        context.setCommandType(type);
        return context;
    }

    private static RecordEventMeta eventMeta(int i) {
        return new RecordEventMeta().setDataType(RecordDataType.YIT_COMMON.getCode()).setApi("OrderDao.find(long)")
                .setApplicationName("shop").setReturnType(String.class.getName())
                .setApiArgs(Collections.singletonList(BaseData.create(Long.class, (long) i)));
    }

    /**
     * A span as the recorder writes it: meta and body through the JACKSON codec, read back as maps.
     */
    private static RecordResultView span(int i) throws IOException {
        RecordEventMeta requestMeta = new RecordEventMeta().setDataType(RecordDataType.DUBBO_PROVIDER.getCode())
                .setApi("OrderService.get(long)").setApplicationName("shop").setReturnType(String.class.getName())
                .setApiArgs(Collections.singletonList(BaseData.create(Long.class, (long) i)));
        RecordTraceMeta traceMeta = new RecordTraceMeta();
        traceMeta.setTransactionId("agent^1^" + i);
        traceMeta.setSpanId(i);
        traceMeta.setApplicationName("shop");
        traceMeta.setCodecType(CodecType.JACKSON.getCode());
        return new RecordResultView(traceMeta, RecordDataType.DUBBO_PROVIDER, event(0, requestMeta, "order-" + i),
                Collections.singletonList(event(1, eventMeta(i), "row-" + i)));
    }

    private static RecordEventView event(int id, RecordEventMeta meta, String result) throws IOException {
        ObjectCoder coder = new JacksonCodecFactory().createObjectCoder();
        RecordEventBody body = new RecordEventBody();
        body.setResult(BaseData.create(String.class, result));
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        coder.encodeBody(bodyBytes, body);
        RecordEventInfo info = new RecordEventInfo();
        info.setId(id);
        return new RecordEventView(info, JacksonUtils.getObjectMapper().readValue(coder.encodeMeta(meta), Map.class),
                JacksonUtils.getObjectMapper().readValue(bodyBytes.toByteArray(), Map.class));
    }
}
