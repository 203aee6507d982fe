package com.navercorp.pinpoint.plugin.jdk.http;

/**
 * Reads the connection's "connected" flag.
 */
public interface ConnectedGetter {
    boolean _$PINPOINT$_isConnected();
}
