package com.navercorp.pinpoint.plugin.dubbo.version;

/**
 * Read-only view of an invocation of any Dubbo line.
 */
public interface RpcInvocationProxy {

    String getMethodName();

    Class<?>[] getParameterTypes();

    Object[] getArguments();

    /** the invoked interface, or null when the invocation has no invoker */
    Class<?> getInterface();

    String getAttachment(String key);
}
