/*
 * Registers bytecode transforms for three ZooKeeper client classes:
 * org.apache.zookeeper.ZooKeeper, com.github.zkclient.ZkClient and org.I0Itec.zkclient.ZkClient.
 * setTransformTemplate must run before setup, which registers one callback per class name. Each
 * callback turns the class bytes into an InstrumentClass and adds the EndPointAccessor field. It
 * then hooks whichever of its constructor signatures exist and attaches a method interceptor to
 * every declared method named in the matching method-name list. Finally it returns the rewritten
 * bytes. The three callbacks share only the logger.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilter;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilters;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.security.ProtectionDomain;

public class ZookeeperPlugin implements ProfilerPlugin, TransformTemplateAware {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Null until setTransformTemplate runs, so calling setup earlier would throw a
     * NullPointerException at the first transform call.
     */
    private TransformTemplate transformTemplate;

    /**
     * Each add method only registers a callback keyed by class name, so no class bytes are touched
     * during setup itself.
     */
    @Override
    public void setup(ProfilerPluginSetupContext context) {
        if (logger.isInfoEnabled())
            logger.info("Zookeeper Plugin load");

        addZookeeperTransformer();
        addClientConstructTransformer();
        addSgroschupfClientTransformer();
    }

    /**
     * Instruments the Apache client. Up to four constructor overloads get
     * ApacheZookeeperInterceptor, and methods named in ApacheZooKeeperMethodNames get
     * ZooKeeperMethodInterceptor.
     */
    private void addZookeeperTransformer() {
        transformTemplate.transform("org.apache.zookeeper.ZooKeeper", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {

                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Without an InstrumentClass nothing can be changed, so the callback logs the
                // class name and returns null instead of bytes.
                if (target == null) {
                    logger.error("can not find {}", className);
                    return null;
                }
                // The field is added even when none of the constructors below matches, so every
                // transformed class carries the EndPointAccessor field.
                target.addField(ZookeeperConstants.END_POINT_ACCESSOR);

                // Each constructor lookup is null-checked, so a signature the loaded class does
                // not declare is skipped rather than causing a failure.
                InstrumentMethod method_s_str_watch = target.getConstructor(new String[]{"java.lang.String", "int", "org.apache.zookeeper.Watcher"});
                if (method_s_str_watch != null) {
                    method_s_str_watch.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.ApacheZookeeperInterceptor");
                }

                InstrumentMethod method_s_str_watch_bool = target.getConstructor(new String[]{"java.lang.String", "int", "org.apache.zookeeper.Watcher", "boolean"});
                if (method_s_str_watch_bool != null) {
                    method_s_str_watch_bool.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.ApacheZookeeperInterceptor");
                }

                InstrumentMethod method_s_str_watch_long_bytearray = target.getConstructor(new String[]{"java.lang.String", "int", "org.apache.zookeeper.Watcher", "long", "byte[]"});
                if (method_s_str_watch_long_bytearray != null) {
                    method_s_str_watch_long_bytearray.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.ApacheZookeeperInterceptor");
                }

                InstrumentMethod method_s_str_watch_long_bytearray_bool = target.getConstructor(new String[]{"java.lang.String", "int", "org.apache.zookeeper.Watcher", "long", "byte[]", "boolean"});
                if (method_s_str_watch_long_bytearray_bool != null) {
                    method_s_str_watch_long_bytearray_bool.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.ApacheZookeeperInterceptor");
                }

                // Methods are selected by name only from the declared ones, so every overload of a
                // listed name gets the interceptor.
                for (InstrumentMethod method : target.getDeclaredMethods(MethodFilters.chain(MethodFilters.name(ApacheZooKeeperMethodNames.get())))) {
                    try {
                        method.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.ZooKeeperMethodInterceptor");
                    } catch (Exception e) {
                        if (ZookeeperPlugin.this.logger.isWarnEnabled()) {
                            ZookeeperPlugin.this.logger.warn("Unsupported method " + method, e);
                        }
                    }
                }

                // Returns the rewritten bytes, which include the added field and every interceptor
                // attached above.
                return target.toBytecode();
            }
        });
    }

    /**
     * Instruments com.github.zkclient.ZkClient. One constructor (connection, int, serializer) gets
     * ZooKeeperConstructorInterceptor, and methods from ZooKeeperMethodNames get the same
     * ZooKeeperMethodInterceptor as the Apache client.
     */
    private void addClientConstructTransformer() {
        transformTemplate.transform("com.github.zkclient.ZkClient", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {

                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                if (target == null) {
                    logger.error("can not find {}", className);
                    return null;
                }
                target.addField(ZookeeperConstants.END_POINT_ACCESSOR);

                // Only this three-argument constructor is hooked. A client built through another
                // constructor triggers the hook only if that constructor delegates to this one.
                InstrumentMethod constructor = target.getConstructor(new String[]{"com.github.zkclient.IZkConnection", "int", "com.github.zkclient.serialize.ZkSerializer"});
                if (constructor != null) {
                    constructor.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.ZooKeeperConstructorInterceptor");
                }
                // Uses the same per-method failure handling as the Apache callback: a warning is
                // logged and the loop continues.
                for (InstrumentMethod method : target.getDeclaredMethods(MethodFilters.chain(MethodFilters.name(ZooKeeperMethodNames.get())))) {
                    try {
                        method.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.ZooKeeperMethodInterceptor");
                    } catch (Exception e) {
                        if (ZookeeperPlugin.this.logger.isWarnEnabled()) {
                            ZookeeperPlugin.this.logger.warn("Unsupported method " + method, e);
                        }
                    }
                }

                return target.toBytecode();
            }
        });
    }

    /**
     * Instruments org.I0Itec.zkclient.ZkClient in the same pattern, but with its own Sgroschupf
     * constructor and method interceptors and the longer SgroschupfZooKeeperMethodNames list.
     */
    private void addSgroschupfClientTransformer() {
        transformTemplate.transform("org.I0Itec.zkclient.ZkClient", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {

                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                if (target == null) {
                    logger.error("can not find {}", className);
                    return null;
                }
                target.addField(ZookeeperConstants.END_POINT_ACCESSOR);

                // The parameter types must come from the org.I0Itec.zkclient package. Using the
                // com.github.zkclient names would find no constructor and silently skip the hook.
                InstrumentMethod constructor = target.getConstructor(new String[]{"org.I0Itec.zkclient.IZkConnection", "int", "org.I0Itec.zkclient.serialize.ZkSerializer"});
                if (constructor != null) {
                    constructor.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.SgroschupfZooKeeperConstructorInterceptor");
                }
                for (InstrumentMethod method : target.getDeclaredMethods(MethodFilters.chain(MethodFilters.name(SgroschupfZooKeeperMethodNames.get())))) {
                    try {
                        method.addInterceptor("com.navercorp.pinpoint.plugin.zookeeper.interceptor.SgroschupfZooKeeperMethodInterceptor");
                    } catch (Exception e) {
                        if (ZookeeperPlugin.this.logger.isWarnEnabled()) {
                            ZookeeperPlugin.this.logger.warn("Unsupported method " + method, e);
                        }
                    }
                }

                return target.toBytecode();
            }
        });
    }

    /**
     * Stores the template that the three add methods use to register their callbacks. This must
     * happen before setup is called.
     */
    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
