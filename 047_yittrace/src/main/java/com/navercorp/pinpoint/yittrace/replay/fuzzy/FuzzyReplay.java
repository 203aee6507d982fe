package com.navercorp.pinpoint.yittrace.replay.fuzzy;

import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;

/**
 * Hands out, once each, events of the same api and argument types as the meta asked for.
 */
public interface FuzzyReplay<E> {

    E removeByMeta(RecordEventMeta meta);

    E removeByEvent(E event);
}
