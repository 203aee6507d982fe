package com.navercorp.pinpoint.common.replay;

public enum CommandType {
    DATASOURCE_COMMAND,
    PRINT_RECORD_DATA_INFO_COMMAND,
    DUBBO_REPLAY_COMMAND,
    JUNIT_TEST,
    FILTER_COMMAND
}
