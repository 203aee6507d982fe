/*
 * Adapts a BaseDatasource to the ReplayDatasource contract by fetching RecordResult or RecordEvent
 * objects from it and passing each one through a single DefaultReplayDataBuilder to get ReplayData
 * or ReplayEvent. Lookups by request metadata, lookups by transaction and event id, and bulk
 * iteration all share that one builder. Iteration converts lazily, one record per next() call. The
 * class also hands out key builders preset with its application name, returns a decoder shared by
 * all instances, and passes real-time or perpetual mode switches on to the backend only when the
 * backend supports them.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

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
import com.navercorp.pinpoint.yittrace.replay.value.KeyBuilder;
import com.navercorp.pinpoint.yittrace.task.ReplayDatasourceCommand;

import java.util.Iterator;
import java.util.Objects;

public class DefaultReplayDatasource implements ReplayDatasource<RecordEventMeta> {

    private final BaseDatasource baseDatasource;
    private final String applicationName;

    private static final String YIT_PACKAGE_NAME = "com.dorsavex";
    /**
     * Static, so every instance shares the one filter and decoder built with the "com.dorsavex" package
     * prefix.
     */
    private static final ArgToUpdateFilter ARG_TO_UPDATE_FILTER = new YitArgToUpdateFilter(YIT_PACKAGE_NAME);
    private static final ReplayDecoder REPLAY_DECODER = new JacksonReplayDecoder(ARG_TO_UPDATE_FILTER);


    private static final HashKeyBuilder SPECIFIC_KEY_BUILDER = new HashKeyBuilder();
    private static final ApiKeyBuilder FUZZY_KEY_BUILDER = new ApiKeyBuilder();


    /**
     * Each instance builds its own converter from the two static key builders, the specific hash
     * one and the fuzzy api one, passed through raw KeyBuilder casts. Every conversion in this
     * class goes through this one object.
     */
    private final DefaultReplayDataBuilder<HashKey, ApiKey> defaultReplayDataBuilder = new DefaultReplayDataBuilder<>((KeyBuilder) SPECIFIC_KEY_BUILDER, (KeyBuilder) FUZZY_KEY_BUILDER);

    public DefaultReplayDatasource(BaseDatasource baseDatasource, String applicationName) {
        this.applicationName = Objects.requireNonNull(applicationName, "applicationName must no be null");
        this.baseDatasource = Objects.requireNonNull(baseDatasource, "baseDatasource must no be null");
    }

    public String datasourceInfo() {
        return this.baseDatasource.datasourceInfo();
    }

    /**
     * 通过请求元数据获取请求结果
     *
     * @param key 请求元数据
     * @return 回放数据
     */
    @Override
    public ReplayData getReplayData(RecordEventMeta key) {
        // The backend result goes to the builder unchecked, so any handling of an empty result
        // lies in buildByRecordResults.
        final RecordResult replaySpan = baseDatasource.getSpanResultByRequest(key);
        return defaultReplayDataBuilder.buildByRecordResults(replaySpan);
    }

    /**
     * 根据事务id获取回放数据
     *
     * @param transactionIdStr 事务id
     * @param eventId          eventId
     * @return 回放数据
     */
    public ReplayData getReplayData(String transactionIdStr, long eventId) {
        final RecordResult replaySpan = baseDatasource.getSpanResultById(transactionIdStr, eventId);
        return defaultReplayDataBuilder.buildByRecordResults(replaySpan);
    }

    @Override
    public ReplayEvent getEventResult(RecordEventMeta key) {
        final RecordEvent recordEvent = baseDatasource.getEventResult(key);
        return defaultReplayDataBuilder.buildReplayEventData(recordEvent);
    }

    /**
     * Covers the whole time range, from 0 to Long.MAX_VALUE, for the given name.
     */
    public Iterator<ReplayData> replayDataIterator(String serviceName) {
        return replayDataIterator(serviceName, 0L, Long.MAX_VALUE);
    }

    /**
     * The parameter shadows the applicationName field, so the caller's name selects the records,
     * not the name given to the constructor.
     */
    public Iterator<ReplayData> replayDataIterator(String applicationName, long startTime, long endTime) {
        final Iterator<RecordResult> replaySpanIterator = this.baseDatasource
                .replayDataIterator(applicationName, startTime, endTime);

        return new DataIterator(replaySpanIterator);
    }


    /**
     * Each call returns a new builder, because DefaultReplayKeyBuilder keeps and mutates a single
     * meta object. The builder is preset with this datasource's own application name, not with any
     * name passed to replayDataIterator.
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
     * This is an inner, non-static class, so next() can reach the enclosing instance's builder. It
     * reads nothing ahead, so hasNext and next follow the backend iterator exactly. remove keeps
     * the Iterator default, which throws UnsupportedOperationException.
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
            final RecordResult replaySpan = replaySpanIterator.next();
            return DefaultReplayDatasource.this.defaultReplayDataBuilder.buildByRecordResults(replaySpan);
        }
    }


    /**
     * A backend that does not implement ReplayDatasourceCommand ignores this call without any
     * error, and toPerpetual behaves the same way.
     */
    public void toRealTime() {
        if (baseDatasource instanceof ReplayDatasourceCommand) {
            ((ReplayDatasourceCommand) baseDatasource).toRealTime();
        }
    }

    public void toPerpetual(String groupName) {
        if (baseDatasource instanceof ReplayDatasourceCommand) {
            ((ReplayDatasourceCommand) baseDatasource).toPerpetual(groupName);
        }
    }


}
