/*
 * Tags the current span event with a JAX-RS request's route once the matching operation has been
 * selected. The after hook takes the CXF Message from the second argument and the chosen
 * OperationResourceInfo from the result. It builds the declared path template by joining the class
 * and method templates, reads the path actually requested, and records both, plus the target
 * method's full name and any thrown exception. The before hook only writes a debug log.
 */
package com.navercorp.pinpoint.plugin.cxf.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.AdditionAnnotationKeys;

import java.lang.reflect.Method;

import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.apache.cxf.message.Message;

/**
 * The Class CxfPathAnnotationInterceptor.
 */
public class CxfPathAnnotationInterceptor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();
    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;


    public CxfPathAnnotationInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
    }

    /* (non-Javadoc)
     * @see com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor#before(java.lang.Object, java.lang.Object[])
     */
    @Override
    public void before(Object target, Object[] args) {
        // Method entry.
        if (isDebug) {
            logger.beforeInterceptor(target, args);
        }

    }

    /* (non-Javadoc)
     * @see com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor#after(java.lang.Object, java.lang.Object[], java.lang.Object, java.lang.Throwable)
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        // Method exit.
        if (isDebug) {
            logger.afterInterceptor(target, args);
        }

        // Returns unless the second argument is a CXF Message; the instanceof test also rejects
        // null.
        if (args[1] == null || !(args[1] instanceof Message)) {
            return;
        }

        Message message = (Message) args[1];
        // Resolved before the result check, so it is computed even when no operation matched and
        // the method then returns.
        String realPath = HttpUtils.getPathToMatch(message, true);

        if (result == null) {
            return;
        }

        OperationResourceInfo ori = (OperationResourceInfo) result;
        String methodUri = ori.getURITemplate().getValue();
        String classUri = ori.getClassResourceInfo().getURITemplate().getValue();

        // Class template first, then method template: class /users with method /{id} gives
        // /users/{id}, while realPath holds the concrete request such as /users/42.
        String definePath = classUri.concat(methodUri);
        if (isDebug) {
            logger.debug(definePath);
            logger.debug(realPath);
        }


        // Get trace object.
        final Trace trace = traceContext.currentTraceObject();
        // Without an active trace nothing is recorded, although the paths above were already
        // resolved.
        if (trace == null) {
            logger.debug("trace null, return");
            return;
        }

        // Any failure while recording is logged and swallowed, so the intercepted call still
        // returns normally.
        try {
            final SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            recorder.recordApi(descriptor);
            recorder.recordAttribute(AdditionAnnotationKeys.JAX_RX_PATH, definePath);
            recorder.recordAttribute(AdditionAnnotationKeys.JAX_RX_PATH_INSTANCE, realPath);

            Method method = ori.getMethodToInvoke();
            // Declaring class name plus method name, without parameter types, for example a class
            // Users with method get gives Users.get.
            String methodFullName = method.getDeclaringClass().getName() + "." + ori.getMethodToInvoke().getName();
            recorder.recordAttribute(AdditionAnnotationKeys.JAX_RX_METHOD, methodFullName);

            // Passes the intercepted method's throwable, which is null when that method returned
            // normally.
            recorder.recordException(throwable);

        } catch (Throwable t) {
            logger.error("", t);
        }
    }

}
