/*
 * Restores the self-referencing cause that Throwable uses to mean "cause not yet set" on
 * throwables the deserialization problem handler creates without a constructor. The cause field is
 * looked up once at class load, and calls with non-throwables do nothing.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrowableFieldUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThrowableFieldUtils.class.getName());
    private static Field THROWABLE_CAUSE_FIELD;
    static {
        try {
            THROWABLE_CAUSE_FIELD = Throwable.class.getDeclaredField("cause");
        } catch (NoSuchFieldException e) {
            LOGGER.error("", e);
        }
    }

    public static void tryInitForThrowable(Object value) {
        if ((value instanceof Throwable) == false) { return; }

        try {
            if (THROWABLE_CAUSE_FIELD.isAccessible() == false) {
                THROWABLE_CAUSE_FIELD.setAccessible(true);
            }
            // Without this an allocated throwable has a null cause, which Throwable treats as
            // already set, so initCause would refuse it.
            THROWABLE_CAUSE_FIELD.set(value, value);
        } catch (IllegalAccessException e) {
            LOGGER.error("set Throwable.cause fail", e);
        }
    }
}
