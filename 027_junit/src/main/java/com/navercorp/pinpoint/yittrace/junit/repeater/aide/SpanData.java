package com.navercorp.pinpoint.yittrace.junit.repeater.aide;

/**
 * The recorded request of one span and its events by event id; null where nothing was recorded.
 */
public interface SpanData {

    EventData getEvent(int eventId);

    EventData getRequest();
}
