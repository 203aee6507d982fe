/*
 * Checks how includes and exclusions combine: an excluded API is never replayed, and when includes
 * are given an API must match one of them. With null includes, anything not excluded passes.
 */
package com.navercorp.pinpoint.yittrace.filter;

import com.navercorp.pinpoint.common.replay.RecordDataType;

import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MultipleReplayFilterTest {

    private static final short REDIS = RecordDataType.REDIS.getCode();

    @Test
    public void exclusionsWinAndIncludesMustMatch() {
        CommandReplayFilter exclusions = new ExclusionsReplayFilterList(Collections.singleton(
                new ReplayApiFilterKey(REDIS, "redis.clients.jedis.Jedis", "del")));
        CommandReplayFilter includes = new IncludesReplayFilterMatcher(Collections.singleton(
                Pattern.compile("REDIS,redis\\.clients\\..*,(get|del)")));
        MultipleReplayFilter filter = new MultipleReplayFilter(Collections.singletonList(includes), Collections.singletonList(exclusions));

        // Matches the include pattern and has no exclusion.
        assertTrue(filter.isReplay(REDIS, "redis.clients.jedis.Jedis", "get"));
        // Matches the include pattern, but the exclusion wins.
        assertFalse(filter.isReplay(REDIS, "redis.clients.jedis.Jedis", "del"));
        // "set" is outside the (get|del) alternation, so it fails the include.
        assertFalse(filter.isReplay(REDIS, "redis.clients.jedis.Jedis", "set"));
        // The class and method match, but a different data type fails, so the data type takes part
        // in the include match.
        assertFalse(filter.isReplay(RecordDataType.MEMCACHED.getCode(), "redis.clients.jedis.Jedis", "get"));

        // With null includes, only the exclusions decide.
        MultipleReplayFilter noIncludes = new MultipleReplayFilter(null, Collections.singletonList(exclusions));
        assertTrue(noIncludes.isReplay(REDIS, "redis.clients.jedis.Jedis", "set"));
        assertFalse(noIncludes.isReplay(REDIS, "redis.clients.jedis.Jedis", "del"));
    }
}
