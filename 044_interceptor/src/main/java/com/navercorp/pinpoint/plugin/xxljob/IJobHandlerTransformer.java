/*
 * Weaves execute(String) of one bean-class job handler. When the class loads, that method gets
 * ClassJobHandlerExecuteInterceptor, built with the bean name given to this transformer, and the
 * rewritten bytecode is returned. A class that does not itself declare execute(String) still comes
 * back rewritten, but with no interceptor.
 */
package com.navercorp.pinpoint.plugin.xxljob;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;

import java.security.ProtectionDomain;

/**
 * Traces execute(String) of one bean-class job handler, named after the bean it was registered as.
 */
public class IJobHandlerTransformer implements TransformCallback {

    private final String classBeanName;

    public IJobHandlerTransformer(String classBeanName) {
        this.classBeanName = classBeanName;
    }

    @Override
    public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
        InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
        InstrumentMethod execute = target.getDeclaredMethod("execute", "java.lang.String");
        if (execute != null) {
            // The bean name is handed to the interceptor as its constructor argument, so a handler
            // registered as demoBean is woven with demoBean.
            execute.addInterceptor("com.navercorp.pinpoint.plugin.xxljob.interceptor.ClassJobHandlerExecuteInterceptor", new Object[]{classBeanName});
        }
        return target.toBytecode();
    }
}
