/*
 * Rewrites Dubbo 2.7 config objects while a replay runs and does nothing otherwise. Each
 * interceptor instance is bound to one intercepted method, and the name taken at construction
 * decides the change. setProtocol and get act before the call and setRegistry after it. After
 * every intercepted method, the consumer and remote adjustments of the class service also run.
 */
package com.navercorp.pinpoint.plugin.dubbo.apache.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.plugin.dubbo.version.DubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboClassService;

/**
 * While replaying, keeps Dubbo 2.7 config away from the outside: providers bind to 127.0.0.1 without a registry,
 * consumers point nowhere ("N/A"), lazily and unchecked. It runs on the config's constructor and setters.
 */
public class ApacheDubboReplayConfigInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;
    private final String methodName;
    private final DubboClassService dubboClassService = ApacheDubboClassService.getINSTANCE();

    public ApacheDubboReplayConfigInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        // The name is read once, so each call only compares strings and never inspects the
        // descriptor again.
        this.methodName = descriptor.getMethodName();
    }

    @Override
    public void before(Object target, Object[] args) {
        if (!YitRepeater.replaying(traceContext)) {
            return;
        }
        // The registry change for setProtocol runs before the call and receives the incoming
        // protocol config in args[0].
        if ("setProtocol".equals(methodName)) {
            dubboClassService.changeDubboRegistryBefore(target, args[0]);
        } else if ("get".equals(methodName)) {
            dubboClassService.changeReferenceConfigForReplay(target);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!YitRepeater.replaying(traceContext)) {
            return;
        }
        // Constructors or methods with no arguments have an empty args array, so argument is null
        // for them.
        Object argument = args.length > 0 ? args[0] : null;
        if ("setRegistry".equals(methodName)) {
            dubboClassService.changeDubboRegistryAfter(target, argument);
        }
        // These two run after every intercepted method, setRegistry included, and receive the
        // method name and argument to act on.
        dubboClassService.changeReplayDubboConsumer(target, methodName, argument);
        dubboClassService.changeDubboConsumerRemote(target, methodName, argument);
    }
}
