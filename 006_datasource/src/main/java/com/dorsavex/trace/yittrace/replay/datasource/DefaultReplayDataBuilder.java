/*
 * Turns recorded trace results into replay data. Each RecordEvent is copied field by field into a
 * ReplayEventData, request events become the request, and span events are gathered into one list.
 * That list feeds both a specific and a fuzzy replay lookup, built by the two builders that the
 * constructor creates from the caller's key builders, and all parts are packed into a
 * DefaultReplayData.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import com.navercorp.pinpoint.yittrace.replay.fuzzy.ApiFuzzyReplayEventDataBuilder;
import com.navercorp.pinpoint.yittrace.replay.fuzzy.FuzzyReplay;
import com.navercorp.pinpoint.yittrace.replay.fuzzy.FuzzyReplayBuilder;
import com.navercorp.pinpoint.yittrace.replay.specific.SpecificReplay;
import com.navercorp.pinpoint.yittrace.replay.specific.SpecificReplayBuilder;
import com.navercorp.pinpoint.yittrace.replay.specific.SpecificReplayEventDataBuilder;
import com.navercorp.pinpoint.yittrace.replay.value.EventValueMapBuilder;
import com.navercorp.pinpoint.yittrace.replay.value.KeyBuilder;

import java.util.ArrayList;
import java.util.List;

public class DefaultReplayDataBuilder<K, FK> {

    /**
     * Both builders wrap an EventValueMapBuilder keyed by the matching key builder: K keys the
     * specific lookup and FK keys the fuzzy one.
     */
    private final SpecificReplayBuilder<ReplayEventData> specificReplayBuilder;
    private final FuzzyReplayBuilder<ReplayEventData> fuzzyReplayBuilder;
    
    public DefaultReplayDataBuilder(KeyBuilder<K, RecordEventMeta> specificKeyBuilder, KeyBuilder<FK, RecordEventMeta> fuzzyKeyBuilder) {
        this.specificReplayBuilder = new SpecificReplayEventDataBuilder(new EventValueMapBuilder<K, ReplayEventData>(specificKeyBuilder));
        this.fuzzyReplayBuilder = new ApiFuzzyReplayEventDataBuilder(new EventValueMapBuilder<FK, ReplayEventData>(fuzzyKeyBuilder));
    }

    /**
     * Merges several results into one replay data. The request is overwritten by each later result
     * that has one, while the trace meta keeps the first non-null value; for results A (request
     * r1, meta m1) and B (request r2, meta m2) this yields request r2 and meta m1. Span events are
     * appended in result order, and an empty list gives no events with a null request and null
     * meta.
     */
    public DefaultReplayData buildByRecordResults(List<RecordResult> replayResults) {

        ReplayEventData requestData = null;
        RecordTraceMeta recordTraceMeta = null;
        List<ReplayEventData> events = new ArrayList<>();
        for (RecordResult replayResult : replayResults) {
            if (replayResult.getRequestRecordEvent() != null) {
                requestData = buildReplayEventData(replayResult.getRequestRecordEvent());
            }
            if (replayResult.getRecordTraceMeta() != null && recordTraceMeta == null) {
                recordTraceMeta = replayResult.getRecordTraceMeta();
            }
            if (!CollectionUtils.isEmpty(replayResult.getSpanRecordEvents())) {
                for (RecordEvent recordEvent : replayResult.getSpanRecordEvents()) {
                    events.add(buildReplayEventData(recordEvent));
                }
            }
        }

        final SpecificReplay<ReplayEventData> specificReplayEventData = this.specificReplayBuilder.build(events);
        final FuzzyReplay<ReplayEventData> fuzzyReplayEventData = this.fuzzyReplayBuilder.build(events);
        return new DefaultReplayData(events, requestData, recordTraceMeta, specificReplayEventData, fuzzyReplayEventData);
    }

    /**
     * In this single-result variant a null result gives null, and a missing request event leaves
     * the request null rather than failing.
     */
    public DefaultReplayData buildByRecordResults(RecordResult replaySpan) {

        if (replaySpan == null) {
            return null;
        }
        ReplayEventData requestData = buildReplayEventData(replaySpan.getRequestRecordEvent());
        List<ReplayEventData> events = new ArrayList<>();
        if (!CollectionUtils.isEmpty(replaySpan.getSpanRecordEvents())) {
            for (RecordEvent recordEvent : replaySpan.getSpanRecordEvents()) {
                events.add(buildReplayEventData(recordEvent));
            }
        }
        final SpecificReplay<ReplayEventData> specificReplayEventData = this.specificReplayBuilder.build(events);
        final FuzzyReplay<ReplayEventData> fuzzyReplayEventData = this.fuzzyReplayBuilder.build(events);
        return new DefaultReplayData(events, requestData, replaySpan.getRecordTraceMeta(), specificReplayEventData, fuzzyReplayEventData);
    }

    /**
     * Passes the info, meta and body values unchanged onto a new ReplayEventData; a null event
     * yields null.
     */
    public ReplayEventData buildReplayEventData(RecordEvent recordEvent) {
        if (recordEvent == null) {
            return null;
        }
        ReplayEventData replayEventData = new ReplayEventData();
        replayEventData.setInfo(recordEvent.getInfo());
        replayEventData.setMeta(recordEvent.getMeta());
        replayEventData.setBody(recordEvent.getBody());
        return replayEventData;
    }

}
