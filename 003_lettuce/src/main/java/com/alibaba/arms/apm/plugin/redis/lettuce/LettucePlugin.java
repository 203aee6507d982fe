/*
 * Registers bytecode edits for both Lettuce package roots through one shared helper, once the
 * config shows the plugin is enabled. Each edit is queued on the transform template and applies
 * when the named class loads, so the template must be injected before setup runs. addLettuce gives
 * each root the same set: an end-point field on channel handlers, interceptors on the standalone
 * and cluster connects, a getter for the cluster's initial URIs, and a connection getter plus
 * invocation interceptor on both synchronous proxy handlers.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.alibaba.arms.apm.plugin.redis.lettuce.interceptor.GetConnectionInterceptor;
import com.alibaba.arms.apm.plugin.redis.lettuce.interceptor.LettuceClusterConnectInterceptor;
import com.alibaba.arms.apm.plugin.redis.lettuce.interceptor.LettuceClusterConnectInterceptor_V5_X;
import com.alibaba.arms.apm.plugin.redis.lettuce.interceptor.LettuceConnectInterceptor;
import com.alibaba.arms.apm.plugin.redis.lettuce.interceptor.LettuceConnectInterceptor_V5_X;
import com.alibaba.arms.apm.plugin.redis.lettuce.interceptor.LettuceInvocationHandlerInterceptor;
import com.alibaba.arms.apm.plugin.redis.lettuce.interceptor.LettuceInvocationHandlerInterceptor_V5_X;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;

import java.security.ProtectionDomain;

/**
 * Lettuce 4 (com.lambdaworks.redis) and 5 (io.lettuce.core, the 5.0 line whose RedisClient still has connectStandalone):
 * connections keep their end point, the single-node and cluster connects are recorded, and so is every command
 * called through a synchronous command proxy (its handler's handleInvocation, reached after the proxy's own
 * toString/equals/hashCode are answered).
 */
public class LettucePlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Parameter types of handleInvocation(Object, Method, Object[]), the method every synchronous
     * command passes through.
     */
    private static final String[] HANDLER_ARGS = {"java.lang.Object", "java.lang.reflect.Method", "java.lang.Object[]"};

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // With the plugin disabled, nothing is registered and no class is altered.
        if (!new LettuceConfig(context.getConfig()).isEnable()) {
            return;
        }
        // The 5.x connect takes a java.time.Duration timeout where 4.x takes the nested
        // RedisClient$Timeout, so the timeout type is passed in for each root.
        addLettuce("io.lettuce.core.", LettuceConnectInterceptor_V5_X.class, "java.time.Duration",
                LettuceClusterConnectInterceptor_V5_X.class, RedisClusterClientInitialUrisGetter_V5_X.class,
                LettuceInvocationHandlerInterceptor_V5_X.class, LettuceInvocationHandlerConnectionGetter_V5_X.class);
        // Only the io.lettuce.core root gets the getConnection interceptor on AbstractRedisClient.
        transform("io.lettuce.core.AbstractRedisClient", target ->
                intercept(target, GetConnectionInterceptor.class, "getConnection", "io.lettuce.core.ConnectionFuture"));
        addLettuce("com.lambdaworks.redis.", LettuceConnectInterceptor.class, "com.lambdaworks.redis.RedisClient$Timeout",
                LettuceClusterConnectInterceptor.class, RedisClusterClientInitialUrisGetter.class,
                LettuceInvocationHandlerInterceptor.class, LettuceInvocationHandlerConnectionGetter.class);
    }

    private void addLettuce(final String pkg, final Class<?> connect, final String timeoutType, final Class<?> clusterConnect,
                            final Class<?> urisGetter, final Class<?> invocation, final Class<?> connectionGetter) {
        transform(pkg + "RedisChannelHandler", target -> target.addField(EndPointAccessor.class.getName()));
        // The signature is built from the root; for 5.x it is (io.lettuce.core.codec.RedisCodec,
        // io.lettuce.core.RedisURI, java.time.Duration).
        transform(pkg + "RedisClient", target ->
                intercept(target, connect, "connectStandalone", pkg + "codec.RedisCodec", pkg + "RedisURI", timeoutType));
        transform(pkg + "cluster.RedisClusterClient", target -> {
            target.addGetter(urisGetter.getName(), "initialUris");
            intercept(target, clusterConnect, "connect", pkg + "codec.RedisCodec");
        });
        // The plain and the cluster future-sync handlers get the same getter and interceptor.
        for (String handler : new String[]{pkg + "FutureSyncInvocationHandler", pkg + "cluster.ClusterFutureSyncInvocationHandler"}) {
            transform(handler, target -> {
                target.addGetter(connectionGetter.getName(), "connection");
                intercept(target, invocation, "handleInvocation", HANDLER_ARGS);
            });
        }
    }

    private static void intercept(InstrumentClass target, Class<?> interceptor, String name, String... parameterTypes)
            throws InstrumentException {
        InstrumentMethod method = target.getDeclaredMethod(name, parameterTypes);
        // When the lookup gives null, that method simply gets no interceptor, and the other edits
        // to the class still apply.
        if (method != null) {
            method.addInterceptor(interceptor.getName());
        }
    }

    private void transform(String className, final Editor editor) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                // Each load wraps the incoming class bytes, lets the editor change them and
                // returns the rewritten bytecode; an InstrumentException from the editor goes up
                // to the template.
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                editor.edit(target);
                return target.toBytecode();
            }
        });
    }

    /**
     * The lambdas passed to transform may throw InstrumentException through this interface, which
     * a plain Consumer would not allow.
     */
    private interface Editor {
        void edit(InstrumentClass target) throws InstrumentException;
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
