/*
 * Writes test rows into an H2 replay file through an H2Exporter. Each add turns one RecordEvent
 * into a PerpetualNode made of three parts: a serialized PerpetualData.Value, a PerpetualData
 * header and a PerpetualIndex with status ACTIVE. The node is then inserted. add returns this so
 * calls can be chained, and the tests close the instance, which closes the exporter, before
 * opening the file for reading.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2;

import com.dorsavex.trace.yittrace.replay.datasource.codec.PerpetualDataValueCodec;
import com.dorsavex.trace.yittrace.replay.datasource.h2.client.H2Exporter;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.H2EventDataWriter;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.DbDeleter;
import com.dorsavex.trace.yittrace.replay.datasource.h2.service.H2FileExporterService;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualData;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataStatus;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualIndex;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualNode;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKeyBuilder;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Test data: writes recorded events as rows of an H2 replay file through the part's exporter.
 */
public class H2Rows implements AutoCloseable {

    /**
     * A single exporter for the file, open from construction until close.
     */
    private final H2Exporter<H2EventDataWriter> exporter;

    /** starts a new file: an older one of that name is deleted first */
    public H2Rows(String dir, String dbName) {
        // The old file is deleted before the exporter is created, so rows from an earlier run
        // cannot mix with the new ones.
        new DbDeleter(H2Path.build(dir), dbName).delete();
        this.exporter = new H2FileExporterService(H2Path.build(dir)).createH2Exporter(dbName);
    }

    public H2Rows add(String txId, long spanId, PerpetualDataType type, String appName, RecordEvent event) throws Exception {
        RecordTraceMeta traceMeta = new RecordTraceMeta();
        traceMeta.setTransactionId(txId);
        traceMeta.setSpanId(spanId);
        traceMeta.setApplicationName(appName);
        // The Jackson codec is recorded both here, in the trace meta, and on the PerpetualData
        // header below.
        traceMeta.setCodecType(CodecType.JACKSON.getCode());

        // The meta becomes a plain Map, and the body is written with the body mapper and read back
        // as a Map, so the view holds generic maps instead of typed objects.
        Map meta = JacksonUtils.getMetaMapper().convertValue(event.getMeta(), Map.class);
        Map body = JacksonUtils.getObjectMapper().readValue(JacksonUtils.getBodyMapper().writeValueAsBytes(event.getBody()), Map.class);
        PerpetualData.Value value = new PerpetualData.Value();
        value.setTraceMeta(traceMeta);
        value.setEventView(new RecordEventView(event.getInfo(), meta, body));
        ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
        // The serialized value bytes become the row's payload, handed to the writer as a stream.
        PerpetualDataValueCodec.serialize(value, valueBytes);

        PerpetualData data = new PerpetualData();
        data.setSpanId(spanId);
        data.setEventId(event.getId());
        data.setPerpetualDataType(type);
        data.setAppName(appName);
        // The hash key is computed from the event's meta, the same kind of meta that a lookup
        // builds to find the row.
        data.setHashKey(new HashKeyBuilder().buildKey(event.getMeta()));
        data.setCodecType(CodecType.JACKSON);
        data.setDataType(RecordDataType.findByCode(event.getMeta().getDataType()));
        PerpetualIndex.Value indexValue = new PerpetualIndex.Value();
        // Every row gets status ACTIVE; the index tags are left null.
        indexValue.setStatus(PerpetualDataStatus.ACTIVE.getCode());
        PerpetualIndex index = new PerpetualIndex();
        index.setValue(indexValue);

        PerpetualNode node = new PerpetualNode();
        node.setTransaction(txId);
        node.setPerpetualData(data);
        node.setPerpetualIndex(index);
        // Each add inserts exactly one node into the open exporter.
        exporter.insert(new H2EventDataWriter(node, new ByteArrayInputStream(valueBytes.toByteArray())));
        return this;
    }

    @Override
    public void close() throws Exception {
        exporter.close();
    }
}
