/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the agent itself.
 * premain (java -javaagent:agent.jar) or start() (in-process, for tests) loads every TraceMetadataProvider and
 * ProfilerPlugin with ServiceLoader, hands TransformTemplateAware plug-ins their template before setup, and installs
 * the ClassFileTransformer that runs their TransformCallbacks. Each finished sampled trace is printed as one line
 * to stderr, or appended to the file named by -Dagent.trace.out, and kept for finishedTraces().
 * SpringUrlConvergeListener is given the settings and registered on them, so DefaultProfilerConfig.update(..) reaches it.
 * With replay on, ReplayTaskStarter joins the replay runtime's task service, reporters and command controller.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.SpringUrlConvergeListener;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.common.trace.AnnotationKeyMatcher;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;
import net.bytebuddy.agent.ByteBuddyAgent;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Agent {

    private static final Logger LOGGER = Logger.getLogger(Agent.class.getName());
    private static final List<DefaultTrace> FINISHED = new ArrayList<>();
    private static final Map<Short, ServiceType> SERVICE_TYPES = new ConcurrentHashMap<>();

    private static volatile DefaultTraceContext traceContext;
    private static Instrumentation instrumentation;

    private Agent() {
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        start(inst);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        start(inst);
    }

    /** starts the agent in this process; call it before the classes to instrument are loaded */
    public static void start() {
        if (traceContext == null) {
            start(ByteBuddyAgent.install());
        }
    }

    public static synchronized void start(Instrumentation inst) {
        if (traceContext != null) {
            return;
        }
        instrumentation = inst;
        ProfilerConfig config = DefaultProfilerConfig.load();
        traceContext = new DefaultTraceContext(config);
        PluginTransformer transformer = new PluginTransformer(config);
        Interceptors.install(traceContext, transformer, inst);
        SpringUrlConvergeListener.getSingleton().action(config.getProperties(), Collections.emptyMap());
        config.addListener(SpringUrlConvergeListener.getSingleton());
        ClassLoader loader = Agent.class.getClassLoader();
        TraceMetadataSetupContext metadata = new TraceMetadataSetupContext() {
            @Override
            public void addServiceType(ServiceType serviceType) {
                SERVICE_TYPES.put(serviceType.getCode(), serviceType);
            }

            @Override
            public void addServiceType(ServiceType serviceType, AnnotationKeyMatcher primaryAnnotationKeyMatcher) {
                addServiceType(serviceType);
            }
        };
        for (TraceMetadataProvider provider : ServiceLoader.load(TraceMetadataProvider.class, loader)) {
            provider.setup(metadata);
        }
        for (ProfilerPlugin plugin : ServiceLoader.load(ProfilerPlugin.class, loader)) {
            try {
                if (plugin instanceof TransformTemplateAware) {
                    ((TransformTemplateAware) plugin).setTransformTemplate(transformer);
                }
                plugin.setup(() -> config);
                LOGGER.info("plug-in loaded: " + plugin.getClass().getName());
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "plug-in setup failed: " + plugin.getClass().getName(), t);
            }
        }
        ReplayTaskStarter.start(traceContext);
        inst.addTransformer(transformer, true);
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static DefaultTraceContext getTraceContext() {
        return traceContext;
    }

    /** the service type a TraceMetadataProvider registered under this code, or null */
    public static ServiceType findServiceType(short code) {
        return SERVICE_TYPES.get(code);
    }

    /** the sampled traces finished so far, oldest first */
    public static List<DefaultTrace> finishedTraces() {
        synchronized (FINISHED) {
            return new ArrayList<>(FINISHED);
        }
    }

    public static void clearFinishedTraces() {
        synchronized (FINISHED) {
            FINISHED.clear();
        }
    }

    static void report(DefaultTrace trace) {
        String line = trace.toString();
        synchronized (FINISHED) {
            FINISHED.add(trace);
            String out = System.getProperty("agent.trace.out");
            if (out == null) {
                System.err.println(line);
                return;
            }
            try (Writer writer = new FileWriter(out, true)) {
                writer.write(line + System.lineSeparator());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "cannot write " + out, e);
            }
        }
    }
}
