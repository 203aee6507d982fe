/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): holds the TransformCallbacks the plug-ins
 * register and runs them when a class of that name loads; gives the callbacks javassist-backed InstrumentClasses.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import javassist.ClassPool;
import javassist.LoaderClassPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the registered callbacks for a class in registration order, keyed by its dotted name; each
 * callback gets the previous one's output. A failing callback is logged and skipped, and null is
 * returned when nothing changed. Each call to getInstrumentClass or exist builds a new javassist
 * pool over the given loader (or the system loader) plus this class's own loader.
 */
public class PluginTransformer implements ClassFileTransformer, TransformTemplate, Instrumentor {

    private static final Logger LOGGER = Logger.getLogger(PluginTransformer.class.getName());

    private final Map<String, List<TransformCallback>> callbacks = new ConcurrentHashMap<>();
    private final ProfilerConfig config;

    public PluginTransformer(ProfilerConfig config) {
        this.config = config;
    }

    @Override
    public void transform(String className, TransformCallback transformCallback) {
        callbacks.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(transformCallback);
    }

    @Override
    public byte[] transform(ClassLoader loader, String internalName, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (internalName == null) {
            return null;
        }
        String className = internalName.replace('/', '.');
        List<TransformCallback> list = callbacks.get(className);
        if (list == null) {
            return null;
        }
        byte[] current = classfileBuffer;
        for (TransformCallback callback : list) {
            try {
                byte[] changed = callback.doInTransform(this, loader, className, classBeingRedefined, protectionDomain, current);
                if (changed != null) {
                    current = changed;
                }
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "transform of " + className + " failed", t);
            }
        }
        if (current != classfileBuffer) {
            LOGGER.fine("woven " + className);
            return current;
        }
        return null;
    }

    @Override
    public InstrumentClass getInstrumentClass(ClassLoader classLoader, String className, byte[] classfileBuffer) {
        ClassPool pool = newPool(classLoader);
        try {
            return new JavassistClass(pool, pool.makeClass(new ByteArrayInputStream(classfileBuffer)), classLoader);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "cannot read " + className, e);
            return null;
        }
    }

    @Override
    public boolean exist(ClassLoader classLoader, String className) {
        return newPool(classLoader).find(className) != null;
    }

    static ClassPool newPool(ClassLoader classLoader) {
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new LoaderClassPath(classLoader == null ? ClassLoader.getSystemClassLoader() : classLoader));
        pool.appendClassPath(new LoaderClassPath(PluginTransformer.class.getClassLoader()));
        return pool;
    }
}
