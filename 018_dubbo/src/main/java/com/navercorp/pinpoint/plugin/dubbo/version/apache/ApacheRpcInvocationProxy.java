/*
 * Wraps an RpcInvocation behind the plugin's RpcInvocationProxy so version-neutral code can read
 * its method, parameter types, arguments, interface and attachments. Each getter reads the wrapped
 * invocation on the call.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.apache;

import com.navercorp.pinpoint.plugin.dubbo.version.RpcInvocationProxy;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcInvocation;

public class ApacheRpcInvocationProxy implements RpcInvocationProxy {

    private final RpcInvocation rpcInvocation;

    public ApacheRpcInvocationProxy(RpcInvocation rpcInvocation) {
        this.rpcInvocation = rpcInvocation;
    }

    @Override
    public String getMethodName() {
        return rpcInvocation.getMethodName();
    }

    @Override
    public Class<?>[] getParameterTypes() {
        return rpcInvocation.getParameterTypes();
    }

    @Override
    public Object[] getArguments() {
        return rpcInvocation.getArguments();
    }

    @Override
    public Class<?> getInterface() {
        // An invocation may have no invoker, in which case null is returned instead of throwing.
        Invoker<?> invoker = rpcInvocation.getInvoker();
        if (invoker == null) {
            return null;
        }
        return invoker.getInterface();
    }

    @Override
    public String getAttachment(String key) {
        return rpcInvocation.getAttachment(key);
    }

}
