package com.navercorp.pinpoint.yittrace.replay.specific;

import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;

/**
 * Hands out, once each, the events whose meta equals the one asked for.
 */
public interface SpecificReplay<E> {

    E removeByMeta(RecordEventMeta meta);
}
