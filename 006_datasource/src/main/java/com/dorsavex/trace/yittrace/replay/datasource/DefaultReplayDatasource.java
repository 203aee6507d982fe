/*
 * Adapts a swappable BaseDatasource to the replay framework's ReplayDatasource. Each lookup
 * fetches recorded results from the current BaseDatasource and turns them into ReplayData or
 * ReplayEvent through a DefaultReplayDataBuilder. The backing source sits in a volatile field, so
 * checkout can replace it with one chosen by the BaseDatasourceSupplier while other threads keep
 * reading. The decoder, filter and key builders are static and shared by every instance. Iteration
 * wraps the backing iterator and converts each result only when next is called.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import com.navercorp.pinpoint.yittrace.replay.ArgToUpdateFilter;
import com.navercorp.pinpoint.yittrace.replay.fuzzy.ApiKey;
import com.navercorp.pinpoint.yittrace.replay.fuzzy.ApiKeyBuilder;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKeyBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.supplier.BaseDatasourceSupplier;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DefaultReplayDatasource implements ReplayDatasource<RecordEventMeta> {

    private static final String YIT_PACKAGE_NAME = "com.dorsavex";

    /**
     * Built with the "com.dorsavex" prefix. JacksonReplayDecoder consults it before merging recorded
     * bodies into an object.
     */
    private final static ArgToUpdateFilter ARG_TO_UPDATE_FILTER = new YitArgToUpdateFilter(YIT_PACKAGE_NAME);
    /**
     * One decoder instance, shared by every datasource and returned by getReplayDecoder.
     */
    private final static ReplayDecoder REPLAY_DECODER = new JacksonReplayDecoder(ARG_TO_UPDATE_FILTER);
    /**
     * Shared key builders, handed to each DefaultReplayDataBuilder made by the public constructor.
     */
    private final static HashKeyBuilder SPECIFIC_KEY_BUILDER = new HashKeyBuilder();
    private final static ApiKeyBuilder FUZZY_KEY_BUILDER = new ApiKeyBuilder();

    private final BaseDatasourceSupplier baseDatasourceSupplier;
    /**
     * Volatile because checkout swaps it at runtime; each method reads it once through
     * getBaseDatasource, so a single call never mixes two sources.
     */
    private volatile BaseDatasource baseDatasource;
    private final DefaultReplayDataBuilder<HashKey, ApiKey> defaultReplayDataBuilder;

    private final String applicationName;

    /**
     * Builds a fresh DefaultReplayDataBuilder from the shared key builders; a null supplier,
     * source or application name throws NullPointerException.
     */
    public DefaultReplayDatasource(BaseDatasourceSupplier baseDatasourceSupplier, BaseDatasource baseDatasource, String applicationName) {
        this(baseDatasourceSupplier, baseDatasource, applicationName,
                new DefaultReplayDataBuilder<>(SPECIFIC_KEY_BUILDER, FUZZY_KEY_BUILDER));
    }

    /**
     * Used by the public constructor and by cloneDatasource, which passes in its existing builder
     * rather than making a new one.
     */
    private DefaultReplayDatasource(BaseDatasourceSupplier baseDatasourceSupplier, BaseDatasource baseDatasource, String applicationName,
                                    DefaultReplayDataBuilder<HashKey, ApiKey> defaultReplayDataBuilder) {
        this.baseDatasourceSupplier = Objects.requireNonNull(baseDatasourceSupplier, "baseDatasourceSupplier must no be null");
        this.baseDatasource = Objects.requireNonNull(baseDatasource, "baseDatasource must no be null");
        this.applicationName = Objects.requireNonNull(applicationName, "applicationName must no be null");
        this.defaultReplayDataBuilder = Objects.requireNonNull(defaultReplayDataBuilder, "defaultReplayDataBuilder must no be null");
    }

    private BaseDatasource getBaseDatasource() {
        return baseDatasource;
    }

    public String datasourceInfo() {
        return getBaseDatasource().datasourceInfo();
    }

    @Override
    public ReplayData getReplayData(RecordEventMeta key) {
        // Whatever the source returns for the request meta, null included, is passed to the
        // builder as is.
        RecordResult replaySpan = getBaseDatasource().getSpanResultByRequest(key);
        return defaultReplayDataBuilder.buildByRecordResults(replaySpan);
    }

    public ReplayData getReplayData(String transactionId, long spanId) {
        RecordResult replaySpan = getBaseDatasource().getSpanResultById(transactionId, spanId);
        return defaultReplayDataBuilder.buildByRecordResults(replaySpan);
    }

    /**
     * Narrows a span to one event. For example, eventId 5 is looked for among the request event
     * and the span events, and the built ReplayData then holds only that event. Returns null if
     * either the span or the event is missing.
     */
    public ReplayData getReplayData(String transactionId, long spanId, int eventId) {
        RecordResult replaySpan = getBaseDatasource().getSpanResultById(transactionId, spanId);
        if (replaySpan == null) {
            return null;
        }
        RecordEvent recordEvent = getRecordEvent(replaySpan, eventId);
        if (recordEvent == null) {
            return null;
        }
        // 只保留一个事件
        replaySpan.setRequestRecordEvent(null);
        replaySpan.setSpanRecordEvents(Collections.singletonList(recordEvent));
        return defaultReplayDataBuilder.buildByRecordResults(replaySpan);
    }

    /**
     * Checks the request event first, then scans the span events in order and returns the first
     * one with that id, or null if none match; it expects getSpanRecordEvents to return a list.
     */
    private RecordEvent getRecordEvent(RecordResult replaySpan, int eventId) {
        RecordEvent recordEvent = replaySpan.getRequestRecordEvent();
        if (recordEvent != null && recordEvent.getId() == eventId) {
            return recordEvent;
        }
        for (RecordEvent event : replaySpan.getSpanRecordEvents()) {
            if (event.getId() == eventId) {
                return event;
            }
        }
        return null;
    }

    @Override
    public ReplayEvent getEventResult(RecordEventMeta key) {
        RecordEvent recordEvent = getBaseDatasource().getEventResult(key);
        return defaultReplayDataBuilder.buildReplayEventData(recordEvent);
    }

    public Iterator<ReplayData> replayDataIterator(String appName) {
        // Covers the whole time range, from 0 to Long.MAX_VALUE.
        return replayDataIterator(appName, 0, Long.MAX_VALUE);
    }

    public Iterator<ReplayData> replayDataIterator(String appName, long start, long end) {
        Iterator<RecordResult> replaySpanIterator = getBaseDatasource().replayDataIterator(appName, start, end);
        return new DataIterator(replaySpanIterator);
    }

    /**
     * Makes a new key builder on each call, preset with this datasource's application name.
     */
    public ReplayKeyBuilder<RecordEventMeta, RecordEventMeta> newKeyBuilder() {
        ReplayKeyBuilder<RecordEventMeta, RecordEventMeta> keyBuilder = new DefaultReplayKeyBuilder();
        keyBuilder.setAppName(applicationName);
        return keyBuilder;
    }

    public ReplayDecoder getReplayDecoder() {
        return REPLAY_DECODER;
    }

    /**
     * The clone shares the supplier, application name and data builder, but gets its own cloned
     * backing source, so a later checkout on one instance leaves the other unchanged.
     */
    public ReplayDatasource cloneDatasource() {
        return new DefaultReplayDatasource(baseDatasourceSupplier, getBaseDatasource().cloneDatasource(), applicationName, defaultReplayDataBuilder);
    }

    public List<DatasourceInfoSupplier> getDatasourceInfoSuppliers() {
        return baseDatasourceSupplier.getInfoSuppliers();
    }

    /**
     * Replaces the backing source with the supplier's choice for info; calls already running keep
     * the source they read.
     */
    public void checkout(DatasourceInfo info) {
        this.baseDatasource = baseDatasourceSupplier.get(info);
    }


    /**
     * Non-static so next can use the enclosing instance's defaultReplayDataBuilder. remove is not
     * overridden, so it keeps Iterator's default, which throws UnsupportedOperationException.
     */
    class DataIterator implements Iterator<ReplayData> {

        final Iterator<RecordResult> replaySpanIterator;

        public DataIterator(Iterator<RecordResult> replaySpanIterator) {
            this.replaySpanIterator = replaySpanIterator;
        }

        @Override
        public boolean hasNext() {
            return replaySpanIterator.hasNext();
        }

        @Override
        public ReplayData next() {
            // Exceptions from the backing iterator, such as NoSuchElementException past the end,
            // pass straight through.
            RecordResult replaySpan = replaySpanIterator.next();
            return defaultReplayDataBuilder.buildByRecordResults(replaySpan);
        }
    }

}
