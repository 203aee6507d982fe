/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): settings read under a specific key first, then a general key, then the default.
 */
package com.navercorp.pinpoint.bootstrap.config;

public interface IConfig {

    String readString(String specificKey, String key, String defaultValue);

    boolean readBoolean(String specificKey, String key, boolean defaultValue);

    long readLong(String specificKey, String key, long defaultValue);

    int readInt(String specificKey, String key, int defaultValue);
}
