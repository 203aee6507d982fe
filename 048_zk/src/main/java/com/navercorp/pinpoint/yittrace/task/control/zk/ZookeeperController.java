/*
 * Contract for an agent-side ZooKeeper command channel: register listeners, start, report
 * per-command status, read agent-scoped data.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk;

public interface ZookeeperController {
    boolean isEnable();
    void addCommandListener(ZookeeperCommandListener commandListener);
    void start();
    void close();

    void setCommandStat(long id, byte[] data);
    byte[] getData(String path);
}
