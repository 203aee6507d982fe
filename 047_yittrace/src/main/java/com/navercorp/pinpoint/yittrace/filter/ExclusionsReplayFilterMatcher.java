/*
 * Replays an API only when no pattern matches its formatted name, so exist reports a hit while
 * isReplay answers false.
 */
package com.navercorp.pinpoint.yittrace.filter;

import java.util.Set;
import java.util.regex.Pattern;

public class ExclusionsReplayFilterMatcher extends PatternReplayFilter {

    public ExclusionsReplayFilterMatcher(Set<Pattern> patterns) {
        super("exclusionsMatcherFilter", patterns);
    }

    @Override
    public boolean isReplay(short type, String apiClass, String apiMethod) {
        return !super.exist(type, apiClass, apiMethod);
    }

}
