/*
 * Drives the command server's commands through CommandClient and checks both the text answers and
 * the shared agent state they change: the offline IP set, the excluded RocketMQ tags and the
 * shutdown flag. Answers have one tab-separated line per framework. With no registry or provider
 * loaded, each line reports success with a "no ... found" note. The second test checks the
 * per-process port file the server writes.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc.SpringCloudGracefulShutdown;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.PortSupport;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plug-in's local command server on 127.0.0.1, in an application with neither Dubbo nor Spring Cloud loaded. */
@RunWith(AgentRunner.class)
public class CommandServerTest {

    @Test
    public void answersTheCommands() throws Exception {
        assertEquals("200 ok", CommandClient.get("health"));
        // Targets one IP; afterwards that address counts as offline for Spring Cloud.
        assertEquals("200 [SC] offline serverIp 127.0.0.1success", CommandClient.get("health?action=offline&serverIp=127.0.0.1"));
        assertTrue(SpringCloudGracefulShutdown.isOffline("127.0.0.1"));

        assertEquals("200 SpringCloud\toffline\tSUCCESS, no spring cloud registry found\n"
                + "Dubbo\toffline\tSUCCESS, no dubbo service found\n"
                + "Apache Dubbo\toffline\tSUCCESS, no dubbo service found\n", CommandClient.get("offline"));
        assertEquals("200 Dubbo\tonline-status\tfalse\n", CommandClient.get("online-status"));
        assertEquals("200 registry\tregistry\tSUCCESS, no dubbo service found\n", CommandClient.get("registry"));
        assertEquals("200 SpringCloud\tre-register\tSUCCESS, no spring cloud registry found\nDubbo\tre-register\tSUCCESS\n",
                CommandClient.get("re-register"));
        assertEquals("200 ons\tons-tags\ta,b\n", CommandClient.get("ons-tags?tags=a,b"));
        // The comma list a,b becomes the set of excluded RocketMQ consumer tags.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), CanaryConstants.ROCKET_MQ_CONSUMER_EXCLUDED_TAGS);
        assertEquals("200 SpringCloud\tonline\tSUCCESS, no spring cloud registry found\n"
                + "Dubbo\tonline\tSUCCESS, no dubbo service found\n"
                + "Apache Dubbo\tonline\tSUCCESS, no dubbo service found\n", CommandClient.get("online"));
        // Running online after offline leaves the agent not shut down.
        assertTrue(!ShutDownContext.isShutDown());
    }

    @Test
    public void deletePortFileRemovesThisProcessFile() throws Exception {
        assertEquals("200 ok", CommandClient.get("health"));
        // The file is named after the part of the runtime name before '@', which is the process id
        // on common JVMs.
        File portFile = new File(System.getProperty("user.home") + "/.oneagent/temp/agent_port/"
                + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        // Polls for up to 5 s, 100 ms apart, so the check tolerates the file appearing after the
        // health answer.
        for (long end = System.currentTimeMillis() + 5000; !portFile.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue(portFile.exists());
        PortSupport.deletePortFile();
        assertFalse(portFile.exists());
    }
}
