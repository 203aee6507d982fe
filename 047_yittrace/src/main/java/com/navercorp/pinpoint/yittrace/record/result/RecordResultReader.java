/*
 * Builds a RecordResult from either a received Thrift record or a stored view, choosing the codec
 * by its code and reading each event through RecordEventReader at the given level. The Thrift path
 * creates fresh trace meta and drops events that RecordEventReader rejects with
 * ReaderIgnoreException. The view path reuses the view's meta object and keeps every event.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import com.navercorp.pinpoint.thrift.dto.record.result.TRecordBinary;
import com.navercorp.pinpoint.thrift.dto.record.result.TRecordResult;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.exception.ReaderIgnoreException;
import com.navercorp.pinpoint.yittrace.util.TRecordResultUtils;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a recorded span, as sent (TRecordResult) or as stored (RecordResultView), into a
 * RecordResult read at the given level. An event that holds only an error text is skipped.
 */
public class RecordResultReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordResultReader.class.getName());

    public static RecordResult readRecordResult(TRecordResult tRecordResult, ReadingLevel readingLevel) throws IOException {
        // Resolved first, so an unknown codec code fails with a RuntimeException before any event
        // is read.
        final CodecType codecType = CodecType.findByCode(tRecordResult.getCodecType());
        RecordTraceMeta recordTraceMeta = new RecordTraceMeta();
        recordTraceMeta.setTransactionId(tRecordResult.getTransactionId());
        recordTraceMeta.setSpanId(tRecordResult.getSpanId());
        recordTraceMeta.setApplicationName(tRecordResult.getApplicationName());
        // Taken from the resolved codec, so the meta always holds a code that findByCode accepts.
        recordTraceMeta.setCodecType(codecType.getCode());

        RecordEvent request = null;
        // When there is no request, request stays null in the result.
        if (TRecordResultUtils.hasRequest(tRecordResult)) {
            request = read(codecType, tRecordResult.getSpanRequest(), readingLevel);
        }
        List<RecordEvent> events = new ArrayList<>();
        if (TRecordResultUtils.hasEvents(tRecordResult)) {
            for (TRecordBinary tRecordBinary : tRecordResult.getSpanEvents()) {
                RecordEvent event = read(codecType, tRecordBinary, readingLevel);
                // A null here only means the event was skipped, so the list holds just the events
                // that were read.
                if (event != null) {
                    events.add(event);
                }
            }
        }
        return new RecordResult(recordTraceMeta, request, events);
    }

    /**
     * Only ReaderIgnoreException is swallowed; any IOException from the reader still reaches the
     * caller.
     */
    private static RecordEvent read(CodecType codecType, TRecordBinary tRecordBinary, ReadingLevel readingLevel) throws IOException {
        try {
            return RecordEventReader.readRecordEvent(codecType, tRecordBinary, readingLevel);
        } catch (ReaderIgnoreException e) {
            LOGGER.warn("skip record event: {}", e.getMessage());
            return null;
        }
    }

    public static RecordResult castToReplayResult(RecordResultView recordResultView, ReadingLevel readingLevel) throws IOException {
        final RecordTraceMeta recordTraceMeta = recordResultView.getRecordTraceMeta();
        // Unlike the Thrift path, this meta may be null or hold code 0; codecType resolves both
        // cases.
        final CodecType codecType = codecType(recordTraceMeta);

        RecordEvent request = null;
        if (recordResultView.getRequestRecordEvent() != null) {
            request = RecordEventReader.castToRecordEvent(codecType, recordResultView.getRequestRecordEvent(), readingLevel);
        }
        List<RecordEvent> events = new ArrayList<>();
        if (recordResultView.getSpanRecordEvents() != null) {
            for (RecordEventView eventView : recordResultView.getSpanRecordEvents()) {
                // No null check here: whatever castToRecordEvent returns is added as it is.
                events.add(RecordEventReader.castToRecordEvent(codecType, eventView, readingLevel));
            }
        }
        // The view's own meta object goes into the result, so later changes to one show in the
        // other.
        return new RecordResult(recordTraceMeta, request, events);
    }

    private static CodecType codecType(RecordTraceMeta recordTraceMeta) {
        // 0 is the default of an unset byte field. For example, code 0 or a null meta gives
        // JACKSON, code 1 gives JACKSON through findByCode, and code 2 throws.
        if (recordTraceMeta == null || recordTraceMeta.getCodecType() == 0) {
            return CodecType.JACKSON;
        }
        return CodecType.findByCode(recordTraceMeta.getCodecType());
    }
}
