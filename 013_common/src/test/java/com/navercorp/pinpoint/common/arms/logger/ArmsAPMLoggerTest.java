/*
 * Checks that ArmsAPMLogger writes each call as one pipe-separated line in
 * LOG_PATH/<user>/<type>.log and keeps the old file as .1 when the size limit is reached.
 */
package com.navercorp.pinpoint.common.arms.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArmsAPMLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearProperties() {
        // Stops the limit set below from carrying over into other tests.
        System.clearProperty("ARMS.LOG.BIZ.FILESIZE");
    }

    @Test
    public void writesBusinessLogAndRollsOver() throws Exception {
        ArmsLoggerDispatch.LOG_PATH = folder.getRoot().getPath() + File.separator;
        System.setProperty("ARMS.LOG.BIZ.FILESIZE", "6000");
        ArmsAPMLogger logger = new ArmsAPMLogger("u1", "biz");

        char[] big = new char[5000];
        Arrays.fill(big, 'x');
        // content over 4096 chars is written at once
        logger.logLine("INFO", "t1", "0.1", "C", "m", "logger", new String(big));
        // Each line is 5000 characters plus its fields, so two lines cannot fit in 6000: the first
        // ends up alone in biz.log.1.
        logger.logLine("WARN", "t2", "0.2", "C", "m", "logger", new String(big));

        File log = new File(folder.getRoot(), "u1" + File.separator + "biz.log");
        List<String> rolled = Files.readAllLines(new File(log.getPath() + ".1").toPath(), StandardCharsets.UTF_8);
        List<String> current = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, rolled.size());
        // Fields come in a different order from the arguments: a leading number, then trace id,
        // rpc id, level, logger name, class, method and content.
        assertTrue(rolled.get(0), rolled.get(0).matches("\\d+\\|t1\\|0\\.1\\|INFO\\|logger\\|C\\|m\\|x{5000}"));
        assertEquals(1, current.size());
        assertTrue(current.get(0).contains("|t2|0.2|WARN|"));
    }
}
