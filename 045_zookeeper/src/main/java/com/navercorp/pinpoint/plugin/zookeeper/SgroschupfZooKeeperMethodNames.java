/*
 * Lists the method names that ZookeeperPlugin matches against the declared methods of
 * org.I0Itec.zkclient.ZkClient to attach SgroschupfZooKeeperMethodInterceptor. It holds every name
 * in ZooKeeperMethodNames plus setCurrentState, setShutdownTrigger and setZkSerializer.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

public class SgroschupfZooKeeperMethodNames {
    /**
     * A name that no declared method carries matches nothing, and a name shared by several
     * overloads selects each of them. A new array is built on every call.
     */
    public static String[] get() {
        return new String[]{
                "connect",
                "close",
                "countChildren",
                "create",
                "createEphemeral",
                "createEphemeralSequential",
                "createPersistent",
                "createPersistentSequential",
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
                "setCurrentState",
                "setShutdownTrigger",
                "setZkSerializer",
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
