/*
 * Takes replay settings and a URL through setConfig, and builds BaseDatasource instances through
 * create.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;

public interface BaseDatasourceFactory {
    void setConfig(ReplayConfig config, String url);

    BaseDatasource create();
}
