/*
 * Defines the storage side of replay. Implementations look up recorded spans by request meta or by
 * transaction and span id, look up single events by meta, and iterate an application's recorded
 * results over a start–end range. They can also clone themselves and switch to another source
 * through checkeout.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;

import java.util.Iterator;

public interface BaseDatasource {

    String datasourceInfo();

    BaseDatasource cloneDatasource();

    DatasourceInfoSupplier getInfoSupplier();

    void checkeout(DatasourceInfo info);

    RecordResult getSpanResultByRequest(RecordEventMeta key);

    RecordResult getSpanResultById(String transactionId, long spanId);

    RecordEvent getEventResult(RecordEventMeta key);

    Iterator<RecordResult> replayDataIterator(String appName, long start, long end);
}
