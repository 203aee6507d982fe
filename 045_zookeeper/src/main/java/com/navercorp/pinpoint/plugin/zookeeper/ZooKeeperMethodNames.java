/*
 * Lists the method names that ZookeeperPlugin matches against the declared methods of
 * com.github.zkclient.ZkClient to attach ZooKeeperMethodInterceptor. The Apache client uses the
 * same interceptor. This list lacks the three setters found in SgroschupfZooKeeperMethodNames.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

public class ZooKeeperMethodNames {
    /**
     * Returns a fresh array on each call. A name added here instruments every declared method with
     * that name when the class is transformed.
     */
    public static String[] get() {
        return new String[]{
                "connect",
                "close",
                "countChildren",
                "create",
                "createPersistent",
                "createPersistentSequential",
                "createEphemeral",
                "createEphemeralSequential",
                "delete",
                "deleteRecursive",
                "exists",
                "getChildren",
                "getCreationTime",
                "getEventLock",
                "getShutdownTrigger",
                "numberOfListeners",
                "process",
                "readData",
                "retryUntilConnected",
                "showFolders",
                "subscribeChildChanges",
                "subscribeDataChanges",
                "subscribeStateChanges",
                "unsubscribeAll",
                "unsubscribeChildChanges",
                "unsubscribeDataChanges",
                "unsubscribeStateChanges",
                "updateDataSerialized",
                "waitForKeeperState",
                "waitUntilConnected",
                "waitUntilExists",
                "watchForChilds",
                "watchForData",
                "writeData"
        };
    }
}
