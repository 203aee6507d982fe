/*
 * Checks that LocalTraceLogger writes each appended string as its own line and creates the missing
 * parent directory of the path it is given.
 */
package com.navercorp.pinpoint.common.arms.logger;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalTraceLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesEachEventAsALine() throws Exception {
        File file = new File(folder.getRoot(), "trace" + File.separator + "local.log");
        LocalTraceLogger logger = new LocalTraceLogger(file.getPath());

        logger.append("span a");
        logger.append("span b");

        // Exactly two lines are expected, so the logger adds nothing before, between or after the
        // events.
        assertEquals(Arrays.asList("span a", "span b"), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }
}
