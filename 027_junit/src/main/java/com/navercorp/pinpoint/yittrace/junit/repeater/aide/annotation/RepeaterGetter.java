/*
 * Container for repeated TraceIndex annotations on one method, retained at runtime so that all of
 * them can be read by reflection.
 */
package com.navercorp.pinpoint.yittrace.junit.repeater.aide.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds several TraceIndex on one test method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RepeaterGetter {

    TraceIndex[] value();
}
