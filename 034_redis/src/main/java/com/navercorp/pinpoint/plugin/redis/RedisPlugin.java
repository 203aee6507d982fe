/*
 * Registers one transform callback for seven Jedis classes and, by class name, adds fields and
 * interceptors to each. The commands of BinaryJedis, Jedis and the two pipeline bases get
 * JedisMethodInterceptor in REDIS_SCOPE, and the reply readers of Connection get
 * ClientResponseInterceptor in that same scope, so a reply read during a command reaches that
 * command's attachment. Replay interceptors are added only when replay is enabled, a flag setup
 * reads before registering any transform. setTransformTemplate must run before setup, which uses
 * the template.
 */
package com.navercorp.pinpoint.plugin.redis;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilter;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilters;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.bootstrap.repeater.RecordMethodMetaField;
import com.navercorp.pinpoint.plugin.redis.interceptor.EmptyReplayConnection;
import com.navercorp.pinpoint.plugin.redis.interceptor.JedisMethodReplayInterceptor;
import com.navercorp.pinpoint.plugin.redis.interceptor.ResponseInterceptor;
import com.navercorp.pinpoint.plugin.redis.jedis.interceptor.ClientResponseInterceptor;
import com.navercorp.pinpoint.plugin.redis.jedis.interceptor.JedisConstructorInterceptor;
import com.navercorp.pinpoint.plugin.redis.jedis.interceptor.JedisMethodInterceptor;
import com.navercorp.pinpoint.plugin.redis.jedis.interceptor.JedisPoolInterceptor;

import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Jedis 3: commands of Jedis and of its pipelines are traced (and recorded for replay), with the size of the reply
 * read on the connection; a pipelined Response gives its recorded result when read; pools export their metrics. With
 * profiler.replay.enable the commands are answered from recorded data and the connection never opens.
 */
public class RedisPlugin implements ProfilerPlugin, TransformTemplateAware {

    /** public methods of the clients that are no Redis commands */
    private static final Set<String> NOT_COMMANDS = new HashSet<>(Arrays.asList("getClient", "getDB", "isBroken",
            "resetState", "setDataSource", "toString", "pipelined", "_$PINPOINT$_setEndPoint", "_$PINPOINT$_getEndPoint"));
    /** first parameters of the client constructors that name the server (pooled clients take a socket factory) */
    private static final Set<String> SERVER_PARAMETERS = new HashSet<>(Arrays.asList(String.class.getName(),
            "redis.clients.jedis.HostAndPort", "java.net.URI", "redis.clients.jedis.JedisSocketFactory"));
    /**
     * Public methods outside NOT_COMMANDS, with none of the masked modifier bits, STATIC among
     * them.
     */
    private static final MethodFilter COMMANDS = method -> Modifier.isPublic(method.getModifiers())
            && (method.getModifiers() & (Modifier.STATIC | 0x40 | 0x1000)) == 0 && !NOT_COMMANDS.contains(method.getName());
    /**
     * Reply readers on Connection: public methods whose name ends in "Reply", plus getOne.
     */
    private static final MethodFilter REPLIES = method -> Modifier.isPublic(method.getModifiers())
            && (method.getName().endsWith("Reply") || method.getName().equals("getOne"));

    private TransformTemplate transformTemplate;
    /**
     * Read once in setup before the callbacks are registered; edit and addCommands consult it
     * later, as each class loads.
     */
    private boolean replayEnable;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        this.replayEnable = context.getConfig().isProfilerReplayEnable();
        TransformCallback callback = new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                // Every listed class gets this same callback; edit picks the changes by className,
                // and the returned bytes replace the class.
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                edit(className, target);
                return target.toBytecode();
            }
        };
        // Both BinaryJedis and Jedis are listed because only each class's own declared methods are
        // matched, so a command declared in Jedis is wrapped only when Jedis itself is
        // transformed.
        for (String className : new String[]{"redis.clients.jedis.BinaryJedis", "redis.clients.jedis.Jedis",
                "redis.clients.jedis.PipelineBase", "redis.clients.jedis.MultiKeyPipelineBase", "redis.clients.jedis.Response",
                "redis.clients.jedis.Connection", "redis.clients.jedis.util.Pool"}) {
            transformTemplate.transform(className, callback);
        }
    }

    private void edit(String className, InstrumentClass target) throws InstrumentException {
        switch (className) {
            case "redis.clients.jedis.BinaryJedis":
                // The end point field sits on BinaryJedis, whose constructors are intercepted
                // below, and the command interceptor reads it from any client.
                target.addField(EndPointAccessor.class.getName());
                for (InstrumentMethod constructor : target.getDeclaredConstructors()) {
                    String[] types = constructor.getParameterTypes();
                    // A constructor with no parameters, or one starting with any other type, gets
                    // no interceptor, so its client's end point stays unset.
                    if (types.length > 0 && SERVER_PARAMETERS.contains(types[0])) {
                        constructor.addInterceptor(JedisConstructorInterceptor.class.getName());
                    }
                }
                addCommands(target);
                break;
            case "redis.clients.jedis.Response":
                target.addField(RecordMethodMetaField.class.getName());
                // When Response declares no get, nothing is added and the transform still
                // succeeds.
                InstrumentMethod get = target.getDeclaredMethod("get");
                if (get != null) {
                    get.addInterceptor(ResponseInterceptor.class.getName());
                }
                break;
            case "redis.clients.jedis.Connection":
                for (InstrumentMethod reply : target.getDeclaredMethods(REPLIES)) {
                    // INTERNAL runs the reply interceptor only inside a scope a command has
                    // entered, so reads outside a traced command are not measured.
                    reply.addScopedInterceptor(ClientResponseInterceptor.class.getName(), RedisConstants.REDIS_SCOPE, ExecutionPolicy.INTERNAL);
                }
                if (replayEnable) {
                    // With replay, the connection's lifecycle methods are answered by
                    // EmptyReplayConnection, which is how the connection never opens.
                    for (InstrumentMethod method : target.getDeclaredMethods(MethodFilters.name("connect", "disconnect", "isConnected", "close"))) {
                        method.addReplayInterceptor(EmptyReplayConnection.class.getName(), false);
                    }
                }
                break;
            case "redis.clients.jedis.util.Pool":
                // Matched by the exact commons-pool2 parameter types; if Pool has no such method,
                // nothing is added.
                InstrumentMethod initPool = target.getDeclaredMethod("initPool", "org.apache.commons.pool2.impl.GenericObjectPoolConfig",
                        "org.apache.commons.pool2.PooledObjectFactory");
                if (initPool != null) {
                    initPool.addInterceptor(JedisPoolInterceptor.class.getName());
                }
                break;
            default:
                // Jedis and the pipelines
                addCommands(target);
        }
    }

    private void addCommands(InstrumentClass target) throws InstrumentException {
        for (InstrumentMethod method : target.getDeclaredMethods(COMMANDS)) {
            // Every command shares REDIS_SCOPE with the reply readers; with replay on, the same
            // method also gets the replay interceptor.
            method.addScopedInterceptor(JedisMethodInterceptor.class.getName(), RedisConstants.REDIS_SCOPE);
            if (replayEnable) {
                method.addReplayInterceptor(JedisMethodReplayInterceptor.class.getName(), false);
            }
        }
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // Must be set before setup runs, since setup calls transform on it.
        this.transformTemplate = transformTemplate;
    }
}
