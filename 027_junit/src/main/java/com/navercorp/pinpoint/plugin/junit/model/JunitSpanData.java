/*
 * Holds one span's decoder, its request event and its events keyed by integer id. On each call it
 * wraps the requested event in a fresh JunitEventData. A missing id or an absent request yields
 * null, so callers must null-check.
 */
package com.navercorp.pinpoint.plugin.junit.model;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.EventData;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.SpanData;

import java.util.Map;

public class JunitSpanData implements SpanData {
    private final ReplayDecoder replayDecoder;

    private final ReplayEvent request;
    private final Map<Integer, ReplayEvent> events;


    public JunitSpanData(ReplayDecoder replayDecoder, ReplayEvent request, Map<Integer, ReplayEvent> events) {
        this.replayDecoder = replayDecoder;
        this.request = request;
        this.events = events;
    }

    @Override
    public EventData getEvent(int eventId) {
        // Each call builds a new wrapper, which reads the event's argument list again.
        return buildEventData(events.get(eventId));
    }

    @Override
    public EventData getRequest() {
        return buildEventData(request);
    }

    private EventData buildEventData(ReplayEvent replayEvent) {
        if (replayEvent == null) {
            return null;
        }
        return new JunitEventData(replayDecoder, replayEvent);
    }

}
