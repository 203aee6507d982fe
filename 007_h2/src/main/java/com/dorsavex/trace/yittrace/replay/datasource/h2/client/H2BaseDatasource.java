/*
 * Serves recorded replay data from local H2 files, one database per name taken from a
 * DatasourceInfo. checkeout validates the info against the H2 supplier, then selects a cached or
 * newly opened H2ReplayClient for that database. The read methods delegate to that client and wrap
 * SQL and IO failures in DatasourceReadException. Clones share the client cache but carry their
 * own current info and client, so each can be switched independently. checkeout must run before
 * any read, because the current client starts as null.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.client;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.LocalDatasourceUtils;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.record.result.RecordResult;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.exception.DatasourceReadException;
import com.dorsavex.trace.yittrace.replay.datasource.h2.builder.H2ConnectionBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;
import com.dorsavex.trace.yittrace.replay.datasource.h2.supplier.H2DatasourceInfoSupplier;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2BaseDatasource implements BaseDatasource {
    private static final Logger LOGGER = LoggerFactory.getLogger(H2BaseDatasource.class);
    /**
     * Keyed by H2 database name; holds one client, and so one connection, per database, shared
     * across clones.
     */
    private final ConcurrentHashMap<String, H2ReplayClient> clients;
    private final H2Path h2Path;
    /**
     * Both current-selection fields are volatile so that a checkeout on one thread is visible to
     * readers on other threads.
     */
    private volatile DatasourceInfo info;
    private volatile H2ReplayClient h2ReplayClient;

    public H2BaseDatasource(H2Path h2Path) {
        this(new ConcurrentHashMap<>(), h2Path, null, null);
    }

    private H2BaseDatasource(ConcurrentHashMap<String, H2ReplayClient> clients,
                             H2Path h2Path,
                             DatasourceInfo info,
                             H2ReplayClient h2ReplayClient) {
        this.clients = clients;
        this.h2Path = h2Path;
        this.info = info;
        this.h2ReplayClient = h2ReplayClient;
    }


    /**
     * A plain get serves the cached case without entering computeIfAbsent; on a miss,
     * computeIfAbsent makes concurrent callers for the same name open one connection and all
     * receive the same client.
     */
    private H2ReplayClient getOfCreateClient(String dbName) {
        H2ReplayClient client = clients.get(dbName);
        if (client == null) {
            client = clients.computeIfAbsent(dbName, (key) -> {
                Connection connection = H2ConnectionBuilder.builder().buildIfFileExists(h2Path, key);
                return H2ReplayClient.build(connection);
            });
        }
        return client;
    }
    @Override
    public String datasourceInfo() {
        String h2DbName = LocalDatasourceUtils.getH2DbName(info);
        return "local:h2,"+ h2Path.getDbConnectionUrl(h2DbName);
    }

    @Override
    public BaseDatasource cloneDatasource() {
        // Passes the same map instance, so clients opened by any clone are reused by all; the info
        // and client fields are copied values and diverge after later checkeouts.
        return new H2BaseDatasource(clients,h2Path,info,h2ReplayClient);
    }

    @Override
    public DatasourceInfoSupplier getInfoSupplier() {
        return H2DatasourceInfoSupplier.getINSTANCE();
    }

    @Override
    public void checkeout(DatasourceInfo info) {
        // Rejects info the H2 supplier does not include before any database name is derived from
        // it.
        if(!H2DatasourceInfoSupplier.getINSTANCE().include(info)){
            throw new DatasourceReadException(String.format("%s can not supplier type: %s,%s",this.getClass().getName(),info.type(),info.getInfo()));
        }
        String h2DbName = LocalDatasourceUtils.getH2DbName(info);
        // Switching databases only replaces the current client; the previously used one stays open
        // in the shared cache.
        h2ReplayClient = getOfCreateClient(h2DbName);
        this.info= info;
    }

    @Override
    public RecordResult getSpanResultByRequest(RecordEventMeta meta) {
        // This lookup by meta is not served by the H2 datasource and always throws.
        throw new RuntimeException("can not supplier this method : H2BaseDatasource.getSpanResultByRequest(RecordEventMeta)");
    }

    @Override
    public RecordResult getSpanResultById(String transactionId, long spanId) {
        try {
            return h2ReplayClient.getSpanResultById(transactionId,spanId);
        } catch (SQLException e) {
            throw new DatasourceReadException(e);
        }catch (IOException e){
            throw new DatasourceReadException(e);
        }
    }

    @Override
    public RecordEvent getEventResult(RecordEventMeta meta) {
        try {
            return h2ReplayClient.getEventResult(meta);
        } catch (SQLException e) {
            throw new DatasourceReadException(e);
        }catch (IOException e){
            throw new DatasourceReadException(e);
        }
    }

    @Override
    public Iterator<RecordResult> replayDataIterator(String appName, long start, long end) {
        try {
            // An application with no rows yields an empty iterator; SQL failures while opening the
            // query become DatasourceReadException here, and later read failures surface from the
            // iterator itself.
            return h2ReplayClient.getAllIterator(appName);
        } catch (SQLException e) {
            throw new DatasourceReadException(e);
        }
    }



}
