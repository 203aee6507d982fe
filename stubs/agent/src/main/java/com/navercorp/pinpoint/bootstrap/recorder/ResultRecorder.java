/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what is recorded for replay on one span: the
 * request, the calls made inside it (span events), the caller id (cid) and, while replaying, the
 * replay call context of the request.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultRecorder {

    private static final String ATTRIBUTE_KEY = ResultRecorder.class.getName();

    private final List<RecordData> eventDatas = new ArrayList<>();
    private RecordData requestData;
    private int eventSequence;
    private String cid;
    private volatile ReplayCallContext replayCallContext;

    private String transactionId;
    private long spanId;

    /** the ResultRecorder of a span, kept as an internal attribute of its recorder */
    public static ResultRecorder of(SpanRecorder spanRecorder) {
        synchronized (spanRecorder) {
            ResultRecorder resultRecorder = (ResultRecorder) spanRecorder.getInternalAttribute(ATTRIBUTE_KEY);
            if (resultRecorder == null) {
                resultRecorder = new ResultRecorder();
                spanRecorder.setInternalAttribute(ATTRIBUTE_KEY, resultRecorder);
            }
            return resultRecorder;
        }
    }

    void setSpan(String transactionId, long spanId) {
        this.transactionId = transactionId;
        this.spanId = spanId;
    }

    synchronized RecordData newRecordData(boolean event) {
        if (!event) {
            if (requestData == null) {
                requestData = new RecordData(0, false);
            }
            return requestData;
        }
        RecordData recordData = new RecordData(++eventSequence, true);
        eventDatas.add(recordData);
        return recordData;
    }

    synchronized boolean isEmpty() {
        return requestData == null && eventDatas.isEmpty();
    }

    public void recordCid(String cid) {
        this.cid = cid;
    }

    public boolean hasCid() {
        return cid != null;
    }

    public synchronized RecordData getRequestData() {
        return requestData;
    }

    public synchronized List<RecordData> getEventDatas() {
        return Collections.unmodifiableList(new ArrayList<>(eventDatas));
    }

    public ReplayCallContext getReplayCallContext() {
        return replayCallContext;
    }

    public void setReplayCallContext(ReplayCallContext replayCallContext) {
        this.replayCallContext = replayCallContext;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getSpanId() {
        return spanId;
    }

    @Override
    public synchronized String toString() {
        return "ResultRecorder{txId=" + transactionId + ", spanId=" + spanId + ", cid=" + cid
                + ", request=" + requestData + ", events=" + eventDatas + '}';
    }
}
