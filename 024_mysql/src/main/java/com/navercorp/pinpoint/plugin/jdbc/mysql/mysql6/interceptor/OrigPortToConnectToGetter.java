/*
 * Accessor interface whose single method returns the original port to connect to as an int.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor;

public interface OrigPortToConnectToGetter {
    int _$PINPOINT$_getOrigPortToConnectTo();
}
