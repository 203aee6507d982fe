/*
 * Declares what a replay backend must supply: one recorded span, found by request metadata or by
 * transaction id and event id, one recorded event found by metadata, an iterator over an
 * application's records in a time range, and an info string describing the backend.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;

import java.util.Iterator;

public interface BaseDatasource {

    String datasourceInfo();

    RecordResult getSpanResultByRequest(RecordEventMeta meta);

    RecordResult getSpanResultById(String transactionId, long eventId);

    RecordEvent getEventResult(RecordEventMeta recordEventMeta);

    /**
     * 获取回放数据的迭代器
     *
     * @param applicationName 指定应用名字
     * @param startTime       开始时间
     * @param endTime         结束时间
     * @return 迭代器对象
     */
    Iterator<RecordResult> replayDataIterator(String applicationName, long startTime, long endTime);

}
