/*
 * Holds one recorded trace ready for replay: its request event, its other events, the trace meta,
 * and a SpecificReplay store and a FuzzyReplay store built over those events. getEventDatas takes
 * an event out through the SpecificReplay store and then drops the same event from the FuzzyReplay
 * store. searchByFuzzy takes events out through the FuzzyReplay store alone. allMetaJson renders
 * the request and event metas as text, sorting the shared event list by id in place the first time
 * it runs.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import com.navercorp.pinpoint.yittrace.replay.fuzzy.FuzzyReplay;
import com.navercorp.pinpoint.yittrace.replay.specific.SpecificReplay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DefaultReplayData implements ReplayData<RecordEventMeta, RecordEventMeta> {

    /**
     * Orders events by ascending RecordEvent id; it is applied to a list of ReplayEventData, which
     * extends RecordEvent.
     */
    private final static Comparator EVENTS_COMPARATOR = Comparator.comparingInt(RecordEvent::getId);

    private final List<ReplayEventData> events;

    private final ReplayEventData requestData;

    private final RecordTraceMeta recordTraceMeta;

    private final SpecificReplay<ReplayEventData> specificReplayData;

    private final FuzzyReplay<ReplayEventData> fuzzyReplayData;

    /**
     * Set after the first sort, so repeated allMetaJson calls skip sorting again.
     */
    private boolean sorted = false;

    public DefaultReplayData(List<ReplayEventData> events, ReplayEventData requestData, RecordTraceMeta recordTraceMeta,
                             SpecificReplay<ReplayEventData> specificReplayData, FuzzyReplay<ReplayEventData> fuzzyReplayData) {
        this.events = events;
        this.requestData = requestData;
        this.recordTraceMeta = recordTraceMeta;
        this.specificReplayData = specificReplayData;
        this.fuzzyReplayData = fuzzyReplayData;
    }

    /**
     * Sorts the list passed to the constructor in place, so the caller's list and the getAllEvents
     * view see the new order too.
     */
    private void sortEvent() {
        if (sorted) {
            return;
        }
        events.sort(EVENTS_COMPARATOR);
        sorted = true;
    }

    /**
     * Builds a readable dump: a request meta line, then one line per event in id order, such as
     * "event id(3) meta=(...)". Each meta is serialized by JacksonUtils.writeMeta straight into
     * the buffer, and the bytes are decoded as UTF-8 at the end.
     */
    public String allMetaJson() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            writeString(byteArrayOutputStream, "requestData meta=(");
            // A missing request event prints "null" inside the parentheses instead of failing.
            if (getRequestData() == null) {
                writeString(byteArrayOutputStream, "null");
            } else {
                JacksonUtils.writeMeta(byteArrayOutputStream, requestData.getMeta());
            }
            writeString(byteArrayOutputStream, ")\n");
            // With no events, the text ends with "event is empty" and no sort takes place.
            if (CollectionUtils.isEmpty(events)) {
                writeString(byteArrayOutputStream, "event is empty");
            } else {
                int i = 0;
                sortEvent();
                for (ReplayEventData replayEventData : events) {
                    writeString(byteArrayOutputStream, String.format("event id(%s) meta=(", replayEventData.getId()));
                    JacksonUtils.writeMeta(byteArrayOutputStream, replayEventData.getMeta());
                    writeString(byteArrayOutputStream, ")\n");
                }
            }
        } catch (IOException e) {
            // On a write error the stack trace is printed, and whatever was written up to then is
            // still returned.
            e.printStackTrace();
        }
        return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);

    }

    private void writeString(ByteArrayOutputStream byteArrayOutputStream, String data) throws IOException {
        byteArrayOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
    }

    public String getTxId() {
        return recordTraceMeta.getTransactionId();
    }

    public long getSpanId() {
        return recordTraceMeta.getSpanId();
    }

    public ReplayEvent getRequestData() {
        return requestData;
    }

    public RecordTraceMeta getRecordTraceMeta() {
        return recordTraceMeta;
    }

    /**
     * Lookup that consumes a match: the event removed from the SpecificReplay store is also passed
     * to the FuzzyReplay store's removeByEvent, so it is taken out of both. Returns null when the
     * SpecificReplay store yields nothing, and in that case the FuzzyReplay store is not touched.
     */
    @Override
    public ReplayEvent getEventDatas(RecordEventMeta meta) {
        final ReplayEventData removedEvent = this.specificReplayData.removeByMeta(meta);
        if (removedEvent == null) {
            return null;
        }
        fuzzyReplayData.removeByEvent(removedEvent);
        return removedEvent;
    }

    /**
     * Consumes a match from the FuzzyReplay store only; the SpecificReplay store is left
     * unchanged.
     */
    @Override
    public ReplayEvent searchByFuzzy(RecordEventMeta meta) {
        return fuzzyReplayData.removeByMeta(meta);
    }

    /**
     * Read-only view of the same list, so it reflects the in-place sort done by allMetaJson.
     */
    public List<ReplayEvent> getAllEvents() {
        return Collections.unmodifiableList(events);
    }

    public SpecificReplay<ReplayEventData> getSpecificReplayData() {
        return specificReplayData;
    }
}
