/*
 * Checks parsing of a connect string with two servers and a chroot path: the result is the first
 * server's host and port, zk1 and 2181, with /app left out.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class ZookeeperRequestTest {

    @Test
    public void chrootSuffixIsNotPartOfThePort() {
        NameIntValuePair<String> hostAndPort = new ZookeeperRequest(List.of("zk1:2181,zk2:2181/app")).getHostAndPort();
        assertEquals("zk1", hostAndPort.getName());
        assertEquals(2181, hostAndPort.getValue());
    }
}
