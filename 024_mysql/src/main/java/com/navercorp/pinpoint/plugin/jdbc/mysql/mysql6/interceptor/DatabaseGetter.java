/*
 * Accessor interface whose single method returns a database name as a String.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor;

public interface DatabaseGetter {
    String _$PINPOINT$_getDatabase();
}
