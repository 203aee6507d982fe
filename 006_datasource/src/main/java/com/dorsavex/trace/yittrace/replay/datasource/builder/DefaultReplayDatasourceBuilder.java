/*
 * Collects an optional remote and an optional local BaseDatasource plus an application name, then
 * assembles them into a DefaultReplayDatasource. build() requires the name, hands both sources to
 * a BaseDatasourceSupplier and picks the remote source as the primary one when it is set,
 * otherwise the local one.
 */
package com.dorsavex.trace.yittrace.replay.datasource.builder;

import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.DefaultReplayDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.supplier.BaseDatasourceSupplier;

/**
 * 数据源构建器
 */
public class DefaultReplayDatasourceBuilder {

    private BaseDatasource remoteDatasource;

    private BaseDatasource localDatasource;

    private String applicationName;

    public void setRemoteDatasource(BaseDatasource remoteDatasource) {
        this.remoteDatasource = remoteDatasource;
    }

    public void setLocalDatasource(BaseDatasource localDatasource) {
        this.localDatasource = localDatasource;
    }

    public BaseDatasource getRemoteDatasource() {
        return remoteDatasource;
    }

    public BaseDatasource getLocalDatasource() {
        return localDatasource;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public DefaultReplayDatasource build() {

        // The name is checked before anything is built, so a missing name throws RuntimeException
        // and nothing is created.
        if (applicationName == null) {
            throw new RuntimeException("applicationName must not be null");
        }

        BaseDatasourceSupplier baseDatasourceSupplier = new BaseDatasourceSupplier(remoteDatasource, localDatasource);

        // Remote wins when both are set; remote null and local L gives L; both null passes null
        // through, since the builder does not check for that case.
        BaseDatasource baseDatasource = remoteDatasource == null ? localDatasource : remoteDatasource;

        return new DefaultReplayDatasource(baseDatasourceSupplier, baseDatasource, applicationName);
    }

}
