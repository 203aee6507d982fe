/*
 * Callback that receives the raw bytes of a command pushed through ZooKeeper.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk;

public interface ZookeeperCommandListener {
    void runCommand(byte[] data);
    String getName();
}
