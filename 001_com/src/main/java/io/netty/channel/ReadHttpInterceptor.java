/*
 * Limits the context interceptor's trace binding to channel reads whose message is an HttpRequest.
 * Reads of any other message change neither the binding nor the nesting count.
 */
package io.netty.channel;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;

import io.netty.handler.codec.http.HttpRequest;

public class ReadHttpInterceptor extends HandlerContextInterceptor {

    private TraceContext traceContext;

    public ReadHttpInterceptor(TraceContext traceContext) {
        super(traceContext);
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {

        // args[0] is the message passed to invokeChannelRead.
        if (args[0] instanceof HttpRequest) {
            super.before(target, args);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        // Paired with before, so a nested read of another message leaves the binding alone.
        if (args[0] instanceof HttpRequest) {
            super.after(target, args, result, throwable);
        }
    }

}
