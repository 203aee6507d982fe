/*
 * Turns an incoming DSF request into a server span. createTrace reads trace headers from the
 * request's attachments and continues or starts a trace, or disables sampling for DSFStatus
 * lookups; doInBeforeTrace records the RPC name, endpoints, service type and acceptor host, then
 * strips the trace headers; doInAfterTrace records the API, String parameters and any exception.
 * Every hook reads the DSFContext in args[0] and the RequestProtocol inside it, so the request
 * must carry an SDP entity of that type.
 */
package com.navercorp.pinpoint.plugin.dsf.interceptor;

import com.daojia.spat.dsf.protocol.sdp.RequestProtocol;
import com.daojia.spat.dsf.protocol.sfp.v1.Protocol;
import com.daojia.spat.dsf.protocol.utility.KeyValuePair;
import com.daojia.spat.dsf.server.contract.context.DSFContext;
import com.daojia.spat.dsf.server.contract.context.Global;
import com.navercorp.pinpoint.bootstrap.context.Header;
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
import com.navercorp.pinpoint.plugin.dsf.DsfConstants;
import com.navercorp.pinpoint.plugin.dsf.DsfServerMethodDescriptor;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * DsfServer 拦截器
 */
public class DsfServerInterceptor extends SpanSimpleAroundInterceptor {
    /**
     * Cached through cacheApi when the interceptor is built.
     */
    private final DsfServerMethodDescriptor DSF_SERVER_METHOD_DESCRIPTOR = new DsfServerMethodDescriptor();

    /**
     * Used by createTrace to continue or start a trace from the incoming headers.
     */
    private RequestTraceReader requestTraceReader;

    public DsfServerInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor, DsfServerInterceptor.class);
        traceContext.cacheApi(DSF_SERVER_METHOD_DESCRIPTOR);

        requestTraceReader = new RequestTraceReader(traceContext);
    }

    /**
     * Returns the attachment only when it is a String; a null map, missing key or non-String value
     * all give "", so callers test emptiness rather than null.
     */
    private String getAttachment(Map<String, Object> attachments, String key) {
        if (attachments != null) {
            Object object = attachments.get(key);
            if (object != null && (object instanceof String)) {
                return (String) object;
            }
        }
        return "";
    }

    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        logger.beforeInterceptor(target, args);

        DSFContext dsfContext = (DSFContext) args[0];

        Protocol protocol = dsfContext.getDsfRequest().getProtocol();
        final RequestProtocol request = (RequestProtocol) protocol.getSdpEntity();

        // Same name that createTrace passes to the trace reader, e.g.
        // svc.UserService.get(String,int).
        recorder.recordRpcName(getFullMethodName(request));
        recorder.recordEndPoint(getLocalAddr(dsfContext));
        recorder.recordRemoteAddress(getRemoteAddr(dsfContext));

        recorder.recordServiceType(DsfConstants.DSF_SERVER_SERVICE_TYPE);
        recorder.recordApi(methodDescriptor);

        //设置一下DSF的acceptor host
        Map<String, Object> attachments = request.getAttachments();
        // A non-empty _DSF_HOST attachment wins; otherwise the local ip:port is recorded as
        // acceptor host.
        String host = getAttachment(attachments, DsfConstants.META_HOST);
        if (!StringUtils.isEmpty(host)) {
            recorder.recordAcceptorHost(host);
        } else {
            String estimatedLocalHost = getLocalAddr(dsfContext);
            if (estimatedLocalHost != null) {
                recorder.recordAcceptorHost(estimatedLocalHost);
            }
        }

        // createTrace has already read these headers, so removing them here leaves trace
        // continuation intact and keeps them out of the attachment map from here on.
        clearAttachments(attachments);
    }

    protected Trace createTrace(Object target, Object[] args) {
        DSFContext dsfContext = (DSFContext) args[0];

        Protocol protocol = dsfContext.getDsfRequest().getProtocol();
        final RequestProtocol request = (RequestProtocol) protocol.getSdpEntity();

        // Sampling is disabled for this request and headers are never read.
        if (request.getLookup().equals("DSFStatus")) {
            logger.debug("DSFStatus disable");
            //设置本次采样禁止
            return traceContext.disableSampling();
        }

        final String serviceName = getFullMethodName(request);
        final Map<String, Object> attachments = request.getAttachments();

        // Read-only view of the attachments as headers: setHeader does nothing, and header names
        // are the attachment keys, empty for a null map.
        final RequestTraceProxy requestTrace = new RequestTraceProxy(new RequestTrace() {
            @Override
            public String getHeader(String name) {
                return getAttachment(attachments, name);
            }

            @Override
            public void setHeader(String key, String name) {
            }

            @SuppressWarnings({ "unchecked" })
            @Override
            public Enumeration getHeaderNames() {
                Vector v = new Vector();
                if (attachments != null) {
                    for (Map.Entry<String, Object> entry : attachments.entrySet()) {
                        v.add(entry.getKey());
                    }
                }
                return v.elements();
            }
        });

        final Trace trace = requestTraceReader.read(serviceName, requestTrace);
        // Parent application and RPC name are copied only for sampled traces, and empty values are
        // skipped.
        if (trace != null && trace.canSampled()) {
            SpanRecorder recorder = trace.getSpanRecorder();
            recordParentInfo(recorder, requestTrace);
        }
        return trace;
    }

    private void recordParentInfo(SpanRecorder recorder, RequestTraceProxy reader) {
        String parentApplicationName = reader.getParentApplication();
        if (!StringUtils.isEmpty(parentApplicationName)) {
            recorder.recordParentApplication(parentApplicationName);
        }

        String parentRpcName = reader.getParentRpcName();
        if (!StringUtils.isEmpty(parentRpcName)) {
            recorder.recordParentRpcName(parentRpcName);
        }
    }

    protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        DSFContext dsfContext = (DSFContext) args[0];
        // What gets logged is the DSF response's return value, not the intercepted method's
        // result.
        Object realResult = dsfContext.getDsfResponse().getReturnValue();

        logger.afterInterceptor(target, args, realResult, throwable);

        Protocol protocol = dsfContext.getDsfRequest().getProtocol();
        final RequestProtocol request = (RequestProtocol) protocol.getSdpEntity();

        recorder.recordApi(methodDescriptor);

        String parameters = getParameter(request, ArmsApmConstants.eachParamMaxLength, ArmsApmConstants.paramMaxLength);
        if (!StringUtils.isEmpty(parameters)) {
            recorder.recordAttribute(AnnotationKey.DSF_ARGS_ANNOTATION_KEY, parameters);
        }

        if (throwable != null) {
            recorder.recordException(throwable);
        }
    }

    /**
     * Joins values of pairs keyed "String", each abbreviated to eachLimit, with '&'; other pairs
     * add nothing, though a separator still precedes the next pair. Once the text passes
     * totalLimit, "..." is appended and the rest dropped, so output can exceed totalLimit by one
     * value plus "&...". Example: (String,"ab"), (String,"cd") give "ab&cd".
     */
    private String getParameter(RequestProtocol requestProtocol, int eachLimit, int totalLimit) {
        List<KeyValuePair> methodArgs = requestProtocol.getParaKVList();
        StringBuilder params = new StringBuilder(64);
        if (methodArgs != null && methodArgs.size() > 0) {
            for (KeyValuePair keyValuePair : methodArgs) {
                if (params.length() != 0) {
                    params.append('&');
                }
                if (params.length() > totalLimit) {
                    params.append("...");
                    return params.toString();
                }
                if ("String".equals(keyValuePair.getKey())) {
                    String value = (String) keyValuePair.getValue();
                    params.append(StringUtils.abbreviate(value, eachLimit));
                }
            }
        }

        return params.toString();
    }

    /**
     * Builds serviceName.lookup.method(k1,k2,...) from the pair keys, omitting the prefix when no
     * service name is found. Example: service "svc", lookup "UserService", method "get", keys
     * String and int give "svc.UserService.get(String,int)"; with no service name and no pairs,
     * "UserService.get()".
     */
    private String getFullMethodName(RequestProtocol requestProtocol) {
        String methodName = requestProtocol.getMethodName();
        String lookUp = requestProtocol.getLookup();
        List<KeyValuePair> params = requestProtocol.getParaKVList();

        String serviceName = getServiceName();
        StringBuilder builder = new StringBuilder(64);

        if (serviceName != null && !serviceName.isEmpty()) {
            builder.append(serviceName).append(".");
        }
        builder.append(lookUp);
        builder.append(".").append(methodName).append("(");

        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                KeyValuePair _keyValue = params.get(i);
                builder.append(_keyValue.getKey());
                if (i < params.size() - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Prefers the name from the DSF Global singleton, ignoring any exception it throws, then falls
     * back to the dsf.service.name system property; the result may be null.
     */
    private String getServiceName() {
        String serviceName = null;
        try {
            serviceName = Global.getSingleton().getServiceName();
        } catch (Exception ignore) {
        }

        if (serviceName == null || serviceName.isEmpty()) {
            serviceName = System.getProperty("dsf.service.name");
        }

        return serviceName;
    }

    /**
     * Removes the trace-propagation headers createTrace read, including parent application, parent
     * RPC name, span ids and the sampled flag.
     */
    private void clearAttachments(Map<String, Object> attachments) {
        if (attachments != null) {
            attachments.remove(Header.EAGLEEYE_TRACE_ID);
            attachments.remove(Header.EAGLEEYE_RPC_ID);
            attachments.remove(Header.EAGLEEYE_IP);
            attachments.remove(Header.EAGLEEYE_ROOT_APP);
            attachments.remove(Header.PARENT_APPLICATION_NAME);
            attachments.remove(Header.PARENT_RPC_NAME);
            attachments.remove(Header.PARENT_SPAN_ID);
            attachments.remove(Header.EAGLEEYE_USERDATA);
            attachments.remove(Header.SPAN_ID);
            attachments.remove(Header.SAMPLED);
        }
    }

    /**
     * Formats the channel's local side as ip:port; getRemoteAddr does the same for the peer.
     */
    private String getLocalAddr(DSFContext dsfContext) {
        final StringBuilder addrBuilder = new StringBuilder(dsfContext.getChannel().getLocalIP());
        addrBuilder.append(":").append(dsfContext.getChannel().getLocalPort());
        return addrBuilder.toString();
    }

    private String getRemoteAddr(DSFContext dsfContext) {
        final StringBuilder addrBuilder = new StringBuilder(dsfContext.getChannel().getRemoteIP());
        addrBuilder.append(":").append(dsfContext.getChannel().getRemotePort());
        return addrBuilder.toString();
    }
}
