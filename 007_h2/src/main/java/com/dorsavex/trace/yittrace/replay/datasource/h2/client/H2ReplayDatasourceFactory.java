/*
 * Creates the H2-backed replay datasource from profiler settings. setConfig must run before
 * create, which reads an enable flag (default true) and returns null when it is off. It then picks
 * the database directory: a configured one, or a class-path based location when none is set.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.client;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasourceFactory;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;

public class H2ReplayDatasourceFactory implements BaseDatasourceFactory {
    private ReplayConfig replayConfig;
    private String applicationName;

    @Override
    public void setConfig(ReplayConfig config, String applicationName) {
        this.replayConfig = config;
        this.applicationName = applicationName;
    }

    @Override
    public BaseDatasource create() {
        ProfilerConfig profilerConfig = replayConfig.getProfilerConfig();
        boolean enable = profilerConfig.readBoolean("yittrace.replay.local.datasource.h2.enable", true);
        if (!enable){
            return null;
        }

        String dir = profilerConfig.readString("yittrace.replay.local.datasource.h2.dir",null);
        H2Path db2Path = null;
        // A missing setting and an empty one both fall back to the class-path location; for
        // example, dir "" gives H2Path.classPathDb2Path().
        if(dir==null||StringUtils.isEmpty(dir)) {
            db2Path = H2Path.classPathDb2Path();
        }else {
            db2Path = H2Path.build(dir);
        }
        return new H2BaseDatasource(db2Path);
    }
}
