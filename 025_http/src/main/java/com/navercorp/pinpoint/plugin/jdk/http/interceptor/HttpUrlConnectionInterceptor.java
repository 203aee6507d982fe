/*
 * Traces outgoing calls made through HttpURLConnection by intercepting connect, getInputStream,
 * getErrorStream and disconnect under one shared scope. before gets or creates the connection's
 * UrlConnectionSpanEvent, records the URL, raises the stack depth and starts timing at the
 * outermost call; only connect begins the recording. after ends the timer for the call and closes
 * the event when an exception occurred. Otherwise it hands off to the SubEventType constant named
 * after the method. getInputStream and getErrorStream pass the event to the returned stream and
 * close it at depth 1, while disconnect closes it. after lowers the stack depth in its finally
 * block.
 */
package com.navercorp.pinpoint.plugin.jdk.http.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.Scope;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethod;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethods;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.EgressSDKUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jdk.http.ConnectedGetter;
import com.navercorp.pinpoint.plugin.jdk.http.JdkHttpConstants;
import com.navercorp.pinpoint.plugin.jdk.http.JdkHttpPluginConfig;
import com.navercorp.pinpoint.plugin.jdk.http.JdkHttpSpanEventAccessor;
import com.navercorp.pinpoint.plugin.jdk.http.UrlConnectionSpanEvent;
import com.navercorp.pinpoint.plugin.jdk.http.UserHeaderGetter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;

import sun.net.www.MessageHeader;

@Scope(value = "HttpURLConnection", executionPolicy = ExecutionPolicy.ALWAYS)
@TargetMethods({
        @TargetMethod(name = "connect"),
        @TargetMethod(name = "getInputStream"),
        @TargetMethod(name = "getErrorStream"),
        @TargetMethod(name = "disconnect"),
})
public class HttpUrlConnectionInterceptor implements AroundInterceptor {
    static final PLogger LOGGER = PLoggerFactory.getLogger(HttpUrlConnectionInterceptor.class);
    private final boolean isDebug = LOGGER.isDebugEnabled();
    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;
    private final InterceptorScope scope;
    // Read once from the profiler config at construction and passed on to SubEventType.before.
    private final boolean param;

    public HttpUrlConnectionInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope scope) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        this.scope = scope;

        final JdkHttpPluginConfig config = new JdkHttpPluginConfig(traceContext.getProfilerConfig());
        param = config.isParam();
    }

    // Gets the connection's event, or creates and attaches one, so the stream and later calls
    // share it; returns null for targets that do not implement JdkHttpSpanEventAccessor.
    private UrlConnectionSpanEvent handleInternalState(Object target, final boolean connected) {
        UrlConnectionSpanEvent internalSpanEvent = null;
        if (target instanceof JdkHttpSpanEventAccessor) {
            internalSpanEvent = ((JdkHttpSpanEventAccessor)target)._$PINPOINT$_getInternalSpanEvent();
            if (internalSpanEvent == null) {
                internalSpanEvent = new UrlConnectionSpanEvent();
                if (target instanceof UserHeaderGetter) {
                    MessageHeader headers = ((UserHeaderGetter) target)._$PINPOINT$_getUserHeader();
                    if (headers != null) {
                        //只需要一个id.
                        final String nextSpanID = headers.findValue(Header.HTTP_SPAN_ID.toString());
                        // A request that already carries the span id header has its value reused
                        // as the next span id; otherwise nextSpanId stays 0.
                        if (nextSpanID != null) {
                            internalSpanEvent.setPpHeadersSet();
                            internalSpanEvent.setNextSpanId(Long.parseLong(nextSpanID));
                        }
                    }

                }
                ((JdkHttpSpanEventAccessor)target)._$PINPOINT$_setInternalSpanEvent(internalSpanEvent);
            }

            // The flag is only ever raised here and never cleared, so one connected sighting holds
            // for the later exception handling.
            if (connected) {
                internalSpanEvent.setAlreadyConnected(true);
            }
        }
        return internalSpanEvent;
    }

    @Override
    public void before(Object target, Object[] args) {
        if (isDebug) {
            LOGGER.beforeInterceptor(target, args);
        }
        final HttpURLConnection request = (HttpURLConnection)target;

        boolean connected = false;
        if (target instanceof ConnectedGetter) {
            connected = ((ConnectedGetter)target)._$PINPOINT$_isConnected();
        }

        // State is created before the trace check, so the connection carries an event even when no
        // trace is active.
        final UrlConnectionSpanEvent internalSpanEvent = handleInternalState(target, connected);

        final Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }
        // Computed in advance and used only if connect starts recording.
        final TraceId nextId = trace.getTraceId().getNextTraceId();

        internalSpanEvent.setUrl(request.getURL());

        // Constant names match the intercepted method names, so valueOf maps, for example,
        // getInputStream to SubEventType.getInputStream.
        final HttpUrlConnectionInterceptor.SubEventType subEvent = HttpUrlConnectionInterceptor.SubEventType.valueOf(descriptor.getMethodName());
        if (isDebug) {
            LOGGER.debug("-->[" + Thread.currentThread().getId() + ".before:" + subEvent +"]: depth: " + internalSpanEvent.getStackDepth());
        }
        internalSpanEvent.incrementStackDepth();
        // Only the outermost call starts a timer; for example, a connect called from inside
        // getInputStream runs at depth 2 and is not timed separately.
        if (internalSpanEvent.getStackDepth() == 1) {
            internalSpanEvent.markStartSubEvent(subEvent);
        }

        // Only connect has work in before; the before hooks of the other types are not called from
        // here.
        if (subEvent != HttpUrlConnectionInterceptor.SubEventType.connect) {
            return;
        }

        subEvent.before(internalSpanEvent, trace, traceContext, connected, request, args, param, nextId);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Declared outside the try so that finally can lower the depth; it stays null, and the
        // depth is left untouched, when there is no trace or no event.
        UrlConnectionSpanEvent internalSpanEvent = null;
        try {
            if (isDebug) {
                LOGGER.afterInterceptor(target, args);
            }
            final Trace trace = traceContext.currentRawTraceObject();
            if (trace == null) {
                return;
            }

            final SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            final SubEventType subEvent = HttpUrlConnectionInterceptor.SubEventType.valueOf(descriptor.getMethodName());

            if (target instanceof JdkHttpSpanEventAccessor) {
                internalSpanEvent = ((JdkHttpSpanEventAccessor)target)._$PINPOINT$_getInternalSpanEvent();
                if (internalSpanEvent == null) {
                    return;
                }

                // blocks which should be removed from final time calculations
                internalSpanEvent.markEndSubEvent(subEvent, true);
            }

            // handle exceptions
            if (throwable != null) {
                if (isDebug) {
                    LOGGER.debug(subEvent + ".after-> Exception had occurred, closing");
                }
                // capture the status code when an exception came through before it could be recorded
                if (internalSpanEvent.getStatusCode() == 0 && !(throwable instanceof NoRouteToHostException) && internalSpanEvent.isAlreadyConnected()) {
                    try {
                        // The lookup is tried only when no code is stored yet, the failure is not
                        // a NoRouteToHostException and the connection had connected, so a response
                        // may exist. Lookup errors are logged, and the event closes without the
                        // code.
                        final int statusCode = UrlConnectionSpanEvent.getStatusCode(target);
                        internalSpanEvent.setStatusCode(statusCode);
                    } catch (Exception e) {
                        LOGGER.error("getResponseCode error:" + e.getMessage());
                    }

                }
                // A throwable lets close proceed without a positive status code.
                internalSpanEvent.close(target, recorder, trace, descriptor, throwable);

                // Detaching after a real close makes the next call on this connection create a
                // fresh event.
                if (internalSpanEvent.isClosed()) {
                    ((JdkHttpSpanEventAccessor) target)._$PINPOINT$_setInternalSpanEvent(null);
                }
                return;
            }

            // An event that is already closed is not recorded again.
            if (internalSpanEvent.isClosed()) {
                return;
            }
            // The depth here still counts this call, because the decrement happens afterwards in
            // finally.
            subEvent.after(internalSpanEvent, trace, descriptor, recorder, target, args, result, throwable);
        } finally {
            if (internalSpanEvent != null) {
                // Pairs with the increment in before.
                internalSpanEvent.decrementStackDepth();
            }
        }
    }

    // One constant per intercepted method, plus inputStreamRead for the stream timer; the default
    // hooks do nothing.
    public enum SubEventType {
        connect {
            @Override
            public final void before(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, TraceContext traceContext, final boolean connected, final HttpURLConnection request, Object[] args, boolean param, TraceId nextId) {
               // only start recording on the first connect; nested connects must not start it again
               if (internalSpanEvent.begin() == false) {
                   ISDKRequest isdkRequest = new JDKRequest(request);
                   // Starts the outgoing span event with the next trace id computed in advance;
                   // because begin has set hasBegun, close later ends the trace block.
                   EgressSDKUtils.startRecording(traceContext, trace, JdkHttpConstants.SERVICE_TYPE, isdkRequest, nextId);
               }
            }
        },
        getInputStream {
            @Override
            public final void before(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, TraceContext traceContext, final boolean connected, final HttpURLConnection request, Object[] args, boolean param, TraceId nextId) {
                // Only a null check; no work happens before getInputStream.
                if (internalSpanEvent == null) {
                    return;
                }
            }

            @Override
            public final void after(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, MethodDescriptor descriptor, SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
                if (internalSpanEvent == null) {
                    return;
                }
                try {
                    if (target instanceof JdkHttpSpanEventAccessor && result != null) {
                        // Set the length of this stream if available and propagate the internal state if an inputstream had been set.
                        internalSpanEvent.setContentLength(((InputStream)result).available());
                        // Handing the event to the stream lets HttpUrlConnectionISInterceptor
                        // count reads and close the event if it is still open here.
                        if (result instanceof JdkHttpSpanEventAccessor) {
                            ((JdkHttpSpanEventAccessor)result)._$PINPOINT$_setInternalSpanEvent(internalSpanEvent);
                        }
                    }

                    // stop to change end point in recursive call
                    if (internalSpanEvent.getStackDepth() == 1) {
                        // Example: a status of 200 lets close record and finish the event now,
                        // while 0 or -1 leaves it open for the stream to close.
                        final int statusCode = UrlConnectionSpanEvent.getStatusCode(target);
                        internalSpanEvent.setStatusCode(statusCode);
                        internalSpanEvent.close(target, recorder, trace, descriptor, throwable);
                    }

                } catch (Throwable t) {
                    // Errors, including those from available(), are logged and not rethrown into
                    // the caller's getInputStream.
                    LOGGER.error("failed to set content length", t);
                }
            }
        },
        getErrorStream {
            @Override
            public final void before(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, TraceContext traceContext, final boolean connected, final HttpURLConnection request, Object[] args, boolean param, TraceId nextId) {
                // The error stream is handled exactly as the input stream.
                SubEventType.getInputStream.before(internalSpanEvent, trace, traceContext, connected, request, args, param, nextId);
            }

            @Override
            public final void after(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, MethodDescriptor descriptor, SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
                SubEventType.getInputStream.after(internalSpanEvent, trace, descriptor, recorder, target, args, result, throwable);
            }

        },
        /**
         * No hooks; used only as a timing key by the stream interceptor.
         */
        inputStreamRead,

        disconnect {
            @Override
            public final void after(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, MethodDescriptor descriptor, SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {

                if(internalSpanEvent == null){
                    return;
                }
                // Passes a null target, so close finishes here only when a throwable is given;
                // otherwise getStatusCode(null) is -1 and the event stays open.
                internalSpanEvent.close(null, recorder, trace, descriptor, throwable);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("disconnect.after closing");
                }

            }
        };

        /**
         * The default hooks do nothing; each constant overrides the ones it needs.
         */
        public void before(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, TraceContext traceContext, final boolean connected, final HttpURLConnection request, Object[] args, boolean param, TraceId nextId) {
            // no-op by default
        }

        public void after(final UrlConnectionSpanEvent internalSpanEvent, Trace trace, MethodDescriptor descriptor, SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
            // no-op by default
        }
    }

}
