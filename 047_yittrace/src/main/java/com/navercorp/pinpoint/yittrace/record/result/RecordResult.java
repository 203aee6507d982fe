/*
 * Mutable holder of a span's trace meta, its request event and its inner events. It has no equals
 * of its own, so two results compare by identity.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import java.util.List;

/**
 * One recorded span: the request event and the events recorded inside it.
 */
public class RecordResult {

    private RecordTraceMeta recordTraceMeta;

    /**
     * Null when the span had no request; RecordResultReader leaves it null in that case.
     */
    private RecordEvent requestRecordEvent;

    /**
     * Stored by reference, not copied; RecordResultReader always passes a list, which may be
     * empty.
     */
    private List<RecordEvent> spanRecordEvents;

    public RecordResult() {
    }

    public RecordResult(RecordTraceMeta recordTraceMeta, RecordEvent requestRecordEvent, List<RecordEvent> spanRecordEvents) {
        this.recordTraceMeta = recordTraceMeta;
        this.requestRecordEvent = requestRecordEvent;
        this.spanRecordEvents = spanRecordEvents;
    }

    public RecordTraceMeta getRecordTraceMeta() {
        return recordTraceMeta;
    }

    public void setRecordTraceMeta(RecordTraceMeta recordTraceMeta) {
        this.recordTraceMeta = recordTraceMeta;
    }

    public RecordEvent getRequestRecordEvent() {
        return requestRecordEvent;
    }

    public void setRequestRecordEvent(RecordEvent requestRecordEvent) {
        this.requestRecordEvent = requestRecordEvent;
    }

    public List<RecordEvent> getSpanRecordEvents() {
        return spanRecordEvents;
    }

    public void setSpanRecordEvents(List<RecordEvent> spanRecordEvents) {
        this.spanRecordEvents = spanRecordEvents;
    }
}
