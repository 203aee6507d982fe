package com.navercorp.pinpoint.plugin.sdk.setter;

// Mark: injection that intercepts field and method access of target object through byte code manipulation is supported by pinpoint bci module.
public interface RpcIdSetter {
    /**
     * Injected like the others; the target object receives the RPC id as text.
     */
    void _$PINPOINT$_setRpcId(String rpcId);
}
