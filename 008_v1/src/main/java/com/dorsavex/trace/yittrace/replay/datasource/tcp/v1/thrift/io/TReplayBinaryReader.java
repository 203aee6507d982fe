/*
 * Reads an event view back from its JSON bytes with the shared Jackson mapper from JacksonUtils;
 * binding errors surface as IOException.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io;

import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;

import java.io.IOException;

public class TReplayBinaryReader {

    public static RecordEventView readRecordEventView(byte[] eventJsonBinary) throws IOException {
        return JacksonUtils.getObjectMapper().readValue(eventJsonBinary, RecordEventView.class);
    }
}
