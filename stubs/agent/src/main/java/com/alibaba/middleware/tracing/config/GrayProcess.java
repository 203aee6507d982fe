/*
 * Stand-in of the vendor tracing library the host agent carries (stubs/agent; not on Maven Central): tags a span with
 * the gray groups this instance is in: for each tag key, the name of the first group listing one of this host's
 * addresses becomes the value of that tag.
 */
package com.alibaba.middleware.tracing.config;

import com.alibaba.middleware.tracing.config.bean.Group;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GrayProcess {

    public void addTags(Map<String, List<Group>> grayConfig, SpanRecorder recorder) {
        Set<String> local = localAddresses();
        for (Map.Entry<String, List<Group>> entry : grayConfig.entrySet()) {
            for (Group group : entry.getValue()) {
                if (!Collections.disjoint(local, group.getIps())) {
                    recorder.addTag(entry.getKey(), group.getName());
                    break;
                }
            }
        }
    }

    private static Set<String> localAddresses() {
        Set<String> addresses = new HashSet<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            addresses.add(InetAddress.getLoopbackAddress().getHostAddress());
        }
        return addresses;
    }
}
