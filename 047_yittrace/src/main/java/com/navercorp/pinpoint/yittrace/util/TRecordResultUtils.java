/*
 * Presence checks on a Thrift TRecordResult. Each requires both the field's isSet flag and a
 * usable value: a non-null span request, or a span event list that CollectionUtils does not report
 * as empty.
 */
package com.navercorp.pinpoint.yittrace.util;

import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.thrift.dto.record.result.TRecordResult;

public class TRecordResultUtils {
    public static boolean hasRequest(TRecordResult tRecordResult) {
        return tRecordResult.isSetSpanRequest() && tRecordResult.getSpanRequest() != null;
    }

    public static boolean hasEvents(TRecordResult tRecordResult) {
        return tRecordResult.isSetSpanEvents() && !CollectionUtils.isEmpty(tRecordResult.getSpanEvents());
    }
}
