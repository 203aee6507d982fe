/*
 * Gives access to the classes of one Dubbo line through plain Object parameters, so that recorder,
 * repeater and interceptor code can serve any line. PackageUtils maps a package prefix to its
 * implementation, and ApacheDubboClassService is the implementation for org.apache.dubbo.
 */
package com.navercorp.pinpoint.plugin.dubbo.version;

import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * The Dubbo classes of one Dubbo line, seen through plain Objects, so the recorder and repeater code
 * serves every line.
 */
public interface DubboClassService {

    Class<?> getInterface(Object target);

    Throwable getException(Object result);

    String getLocalAddressString();

    String getRemoteAddressString();

    Object[] getArguments(Object invocationObj);

    /**
     * Wraps an invocation in the read-only RpcInvocationProxy view that MetaUtils reads to fill
     * records and replay keys.
     */
    RpcInvocationProxy createRpcInvocationProxy(Object invocation);

    String getRpcName(Object invocationObj);

    void setAttachment(Object invocationObj, String key, String value);

    void setAttachment(Object invocationObj, Map<String, String> attachment);

    Map<String, String> getAttachments(Object invocationObj);

    boolean isRequestAndAsync(Object[] args);

    RecordResult createRecordResult(RecordData recordData, Object result);

    Object getRequestData(Object request);

    void setFuture(AsyncContext asyncContext, Object resultObj, RecordResult result);

    String getAttachmentFromContext(String key);

    void removeAttachmentFromContext(String key);

    void setAttachmentToContext(String key, String value);

    /**
     * The replay config interceptor calls this before ReferenceConfig.get while replaying.
     */
    void changeReferenceConfigForReplay(Object target);

    void serviceBeanForEach(BiConsumer<Object, Class> action, Predicate<Class> filter);

    void consumerServiceBean(BiConsumer<Object, Class> action, Object target, Predicate<Class> filter);

    /**
     * Called while replaying before setProtocol, with the incoming config;
     * changeDubboRegistryAfter is called after setRegistry.
     */
    void changeDubboRegistryBefore(Object target, Object config);

    void changeDubboRegistryAfter(Object target, Object config);

    /**
     * Both of these are called while replaying after every intercepted config method, with its
     * name and its first argument or null.
     */
    void changeReplayDubboConsumer(Object target, String methodName, Object argument);

    void changeDubboConsumerRemote(Object target, String methodName, Object argument);
}
