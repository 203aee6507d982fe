package com.dorsavex.trace.yittrace.replay.datasource.modle;

/**
 * A user tag bound to one event of a stored span.
 */
public class PerpetualTag {

    private long spanId;

    private int eventId;

    public long getSpanId() {
        return spanId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
