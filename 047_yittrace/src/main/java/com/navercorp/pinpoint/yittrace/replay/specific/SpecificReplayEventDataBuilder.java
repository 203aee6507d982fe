/*
 * Adapts an EventValueMapBuilder into a SpecificReplayBuilder: build groups the events once and
 * returns a lookup that removes by the key the same KeyBuilder derives from a meta.
 */
package com.navercorp.pinpoint.yittrace.replay.specific;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.replay.value.EventValueMap;
import com.navercorp.pinpoint.yittrace.replay.value.EventValueMapBuilder;
import com.navercorp.pinpoint.yittrace.replay.value.KeyBuilder;

import java.util.List;
import java.util.Objects;

/**
 * Groups the events by the exact key of the given builder; a lookup pops the lowest id of the key.
 */
public class SpecificReplayEventDataBuilder<E extends RecordEvent> implements SpecificReplayBuilder<E> {

    private final EventValueMapBuilder<?, E> eventValueMapBuilder;

    public SpecificReplayEventDataBuilder(EventValueMapBuilder<?, E> eventValueMapBuilder) {
        this.eventValueMapBuilder = Objects.requireNonNull(eventValueMapBuilder, "eventValueMapBuilder must not be null");
    }

    @Override
    public SpecificReplay<E> build(List<E> events) {
        return build(eventValueMapBuilder, events);
    }

    /**
     * This generic helper binds the wildcard key type to K, so the map and the key builder agree
     * on it.
     */
    private static <K, E extends RecordEvent> SpecificReplay<E> build(EventValueMapBuilder<K, E> builder, List<E> events) {
        final EventValueMap<K, E> eventValueMap = builder.build(events);
        final KeyBuilder<K, RecordEventMeta> keyBuilder = builder.getKeyBuilder();
        // SpecificReplay has one method, so this lambda is its removeByMeta; every call takes from
        // the captured map.
        return meta -> eventValueMap.remove(keyBuilder.buildKey(meta));
    }
}
