/*
 * Command listener that turns one filter command into one task. The task reads four filter files
 * through the context's path supplier, builds include and exclude filters from the non-empty ones,
 * and installs the result on the shared ReplayContext. A parsing error in any file, including a
 * bad type name or regex, becomes a command-format failure.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.filter.CommandReplayFilter;
import com.navercorp.pinpoint.yittrace.filter.ExclusionsReplayFilterList;
import com.navercorp.pinpoint.yittrace.filter.ExclusionsReplayFilterMatcher;
import com.navercorp.pinpoint.yittrace.filter.IncludesReplayFilterList;
import com.navercorp.pinpoint.yittrace.filter.IncludesReplayFilterMatcher;
import com.navercorp.pinpoint.yittrace.filter.MultipleReplayFilter;
import com.navercorp.pinpoint.yittrace.filter.ReplayApiFilterKey;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REPLAY_FILTER_COMMAND,&lt;dir&gt;: reads the filter lists of &lt;dir&gt; through the command's path data supplier,
 * builds a MultipleReplayFilter of them and sets it on the replay context. The lists are
 * pinpoint-replay-includes.list / .matcher and pinpoint-replay-exclusions.list / .matcher (048 keeps them under
 * "replay-filter" of the agent's node). A list line is "&lt;type name&gt;,&lt;class&gt;,&lt;method&gt;", e.g.
 * "DUBBO_CONSUMER,com.foo.Greeter,greet"; a matcher line is a regex on that same text. An empty or missing list adds
 * no filter, so with no lines at all every call is replayed.
 */
public class ReplayFilterCommandListener implements CommandListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayFilterCommandListener.class.getName());

    /**
     * Position of the directory in the comma-split command; index 0 holds the command name.
     */
    private static final int DIR_COMMAND_INDEX = 1;

    /**
     * Shared by every task this listener creates; each successful run replaces its replay filter.
     */
    private final ReplayContext replayContext;

    public ReplayFilterCommandListener(ReplayContext replayContext) {
        this.replayContext = Objects.requireNonNull(replayContext, "replayContext must no be null");
    }

    @Override
    public String name() {
        return "REPLAY_FILTER_COMMAND";
    }

    @Override
    public CommandType commandType() {
        return CommandType.FILTER_COMMAND;
    }

    @Override
    public Iterator<Task> taskIterator(String command) {
        // Wraps a single new ReplayFilterTask, which keeps the raw command text until it runs.
        return CommandListener.singleTaskIterator(new ReplayFilterTask(command));
    }

    /**
     * Checks taskService, then registers a new listener; the constructor rejects a null
     * replayContext.
     */
    public static void registerReplayFilterCommand(TaskService taskService, ReplayContext replayContext) {
        Objects.requireNonNull(taskService, "taskService must no be null");
        taskService.register(new ReplayFilterCommandListener(replayContext));
    }

    /**
     * An inner class, not static, so each task can reach the listener's replayContext.
     */
    class ReplayFilterTask implements Task {
        private final String command;
        /**
         * Set only in setContext; run reads files through it, so setContext must be called before
         * run.
         */
        private Function<String, List<String>> pathDataSupplier;

        public ReplayFilterTask(String command) {
            this.command = Objects.requireNonNull(command, "command must no be null");
        }

        @Override
        public void setContext(TaskContext context) {
            this.pathDataSupplier = context.getPathDataSupplier();
        }

        @Override
        public void rejectedExecution(Throwable e) {
            LOGGER.error("run ReplayFilterTask error ", e);
        }

        @Override
        public TaskResult run() {
            // For example, REPLAY_FILTER_COMMAND,conf/filters splits into two parts and gives the
            // dir conf/filters/; any parts after index 1 are ignored.
            String[] commands = command.split(",");
            // When indexAvailable rejects index 1, the task fails with a format message and reads
            // no file.
            if (!CommandConstants.indexAvailable(commands, DIR_COMMAND_INDEX)) {
                return TaskResultUtils.newCommandFormatFail(CommandConstants.indexErrorFormat(command, DIR_COMMAND_INDEX));
            }
            String dir = commands[DIR_COMMAND_INDEX] + "/";
            // Enum.valueOf throws IllegalArgumentException for an unknown name, and
            // Pattern.compile throws PatternSyntaxException, which is a subclass, so the catch
            // below covers both as well as the wrong-part-count check.
            try {
                List<CommandReplayFilter> includes = new ArrayList<>();
                List<CommandReplayFilter> exclusions = new ArrayList<>();
                // Includes are read before exclusions; keys and patterns are reused for the second
                // pair of files.
                Set<ReplayApiFilterKey> keys = readKeys(dir + "pinpoint-replay-includes.list");
                if (!keys.isEmpty()) {
                    includes.add(new IncludesReplayFilterList(keys));
                }
                Set<Pattern> patterns = readPatterns(dir + "pinpoint-replay-includes.matcher");
                if (!patterns.isEmpty()) {
                    includes.add(new IncludesReplayFilterMatcher(patterns));
                }
                keys = readKeys(dir + "pinpoint-replay-exclusions.list");
                if (!keys.isEmpty()) {
                    exclusions.add(new ExclusionsReplayFilterList(keys));
                }
                patterns = readPatterns(dir + "pinpoint-replay-exclusions.matcher");
                if (!patterns.isEmpty()) {
                    exclusions.add(new ExclusionsReplayFilterMatcher(patterns));
                }
                // Either list may be empty; when all four files are empty, both are.
                MultipleReplayFilter replayFilter = new MultipleReplayFilter(includes, exclusions);
                // Reached only after all four files have parsed, so an error in a later file never
                // installs a half-built filter.
                replayContext.setReplayFilter(replayFilter);
                // logAll fills this list, and its text becomes the task's result message.
                List<Map> info = new ArrayList<>();
                replayFilter.logAll(info);
                return TaskResult.newNormalResult("set replay filter " + info);
            } catch (IllegalArgumentException e) {
                // an unknown type name or a bad regex: the filter in place stays
                return TaskResultUtils.newCommandFormatFail(String.format("bad filter line for command(%s)", command), e);
            }
        }

        private Set<ReplayApiFilterKey> readKeys(String path) {
            Set<ReplayApiFilterKey> keys = new HashSet<>();
            // Each line must split into exactly three parts; split drops trailing empty parts, so
            // DUBBO_CONSUMER,com.foo.Greeter, gives two parts and throws.
            for (String line : pathDataSupplier.apply(path)) {
                String[] api = line.split(",");
                if (api.length != 3) {
                    throw new IllegalArgumentException(String.format("%s: not <type name>,<class>,<method>: %s", path, line));
                }
                // The type name is turned into its numeric code; only the code, the class and the
                // method go into the key.
                keys.add(new ReplayApiFilterKey(RecordDataType.valueOf(api[0]).getCode(), api[1], api[2]));
            }
            return keys;
        }

        private Set<Pattern> readPatterns(String path) {
            Set<Pattern> patterns = new HashSet<>();
            for (String line : pathDataSupplier.apply(path)) {
                // Each line is compiled as one whole regex; an invalid line throws
                // PatternSyntaxException.
                patterns.add(Pattern.compile(line));
            }
            return patterns;
        }
    }
}
