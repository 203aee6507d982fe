/*
 * Answers a Dubbo 2.7 consumer proxy call from recorded data while a replay runs. The constructor
 * builds one DubboConsumerRepeater and one event-repeater builder that all calls share. replay
 * first decides whether this call may be replayed at all, and then builds a per-call event
 * repeater from the target, the return type and the arguments.
 */
package com.navercorp.pinpoint.plugin.dubbo.apache.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.AllArgReplayInterceptor;
import com.navercorp.pinpoint.bootstrap.repeater.YitEventRepeater;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.plugin.dubbo.DubboConstants;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.repeater.DubboConsumerRepeater;

import java.lang.reflect.Method;

/**
 * While replaying, a call on a Dubbo 2.7 consumer proxy (proxy, Method, args) is answered from the recorded call
 * instead of going to the provider.
 */
public class ApacheDubboConsumerReplayInterceptor implements AllArgReplayInterceptor {

    private final DubboConsumerRepeater consumerRepeater;
    private final YitEventRepeater.Builder repeaterBuilder;

    public ApacheDubboConsumerReplayInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.consumerRepeater = new DubboConsumerRepeater(traceContext, ApacheDubboClassService.getINSTANCE());
        // The builder ties the method descriptor, the consumer repeater and the Dubbo replay name
        // together once, so each call only supplies its own target, return type and arguments.
        this.repeaterBuilder = YitEventRepeater.newBuilder(traceContext, descriptor, consumerRepeater, DubboConstants.YIT_REPLAY_DUBBO_NAME);
    }

    @Override
    public Object replay(Object target, String returnType, Object[] args) {
        // args[1] is the invoked Method. Methods declared on Object, such as toString or hashCode,
        // are never replayed, and the repeater's filter can refuse a call too; both get
        // YitRepeater's not-replay result instead of recorded data.
        if (((Method) args[1]).getDeclaringClass() == Object.class || !consumerRepeater.isReplayConsumerByFilter(args)) {
            return YitRepeater.getNotReplayResult();
        }
        return repeaterBuilder.build(target, returnType, args).replay();
    }
}
