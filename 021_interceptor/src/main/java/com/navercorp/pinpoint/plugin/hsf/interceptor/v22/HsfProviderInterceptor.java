/*
 * Records the server side of an HSF call as a span through the hooks of
 * SpanSimpleAroundInterceptor. createTrace builds the service@method name and drops the call when
 * the configured filter matches. Otherwise it reads incoming trace headers into a trace and
 * records the parent application and parent RPC name when the trace is sampled. HTTP calls take
 * those headers from a private request field, and all other calls take them from the invocation's
 * request properties. doInBeforeTrace records service type, RPC name, endpoints and acceptor host,
 * and TCP outputs may add gray-release tags and Kubernetes scenario handlers. doInAfterTrace
 * records the API, a length-capped string of the String arguments, and either the result or the
 * exception.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor.v22;

import com.alibaba.apm.common.k8s.K8SMetadata;
import com.alibaba.apm.common.scenario.EagleEyeInterceptorHandlers;
import com.alibaba.apm.common.scenario.handler.K8sEagleEyeInterceptorHandler;
import com.alibaba.middleware.tracing.config.GrayProcess;
import com.alibaba.middleware.tracing.config.bean.Group;
import com.navercorp.pinpoint.bootstrap.arms.scenario.ScenarioConfig;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanSimpleAroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.hsf.HsfConfiguration;
import com.navercorp.pinpoint.plugin.hsf.HsfConstants;
import com.navercorp.pinpoint.plugin.hsf.pvtracing.HSFTracepointBeanFilter;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.io.RpcOutput;
import com.taobao.hsf.io.netty.http.domain.HttpRpcRequest;
import com.taobao.hsf.io.netty.http.output.InterceptOutput;
import com.taobao.hsf.io.netty.tcp.NettyServerStream;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HsfProviderInterceptor extends SpanSimpleAroundInterceptor {
    private RequestTraceReader requestTraceReader;
    /**
     * Source of gray-release groups; it may be null, and that is checked before use.
     */
    private final HSFTracepointBeanFilter filter;
    private final ScenarioConfig scenarioConfig;
    private final HsfConfiguration config;

    public HsfProviderInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor, HSFTracepointBeanFilter filter) {
        super(traceContext, methodDescriptor, HsfProviderInterceptor.class);
        this.requestTraceReader = new RequestTraceReader(traceContext);
        this.filter = filter;
        // Both settings objects are built once from the profiler config, so later config changes
        // are not seen by this instance.
        this.scenarioConfig = new ScenarioConfig(traceContext.getProfilerConfig());
        this.config = new HsfConfiguration(traceContext.getProfilerConfig());
    }

    @Override
    protected Trace createTrace(Object target, final Object[] args) {
        // Any failure, reflection on the HTTP output included, is logged and leads to returning
        // null, so no trace is made for that call.
        try {
            final Invocation invocation = (Invocation) args[0];
            String rpcName = invocation.getTargetServiceUniqueName() + "@" + getMethodName(invocation);
            // The filter sees the same service@method string that doInBeforeTrace later records as
            // the RPC name.
            if (this.config.getFilter().filter(rpcName)) {
                this.logger.debug("trace skip by filter");
                return null;
            }

            // An InterceptOutput marks a call served over HTTP; any other output type takes the
            // else branch and reads the invocation's request properties.
            if (args[1] instanceof InterceptOutput) {
                final InterceptOutput interceptOutput = (InterceptOutput) args[1];
                // HTTP requests carry the trace headers on the private httpRequest field
                Field field = interceptOutput.getClass().getDeclaredField("httpRequest");
                field.setAccessible(true);
                final HttpRpcRequest httpRpcRequest = (HttpRpcRequest) field.get(interceptOutput);

                final RequestTraceProxy requestTrace = new RequestTraceProxy(new RequestTrace() {
                    @Override
                    public String getHeader(String name) {
                        return httpRpcRequest.headers().get(name);
                    }

                    @Override
                    public void setHeader(String key, String name) {

                    }

                    @Override
                    public Enumeration getHeaderNames() {
                        // Names are copied into a Vector because the interface returns an
                        // Enumeration; null headers give an empty enumeration.
                        final Vector v = new Vector();
                        if(httpRpcRequest.headers() != null){
                            for(Map.Entry<String, String> entry : httpRpcRequest.headers().entrySet()){
                                v.add(entry.getKey());
                            }
                        }

                        return v.elements();
                    }
                });

                // read may return null; parent info is recorded only for a non-null sampled trace,
                // and the trace is returned either way.
                Trace trace = this.requestTraceReader.read(rpcName, requestTrace);
                if (trace != null && trace.canSampled()) {
                    SpanRecorder recorder = trace.getSpanRecorder();
                    recordParentInfo(recorder, requestTrace);
                }

                return trace;

            } else {

                final RequestTraceProxy requestTrace = new RequestTraceProxy(new RequestTrace() {
                    @Override
                    public String getHeader(String name) {
                        return (String) invocation.getRequestProp(name);

                    }

                    @Override
                    public void setHeader(String key, String name) {

                    }

                    @Override
                    public Enumeration getHeaderNames() {
                        final Vector v = new Vector();
                        if(invocation.getRequestProps() != null){
                            for(Map.Entry<String, Object> entry : invocation.getRequestProps().entrySet()){
                                v.add(entry.getKey());
                            }
                        }

                        return v.elements();
                    }
                });
                Trace trace = this.requestTraceReader.read(rpcName, requestTrace);
                if (trace != null && trace.canSampled()) {
                    SpanRecorder recorder = trace.getSpanRecorder();
                    recordParentInfo(recorder, requestTrace);
                }

                return trace;
            }
        } catch (Throwable e) {
            this.logger.error("hsf get declard field catch exception", e);
        }
        return null;
    }

    /**
     * Null or empty values are skipped, so a missing header leaves that span field unset.
     */
    private void recordParentInfo(SpanRecorder recorder, RequestTraceProxy requestTrace) {
        String parentApplicationName = requestTrace.getParentApplication();
        if (!StringUtils.isEmpty(parentApplicationName)) {
            recorder.recordParentApplication(parentApplicationName);
        }
        String parentRpcName = requestTrace.getParentRpcName();
        if (!StringUtils.isEmpty(parentRpcName)) {
            recorder.recordParentRpcName(parentRpcName);
        }
    }

    private String formatAddress(String add) {
        if(!StringUtils.isEmpty(add)){
            return add.replace("/", "");
        }
        return "";
    }


    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        final Invocation invocation = (Invocation) args[0];
        recorder.recordServiceType(HsfConstants.HSF_PROVIDER_SERVICE_TYPE);

        String methodName = getMethodName(invocation);
        recorder.recordRpcName(invocation.getTargetServiceUniqueName() + "@" + methodName);
        // On this path the target address is first recorded as both endpoint and remote address,
        // then overwritten by the stream's local and peer addresses; if reflection fails, the
        // target address values stay.
        if (args[1] instanceof RpcOutput) {
            final RpcOutput rpcOutput = (RpcOutput) args[1];
            recorder.recordEndPoint(rpcOutput.targetAddress());
            recorder.recordRemoteAddress(rpcOutput.targetAddress());
            try {
                Field field = rpcOutput.getClass().getDeclaredField("stream");
                field.setAccessible(true);
                NettyServerStream stream = (NettyServerStream) field.get(rpcOutput);
                String localAdd = formatAddress(stream.getLocalAddress().toString());
                String remoteAdd = formatAddress(stream.getRemoteAddress().toString());

                recorder.recordEndPoint(localAdd);
                recorder.recordRemoteAddress(remoteAdd);
            } catch (Throwable e) {
                this.logger.error("hsf get declard field catch exception", e);
            }

            recorder.recordAcceptorHost(invocation.getLocalAddr());

            // Gray-release tags are added only when the filter exists and its config has at least
            // one entry.
            if (this.filter != null && this.filter.getGrayConfig() != null && this.filter.getGrayConfig().size() != 0) {
                Map<String, List<Group>> grayConfig = this.filter.getGrayConfig();
                if (grayConfig != null) {
                    new GrayProcess().addTags(grayConfig, recorder);
                }
            }

            if (this.scenarioConfig.isProfileScenarioEnable()) {
                triggerScenarioInterceptorBefore(recorder, args);
            }


        } else if (args[1] instanceof InterceptOutput) {
            final InterceptOutput interceptOutput = (InterceptOutput) args[1];

            recorder.recordEndPoint(interceptOutput.targetAddress());
            recorder.recordRemoteAddress(interceptOutput.targetAddress());

            try {
                recorder.recordAcceptorHost(invocation.getLocalAddr());
                if (this.scenarioConfig.isProfileScenarioEnable()) {
                    triggerScenarioInterceptorBefore(recorder, args);
                }
            } catch (Throwable e) {
                this.logger.error("hsf get declard field catch exception", e);
            }
        }

    }

    /**
     * Runs the handlers only when Kubernetes metadata with a non-empty pod UID exists and at least
     * one handler is registered; each handler's beforeExec gets the recorder and that metadata.
     */
    private void triggerScenarioInterceptorBefore(SpanRecorder recorder, Object[] args) {

        K8SMetadata k8SMetadata = traceContext.getK8SMetadata();
        if (k8SMetadata == null || StringUtils.isEmpty(k8SMetadata.getPodUID())) {
            return;
        }

        Map<String, K8sEagleEyeInterceptorHandler> interceptorHandlerMap = EagleEyeInterceptorHandlers.getK8sEagleEyeInterceptorHandlers();
        if (interceptorHandlerMap == null || interceptorHandlerMap.isEmpty()) {
            return;
        }

        Collection<K8sEagleEyeInterceptorHandler> interceptorHandlers = interceptorHandlerMap.values();
        for (K8sEagleEyeInterceptorHandler handler : interceptorHandlers) {
            handler.beforeExec(recorder, k8SMetadata);
        }
    }

    /**
     * Joins the arguments with '&' and shortens each String to eachLimit; non-String arguments add
     * no text but still add a separator, so ["a", 5, "b"] gives "a&&b". The limit is checked after
     * the separator, so once the length passes totalLimit, "..." is appended and the loop stops;
     * the result can therefore run past totalLimit.
     */
    private String getRequestParameter(Invocation invocation, final int eachLimit, final int totalLimit) {
        Object[] methodArgs = invocation.getMethodArgs();
        StringBuilder params = new StringBuilder(64);
        if (methodArgs == null || methodArgs.length <= 0) {
            return params.toString();
        }

        for (Object ob : methodArgs) {
            if (params.length() != 0) {
                params.append('&');
            }
            if (params.length() > totalLimit) {
                params.append("...");
                return params.toString();
            }

            if (ob instanceof String) {
                String value = (String) ob;
                params.append(StringUtils.abbreviate(value, eachLimit));
            }

        }

        return params.toString();
    }

    @Override
    protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        final Invocation invocation = (Invocation) args[0];
        recorder.recordApi(this.methodDescriptor);
        String parameters = getRequestParameter(invocation, ArmsApmConstants.eachParamMaxLength,
                ArmsApmConstants.paramMaxLength);
        // Empty input, for example no arguments or a single non-String argument, records no
        // arguments attribute.
        if (!StringUtils.isEmpty(parameters)) {
            recorder.recordAttribute(AnnotationKey.HSF_ARGS_ANNOTATION_KEY, parameters);
        }

        if (throwable == null) {
            // The result object is recorded as-is, null included, and only when no exception was
            // thrown.
            recorder.recordAttribute(AnnotationKey.HSF_RESULT_ANNOTATION_KEY, result);
        } else {
            recorder.recordException(throwable);
        }
    }

    // for a generic "$invoke" call the real method name is the first argument
    private String getMethodName(Invocation invocation) {
        String methodName = invocation.getMethodName();
        // For example, a "$invoke" call whose first argument is "sayHello" yields "sayHello".
        if ("$invoke".equals(invocation.getMethodName()) && invocation.getMethodArgs().length > 0) {
            methodName = (String) invocation.getMethodArgs()[0];
        }
        return methodName;
    }

}
