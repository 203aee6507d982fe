/*
 * Stand-in: a key of an attribute recorded on a span or span event.
 */
package com.navercorp.pinpoint.common.trace;

public interface AnnotationKey {

    int getCode();

    String getName();

    AnnotationKey API = AnnotationKeyFactory.of(12, "API");
    AnnotationKey ARGS0 = AnnotationKeyFactory.of(-1, "args[0]");
    AnnotationKey ARGSN = AnnotationKeyFactory.of(-30, "args[N]");
    AnnotationKey RETURN_DATA = AnnotationKeyFactory.of(14, "Return");
    AnnotationKey HTTP_URL = AnnotationKeyFactory.of(40, "http.url");
    AnnotationKey HTTP_STATUS_CODE = AnnotationKeyFactory.of(46, "http.status.code");
    AnnotationKey REDIS_IO = AnnotationKeyFactory.of(150, "redis.io");
    AnnotationKey DUBBO_ARGS_ANNOTATION_KEY = AnnotationKeyFactory.of(90, "dubbo.args");
    AnnotationKey DUBBO_RESULT_ANNOTATION_KEY = AnnotationKeyFactory.of(91, "dubbo.result");
    AnnotationKey HSF_ARGS_ANNOTATION_KEY = AnnotationKeyFactory.of(92, "hsf.args");
    AnnotationKey HSF_RESULT_ANNOTATION_KEY = AnnotationKeyFactory.of(93, "hsf.result");
    AnnotationKey DSF_ARGS_ANNOTATION_KEY = AnnotationKeyFactory.of(94, "dsf.args");
    AnnotationKey YIT_REPLAY_META = AnnotationKeyFactory.of(9900, "yit.replay.meta");
    AnnotationKey YIT_REPLAY_DATA_FROM = AnnotationKeyFactory.of(9901, "yit.replay.data.from");
    AnnotationKey YIT_RECORD_RESULT = AnnotationKeyFactory.of(9902, "yit.record.result");
}
