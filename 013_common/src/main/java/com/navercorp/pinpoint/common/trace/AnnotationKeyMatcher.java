/*
 * Stand-in: tells which annotation key of a service type is shown as its main value.
 */
package com.navercorp.pinpoint.common.trace;

public interface AnnotationKeyMatcher {

    boolean matches(int code);
}
