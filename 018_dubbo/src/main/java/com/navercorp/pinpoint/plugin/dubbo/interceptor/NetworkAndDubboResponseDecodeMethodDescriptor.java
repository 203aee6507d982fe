package com.navercorp.pinpoint.plugin.dubbo.interceptor;

/**
 * The API of the time from a request written to its response read: the network and the decoding of the response.
 */
public class NetworkAndDubboResponseDecodeMethodDescriptor extends NamedMethodDescriptor {

    public NetworkAndDubboResponseDecodeMethodDescriptor() {
        super("Network And Dubbo Response Decode");
    }
}
