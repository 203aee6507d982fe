/*
 * Holder with final references to a RecordResultView, a RecordTraceMeta and a message, any of
 * which may be null. Each shorter constructor passes null for the parts it omits.
 */
package com.navercorp.pinpoint.yittrace.view;

import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;

public class RecordResultViewProxy {
    private final RecordResultView recordResultView;
    /**
     * Separate from any meta inside recordResultView. The view-only constructor leaves this null
     * rather than copying it from the view.
     */
    private final RecordTraceMeta recordTraceMeta;
    private final String message;

    public RecordResultViewProxy(RecordResultView recordResultView, RecordTraceMeta recordTraceMeta, String message) {
        this.recordResultView = recordResultView;
        this.recordTraceMeta = recordTraceMeta;
        this.message = message;
    }

    public RecordResultViewProxy(RecordResultView recordResultView) {
        this(recordResultView, null, null);
    }

    public RecordResultViewProxy(RecordTraceMeta recordTraceMeta, String message) {
        this(null, recordTraceMeta, message);
    }

    public RecordResultViewProxy(String message) {
        this(null, null, message);
    }

    public RecordResultView getRecordResultView() {
        return recordResultView;
    }

    public String getMessage() {
        return message;
    }

    public RecordTraceMeta getRecordTraceMeta() {
        return recordTraceMeta;
    }

}
