/*
 * Decodes one recorded event from the bytes of a TRecordBinary. Each entry point runs
 * buildToEventBuffer first. That method reads a header (int version, byte message code, int info
 * size, int meta size) and splits the rest into info, meta and body regions. EventBuffer then
 * points one shared ByteBuffer at one region at a time. readRecordEvent decodes through the
 * codec's ObjectDecoder, while the Reader subclasses parse regions as JSON with a Jackson
 * ObjectMapper; castToRecordEvent turns an already parsed view into a RecordEvent. ReadingLevel
 * decides whether argument data and the body are left untyped, typed, or skipped.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import com.fasterxml.jackson.yittrace.databind.ObjectMapper;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.thrift.dto.record.result.BinaryReader;
import com.navercorp.pinpoint.thrift.dto.record.result.TRecordBinary;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.ObjectDecoder;
import com.navercorp.pinpoint.yittrace.codec.ObjectFactory;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.exception.ReaderIgnoreException;
import com.navercorp.pinpoint.yittrace.util.ArrayUtils;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class RecordEventReader {

    /**
     * Used by the ALL_BASE_TREE path of readRecordEvent, which decodes the body as a plain
     * RecordEventBody without body-specific typing.
     */
    public static final ObjectFactory<RecordEventBody> BODY_FACTORY = new ObjectFactory<RecordEventBody>() {
        @Override
        public RecordEventBody newInstance() {
            return new RecordEventBody();
        }

        @Override
        public Class<RecordEventBody> getType() {
            return RecordEventBody.class;
        }
    };

    /**
     * These shared static instances hold no fields, so one instance of each serves every call.
     */
    private static final RecordEventInfoFactory RECORD_EVENT_INFO_FACTORY = new RecordEventInfoFactory();

    private static final RecordEventInfoReader RECORD_EVENT_INFO_READER = new RecordEventInfoReader();

    private static final MetaReader META_READER = new MetaReader();

    private static final RecordEventViewReader RECORD_EVENT_VIEW_READER = new RecordEventViewReader();


    /**
     * Enums are compared by identity. A mismatch raises an unchecked RuntimeException naming the
     * required codec type.
     */
    public static void checkCodecType(CodecType codecType, CodecType checkType) {
        if (codecType != checkType) {
            throw new RuntimeException(String.format("codec type must be %s", checkType.getName()));
        }
    }

    public static RecordEventInfo readEventInfo(CodecType codecType, TRecordBinary tRecordBinary) throws IOException {
        return RECORD_EVENT_INFO_READER.read(codecType, tRecordBinary);
    }

    public static Map readMeta(CodecType codecType, TRecordBinary tRecordBinary) throws IOException {
        return META_READER.read(codecType, tRecordBinary);
    }

    /**
     * The view keeps info typed but leaves meta and body as raw maps, for later conversion by
     * castToRecordEvent.
     */
    public static RecordEventView readToView(CodecType codecType, TRecordBinary tRecordBinary) throws IOException {
        return RECORD_EVENT_VIEW_READER.read(codecType, tRecordBinary);
    }

    /**
     * Only the JACKSON codec is accepted. Info is taken from the view unchanged, and meta is
     * always converted with the meta mapper. A body is produced only for the three ALL_ levels;
     * both META_ONLY levels leave it null.
     */
    public static RecordEvent castToRecordEvent(CodecType codecType, RecordEventView recordEventView, ReadingLevel readingLevel) throws IOException {
        checkCodecType(codecType, CodecType.JACKSON);

        RecordEvent recordEvent = new RecordEvent();

        recordEvent.setInfo(recordEventView.getInfo());
        RecordEventMeta meta = JacksonUtils.getMetaMapper().convertValue(recordEventView.getMeta(), RecordEventMeta.class);
        recordEvent.setMeta(meta);

        RecordEventBody body = null;

        switch (readingLevel) {

            case META_ONLY_BASE_CAST:
                castMeta(meta);
                break;

            case ALL_BASE_TREE:
                // Converts the body map straight to RecordEventBody with the plain object mapper,
                // so result and throwable stay untyped.
                body = JacksonUtils.getObjectMapper().convertValue(recordEventView.getBody(), RecordEventBody.class);
                break;

            case ALL_BODY_BASE_CAST:
                // Turns the map into a JSON tree with the plain mapper first, so that the body
                // mapper's typing rules apply when the tree is read back as RecordEventBody.
                body = JacksonUtils.getBodyMapper().treeToValue(JacksonUtils.getObjectMapper().valueToTree(recordEventView.getBody()), RecordEventBody.class);
                break;

            case ALL_BASE_CAST:
                castMeta(meta);
                body = JacksonUtils.getBodyMapper().treeToValue(JacksonUtils.getObjectMapper().valueToTree(recordEventView.getBody()), RecordEventBody.class);
                break;

            // META_ONLY_BASE_TREE ends up here: meta arguments are not cast and no body is set.
            default:
                break;
        }

        recordEvent.setBody(body);
        return recordEvent;
    }

    /**
     * Unlike the Reader paths, this accepts any codec and decodes with that codec's ObjectDecoder.
     * Regions are read in the order info, meta, body, which is the order EventBuffer's resets
     * need.
     */
    public static RecordEvent readRecordEvent(CodecType codecType, TRecordBinary tRecordBinary, ReadingLevel readingLevel) throws IOException {
        ObjectDecoder objectDecoder = codecType.getObjectDecoder();

        RecordEvent event = new RecordEvent();

        ByteBuffer dataBuffer = BinaryReader.getByteBuffer(tRecordBinary);
        EventBuffer eventBuffer = RecordEventReader.buildToEventBuffer(dataBuffer);

        // Each reset call sets position and limit to one region just before the decoder reads it.
        RecordEventInfo recordEventInfo = objectDecoder.decoderFrom(eventBuffer.resetInfo(), RECORD_EVENT_INFO_FACTORY);
        RecordEventMeta recordEventMeta = objectDecoder.decoderMeta(eventBuffer.resetMeta());

        event.setInfo(recordEventInfo);
        event.setMeta(recordEventMeta);

        // After this reset the limit is back at the buffer's end, so the body region covers all
        // remaining bytes.
        dataBuffer = eventBuffer.resetBody();

        switch (readingLevel) {

            case META_ONLY_BASE_CAST:
                castMeta(recordEventMeta);
                break;

            case ALL_BASE_TREE:
                event.setBody(objectDecoder.decoderFrom(dataBuffer, BODY_FACTORY));
                break;

            case ALL_BODY_BASE_CAST:
                event.setBody(objectDecoder.decoderBody(dataBuffer));
                break;

            case ALL_BASE_CAST:
                castMeta(recordEventMeta);
                event.setBody(objectDecoder.decoderBody(dataBuffer));
                break;

            default:
                break;
        }

        return event;
    }

    /**
     * Mutates the passed meta. It returns early on a null meta or an empty argument list.
     * Otherwise it replaces each argument's data with JacksonUtils.convertMetaValue, passing null
     * as the second argument.
     */
    public static void castMeta(RecordEventMeta recordEventMeta) {
        if (recordEventMeta == null) {
            return;
        }
        List<BaseData> baseDatas = recordEventMeta.getApiArgs();
        if (CollectionUtils.isEmpty(baseDatas)) {
            return;
        }

        for (BaseData baseData : baseDatas) {
            baseData.setData(JacksonUtils.convertMetaValue(baseData, null));
        }
    }


    /**
     * Message code 1 lets header parsing continue, and any code other than 1 or 2 raises
     * ReaderIgnoreException asking for an agent upgrade. Code 2 throws ReaderIgnoreException whose
     * message holds the error text found after the header.
     */
    private static void checkMetaSize(ByteBuffer dataBuffer, byte messageCode, int startPosition) {
        switch (messageCode) {
            case 1:
                return;
            case 2:
                // the rest of the buffer after the header holds the fail message
                dataBuffer.position(startPosition + 1 + 4 + 4 + 4);
                int messageSize = dataBuffer.remaining();
                byte[] mesage = new byte[messageSize];
                dataBuffer.get(mesage);
                throw new ReaderIgnoreException("read event fail " + new String(mesage));
            default:
                throw new ReaderIgnoreException(String.format("can no found message code(%s) read event fail. please upgrade pinpoint agent then try it again.", messageCode));
        }
    }

    /**
     * The version and message code are read first, and the code is checked before the sizes, so an
     * error payload is never taken for sizes. Worked example: start 0, infoSize 20 and metaSize 50
     * give info [13,33), meta [33,83) and body [83, limit). The version is stored but not checked
     * here.
     */
    public static EventBuffer buildToEventBuffer(ByteBuffer dataBuffer) {
        int startPosition = dataBuffer.position();
        final int version =  dataBuffer.getInt();
        final byte messageCode = dataBuffer.get();
        checkMetaSize(dataBuffer, messageCode, startPosition);

        final int infoSize = dataBuffer.getInt();
        final int metaSize = dataBuffer.getInt();

        final int infoPosition = dataBuffer.position();
        final int infoLimit = infoPosition + infoSize;

        final int metaPosition = infoLimit;
        final int metaLimit = metaPosition + metaSize;

        final int bodyPosition = metaLimit;
        // The body ends at the buffer's limit at the moment this method runs.
        final int bodyLimit = dataBuffer.limit();
        return new EventBuffer(dataBuffer, version, infoPosition, infoLimit, metaPosition, metaLimit, bodyPosition, bodyLimit);
    }


    /**
     * All three regions share one ByteBuffer, and each reset rewrites its position and limit. Only
     * one region can be read at a time, and one region must be fully consumed before the next
     * reset.
     */
    static class EventBuffer {
        private final ByteBuffer dataBuffer;
        private final int version;
        private final int infoPosition;
        private final int infoLimit;
        private final int metaPosition;
        private final int metaLimit;
        private final int bodyPosition;
        private final int bodyLimit;


        public EventBuffer(ByteBuffer dataBuffer, int version, int infoPosition, int infoLimit, int metaPosition, int metaLimit, int bodyPosition, int bodyLimit) {
            this.version = version;
            this.dataBuffer = dataBuffer;
            this.infoPosition = infoPosition;
            this.infoLimit = infoLimit;
            this.metaPosition = metaPosition;
            this.metaLimit = metaLimit;
            this.bodyPosition = bodyPosition;
            this.bodyLimit = bodyLimit;
        }

        public int getVersion() {
            return version;
        }

        public ByteBuffer resetInfo() {
            dataBuffer.position(infoPosition);
            dataBuffer.limit(infoLimit);
            return dataBuffer;
        }

        public ByteBuffer resetMeta() {
            dataBuffer.position(metaPosition);
            dataBuffer.limit(metaLimit);
            return dataBuffer;
        }

        /**
         * Each reset moves the position while the previous limit still applies, so a region is
         * reachable only if its start lies within the current limit. Calling info, then meta, then
         * body works because each region starts where the previous one ends. Right after
         * buildToEventBuffer the limit is still the buffer's end, so any first reset works.
         */
        public ByteBuffer resetBody() {
            dataBuffer.position(bodyPosition);
            dataBuffer.limit(bodyLimit);
            return dataBuffer;
        }
    }


    /**
     * The public read checks for the JACKSON codec, splits the binary into regions and passes them
     * to the subclass hook. The hook parses only the regions it needs.
     */
    static abstract class Reader<Result> {

        public Result read(CodecType codecType, TRecordBinary tRecordBinary) throws IOException {
            // Without an explicit mapper, the shared object mapper from JacksonUtils is used.
            return read(codecType, tRecordBinary, JacksonUtils.getObjectMapper());
        }

        public Result read(CodecType codecType, TRecordBinary tRecordBinary, final ObjectMapper objectMapper) throws IOException {
            checkCodecType(codecType, CodecType.JACKSON);

            ByteBuffer dataBuffer = BinaryReader.getByteBuffer(tRecordBinary);
            EventBuffer eventBuffer = RecordEventReader.buildToEventBuffer(dataBuffer);
            return read(objectMapper, eventBuffer);
        }

        abstract Result read(ObjectMapper objectMapper, EventBuffer eventBuffer) throws IOException;
    }


    static class RecordEventInfoReader extends Reader<RecordEventInfo> {

        @Override
        RecordEventInfo read(ObjectMapper objectMapper, EventBuffer eventBuffer) throws IOException {
            // Parses only the info region as JSON into RecordEventInfo.
            return objectMapper.readValue(ArrayUtils.transformInputStream(eventBuffer.resetInfo()), RecordEventInfo.class);
        }
    }

    static class MetaReader extends Reader<Map> {

        @Override
        Map read(ObjectMapper objectMapper, EventBuffer eventBuffer) throws IOException {
            // Parses only the meta region into an untyped Map, leaving argument data uncast.
            return objectMapper.readValue(ArrayUtils.transformInputStream(eventBuffer.resetMeta()), Map.class);
        }
    }


    static class RecordEventViewReader extends Reader<RecordEventView> {

        @Override
        RecordEventView read(ObjectMapper objectMapper, EventBuffer eventBuffer) throws IOException {
            // The regions are parsed in the order info, meta, body, which the shared buffer's
            // reset rule requires.
            RecordEventInfo info = objectMapper.readValue(ArrayUtils.transformInputStream(eventBuffer.resetInfo()), RecordEventInfo.class);
            Map meta = objectMapper.readValue(ArrayUtils.transformInputStream(eventBuffer.resetMeta()), Map.class);
            Map body = objectMapper.readValue(ArrayUtils.transformInputStream(eventBuffer.resetBody()), Map.class);
            return new RecordEventView(info, meta, body);
        }
    }


    /**
     * Gives readRecordEvent's decoder a fresh RecordEventInfo to fill for the info region.
     */
    static class RecordEventInfoFactory implements ObjectFactory<RecordEventInfo> {
        @Override
        public RecordEventInfo newInstance() {
            return new RecordEventInfo();
        }

        @Override
        public Class<RecordEventInfo> getType() {
            return RecordEventInfo.class;
        }
    }

}
