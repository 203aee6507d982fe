/*
 * Writes replay filter files into a temporary folder and runs the replay filter command through
 * TaskService. The test checks that the command installs on the ReplayContext a ReplayFilter built
 * from those files. It also checks that a file that fails to parse leaves the installed filter
 * untouched. Each task reads the files through a FilePathDataSupplier rooted at the temporary
 * folder, given to it as its task context.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.DefaultReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.ReplayFilter;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.supplier.FilePathDataSupplier;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ReplayFilterCommandTest {

    /**
     * Record-type codes passed as the first argument of isReplay.
     */
    private static final short CONSUMER = RecordDataType.DUBBO_CONSUMER.getCode();
    private static final short REDIS = RecordDataType.REDIS.getCode();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets a context before running, so the task resolves "replay-filter/..." against the
     * temporary folder; reports are discarded.
     */
    private TaskResult run(TaskService taskService, String command) {
        Task task = taskService.getCommandListener(command).taskIterator(command).next();
        task.setContext(new TaskContext() {
            @Override
            public Function<String, List<String>> getPathDataSupplier() {
                return new FilePathDataSupplier(folder.getRoot().getPath());
            }

            @Override
            public void replayReport(ReplayTaskReport taskReport) {
            }
        });
        return task.run();
    }

    @Test
    public void filterCommandSetsTheFilterOfTheListsOnTheReplayContext() throws Exception {
        File dir = folder.newFolder("replay-filter");
        // The includes list holds a "#" comment line and one exact consumer entry; with it, greet
        // replays and bye does not.
        Files.write(new File(dir, "pinpoint-replay-includes.list").toPath(), Arrays.asList("# replayed", "DUBBO_CONSUMER,a.Greeter,greet"));
        // A regex matcher that lets every Jedis method replay, while the exclusion list below
        // removes del: get passes and del does not.
        Files.write(new File(dir, "pinpoint-replay-includes.matcher").toPath(), Collections.singletonList("REDIS,redis\\.Jedis,.*"));
        Files.write(new File(dir, "pinpoint-replay-exclusions.list").toPath(), Collections.singletonList("REDIS,redis.Jedis,del"));
        ReplayContext replayContext = new DefaultReplayContext(new DefaultProfilerConfig(new Properties()), "app");
        TaskService taskService = new TaskService();
        ReplayFilterCommandListener.registerReplayFilterCommand(taskService, replayContext);

        assertEquals(MsgType.NORMAL, run(taskService, CommandSerializer.filterCommand("replay-filter")).getMsgType());
        ReplayFilter filter = replayContext.getReplayFilter();
        assertTrue(filter.isReplay(CONSUMER, "a.Greeter", "greet"));
        assertFalse(filter.isReplay(CONSUMER, "a.Greeter", "bye"));
        assertTrue(filter.isReplay(REDIS, "redis.Jedis", "get"));
        assertFalse(filter.isReplay(REDIS, "redis.Jedis", "del"));

        // "(get" is an unclosed group, so the exclusions matcher cannot be compiled and the
        // command fails with a format error.
        Files.write(new File(dir, "pinpoint-replay-exclusions.matcher").toPath(), Collections.singletonList("REDIS,(get"));
        assertEquals(MsgType.FAIL_COMMAND_FORMAT_ERROR, run(taskService, "REPLAY_FILTER_COMMAND,replay-filter").getMsgType());
        // The failed run leaves the filter from the first run in place.
        assertSame(filter, replayContext.getReplayFilter());
    }
}
