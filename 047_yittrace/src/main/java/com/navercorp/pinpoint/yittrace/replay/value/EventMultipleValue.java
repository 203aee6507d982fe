/*
 * Holds several recorded events under one key in a TreeMap keyed by event id. As a result, get and
 * pop always see the lowest remaining id first.
 */
package com.navercorp.pinpoint.yittrace.replay.value;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;

import java.util.Iterator;
import java.util.TreeMap;

public class EventMultipleValue<E extends RecordEvent> implements EventValue<E> {
    private final TreeMap<Integer, E> treeData;


    public EventMultipleValue(TreeMap<Integer, E> treeData) {
        this.treeData = treeData;
    }

    @Override
    public E pop() {
        if (isEmpty()) {
            return null;
        }
        // pollFirstEntry removes the smallest-id entry and returns it. With ids 3, 7 and 9,
        // successive pops give 3, 7 and 9, and after that null.
        return treeData.pollFirstEntry().getValue();
    }

    @Override
    public E get() {
        if (isEmpty()) {
            return null;
        }
        return treeData.firstEntry().getValue();
    }

    @Override
    public E remove(Integer id) {
        if (isEmpty()) {
            return null;
        }
        // Removes by exact id regardless of order. An id that is not present yields null.
        return treeData.remove(id);
    }

    @Override
    public boolean isEmpty() {
        return treeData.isEmpty();
    }

    public int size() {
        return treeData.size();
    }

    @Override
    public Iterator<E> iterator() {
        return treeData.values().iterator();
    }
}
