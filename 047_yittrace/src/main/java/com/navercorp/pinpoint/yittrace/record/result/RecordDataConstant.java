/*
 * Shared short codes, one for the dubbo provider side and one for the consumer side.
 */
package com.navercorp.pinpoint.yittrace.record.result;

public interface RecordDataConstant {
    short DUBBO_PROVIDER_CODE = 1;
    short DUBBO_CONSUMER_CODE = 2;
}
