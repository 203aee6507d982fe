package com.navercorp.pinpoint.yittrace.task.control.zk;

/**
 * No-op controller used when the ZooKeeper listener is disabled or setup fails; isEnable returns
 * false so callers can tell it apart, and getData returns null just as the real controller does on
 * a read failure.
 */
public class ZookeeperControllerEmpty implements ZookeeperController {
    @Override
    public boolean isEnable() {
        return false;
    }

    @Override
    public void addCommandListener(ZookeeperCommandListener commandListener) {
    }

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }

    @Override
    public void setCommandStat(long id, byte[] data) {
    }

    @Override
    public byte[] getData(String path) {
        return null;
    }
}
