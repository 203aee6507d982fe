/*
 * Hands out H2 exporters for named files. The constructor pairs a connection builder with the
 * given path inside one exporter builder, and each createH2Exporter call asks that builder for an
 * exporter that uses the event-data SQL serializer.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.service;

import com.dorsavex.trace.yittrace.replay.datasource.h2.builder.H2ConnectionBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.client.H2Exporter;
import com.dorsavex.trace.yittrace.replay.datasource.h2.client.H2ExporterBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.codec.EventDataSqlSerializer;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.H2EventDataWriter;

public class H2FileExporterService {
    private final H2ConnectionBuilder connectionBuilder = H2ConnectionBuilder.builder();
    private final H2Path db2Path;
    private final H2ExporterBuilder h2ExporterBuilder;

    public H2FileExporterService(H2Path path) {
        db2Path = path;
        h2ExporterBuilder = new H2ExporterBuilder(connectionBuilder, db2Path);
    }


    /**
     * Exporters made by one service share the same connection builder, path and serializer
     * instance; only the file name differs.
     */
    public H2Exporter<H2EventDataWriter> createH2Exporter(String fileName) {
        return h2ExporterBuilder.buildExporter(fileName, EventDataSqlSerializer.getINSTANCE());
    }

}
