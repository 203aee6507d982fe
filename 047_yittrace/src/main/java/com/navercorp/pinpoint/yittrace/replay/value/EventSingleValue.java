/*
 * Holds one recorded event for a key. pop hands it out once and clears it, after which get and pop
 * return null and isEmpty is true.
 */
package com.navercorp.pinpoint.yittrace.replay.value;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;

import java.util.Iterator;

public class EventSingleValue<E extends RecordEvent> implements EventValue<E> {
    private volatile E data;

    public EventSingleValue(E data) {
        this.data = data;
    }

    @Override
    public E pop() {
        E oldData = data;
        data = null;
        return oldData;
    }

    @Override
    public E get() {
        return data;
    }

    @Override
    public boolean isEmpty() {
        return data == null;
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator reads the field on each call rather than a copy, so a pop between hasNext
        // and next changes what it yields. It yields at most one element, and next returns null
        // instead of throwing once used.
        return new Iterator<E>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext && data != null;
            }

            @Override
            public E next() {
                if (!hasNext) {
                    return null;
                }
                hasNext = false;
                return data;
            }
        };
    }

    @Override
    public E remove(Integer id) {
        if (isEmpty()) {
            return null;
        }
        // Pops only when the held event's id matches; otherwise the event stays and null is
        // returned.
        if (data.getId() == id) {
            return pop();
        }
        return null;
    }
}
