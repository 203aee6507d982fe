/*
 * Turns a stream of EventData into one RecordResultViewBuilder per span, grouping consecutive
 * events that share txId and spanId. One event is always read ahead: hasNext consumes events until
 * a different span appears and keeps that event for the next call. next only returns the builder
 * that the last hasNext filled.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.modle;

import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.dorsavex.trace.yittrace.replay.datasource.util.RecordResultViewBuilder;

import java.util.Iterator;

public class RecordResultViewIterator implements Iterator<RecordResultViewBuilder> {

    private RecordResultViewBuilder recordResultViewBuilder;
    private EventData eventData;
    private final Iterator<EventData> iterator;

    public RecordResultViewIterator(Iterator<EventData> iterator) {
        this.iterator = iterator;
        // Pre-reads the first event so the first hasNext has an event to start the group with.
        eventData = iterator.next();
    }

    @Override
    public boolean hasNext() {
        // A null lookahead means the previous group used up the input.
        if (this.eventData == null) {
            return false;
        }
        // Each group gets a fresh builder.
        recordResultViewBuilder = new RecordResultViewBuilder(30);
        // Captured before addEvent, which clears eventData.
        String txId = eventData.getTxId();
        long spanId = eventData.getSpanId();
        String appName = eventData.getAppName();
        CodecType codecType = eventData.getCodecType();
        addEvent();
        while (iterator.hasNext()) {
            EventData eventData = iterator.next();
            // The first event of another span stays as the lookahead and starts the next group.
            // For example, with events A(t1,1), B(t1,1), C(t1,2) the first call groups A and B and
            // keeps C; the second groups C alone; the third returns false.
            if (!isSameSpan(txId, spanId, eventData)) {
                this.eventData = eventData;
                break;
            }
            this.eventData = eventData;
            addEvent();
        }

        // When no added event supplied trace meta, one is built from the group's first event.
        if (recordResultViewBuilder.getRecordTraceMeta() == null) {
            RecordTraceMeta recordTraceMeta = new RecordTraceMeta();
            recordTraceMeta.setTransactionId(txId);
            recordTraceMeta.setSpanId(spanId);
            recordTraceMeta.setApplicationName(appName);
            recordTraceMeta.setCodecType(codecType.getCode());
            recordResultViewBuilder.setRecordTraceMeta(recordTraceMeta);
        }

        return true;
    }

    private boolean isSameSpan(String txId, long spanId, EventData eventData) {
        return txId.equals(eventData.getTxId()) && spanId == eventData.getSpanId();
    }

    private void addEvent() {
        try {
            RecordEventView eventView = eventData.getData().getEventView();
            recordResultViewBuilder.add(eventData.getType(), eventData.getData().getTraceMeta(), eventData.getDataType(), eventView);
            // Clearing the lookahead after each add is what ends the last group, because the loop
            // only sets it again when it finds a new span.
            this.eventData = null;
        } catch (Exception e) {
            // Prints the failing event's span identity, then rethrows the same exception.
            System.out.println(String.format("error txId:%s spanId:%s", eventData.getTxId(), eventData.getSpanId()));
            throw e;
        }
    }

    @Override
    public RecordResultViewBuilder next() {
        // Returns the builder from the latest hasNext; it does not advance the input.
        return this.recordResultViewBuilder;
    }
}
