/*
 * Constants: the system property key for the initial datasource, plus the task and group-name
 * positions.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

public interface DatasourceConstants {
    String INIT_DATASOURCE_SYSTEM_PROPERTIE_NAME = "pinpoint.replay.init.datasource";


    int TASK_COMMAND_INDEX = 0;
    int GROUP_NAME_COMMAND_INDEX = 1;
}
