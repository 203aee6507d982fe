/*
 * Shared checks for Dubbo tests. offlineAndOnline reads the provider children under the service's
 * ZooKeeper path before, during and after an offline/online round trip through the command server.
 * freePort hands out a port for a test to bind.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import org.apache.curator.framework.CuratorFramework;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Takes an exported Dubbo provider offline and online through the command server and checks its ZooKeeper node. */
public final class DubboOfflineCheck {

    private DubboOfflineCheck() {
    }

    public static void offlineAndOnline(CuratorFramework zk, Class<?> service) throws Exception {
        String providers = "/dubbo/" + service.getName() + "/providers";
        assertEquals(1, children(zk, providers).size());

        String offline = CommandClient.get("offline");
        // The response itself is the assertion message, so a failure shows the whole answer.
        assertTrue(offline, offline.contains("\nDubbo\toffline\t\tSUCCESS\t"));
        assertTrue(ShutDownContext.isShutDown());
        assertEquals("200 Dubbo\tonline-status\tfalse\n", CommandClient.get("online-status"));
        assertEquals(0, children(zk, providers).size());

        CommandClient.get("online");
        assertEquals("200 Dubbo\tonline-status\ttrue\n", CommandClient.get("online-status"));
        assertEquals(1, children(zk, providers).size());
    }

    private static List<String> children(CuratorFramework zk, String path) throws Exception {
        // A missing providers path counts as no providers, since reading the children of an absent
        // node would throw.
        return zk.checkExists().forPath(path) == null ? Collections.<String>emptyList() : zk.getChildren().forPath(path);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system choose a port; the socket closes on return, leaving that
            // number free to bind.
            return socket.getLocalPort();
        }
    }
}
