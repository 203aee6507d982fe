/*
 * Groups recorded events by a key derived from each event's metadata, then turns the groups into
 * an EventValueMap. A key with one event gets a single holder; a key with more events gets an
 * id-ordered multi holder. The outer map is read-only, but the holders inside can still be popped.
 */
package com.navercorp.pinpoint.yittrace.replay.value;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class EventValueMapBuilder<K, E extends RecordEvent> {
    private final KeyBuilder<K, RecordEventMeta> keyBuilder;

    public EventValueMapBuilder(KeyBuilder<K, RecordEventMeta> keyBuilder) {
        this.keyBuilder = Objects.requireNonNull(keyBuilder, "keyBuilder must not be null");
    }

    public KeyBuilder<K, RecordEventMeta> getKeyBuilder() {
        return keyBuilder;
    }

    private void fillTo(E event, Map<K, Map<Integer, E>> to) {
        K key = keyBuilder.buildKey(event.getMeta());
        Map<Integer, E> data = to.get(key);
        if (data == null) {
            data = new HashMap<>();
            to.put(key, data);
        }
        // Events are keyed by id within a group, so two events with the same key and id keep only
        // the last one added.
        data.put(event.getId(), event);
    }

    public EventValueMap<K, E> build(Collection<E> events) {
        Map<K, Map<Integer, E>> result = new HashMap<>();
        for (E event : events) {
            fillTo(event, result);
        }
        return build(result);
    }

    private EventValueMap<K, E> build(Map<K, Map<Integer, E>> datas) {
        Map<K, EventValue<E>> resultMap = new HashMap<>(datas.size());
        for (Map.Entry<K, Map<Integer, E>> dataKeyMapEntry : datas.entrySet()) {
            K resultKey = dataKeyMapEntry.getKey();
            Map<Integer, E> value = dataKeyMapEntry.getValue();
            // Size is counted after duplicate ids collapse, so two events sharing one id still
            // become a single holder.
            if (value.size() == 1) {
                resultMap.put(resultKey, new EventSingleValue<E>(value.values().iterator().next()));
            } else {
                resultMap.put(resultKey, new EventMultipleValue<E>(new TreeMap<>(value)));
            }
        }
        return new EventValueMap<K, E>(Collections.unmodifiableMap(resultMap));
    }
}
