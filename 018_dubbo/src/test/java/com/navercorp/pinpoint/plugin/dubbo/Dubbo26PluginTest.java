/*
 * Runs Dubbo 2.6 under the agent and checks what the plugin yields: server metadata on export,
 * per-method call metrics on both sides, continuation of a caller's trace on the provider, and
 * project and group attachments on results. One injvm exporter and one proxy are set up once for
 * the class, so every test shares them along with the global metrics and finished traces.
 */
package com.navercorp.pinpoint.plugin.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.ProxyFactory;
import com.alibaba.dubbo.rpc.RpcContext;
import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencer;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Dubbo 2.6 (com.alibaba.dubbo), woven by the stand-in agent (execution dubbo26: profiler.projectId p26,
 * profiler.monitoringGroup g26). Provider and consumer talk in-process through Dubbo's injvm protocol.
 */
@RunWith(AgentRunner.class)
public class Dubbo26PluginTest {

    /**
     * The metric key: the interface's full name, a colon and the method name.
     */
    private static final String METHOD = Greeter.class.getName() + ":greet";
    private static Exporter<Greeter> exporter;
    private static Greeter greeter;

    @BeforeClass
    public static void export() {
        // An injvm URL keeps provider and consumer in this JVM with no network.
        URL url = URL.valueOf("injvm://127.0.0.1/" + Greeter.class.getName());
        // The adaptive extensions pick their implementation from the URL's protocol at call time.
        Protocol protocol = ExtensionLoader.getExtensionLoader(Protocol.class).getAdaptiveExtension();
        ProxyFactory proxyFactory = ExtensionLoader.getExtensionLoader(ProxyFactory.class).getAdaptiveExtension();
        // The provider joins the name and the count, so greet("ab", 2) returns "ab2".
        exporter = protocol.export(proxyFactory.getInvoker((Greeter) (name, times) -> name + times, Greeter.class, url));
        // The proxy refers to the same URL, so each greet passes through consumer and provider
        // code.
        greeter = proxyFactory.getProxy(protocol.refer(Greeter.class, url));
    }

    @AfterClass
    public static void unexport() {
        // Unexports what the class-level setup exported.
        exporter.unexport();
    }

    /**
     * Sums the call counts for the method across every metric whose tag list matches exactly.
     */
    private static long count(String tag, String method) {
        long count = 0;
        for (MetricStatIntelligencer metric : MetricStatIntelligencer.all()) {
            // Whole lists are compared: a null tag matches only untagged (provider) metrics, and
            // "consumer" matches only metrics tagged with exactly that.
            if (Arrays.asList(metric.getTags()).equals(tag == null ? Arrays.asList() : Arrays.asList(tag))) {
                count += metric.getCount(method);
            }
        }
        return count;
    }

    @Test
    public void exportPublishesServerMetadata() {
        ServiceConfig<Greeter> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("dubbo26-test"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocols(java.util.Arrays.asList(new ProtocolConfig("dubbo", 20882), new ProtocolConfig("rest")));
        service.setInterface(Greeter.class);
        service.setRef((name, times) -> name);
        // With export set to false Dubbo skips the real export, so the assertion relies only on
        // what the agent takes from the config.
        service.setExport(false);
        service.export();
        String holder = Agent.getTraceContext().getServerMetaDataHolder().toString();
        assertTrue(holder, holder.contains("DUBBO/2.6.12") && holder.contains("ports=[20882, 20880]"));
    }

    @Test
    public void callsAreCountedAndTimedPerMethod() {
        // Metrics and the proxy are shared across tests, so counts are read before the calls and
        // compared as deltas.
        long consumer = count("consumer", METHOD);
        long provider = count(null, METHOD);
        greeter.greet("a", 1);
        greeter.greet("b", 2);
        // Each greet is counted once on the consumer side and once on the provider side, so two
        // calls add 2 to each.
        assertEquals(consumer + 2, count("consumer", METHOD));
        assertEquals(provider + 2, count(null, METHOD));
        // At least one untagged metric must also have recorded time for the method.
        assertTrue(MetricStatIntelligencer.all().toString(), MetricStatIntelligencer.all().stream()
                .anyMatch(metric -> metric.getTags().length == 0 && metric.getTotalNanos(METHOD) > 0));
    }

    @Test
    public void providerSpanContinuesTheCallersTrace() {
        RpcContext context = RpcContext.getContext();
        // Attachments set on the RpcContext go with the next consumer call and reach the provider.
        context.setAttachment(Header.HTTP_TRACE_ID.toString(), "caller^1^7");
        context.setAttachment(Header.HTTP_SPAN_ID.toString(), "11");
        context.setAttachment(Header.HTTP_PARENT_SPAN_ID.toString(), "10");
        context.setAttachment(Header.HTTP_PARENT_APPLICATION_NAME.toString(), "caller");
        // The project and group equal the agent's configured values, which lets the provider
        // continue the caller's trace instead of starting a new one.
        context.setAttachment(Header.PROJECT_ID.toString(), "p26");
        context.setAttachment(Header.HTTP_MONITORING_GROUP.toString(), "g26");
        assertEquals("ab2", greeter.greet("ab", 2));
        DefaultTrace provider = null;
        // Scans every finished trace and keeps the last one carrying the caller's transaction id.
        for (DefaultTrace trace : Agent.finishedTraces()) {
            if ("caller^1^7".equals(trace.getTraceId().getTransactionId())) {
                provider = trace;
            }
        }
        assertNotNull(Agent.finishedTraces().toString(), provider);
        assertEquals(DubboConstants.DUBBO_SERVICE_TYPE, provider.getSpan().getServiceType());
        // The provider span takes its id from the span id attachment, "11".
        assertEquals(11L, provider.getTraceId().getSpanId());
        // The rpc name uses the interface's simple name.
        assertEquals("Greeter:greet", provider.getSpan().getRpcName());
    }

    @Test
    public void resultsCarryThisAgentsProjectAndGroup() {
        greeter.greet("ab", 1);
        // After the call, the server context carries this agent's own project and group as
        // attachments.
        assertEquals("p26", RpcContext.getServerContext().getAttachment(Header.PROJECT_ID.toString()));
        assertEquals("g26", RpcContext.getServerContext().getAttachment(Header.HTTP_MONITORING_GROUP.toString()));
    }
}
