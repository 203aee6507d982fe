/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * HSF 2.2 call: what an HSF 2.1 request holds; on the consumer also the provider's address, on the provider the local
 * address the request came in on.
 */
package com.taobao.hsf.invocation;

import com.taobao.hsf.domain.HSFRequest;

public class Invocation extends HSFRequest {

    private static final long serialVersionUID = 1L;

    private transient TargetAddress targetAddress;
    private transient String localAddr;

    public Invocation(String targetServiceUniqueName, String methodName, String[] methodArgSigs, Object[] methodArgs) {
        super(targetServiceUniqueName, methodName, methodArgSigs, methodArgs);
    }

    public TargetAddress getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(TargetAddress targetAddress) {
        this.targetAddress = targetAddress;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public void setLocalAddr(String localAddr) {
        this.localAddr = localAddr;
    }
}
