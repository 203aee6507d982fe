/*
 * Turns a Thrift reply carrying a record result view as JSON back into a RecordResultView, using
 * the shared Jackson mapper from JacksonUtils.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io;

import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRecordResultViewJson;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;

import java.io.IOException;

public class RecordResultViewReader {

    /**
     * Throws IOException when the JSON cannot be bound to RecordResultView.
     */
    public static RecordResultView read(TRecordResultViewJson tRecordResultViewJson) throws IOException {
        return JacksonUtils.getObjectMapper().readValue(tRecordResultViewJson.getViewJson(), RecordResultView.class);
    }
}
