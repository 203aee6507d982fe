/*
 * Rewrites a channel handler context class so interceptors run around its read, read-complete,
 * exception and close methods. The Instrumentor parses the incoming class bytes. Each method is
 * looked up by name and exact parameter types, and an interceptor is attached only where the
 * lookup finds one, so a class lacking some of these methods is still transformed. The rewritten
 * bytecode is returned to the agent.
 */
package com.navercorp.pinpoint.plugin.netty.transformer.http;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import com.navercorp.pinpoint.bootstrap.plugin.util.InstrumentUtils;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.security.ProtectionDomain;

public class HandlerContextTransformer implements TransformCallback {

    protected final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private static final String ERROR_SCOPE = "NETTY_ERROR";

    @Override
    public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {

        InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
        InstrumentMethod method;

        //读取http请求时，将pipeline上的trace绑定到当前线程
        method = InstrumentUtils.findMethod(target, "invokeChannelRead", new String[]{"java.lang.Object"});
        if (method != null) {
            method.addInterceptor("io.netty.channel.ReadHttpInterceptor");
        }

        // The empty parameter array selects the no-argument overload only.
        method = InstrumentUtils.findMethod(target, "invokeChannelReadComplete", new String[]{});
        if (method != null) {
            method.addInterceptor("io.netty.channel.HandlerContextInterceptor");
        }

        //邦定 handler的时候，捕获是否存在异常
        method = InstrumentUtils.findMethod(target, "invokeExceptionCaught", new String[]{"java.lang.Throwable"});
        if (method != null) {
            // Both error hooks share the NETTY_ERROR scope with the BOUNDARY policy. If close runs
            // inside exception handling on the same thread, only the outermost intercepted call
            // runs the interceptor, so the pipeline's trace is ended once per nesting.
            method.addScopedInterceptor("io.netty.channel.ContextErrorInteceptor", ERROR_SCOPE, ExecutionPolicy.BOUNDARY);
        }

        method = InstrumentUtils.findMethod(target, "close", new String[]{});
        if (method != null) {
            method.addScopedInterceptor("io.netty.channel.ContextErrorInteceptor", ERROR_SCOPE, ExecutionPolicy.BOUNDARY);
        }

        // Returned even when no method matched, in which case no interceptor has been added.
        return target.toBytecode();
    }
}
