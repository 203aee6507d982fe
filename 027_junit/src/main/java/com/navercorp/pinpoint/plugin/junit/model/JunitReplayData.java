/*
 * Merges one request-level ReplayData with a list of other recordings. Transaction id, span id and
 * request event come from the first, and event lookups search the list in order. Each entry gets
 * an exact getEventDatas lookup, then searchByFuzzy, and the first non-null event wins. Fuzzy
 * search on the merged object returns null, and getAllEvents returns an empty list.
 */
package com.navercorp.pinpoint.plugin.junit.model;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;

import java.util.Collections;
import java.util.List;

public class JunitReplayData implements ReplayData {
    private final ReplayData requestData;
    private final List<ReplayData> replayDataList;

    public JunitReplayData(ReplayData requestData, List<ReplayData> replayDataList) {
        this.requestData = requestData;
        this.replayDataList = replayDataList;
    }

    @Override
    public String getTxId() {
        return requestData.getTxId();
    }

    @Override
    public long getSpanId() {
        return requestData.getSpanId();
    }

    @Override
    public ReplayEvent getRequestData() {
        return requestData.getRequestData();
    }

    @Override
    public ReplayEvent getEventDatas(Object meta) {
        // Each entry is fully tried before the next. For example, if A has only a fuzzy match and
        // B an exact one, A's fuzzy result is returned.
        for (ReplayData replayData : replayDataList) {
            ReplayEvent replayEvent = replayData.getEventDatas(meta);
            if (replayEvent == null) {
                replayEvent = replayData.searchByFuzzy(meta);
            }
            if (replayEvent != null) {
                return replayEvent;
            }
        }
        // Reached when the list is empty or no entry matches.
        return null;
    }

    @Override
    public ReplayEvent searchByFuzzy(Object meta) {
        return null;
    }

    @Override
    public List<ReplayEvent> getAllEvents() {
        return Collections.emptyList();
    }

    public String allMetaJson() {
        return "";
    }
}
