/*
 * Exercises the Dubbo 2.7 plugin against a real provider and consumer. Before any test, a
 * GreeterImpl is exported on a free loopback port, and a ReferenceConfig is pointed straight at
 * that port. call() opens a trace, runs greet("ab", 2) and returns the closed trace for
 * inspection. The tests check four things: consumer and provider spans share a transaction, the
 * Netty encode and decode blocks are present, the per-channel request map is emptied after a
 * timeout or a batched response, and server metadata is published on export. Recording tests clear
 * the shared static RecordStore first, then check the consumer and provider data, async results
 * and a round trip through the Jackson codec.
 */
package com.navercorp.pinpoint.plugin.dubbo;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.recorder.RecordStore;
import com.navercorp.pinpoint.bootstrap.recorder.ResultRecorder;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonObjectCoder;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonObjectDecoder;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventBody;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.rpc.Exporter;
import org.apache.dubbo.rpc.Protocol;
import org.apache.dubbo.rpc.ProxyFactory;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;
import com.navercorp.pinpoint.plugin.dubbo.interceptor.ApacheDubboNetty4ChannelHandlerReadInterceptor;
import com.navercorp.pinpoint.plugin.dubbo.interceptor.ApacheDubboNetty4ChannelInterceptor;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import org.apache.dubbo.remoting.exchange.Response;
import org.apache.dubbo.remoting.exchange.support.MultiMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A Dubbo 2.7 provider and consumer in one process over loopback (direct URL, no registry), woven by the stand-in
 * agent (execution dubbo27: recording and the Netty phase tracing on).
 */
@RunWith(AgentRunner.class)
public class Dubbo27PluginTest {

    /**
     * Chosen once in export() and reused by every later reference, including those built by
     * asyncReference().
     */
    private static int port;
    private static Exporter<Greeter> exporter;
    private static ReferenceConfig<Greeter> reference;

    /**
     * greet returns name repeated times: ("ab", 2) gives "abab". A negative count makes
     * String.repeat throw IllegalArgumentException, which the async exception test relies on.
     */
    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name, int times) {
            return name.repeat(times);
        }
    }

    @BeforeClass
    public static void export() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so that Dubbo
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // exported through the protocol with the bind address written so that Dubbo keeps it: 127.0.0.1 alone
        // (Dubbo binds every address for 127.0.0.1 and ServiceConfig gives no other way)
        URL url = URL.valueOf("dubbo://127.0.0.1:" + port + "/" + Greeter.class.getName() + "?bind.ip=::ffff:127.0.0.1&bind.port=" + port
                + "&interface=" + Greeter.class.getName());
        // The invoker comes from the adaptive ProxyFactory and is exported by the adaptive
        // Protocol directly, so the bind.ip and bind.port parameters reach the server exactly as
        // written in the URL.
        exporter = ExtensionLoader.getExtensionLoader(Protocol.class).getAdaptiveExtension().export(
                ExtensionLoader.getExtensionLoader(ProxyFactory.class).getAdaptiveExtension().getInvoker(new GreeterImpl(), Greeter.class, url));
        ApplicationConfig application = new ApplicationConfig("dubbo27-test");
        // Keeps Dubbo from starting its QoS command server for this application.
        application.setQosEnable(false);
        reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setInterface(Greeter.class);
        // A direct URL: the consumer connects to the exported port without any registry lookup.
        reference.setUrl("dubbo://127.0.0.1:" + port);
    }

    @AfterClass
    public static void unexport() {
        // The consumer reference is torn down before the exported service is removed.
        reference.destroy();
        exporter.unexport();
    }

    /**
     * Expects "abab", which is "ab" repeated twice. The cast relies on the agent's trace context
     * handing out DefaultTrace objects.
     */
    private static DefaultTrace call() {
        Greeter greeter = reference.get();
        DefaultTrace trace = (DefaultTrace) Agent.getTraceContext().newTraceObject();
        assertEquals("abab", greeter.greet("ab", 2));
        trace.close();
        return trace;
    }

    /**
     * Keeps span events whose API full name starts with the given prefix; events without an API
     * are skipped. Phase blocks such as "Dubbo Request Encode" are found the same way.
     */
    private static List<Frame> events(DefaultTrace trace, String api) {
        List<Frame> events = new ArrayList<>();
        for (Frame event : trace.getSpanEvents()) {
            if (event.getApi() != null && event.getApi().getFullName().startsWith(api)) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void consumerCallContinuesInProviderSpan() throws Exception {
        DefaultTrace trace = call();
        // get(0) throws IndexOutOfBoundsException, failing the test, if the consumer interceptor
        // recorded no event on AsyncToSyncInvoker.invoke.
        Frame consumer = events(trace, "org.apache.dubbo.rpc.protocol.AsyncToSyncInvoker.invoke").get(0);
        assertEquals(DubboConstants.DUBBO_CONSUMER_SERVICE_TYPE, consumer.getServiceType());
        assertEquals("127.0.0.1:" + port, consumer.getDestinationId());
        // The HTTP_URL annotation carries "interface@method".
        assertEquals(Greeter.class.getName() + "@greet", consumer.getAttributes().get(AnnotationKey.HTTP_URL.getName()));
        // The expected argument annotation for ("ab", 2) is "ab&".
        assertEquals("ab&", consumer.getAttributes().get(AnnotationKey.DUBBO_ARGS_ANNOTATION_KEY.getName()));

        DefaultTrace provider = null;
        // The provider span is finished on a server thread, so finished traces are polled up to 50
        // times at 20 ms. A match is a DUBBO service span whose span id equals the consumer
        // event's nextSpanId.
        for (int i = 0; i < 50 && provider == null; i++) {
            for (DefaultTrace t : Agent.finishedTraces()) {
                if (t.getSpan().getServiceType() == DubboConstants.DUBBO_SERVICE_TYPE
                        && consumer.get("nextSpanId").equals(t.getTraceId().getSpanId())) {
                    provider = t;
                }
            }
            Thread.sleep(20);
        }
        assertNotNull(provider);
        // The same transaction id shows that the trace context travelled inside the Dubbo request.
        assertEquals(trace.getTraceId().getTransactionId(), provider.getTraceId().getTransactionId());
        assertEquals("Greeter:greet", provider.getSpan().getRpcName());
        assertEquals("ab&", provider.getSpan().getAttributes().get(AnnotationKey.DUBBO_ARGS_ANNOTATION_KEY.getName()));
    }

    @Test
    public void nettyPhasesAreBlocksOfTheCallersTrace() {
        DefaultTrace trace = call();
        // Exactly one encode block and one response-decode block per call; the trace dump is the
        // failure message.
        assertEquals(trace.toString(), 1, events(trace, "Dubbo Request Encode").size());
        assertEquals(trace.toString(), 1, events(trace, "Network And Dubbo Response Decode").size());
    }

    @Test
    public void requestThatTimesOutLeavesTheChannelMap() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            ReferenceConfig<Greeter> slow = new ReferenceConfig<>();
            slow.setApplication(reference.getApplication());
            slow.setInterface(Greeter.class);
            slow.setUrl("dubbo://127.0.0.1:" + silent.getLocalPort());
            slow.setTimeout(300);
            Greeter greeter = slow.get();
            Trace trace = Agent.getTraceContext().newTraceObject();
            try {
                greeter.greet("ab", 2);
                // Reached only if the call returned instead of throwing RpcException.
                fail();
            } catch (RpcException expected) {
            }
            trace.close();
            // NettyChannel's static CHANNEL_MAP is read by reflection to find the Netty channel
            // whose remote port is the silent server's.
            Field channels = Class.forName("org.apache.dubbo.remoting.transport.netty4.NettyChannel").getDeclaredField("CHANNEL_MAP");
            channels.setAccessible(true);
            Map<Long, Trace> requests = null;
            for (Object channel : ((Map<?, ?>) channels.get(null)).keySet()) {
                if (((InetSocketAddress) ((Channel) channel).remoteAddress()).getPort() == silent.getLocalPort()) {
                    // This is the map of pending request traces that the channel interceptor keeps
                    // on the channel. It must exist and be empty after the timeout.
                    requests = ((Channel) channel).attr(ApacheDubboNetty4ChannelInterceptor.ARMS_TRACE_ATTR).get();
                }
            }
            // Destroyed before the assertion, so the slow reference is closed even when the
            // assertion fails.
            slow.destroy();
            assertTrue(String.valueOf(requests), requests != null && requests.isEmpty());
        }
    }

    @Test
    public void exportPublishesServerMetadata() {
        ApplicationConfig application = new ApplicationConfig("dubbo27-metadata");
        application.setQosEnable(false);
        ServiceConfig<Greeter> service = new ServiceConfig<>();
        service.setApplication(application);
        // NO_AVAILABLE means no registry. With export set to false, Dubbo does not open port
        // 20881, so that number is only expected in the metadata string.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", 20881));
        service.setInterface(Greeter.class);
        service.setRef(new GreeterImpl());
        service.setExport(false);
        service.export();
        String holder = Agent.getTraceContext().getServerMetaDataHolder().toString();
        // The metadata holder must contain the Dubbo server info and the "dubbo=20881" protocol
        // entry.
        assertTrue(holder, holder.contains("DUBBO/2.7.23") && holder.contains("dubbo=20881"));
    }

    @Test
    public void providerAndConsumerCallsAreRecorded() {
        // RecordStore is static and shared by all tests, so it is cleared so that only this call's
        // records are seen.
        RecordStore.clear();
        call();
        boolean provider = false;
        boolean consumer = false;
        for (ResultRecorder recorded : RecordStore.getRecorded()) {
            // The provider side records request data of type DUBBO_PROVIDER with api
            // "interface:greet". The consumer side adds DUBBO_CONSUMER event data. Both flags
            // accumulate with |= over every recorder.
            if (recorded.getRequestData() != null) {
                provider |= recorded.getRequestData().getDataType() == RecordDataType.DUBBO_PROVIDER.getCode()
                        && (Greeter.class.getName() + ":greet").equals(recorded.getRequestData().getApi());
            }
            for (int i = 0; i < recorded.getEventDatas().size(); i++) {
                consumer |= recorded.getEventDatas().get(i).getDataType() == RecordDataType.DUBBO_CONSUMER.getCode();
            }
        }
        assertTrue(RecordStore.getRecorded().toString(), provider && consumer);
    }

    @Test
    public void recordedConsumerResultReadsBackForReplay() throws Exception {
        RecordStore.clear();
        call();
        // If several consumer events exist, the last one found sets the body's result.
        RecordEventBody body = new RecordEventBody();
        for (ResultRecorder recorded : RecordStore.getRecorded()) {
            for (RecordData event : recorded.getEventDatas()) {
                if (event.getDataType() == RecordDataType.DUBBO_CONSUMER.getCode()) {
                    body.setResult(BaseData.create(RecordResult.class, event.getResult()));
                }
            }
        }
        // Encodes the body with JacksonObjectCoder and decodes it back. This shows that the
        // RecordResult type and its "abab" result survive serialization.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JacksonObjectCoder().encodeBody(bytes, body);
        RecordEventBody read = new JacksonObjectDecoder().decoderBody(ByteBuffer.wrap(bytes.toByteArray()));
        assertEquals("abab", ((RecordResult) read.getResult().getData()).getResult());
    }

    @Test
    public void asyncCallIsRecordedWhenItsResponseArrives() throws Exception {
        // A separate async reference per test, created and obtained before RecordStore is cleared,
        // and destroyed at the end.
        ReferenceConfig<Greeter> async = asyncReference();
        Greeter greeter = async.get();
        RecordStore.clear();
        Trace trace = Agent.getTraceContext().newTraceObject();
        // With async on, the proxy returns at once, and the real value arrives through the future
        // in RpcContext.
        greeter.greet("cd", 2);
        assertEquals("cdcd", RpcContext.getContext().getCompletableFuture().get(10, TimeUnit.SECONDS));
        trace.close();
        // The record is written when the response arrives, possibly on another thread, so
        // recordedConsumerResult polls for it.
        RecordResult recorded = recordedConsumerResult(trace);
        async.destroy();
        assertNotNull(RecordStore.getRecorded().toString(), recorded);
        assertTrue(recorded.isAsync());
        assertEquals("cdcd", recorded.getResult());
    }

    @Test
    public void asyncServiceExceptionIsRecordedWhenItsResponseArrives() throws Exception {
        ReferenceConfig<Greeter> async = asyncReference();
        Greeter greeter = async.get();
        RecordStore.clear();
        Trace trace = Agent.getTraceContext().newTraceObject();
        // times -1 makes the provider's String.repeat throw, so the future completes
        // exceptionally. handle() maps that case to true.
        greeter.greet("cd", -1);
        CompletableFuture<Object> future = RpcContext.getContext().getCompletableFuture();
        assertTrue(future.handle((value, error) -> error != null).get(10, TimeUnit.SECONDS));
        trace.close();
        RecordResult recorded = recordedConsumerResult(trace);
        async.destroy();
        assertNotNull(RecordStore.getRecorded().toString(), recorded);
        assertTrue(recorded.isAsync());
        assertNotNull(recorded.getException());
    }

    private ReferenceConfig<Greeter> asyncReference() {
        ReferenceConfig<Greeter> async = new ReferenceConfig<>();
        async.setApplication(reference.getApplication());
        async.setInterface(Greeter.class);
        async.setUrl("dubbo://127.0.0.1:" + port);
        async.setAsync(true);
        return async;
    }

    /**
     * Scans RecordStore up to 50 times, sleeping 20 ms before each scan. It matches DUBBO_CONSUMER
     * events whose result is a RecordResult and whose recorder has the trace's transaction id. It
     * returns null if none appears, which the callers assert against.
     */
    private static RecordResult recordedConsumerResult(Trace trace) throws InterruptedException {
        RecordResult recorded = null;
        for (int i = 0; i < 50 && recorded == null; i++) {
            Thread.sleep(20);
            for (ResultRecorder span : RecordStore.getRecorded()) {
                for (RecordData event : span.getEventDatas()) {
                    if (event.getDataType() == RecordDataType.DUBBO_CONSUMER.getCode() && event.getResult() instanceof RecordResult
                            && span.getTransactionId().equals(trace.getTraceId().getTransactionId())) {
                        recorded = (RecordResult) event.getResult();
                    }
                }
            }
        }
        return recorded;
    }

    @Test
    public void readEndsTheBlockOfEachResponseOfABatch() {
        // EmbeddedChannel supplies a real pipeline and handler context without any network.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        Map<Long, Trace> requests = new ConcurrentHashMap<>();
        channel.attr(ApacheDubboNetty4ChannelInterceptor.ARMS_TRACE_ATTR).set(requests);
        Trace trace = Agent.getTraceContext().newTraceObject();
        trace.traceBlockBegin();
        // Only response id 2 has a pending trace. The batch also carries id 1, which has no entry
        // and must be skipped without stopping the processing of id 2.
        requests.put(2L, trace);
        MultiMessage batch = MultiMessage.create();
        batch.addMessage(new Response(1L));
        batch.addMessage(new Response(2L));
        // The interceptor is called directly with the arguments of channelRead(ctx, msg): the
        // first context and the MultiMessage.
        new ApacheDubboNetty4ChannelHandlerReadInterceptor(Agent.getTraceContext(), null)
                .before(null, new Object[]{channel.pipeline().firstContext(), batch});
        trace.close();
        // An empty map means the block for response 2 was ended and its entry removed.
        assertTrue(requests.isEmpty());
    }
}
