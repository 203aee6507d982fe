/*
 * Watches reads and close on the JDK's HTTP input stream in order to finish the outgoing call's
 * span event. The connection interceptor hands the stream the same UrlConnectionSpanEvent. before
 * starts the inputStreamRead timer on the first read. after adds up the bytes read, and it
 * finishes on end of stream, when the recorded content length is reached, or on close. Finishing
 * ends the timer, closes the event with the current RPC recorder and detaches the event from the
 * stream.
 */
package com.navercorp.pinpoint.plugin.jdk.http.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.Scope;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethod;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethods;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jdk.http.JdkHttpSpanEventAccessor;
import com.navercorp.pinpoint.plugin.jdk.http.UrlConnectionSpanEvent;

@Scope("sun.net.www.protocol.http.HttpURLConnection$HttpInputStream")
@TargetMethods({
        @TargetMethod(name = "read"),
        @TargetMethod(name = "read", paramTypes = {"byte[]", "int", "int"}),
        @TargetMethod(name = "close")
})
public class HttpUrlConnectionISInterceptor implements AroundInterceptor {
    static final PLogger LOGGER = PLoggerFactory.getLogger(HttpUrlConnectionInterceptor.class);
    private final boolean isDebug = LOGGER.isDebugEnabled();
    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;
    private final InterceptorScope scope;
    // True when this instance intercepts close, so any close call counts as the final read.
    private boolean isClose;

    public HttpUrlConnectionISInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope scope) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        this.scope = scope;
        this.isClose = this.descriptor.getMethodName().equals("close");
    }

    @Override
    public void before(Object target, Object[] args) {
        if (!(target instanceof JdkHttpSpanEventAccessor)) {
            return;
        }

        final UrlConnectionSpanEvent internalSpanEvent = ((JdkHttpSpanEventAccessor)target)._$PINPOINT$_getInternalSpanEvent();
        // Only a read with no bytes counted yet starts the timer; skipping later reads keeps
        // markStartSubEvent from ending the open interval early.
        if (internalSpanEvent == null || internalSpanEvent.getBytesRead() > 0) {
            return;
        }

        internalSpanEvent.markStartSubEvent(HttpUrlConnectionInterceptor.SubEventType.inputStreamRead);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!(target instanceof JdkHttpSpanEventAccessor)) {
            return;
        }


        final UrlConnectionSpanEvent internalSpanEvent = ((JdkHttpSpanEventAccessor)target)._$PINPOINT$_getInternalSpanEvent();
        if (internalSpanEvent == null) {
            return;
        }

        // close returns void, so a null result counts as 0 bytes.
        int bytesRead = result == null ? 0 : 1;
        // read(byte[], int, int) returns the number of bytes read; read() counts as a single byte unless it returns -1
        if (result != null && ((args != null && args.length != 0) || (int) result == -1)) {
            // Example: read(buf, 0, 512) returning 200 counts 200, read() returning 65 counts 1,
            // and either one returning -1 yields -1.
            bytesRead = (int) result;
        }

        // When bytesRead is -1, short-circuit evaluation skips the increment. Example: with a
        // content length of 300, reads of 200 and then 100 reach 300 and trigger closing.
        if (bytesRead == -1 || (internalSpanEvent.incrementBytesRead(bytesRead) == internalSpanEvent.getContentLength()) || isClose) {
            if (isDebug) {
                LOGGER.debug("closing input stream");
            }

            final Trace trace = traceContext.currentRawTraceObject();

            // A missing trace or an event already closed elsewhere leaves the event attached.
            if (trace == null || internalSpanEvent.isClosed()) {
                return;
            }

            // this is the final read
            internalSpanEvent.markEndSubEvent(HttpUrlConnectionInterceptor.SubEventType.inputStreamRead, false);
            // close can still return without closing when no throwable is given and no positive
            // status code is available; the event then stays attached for a later read or close.
            internalSpanEvent.close(target, trace.currentRpcSpanEventRecorder(), trace, descriptor, throwable);
            // Detaching only after a real close means the stream's next intercepted call finds no
            // event.
            if (internalSpanEvent.isClosed()) {
                ((JdkHttpSpanEventAccessor)target)._$PINPOINT$_setInternalSpanEvent(null);
            }
        }
    }
}
