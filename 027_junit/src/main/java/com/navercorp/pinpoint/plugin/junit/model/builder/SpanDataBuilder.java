/*
 * Builds JunitSpanData objects that all share the decoder fixed when the builder is created. A
 * full ReplayData becomes a span with its request event and every event indexed by id. A lone
 * ReplayEvent becomes a span with no request, so getRequest on it returns null.
 */
package com.navercorp.pinpoint.plugin.junit.model.builder;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.plugin.junit.model.JunitSpanData;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.SpanData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpanDataBuilder {
    private final ReplayDecoder replayDecoder;

    private SpanDataBuilder(ReplayDecoder replayDecoder) {
        this.replayDecoder = replayDecoder;
    }

    public static SpanDataBuilder builder(ReplayDecoder replayDecoder) {
        return new SpanDataBuilder(replayDecoder);
    }

    public SpanData build(ReplayData replayData) {
        return new JunitSpanData(replayDecoder, replayData.getRequestData(), build(replayData.getAllEvents()));
    }

    public SpanData build(ReplayEvent replayEvent) {
        // Only this event is reachable, through its own id, and the singleton map cannot be
        // changed afterwards.
        return new JunitSpanData(replayDecoder, null, Collections.singletonMap(replayEvent.getId(), replayEvent));
    }

    public Map<Integer, ReplayEvent> build(List<ReplayEvent> eventList) {
        // If two events share an id, the later one replaces the earlier. An empty list gives an
        // empty map.
        Map<Integer, ReplayEvent> replayEventMap = new HashMap<Integer, ReplayEvent>(eventList.size());
        for (ReplayEvent replayEvent : eventList) {
            replayEventMap.put(replayEvent.getId(), replayEvent);
        }
        return replayEventMap;
    }
}
