/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): registers a TransformCallback after start-up; the
 * caller then retransforms the loaded class through getInstrumentContext().getInstrumentation().
 */
package com.navercorp.pinpoint.bootstrap.instrument.transformer;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentContext;

import java.lang.instrument.Instrumentation;

public class OnTheFlyTransformTemplate implements TransformTemplate {

    private final TransformTemplate transformTemplate;
    private final InstrumentContext instrumentContext;

    /**
     * @param transformTemplate the agent's template, whose ClassFileTransformer runs on retransformation too
     */
    public OnTheFlyTransformTemplate(TransformTemplate transformTemplate, Instrumentation instrumentation) {
        this.transformTemplate = transformTemplate;
        this.instrumentContext = new InstrumentContext(instrumentation);
    }

    @Override
    public void transform(String className, TransformCallback transformCallback) {
        transformTemplate.transform(className, transformCallback);
    }

    public InstrumentContext getInstrumentContext() {
        return instrumentContext;
    }
}
