/*
 * Collects one trace's perpetual records into a RecordResultView. EVENT entries accumulate as span
 * events, while a REQUEST entry supplies the request view, its data type and the trace meta. When
 * that request view lacks meta or body, needParent reports it and the parent span and event ids
 * become readable, so the parent record can be fetched and copied in with fullRequestParent. build
 * then stamps the data type and application name onto the request view and returns the view, or
 * null if nothing was added.
 */
package com.dorsavex.trace.yittrace.replay.datasource.util;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventInfo;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordEventViewUtils;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;

import java.util.ArrayList;
import java.util.List;

public class RecordResultViewBuilder {

    /**
     * Can be set through setRequestType or by a REQUEST add; whichever runs last wins.
     */
    private RecordDataType requestType;
    private RecordTraceMeta recordTraceMeta;
    private RecordEventView requestEventView;
    private List<RecordEventView> spanRecordEvents;

    /**
     * size is only the initial capacity of the span event list, not a limit.
     */
    public RecordResultViewBuilder(int size) {
        this.spanRecordEvents = new ArrayList<>(size);
    }

    public void setRequestType(RecordDataType requestType) {
        this.requestType = requestType;
    }

    public void add(PerpetualDataType type, RecordTraceMeta recordTraceMeta, RecordDataType dataType, RecordEventView recordEventView) {
        switch (type) {
            case EVENT:
                spanRecordEvents.add(recordEventView);
                break;
            case REQUEST:
                // A second REQUEST add replaces the earlier request view, type and meta.
                this.requestType = dataType;
                this.recordTraceMeta = recordTraceMeta;
                requestEventView = recordEventView;
                break;
            // Any other type throws; a null type throws a NullPointerException at the switch.
            default:
                throw new RuntimeException("can not found PerpetualDataType:" + type.getName());
        }
    }

    /**
     * Returns true only when a request view was added and it lacks meta or body. In that case both
     * parent ids must be present, or it throws.
     */
    public boolean needParent() {
        // Meta can also come from setRecordTraceMeta, so meta set without any request view still
        // gives false, as does a request view with no meta. Past this check,
        // requestEventView.getInfo() must be non-null.
        if (this.recordTraceMeta == null || requestEventView == null) {
            return false;
        } else {
            if (requestEventView.getMeta() != null && requestEventView.getBody() != null) {
                return false;
            }
            RecordEventInfo recordEventInfo = requestEventView.getInfo();
            if (recordEventInfo.getParentSpanId() == null) {
                throw new RuntimeException("request parent span id must not be null");
            }
            if (recordEventInfo.getParentEventId() == null) {
                throw new RuntimeException("request parent event id must not be null");
            }
            return true;
        }
    }

    public RecordTraceMeta getRecordTraceMeta() {
        return recordTraceMeta;
    }

    public void setRecordTraceMeta(RecordTraceMeta recordTraceMeta) {
        this.recordTraceMeta = recordTraceMeta;
    }

    public String getTxId() {
        // Throws a NullPointerException if no trace meta has been set.
        return this.recordTraceMeta.getTransactionId();
    }

    public long getParentSpanId() {
        // The parent id is null-checked in needParent, so read it only after needParent returned
        // true; otherwise unboxing a null id throws.
        return requestEventView.getInfo().getParentSpanId();
    }

    public int getParentEventId() {
        return requestEventView.getInfo().getParentEventId();
    }

    public void fullRequestParent(RecordEventView recordEventView) {
        // Overwrites the stored request view's meta and body with the parent's; a request view
        // must already have been added.
        requestEventView.setMeta(recordEventView.getMeta());
        requestEventView.setBody(recordEventView.getBody());
    }

    public RecordResultView build() {
        // Returns null only when there is neither a request nor any span event; events alone still
        // build a view whose request event is null.
        if (requestEventView == null && CollectionUtils.isEmpty(spanRecordEvents)) {
            return null;
        }
        RecordResultView resultView = new RecordResultView();
        resultView.setRequestType(requestType);
        resultView.setRecordTraceMeta(recordTraceMeta);
        // The data type is stamped only here, so the latest requestType at build time applies.
        if (requestEventView != null && requestType != null) {
            RecordEventViewUtils.setDataType(requestEventView, requestType);
        }
        if (requestEventView != null && recordTraceMeta != null) {
            RecordEventViewUtils.setApplicationName(requestEventView, recordTraceMeta.getApplicationName());
        }
        resultView.setRequestRecordEvent(requestEventView);
        resultView.setSpanRecordEvents(spanRecordEvents);
        return resultView;

    }
}
