/*
 * Registers bytecode instrumentation for Spring's ScheduledMethodRunnable when the enable flag is
 * on. setTransformTemplate must have stored the template before setup runs, because
 * addTransformers calls it directly. setup reads the config and registers one transform callback
 * for that class name. When the class is loaded, the callback adds the run interceptor to its run
 * method and returns the rewritten bytecode.
 */
package com.navercorp.pinpoint.plugin.scheduled;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.security.ProtectionDomain;

public class SpringScheduledPlugin implements ProfilerPlugin, TransformTemplateAware {

  private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
  private TransformTemplate transformTemplate;

  @Override
  public void setup(ProfilerPluginSetupContext context) {

    SpringScheduledConfig config = new SpringScheduledConfig(context.getConfig());
    // When disabled, setup returns before anything is registered, so ScheduledMethodRunnable loads
    // without instrumentation.
    if (!config.isSpringScheduledEnabled()) {
      logger.info("Demo plugin is not executed because plugin enable value is false.");
      return;
    }
    
    addTransformers();
  }

  private void addTransformers() {

    transformTemplate.transform("org.springframework.scheduling.support.ScheduledMethodRunnable", new TransformCallback() {

      @Override
      public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
          ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {

        InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);

        // If no method named run is found, no interceptor is added, but the class is still rebuilt
        // by toBytecode and returned.
        InstrumentMethod runMethod = target.getDeclaredMethod("run");
        if (runMethod != null) {
          runMethod.addInterceptor("com.navercorp.pinpoint.plugin.scheduled.interceptor.ScheduledMethodRunnableRunInterceptor");
        }

        // The returned bytes replace the loaded class, so this must be the instrumented class and
        // not the original classfileBuffer.
        return target.toBytecode();
      }
	});
		
  }

  @Override
  public void setTransformTemplate(TransformTemplate transformTemplate) {
    this.transformTemplate = transformTemplate;
  }
}
