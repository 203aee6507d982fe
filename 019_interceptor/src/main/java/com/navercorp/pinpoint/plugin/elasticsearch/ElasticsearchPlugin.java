/*
 * Registers a single transform for RestClient that adds the host-info accessor field, then
 * attaches interceptors. setNodes gets the interceptor that fills the field, and each
 * performRequest overload found gets the executor interceptor under the one shared scope. Every
 * method lookup allows for absence, so a client version with only one performRequest form is still
 * woven. setTransformTemplate must run before setup, which uses the template.
 */
package com.navercorp.pinpoint.plugin.elasticsearch;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.elasticsearch.interceptor.RestClientExecutorInterceptor;
import com.navercorp.pinpoint.plugin.elasticsearch.interceptor.RestClientSetNodesInterceptor;

import java.security.ProtectionDomain;

/**
 * Traces the synchronous requests of the Elasticsearch low-level REST client: performRequest(Request)
 * (6.4+) and the older performRequest(String, String, Map, HttpEntity, Header...). Both share one
 * scope, so where the older form delegates to the newer one only the outer call is recorded.
 */
public class ElasticsearchPlugin implements ProfilerPlugin, TransformTemplateAware {

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        transformTemplate.transform("org.elasticsearch.client.RestClient", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Added before the interceptors, which cast the client to HttpHostInfoAccessor to
                // store and read its hosts.
                target.addField(ElasticsearchConstants.HTTP_HOST_INFO_ACCESSOR);

                InstrumentMethod setNodes = target.getDeclaredMethod("setNodes", "java.util.Collection");
                // A null method is skipped, so a client without setNodes(Collection) still gets
                // its performRequest interceptors.
                if (setNodes != null) {
                    setNodes.addInterceptor(RestClientSetNodesInterceptor.class.getName());
                }

                InstrumentMethod performRequest = target.getDeclaredMethod("performRequest", "org.elasticsearch.client.Request");
                if (performRequest != null) {
                    performRequest.addScopedInterceptor(RestClientExecutorInterceptor.class.getName(), ElasticsearchConstants.REST_CLIENT_SCOPE);
                }
                InstrumentMethod oldPerformRequest = target.getDeclaredMethod("performRequest", "java.lang.String", "java.lang.String",
                        "java.util.Map", "org.apache.http.HttpEntity", "org.apache.http.Header[]");
                if (oldPerformRequest != null) {
                    oldPerformRequest.addScopedInterceptor(RestClientExecutorInterceptor.class.getName(), ElasticsearchConstants.REST_CLIENT_SCOPE);
                }
                // Returns the rewritten class bytes for loading.
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
