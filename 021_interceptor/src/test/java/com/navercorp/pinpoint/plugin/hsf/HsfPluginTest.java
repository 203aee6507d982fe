/*
 * Runs HSF consumers and a provider in one process over loopback and checks the woven tracing end
 * to end. Each call is made inside a trace, and the test checks its consumer span event. It then
 * polls the finished traces for the provider span that continues the call. Other tests check that
 * a trace is carried into the wrapper's pool, that no trace leaks from a call made outside one,
 * and that executor pools are registered for pool metrics. All tests share one server started
 * before the class.
 */
package com.navercorp.pinpoint.plugin.hsf;

import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolMetricsContainer;
import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolMetricsExporter;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.taobao.hsf.executor.DynamicExecutorManager;
import com.taobao.hsf.executor.HSFExecutorManager;
import com.taobao.hsf.invocation.InvocationClient;
import com.taobao.hsf.invocation.TargetAddress;
import com.taobao.hsf.remoting.RemotingURL;
import com.taobao.hsf.remoting.client.RemotingClient;
import com.taobao.hsf.server.HSFServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * HSF consumers and a provider in one process over loopback (stand-in HSF), woven by the stand-in agent.
 */
@RunWith(AgentRunner.class)
public class HsfPluginTest {

    /**
     * Service name in "interface:version" form; rpc names are this plus "@" and the method name.
     */
    private static final String SERVICE = "demo.Echo:1.0.0";

    public interface Echo {
        String echo(String text, int times);
    }

    public static class EchoImpl implements Echo {
        @Override
        public String echo(String text, int times) {
            // Each result is checkable: echo("ab", 2) returns "abab".
            return text.repeat(times);
        }
    }

    private static HSFServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The server's executor manager is itself woven, so its pools are registered as in
        // executorPoolsAreRegisteredAndFlaggedOnce.
        server = new HSFServer(new HSFExecutorManager(new DynamicExecutorManager(2, 4))).publish(SERVICE, new EchoImpl()).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Returns the first span event of the given service type, or null if there is none.
     */
    private static Frame event(DefaultTrace trace, ServiceType type) {
        for (Frame event : trace.getSpanEvents()) {
            if (event.getServiceType() == type) {
                return event;
            }
        }
        return null;
    }

    /** the provider span that continued the consumer's call */
    private static Frame assertProviderContinues(DefaultTrace trace, Frame consumer) throws InterruptedException {
        // The provider span finishes on a server thread, so it may not be in the finished list yet
        // when the consumer call returns.
        DefaultTrace provider = null;
        // Polls up to 50 times with a 20 ms sleep, about one second in all, before giving up.
        for (int i = 0; i < 50 && provider == null; i++) {
            for (DefaultTrace t : Agent.finishedTraces()) {
                // The provider span is the one whose span id equals the nextSpanId the consumer
                // span event handed on.
                if (t.getSpan().getServiceType() == HsfConstants.HSF_PROVIDER_SERVICE_TYPE
                        && consumer.get("nextSpanId").equals(t.getTraceId().getSpanId())) {
                    provider = t;
                }
            }
            // The sleep runs even in the round that found the span, adding at most 20 ms.
            Thread.sleep(20);
        }
        assertNotNull(provider);
        // The same transaction id shows that the provider continued the consumer's trace rather
        // than starting a new one.
        assertEquals(trace.getTraceId().getTransactionId(), provider.getTraceId().getTransactionId());
        Frame span = provider.getSpan();
        assertEquals(SERVICE + "@echo", span.getRpcName());
        // Expected annotations of the arguments ("ab", 2) and of the result "abab".
        assertEquals("ab&", span.getAttributes().get(AnnotationKey.HSF_ARGS_ANNOTATION_KEY.getName()));
        assertEquals("abab", span.getAttributes().get(AnnotationKey.HSF_RESULT_ANNOTATION_KEY.getName()));
        return span;
    }

    private static Frame assertCall(Echo echo, int port) throws InterruptedException {
        // The trace is open while echo runs, so the consumer interceptor records into it.
        DefaultTrace trace = (DefaultTrace) Agent.getTraceContext().newTraceObject();
        assertEquals("abab", echo.echo("ab", 2));
        trace.close();
        Frame consumer = event(trace, HsfConstants.HSF_CONSUMER_SERVICE_TYPE);
        assertNotNull(consumer);
        // The destination is the address and port the proxy connected to.
        assertEquals("127.0.0.1:" + port, consumer.getDestinationId());
        // The consumer's HTTP_URL attribute holds the rpc name, service name plus "@echo".
        assertEquals(SERVICE + "@echo", consumer.getAttributes().get(AnnotationKey.HTTP_URL.getName()));
        return assertProviderContinues(trace, consumer);
    }

    @Test
    public void v21CallContinuesInProvider() throws Exception {
        Frame provider = assertCall(RemotingClient.proxy(Echo.class, SERVICE, new RemotingURL("127.0.0.1", server.getPort())), server.getPort());
        // -Dprofiler.gray.env=blue:127.0.0.1 (pom): this host is in gray group blue
        assertEquals(Collections.singletonMap("env", "blue"), provider.get("tags"));
    }

    @Test
    public void v22CallContinuesInProviderOverTcpAndHttp() throws Exception {
        // The boolean selects transport: false uses the TCP port and true the HTTP port, each
        // checked against its own destination.
        assertCall(InvocationClient.proxy(Echo.class, SERVICE, new TargetAddress("127.0.0.1", server.getPort()), false), server.getPort());
        assertCall(InvocationClient.proxy(Echo.class, SERVICE, new TargetAddress("127.0.0.1", server.getHttpPort()), true), server.getHttpPort());
    }

    @Test
    public void consumerClosesTheTraceItOpens() {
        Echo echo = RemotingClient.proxy(Echo.class, SERVICE, new RemotingURL("127.0.0.1", server.getPort()));
        assertEquals("x", echo.echo("x", 1));
        // The call is made with no trace open; afterwards no raw trace may remain bound to this
        // thread.
        assertNull(Agent.getTraceContext().currentRawTraceObject());
    }

    @Test
    public void wrapperCarriesTraceIntoPool() throws Exception {
        // One core and one maximum thread, so the task runs on a pool thread and not the caller's.
        HSFExecutorManager executor = new HSFExecutorManager(new DynamicExecutorManager(1, 1));
        CountDownLatch ran = new CountDownLatch(1);
        Trace trace = Agent.getTraceContext().newTraceObject();
        executor.execute(SERVICE, ran::countDown);
        // The caller's trace closes before the task is known to have run, so the async trace has
        // to finish on its own.
        trace.close();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        executor.shutdown();
        DefaultTrace async = null;
        for (int i = 0; i < 50 && async == null; i++) {
            for (DefaultTrace t : Agent.finishedTraces()) {
                // The async trace is matched by the caller's transaction id.
                if (t.isAsync() && t.getTraceId().getTransactionId().equals(trace.getTraceId().getTransactionId())) {
                    async = t;
                }
            }
            Thread.sleep(20);
        }
        assertNotNull(async);
        // Its first span event is the block FlyzooRunnableRunInterceptor opened around run().
        assertEquals("run", async.getSpanEvents().get(0).getApi().getMethodName());
    }

    @Test
    public void executorPoolsAreRegisteredAndFlaggedOnce() {
        // Sets a shared static value that is not restored afterwards; the assertion below expects
        // creating the manager to leave it as it is.
        ArmsApmConstants.agentCustomArgs = "hsf=1";
        DynamicExecutorManager pools = new DynamicExecutorManager(1, 1);
        // Allocates a pool for SERVICE with sizes 1 and 2; the 2 is what the exporter must report
        // as the maximum pool size.
        pools.allocate(SERVICE, 1, 2);
        new HSFExecutorManager(pools).shutdown();
        assertEquals("hsf=1", ArmsApmConstants.agentCustomArgs);
        boolean registered = false;
        for (ThreadPoolMetricsExporter exporter : ThreadPoolMetricsContainer.getInstance().getExporters()) {
            // The test passes if any exporter has this service's name, type "HSF" and maximum size
            // 2.
            registered |= SERVICE.equals(exporter.getName()) && "HSF".equals(exporter.getType()) && exporter.getMaxPoolSize() == 2;
        }
        assertTrue(registered);
    }
}
