/*
 * Replays an API only when some pattern fully matches its formatted name; with no patterns,
 * nothing is replayed.
 */
package com.navercorp.pinpoint.yittrace.filter;

import java.util.Set;
import java.util.regex.Pattern;

public class IncludesReplayFilterMatcher extends PatternReplayFilter {

    public IncludesReplayFilterMatcher(Set<Pattern> patterns) {
        super("includesMatcherFilter", patterns);
    }

    @Override
    public boolean isReplay(short type, String apiClass, String apiMethod) {
        return super.exist(type, apiClass, apiMethod);
    }

}
