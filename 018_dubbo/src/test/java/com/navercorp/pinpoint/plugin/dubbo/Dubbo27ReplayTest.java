/*
 * Tests replay for Dubbo 2.7 from rows written into the local H2 datasource before any test. There
 * are three rows: a consumer call greet("ab", 2) recorded as returning "recorded"; a provider
 * request greet("ef", 3) under "rt"/5; and a provider request greet("gh", -1) recorded as
 * throwing, under "rx"/6. A ServiceBean is then exported whose GreeterImpl logs each call into
 * PROVIDER_CALLS, so the regression tests can check that a replay command reached the provider.
 * runCommand picks a listener by the command's first comma-separated token and runs its first
 * task. The consumer tests check that a reference is forced local and answered from the recorded
 * row.
 */
package com.navercorp.pinpoint.plugin.dubbo;

import com.dorsavex.trace.yittrace.replay.datasource.DefaultReplayKeyBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.H2Rows;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.spring.ServiceBean;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Replay with Dubbo 2.7 from recorded calls stored in the local H2 datasource (execution dubbo27-replay:
 * profiler.replay.enable, -Dpinpoint.replay.init.datasource=toLocal,h2:dubbo, DUBBO_IP_TO_BIND=::ffff:127.0.0.1 so that
 * an exported service listens on 127.0.0.1 alone): a consumer call answered without a provider, and recorded provider
 * requests run again on an exported ServiceBean by the regression-test commands.
 */
@RunWith(AgentRunner.class)
public class Dubbo27ReplayTest {

    /**
     * Synchronized because the provider runs on Dubbo server threads while the tests read the list
     * on the test thread. Entries are name plus times, such as "ef3" or "gh-1".
     */
    private static final List<String> PROVIDER_CALLS = Collections.synchronizedList(new ArrayList<>());
    private static ServiceBean<Greeter> service;

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name, int times) {
            PROVIDER_CALLS.add(name + times);
            // A negative count throws, so replaying "rx" produces a service exception, as the
            // recorded request did.
            if (times < 0) {
                throw new IllegalStateException("times " + times);
            }
            return name.repeat(times);
        }
    }

    /** a recorded provider request of Greeter.greet(name, times) */
    private static RecordEvent request(String name, int times, Throwable thrown) {
        DefaultReplayKeyBuilder meta = new DefaultReplayKeyBuilder();
        meta.setDataType(RecordDataType.DUBBO_PROVIDER.getCode());
        meta.setApi(Greeter.class.getName() + ":greet");
        meta.setArgs(new Class<?>[]{String.class, int.class}, new Object[]{name, times});
        meta.setReturnType(RecordResult.class.getName());
        RecordResult recorded = new RecordResult();
        recorded.setException(thrown);
        RecordEvent request = new RecordEvent();
        request.setId(0);
        request.setMeta(meta.buildKey());
        request.setResult(BaseData.create(RecordResult.class, recorded));
        return request;
    }

    @BeforeClass
    public static void storeRecordedCall() throws Exception {
        DefaultReplayKeyBuilder meta = new DefaultReplayKeyBuilder();
        meta.setDataType(RecordDataType.DUBBO_CONSUMER.getCode());
        meta.setApi(Greeter.class.getName() + ":greet");
        meta.setArgs(new Class<?>[]{String.class, int.class}, new Object[]{"ab", 2});
        meta.setReturnType(RecordResult.class.getName());
        RecordResult recorded = new RecordResult();
        recorded.setResult("recorded");
        RecordEvent call = new RecordEvent();
        call.setId(1);
        call.setMeta(meta.buildKey());
        call.setResult(BaseData.create(RecordResult.class, recorded));
        // The directory comes from a system property, and the database name "dubbo" matches
        // h2:dubbo in the datasource setting. Each row takes a transaction id, a span id, a row
        // kind, an application and the event.
        try (H2Rows rows = new H2Rows(System.getProperty("yittrace.replay.local.datasource.h2.dir"), "dubbo")) {
            rows.add("tx", 1, PerpetualDataType.EVENT, "app", call);
            rows.add("rt", 5, PerpetualDataType.REQUEST, "app", request("ef", 3, null));
            rows.add("rx", 6, PerpetualDataType.REQUEST, "app", request("gh", -1, new IllegalStateException("recorded")));
        }
        int port;
        // A free port picked the same way as in the plugin test.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ApplicationConfig application = new ApplicationConfig("dubbo27-replay-provider");
        application.setQosEnable(false);
        service = new ServiceBean<>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(Greeter.class);
        service.setRef(new GreeterImpl());
        // ServiceBean publishes an event through this publisher when it exports. No Spring context
        // exists here, so both overloads do nothing.
        service.setApplicationEventPublisher(new ApplicationEventPublisher() {
            @Override
            public void publishEvent(ApplicationEvent event) {
            }

            @Override
            public void publishEvent(Object event) {
            }
        });
        service.export();
    }

    @AfterClass
    public static void unexport() {
        service.unexport();
    }

    /** runs the one task of a command sent to the listener the export registered, its reports kept in reports */
    private static TaskResult runCommand(String command, List<ReplayTaskReport> reports) {
        CommandListener listener = Agent.getTraceContext().getReplayContext().getCommandListener(command.split(",")[0]);
        Task task = listener.taskIterator(command).next();
        task.setContext(new TaskContext() {
            @Override
            public Function<String, List<String>> getPathDataSupplier() {
                return null;
            }

            @Override
            public void replayReport(ReplayTaskReport taskReport) {
                reports.add(taskReport);
            }
        });
        return task.run();
    }

    private static ReferenceConfig<Greeter> reference() {
        ApplicationConfig application = new ApplicationConfig("dubbo27-replay");
        application.setQosEnable(false);
        ReferenceConfig<Greeter> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setInterface(Greeter.class);
        return reference;
    }

    @Test
    public void consumerConfigIsKeptLocal() {
        ReferenceConfig<Greeter> reference = reference();
        // check is set to true yet expected false below: under replay the consumer config is
        // rewritten to a URL and registry of "N/A", lazy on and check off.
        reference.setCheck(true);
        assertEquals("N/A", reference.getUrl());
        assertEquals("N/A", reference.getRegistry().getAddress());
        assertTrue(reference.getLazy());
        assertFalse(reference.isCheck());
    }

    @Test
    public void consumerCallIsAnsweredFromTheRecordedCall() {
        // The reference has no URL, so the "recorded" answer can only come from the stored
        // consumer row.
        Greeter greeter = reference().get();
        DefaultTrace trace = (DefaultTrace) Agent.getTraceContext().newTraceObject();
        assertEquals("recorded", greeter.greet("ab", 2));
        trace.close();
        boolean replayed = false;
        for (Frame event : trace.getSpanEvents()) {
            // The YIT_REPLAY_META annotation names the replay source and the interface:method key.
            replayed |= ("YIT-REPLAY(DUBBO):" + Greeter.class.getName() + ":greet")
                    .equals(event.getAttributes().get(AnnotationKey.YIT_REPLAY_META.getName()));
        }
        assertTrue(trace.toString(), replayed);
    }

    @Test
    public void regressionCommandRunsTheRecordedRequestOnTheProvider() {
        // The command format is "name,transactionId,spanId". The result must echo "rt" and 5.
        TaskResult result = runCommand("REPLAY_DUBBO_REGRESSION_TEST_TXID_SPANID,rt,5", new ArrayList<>());
        assertEquals(result.getMsg(), MsgType.NORMAL, result.getMsgType());
        assertEquals("rt", result.getDatasourceTxId());
        assertEquals(5L, result.getDatasourceSpanId());
        // "ef3" shows the provider was invoked with the recorded arguments "ef" and 3.
        assertTrue(PROVIDER_CALLS.toString(), PROVIDER_CALLS.contains("ef3"));
    }

    @Test
    public void providerReportsTheRecordedExceptionThrownAgain() {
        List<ReplayTaskReport> reports = Collections.synchronizedList(new ArrayList<>());
        // The provider's "gh-1" call throws, and exactly one report of the expected type must be
        // collected.
        runCommand("REPLAY_DUBBO_REGRESSION_TEST_TXID_SPANID,rx,6", reports);
        assertTrue(PROVIDER_CALLS.toString(), PROVIDER_CALLS.contains("gh-1"));
        assertEquals(1, reports.size());
        assertEquals(MsgType.FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION, reports.get(0).getMsgType());
    }
}
