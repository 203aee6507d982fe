/*
 * Combines two lists of filters: exclusions veto replay, and includes, when any are configured,
 * must claim the API. Each child is asked only through exist, never through its own isReplay, so
 * an exclusion filter's inverted isReplay plays no part here. logAll and setLogger fan out to both
 * lists in turn, includes first.
 */
package com.navercorp.pinpoint.yittrace.filter;

import com.navercorp.pinpoint.common.util.CollectionUtils;

import java.util.List;
import java.util.Map;

/**
 * includes / exclusions 필터를 함께 처리한다.
 */
public class MultipleReplayFilter implements CommandReplayFilter {


    /**
     * The fully qualified class name serves as the filter name.
     */
    public static final String NAME = MultipleReplayFilter.class.getName();

    /**
     * Either list may be empty; each loop over them is guarded by CollectionUtils.isEmpty.
     */
    private final List<CommandReplayFilter> includesReplayFileters;
    private final List<CommandReplayFilter> exclusionsReplayFileters;

    public MultipleReplayFilter(List<CommandReplayFilter> includesReplayFileters,
                                List<CommandReplayFilter> exclusionsReplayFileters) {
        this.includesReplayFileters = includesReplayFileters;
        this.exclusionsReplayFileters = exclusionsReplayFileters;
    }

    @Override
    public String getName() {
        return NAME;
    }

    private static void logAll(List<CommandReplayFilter> commandReplayFileters, List<Map> info) {
        if (!CollectionUtils.isEmpty(commandReplayFileters)) {
            for (CommandReplayFilter commandReplayFileter : commandReplayFileters) {
                commandReplayFileter.logAll(info);
            }
        }
    }

    private static void setLogger(List<CommandReplayFilter> commandReplayFileters, boolean logger) {
        if (!CollectionUtils.isEmpty(commandReplayFileters)) {
            for (CommandReplayFilter commandReplayFileter : commandReplayFileters) {
                commandReplayFileter.setLogger(logger);
            }
        }
    }

    private static boolean exist(List<CommandReplayFilter> commandReplayFileters,
                                 short type, String apiClass, String apiMethod) {
        // Stops at the first child whose exist is true; an empty list gives false.
        if (!CollectionUtils.isEmpty(commandReplayFileters)) {
            for (CommandReplayFilter commandReplayFileter : commandReplayFileters) {
                if (commandReplayFileter.exist(type, apiClass, apiMethod)) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void logAll(List<Map> info) {
        logAll(includesReplayFileters, info);
        logAll(exclusionsReplayFileters, info);
    }

    @Override
    public void setLogger(boolean logger) {
        setLogger(includesReplayFileters, logger);
        setLogger(exclusionsReplayFileters, logger);
    }

    @Override
    public boolean exist(short type, String apiClass, String apiMethod) {
        // True when the API appears in either list, so it says nothing about whether the API will
        // be replayed.
        if (exist(exclusionsReplayFileters, type, apiClass, apiMethod)) {
            return true;
        }
        if (exist(includesReplayFileters, type, apiClass, apiMethod)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isReplay(short type, String apiClass, String apiMethod) {
        // Exclusion is checked first and wins: an API found in both lists is not replayed.
        if (exist(exclusionsReplayFileters, type, apiClass, apiMethod)) {
            return false;
        }
        if (!CollectionUtils.isEmpty(includesReplayFileters)) { // without includes, everything not excluded is replayed
            // Example: includes hold only key A. API A is replayed and API B is not, whereas with
            // includes empty, B would also be replayed.
            return exist(includesReplayFileters, type, apiClass, apiMethod);
        }
        return true;
    }
}
