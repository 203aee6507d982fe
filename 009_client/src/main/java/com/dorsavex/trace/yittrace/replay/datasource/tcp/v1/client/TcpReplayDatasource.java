/*
 * Replays recorded spans and events from a remote store over TCP. Each call builds a Thrift
 * request that carries the current TRequestInfo, sends it through TcpReplayRequest, and turns the
 * returned bytes back into a TBase. The deserializer resolves types through ReplayTBaseLocator. A
 * TRequestFail reply becomes an exception, TNull becomes null, and any other reply is read into a
 * RecordResult or RecordEvent at the configured ReadingLevel. getSpanResultByRequest,
 * getEventResult and replayDataIterator first require perpetual mode, which is entered through
 * toPerpetual. DataIterator pages through a time range, sending back the server's iterator id
 * until a page is marked finished.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.client;

import com.navercorp.pinpoint.thrift.dto.record.result.TRecordResult;
import com.navercorp.pinpoint.thrift.io.DeserializerFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializer;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.io.ThreadLocalHeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.util.SerializationUtils;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.ReadingLevel;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventReader;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import com.navercorp.pinpoint.yittrace.record.result.RecordResultReader;
import com.navercorp.pinpoint.yittrace.task.ReplayDatasourceCommand;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.config.TcpReplayConfigConstants;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetEventResult;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetReplayDataIterator;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetSpanResultById;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TGetSpanResultByRequest;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TNull;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRecordResultList;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRecordResultViewJson;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayEvent;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRequestFail;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TRequestInfo;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TStoreType;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.RecordResultViewReader;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.ReplayTBaseLocator;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.TReplayBinaryReader;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.TReplayBinaryWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpReplayDatasource implements BaseDatasource, ReplayDatasourceCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(TcpReplayDatasource.class.getName());

    /**
     * Page size sent with every DataIterator request, so each server round trip returns at most
     * this many results.
     */
    private static final int DEFAULT_LIMIT = 10;

    /**
     * Passed to every reader call; how deeply results are decoded depends on it, and
     * setReadingLevel changes it for later calls.
     */
    private ReadingLevel readingLevel = TcpReplayConfigConstants.DATASOURCE_READING_LEVEL;

    private ReplayTBaseLocator replayTBaseLocator = new ReplayTBaseLocator();

    private DeserializerFactory<HeaderTBaseDeserializer> deserializerFactory;

    private final TcpReplayRequest client;

    /**
     * toRealTime and toPerpetual replace this object instead of mutating it, and volatile makes
     * the swap visible to other threads. A request built afterwards carries the new mode, while a
     * DataIterator keeps the info it captured when it was constructed.
     */
    private volatile TRequestInfo requestInfo = new TRequestInfo();


    public TcpReplayDatasource(TcpReplayRequest client) {
        // default real time
        requestInfo.setStoreType(TStoreType.REAL_TIME);

        this.client = client;
        this.deserializerFactory = defaultDeserializerFactory();
    }

    /**
     * The inner factory shares ReplayTBaseLocator so it can map response headers to the replay DTO
     * classes, and the thread-local wrapper keeps concurrent callers from sharing one
     * deserializer.
     */
    private DeserializerFactory<HeaderTBaseDeserializer> defaultDeserializerFactory() {

        DeserializerFactory<HeaderTBaseDeserializer> deserializerFactory = new HeaderTBaseDeserializerFactory(replayTBaseLocator);

        return new ThreadLocalHeaderTBaseDeserializerFactory(deserializerFactory);
    }

    private TBase<?,?> deserialize(byte[] bytes) throws TException {
        return SerializationUtils.deserialize(bytes, deserializerFactory);
    }


    /**
     * Turns a server-reported failure into a RuntimeException. The public request methods catch
     * Throwable, so for them this ends in a logged error and a null return.
     */
    private void checkFail(TBase<?,?> tBase) {
        if (tBase instanceof TRequestFail) {
            throw new RuntimeException("request fail : " + ((TRequestFail) tBase).getMessage());
        }
    }

    @Override
    public RecordResult getSpanResultByRequest(RecordEventMeta meta) {
        // This check sits outside the try block, so an UnsupportedOperationException reaches the
        // caller instead of being logged and turned into null.
        checkPerpetual();

        try {
            TGetSpanResultByRequest tGetSpanResultByRequest = new TGetSpanResultByRequest();
            tGetSpanResultByRequest.setTRequestInfo(this.requestInfo);
            // The meta is written as JSON with the Jackson meta mapper and embedded as binary in
            // the Thrift request.
            tGetSpanResultByRequest.setMeta(new TReplayBinaryWriter<RecordEventMeta>(meta, JacksonUtils.getMetaMapper()));

            byte[] tRecordResultBytes = client.request(tGetSpanResultByRequest);

            return deserializeToRecordResult(tRecordResultBytes);

        } catch (TException e) {
            LOGGER.error("", e);
        } catch (Throwable throwable) {
            LOGGER.error("", throwable);
        }

        // Reached after any failure, so callers get the same null for an error as for a TNull "not
        // found" reply.
        return null;
    }

    private RecordResult deserializeToRecordResult(byte[] bytes) throws TException, IOException {
        TBase<?, ?> result = deserialize(bytes);
        return deserializeToRecordResult(result);
    }

    /**
     * Dispatches on the concrete reply type. A raw TRecordResult is read directly, while a JSON
     * view is first parsed into a RecordResultView and then cast at the current reading level.
     */
    private RecordResult deserializeToRecordResult(TBase<?, ?> result) throws TException, IOException {
        checkFail(result);

        if (result instanceof TRecordResult) {
            return RecordResultReader.readRecordResult((TRecordResult)result, readingLevel);
        } else if (result instanceof TRecordResultViewJson) {
            RecordResultView resultView = RecordResultViewReader.read((TRecordResultViewJson) result);

            return RecordResultReader.castToReplayResult(resultView, readingLevel);
        } else if (result instanceof TNull) {
            return null;
        } else {
            throw new RuntimeException("can not supper class : " + result.getClass().getName());
        }
    }

    @Override
    public RecordResult getSpanResultById(String transactionId, long spanId) {
        try {
            TGetSpanResultById tGetSpanResultById = new TGetSpanResultById();
            tGetSpanResultById.setTRequestInfo(this.requestInfo);
            tGetSpanResultById.setTransactionId(transactionId);
            tGetSpanResultById.setSpanId(spanId);

            byte[] tRecordResultBytes = client.request(tGetSpanResultById);

            return deserializeToRecordResult(tRecordResultBytes);

        } catch (TException e) {
            LOGGER.error("", e);

        } catch (IOException e) {
            LOGGER.error("", e);

        } catch (Throwable throwable) {
            LOGGER.error("", throwable);
        }

        return null;
    }

    @Override
    public RecordEvent getEventResult(RecordEventMeta meta) {
        checkPerpetual();

        try {
            TGetEventResult tGetEventResult = new TGetEventResult();
            tGetEventResult.setTRequestInfo(this.requestInfo);
            tGetEventResult.setMeta(new TReplayBinaryWriter<RecordEventMeta>(meta, JacksonUtils.getMetaMapper()));

            byte[] tRecordEventBytes = client.request(tGetEventResult);

            return deserializeToRecordEvent(tRecordEventBytes);

        } catch (TException e) {
            LOGGER.error("", e);

        } catch (Throwable throwable) {
            LOGGER.error("", throwable);

        }

        return null;
    }

    /**
     * The codec code in the reply picks the CodecType, which tells RecordEventReader how to turn
     * the JSON event view into a RecordEvent. An unknown reply class throws; a TNull yields null.
     */
    public RecordEvent deserializeToRecordEvent(byte[] bytes) throws TException, IOException {
        TBase<?, ?> result = deserialize(bytes);

        checkFail(result);

        if (result instanceof TNull) {
            return null;
        }

        else if (result instanceof TReplayEvent) {
            TReplayEvent tReplayEvent = (TReplayEvent)result;

            CodecType codecType = CodecType.findByCode(tReplayEvent.getCodecType());

            RecordEventView recordEventView = TReplayBinaryReader.readRecordEventView(tReplayEvent.getEventJsonBinary());

            return RecordEventReader.castToRecordEvent(codecType, recordEventView, readingLevel);

        } else {
            throw new RuntimeException("can not supper class : " + result.getClass().getName());
        }
    }

    @Override
    public Iterator<RecordResult> replayDataIterator(String appName, long start, long end) {
        // The iterator is created lazily: no request is sent until the first hasNext call.
        checkPerpetual();
        return new DataIterator(appName, start, end);
    }

    @Override
    public void toRealTime() {
        TRequestInfo tRequestInfo = new TRequestInfo();
        tRequestInfo.setStoreType(TStoreType.REAL_TIME);

        this.requestInfo = tRequestInfo;
    }

    @Override
    public void toPerpetual(String groupName) {
        TRequestInfo tRequestInfo = new TRequestInfo();
        tRequestInfo.setStoreType(TStoreType.PERPETUAL);
        tRequestInfo.setGroupName(groupName);

        this.requestInfo = tRequestInfo;
    }

    /**
     * Any store type other than PERPETUAL, including the REAL_TIME default set in the constructor,
     * rejects the call.
     */
    private void checkPerpetual() {
        if (requestInfo.getStoreType() != TStoreType.PERPETUAL) {
            throw new UnsupportedOperationException("TStoreType.REAL_TIME");
        }
    }

    protected void setReadingLevel(ReadingLevel readingLevel) {
        this.readingLevel = readingLevel;
    }

    /**
     * Not thread-safe: it keeps the current page and mutates the shared request object between
     * round trips. Callers must call hasNext before next, because only hasNext fetches pages.
     */
    class DataIterator implements Iterator<RecordResult> {

        private TGetReplayDataIterator tGetReplayDataIterator;
        private TRecordResultList tRecordResultList;
        /**
         * Starts empty so that the first hasNext goes straight to the server.
         */
        private Iterator<TRecordResultViewJson> pageIterator = Collections.emptyIterator();

        public DataIterator(String appName, long start, long end) {
            this.tGetReplayDataIterator = new TGetReplayDataIterator();
            this.tGetReplayDataIterator.setTRequestInfo(requestInfo);
            this.tGetReplayDataIterator.setAppName(appName);
            this.tGetReplayDataIterator.setRangeStart(start);
            this.tGetReplayDataIterator.setRangeEnd(end);
            // The first request unsets this field, so the server begins a new iteration; later
            // requests send back the id from the previous page.
            this.tGetReplayDataIterator.setIteratorId(Long.MIN_VALUE);
            this.tGetReplayDataIterator.setLimit(DEFAULT_LIMIT);
        }


        /**
         * Sends the current request and installs the returned page. It returns false on TNull, the
         * end of the data, and throws on a failure or an unexpected reply.
         */
        private boolean nextFromServer() throws Throwable{
            byte[] bytes = client.request(tGetReplayDataIterator);

            TBase<?, ?> result = deserialize(bytes);

            if (result instanceof TRecordResultList) {
                // next list
                tRecordResultList = (TRecordResultList) result;
                pageIterator = tRecordResultList.getResultsIterator();
                return true;

            } else if (result instanceof TNull) {
                // end of iterator
                return false;

            } else if (result instanceof TRequestFail) {
                throw new RuntimeException("request fail : " + ((TRequestFail) result).getMessage());
            } else {
                throw new RuntimeException("not supper result class : " + result.getClass().getName());
            }
        }
        
        /**
         * Chooses between a first request, with no iterator id, and a continuation request. No
         * further request is sent once the last page reports finish.
         */
        private boolean nextList() throws Throwable {
            if (tRecordResultList == null) {
                // first to server
                tGetReplayDataIterator.unsetIteratorId();

                return nextFromServer();
            } else {

                if (tRecordResultList.isFinish()) {
                    // finish
                    return false;
                }

                tGetReplayDataIterator.setIteratorId(tRecordResultList.getIteratorId());

                return nextFromServer();
            }
        }

        @Override
        public boolean hasNext() {
            // Elements left in the current page are served without a network call.
            boolean hasNext = pageIterator.hasNext();
            if (hasNext) {
                return true;
            }

            try {
                boolean hasNextFromServer = nextList();
                if (!hasNextFromServer) {
                    return false;
                }

                // Reports whether the freshly fetched page holds anything, so an empty page ends
                // iteration here.
                return pageIterator.hasNext();
            } catch (Throwable throwable) {
                // A network or decoding failure is logged and reported as the end of the data
                // rather than thrown.
                LOGGER.error("", throwable);
            }

            return false;
        }

        @Override
        public RecordResult next() {

            // If hasNext did not load a page, this throws NoSuchElementException from the empty or
            // exhausted page iterator.
            TRecordResultViewJson tRecordResultViewJson = pageIterator.next();
            try {
                // Every page element is a TRecordResultViewJson, so this always takes the
                // JSON-view branch of the dispatcher.
                return deserializeToRecordResult(tRecordResultViewJson);
            } catch (TException e) {
                LOGGER.error("", e);
                throw new RuntimeException("deserializeToRecordResult error", e);
            } catch (IOException e) {
                LOGGER.error("", e);
                throw new RuntimeException("deserializeToRecordResult error", e);
            }

        }
    }
}
