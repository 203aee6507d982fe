/*
 * Shared identifiers for the Guava plugin: the service type and annotation key registered by
 * GuavaTypeProvider, the three string values the interceptors record under that key, the
 * interceptor scope name, and the label used in replay metadata.
 */
package com.navercorp.pinpoint.plugin.guava;

import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;

public class GuavaConstants {

    public static final ServiceType GUAVA = ServiceTypeFactory.of(5017,"GUAVA");


    public static final AnnotationKey CACHE_EXIST = AnnotationKeyFactory.of(9007,"guave.cache.exist");
    public static final String CACHE_EXIST_VALUE = "exist";
    public static final String CACHE_NUll_VALUE = "null";
    public static final String CACHE_EMPTY_VALUE = "empty";

    public static final String SCOPE_NAME = "GUAVA_SCOPE";
    public static final String YIT_REPLAY_GUAVA_CACHE_NAME = "YIT-REPLAY(GUAVA_CACHE)";

}
