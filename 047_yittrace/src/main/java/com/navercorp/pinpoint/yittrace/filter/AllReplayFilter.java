/*
 * A singleton filter that accepts every API: exist and isReplay both return true for any input.
 * When the logger flag is on, isReplay logs each call.
 */
package com.navercorp.pinpoint.yittrace.filter;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.util.ReplayFilterUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllReplayFilter implements CommandReplayFilter {

    public static final String NAME = "ALL_REPLAY_FILTER";

    private static final Logger LOGGER = LoggerFactory.getLogger(AllReplayFilter.class.getName());
    public static final CommandReplayFilter ALL_REPLAY_FILTER = new AllReplayFilter();

    /**
     * Volatile, so a setLogger call on one thread is seen by threads calling isReplay.
     */
    private volatile boolean logger = false;

    /**
     * The private constructor leaves ALL_REPLAY_FILTER as the only instance.
     */
    private AllReplayFilter() {
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void logAll(List<Map> info) {
        // Adds one entry with its name and logging flag. Unlike the set-based filters, it has no
        // apiChecks key.
        Map map = new HashMap<>();
        map.put("name", NAME);
        map.put("isLogger", logger);
        info.add(map);
    }

    @Override
    public void setLogger(boolean logger) {
        this.logger = logger;
    }

    @Override
    public boolean exist(short type, String apiClass, String apiMethod) {
        return true;
    }

    @Override
    public boolean isReplay(short type, String apiClass, String apiMethod) {

        if (logger) {
            // The API string is formatted only when logging is on.
            LOGGER.warn("the api({}) exist in filter({})",
                    ReplayFilterUtils.format(RecordDataType.findByCode(type).getName(), apiClass, apiMethod),
                    getName());
        }
        return true;
    }


}
