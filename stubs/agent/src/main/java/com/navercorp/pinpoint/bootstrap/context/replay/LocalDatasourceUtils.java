/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): local datasource infos; an H2 info is
 * "h2:<database name>".
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

public class LocalDatasourceUtils {

    private static final String H2_PREFIX = "h2:";

    public static boolean isH2Info(String info) {
        return info != null && info.startsWith(H2_PREFIX) && info.length() > H2_PREFIX.length();
    }

    public static String getH2DbName(DatasourceInfo datasourceInfo) {
        final String info = datasourceInfo.getInfo();
        if (!isH2Info(info)) {
            throw new IllegalArgumentException("not a h2 datasource info: " + info);
        }
        return info.substring(H2_PREFIX.length());
    }

    public static DatasourceInfo h2Local(String dbName) {
        return DatasourceInfo.local(H2_PREFIX + dbName);
    }
}
