/*
 * Implements ReplayDatasourceFactory by building a DefaultReplayDatasource from two
 * BaseDatasources whose factory class names come from ReplayConfig. setConfig must run before
 * create(), because create reads replayConfig and passes it, with the application name, into each
 * loaded factory. create builds the remote source, then the local one, and returns null when
 * neither exists. It then builds the combined datasource and may check out a starting datasource
 * named by the system property pinpoint.replay.init.datasource.
 */
package com.dorsavex.trace.yittrace.replay.datasource.builder;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasourceFactory;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.yittrace.modle.DatasourceInfoSupplierList;
import com.navercorp.pinpoint.yittrace.util.ClassForNameFactoryUtils;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasourceFactory;
import com.dorsavex.trace.yittrace.replay.datasource.DefaultReplayDatasource;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayDatasourceFactoryImpl implements ReplayDatasourceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplayDatasourceFactoryImpl.class.getName());

    protected ReplayConfig replayConfig;

    protected String applicationName;

    /**
     * Stored state read by every later create(); replayConfig is dereferenced without a null
     * check, so this call is a precondition.
     */
    public void setConfig(ReplayConfig config, String applicationName) {
        this.replayConfig = config;
        this.applicationName = applicationName;
    }

    public ReplayDatasource create() {

        DefaultReplayDatasourceBuilder builder = new DefaultReplayDatasourceBuilder();

        builder.setApplicationName(applicationName);

        builder.setRemoteDatasource(createRemoteDatasource());

        builder.setLocalDatasource(createLocalDatasource());

        // Neither factory produced a source, so the caller gets null and the builder is never run.
        if (builder.getLocalDatasource() == null && builder.getRemoteDatasource() == null) {
            return null;
        }

        // build() throws RuntimeException if applicationName was left null by setConfig.
        DefaultReplayDatasource datasource = builder.build();

        // Runs only after build, because it needs the datasource suppliers of the finished
        // datasource.
        initDatasource(datasource);

        return datasource;
    }

    private BaseDatasource createBaseDatasource(String factoryClassName) {

        // A null result from createFactory makes this source absent instead of failing create().
        BaseDatasourceFactory replayDatasourceFactory = ClassForNameFactoryUtils.createFactory(factoryClassName, BaseDatasourceFactory.class);
        if (replayDatasourceFactory == null) {
            return null;
        }

        // Each loaded factory receives the same config and application name before its create() is
        // called.
        replayDatasourceFactory.setConfig(replayConfig, applicationName);

        return replayDatasourceFactory.create();
    }

    private BaseDatasource createRemoteDatasource() {
        String profilerReplayDataStoreFactory = replayConfig.getProfilerReplayRemoteDatasourceFactory();
        return createBaseDatasource(profilerReplayDataStoreFactory);
    }


    private BaseDatasource createLocalDatasource() {
        String profilerReplayDataStoreFactory = replayConfig.getProfilerReplayLocalDatasourceFactory();
        return createBaseDatasource(profilerReplayDataStoreFactory);
    }

    private void initDatasource(DefaultReplayDatasource datasource) {
        // The starting command is read from JVM system properties, not from ReplayConfig; a
        // missing or empty value skips initialisation.
        Properties properties = System.getProperties();

        String initDatasource = properties.getProperty("pinpoint.replay.init.datasource");
        if (StringUtils.isEmpty(initDatasource)) {
            return;
        }

        // Wraps the datasource's own suppliers so the command text can be turned into a
        // DatasourceInfo.
        DatasourceInfoSupplierList datasourceInfoSupplierList = new DatasourceInfoSupplierList(datasource.getDatasourceInfoSuppliers());

        // The expected format is "command[,info]": "taskA,x1" gives taskCommand "taskA" and info
        // "x1". Any parts after the second are ignored.
        String[] commands = initDatasource.split(",");

        String taskCommand = commands[0];

        String info = null;

        // info stays null unless CommandConstants.indexAvailable accepts index 1 of the split
        // array, as with a value that has no comma.
        if (CommandConstants.indexAvailable(commands, 1)) {
            info = commands[1];
        }

        DatasourceInfo datasourceInfo = datasourceInfoSupplierList.create(taskCommand, info);

        // The datasource is switched only when the supplier list resolves the command; otherwise
        // it keeps its default state.
        if (datasourceInfo != null) {
            datasource.checkout(datasourceInfo);
        }

    }

}
