/*
 * Stand-in: the annotation key matchers the trace metadata providers use.
 */
package com.navercorp.pinpoint.common.trace;

public final class AnnotationKeyMatchers {

    private AnnotationKeyMatchers() {
    }

    public static final AnnotationKeyMatcher ARGS_MATCHER =
            code -> code <= AnnotationKey.ARGS0.getCode() && code >= AnnotationKey.ARGSN.getCode();

    public static AnnotationKeyMatcher exact(AnnotationKey key) {
        final int code = key.getCode();
        return c -> c == code;
    }
}
