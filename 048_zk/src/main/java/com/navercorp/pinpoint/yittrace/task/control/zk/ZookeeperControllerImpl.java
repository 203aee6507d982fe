/*
 * Agent-side ZooKeeper command channel built from a client and a ZKAgentPath. start writes the
 * agent's info node, an empty command node and an ephemeral stat node, then watches the command
 * node. Each change is fanned out to every registered ZookeeperCommandListener. Per-command status
 * is written back through setCommandStat, and close removes the stat subtree and closes the
 * client. Listener registration is copy-on-write, so the watcher thread can read the list without
 * taking the lock.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk;

import com.fasterxml.jackson.yittrace.core.JsonProcessingException;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.config.ZKAgentPath;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.NodeListener;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClient;
import com.navercorp.pinpoint.yittrace.task.control.zk.replay.ReplayZookeeperSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperControllerImpl implements ZookeeperController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperControllerImpl.class);

    private final ZookeeperClient zookeeperClient;
    /**
     * Serializes writers of listeners so that concurrent addCommandListener calls cannot lose an
     * entry.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Swapped for a fresh unmodifiable copy on each add and volatile, so the watcher iterates a
     * stable snapshot without locking.
     */
    private volatile List<ZookeeperCommandListener> listeners = Collections.emptyList();
    private final ZKAgentPath zkAgentPath;
    private final AgentInfo agentInfo;
    /**
     * Set only after the ephemeral stat node is created, so close deletes the stat subtree only
     * when this instance made it.
     */
    private volatile boolean statNodeCreated;

    public ZookeeperControllerImpl(ZookeeperClient zookeeperClient,
                                   ZKAgentPath zkAgentPath,
                                   AgentInfo agentInfo) {
        this.agentInfo = Objects.requireNonNull(agentInfo, "agentInformation must not be null");
        this.zkAgentPath = Objects.requireNonNull(zkAgentPath, "zkAgentPath must not be null");
        this.zookeeperClient = Objects.requireNonNull(zookeeperClient, "client must not be null");
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public void addCommandListener(ZookeeperCommandListener commandListener) {
        lock.lock();
        try {
            List<ZookeeperCommandListener> newListeners = new ArrayList<>(listeners.size() + 1);
            newListeners.addAll(listeners);
            newListeners.add(commandListener);
            this.listeners = Collections.unmodifiableList(newListeners);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void start() {
        // If createAgentNode throws, for example on a duplicate agent id, the command watcher is
        // never registered and the failure is only logged.
        try {
            createAgentNode();
            listenerCommandPath();
        } catch (Exception e) {
            LOGGER.error("start zookeeper command controller error", e);
        }
    }

    @Override
    public void close() {
        // Removes only the stat subtree this instance created; the persistent agent and command nodes stay.
        if (statNodeCreated) {
            deleteStat();
        }
        zookeeperClient.close();
    }

    private void deleteStat() {
        final String path = zkAgentPath.getAgentStatPath();
        try {
            zookeeperClient.deleteNodeAndChildren(path);
        } catch (Exception e) {
            LOGGER.error("delete zk node and children error", e);
        }
    }

    private void deleteAgentNode() {
        final String path = zkAgentPath.getBasePath();
        try {
            zookeeperClient.deleteNodeAndChildren(path);
        } catch (Exception e) {
            LOGGER.error("delete zk node and children error", e);
        }
    }

    @Override
    public void setCommandStat(long id, byte[] commandStat) {
        // Each command id gets its own ephemeral child under the command path; for id 7 the parts
        // are agentDir, "/", agentId, "/", "command", "/", "7".
        final String path = zkAgentPath.getCommandPath(id);
        try {
            zookeeperClient.createEphemeralOrSet(path, commandStat);
        } catch (Exception e) {
            LOGGER.error("setCommandStat path({}) byte data error ", path, e);
        }
    }

    @Override
    public byte[] getData(String path) {
        // The caller's path is resolved relative to this agent's node; a lookup or client failure
        // is logged and yields null.
        final String childrenPath = zkAgentPath.getChildrenPath(path);
        try {
            return zookeeperClient.getByteDataIfExists(childrenPath);
        } catch (Exception e) {
            LOGGER.error("get path({}) byte data error ", childrenPath, e);
            return null;
        }
    }

    private void createAgentNode() throws Exception {
        // The stat node is ephemeral, so its presence means another live session already
        // registered this agent id; startup is refused instead of sharing the node.
        if (zookeeperClient.isExists(zkAgentPath.getAgentStatPath())) {
            throw new RuntimeException(String.format("agentiId(%s) already exist in zookeeper", agentInfo.getAgentId()));
        }

        final byte[] info = buildAgentInfo();
        final String path = zkAgentPath.getBasePath();
        LOGGER.info("start listener zookeeper command for path: {}", zkAgentPath.getAgentDir());
        // Order matters: the agent node must exist before its command and stat children are
        // created beneath it.
        zookeeperClient.createPersistentOrSet(path, info);
        // The command node starts with empty data, which nodeChanged ignores, so creating it fires
        // no command.
        zookeeperClient.createPersistentOrSet(zkAgentPath.getCommandPath(), new byte[0]);
        zookeeperClient.createEphemeral(zkAgentPath.getAgentStatPath());
        statNodeCreated = true;
    }

    private byte[] buildAgentInfo() {
        try {
            return ReplayZookeeperSerializer.data(agentInfo);
        } catch (JsonProcessingException e) {
            LOGGER.error("", e);
            // If serialization fails, the exception message bytes are stored as the node data so
            // the agent node is still written.
            return e.getMessage().getBytes();
        }
    }

    private void listenerCommandPath() {
        zookeeperClient.addNodeListener(zkAgentPath.getCommandPath(), new CommandCacheListener());
    }

    private class CommandCacheListener implements NodeListener {
        @Override
        public void nodeChanged(byte[] data) {
            // Null or empty data, such as a deleted node or the initial empty value, is not a
            // command.
            if (data == null || data.length == 0) {
                return;
            }

            // Each listener's exception is caught separately so one failing listener does not stop
            // later ones from running.
            for (ZookeeperCommandListener listener : listeners) {
                try {
                    listener.runCommand(data);
                } catch (Exception e) {
                    LOGGER.warn(String.format("run ZookeeperCommand(%s) error", listener.getName()), e);
                }
            }
        }
    }
}
