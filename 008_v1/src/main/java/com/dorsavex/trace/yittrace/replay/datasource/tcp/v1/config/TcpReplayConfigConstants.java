/*
 * Holds the property keys and default values for two TCP links of the replay agent: the remote
 * datasource connection and the report sender, whose keys sit under yittrace.replay.report.tcp.
 * The report factory reads the REPORT_* keys. For the IP and the timeout it falls back to the
 * datasource defaults, and it uses the shared placeholder helper to expand ${...} tokens in the
 * configured IP.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.config;

import com.navercorp.pinpoint.bootstrap.util.spring.PropertyPlaceholderHelper;
import com.navercorp.pinpoint.yittrace.record.result.ReadingLevel;

public interface TcpReplayConfigConstants {

    String TCP_DATA_SENDER_THREAD_NAME = "Tcp-Replay-Datasource";

    /**
     * 从配置中读取时，属性文件key携带"remote."前缀
     */
    String ENABLE = "yittrace.replay.remote.datasource.tcp.enable";

    String TCP_IP = "yittrace.replay.remote.datasource.tcp.ip";

    String TCP_PORT = "yittrace.replay.remote.datasource.tcp.port";

    String TCP_TIMEOUT = "yittrace.replay.remote.datasource.tcp.timeout";

    ReadingLevel DATASOURCE_READING_LEVEL = ReadingLevel.ALL_BODY_BASE_CAST;
    boolean DEFAULT_ENABLE = true;
    String DEFAULT_TCP_IP= "127.0.0.1";
    int DEFAULT_TCP_PORT = 9170;
    /**
     * Also the fallback for the report timeout, which the factory passes to setTimeoutMillis, so
     * the value is in milliseconds.
     */
    int DEFAULT_TCP_TIMEOUT = 60000;
    int BOSS_COUNT = 1;
    int WORKER_COUNT = 1;
    String REAL_TIME_MAX_RANGE = "yittrace.replay.remote.datasource.tcp.realTimeMaxRange";
    /**
     * 实时任务最大查询范围默认值,默认48小时
     */
    int DEFAULT_REAL_TIME_MAX_RANGE = 172800000;

    String TCP_REPLAY_REPORT_SENDER_THREAD_NAME = "Tcp-Replay-Report-Sender";

    /**
     * 默认关闭
     */
    String REPORT_TCP_ENABLE = "yittrace.replay.report.tcp.enable";

    String REPORT_TCP_IP = "yittrace.replay.report.tcp.ip";

    String REPORT_TCP_PORT = "yittrace.replay.report.tcp.port";

    String REPORT_TCP_TIMEOUT = "yittrace.replay.report.tcp.timeout";

    String REPORT_TCP_BOSS_COUNT = "yittrace.replay.report.tcp.boss.count";

    String REPORT_TCP_WORKER_COUNT = "yittrace.replay.report.tcp.worker.count";

    boolean DEFAULT_REPORT_TCP_ENABLE = false;

    int DEFAULT_REPORT_TCP_PORT = 9171;

    int DEFAULT_REPORT_TCP_BOSS_COUNT = 1;

    int DEFAULT_REPORT_TCP_WORKER_COUNT = 2;

    /**
     * One instance shared by every user of this interface; it expands ${name} tokens through a
     * resolver supplied on each call.
     */
    PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER = new PropertyPlaceholderHelper("${", "}");



}
