/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the recorded data of one span, given out for replay
 * by key (exact, then fuzzy).
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import java.util.List;

public interface ReplayData<K, M> {

    String getTxId();

    long getSpanId();

    ReplayEvent getRequestData();

    /** takes the event recorded under exactly this meta, or null */
    ReplayEvent getEventDatas(M meta);

    /** takes an event of the same api and argument types, or null */
    ReplayEvent searchByFuzzy(M meta);

    List<ReplayEvent> getAllEvents();

    String allMetaJson();
}
