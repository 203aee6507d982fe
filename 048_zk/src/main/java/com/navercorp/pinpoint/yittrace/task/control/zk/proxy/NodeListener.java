/*
 * Callback that receives the raw bytes of a watched ZooKeeper node.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.proxy;

public interface NodeListener {
    void nodeChanged(byte[] data);
}
