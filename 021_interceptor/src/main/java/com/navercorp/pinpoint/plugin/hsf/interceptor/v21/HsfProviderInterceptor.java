/*
 * Starts a server span for each incoming HSF request unless the configured filter skips its
 * service@method name. createTrace reads the caller's trace context from the request properties
 * through RequestTraceReader. For a sampled trace it also records the parent application and rpc
 * name. The base class then calls doInBeforeTrace and doInAfterTrace around the call. Before the
 * call the span gets the provider service type, the rpc name, the local and remote addresses, gray
 * tags when gray config exists, and scenario handler hooks when enabled. After the call it gets
 * the API, the joined String arguments, and either the result or the exception.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor.v21;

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
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.remoting.server.output.ServerOutput;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HsfProviderInterceptor extends SpanSimpleAroundInterceptor {

    private RequestTraceReader requestTraceReader;
    private final HSFTracepointBeanFilter filter;
    private final ScenarioConfig scenarioConfig;
    private final HsfConfiguration config;

    public HsfProviderInterceptor(final TraceContext traceContext, final MethodDescriptor descriptor, HSFTracepointBeanFilter filter) {
        super(traceContext, descriptor, HsfProviderInterceptor.class);
        this.requestTraceReader = new RequestTraceReader(traceContext);
        this.filter = filter;
        this.scenarioConfig = new ScenarioConfig(traceContext.getProfilerConfig());
        this.config = new HsfConfiguration(traceContext.getProfilerConfig());
    }

    @Override
    protected Trace createTrace(Object target, Object[] args) {
        final HSFRequest request = (HSFRequest) args[0];
        // The rpc name (service unique name, "@", method name) is both the filter key and the name
        // handed to the reader. A filtered request returns null, so no span is created.
        String rpcName = request.getTargetServiceUniqueName() + "@" + request.getMethodName();
        if (config.getFilter().filter(rpcName)) {
            logger.debug("trace skip by filter");
            return null;
        }
        RequestTraceProxy requestTrace = new RequestTraceProxy(new RequestTrace() {

            @Override
            public String getHeader(String name) {
                // Looks up request properties, which is where HsfConsumerInterceptor writes its
                // trace values on the calling side.
                return (String)request.getRequestProp(name);
            }

            @Override
            public void setHeader(String key, String name) {

            }

            @Override
            public Enumeration getHeaderNames() {
                // Null properties give an empty enumeration rather than null.
                Vector v = new Vector<>();
                if (request.getRequestProps() != null) {
                    for (Map.Entry<String, Object> entry : request.getRequestProps().entrySet()) {
                        v.add(entry.getKey());
                    }
                }
                return v.elements();
            }
        });
        Trace trace = this.requestTraceReader.read(rpcName, requestTrace);
        // Parent info is recorded only for a sampled trace. A null or unsampled trace is returned
        // unchanged.
        if (trace != null && trace.canSampled()) {
            final SpanRecorder recorder = trace.getSpanRecorder();
            recordParentInfo(recorder, requestTrace);
        }
        return trace;
    }

    private void recordParentInfo(SpanRecorder recorder, RequestTraceProxy requestTrace) {
        String parentApplicationName = requestTrace.getParentApplication();
        // Null or empty values are skipped, so absent headers leave those span fields unset.
        if (!StringUtils.isEmpty(parentApplicationName)) {
            recorder.recordParentApplication(parentApplicationName);
        }

        String parentRpcName = requestTrace.getParentRpcName();
        if (!StringUtils.isEmpty(parentRpcName)) {
            recorder.recordParentRpcName(parentRpcName);
        }
    }

    /**
     * Removes every "/" from the text. For example, "/h:12200" becomes "h:12200"; null or empty
     * input gives "".
     */
    private String formatAddress(String add) {
        if (!StringUtils.isEmpty(add)) {
            return add.replace("/", "");
        }
        return "";
    }

    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        final HSFRequest request = (HSFRequest) args[0];
        final ServerOutput serverOutput = (ServerOutput) args[1];
        recorder.recordServiceType(HsfConstants.HSF_PROVIDER_SERVICE_TYPE);
        recorder.recordRpcName(request.getTargetServiceUniqueName() + "@" + request.getMethodName());
        // The connection addresses are turned to text before stripping. The local address serves
        // as both the end point and the acceptor host.
        String localAdd = formatAddress(serverOutput.getConnection().getLocalAddress().toString());
        String remoteAdd = formatAddress(serverOutput.getConnection().getRemoteAddress().toString());
        recorder.recordEndPoint(localAdd);
        recorder.recordRemoteAddress(remoteAdd);
        recorder.recordAcceptorHost(localAdd);
        //灰度跟踪 如果配置了灰度跟踪
        if (filter != null && filter.getGrayConfig() != null && filter.getGrayConfig().size() != 0) {
            Map<String, List<Group>> grayConfig = filter.getGrayConfig();
            if (grayConfig != null) {
                GrayProcess grayProcess = new GrayProcess();
                //打标签属性
                grayProcess.addTags(grayConfig, recorder);
            }
        }

        if (scenarioConfig.isProfileScenarioEnable()) {
            triggerScenarioInterceptorBefore(recorder, args);
        }
    }

    private void triggerScenarioInterceptorBefore(SpanRecorder recorder, Object[] args) {
        // Handlers run only with Kubernetes metadata that has a non-empty pod UID and at least one
        // registered handler. Each handler gets the span recorder and the pod metadata before the
        // call proceeds.
        K8SMetadata k8SMetadata = this.traceContext.getK8SMetadata();
        if (k8SMetadata != null && !StringUtils.isEmpty(k8SMetadata.getPodUID())) {
            Map<String, K8sEagleEyeInterceptorHandler> interceptorHandlerMap = EagleEyeInterceptorHandlers.getK8sEagleEyeInterceptorHandlers();
            if (interceptorHandlerMap != null && !interceptorHandlerMap.isEmpty()) {
                Collection<K8sEagleEyeInterceptorHandler> interceptorHandlers = interceptorHandlerMap.values();
                for (K8sEagleEyeInterceptorHandler handler : interceptorHandlers) {
                    handler.beforeExec(recorder, k8SMetadata);
                }
            }
        }
    }

    /**
     * Joins the String arguments with "&", abbreviating each to eachLimit. Every argument after
     * the first appended text gets a leading "&", even a non-String that adds nothing else: "ab",
     * 5, "cd" give "ab&&cd". The size check runs after that separator and before each argument, so
     * the output can exceed totalLimit. With totalLimit 3, "abcd" then "x" give "abcd&...".
     */
    private String getRequestParameter(HSFRequest request, int eachLimit, int totalLimit) {
        Object[] methodArgs = request.getMethodArgs();
        StringBuilder params = new StringBuilder(64);
        if (methodArgs != null && methodArgs.length > 0) {
            for (Object ob : methodArgs) {
                if (params.length() != 0) {
                    params.append('&');
                }
                if (params.length() > totalLimit) {
                    params.append("...");
                    return params.toString();
                } else if (ob instanceof String) {
                    String value = (String) ob;
                    params.append(StringUtils.abbreviate(value, eachLimit));
                }
            }
        }
        return params.toString();

    }

    @Override
    protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result,
                                  Throwable throwable) {
        final HSFRequest request = (HSFRequest) args[0];
        recorder.recordApi(methodDescriptor);
        // The per-argument and total limits come from the shared ArmsApmConstants values. Empty
        // output, as with no String arguments, records no args attribute.
        String parameters = getRequestParameter(request, ArmsApmConstants.eachParamMaxLength, ArmsApmConstants.paramMaxLength);
        if (!StringUtils.isEmpty(parameters)) {
            //args set
            recorder.recordAttribute(AnnotationKey.HSF_ARGS_ANNOTATION_KEY, parameters);
        }
        // The result object is recorded only on normal completion. When the call throws, the
        // exception is recorded instead.
        if (throwable == null) {
            //result set
            recorder.recordAttribute(AnnotationKey.HSF_RESULT_ANNOTATION_KEY, result);
        } else {
            //throwable set
            recorder.recordException(throwable);
        }
    }
}
