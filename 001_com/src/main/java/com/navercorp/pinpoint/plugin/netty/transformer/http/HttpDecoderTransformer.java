/*
 * Instruments an HTTP decoder class by adding HttpDecoderInterceptor to its decode method, which
 * takes a context, a ByteBuf and an output List. The rewritten bytecode is then returned. If no
 * method with exactly those parameter types exists, the class is returned without an interceptor.
 */
package com.navercorp.pinpoint.plugin.netty.transformer.http;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.plugin.util.InstrumentUtils;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.security.ProtectionDomain;

public class HttpDecoderTransformer implements TransformCallback {

    protected final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    @Override
    public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {

        // This is logged at info level on every call, so each decoder class passed to this
        // transformer produces one line.
        logger.info("##HttpDecoder decode transform...");

        InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
        InstrumentMethod decodeMethod;

        // The fully qualified parameter names must match exactly. A decode overload with any other
        // signature gets no interceptor.
        decodeMethod = InstrumentUtils.findMethod(target, "decode", new String[]{"io.netty.channel.ChannelHandlerContext", "io.netty.buffer.ByteBuf", "java.util.List"});
        if (decodeMethod != null) {
            decodeMethod.addInterceptor("com.navercorp.pinpoint.plugin.netty.interceptor.http.HttpDecoderInterceptor");
        }

        return target.toBytecode();
    }
}
