/*
 * Holds integer type codes and string tokens: data record kinds (trace spans, statistics,
 * transaction profiles, metadata), RPC call categories, and text delimiters. Record-kind codes and
 * RPC codes are separate numbering spaces, so a number such as 0 or 13 appears in both. Within
 * each space every value is distinct.
 */
package com.navercorp.pinpoint.common.arms.constants;

public final class ArmsConstants {

    public static final String ROOT_RPC_ID = "0";

    /**
     * traceSpan
     */
    public static final int TRACE_SPAN = 0;
    /**
     * The v3 variants take their own codes, 6 and 9, apart from the base span code 0, so both
     * formats stay distinguishable by number.
     */
    public static final int TRACE_SPAN_V3 = 6;
    public static final int TRACE_METRIC_V3 = 9;

    /**
     * traceSpanStat
     */
    public static final int STAT_TRACE_SPAN = 1;
    public static final int STAT_TRACE_JVM = 2;
    public static final int STAT_TRACE_METRICS = 3;
    public static final int STAT_TRACE_SPAN_AHAS = 21;
    public static final int STAT_TRACE_METRICS_AHAS = 22;

    /**
     * Event batches use code 24, clear of the 21 and 22 statistics values above.
     */
    public static final int EVENT_BATCH = 24;

    /**
     * traceTransaction
     */
    public static final int TRACE_TPROF = 4;
    public static final int TRACE_TPROF_STAT = 5;
    public static final int TRACE_TPROF_V3 = 7;

    /**
     * metaData
     */
    public static final int METADATA_TYPE_API = 10;
    /**
     * Metadata kinds occupy the block 10 through 13.
     */
    public static final int METADATA_TYPE_SQL = 11;
    public static final int METADATA_TYPE_STR = 12;
    public static final int METADATA_AGENT_INFO = 13;

    /**
     * 埋点
     */
    public static final int PV_SCENARIO_SPAN = 14;

    /**
     * 埋点
     */
    public static final int QUANTILE_INFO_BATCH = 16;

    /**
     * 数据分隔符
     */
    public static final String SEPARATOR = "|";
    /**
     * RpcType分类
     */
    public static final int RPC_TYPE_HTTP_INCOME = 0;
    /**
     * RPC codes are grouped by range: 60s for databases, 70s for caches, and lower codes for HTTP
     * and RPC frameworks.
     */
    public static final int RPC_TYPE_LOCAL_CALL = 40;
    // 数据库调用类型
    public static final int RPC_TYPE_MYSQL_CALL = 60;
    public static final int RPC_TYPE_MYBATIS_CALL = 61;
    public static final int RPC_TYPE_ORACLE_CALL = 62;
    public static final int RPC_TYPE_POSTGRES_CALL = 63;
    public static final int RPC_TYPE_MONGODB = 64;
    public static final int RPC_TYPE_PPAS_CALL = 65;
    public static final int RPC_TYPE_SQLSERVER_CALL = 66;
    public static final int RPC_TYPE_MARIADB_CALL = 67;
    public static final int RPC_TYPE_DMDB_CALL = 68;
    // Cache
    public static final int RPC_TYPE_REDIS_CALL = 70;
    public static final int RPC_TYPE_MEMCACHED_CALL = 71;
    public static final int RPC_TYPE_HTTP_CLIENT_CALL = 25;

    /**
     * Framework codes come in provider and consumer pairs, such as Dubbo 8 and 7 or HSF 2 and 1.
     */
    public static final int RPC_TYPE_DUBBO_PROVIDER = 8;
    public static final int RPC_TYPE_DUBBO_CONSUMER = 7;
    public static final int RPC_TYPE_HSF_PROVIDER = 2;
    public static final int RPC_TYPE_HSF_CONSUMER = 1;
    public static final int RPC_TYPE_THRIFT_PROVIDER = 16;
    public static final int RPC_TYPE_THRIFT_CONSUMER = 17;
    public static final int RPC_TYPE_GRPC_PROVIDER = 9;
    public static final int RPC_TYPE_GRPC_CONSUMER = 10;
    /**
     * 消息埋点 sender
     */
    public static final int RPC_TYPE_METAQ_SEND = 0x0D;
    /**
     * 消息埋点 receiver
     */
    public static final int RPC_TYPE_METAQ_RECV = 0xFC;

    /**
     * 埋点Payload
     */
    public static final int RPC_TYPE_USER_METHOD = 0x62;

    /**
     * Sentinel of -1, outside every non-negative code defined here.
     */
    public static final int NULL = -1;
    public static final String BLANK = "";
    public static final String COMMA = ",";
    public static final String KV_SEPARATOR2 = "=";
    /**
     * Single-character string delimiters for building or splitting flat text.
     */
    public static final String ENTRY_SEPARATOR = "#";
    public static final String ENTRY_AND = "&";

    /**
     * Lowercase string values naming the two send types.
     */
    public static final String ARMS_AGENT_SEND_TYPE_SERVER = "server";
    public static final String ARMS_AGENT_SEND_TYPE_LOCAL = "local";

    public static final String VERSION_V3 = "v3";
}
