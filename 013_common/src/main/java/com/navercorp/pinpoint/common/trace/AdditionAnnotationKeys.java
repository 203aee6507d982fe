/*
 * Stand-in: further annotation keys the plug-ins record.
 */
package com.navercorp.pinpoint.common.trace;

public final class AdditionAnnotationKeys {

    private AdditionAnnotationKeys() {
    }

    public static final AnnotationKey JAX_RX_PATH = AnnotationKeyFactory.of(9501, "jaxrs.path");
    public static final AnnotationKey JAX_RX_PATH_INSTANCE = AnnotationKeyFactory.of(9502, "jaxrs.path.instance");
    public static final AnnotationKey JAX_RX_METHOD = AnnotationKeyFactory.of(9503, "jaxrs.method");
}
