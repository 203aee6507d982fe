/*
 * Adds HttpMessageInterceptor to the constructor of an HTTP message class that takes an
 * HttpVersion and HttpHeaders, then returns the rewritten bytecode.
 */
package com.navercorp.pinpoint.plugin.netty.transformer.http;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.plugin.util.InstrumentUtils;

import java.security.ProtectionDomain;

public class HttpMessageTransform implements TransformCallback {

    @Override
    public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {

        InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
        InstrumentMethod constructor;

        // Only this two-argument constructor is hooked. Objects built through other constructors
        // are not intercepted, and if this constructor is absent nothing is added.
        constructor = InstrumentUtils.findConstructor(target, new String[]{"io.netty.handler.codec.http.HttpVersion", "io.netty.handler.codec.http.HttpHeaders"});
        if (constructor != null) {
            constructor.addInterceptor("com.navercorp.pinpoint.plugin.netty.interceptor.http.HttpMessageInterceptor");
        }

        return target.toBytecode();
    }
}
