/*
 * Accessor interface whose single method returns the original host to connect to as a String.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor;

public interface OrigHostToConnectToGetter {
    String _$PINPOINT$_getOrigHostToConnectTo();
}
