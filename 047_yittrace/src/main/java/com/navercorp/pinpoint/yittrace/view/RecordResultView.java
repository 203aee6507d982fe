/*
 * Mutable view of a recorded trace, compared by value. It holds the trace meta, the type and event
 * of the incoming request, and the events recorded within the span.
 */
package com.navercorp.pinpoint.yittrace.view;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;

import java.util.List;
import java.util.Objects;

public class RecordResultView {
    private RecordTraceMeta recordTraceMeta;

    /**
     * Held apart from the dataType stored in requestRecordEvent's meta; nothing here keeps the two
     * in agreement.
     */
    private RecordDataType requestType;
    private RecordEventView requestRecordEvent;

    /**
     * Order matters for equality, because List.equals compares elements position by position.
     */
    private List<RecordEventView> spanRecordEvents;

    public RecordResultView() {
    }

    public RecordResultView(RecordTraceMeta recordTraceMeta, RecordDataType requestType, RecordEventView requestRecordEvent, List<RecordEventView> spanRecordEvents) {
        this.recordTraceMeta = recordTraceMeta;
        this.requestType = requestType;
        this.requestRecordEvent = requestRecordEvent;
        this.spanRecordEvents = spanRecordEvents;
    }

    public RecordTraceMeta getRecordTraceMeta() {
        return recordTraceMeta;
    }

    public void setRecordTraceMeta(RecordTraceMeta recordTraceMeta) {
        this.recordTraceMeta = recordTraceMeta;
    }

    public RecordEventView getRequestRecordEvent() {
        return requestRecordEvent;
    }

    public void setRequestRecordEvent(RecordEventView requestRecordEvent) {
        this.requestRecordEvent = requestRecordEvent;
    }

    public List<RecordEventView> getSpanRecordEvents() {
        return spanRecordEvents;
    }

    public void setSpanRecordEvents(List<RecordEventView> spanRecordEvents) {
        this.spanRecordEvents = spanRecordEvents;
    }

    public RecordDataType getRequestType() {
        return requestType;
    }

    public void setRequestType(RecordDataType requestType) {
        this.requestType = requestType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordResultView)) return false;
        RecordResultView that = (RecordResultView) o;
        // requestType is compared by identity with ==, while the other fields use Objects.equals,
        // so two null fields count as equal.
        return Objects.equals(getRecordTraceMeta(), that.getRecordTraceMeta()) &&
                getRequestType() == that.getRequestType() &&
                Objects.equals(getRequestRecordEvent(), that.getRequestRecordEvent()) &&
                Objects.equals(getSpanRecordEvents(), that.getSpanRecordEvents());
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals reads, so equal views get equal hash codes.
        // Changing a field or the list later changes the hash.
        return Objects.hash(getRecordTraceMeta(), getRequestType(), getRequestRecordEvent(), getSpanRecordEvents());
    }
}
