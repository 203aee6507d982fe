/*
 * Adapts an EventValueMapBuilder into a FuzzyReplayBuilder: build groups the events once and
 * returns a FuzzyReplay that takes from that map. Both lookups derive the key from a meta with the
 * builder's own KeyBuilder, so the key used to find an event matches the one it was grouped under.
 */
package com.navercorp.pinpoint.yittrace.replay.fuzzy;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.replay.value.EventValue;
import com.navercorp.pinpoint.yittrace.replay.value.EventValueMap;
import com.navercorp.pinpoint.yittrace.replay.value.EventValueMapBuilder;
import com.navercorp.pinpoint.yittrace.replay.value.KeyBuilder;

import java.util.List;
import java.util.Objects;

/**
 * Groups the events by the (fuzzy) key of the given builder; a lookup pops the lowest id of the
 * key, and an event handed out elsewhere can be taken out by its id.
 */
public class ApiFuzzyReplayEventDataBuilder<E extends RecordEvent> implements FuzzyReplayBuilder<E> {

    private final EventValueMapBuilder<?, E> eventValueMapBuilder;

    public ApiFuzzyReplayEventDataBuilder(EventValueMapBuilder<?, E> eventValueMapBuilder) {
        this.eventValueMapBuilder = Objects.requireNonNull(eventValueMapBuilder, "eventValueMapBuilder must not be null");
    }

    @Override
    public FuzzyReplay<E> build(List<E> events) {
        return build(eventValueMapBuilder, events);
    }

    /**
     * This generic helper binds the wildcard key type to K, so the map and the key builder are
     * known to share one key type.
     */
    private static <K, E extends RecordEvent> FuzzyReplay<E> build(EventValueMapBuilder<K, E> builder, List<E> events) {
        final EventValueMap<K, E> eventValueMap = builder.build(events);
        final KeyBuilder<K, RecordEventMeta> keyBuilder = builder.getKeyBuilder();
        // Both methods capture and share the map, so an event removed through either one is gone
        // for the other.
        return new FuzzyReplay<E>() {
            @Override
            public E removeByMeta(RecordEventMeta meta) {
                return eventValueMap.remove(keyBuilder.buildKey(meta));
            }

            @Override
            public E removeByEvent(E event) {
                final EventValue<E> eventValue = eventValueMap.getEventDatas().get(keyBuilder.buildKey(event.getMeta()));
                // Null when no group has the event's key; otherwise whatever EventValue.remove
                // returns for that id.
                return eventValue == null ? null : eventValue.remove(event.getId());
            }
        };
    }
}
