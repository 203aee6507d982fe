/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): items handed out in turn, round-robin.
 */
package com.navercorp.pinpoint.bootstrap.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Ring<T> {

    private final List<T> items = new CopyOnWriteArrayList<>();
    private final AtomicInteger next = new AtomicInteger();

    public void addItem(T item) {
        items.add(item);
    }

    /** the next item in turn, or null when the ring is empty */
    public T pollItem() {
        int size = items.size();
        if (size == 0) {
            return null;
        }
        return items.get(Math.floorMod(next.getAndIncrement(), size));
    }
}
