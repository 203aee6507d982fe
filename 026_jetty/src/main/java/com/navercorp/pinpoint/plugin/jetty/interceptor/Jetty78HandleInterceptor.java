/*
 * Resolves the response status for request handling in two steps. The status recorded on the
 * target through ResponseStatusAccessor is used when it is non-zero. Otherwise the target's
 * generator is fetched by reflection and the status recorded on it is used instead. The reflective
 * getGenerator Method is looked up once and cached in a volatile field that every later call
 * shares.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.config.Filter;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;

import java.lang.reflect.Method;

import org.eclipse.jetty.http.AbstractGenerator;

public class Jetty78HandleInterceptor extends AbstractHandleInterceptor {

    private volatile Method getGeneratorMethod;

    public Jetty78HandleInterceptor(TraceContext traceContext, MethodDescriptor descriptor, Filter<String> excludeFilter) {
        super(traceContext, descriptor, excludeFilter);
    }

    @Override
    public int getStatus(Object target) {
        int status = JettyInterceptorUtils.getStatus(target);
        if (status != 0) {
            return status;
        }

        // fall back to the status kept on the generator
        AbstractGenerator generator = this.getGenerator(target);

        // A null generator, from a failed lookup or invoke, is not an accessor, so this yields 0.
        status = JettyInterceptorUtils.getStatus(generator);
        return status;
    }

    private AbstractGenerator getGenerator(Object target) {
        try {
            Method getGeneratorMethod = getGetGeneratorMethod(target);
            if (getGeneratorMethod == null) {
                return null;
            }
            // Any failure is logged and turns into null, including a result that is not an
            // AbstractGenerator.
            return (AbstractGenerator) getGeneratorMethod.invoke(target);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    private Method getGetGeneratorMethod(Object target) {
        if (getGeneratorMethod != null) {
            return getGeneratorMethod;
        }

        // The volatile read above skips the lock once the field is set, and this second check
        // stops a thread that waited from looking the method up again. The Method found on the
        // first target's class is then reused for every later target.
        synchronized (this) {
            if (getGeneratorMethod != null) {
                return getGeneratorMethod;
            }
            try {
                final Class<?> clazz = target.getClass();
                final Method findedMethod = clazz.getMethod("getGenerator");

                if (findedMethod == null) {
                    return null;
                }

                this.getGeneratorMethod = findedMethod;
                return getGeneratorMethod;
            } catch (NoSuchMethodException e) {
                logger.warn(e.getMessage(), e);
                return null;
            }
        }
    }

}
