/*
 * Answers replay lookups against one H2 connection using four prepared selecters. They fetch rows
 * by transaction and span, one row by transaction, span and event, one row by meta hash and
 * status, and all rows of an application. Span lookups gather every event row of a span into a
 * RecordResultViewBuilder, fetch the parent request event when the builder asks for it, and cast
 * the built view at the client's reading level. getAllIterator does the same for each group lazily
 * as its iterator is walked.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.client;

import com.navercorp.pinpoint.yittrace.record.result.ReadingLevel;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventReader;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import com.navercorp.pinpoint.yittrace.record.result.RecordResultReader;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKeyBuilder;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;
import com.dorsavex.trace.yittrace.replay.datasource.exception.DatasourceReadException;
import com.dorsavex.trace.yittrace.replay.datasource.h2.builder.EventDataSelecterBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2TableConstants;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.EventData;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.RecordResultViewIterator;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.Selecter;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataStatus;
import com.dorsavex.trace.yittrace.replay.datasource.util.RecordResultViewBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class H2ReplayClient {
    /**
     * Passed to every cast, so all results from this client are read at the same level.
     */
    private final ReadingLevel readingLevel;
    private final HashKeyBuilder hashKeyBuilder;
    private final Connection connection;
    /**
     * All four selecters share the single connection below and are built once in build, so every
     * lookup reuses them.
     */
    private final Selecter<EventData> txIdSpanIdSelecter;
    private final Selecter<EventData> txIdSpanIdEventIdSelecter;
    private final Selecter<EventData> metaHashStatusSelecter;
    private final Selecter<EventData> appNameSelecter;

    private H2ReplayClient(ReadingLevel readingLevel, HashKeyBuilder hashKeyBuilder, Connection connection,
                           Selecter<EventData> txIdSpanIdSelecter, Selecter<EventData> txIdSpanIdEventIdSelecter,
                           Selecter<EventData> metaHashStatusSelecter, Selecter<EventData> appNameSelecter) {
        this.readingLevel = readingLevel;
        this.hashKeyBuilder = hashKeyBuilder;
        this.connection = connection;
        this.txIdSpanIdSelecter = txIdSpanIdSelecter;
        this.txIdSpanIdEventIdSelecter = txIdSpanIdEventIdSelecter;
        this.metaHashStatusSelecter = metaHashStatusSelecter;
        this.appNameSelecter = appNameSelecter;
    }

    /**
     * Uses ALL_BODY_BASE_CAST as the default reading level.
     */
    public static H2ReplayClient build(Connection connection) {
        return build(connection,ReadingLevel.ALL_BODY_BASE_CAST);
    }

    public static H2ReplayClient build(Connection connection,ReadingLevel readingLevel) {
        HashKeyBuilder hashKeyBuilder = new HashKeyBuilder();
        EventDataSelecterBuilder eventDataSelecterBuilder = EventDataSelecterBuilder.builder(connection);
        Selecter<EventData> txIdSpanIdSelecter = eventDataSelecterBuilder.build(H2TableConstants.TX_ID_SPAN_ID_QUERY);
        Selecter<EventData> txIdSpanIdEventIdSelecter = eventDataSelecterBuilder.build(H2TableConstants.TX_ID_SPAN_ID_EVENT_ID_QUERY);
        Selecter<EventData> metaHashStatusSelecter = eventDataSelecterBuilder.build(H2TableConstants.META_HASH_STATUS_QUERY);
        Selecter<EventData> appNameSelecter = eventDataSelecterBuilder.build(H2TableConstants.APP_NAME_QUERY);
        return new H2ReplayClient(readingLevel,hashKeyBuilder,connection,txIdSpanIdSelecter,txIdSpanIdEventIdSelecter,metaHashStatusSelecter,appNameSelecter);
    }

    /**
     * Returns null when no row matches the transaction and span; otherwise every matching row is
     * added first, and only then are the parent span and event ids read from the builder.
     */
    public RecordResult getSpanResultById(String transactionId, long spanId) throws SQLException, IOException {
        Iterator<EventData> eventDataIterator = txIdSpanIdSelecter.select(transactionId, spanId);
        RecordResultViewBuilder recordResultViewBuilder = new RecordResultViewBuilder(30);
        // Set on the first row; it stays false when the selecter returns nothing, which makes the
        // method return null.
        boolean hasResult = false;
        while (eventDataIterator.hasNext()) {
            hasResult = true;
            add(recordResultViewBuilder, eventDataIterator.next());
        }
        if (!hasResult) {
            return null;
        } else {
            // The parent is fetched by the same transaction id plus the builder's parent span and
            // event ids; if no such row exists, the view is built without it.
            if (recordResultViewBuilder.needParent()) {
                RecordEventView request = this.getRecordEventView(transactionId,
                        recordResultViewBuilder.getParentSpanId(),
                        recordResultViewBuilder.getParentEventId());
                if (request != null) {
                    recordResultViewBuilder.fullRequestParent(request);
                }
            }

            RecordResultView resultView = recordResultViewBuilder.build();
            return RecordResultReader.castToReplayResult(resultView, this.readingLevel);
        }
    }

    private RecordEventView getRecordEventView(String transactionId, long spanId, int eventId) throws SQLException, IOException {
        EventData eventData = get(transactionId, spanId, eventId);
        // A missing row gives null rather than an exception, so callers decide whether a parent is
        // required.
        return eventData == null ? null : eventData.getData().getEventView();
    }

    private EventData get(String transactionId, long spanId, int eventId) throws SQLException, IOException {
        return txIdSpanIdEventIdSelecter.get(transactionId, spanId, eventId);
    }

    private void add(RecordResultViewBuilder recordResultViewBuilder, EventData eventData) {
        RecordEventView eventView = eventData.getData().getEventView();
        recordResultViewBuilder.add(eventData.getType(),
                eventData.getData().getTraceMeta(),
                eventData.getDataType(),
                eventView);
    }

    public RecordEvent getEventResult(RecordEventMeta meta) throws SQLException, IOException {
        // The selecter is given the key's hash code, the ACTIVE status code and the key itself;
        // when no row matches, the method returns null.
        HashKey hashKey = this.hashKeyBuilder.buildKey(meta);
        EventData eventData = metaHashStatusSelecter.get(hashKey.hashCode(),PerpetualDataStatus.ACTIVE.getCode(),hashKey);
        if (eventData == null) {
            return null;
        } else {
            // The row's own codec type and the client's reading level together drive the cast of
            // the stored event view.
            return RecordEventReader.castToRecordEvent(eventData.getCodecType(), eventData.getData().getEventView(), this.readingLevel);
        }
    }

    public Iterator<RecordResult> getAllIterator(String appName) throws SQLException {
        Iterator<EventData> eventDataIterator = appNameSelecter.select(appName);
        // Checking first returns the shared empty iterator when the application has no rows.
        if (!eventDataIterator.hasNext()){
            return Collections.emptyIterator();
        }
        RecordResultViewIterator recordResultViewIterator = new RecordResultViewIterator(eventDataIterator);

        // hasNext advances the underlying iterator and prepares the result that next returns
        return new Iterator<RecordResult>() {
            // Holds at most one built view waiting for next, and null means nothing is pending.
            // Repeated hasNext calls return true without advancing: hasNext, hasNext, next yields
            // the first group and leaves the second unread.
            RecordResultView result = null;
            @Override
            public boolean hasNext() {
                if (result != null) {
                    return true;
                }
                boolean hasNext = recordResultViewIterator.hasNext();
                if(!hasNext){
                    return hasNext;
                }
                RecordResultViewBuilder recordResultViewBuilder = recordResultViewIterator.next();
                if (recordResultViewBuilder.needParent()) {
                    try {
                        // SQL and IO errors here are rethrown unchecked because Iterator.hasNext
                        // cannot declare checked exceptions.
                        RecordEventView recordEventView = getRecordEventView(recordResultViewBuilder.getTxId(), recordResultViewBuilder.getParentSpanId(), recordResultViewBuilder.getParentEventId());
                        recordResultViewBuilder.fullRequestParent(recordEventView);
                    } catch (SQLException e) {
                        throw new DatasourceReadException(e);
                    } catch (IOException e) {
                        throw new DatasourceReadException(e);
                    }
                }
                this.result = recordResultViewBuilder.build();
                return true;
            }

            // Converts the result prepared by hasNext, preparing one first if none is pending.
            @Override
            public RecordResult next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Clearing result before the cast means a failing cast still consumes this
                // element, so the following call moves on to the next group.
                RecordResultView current = result;
                result = null;
                try {
                    return RecordResultReader.castToReplayResult(current, readingLevel);
                } catch (IOException e) {
                    throw new DatasourceReadException(e);
                }
            }
        };
    }
}
