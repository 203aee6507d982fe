/*
 * Runs each kind of XXL-JOB handler in process under AgentRunner and checks the trace it leaves in
 * Agent.finishedTraces. It checks the root span's rpc name, built from the handler kind and job
 * name, plus status, error message, API class or exception. span() finds that span by rpc name and
 * asserts its service type, so every test also checks that the span is typed XXLJOB.
 */
package com.navercorp.pinpoint.plugin.xxljob;

import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.glue.GlueTypeEnum;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.xxl.job.core.handler.impl.GlueJobHandler;
import com.xxl.job.core.handler.impl.MethodJobHandler;
import com.xxl.job.core.handler.impl.ScriptJobHandler;
import com.xxl.job.core.log.XxlJobFileAppender;
import com.xxl.job.core.util.ShardingUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * Job handlers of the XXL-JOB executor run in process, woven by the stand-in agent; each run is a root trace.
 */
@RunWith(AgentRunner.class)
public class XxlJobPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns code 500, so a run must show as failed: status false, with the message (bad p for
     * parameter p) as errorCode.
     */
    public static class DemoHandler extends IJobHandler {
        @Override
        public ReturnT<String> execute(String param) {
            return new ReturnT<>(500, "bad " + param);
        }
    }

    /**
     * Wrapped by GlueJobHandler in its test; its simple name GlueHandler is what appears in the
     * expected rpc name.
     */
    public static class GlueHandler extends IJobHandler {
        @Override
        public ReturnT<String> execute(String param) {
            return SUCCESS;
        }
    }

    public static class Jobs {
        @XxlJob("demoJob")
        public ReturnT<String> demo(String param) {
            return new ReturnT<>(500, "failed " + param);
        }
    }

    /** the span of the last trace whose rpc name is the given one */
    private static Frame span(String rpcName) {
        // The loop keeps overwriting, so when several traces match, the last one listed is used.
        Frame span = null;
        for (DefaultTrace trace : Agent.finishedTraces()) {
            if (rpcName.equals(trace.getSpan().getRpcName())) {
                span = trace.getSpan();
            }
        }
        // Fails with the list of all finished traces, so a wrong or missing rpc name can be seen
        // in the message.
        if (span == null) {
            throw new AssertionError("no trace " + rpcName + " in " + Agent.finishedTraces());
        }
        assertEquals(ServiceTypeConstants.XXLJOB, span.getServiceType());
        return span;
    }

    @Test
    public void registeredBeanClassHandlerIsTraced() throws Exception {
        IJobHandler handler = new DemoHandler();
        // Registration under demoBean comes first; the expected rpc name BEAN(Class)-demoBean
        // carries the registered bean name, which the handler object alone does not hold.
        XxlJobExecutor.registJobHandler("demoBean", handler);
        handler.execute("p");
        Frame span = span("BEAN(Class)-demoBean");
        assertEquals(Boolean.FALSE, span.get("status"));
        assertEquals("bad p", span.get("errorCode"));
    }

    @Test
    public void methodHandlerIsNamedAfterItsAnnotation() throws Exception {
        // The two nulls fill the last two Method parameters of the constructor signature that
        // XxlJobPlugin weaves.
        new MethodJobHandler(new Jobs(), Jobs.class.getMethod("demo", String.class), null, null).execute("p");
        assertEquals("failed p", span("BEAN(Method)-demoJob").get("errorCode"));
    }

    @Test
    public void glueHandlerIsNamedAfterTheHandlerItWraps() throws Exception {
        new GlueJobHandler(new GlueHandler(), 1L).execute("p");
        // The recorded API class is the wrapper GlueJobHandler, while the rpc name takes the
        // wrapped handler's simple name.
        assertEquals(GlueJobHandler.class.getName(), span("GLUE(Java)-GlueHandler").getApi().getClassName());
    }

    @Test
    public void scriptHandlerIsNamedAfterItsGlueTypeAndJob() throws Exception {
        // The log path, the current log file for job 7 and the sharding values (0, 1) are set
        // before the script runs, so the handler has them when it executes.
        XxlJobFileAppender.initLogPath(folder.getRoot().getPath());
        XxlJobFileAppender.contextHolder.set(new File(folder.getRoot(), "7.log").getPath());
        ShardingUtil.setShardingVo(new ShardingUtil.ShardingVO(0, 1));
        // The shell script exit 3 makes the run fail, so the handler returns FAIL's code; the span
        // still carries no exception, because a failed result is not a thrown one.
        ReturnT<String> result = new ScriptJobHandler(7, 1L, "exit 3", GlueTypeEnum.GLUE_SHELL).execute("p");
        assertEquals(IJobHandler.FAIL.getCode(), result.getCode());
        assertEquals(null, span("GLUE(Shell)-ID-7").getException());
    }
}
