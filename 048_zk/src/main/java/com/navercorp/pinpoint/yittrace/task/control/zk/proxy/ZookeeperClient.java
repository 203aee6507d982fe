/*
 * Wraps a started Curator client with small helpers to check, create, set, read, list and
 * recursively delete ZooKeeper nodes; each helper passes on whatever the Curator call throws.
 * Watching a node goes through addNodeListener, which builds and starts one NodeCache per call and
 * keeps its adapter in a shared list. close stops every cache before closing the Curator client,
 * so the caches shut down while their client is still open.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.proxy;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.yittrace.curator.framework.CuratorFramework;
import org.apache.yittrace.curator.framework.api.CreateBuilder;
import org.apache.yittrace.curator.framework.api.SetDataBuilder;
import org.apache.yittrace.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.yittrace.curator.framework.recipes.cache.ChildData;
import org.apache.yittrace.curator.framework.recipes.cache.NodeCache;
import org.apache.yittrace.curator.retry.ExponentialBackoffRetry;
import org.apache.yittrace.zookeeper.CreateMode;
import org.apache.yittrace.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperClient.class);

    private final CuratorFramework client;

    /**
     * Copy-on-write so close can iterate while addNodeListener appends from another thread.
     */
    private final List<NodeCacheListener> nodeCacheListeners = new CopyOnWriteArrayList<NodeCacheListener>();

    public ZookeeperClient(CuratorFramework client) {
        this.client = Objects.requireNonNull(client, "client must not be null");
    }

    public boolean isExists(String path) throws Exception {
        // checkExists yields a Stat for an existing node and null otherwise.
        return client.checkExists().forPath(path) != null;
    }

    public void deleteNodeAndChildren(String path) throws Exception {
        this.client.delete().deletingChildrenIfNeeded().forPath(path);
    }

    /**
     * Ephemeral nodes are removed by ZooKeeper when this client's session ends; the returned
     * string is the created path.
     */
    public String createEphemeral(String path) throws Exception {
        CreateBuilder createBuilder = this.client.create();
        return createBuilder.withMode(CreateMode.EPHEMERAL).forPath(path);
    }

    public String createEphemeral(String path, final byte[] data) throws Exception {
        CreateBuilder createBuilder = this.client.create();
        return createBuilder.withMode(CreateMode.EPHEMERAL).forPath(path, data);
    }

    public String createPersistent(String path) throws Exception {
        CreateBuilder createBuilder = this.client.create();
        return createBuilder.withMode(CreateMode.PERSISTENT).forPath(path);
    }

    public String createPersistent(String path, byte[] data) throws Exception {
        CreateBuilder createBuilder = this.client.create();
        return createBuilder.withMode(CreateMode.PERSISTENT).forPath(path, data);
    }

    public Stat set(String path, byte[] data) throws Exception {
        SetDataBuilder setDataBuilder = this.client.setData();
        return setDataBuilder.forPath(path, data);
    }

    /**
     * If the node exists its data is replaced, even with null; otherwise a persistent node is
     * created, using the no-data overload when data is null.
     */
    public void createPersistentOrSet(String path, byte[] data) throws Exception {
        if (isExists(path)) {
            set(path, data);
        } else {
            if (data == null) {
                createPersistent(path);
            } else {
                createPersistent(path, data);
            }
        }
    }
    /**
     * Unlike createPersistentOrSet, null data is passed straight to the create call here.
     */
    public void createEphemeralOrSet(String path, byte[] data) throws Exception {
        if (isExists(path)) {
            set(path, data);
        } else {
            createEphemeral(path, data);
        }
    }


    public String getData(String path) throws Exception {
        byte[] data = getByteData(path);
        if (data == null) {
            return null;
        }
        // Decodes with the platform default charset.
        return new String(data);
    }

    public byte[] getByteData(String path) throws Exception {
        return this.client.getData().forPath(path);
    }

    public Stat getStat(String path) throws Exception {
        // Returns null when the node does not exist.
        return this.client.checkExists().forPath(path);
    }

    /**
     * Returns null both when the node is absent and when getByteData itself returns null.
     */
    public byte[] getByteDataIfExists(String path) throws Exception {
        if (isExists(path)) {
            return getByteData(path);
        }

        return null;
    }


    /**
     * Each call adds its own cache, so registering the same path twice gives two caches and two
     * callbacks per change.
     */
    public void addNodeListener(String path, NodeListener nodeListener){
        NodeCacheListener nodeCacheListener = createNodeCacheListener(path, nodeListener);
        this.nodeCacheListeners.add(nodeCacheListener);
    }

    public List<String> getChildren(String path) throws Exception {
        return this.client.getChildren().forPath(path);
    }

    public DistributedAtomicLong createDistributedAtomicLong(String path) {
        // Retries start with a 100 ms base sleep and back off exponentially, with up to 50 retries
        // requested.
        return new DistributedAtomicLong(client, path, new ExponentialBackoffRetry(100, 50));
    }

    /**
     * Caches are closed before the client because they read through it.
     */
    public void close() {
        for (NodeCacheListener nodeCacheListener : this.nodeCacheListeners) {
            nodeCacheListener.close();
        }
        this.client.close();
    }

    private NodeCacheListener createNodeCacheListener(String path, NodeListener nodeListener) {
        final NodeCache nodeCache = new NodeCache(this.client, path);
        final NodeCacheListener nodeCacheListener = new NodeCacheListener(nodeCache, path, nodeListener);
        nodeCache.getListenable().addListener(nodeCacheListener);
        // A failed start is only logged; the listener is still returned and tracked, so close will
        // still close its cache.
        try {
            nodeCache.start();
        } catch (Exception e) {
            LOGGER.error("start PathChildrenCache({}) error", path , e);
        }
        return nodeCacheListener;
    }

    /**
     * Adapts Curator's node-cache callback to NodeListener by reading the cache's current snapshot
     * on each change.
     */
    class NodeCacheListener implements org.apache.yittrace.curator.framework.recipes.cache.NodeCacheListener {

        private final NodeCache nodeCache;
        private final String path;
        private final NodeListener nodeListener;

        public NodeCacheListener(NodeCache nodeCache, String path, NodeListener nodeListener) {
            this.nodeCache = Objects.requireNonNull(nodeCache, "nodeCache must not be null");
            this.path = path;
            this.nodeListener = Objects.requireNonNull(nodeListener, "nodeListener must not be null");

        }

        @Override
        public void nodeChanged() throws Exception {
            ChildData childData = this.nodeCache.getCurrentData();
            // A deleted node has no current data; the listener gets null, as for an empty node.
            nodeListener.nodeChanged(childData == null ? null : childData.getData());
        }

        public void close() {
            try {
                this.nodeCache.close();
            } catch (IOException e) {
                // A failing cache close is logged so the remaining caches and the client are still
                // closed.
                LOGGER.error("close node cache path : {} error",this.path, e);
            }
        }

    }

}
