/*
 * Registers one transform per Dubbo class from setup. Each goes through transform, which builds an
 * InstrumentClass when the class loads and hands it to a Weaving lambda; most lambdas call add to
 * attach interceptor class names to declared methods. Classes in org.apache.dubbo get consumer,
 * provider, Netty, export and async-future interceptors. Classes outside it get export, provider,
 * metric and result-construction interceptors. With replay enabled in ReplayConfig, more
 * interceptors are added to export and through addReplay. setTransformTemplate must run before
 * setup.
 */
package com.navercorp.pinpoint.plugin.dubbo;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.security.ProtectionDomain;

/**
 * Instruments Dubbo 2.7 (org.apache.dubbo): consumer invokers (span events, trace sent in the attachments, recorded
 * for replay), the provider invoker (server span continuing the caller's trace), the Netty 4 send/encode/write/read
 * phases, service export (server metadata). While replaying also: consumer proxies answered from recorded calls, the
 * regression-test driver on export/start, and the config kept local; the future of an async call carries the trace
 * (and the call's record) to the thread its response completes it on. Dubbo 2.6 (com.alibaba.dubbo): service export
 * (server metadata), the provider invoker (server span), per-method metrics of the consumer and provider invokers,
 * and this agent's project and monitoring group written into each result.
 */
public class DubboPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Interceptors are referred to by string names, built from these package prefixes plus a
     * simple class name, rather than by class literals.
     */
    private static final String INTERCEPTOR = "com.navercorp.pinpoint.plugin.dubbo.interceptor.";
    private static final String APACHE_INTERCEPTOR = "com.navercorp.pinpoint.plugin.dubbo.apache.interceptor.";
    private static final String METRIC = "com.navercorp.pinpoint.plugin.dubbo.metric.";
    private static final String ALIBABA_INVOCATION = "com.alibaba.dubbo.rpc.Invocation";
    private static final String INVOCATION = "org.apache.dubbo.rpc.Invocation";
    private static final String CHANNEL_HANDLER_CONTEXT = "io.netty.channel.ChannelHandlerContext";

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // Read once during setup and captured by the lambdas below, which run later, when each
        // class loads.
        final boolean replay = ReplayConfig.getOrCreate(context.getConfig()).isProfilerReplayEnable();

        // consumer
        transform("org.apache.dubbo.rpc.protocol.AsyncToSyncInvoker", target -> {
            // The same invoke(Invocation) gets two interceptors, added in this order.
            add(target, "invoke", new String[]{INVOCATION}, INTERCEPTOR + "ApacheDubboInvokerInterceptor");
            add(target, "invoke", new String[]{INVOCATION}, APACHE_INTERCEPTOR + "ApacheDubboConsumerRecordInterceptor");
        });
        // The same tracing interceptor also goes on AbstractInvoker and AbstractClusterInvoker, so
        // a call passing through several of these invokers meets it at each one.
        transform("org.apache.dubbo.rpc.protocol.AbstractInvoker",
                target -> add(target, "invoke", new String[]{INVOCATION}, INTERCEPTOR + "ApacheDubboInvokerInterceptor"));
        transform("org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker",
                target -> add(target, "invoke", new String[]{INVOCATION}, INTERCEPTOR + "ApacheDubboInvokerInterceptor"));
        // provider
        transform("org.apache.dubbo.rpc.proxy.AbstractProxyInvoker",
                target -> add(target, "invoke", new String[]{INVOCATION}, APACHE_INTERCEPTOR + "ApacheDubboProviderInterceptor"));
        // netty phases
        transform("org.apache.dubbo.remoting.transport.netty4.NettyChannel",
                target -> add(target, "send", new String[]{"java.lang.Object", "boolean"}, INTERCEPTOR + "ApacheDubboNetty4ChannelInterceptor"));
        transform("org.apache.dubbo.remoting.transport.netty4.NettyCodecAdapter$InternalEncoder",
                target -> add(target, "encode", new String[]{CHANNEL_HANDLER_CONTEXT, "java.lang.Object", "io.netty.buffer.ByteBuf"},
                        INTERCEPTOR + "ApacheDubboInternalEncoderInterceptor"));
        // Three client handler methods each get their own interceptor. A missing method only draws
        // a warning from add and does not stop the other two.
        transform("org.apache.dubbo.remoting.transport.netty4.NettyClientHandler", target -> {
            add(target, "channelActive", new String[]{CHANNEL_HANDLER_CONTEXT}, INTERCEPTOR + "ApacheDubboNetty4ChannelHandlerActiveInterceptor");
            add(target, "write", new String[]{CHANNEL_HANDLER_CONTEXT, "java.lang.Object", "io.netty.channel.ChannelPromise"},
                    INTERCEPTOR + "ApacheDubboNetty4ChannelHandlerWriteInterceptor");
            add(target, "channelRead", new String[]{CHANNEL_HANDLER_CONTEXT, "java.lang.Object"},
                    INTERCEPTOR + "ApacheDubboNetty4ChannelHandlerReadInterceptor");
        });
        // server metadata
        transform("org.apache.dubbo.config.ServiceConfig", target -> {
            // The no-argument export() always gets ServiceConfigInterceptor. With replay on,
            // export and unexport also get the regression-test interceptor.
            add(target, "export", new String[0], APACHE_INTERCEPTOR + "ServiceConfigInterceptor");
            if (replay) {
                add(target, "export", new String[0], INTERCEPTOR + "RegressionTestRegisterReplayInterceptor");
                add(target, "unexport", new String[0], INTERCEPTOR + "RegressionTestRegisterReplayInterceptor");
            }
        });
        // async consumer calls: the trace and the call's record go with the future to the thread completing it
        transform("org.apache.dubbo.remoting.exchange.support.DefaultFuture", target -> {
            // DefaultFuture gains two fields: one for an async context and one for record
            // metadata. ApacheDefaultFutureInterceptor, on the three-argument constructor, fills
            // them for async requests. doReceived gets its own interceptor for when the response
            // arrives.
            target.addField("com.navercorp.pinpoint.bootstrap.async.AsyncContextAccessor");
            target.addField("com.navercorp.pinpoint.plugin.dubbo.model.RecordMetaFeild");
            InstrumentMethod constructor = target.getConstructor("org.apache.dubbo.remoting.Channel",
                    "org.apache.dubbo.remoting.exchange.Request", "int");
            // A null here means no constructor has these three parameter types. The fields and the
            // doReceived interceptor are still added.
            if (constructor != null) {
                constructor.addInterceptor(APACHE_INTERCEPTOR + "ApacheDefaultFutureInterceptor");
            }
            add(target, "doReceived", new String[]{"org.apache.dubbo.remoting.exchange.Response"},
                    APACHE_INTERCEPTOR + "ApacheFutureDoReceivedInterceptor");
        });
        transform("com.alibaba.dubbo.config.ServiceConfig",
                target -> add(target, "export", new String[0], INTERCEPTOR + "ServiceConfigInterceptor"));
        // Dubbo 2.6 invokers: the provider span and the per "iface:method" metrics (DubboMetricUtil: target an Invoker,
        // first argument the Invocation)
        transform("com.alibaba.dubbo.rpc.protocol.AbstractInvoker", target -> {
            target.addField(METRIC + "DubboCallIntelligencerField");
            add(target, "invoke", new String[]{ALIBABA_INVOCATION}, METRIC + "DubboCallIntelligencerProcess");
        });
        // The provider invoke gets the span interceptor and then the metric interceptor. The class
        // also gains the metric state field.
        transform("com.alibaba.dubbo.rpc.proxy.AbstractProxyInvoker", target -> {
            target.addField("com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencerField");
            add(target, "invoke", new String[]{ALIBABA_INVOCATION}, INTERCEPTOR + "DubboProviderInterceptor");
            add(target, "invoke", new String[]{ALIBABA_INVOCATION}, METRIC + "MetricStatProviderProcess");
        });
        transform("com.alibaba.dubbo.rpc.RpcResult", target -> {
            // Every declared constructor, whatever its parameters, gets
            // ResultConstructInterceptor, so each way of building a result passes through it.
            for (InstrumentMethod constructor : target.getDeclaredConstructors()) {
                constructor.addInterceptor(INTERCEPTOR + "ResultConstructInterceptor");
            }
        });
        // With replay off, addReplay is never called and none of its classes are woven.
        if (replay) {
            addReplay();
        }
    }

    /**
     * Replay-only weaving covers the consumer invocation handler, container start and stop, the
     * config setters, the reference constructor and ReferenceConfig.get(). The last four share one
     * config interceptor.
     */
    private void addReplay() {
        transform("org.apache.dubbo.rpc.proxy.InvokerInvocationHandler", target -> {
            InstrumentMethod method = target.getDeclaredMethod("invoke", "java.lang.Object", "java.lang.reflect.Method", "java.lang.Object[]");
            // This method is looked up directly instead of through add, because it needs
            // addReplayInterceptor. A missing method is skipped without a warning.
            if (method != null) {
                method.addReplayInterceptor(APACHE_INTERCEPTOR + "ApacheDubboConsumerReplayInterceptor", false);
            }
        });
        transform("org.apache.dubbo.container.spring.SpringContainer", target -> {
            add(target, "start", new String[0], INTERCEPTOR + "RegressionTestRegisterReplayInterceptor");
            add(target, "stop", new String[0], INTERCEPTOR + "RegressionTestRegisterReplayInterceptor");
        });
        final String config = APACHE_INTERCEPTOR + "ApacheDubboReplayConfigInterceptor";
        transform("org.apache.dubbo.config.AbstractServiceConfig",
                target -> add(target, "setProtocol", new String[]{"org.apache.dubbo.config.ProtocolConfig"}, config));
        transform("org.apache.dubbo.config.AbstractInterfaceConfig",
                target -> add(target, "setRegistry", new String[]{"org.apache.dubbo.config.RegistryConfig"}, config));
        transform("org.apache.dubbo.config.AbstractReferenceConfig", target -> {
            // With no arguments, getConstructor looks for the no-argument constructor. If it is
            // absent, the setters are still woven.
            InstrumentMethod constructor = target.getConstructor();
            if (constructor != null) {
                constructor.addInterceptor(config);
            }
            add(target, "setLazy", new String[]{"java.lang.Boolean"}, config);
            add(target, "setCheck", new String[]{"java.lang.Boolean"}, config);
        });
        transform("org.apache.dubbo.config.ReferenceConfig", target -> add(target, "get", new String[0], config));
    }

    /**
     * Looks up the declared method by exact parameter types. A missing method is logged and
     * skipped, so it does not stop the rest of a Weaving.
     */
    private void add(InstrumentClass target, String name, String[] parameterTypes, String interceptor) throws InstrumentException {
        InstrumentMethod method = target.getDeclaredMethod(name, parameterTypes);
        if (method == null) {
            logger.warn("{} has no {}", target.getName(), name);
            return;
        }
        method.addInterceptor(interceptor);
    }

    /**
     * Each call registers one callback for className. When that class loads, the callback builds
     * its InstrumentClass, applies the weaving and returns new bytecode, or returns null if the
     * class cannot be read.
     */
    private void transform(String className, final Weaving weaving) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                if (target == null) {
                    logger.error("can not find {}", className);
                    return null;
                }
                // An InstrumentException thrown by the weaving propagates out of doInTransform and
                // is not caught here.
                weaving.weave(target);
                return target.toBytecode();
            }
        });
    }

    /** the changes made to one class */
    private interface Weaving {
        /**
         * Declaring InstrumentException lets the lambdas call add and addInterceptor directly,
         * which a plain Consumer could not.
         */
        void weave(InstrumentClass target) throws InstrumentException;
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
