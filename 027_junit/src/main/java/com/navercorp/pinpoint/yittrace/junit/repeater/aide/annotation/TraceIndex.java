package com.navercorp.pinpoint.yittrace.junit.repeater.aide.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a recorded span whose data is injected into the test method during a replay.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(RepeaterGetter.class)
public @interface TraceIndex {

    String txId();

    long spanId();

    /**
     * Integer.MIN_VALUE: unset, the whole span is read.
     */
    int eventId() default Integer.MIN_VALUE;

    /**
     * The group of a PERPETUAL or LOCAL_H2 datasource.
     */
    String group() default "";

    Datasource datasource() default Datasource.DEFAULT;

    enum Datasource {
        /**
         * the replay's own datasource
         */
        DEFAULT,
        REAL_TIME,
        PERPETUAL,
        LOCAL_H2
    }
}
