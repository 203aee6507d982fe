/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The address of a provider (HSF 2.2; the same as HSF 2.1's RemotingURL).
 */
package com.taobao.hsf.invocation;

import com.taobao.hsf.remoting.RemotingURL;

public class TargetAddress extends RemotingURL {

    public TargetAddress(String host, int port) {
        super(host, port);
    }
}
