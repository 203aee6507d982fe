package com.navercorp.pinpoint.yittrace.junit.repeater.aide;

/**
 * The spans named by a test method's trace indexes, by transaction and span id or in
 * annotation order.
 */
public interface SpanDatum {

    SpanData getSpanData(String txId, long spanId);

    SpanData getSpanData(int index);
}
