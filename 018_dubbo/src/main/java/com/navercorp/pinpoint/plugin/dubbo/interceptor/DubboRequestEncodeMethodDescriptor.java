package com.navercorp.pinpoint.plugin.dubbo.interceptor;

/**
 * The API of encoding a Dubbo request on its channel.
 */
public class DubboRequestEncodeMethodDescriptor extends NamedMethodDescriptor {

    public DubboRequestEncodeMethodDescriptor() {
        super("Dubbo Request Encode");
    }
}
