/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the headers that carry a trace to the next service;
 * toString() gives the header name.
 */
package com.navercorp.pinpoint.bootstrap.context;

public enum Header {
    HTTP_TRACE_ID("X-Trace-TraceID"),
    HTTP_SPAN_ID("X-Trace-SpanID"),
    HTTP_PARENT_SPAN_ID("X-Trace-pSpanID"),
    HTTP_SAMPLED("X-Trace-Sampled"),
    HTTP_FLAGS("X-Trace-Flags"),
    HTTP_PARENT_APPLICATION_NAME("X-Trace-pAppName"),
    HTTP_PARENT_APPLICATION_TYPE("X-Trace-pAppType"),
    HTTP_HOST("X-Trace-Host"),
    HTTP_TX_TYPE("X-Trace-TxType"),
    HTTP_EP_HEADERS("X-Trace-EpHeaders"),
    HTTP_CALL_CHAIN("X-Trace-CallChain"),
    HTTP_SUPPRESS_CALL_CHAIN("X-Trace-SuppressCallChain"),
    HTTP_MONITORING_GROUP("X-Trace-MonitoringGroup"),
    HTTP_SRC_RESOURCE_ID("X-Trace-SrcResourceID"),
    PROJECT_ID("X-Trace-ProjectID"),
    EAGLEEYE_TRACE_ID("EagleEye-TraceID"),
    EAGLEEYE_RPC_ID("EagleEye-RpcID"),
    EAGLEEYE_IP("EagleEye-IP"),
    EAGLEEYE_ROOT_APP("EagleEye-ROOT-APP"),
    EAGLEEYE_USERDATA("EagleEye-UserData"),
    PARENT_APPLICATION_NAME("EagleEye-pAppName"),
    PARENT_RPC_NAME("EagleEye-pRpc"),
    PARENT_SPAN_ID("EagleEye-pSpanID"),
    SPAN_ID("EagleEye-SpanID"),
    SAMPLED("EagleEye-Sampled"),
    MSE_TAG("x-mse-tag");

    private final String name;

    Header(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
