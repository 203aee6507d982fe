/*
 * Common contract for per-key event holders: peek, take the next event, remove by id, test for
 * emptiness and iterate.
 */
package com.navercorp.pinpoint.yittrace.replay.value;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;

import java.util.Iterator;

public interface EventValue<E extends RecordEvent> {
    E pop();

    E get();

    E remove(Integer id);


    boolean isEmpty();

    Iterator<E> iterator();
}
