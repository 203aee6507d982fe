/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what a span and a span event both record.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.List;

public interface FrameRecorder {

    void recordServiceType(ServiceType serviceType);

    void recordApi(MethodDescriptor methodDescriptor);

    void recordApi(MethodDescriptor methodDescriptor, Object[] args);

    void recordException(Throwable throwable);

    void recordException(boolean markError, Throwable throwable);

    void recordError();

    void recordAttribute(AnnotationKey key, String value);

    void recordAttribute(AnnotationKey key, int value);

    void recordAttribute(AnnotationKey key, long value);

    void recordAttribute(AnnotationKey key, boolean value);

    void recordAttribute(AnnotationKey key, Object value);

    void recordEndPoint(String endPoint);

    void recordRemoteAddress(String remoteAddress);

    void recordRpcName(String rpcName);

    void recordStatus(boolean success);

    void recordErrorCode(String errorCode);

    void recordSqlInfo(String sql);

    void addTag(String key, String value);

    void addMetricTag(int code, String key, String value);

    void addMetricTag(int code, String key, List<String> values);

    void addMetricValue(int code, String key, long value);

    void addEvent(String name, Object event);

    Object getInternalAttribute(String key);

    void setInternalAttribute(String key, Object value);
}
