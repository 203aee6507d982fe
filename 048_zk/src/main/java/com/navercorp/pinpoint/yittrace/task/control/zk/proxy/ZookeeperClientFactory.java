/*
 * Builds and starts a Curator client from the replay ZooKeeper settings and wraps it in a
 * ZookeeperClient.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.proxy;

import com.navercorp.pinpoint.yittrace.task.control.zk.config.ReplayZookeeperConfig;

import org.apache.yittrace.curator.framework.CuratorFramework;
import org.apache.yittrace.curator.framework.CuratorFrameworkFactory;
import org.apache.yittrace.curator.retry.RetryNTimes;

public class ZookeeperClientFactory {

    public static ZookeeperClient create(ReplayZookeeperConfig replayZookeeperConfig) {

        final CuratorFramework client = CuratorFrameworkFactory.builder()
                .connectString(replayZookeeperConfig.getConnectString())
                .namespace(replayZookeeperConfig.getNamespace())
                .retryPolicy(new RetryNTimes(3, 1000))
                .connectionTimeoutMs(replayZookeeperConfig.getConnectionTimeoutMs())
                .build();
        // The client is started here, so callers get a wrapper that is ready for use.
        client.start();

        return new ZookeeperClient(client);
    }
}
