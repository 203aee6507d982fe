/*
 * Registers the bytecode changes for Netty HTTP servers. The channel pipeline and HTTP messages
 * get trace-holding fields through accessor interfaces, and the handler context, message and HTTP
 * decoder classes get transformers. The agent must call setTransformTemplate before setup, since
 * every registration goes through that template.
 */
package com.navercorp.pinpoint.plugin.netty;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.netty.transformer.http.HandlerContextTransformer;
import com.navercorp.pinpoint.plugin.netty.transformer.http.HttpDecoderTransformer;
import com.navercorp.pinpoint.plugin.netty.transformer.http.HttpMessageTransform;

import java.security.ProtectionDomain;

/**
 * Netty 4.1 HTTP servers: a decoded request starts the trace its channel pipeline carries; the handler contexts bind it
 * while reads run and end it on an exception or close; HTTP messages keep the id of their trace.
 */
public class NettyPlugin implements ProfilerPlugin, TransformTemplateAware {

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // HttpDecoderInterceptor needs this field to store each request's NettyInfo. Its
        // instanceof check skips any pipeline that lacks the field.
        addField("io.netty.channel.DefaultChannelPipeline", "com.navercorp.pinpoint.plugin.netty.method.PipelineTraceId");
        transformTemplate.transform("io.netty.channel.AbstractChannelHandlerContext", new HandlerContextTransformer());
        // DefaultHttpMessage gets both the trace-id field and the interceptor that fills it, so
        // requests and responses built on it share them.
        addField("io.netty.handler.codec.http.DefaultHttpMessage", "com.navercorp.pinpoint.plugin.netty.method.RequestTraceId");
        transformTemplate.transform("io.netty.handler.codec.http.DefaultHttpMessage", new HttpMessageTransform());
        transformTemplate.transform("io.netty.handler.codec.http.HttpObjectDecoder", new HttpDecoderTransformer());
    }

    /**
     * Registers a transform that only makes the loaded class implement the named accessor
     * interface, adding its backing field. The class name passed to the callback is the one being
     * loaded.
     */
    private void addField(String className, final String accessor) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                target.addField(accessor);
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
