/*
 * Adds a name, a configuration dump, a logging switch and an exist membership test to
 * ReplayFilter.
 */
package com.navercorp.pinpoint.yittrace.filter;

import com.navercorp.pinpoint.common.replay.ReplayFilter;

import java.util.List;
import java.util.Map;

public interface CommandReplayFilter extends ReplayFilter {

    String getName();

    void logAll(List<Map> info);

    void setLogger(boolean logger);

    boolean exist(short type, String apiClass, String apiMethod);

}
