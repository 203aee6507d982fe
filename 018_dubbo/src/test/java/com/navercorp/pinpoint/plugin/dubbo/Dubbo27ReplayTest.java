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
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Replays a Dubbo 2.7 consumer call from a recorded call stored in the local H2 datasource (execution dubbo27-replay:
 * profiler.replay.enable, -Dpinpoint.replay.init.datasource=toLocal,h2:dubbo). No provider runs.
 */
@RunWith(AgentRunner.class)
public class Dubbo27ReplayTest {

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
        try (H2Rows rows = new H2Rows(System.getProperty("yittrace.replay.local.datasource.h2.dir"), "dubbo")) {
            rows.add("tx", 1, PerpetualDataType.EVENT, "app", call);
        }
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
        reference.setCheck(true);
        assertEquals("N/A", reference.getUrl());
        assertEquals("N/A", reference.getRegistry().getAddress());
        assertTrue(reference.getLazy());
        assertFalse(reference.isCheck());
    }

    @Test
    public void consumerCallIsAnsweredFromTheRecordedCall() {
        Greeter greeter = reference().get();
        DefaultTrace trace = (DefaultTrace) Agent.getTraceContext().newTraceObject();
        assertEquals("recorded", greeter.greet("ab", 2));
        trace.close();
        boolean replayed = false;
        for (Frame event : trace.getSpanEvents()) {
            replayed |= ("YIT-REPLAY(DUBBO):" + Greeter.class.getName() + ":greet")
                    .equals(event.getAttributes().get(AnnotationKey.YIT_REPLAY_META.getName()));
        }
        assertTrue(trace.toString(), replayed);
    }
}
