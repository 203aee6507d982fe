/*
 * Holds the tracing state of one outgoing HttpURLConnection call while interceptors follow it
 * through connect, getInputStream or getErrorStream, stream reads and disconnect. Interceptors
 * time sub-events in an enum-keyed map. They keep a stack depth so that only the outermost call
 * acts, and they count bytes read against a recorded content length. close writes the next span
 * id, URL and response attributes to the span event recorder once, ends the trace block opened
 * after begin and clears the timings. Until close gets past its checks, later calls may try it
 * again.
 */
package com.navercorp.pinpoint.plugin.jdk.http;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.EgressSDKUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKHTTPResponse;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.jdk.http.interceptor.HttpUrlConnectionInterceptor;
import com.navercorp.pinpoint.plugin.jdk.http.interceptor.JDKSDKResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class UrlConnectionSpanEvent {
    /**
     * Stored in a sub-event's second slot while it is still open; an elapsed time replaces it once
     * the sub-event ends.
     */
    public final  static int UNCLOSED_SUB_EVENT_MARKER = -1;
    /**
     * Each entry is a pair {start timestamp in ms, elapsed ms or UNCLOSED_SUB_EVENT_MARKER}, with
     * at most one entry per type because the map is keyed by the enum.
     */
    private final EnumMap<HttpUrlConnectionInterceptor.SubEventType, long[]> subEventsElapsedTimes;
    private int statusCode;
    /**
     * Set once close gets past its checks; later close calls then return at once.
     */
    private boolean isClosed;
    /**
     * True from the first begin call until close; close ends the trace block only when it is set.
     */
    private boolean hasBegun = false;
    private int connectionAttempts;
    /**
     * Nesting count of intercepted connection calls; the interceptor starts timing and closes from
     * getInputStream only when it is 1, the outermost call.
     */
    private int stackDepth;

    // gauges
    private int bytesRead;
    /**
     * Taken from the response stream's available() in getInputStream's after; the stream
     * interceptor treats reaching it as the final read.
     */
    private int contentLength;
    /**
     * Raised when an intercepted call sees the connection already connected; it gates the status
     * code lookup after an exception.
     */
    private boolean alreadyConnected = false;
    /**
     * Set when the request already carries the span id header, whose value becomes nextSpanId.
     */
    private boolean ppHeadersSet = false;
    /**
     * Stays 0 when no span id header was found; close records it as the next span id.
     */
    private long nextSpanId;

    private String url;

    /**
     * Returns -1 for any target that does not implement ResponseCodeGetter, including null, so
     * callers treat values at or below zero as no response yet.
     */
    public static int getStatusCode(final Object target) {
        int statusCode = -1;
        if (target instanceof ResponseCodeGetter) {
            statusCode = ((ResponseCodeGetter) target)._$PINPOINT$_getResponseCode();
        }

        return statusCode;
    }

    public boolean isPpHeadersSet() {
        return ppHeadersSet;
    }

    public void setPpHeadersSet() {
        this.ppHeadersSet = true;
    }

    public void setNextSpanId(long nextSpanId) {
        this.nextSpanId = nextSpanId;
    }


    public UrlConnectionSpanEvent() {
        this.subEventsElapsedTimes = new EnumMap<HttpUrlConnectionInterceptor.SubEventType, long[]>(HttpUrlConnectionInterceptor.SubEventType.class);
    }

    /*
     * Time related methods
     */
    public final void markStartSubEvent(final HttpUrlConnectionInterceptor.SubEventType subEvent) {
        // A second start of the same type does not restart the clock: it ends an open interval and
        // keeps its elapsed time, and it leaves an interval that has already ended as it is.
        final long[] subEventTimes = subEventsElapsedTimes.get(subEvent);
        if (subEventTimes != null) {
            // already started
            markEndSubEvent(subEvent,false);
        } else {
            long timestamp = System.currentTimeMillis();
            // Example: a sub-event started at t=1000 and ended at t=1250 has the marker replaced
            // with 250.
            subEventsElapsedTimes.put(subEvent, new long[]{timestamp, UrlConnectionSpanEvent.UNCLOSED_SUB_EVENT_MARKER});
        }
    }

    // returns elapsed time
    public final int markEndSubEvent(final HttpUrlConnectionInterceptor.SubEventType subEvent, boolean remove) {
        final long[] subEventTimes = subEventsElapsedTimes.get(subEvent);
        // won't do anything if markStartSubEvent() wasn't called or we've already closed
        if (subEventTimes != null && subEventTimes[1] == UrlConnectionSpanEvent.UNCLOSED_SUB_EVENT_MARKER) {
            final long elapsed = System.currentTimeMillis()- subEventTimes[0];
            // With remove=true the elapsed time is still returned, but the entry is dropped so
            // that getTotalElapsedTime and later ends ignore it.
            if (remove == false) {
                // set the elapsed time
                subEventTimes[1] = elapsed;
            } else {
                // finish shouldn't include this subevent
                this.subEventsElapsedTimes.remove(subEvent);
            }

            // Elapsed milliseconds are narrowed to int for callers.
            return (int) elapsed;
        }

        // Zero for a type that was never started, has already ended or was removed.
        return 0;
    }

    /**
     * Sums only the sub-events that have ended; for example, {connect: [t, 30]} and
     * {inputStreamRead: [t, -1]} give 30.
     */
    public final int getTotalElapsedTime() {
        int total = 0;

        for (final long[] subTypeTimes : subEventsElapsedTimes.values()) {
            if (subTypeTimes[1] == UrlConnectionSpanEvent.UNCLOSED_SUB_EVENT_MARKER) {
                // subevent is still open (e.g. we've not entered into getInputStream)
                continue;
            }

            total += subTypeTimes[1];
        }

        return total;
    }


    public final void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final void incrementConnectionAttempts() {
        this.connectionAttempts++;
    }

    public final int getConnectionAttempts() {
        return this.connectionAttempts;
    }

    public final void incrementStackDepth() {
        this.stackDepth++;
    }

    public final void decrementStackDepth() {
        this.stackDepth--;
    }

    public final int getStackDepth() {
        return stackDepth;
    }

    /**
     * read() yields one byte per call, so this adds 1.
     */
    public final int incrementBytesRead() {
        return incrementBytesRead(1);
    }

    /**
     * Returns the running total so that the caller can compare it with contentLength in one step.
     */
    public final int incrementBytesRead(final int bytesRead) {
        this.bytesRead += bytesRead;
        return this.bytesRead;
    }

    public final int getBytesRead() {
        return bytesRead;
    }

    public final void setContentLength(final int length) {
        this.contentLength = length;
    }

    public final int getContentLength() {
        return contentLength;
    }

    public final boolean isClosed() {
        return isClosed;
    }

    public boolean isAlreadyConnected() {
        return alreadyConnected;
    }

    public void setAlreadyConnected(final boolean alreadyConnected) {
        this.alreadyConnected = alreadyConnected;
    }



    public final boolean isHasBegun() {
        return hasBegun;
    }

    /**
     * Returns the previous flag, so only the first call since the last close returns false;
     * connect relies on that to start recording once.
     */
    public final boolean begin() {
        final boolean retVal = hasBegun;
        this.hasBegun = true;

        return retVal;
    }

    /**
     * With no throwable, close needs a positive status code from the target and otherwise returns
     * with the event still open, so a stream read or a later close can finish it. A null target
     * therefore closes only when a throwable is passed. Once past these checks, the event counts
     * as closed even if recording throws.
     */
    public final void close(final Object target, final SpanEventRecorder recorder, Trace trace, MethodDescriptor descriptor, final Throwable t) {
        if (isClosed) {
            return;
        }
        if (recorder == null) {
            return;
        }

        if (t == null) {
            // try latching on to the status code from the stream as methods like read can be called more than once
            // and we might not be in the same state as before/after pair
            if (getStatusCode(target) <= 0) {
                return;
            }
        }

        // do our best to close it, ignoring null's as the recorder can handle it.
        isClosed = true;
        // Stays null when the target is not an HttpURLConnection, and EgressSDKUtils then gets no
        // response object.
        ISDKHTTPResponse isdkhttpResponse = null;
        try {

            if (target != null && target instanceof HttpURLConnection) {
                // Uses the status code stored on this event, not a fresh lookup from the target.
                isdkhttpResponse = new JDKSDKResponse((HttpURLConnection) target, getStatusCode());
            }
            recorder.recordNextSpanId(nextSpanId);
            recorder.recordAttribute(AnnotationKey.HTTP_URL, getUrl());
            EgressSDKUtils.recordAttributesAfter(trace, recorder, null, 0, descriptor, t, isdkhttpResponse);
            // force a cleanup
            this.subEventsElapsedTimes.clear();
            isClosed = true;
        } finally {
            // Runs even if recording throws, ending the block whenever begin was called, and
            // resetting hasBegun lets a later begin start again.
            if (hasBegun) {
                trace.traceBlockEnd();
            }
            hasBegun = false;
        }
    }

    /**
     * Formats each entry as NAME:[start, elapsed], with no separator between entries.
     */
    private final String subEventsElapsedTimesToString() {
        if (this.subEventsElapsedTimes == null) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (final Map.Entry<HttpUrlConnectionInterceptor.SubEventType, long[]> entry : this.subEventsElapsedTimes.entrySet()) {
            builder.append(entry.getKey().name()).append(":").append(Arrays.toString(entry.getValue()));
        }
        builder.append("}");

        return builder.toString();
    }

    @Override
    public String toString() {
        return "UrlConnectionSpanEvent{" +
               "subEventsElapsedTimes=" + subEventsElapsedTimes +
               ", statusCode=" + statusCode +
               ", isClosed=" + isClosed +
               ", hasBegun=" + hasBegun +
               ", connectionAttempts=" + connectionAttempts +
               ", stackDepth=" + stackDepth +
               ", bytesRead=" + bytesRead +
               ", contentLength=" + contentLength +
               ", alreadyConnected=" + alreadyConnected +
               ", url=" + url +
               '}';
    }

    /**
     * A null URL keeps any earlier value; the string form is what close records as HTTP_URL.
     */
    public void setUrl(final URL url) {
        if (url != null) {
            this.url = url.toString();
        }
    }

    public String getUrl() {
        return this.url;
    }
}
