/*
 * Static helpers the Jetty interceptors use to read a recorded status and to fetch the Request or
 * Response from an intercepted object by reflection. A status comes from ResponseStatusAccessor,
 * and 0 means none is available. getRequest caches a single Method for all targets, while
 * getResponse caches a Method, or null, for each target class through a ClassValue. Reflection
 * failures are logged and reported as null rather than thrown.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jetty.ResponseStatusAccessor;

import java.lang.reflect.Method;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class JettyInterceptorUtils {

    protected static final PLogger logger = PLoggerFactory.getLogger(JettyInterceptorUtils.class);
    
    /**
     * Set once by getGetRequestMethod; it is volatile so the unlocked read sees a fully published
     * Method.
     */
    private static volatile Method getRequestMethod;
    
    
    /**
     * Returns 0 when the target is not a ResponseStatusAccessor, which callers treat as no status
     * recorded.
     */
    static int getStatus(Object target) {
        int status;
        if (target instanceof ResponseStatusAccessor) {
            status = getStatus((ResponseStatusAccessor) target);

            if (logger.isDebugEnabled()) {
                logger.debug("returning status from {}: {}", target.getClass().getName(), status);
            }

            return status;
        } else {
            logger.debug("target not an instance of ResponseStatusAccessor, return status=0");
        }

        return 0;
    }

    static int getStatus(ResponseStatusAccessor rsa) {
        int status = rsa._$PINPOINT$_getStatus();
        logger.debug("returning status from target (ResponseStatusAccessor): {}", status);
        return status;
    }
    
    static Request getRequest(Object target) {
        try {
            final Method getRequestMethod = getGetRequestMethod(target);
            if (getRequestMethod == null) {
                return null;
            }
            // Invocation errors and a result that is not a Request are logged and give null.
            return (Request) getRequestMethod.invoke(target);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    private static Method getGetRequestMethod(Object target) {
        if (getRequestMethod != null) {
            return getRequestMethod;
        }

        // Locks on the class because the cache is static; the re-check inside stops a thread that
        // waited from doing a second lookup. The Method found on the first target's class is then
        // used for every target.
        synchronized (JettyInterceptorUtils.class) {
            if (getRequestMethod != null) {
                return getRequestMethod;
            }
            try {
                final Class<?> clazz = target.getClass();
                final Method findedMethod = clazz.getMethod("getRequest");

                if (findedMethod == null) {
                    return null;
                }

                getRequestMethod = findedMethod;
                return getRequestMethod;
            } catch (NoSuchMethodException e) {
                logger.warn(e.getMessage(), e);
                return null;
            }
        }
    }

    static Response getResponse(Object target) {
        try {
            final Method getResponseMethod = getGetResponseMethod(target);
            if (getResponseMethod == null) {
                return null;
            }
            final Response response = (Response) getResponseMethod.invoke(target);
            if (logger.isDebugEnabled()) {
                logger.debug("retrieved response from target: {}", target.getClass().getName());
            }
            return response;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Looked up once for each target class (the connection or channel, and on Jetty 7/8 the generator, which has no
     * getResponse: null then).
     */
    private static final ClassValue<Method> GET_RESPONSE_METHODS = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> clazz) {
            try {
                // A class without a public getResponse maps to null. ClassValue keeps that null,
                // so the warning is logged only once per class.
                return clazz.getMethod("getResponse");
            } catch (NoSuchMethodException e) {
                logger.warn(e.getMessage(), e);
                return null;
            }
        }
    };

    private static Method getGetResponseMethod(Object target) {
        return GET_RESPONSE_METHODS.get(target.getClass());
    }

}
