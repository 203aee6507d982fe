/*
 * Wraps a key-to-holder map for lookup during replay; remove takes the next event stored under a
 * key.
 */
package com.navercorp.pinpoint.yittrace.replay.value;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;

import java.util.Map;

public class EventValueMap<K, E extends RecordEvent> {
    private final Map<K, EventValue<E>> eventDatas;

    public EventValueMap(Map<K, EventValue<E>> eventDatas) {
        this.eventDatas = eventDatas;
    }

    /**
     * A null or unknown key yields null. Otherwise it pops the holder's next event, the lowest id
     * for multi-event keys, so repeated calls drain that key.
     */
    public E remove(K key) {
        if (key == null) {
            return null;
        }
        EventValue<E> eventValue = eventDatas.get(key);
        if (eventValue == null) {
            return null;
        }
        return eventValue.pop();
    }

    public Map<K, EventValue<E>> getEventDatas() {
        return eventDatas;
    }


}
