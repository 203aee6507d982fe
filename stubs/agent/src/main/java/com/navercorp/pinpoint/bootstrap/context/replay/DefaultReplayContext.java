/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the replay state of one TraceContext. The
 * datasource is made, on first use and when "profiler.replay.enable" is true, by the
 * ReplayDatasourceFactory that "profiler.replay.datasource.factory" names; replay call contexts come
 * from the replay runtime's ReplayCallContextManager (047), found by name. Once the agent has made the replay
 * runtime's TaskService (ReplayTaskStarter), the commands plug-ins register here are registered there too, so
 * commands received by a controller reach them.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.InMemoryReplayReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.ReplayFilter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultReplayContext implements ReplayContext {

    static final String CALL_CONTEXT_MANAGER = "com.navercorp.pinpoint.yittrace.manager.ReplayCallContextManager";

    private static final Object NULL_RETURN = new Object() {
        @Override
        public String toString() {
            return "NULL_RETURN";
        }
    };

    private final ReplayConfig replayConfig;
    private final String applicationName;
    private final Map<String, CommandListener> commandListeners = new ConcurrentHashMap<>();
    private final InMemoryReplayReporter reporter = new InMemoryReplayReporter();
    private volatile ReplayFilter replayFilter;

    private volatile boolean datasourceCreated;
    private volatile ReplayDatasource replayDatasource;
    private volatile Object callContextManager;
    private volatile Object taskService;

    public DefaultReplayContext(ProfilerConfig profilerConfig, String applicationName) {
        this.replayConfig = ReplayConfig.getOrCreate(profilerConfig);
        this.applicationName = applicationName;
    }

    @Override
    public boolean isReplaying() {
        return replayConfig.isProfilerReplayEnable() && getReplayDatasource() != null;
    }

    @Override
    public ReplayDatasource getReplayDatasource() {
        if (!datasourceCreated) {
            synchronized (this) {
                if (!datasourceCreated) {
                    replayDatasource = createDatasource();
                    datasourceCreated = true;
                }
            }
        }
        return replayDatasource;
    }

    private ReplayDatasource createDatasource() {
        if (!replayConfig.isProfilerReplayEnable()) {
            return null;
        }
        final String factoryName = replayConfig.getProfilerReplayDatasourceFactory();
        try {
            final ReplayDatasourceFactory factory = (ReplayDatasourceFactory) loadClass(factoryName).getDeclaredConstructor().newInstance();
            factory.setConfig(replayConfig, applicationName);
            return factory.create();
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[replay] can not create the replay datasource with " + factoryName + ": " + e);
            return null;
        }
    }

    @Override
    public Object nullReturn() {
        return NULL_RETURN;
    }

    @Override
    public ReplayCallContext newReplayCallContext() {
        return (ReplayCallContext) callManager("create", new Class<?>[0]);
    }

    @Override
    public ReplayCallContext getReplayCallContext(Long id, boolean removeAfter) {
        return (ReplayCallContext) callManager("get", new Class<?>[]{long.class, boolean.class}, id, removeAfter);
    }

    private Object callManager(String name, Class<?>[] types, Object... args) {
        try {
            Object manager = callContextManager;
            if (manager == null) {
                manager = loadClass(CALL_CONTEXT_MANAGER).getDeclaredConstructor().newInstance();
                callContextManager = manager;
            }
            final Method method = manager.getClass().getMethod(name, types);
            return method.invoke(manager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no replay call contexts without " + CALL_CONTEXT_MANAGER, e);
        }
    }

    /** a class of the replay runtime: from the thread's context class loader, else from the agent's */
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException ignored) {
                // fall back to this class's loader
            }
        }
        return Class.forName(name);
    }

    @Override
    public void register(CommandListener commandListener) {
        commandListeners.put(commandListener.name(), commandListener);
        callTaskService("register", commandListener);
    }

    @Override
    public void deregister(CommandListener commandListener) {
        commandListeners.remove(commandListener.name(), commandListener);
        callTaskService("deregister", commandListener);
    }

    /** the replay runtime's TaskService; the listeners registered so far are registered on it */
    public void setTaskService(Object taskService) {
        this.taskService = taskService;
        for (CommandListener commandListener : commandListeners.values()) {
            callTaskService("register", commandListener);
        }
    }

    private void callTaskService(String name, CommandListener commandListener) {
        final Object service = taskService;
        if (service == null) {
            return;
        }
        try {
            service.getClass().getMethod(name, CommandListener.class).invoke(service, commandListener);
        } catch (ReflectiveOperationException e) {
            System.err.println("[replay] can not " + name + " " + commandListener.name() + " on the task service: " + e);
        }
    }

    @Override
    public CommandListener getCommandListener(String name) {
        return commandListeners.get(name);
    }

    @Override
    public CommandStatReporter getCommandStatReporter() {
        return reporter;
    }

    @Override
    public TaskResultReporter getTaskResultReporter() {
        return reporter;
    }

    @Override
    public ReplayFilter getReplayFilter() {
        return replayFilter;
    }

    @Override
    public void setReplayFilter(ReplayFilter replayFilter) {
        this.replayFilter = replayFilter;
    }
}
