/*
 * Matches an API by building a ReplayApiFilterKey and testing set membership, which relies on the
 * key's equals and hashCode over type, class and method.
 */
package com.navercorp.pinpoint.yittrace.filter;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KeyReplayFilter extends BaseReplayFilter<ReplayApiFilterKey> {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyReplayFilter.class.getName());

    public KeyReplayFilter(String name, Set<ReplayApiFilterKey> replayApiFilterKeys) {
        super(name, replayApiFilterKeys);
    }

    @Override
    public boolean exist(short type, String apiClass, String apiMethod) {
        // A new key is built on each call. A null class or method equals only a stored null,
        // through Objects.equals.
        final ReplayApiFilterKey replayApiFilterKey = new ReplayApiFilterKey(type, apiClass, apiMethod);
        final boolean exists = getApiChecks().contains(replayApiFilterKey);

        // Only hits are logged, and only while the logger flag is on.
        if (exists && isLogger()) {
            LOGGER.warn("the api({}) exist in filter({})",
                    replayApiFilterKey.toString(),
                    getName());
        }
        return exists;
    }
}
