/*
 * Builds the CommandService for a configuration. A disabled config gets a no-op implementation
 * that opens no connection. Otherwise a ZooKeeper client is connected, paths are derived from the
 * configured namespace, and a distributed counter is wired into the ZooKeeper-backed
 * implementation.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.service;

import com.navercorp.pinpoint.yittrace.task.control.zk.config.ReplayZookeeperConfig;
import com.navercorp.pinpoint.yittrace.task.control.zk.config.ZkReplayPathManager;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClient;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClientFactory;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.impl.CommandServiceEmpty;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.impl.CommandServiceImpl;

import org.apache.yittrace.curator.framework.recipes.atomic.DistributedAtomicLong;

public class CommandServiceFactory {

    public static CommandService create(ReplayZookeeperConfig replayZookeeperConfig) {
        if (!replayZookeeperConfig.isEnable()) {
            return new CommandServiceEmpty();
        }
        ZookeeperClient zookeeperClient = ZookeeperClientFactory.create(replayZookeeperConfig);
        ZkReplayPathManager zkReplayPathManager = new ZkReplayPathManager(replayZookeeperConfig.getNamespace());
        // The sequencer sits at a path under the configured namespace, so every service built with
        // the same namespace draws ids from one shared counter.
        DistributedAtomicLong commandIdSequencer = zookeeperClient.createDistributedAtomicLong(zkReplayPathManager.getCommandIdSequencerPath());
        return new CommandServiceImpl(zookeeperClient, zkReplayPathManager, commandIdSequencer);

    }
}
