/*
 * Supplies the method names that ZookeeperPlugin matches against the declared methods of
 * org.apache.zookeeper.ZooKeeper to attach ZooKeeperMethodInterceptor. Constructors are
 * instrumented separately and do not go through this list.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

/**
 * @see org.apache.zookeeper.ZooKeeper
 */
public class ApacheZooKeeperMethodNames {
    /**
     * Builds a new array on each call, so a caller that changes it does not affect later lookups.
     */
    public static String[] get() {
        return new String[]{
                "connect",
                "close",
                "create",
                "delete",
                "exists",
                "getACL",
                "getChildren",
                "getChildWatches",
                "getData",
                "getDataWatches",
                "getExistWatches",
                "getSaslClient",
                "getSessionId",
                "getSessionTimeout",
                "getState",
                "multi",
                "register",
                "setACL",
                "setData",
                "sync",
                "transaction"
        };
    }
}
