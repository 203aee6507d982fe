package com.navercorp.pinpoint.yittrace.junit.repeater.aide;

/**
 * Holds, for the thread running a test method, the recorded data the agent injected for it.
 * A test reads it with getSpanDatum(); it is null outside a replay.
 */
public final class TraceContext {

    private static final ThreadLocal<SpanDatum> SPAN_DATUM = new ThreadLocal<SpanDatum>();

    private TraceContext() {
    }

    public static SpanDatum getSpanDatum() {
        return SPAN_DATUM.get();
    }

    /**
     * null clears the thread's data.
     */
    public static void setSpanDatum(SpanDatum spanDatum) {
        if (spanDatum == null) {
            SPAN_DATUM.remove();
        } else {
            SPAN_DATUM.set(spanDatum);
        }
    }
}
