/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the interceptor registry and the dispatcher
 * the woven code calls. An interceptor is made by reflection on its first call: constructor parameters of host types
 * (TraceContext, MethodDescriptor, InterceptorScope, ProfilerConfig, Instrumentor, OnTheFlyTransformTemplate, and
 * ClassLoader: the woven class's loader) are given by type, the others from the
 * arguments given to addInterceptor, in order. Scoped interceptors run as their ExecutionPolicy says. A replay
 * interceptor (AllArgReplayInterceptor) is asked through ReplayInterceptorInvoker whether its answer replaces the
 * method's result.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.OnTheFlyTransformTemplate;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor0;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor1;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor2;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor3;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.IgnoreMethod;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.Scope;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.AllArgReplayInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ReplayInterceptorInvoker;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Interceptors {

    /** the system property key under which the dispatcher is kept */
    static final String KEY = "agent.stub.dispatcher";

    private static final Logger LOGGER = Logger.getLogger(Interceptors.class.getName());
    private static final List<Holder> HOLDERS = new CopyOnWriteArrayList<>();
    private static volatile DefaultTraceContext traceContext;
    private static volatile PluginTransformer transformer;
    private static volatile OnTheFlyTransformTemplate onTheFlyTransformTemplate;

    private Interceptors() {
    }

    static void install(DefaultTraceContext context, PluginTransformer pluginTransformer, Instrumentation instrumentation) {
        traceContext = context;
        transformer = pluginTransformer;
        onTheFlyTransformTemplate = new OnTheFlyTransformTemplate(pluginTransformer, instrumentation);
        System.getProperties().put(KEY, (Function<Object[], Object>) Interceptors::dispatch);
    }

    static synchronized int register(String className, ClassLoader loader, Object[] args, MethodDescriptor descriptor,
                                     String scopeName, ExecutionPolicy policy) {
        HOLDERS.add(new Holder(className, loader == null ? ClassLoader.getSystemClassLoader() : loader,
                args == null ? new Object[0] : args, descriptor, scopeName, policy));
        return HOLDERS.size() - 1;
    }

    /** op, id, target, args [, result, throwable | , returnType] */
    static Object dispatch(Object[] call) {
        Holder holder = HOLDERS.get((Integer) call[1]);
        Object target = call[2];
        Object[] args = (Object[]) call[3];
        if ("replay".equals(call[0])) {
            Object interceptor = holder.interceptor();
            return interceptor instanceof AllArgReplayInterceptor ? ReplayInterceptorInvoker.invoke(traceContext,
                    (AllArgReplayInterceptor) interceptor, target, (String) call[4], args) : null;
        }
        try {
            if ("before".equals(call[0])) {
                holder.before(target, args);
            } else {
                holder.after(target, args, call[4], (Throwable) call[5]);
            }
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "interceptor " + holder.className + " failed", t);
        }
        return null;
    }

    private static final class Holder {
        final String className;
        final ClassLoader loader;
        final Object[] args;
        final MethodDescriptor descriptor;
        String scopeName;
        ExecutionPolicy policy;
        private volatile Object interceptor;
        private InterceptorScope scope;
        private boolean ignoreBefore;
        private boolean ignoreAfter;

        Holder(String className, ClassLoader loader, Object[] args, MethodDescriptor descriptor, String scopeName,
               ExecutionPolicy policy) {
            this.className = className;
            this.loader = loader;
            this.args = args;
            this.descriptor = descriptor;
            this.scopeName = scopeName;
            this.policy = policy;
        }

        Object interceptor() {
            Object made = interceptor;
            return made != null ? made : make();
        }

        /**
         * Pinpoint builds each interceptor when it is added, so a constructor that does not fit
         * fails the instrumentation. This stub builds it here instead, on the first before, after
         * or replay call. Such a failure then surfaces at run time as an IllegalStateException,
         * which dispatch logs and passes over for before and after.
         */
        private synchronized Object make() {
            if (interceptor == null) {
                try {
                    Class<?> type = Class.forName(className, true, loader);
                    Scope annotation = type.getAnnotation(Scope.class);
                    if (scopeName == null && annotation != null) {
                        scopeName = annotation.value();
                        policy = annotation.executionPolicy();
                    }
                    scope = DefaultInterceptorScope.get(scopeName == null ? className : scopeName);
                    Object made = newInstance(type);
                    for (Method method : type.getMethods()) {
                        if (method.isAnnotationPresent(IgnoreMethod.class)) {
                            ignoreBefore |= method.getName().equals("before");
                            ignoreAfter |= method.getName().equals("after");
                        }
                    }
                    interceptor = made;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot make interceptor " + className, e);
                }
            }
            return interceptor;
        }

        private Object newInstance(Class<?> type) throws ReflectiveOperationException {
            Constructor<?>[] constructors = type.getDeclaredConstructors();
            Arrays.sort(constructors, Comparator.comparingInt(c -> -c.getParameterCount()));
            for (Constructor<?> constructor : constructors) {
                Object[] values = arguments(constructor.getParameterTypes());
                if (values != null) {
                    constructor.setAccessible(true);
                    try {
                        return constructor.newInstance(values);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(className + " constructor failed", e.getCause());
                    }
                }
            }
            throw new NoSuchMethodException(className + ": no constructor fits " + Arrays.toString(args));
        }

        /** the constructor arguments, or null when this constructor does not take exactly the given arguments */
        private Object[] arguments(Class<?>[] types) {
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (t == TraceContext.class) {
                    values[i] = traceContext;
                } else if (t == MethodDescriptor.class) {
                    values[i] = descriptor;
                } else if (t == InterceptorScope.class) {
                    values[i] = scope;
                } else if (t == ProfilerConfig.class) {
                    values[i] = traceContext.getProfilerConfig();
                } else if (t == Instrumentor.class) {
                    values[i] = transformer;
                } else if (t == OnTheFlyTransformTemplate.class) {
                    values[i] = onTheFlyTransformTemplate;
                } else if (t == ClassLoader.class) {
                    values[i] = loader;
                } else if (next < args.length && fits(t, args[next])) {
                    values[i] = args[next++];
                } else {
                    return null;
                }
            }
            return next == args.length ? values : null;
        }

        private static boolean fits(Class<?> type, Object value) {
            if (value == null) {
                return !type.isPrimitive();
            }
            if (type.isPrimitive()) {
                type = java.lang.invoke.MethodType.methodType(type).wrap().returnType();
            }
            return type.isInstance(value);
        }

        void before(Object target, Object[] args) {
            Object i = interceptor();
            if (scopeName != null && !scope.getCurrentInvocation().tryEnter(policy)) {
                return;
            }
            if (!ignoreBefore) {
                call(i, target, args, null, null, true);
            }
        }

        void after(Object target, Object[] args, Object result, Throwable throwable) {
            Object i = interceptor();
            if (scopeName != null) {
                InterceptorScopeInvocation invocation = scope.getCurrentInvocation();
                boolean run = invocation.canLeave(policy);
                try {
                    if (run && !ignoreAfter) {
                        call(i, target, args, result, throwable, false);
                    }
                } finally {
                    invocation.leave(policy);
                }
            } else if (!ignoreAfter) {
                call(i, target, args, result, throwable, false);
            }
        }

        private static void call(Object i, Object target, Object[] args, Object result, Throwable throwable, boolean before) {
            if (i instanceof AroundInterceptor) {
                if (before) ((AroundInterceptor) i).before(target, args); else ((AroundInterceptor) i).after(target, args, result, throwable);
                return;
            }
            Object[] a = Arrays.copyOf(args, Math.max(args.length, 3));
            if (i instanceof AroundInterceptor0) {
                if (before) ((AroundInterceptor0) i).before(target); else ((AroundInterceptor0) i).after(target, result, throwable);
            } else if (i instanceof AroundInterceptor1) {
                if (before) ((AroundInterceptor1) i).before(target, a[0]); else ((AroundInterceptor1) i).after(target, a[0], result, throwable);
            } else if (i instanceof AroundInterceptor2) {
                if (before) ((AroundInterceptor2) i).before(target, a[0], a[1]); else ((AroundInterceptor2) i).after(target, a[0], a[1], result, throwable);
            } else if (i instanceof AroundInterceptor3) {
                if (before) ((AroundInterceptor3) i).before(target, a[0], a[1], a[2]); else ((AroundInterceptor3) i).after(target, a[0], a[1], a[2], result, throwable);
            }
        }
    }
}
