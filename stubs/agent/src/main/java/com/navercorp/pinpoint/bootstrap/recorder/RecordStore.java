/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): keeps in memory every span that recorded data
 * for replay, in the order they first recorded.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import java.util.ArrayList;
import java.util.List;

public class RecordStore {

    private static final List<ResultRecorder> RECORDED = new ArrayList<>();

    static synchronized void add(ResultRecorder resultRecorder) {
        RECORDED.add(resultRecorder);
    }

    public static synchronized List<ResultRecorder> getRecorded() {
        return new ArrayList<>(RECORDED);
    }

    public static synchronized void clear() {
        RECORDED.clear();
    }
}
