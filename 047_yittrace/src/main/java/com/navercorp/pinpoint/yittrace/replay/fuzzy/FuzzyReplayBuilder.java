/*
 * Builds a FuzzyReplay over a given list of events.
 */
package com.navercorp.pinpoint.yittrace.replay.fuzzy;

import java.util.List;

public interface FuzzyReplayBuilder<E> {

    FuzzyReplay<E> build(List<E> events);
}
