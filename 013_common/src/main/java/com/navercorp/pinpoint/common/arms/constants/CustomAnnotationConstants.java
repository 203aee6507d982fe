/*
 * Declares annotation keys through AnnotationKeyFactory.of, each with a numeric code and a dotted
 * name. The codes form two blocks: 9101 to 9104 for the es keys and 9111 to 9113 for the
 * schedulerx keys.
 */
package com.navercorp.pinpoint.common.arms.constants;

import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyFactory;

/**
 * Annotation keys that plug-ins record beside the common ones.
 */
public final class CustomAnnotationConstants {

    public static final AnnotationKey ES_OP_TYPE_ANNOTATION = AnnotationKeyFactory.of(9101, "es.op.type");
    public static final AnnotationKey ES_REQUEST_SIZE_ANNOTATION = AnnotationKeyFactory.of(9102, "es.request.size");
    public static final AnnotationKey ES_RESPONSE_SIZE_ANNOTATION = AnnotationKeyFactory.of(9103, "es.response.size");
    public static final AnnotationKey ES_INDEX_NAME_ANNOTATION = AnnotationKeyFactory.of(9104, "es.index.name");

    /**
     * Delay, unique id and group id of a schedulerx job run.
     */
    public static final AnnotationKey SCHEDULERX_DELAY_ANNOTATION = AnnotationKeyFactory.of(9111, "schedulerx.delay");
    public static final AnnotationKey SCHEDULERX_UNIQUEID_ANNOTATION = AnnotationKeyFactory.of(9112, "schedulerx.uniqueId");
    public static final AnnotationKey SCHEDULERX_GROUP_ID_ANNOTATION = AnnotationKeyFactory.of(9113, "schedulerx.groupId");

    private CustomAnnotationConstants() {
    }
}
