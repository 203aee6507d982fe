/*
 * Gives two views over caller-supplied span data: by position in the list, and by transaction and
 * span id through the IndexKey map. Nothing here keeps the two consistent.
 */
package com.navercorp.pinpoint.plugin.junit.model;

import com.navercorp.pinpoint.yittrace.junit.repeater.aide.SpanData;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.SpanDatum;

import java.util.List;
import java.util.Map;

public class JunitSpanDatum implements SpanDatum {
    private final List<SpanData> spanDataList;
    private final Map<IndexKey, SpanData> spanDataMap;

    public JunitSpanDatum(List<SpanData> spanDataList, Map<IndexKey, SpanData> spanDataMap) {
        this.spanDataList = spanDataList;
        this.spanDataMap = spanDataMap;
    }

    @Override
    public SpanData getSpanData(String txId, long spanId) {
        // A miss returns null, whereas getSpanData(int) throws for an out-of-range index.
        return spanDataMap.get(new IndexKey(txId, spanId));
    }

    @Override
    public SpanData getSpanData(int index) {
        return spanDataList.get(index);
    }

}
