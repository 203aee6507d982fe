package com.navercorp.pinpoint.plugin.jdk.http;

import sun.net.www.MessageHeader;

/**
 * Source of the outgoing span-id header, read only when a span event is first created.
 */
public interface UserHeaderGetter {
    /**
     * internal
     * http user defined header getter
     * @return  user defined http headers
     */
    MessageHeader _$PINPOINT$_getUserHeader();
}
