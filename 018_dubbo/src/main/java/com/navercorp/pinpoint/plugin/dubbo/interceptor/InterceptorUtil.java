/*
 * Shared helpers for the Dubbo provider interceptors. createTrace decides whether an incoming
 * RpcInvocation is skipped, left unsampled, continued from trace headers carried as attachments,
 * or started fresh, and then records call attributes on the span. A trace is continued only when a
 * transaction id is present and the project id and monitoring group match the local TraceContext.
 * extractSrcResourceId and getTxType derive the source id and transaction type used on both paths.
 * getBestTxTypeEgress picks the type for outgoing calls.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.http.SourceClientType;
import com.navercorp.pinpoint.bootstrap.util.NumberUtils;
import com.navercorp.pinpoint.bootstrap.util.StringUtils;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.common.trace.ServiceType;

public class InterceptorUtil {
    private static final String USER_AGENT_HEADER_NAME = "User-Agent";

    /**
     * Returns suggestedURL when txType is null, null for the Zuul marker, and txType unchanged
     * otherwise; for example, (null, "/a") gives "/a".
     */
    public static String getBestTxTypeEgress(String txType, String suggestedURL) {
        if (txType == null) {
            return suggestedURL;
        }
        if (txType.equals("@@ZUUL@@")) {
            // Check txType from Zuul
            // Disable trace egress of dubbo consumer for Zuul
            return null;
        }
        return txType;
    }

    /**
     * Returns null for calls to the monitor service interface, so callers must handle a null
     * trace. An invocation carrying the _DUBBO_DO_NOT_TRACE attachment gets a non-sampled trace
     * and skips attribute recording.
     */
    public static Trace createTrace(Invoker invoker, RpcInvocation invocation, TraceContext traceContext) {
        if ("com.alibaba.dubbo.monitor.MonitorService".equals(invoker.getInterface().getName())) {
            return null;
        }
        if (invocation.getAttachment("_DUBBO_DO_NOT_TRACE") != null) {
            return traceContext.disableSampling();
        }

        Trace trace = null;
        String transactionId = invocation.getAttachment(Header.HTTP_TRACE_ID.toString());
        invocation.getAttachment(Header.PROJECT_ID.toString());
        // A transaction id that comes from another project or monitoring group is ignored and a
        // new trace is started, so trace ids continue only within the same group.
        if (transactionId != null && isRequestFromSameMG(traceContext, invocation)) {
            // Missing or unparsable span ids default to -1 and missing flags default to 0, so the
            // trace still continues when only some headers are present.
            long parentSpanID = NumberUtils.parseLong(invocation.getAttachment(Header.HTTP_PARENT_SPAN_ID.toString()), -1L);
            long spanID = NumberUtils.parseLong(invocation.getAttachment(Header.HTTP_SPAN_ID.toString()), -1L);
            short flags = NumberUtils.parseShort(invocation.getAttachment(Header.HTTP_FLAGS.toString()), (short) 0);
            String txType = getTxType(invocation);
            String srcResourceId = extractSrcResourceId(traceContext, invocation);
            Boolean callChain = false;
            String callChainHeader = invocation.getAttachment(Header.HTTP_CALL_CHAIN.toString());
            // Only the value "true", in any case and with surrounding spaces ignored, turns the
            // flag on; an absent, empty or different value leaves it false.
            if (callChainHeader != null && !callChainHeader.isEmpty()) {
                callChain = "true".equalsIgnoreCase(callChainHeader.trim());
            }

            String suppressCallChainHeader = invocation.getAttachment(Header.HTTP_SUPPRESS_CALL_CHAIN.toString());
            Boolean suppressCallChain = false;
            if (suppressCallChainHeader != null && !suppressCallChainHeader.isEmpty()) {
                suppressCallChain = "true".equalsIgnoreCase(suppressCallChainHeader.trim());
            }

            TraceId traceId = traceContext.createTraceId(transactionId, parentSpanID, spanID, flags, txType, srcResourceId, callChain, suppressCallChain);
            trace = traceContext.continueTraceObject(traceId);
        } else {
            trace = newTraceObject(traceContext, invocation);
        }

        // Runs for both continued and new traces, and only once the trace object exists, because
        // it writes to that trace's span recorder.
        recordAttr(invoker, invocation, trace);
        return trace;
    }

    /**
     * Any tx type value containing SSO_LT_JSESSIONID is cut at the first occurrence and the rest
     * is masked; for example, "a=1;SSO_LT_JSESSIONID=xyz" becomes "a=1;SSO_LT_JSESSIONID=*".
     */
    private static String getTxType(RpcInvocation invocation) {
        String txType = invocation.getAttachment(Header.HTTP_TX_TYPE.toString());
        if (txType != null && txType.contains("SSO_LT_JSESSIONID")) {
            txType = txType.split("SSO_LT_JSESSIONID")[0] + "SSO_LT_JSESSIONID=*";
        }
        // A null or empty type is replaced by "RPC_" plus the invoker URL's absolute path, a dot
        // and the method name; for example, path P and method hello give "RPC_P.hello".
        return StringUtils.isEmpty(txType) ? "RPC_" + invocation.getInvoker().getUrl().getAbsolutePath() + "." + invocation.getMethodName() : txType;
    }

    private static void recordAttr(Invoker invoker, RpcInvocation invocation, Trace trace) {
        SpanRecorder recorder = trace.getSpanRecorder();
        recorder.recordRpcName(invocation.getInvoker().getInterface().getSimpleName() + ":" + invocation.getMethodName());

        String endPoint = invoker.getUrl().getAddress();
        if (endPoint != null) {
            recorder.recordEndPoint(endPoint);
        }

        // The remote address comes from Dubbo's thread-local RpcContext, so this has to run on the
        // thread that handles the call.
        if (RpcContext.getContext().getRemoteAddress() != null) {
            recorder.recordRemoteAddress(RpcContext.getContext().getRemoteAddressString());
        }

        // Parent application data is recorded only on non-root spans, and only when the parent
        // name attachment exists. A missing or unparsable parent type falls back to the code of
        // ServiceType.UNDEFINED.
        if (!recorder.isRoot()) {
            String parentApplicationName = invocation.getAttachment(Header.HTTP_PARENT_APPLICATION_NAME.toString());
            if (parentApplicationName != null) {
                short parentApplicationType = NumberUtils.parseShort(invocation.getAttachment(Header.HTTP_PARENT_APPLICATION_TYPE.toString()),
                        ServiceType.UNDEFINED.getCode());
                recorder.recordParentApplication(parentApplicationName, parentApplicationType);
                if (RpcContext.getContext().getLocalHost() != null) {
                    recorder.recordAcceptorHost(RpcContext.getContext().getLocalHost());
                }
            }
        }
    }

    protected static Trace newTraceObject(TraceContext traceContext, RpcInvocation invocation) {
        String srcResourceId = extractSrcResourceId(traceContext, invocation);
        return traceContext.newTraceObject(getTxType(invocation) + PinpointArgumentAnalyzer.getTxTypeSuffix(), srcResourceId);
    }

    /**
     * Returns true only when both the project id and monitoring group attachments equal the local
     * context's values; a missing attachment compares unequal and gives false.
     */
    public static boolean isRequestFromSameMG(TraceContext traceContext, RpcInvocation invoker) {
        String srcMonitoringGroup = invoker.getAttachment(Header.HTTP_MONITORING_GROUP.toString());
        String srcProjectId = invoker.getAttachment(Header.PROJECT_ID.toString());
        return traceContext.getProjectID().equals(srcProjectId) && traceContext.getMonitoringGroup().equals(srcMonitoringGroup);
    }

    protected static String extractSrcResourceId(TraceContext traceContext, RpcInvocation invoker) {
        String srcMonitoringGroup = invoker.getAttachment(Header.HTTP_MONITORING_GROUP.toString());
        String destMonitoringGroup = traceContext.getMonitoringGroup();
        String srcProjectId = invoker.getAttachment(Header.PROJECT_ID.toString());

        // Precedence works as follows. A foreign project maps to unknownClient. The same project
        // in another group maps to "MG|" plus that group, so source group A gives "MG|A". Only
        // when there is no project id attachment, or a fully matching one, are the explicit source
        // resource id and then the User-Agent consulted.
        if (srcProjectId != null) {
            if (!traceContext.getProjectID().equals(srcProjectId)) {
                return "unknownClient";
            } else if (!destMonitoringGroup.equals(srcMonitoringGroup)) {
                return "MG|" + srcMonitoringGroup;
            }
        }

        String srcResourceId = invoker.getAttachment(Header.HTTP_SRC_RESOURCE_ID.toString());
        if (srcResourceId != null && !srcResourceId.isEmpty()) {
            return srcResourceId;
        }

        String userAgent = invoker.getAttachment(USER_AGENT_HEADER_NAME);
        if (userAgent == null) {
            return "unknownClient";
        }
        // A User-Agent that matches no SourceClientType, or an empty one, also yields
        // unknownClient.
        return deriveSrcResourceIdFromUserAgent(userAgent);
    }

    private static String deriveSrcResourceIdFromUserAgent(String userAgent) {
        if (userAgent != null && !userAgent.isEmpty()) {
            SourceClientType sourceClientType = SourceClientType.match(userAgent);
            if (sourceClientType != null) {
                return sourceClientType.getId();
            }
        }

        return "unknownClient";
    }
}
