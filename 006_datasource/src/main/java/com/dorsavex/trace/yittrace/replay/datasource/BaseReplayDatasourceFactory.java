/*
 * Creates replay datasources: subclasses supply the underlying BaseDatasource through
 * createDatasource, and create wraps it in a DefaultReplayDatasource tagged with the application
 * name, then sets its mode from a JVM system property. setConfig stores the config and application
 * name, so it has to run before create or the wrapper gets a null name.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasourceFactory;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReplayDatasourceFactory implements ReplayDatasourceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseReplayDatasourceFactory.class.getName());

    protected ReplayConfig replayConfig;
    protected String applicationName;

    @Override
    public void setConfig(ReplayConfig config, String applicationName) {
        this.replayConfig = config;
        this.applicationName = applicationName;
    }

    @Override
    public ReplayDatasource create() {
        final DefaultReplayDatasource datasource = new DefaultReplayDatasource(createDatasource(), applicationName);
        initDatasource(datasource);
        return datasource;
    }

    private void initDatasource(DefaultReplayDatasource datasource) {
        // Only the startup system property is read; when it is unset or empty, the datasource
        // keeps whatever mode it was built with.
        Properties properties = System.getProperties();
        String initDatasource = properties.getProperty(DatasourceConstants.INIT_DATASOURCE_SYSTEM_PROPERTIE_NAME);
        if (StringUtils.isEmpty(initDatasource)) {
            return;
        }
        // Matching is by prefix, so any value starting with toRealTime switches to real time, and
        // a value matching neither prefix is ignored without a warning.
        if (initDatasource.startsWith("toRealTime")) {
            datasource.toRealTime();
        } else if (initDatasource.startsWith("toPerpetual")) {
            // The comma-separated parts carry the group name at a fixed index, in the form
            // toPerpetual,xxxxx shown in the warning below; when that index is absent, only a
            // warning is logged and the mode is left unchanged.
            String[] commands = initDatasource.split(",");
            if (CommandConstants.indexAvailable(commands, DatasourceConstants.GROUP_NAME_COMMAND_INDEX)) {
                datasource.toPerpetual(commands[DatasourceConstants.GROUP_NAME_COMMAND_INDEX]);
            } else {
                LOGGER.warn("to toPerpetual fail, please input datasource format: -Dpinpoint.replay.init.datasource=toPerpetual,xxxxx");
            }
        }
    }

    protected abstract BaseDatasource createDatasource();

}
