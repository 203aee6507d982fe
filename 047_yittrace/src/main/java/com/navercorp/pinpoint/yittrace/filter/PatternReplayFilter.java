/*
 * Matches an API by formatting its type name, class and method into one string and testing that
 * string against each pattern in turn. The first full match returns true. The string uses the same
 * formatter as ReplayApiFilterKey.toString.
 */
package com.navercorp.pinpoint.yittrace.filter;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.util.ReplayFilterUtils;

import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PatternReplayFilter extends BaseReplayFilter<Pattern> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PatternReplayFilter.class.getName());

    public PatternReplayFilter(String name, Set<Pattern> patterns) {
        super(name, patterns);
    }

    @Override
    public boolean exist(short type, String apiClass, String apiMethod) {
        // The type code is resolved to its name through RecordDataType before formatting.
        String api = ReplayFilterUtils.format(RecordDataType.findByCode(type).getName(), apiClass, apiMethod);
        for (Pattern pattern : getApiChecks()) {
            // matches() needs the whole string to match, so a pattern meant as a prefix must end
            // with .*.
            if (!pattern.matcher(api).matches()) {
                continue;
            }
            if (isLogger()) {
                LOGGER.warn("the api({}) exist in Pattern({}) filter({})",
                        api, pattern.toString(), getName());
            }
            return true;
        }
        // Reached when no pattern matched, including when the set is empty.
        return false;
    }

}
