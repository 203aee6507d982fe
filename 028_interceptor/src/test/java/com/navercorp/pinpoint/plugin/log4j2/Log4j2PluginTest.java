/*
 * Starts the agent with two system properties set, logs one error through log4j2 while stdout is
 * captured, and checks the line that the console output holds. The expected line has the level,
 * the logger name, a quoted trace id, the formatted message and the exception, all on one line.
 * One test logs inside an open trace and expects its id; the other logs outside any trace and
 * expects an empty quoted id.
 */
package com.navercorp.pinpoint.plugin.log4j2;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class Log4j2PluginTest {

    @BeforeClass
    public static void startAgent() {
        System.setProperty("profiler.env.docker", "true");
        System.setProperty("profiler.loki.enable", "true");
        Agent.start();
    }

    private static String logError(String message) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // stdout is swapped only for the single log call and restored in finally, even if logging
        // throws; autoflush puts each write into the buffer at once.
        System.setOut(new PrintStream(out, true));
        try {
            LogManager.getLogger("shop.Orders").error(message + " {}", 7, new IllegalStateException("out of stock"));
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void errorEventIsPrintedAsOneLineWithTheTraceId() {
        Trace trace = Agent.getTraceContext().newTraceObject();
        String output;
        try {
            output = logError("order failed");
        } finally {
            // The trace is removed from the thread and closed even if logging fails, so the other
            // test runs without a current trace.
            Agent.getTraceContext().removeTraceObject().close();
        }
        String id = trace.getTraceId().getEagleEyeTraceId();
        assertTrue(output, output.contains(" ERROR shop.Orders \"trace_id\":\"" + id + "\" - order failed 7 |java.lang.IllegalStateException: out of stock|"));
    }

    @Test
    public void lineWithoutTraceClosesTheTraceIdQuote() {
        String output = logError("no trace");
        assertTrue(output, output.contains(" ERROR shop.Orders \"trace_id\":\"\" - no trace 7 |"));
    }
}
