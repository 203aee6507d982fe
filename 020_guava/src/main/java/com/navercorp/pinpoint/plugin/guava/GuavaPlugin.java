/*
 * Instruments Guava cache lookups when profiler.guava.cache is on. setup reads the configuration
 * and, if it is enabled, registers one transform for each of four cache classes. This needs
 * transformTemplate to have been set through setTransformTemplate before setup runs, because
 * addCacheGetEditor calls it. Each transform looks up four lookup methods by signature and passes
 * each one to addInterceptor. That method attaches the scoped tracing interceptor and, when both
 * replay switches are on, the replay interceptor as well.
 */
package com.navercorp.pinpoint.plugin.guava;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.guava.interceptor.CacheGetValueInterceptor;
import com.navercorp.pinpoint.plugin.guava.interceptor.CacheGetValueReplayInterceptor;

import java.security.ProtectionDomain;
import java.util.concurrent.Callable;

public class GuavaPlugin implements ProfilerPlugin,TransformTemplateAware{

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * Agent-wide replay flag from ProfilerConfig; isReplayCacheEnable combines it with the
     * Guava-specific replay key.
     */
    private boolean replayEnable;
    private GuavaConfig guavaConfig;
    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context){
        ProfilerConfig profilerConfig = context.getConfig();
        this.replayEnable = profilerConfig.isProfilerReplayEnable();
        this.guavaConfig = new GuavaConfig(profilerConfig);
        logger.debug("[Guava] Initialized config={}",guavaConfig);
        // When cache profiling is off, no transform is registered, so the replay settings have no
        // effect either.
        if(guavaConfig.isProfileCache()){
            addCacheGetEditor();
        }
    }

    private void addCacheGetEditor(){
        addCacheGetEditor("com.google.common.cache.LocalCache$LocalManualCache");
        addCacheGetEditor("com.google.common.cache.LocalCache$LocalLoadingCache");
        addCacheGetEditor("com.google.common.cache.ForwardingCache");
        addCacheGetEditor("com.google.common.cache.AbstractCache");

    }
    private void addCacheGetEditor(String clazzName){
        transformTemplate.transform(clazzName, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                // Runs when the named class is loaded; the same four method lookups are tried on
                // each of the four classes.
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader,className,classfileBuffer);
//                public abstract @Nullable V getIfPresent(Object key);
                InstrumentMethod getIfPresentMethod = target.getDeclaredMethod("getIfPresent",new String[]{Object.class.getName()});
                // addInterceptor ignores a null method, so a class that lacks one of these
                // signatures still gets the others instrumented.
                addInterceptor(getIfPresentMethod);
//                V get(K key, Callable<? extends V> loader)
                InstrumentMethod getWithLoaderMethod = target.getDeclaredMethod("get",new String[]{Object.class.getName(), Callable.class.getName()});
                addInterceptor(getWithLoaderMethod);
//                V get(K key)
                InstrumentMethod getByKeyMethod = target.getDeclaredMethod("get",new String[]{Object.class.getName()});
                addInterceptor(getByKeyMethod);
//                public abstract ImmutableMap<K, V> getAllPresent(Iterable<?> keys);
                InstrumentMethod getAllPresentMethod = target.getDeclaredMethod("getAllPresent",new String[]{Iterable.class.getName()});
                addInterceptor(getAllPresentMethod);
                // Returns the rewritten class bytes containing every interceptor added above.
                return target.toBytecode();
            }
        });
    }


    public boolean isReplayCacheEnable(){
        // Replay interception needs both switches: the agent-wide replay flag and
        // profiler.replay.guava.cache.enable. For example, true and false gives false.
        return this.replayEnable && this.guavaConfig.isProfileReplayCacheEnable();
    }


    public void addInterceptor(InstrumentMethod method) throws InstrumentException {
        if(method == null){
            return;
        }
        // One scope name is shared by every method in all four classes, so cache calls nested
        // inside an already intercepted call run within the same scope.
        method.addScopedInterceptor(CacheGetValueInterceptor.class.getName(),GuavaConstants.SCOPE_NAME);
        if(isReplayCacheEnable()){
            method.addReplayInterceptor(CacheGetValueReplayInterceptor.class.getName(),false);
        }
    }


    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // Must be called before setup, since the transforms registered in setup go through this
        // template.
        this.transformTemplate = transformTemplate;
    }
}
