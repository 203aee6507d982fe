/*
 * Reads recorded trace results and events from a remote replay store over TCP by sending Thrift
 * request objects through a TcpReplayRequest and decoding the byte replies. Every request carries
 * a copy of the current TRequestInfo, which selects either the real-time store or a named
 * perpetual group; checkeout swaps that info, and lookups by event meta are allowed only in
 * perpetual mode. Replies are decoded with the header deserializer, checked for TRequestFail, and
 * converted by the reader helpers at the configured reading level, with TNull mapped to null.
 * Range scans are fetched page by page by an inner iterator that passes the server's iterator id
 * from one page to the next.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.client;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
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
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.exception.DatasourceReadException;
import com.dorsavex.trace.yittrace.replay.datasource.supplier.RemoteDatasourceInfoSupper;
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

public class TcpReplayDatasource implements BaseDatasource {
    private final static Logger LOGGER = LoggerFactory.getLogger(TcpReplayDatasource.class.getName());
    /**
     * Page size written into the limit field of every scan request.
     */
    private static final int DEFAULT_LIMIT = 10;


    /**
     * Starts from the configured default; cloneDatasource copies the current value into the clone
     * through setReadingLevel.
     */
    private ReadingLevel readingLevel = TcpReplayConfigConstants.DATASOURCE_READING_LEVEL;

    private ReplayTBaseLocator replayTBaseLocator = new ReplayTBaseLocator();
    private DeserializerFactory<HeaderTBaseDeserializer> deserializerFactory;

    private final TcpReplayRequest client;
    /**
     * Volatile because toRealTime and toPerpetual build a new object and assign it in one step
     * rather than changing it in place; request builders send a copy, never this live instance.
     */
    private volatile TRequestInfo requestInfo = new TRequestInfo();
    /**
     * Largest allowed end minus start for real-time scans, in the same units as the scan bounds;
     * perpetual scans skip this limit.
     */
    private final int realTimeMaxRange;


    /**
     * A new datasource always starts in real-time mode with its own locator and deserializer
     * factory.
     */
    public TcpReplayDatasource(TcpReplayRequest client
        , int realTimeMaxRange
    ) {
        requestInfo.setStoreType(TStoreType.REAL_TIME);
        this.client = client;
        deserializerFactory = defaultDeserializerFactory(replayTBaseLocator);
        this.realTimeMaxRange = realTimeMaxRange;
    }

    /**
     * Only cloneDatasource calls this: the clone shares the locator, deserializer factory and
     * client with its source but gets its own request info.
     */
    private TcpReplayDatasource(ReplayTBaseLocator replayTBaseLocator
        , DeserializerFactory<HeaderTBaseDeserializer> deserializerFactory
        , TcpReplayRequest client
        , TRequestInfo requestInfo
        , int realTimeMaxRange
    ) {
        this.replayTBaseLocator = replayTBaseLocator;
        this.deserializerFactory = deserializerFactory;
        this.client = client;
        this.requestInfo = requestInfo;
        this.realTimeMaxRange = realTimeMaxRange;
    }

    /**
     * The inner factory resolves Thrift types through the replay locator; the outer
     * ThreadLocalHeaderTBaseDeserializerFactory wraps it and is what deserialize uses.
     */
    private DeserializerFactory<HeaderTBaseDeserializer> defaultDeserializerFactory(ReplayTBaseLocator replayTBaseLocator) {
        DeserializerFactory<HeaderTBaseDeserializer> deserializerFactory = new HeaderTBaseDeserializerFactory(replayTBaseLocator);
        return new ThreadLocalHeaderTBaseDeserializerFactory(deserializerFactory);
    }

    /**
     * Turns the checked TException into DatasourceReadException so callers handle a single
     * unchecked failure type.
     */
    private TBase<?, ?> deserialize(byte[] payload) {
        try {
            return SerializationUtils.deserialize(payload, deserializerFactory);
        } catch (TException e) {
            throw new DatasourceReadException(e);
        }
    }

    /**
     * A failure reply from the server becomes an exception carrying the server's message.
     */
    private void checkFail(TBase<?, ?> result) {
        if (result instanceof TRequestFail) {
            throw new DatasourceReadException("request fail : " + ((TRequestFail) result).getMessage());
        }
    }


    /**
     * Catches Throwable, so even errors raised inside the client reach callers as
     * DatasourceReadException.
     */
    private byte[] request(TBase<?, ?> object) {
        try {
            return this.client.request(object);
        } catch (Throwable t) {
            throw new DatasourceReadException(t);
        }
    }

    @Override
    public String datasourceInfo() {
        // For example, perpetual mode with group "orders" yields "tcp:perpetual,orders"; store
        // types other than the two named cases fall back to "tcp:" plus the enum name.
        switch (requestInfo.getStoreType()) {
            case PERPETUAL:
                return String.format("tcp:perpetual,%s", requestInfo.getGroupName());
            case REAL_TIME:
                return "tcp:realTime";
            default:
                return String.format("tcp:%s", requestInfo.getStoreType().name());
        }
    }

    /**
     * The clone gets its own copy of the request info, so a later checkeout on either instance
     * leaves the other's mode unchanged.
     */
    public BaseDatasource cloneDatasource() {
        TcpReplayDatasource clone = new TcpReplayDatasource(replayTBaseLocator, deserializerFactory, client, cloneTRequestInfo(), realTimeMaxRange);
        clone.setReadingLevel(readingLevel);
        return clone;
    }

    @Override
    public DatasourceInfoSupplier getInfoSupplier() {
        return RemoteDatasourceInfoSupper.getINSTANCE();
    }

    /**
     * Only REMOTE_REAL_TIME and REMOTE_PERPETUAL return; any other type falls out of the switch
     * into the RuntimeException. For perpetual, the request's info string becomes the group name.
     */
    public void checkeout(DatasourceInfo checkoutReq) {
        switch (checkoutReq.type()) {
            case REMOTE_REAL_TIME:
                toRealTime();
                return;
            case REMOTE_PERPETUAL:
                toPerpetual(checkoutReq.getInfo());
                return;
        }
        throw new RuntimeException(String.format("%s can not supplier type: %s", getClass().getName(), checkoutReq.type()));
    }


    public RecordResult getSpanResultByRequest(RecordEventMeta meta) {
        // Fails before any network call when the datasource is in real-time mode.
        checkPerpetual();

        TGetSpanResultByRequest tGetSpanResultByRequest = new TGetSpanResultByRequest();
        tGetSpanResultByRequest.setTRequestInfo(cloneTRequestInfo());
        // The meta travels as binary written with the Jackson meta mapper.
        tGetSpanResultByRequest.setMeta(new TReplayBinaryWriter<>(meta, JacksonUtils.getMetaMapper()));

        byte[] payload = request(tGetSpanResultByRequest);
        return deserializeToRecordResult(payload);
    }

    private RecordResult deserializeToRecordResult(byte[] payload) {
        TBase<?, ?> result = deserialize(payload);
        return deserializeToRecordResult(result);
    }

    /**
     * The fail check runs first so a server error is never mistaken for an unsupported type; a
     * TRecordResult is read directly, a TRecordResultViewJson is parsed into a view and then cast,
     * TNull means no match and returns null, and any other type throws. The scan iterator also
     * calls this for each page entry.
     */
    private RecordResult deserializeToRecordResult(TBase<?, ?> result) {
        try {
            checkFail(result);

            if (result instanceof TRecordResult) {
                return RecordResultReader.readRecordResult((TRecordResult) result, readingLevel);
            }
            if (result instanceof TRecordResultViewJson) {
                RecordResultView resultView = RecordResultViewReader.read((TRecordResultViewJson) result);
                return RecordResultReader.castToReplayResult(resultView, readingLevel);
            }
            if (result instanceof TNull) {
                return null;
            }
            throw new DatasourceReadException("can not supper class : " + result.getClass().getName());
        } catch (IOException e) {
            throw DatasourceReadException.buildException("deserializeToRecordResult fail. ", e);
        }
    }


    /**
     * Unlike the meta lookups, this has no perpetual check and works in either mode.
     */
    public RecordResult getSpanResultById(String transactionId, long spanId) {
        TGetSpanResultById tGetSpanResultById = new TGetSpanResultById();
        tGetSpanResultById.setTRequestInfo(cloneTRequestInfo());
        tGetSpanResultById.setTransactionId(transactionId);
        tGetSpanResultById.setSpanId(spanId);

        byte[] payload = request(tGetSpanResultById);
        return deserializeToRecordResult(payload);
    }

    public RecordEvent getEventResult(RecordEventMeta meta) {
        checkPerpetual();

        TGetEventResult tGetEventResult = new TGetEventResult();
        tGetEventResult.setTRequestInfo(cloneTRequestInfo());
        tGetEventResult.setMeta(new TReplayBinaryWriter<>(meta, JacksonUtils.getMetaMapper()));
        byte[] payload = request(tGetEventResult);

        return deserializeToRecordEvent(payload);
    }

    /**
     * Follows the same reply order as record results; the codec type is looked up from the reply's
     * numeric code and passed, together with the view parsed from the event JSON binary, to the
     * event reader.
     */
    public RecordEvent deserializeToRecordEvent(byte[] payload) {
        TBase<?, ?> result = deserialize(payload);
        checkFail(result);
        if (result instanceof TNull) {
            return null;
        }
        if (result instanceof TReplayEvent) {
            try {
                TReplayEvent tReplayEvent = (TReplayEvent) result;
                CodecType codecType = CodecType.findByCode(tReplayEvent.getCodecType());
                RecordEventView recordEventView = TReplayBinaryReader.readRecordEventView(tReplayEvent.getEventJsonBinary());

                return RecordEventReader.castToRecordEvent(codecType, recordEventView, readingLevel);
            } catch (IOException e) {
                throw DatasourceReadException.buildException("deserializeToRecordEvent fail. ", e);
            }
        }

        throw new DatasourceReadException("can not supper class : " + result.getClass().getName());
    }

    /**
     * The range is checked at once, but no request is sent until the iterator's first hasNext.
     */
    public Iterator<RecordResult> replayDataIterator(String appName, long start, long end) {
        checkRange(start, end);
        return new DataIterator(appName, start, end);
    }

    /**
     * Example in real-time mode with realTimeMaxRange 60000: start 1000 and end 70000 give 69000 >
     * 60000 and throw, start 2000 and end 1000 throw, and start 1000 and end 61000 pass; in
     * perpetual mode both checks are skipped.
     */
    private void checkRange(long start, long end) {
        if (requestInfo.getStoreType() == TStoreType.PERPETUAL) {
            return;
        }
        if (start > end) {
            throw new DatasourceReadException(String.format("error: startTime(%s) > endTime(%s)", start, end));
        }
        if ((end - start) > realTimeMaxRange) {
            throw new DatasourceReadException(String.format("error: startTime(%s) > endTime(%s) = %s > MaxTimeRange(%s)", start, end, (end - start), realTimeMaxRange));
        }
    }


    /**
     * Inner class that uses the outer deserialize, request and reading level; the request info is
     * copied when the iterator is built, so a later checkeout does not change an open scan.
     */
    class DataIterator implements Iterator<RecordResult> {

        private TGetReplayDataIterator tGetReplayDataIterator;
        /**
         * Last page received; it stays null until the first fetch, and its iterator id and finish
         * flag decide the next request.
         */
        private TRecordResultList tRecordResultList;

        /**
         * Starts empty so that the first hasNext triggers a fetch.
         */
        private Iterator<TRecordResultViewJson> pageIterator = Collections.emptyIterator();

        public DataIterator(String appName, long start, long end) {
            this.tGetReplayDataIterator = new TGetReplayDataIterator();
            tGetReplayDataIterator.setTRequestInfo(cloneTRequestInfo());
            tGetReplayDataIterator.setAppName(appName);
            tGetReplayDataIterator.setRangeStart(start);
            tGetReplayDataIterator.setRangeEnd(end);
            // Overwritten before the first request, since nextList unsets the id while no page has
            // been received.
            tGetReplayDataIterator.setIteratorId(Long.MIN_VALUE);
            tGetReplayDataIterator.setLimit(DEFAULT_LIMIT);
        }

        /**
         * A TRecordResultList replaces the current page and returns true; TNull ends the scan with
         * false; a failure or an unknown reply type throws.
         */
        private boolean nextFromServer() {
            TBase<?, ?> result = deserialize(request(tGetReplayDataIterator));
            if (result instanceof TRecordResultList) {
                tRecordResultList = (TRecordResultList) result;
                pageIterator = tRecordResultList.getResultsIterator();
                return true;
            }
            if (result instanceof TNull) {
                return false;
            }
            if (result instanceof TRequestFail) {
                throw new DatasourceReadException("request fail : " + ((TRequestFail) result).getMessage());
            }

            throw new DatasourceReadException("not supper result class : " + result.getClass().getName());
        }

        /**
         * First call: with no previous page, the iterator id is unset so the server starts a new
         * scan. Later calls stop without a request once the last page is flagged finished;
         * otherwise they send that page's iterator id to continue the scan.
         */
        private boolean nextList() {
            if (tRecordResultList == null) {
                tGetReplayDataIterator.unsetIteratorId();
                return nextFromServer();
            }
            if (tRecordResultList.isFinish()) {
                return false;
            }
            tGetReplayDataIterator.setIteratorId(tRecordResultList.getIteratorId());
            return nextFromServer();
        }

        /**
         * Fetches at most one page per call; if the fetched page has no entries, this call returns
         * false.
         */
        @Override
        public boolean hasNext() {
            boolean hasNext = pageIterator.hasNext();
            if (hasNext) {
                return true;
            }
            boolean hasNextFromServer = nextList();
            if (hasNextFromServer) {
                return pageIterator.hasNext();
            }
            return false;
        }

        /**
         * Never fetches on its own, so hasNext must be called first; before the first hasNext the
         * page iterator is empty and its next throws NoSuchElementException.
         */
        @Override
        public RecordResult next() {
            TRecordResultViewJson recordResultView = pageIterator.next();
            return deserializeToRecordResult(recordResultView);
        }
    }


    /**
     * Builds the new info fully and then assigns it once, so readers of the volatile field never
     * see half-set info.
     */
    private void toRealTime() {
        TRequestInfo tRequestInfo = new TRequestInfo();
        tRequestInfo.setStoreType(TStoreType.REAL_TIME);
        this.requestInfo = tRequestInfo;
    }

    private void toPerpetual(String groupName) {
        TRequestInfo tRequestInfo = new TRequestInfo();
        tRequestInfo.setStoreType(TStoreType.PERPETUAL);
        tRequestInfo.setGroupName(groupName);
        this.requestInfo = tRequestInfo;
    }

    /**
     * Thrown for any store type other than PERPETUAL, although the message names REAL_TIME.
     */
    private void checkPerpetual() {
        if (requestInfo.getStoreType() != TStoreType.PERPETUAL) {
            throw new DatasourceReadException(new UnsupportedOperationException("Unsupported TStoreType.REAL_TIME"));
        }
    }

    /**
     * Protected; cloneDatasource uses it to carry the reading level over to the clone.
     */
    protected void setReadingLevel(ReadingLevel readingLevel) {
        this.readingLevel = readingLevel;
    }

    /**
     * Uses the Thrift copy constructor, so each request gets its own copy of the current mode and
     * group.
     */
    private TRequestInfo cloneTRequestInfo() {
        return new TRequestInfo(this.requestInfo);
    }

}
