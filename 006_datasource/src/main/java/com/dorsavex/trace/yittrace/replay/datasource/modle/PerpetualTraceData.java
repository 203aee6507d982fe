/*
 * Holds a group name with its list of RecordResultView entries; the no-arg constructor leaves both
 * null until the setters are called.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import com.navercorp.pinpoint.yittrace.view.RecordResultView;

import java.util.List;

public class PerpetualTraceData {

    private String group;

    private List<RecordResultView> trace;

    /**
     * The list is kept by reference, not copied.
     */
    public PerpetualTraceData(String group, List<RecordResultView> trace) {
        this.group = group;
        this.trace = trace;
    }

    public PerpetualTraceData() {

    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<RecordResultView> getTrace() {
        return trace;
    }

    public void setTrace(List<RecordResultView> trace) {
        this.trace = trace;
    }
}
