package com.navercorp.pinpoint.plugin.opentelemetry;

/**
 * The API recorded on the span of a trace started from an SDK root span.
 */
public class OpenTelemetryEntryMethod extends SpanNameMethodDescriptor {

    public OpenTelemetryEntryMethod() {
        super("OpenTelemetry Entry Process");
    }
}
