/*
 * Defines the H2 file naming, the JDBC URL format and all SQL for the single PERPETUAL_DATA table,
 * plus the Query definitions run against it. TABLE_FILED_LIST is the shared column order. The
 * serializer binds parameters 1 to 11 in that order, and the deserializer reads column 1 as ID and
 * the remaining columns after it.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.config;

import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.HashKeyQueryArg;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.Query;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.QueryArg;

public interface H2TableConstants {

    /**
     * h2 jdbc driver class
     */
    String DB_DRIVER = "org.h2.Driver";

    /**
     * format使用<br/>
     *  数据库文件具体路径
     */
    String PINPOINT_REPLAY_DB_CONNECTION_FORMAT = "jdbc:h2:file:/%s";

    /**
     * db user and password
     */
    String DEFAULT_DB_USER = "";
    String DEFAULT_DB_PASSWORD ="";

    /**
     * db目录
     */
    String PINPOINT_H2_DB_DIR_PATH = "pinpoint/h2/db";

    /**
     * 后缀名
     */
    String H2_DB_FILE_SUFFIX = ".mv.db";
    /**
     * With name "my-db" this gives "my-db.mv.db", the suffix that getDbName later strips.
     */
    String PINPOINT_H2_DB_FILE_FORMAT = "%s" + H2_DB_FILE_SUFFIX;
    String PINPOINT_H2_DB_TRACE_FILE_FORMAT = "%s.trace.db";

    // ---------------------- T A B L E ----------------

    String TABLE_NAME = "PERPETUAL_DATA";

    /**
     * The name is compared as uppercase text, which matches how H2 stores unquoted identifiers
     * such as PERPETUAL_DATA. A row comes back only when the table exists.
     */
    String TABLE_CHECK_SELECT_FORMAT = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE " +
            "TABLE_NAME ='%s'";
    String TABLE_CHECK_SELECT_SQL = String.format(TABLE_CHECK_SELECT_FORMAT, TABLE_NAME);

    /**
     * DATA holds at most 10485760 bytes (10 x 1024 x 1024) and APP_NAME at most 24 characters; H2
     * rejects longer values on insert.
     */
    String TABLE_CREATE_FORMAT = "CREATE TABLE %s(" +
                                "  ID IDENTITY PRIMARY KEY," +
                                "  TXID VARCHAR(64) NOT NULL," +
                                "  SPAN_ID LONG NOT NULL," +
                                "  EVENT_ID INT NOT NULL," +
                                "  TYPE INT4 NOT NULL," +
                                "  DATA_TYPE INT8 NOT NULL," +
                                "  APP_NAME VARCHAR(24) NOT NULL," +
                                "  META_HASH_CODE INT NOT NULL," +
                                "  HASH_KEY_BYTES BINARY(20) NOT NULL," +
                                "  STATUS INT4 NOT NULL," +
                                "  CODEC_TYPE INT4 NOT NULL," +
                                "  DATA BINARY(10485760) NOT NULL);";

    /**
     * Makes the (TXID, SPAN_ID, EVENT_ID) triple unique, so inserting a duplicate triple fails.
     */
    String TXID_SPANID_EVENTID_INDEX_CREATE_FORMAT = "CREATE UNIQUE INDEX TXID_SPANID_EVENTID_INDEX ON %s(TXID, SPAN_ID, EVENT_ID);";
    String APP_NAME_TYPE_INDEX_CREATE_FORMAT = "CREATE INDEX APP_NAME_TXID_SPAN_ID_INDEX ON %s(APP_NAME, TXID, SPAN_ID);";
    String META_HASH_CODE_STATUS_INDEX_CREATE_FORMAT = "CREATE INDEX META_HASH_CODE_STATUS_INDEX ON %s(META_HASH_CODE, STATUS, HASH_KEY_BYTES);";

    /**
     * Joins the CREATE TABLE statement and the three CREATE INDEX statements, each ending in a
     * semicolon, into one string.
     */
    String TABLE_CREATE_SQL = String.format(TABLE_CREATE_FORMAT, TABLE_NAME) +
            String.format(TXID_SPANID_EVENTID_INDEX_CREATE_FORMAT, TABLE_NAME) +
            String.format(APP_NAME_TYPE_INDEX_CREATE_FORMAT, TABLE_NAME) +
            String.format(META_HASH_CODE_STATUS_INDEX_CREATE_FORMAT, TABLE_NAME);

    /**
     * field list used by insert and select sql
     */
    String TABLE_FILED_LIST = "TXID, " +
            "SPAN_ID, " +
            "EVENT_ID, " +
            "TYPE, " +
            "DATA_TYPE, " +
            "APP_NAME," +
            " META_HASH_CODE, " +
            "HASH_KEY_BYTES, " +
            "STATUS, " +
            "CODEC_TYPE, " +
            "DATA";
    String TABLE_INSERT_SQL = String.format("INSERT INTO PERPETUAL_DATA(%s) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
            TABLE_FILED_LIST);

    /**
     * select sql
     */
    String TABLE_SELECT_SQL = String.format("SELECT ID,%s FROM PERPETUAL_DATA", TABLE_FILED_LIST);

    /**
     * Filters on the first two columns of the unique TXID_SPANID_EVENTID_INDEX;
     * TX_ID_SPAN_ID_EVENT_ID_QUERY below uses all three.
     */
    Query TX_ID_SPAN_ID_QUERY = new Query()
            .addWhere("TXID", QueryArg.STRING_QUERY_ARG)
            .addWhere("SPAN_ID", QueryArg.LONG_QUERY_ARG);

    Query TX_ID_SPAN_ID_EVENT_ID_QUERY = new Query()
            .addWhere("TXID", QueryArg.STRING_QUERY_ARG)
            .addWhere("SPAN_ID", QueryArg.LONG_QUERY_ARG)
            .addWhere("EVENT_ID", QueryArg.INTEGER_QUERY_ARG);

    /**
     * Its three columns are the columns of META_HASH_CODE_STATUS_INDEX, in the same order. The
     * hash key argument goes through HashKeyQueryArg rather than a plain value type.
     */
    Query META_HASH_STATUS_QUERY = new Query()
            .addWhere("META_HASH_CODE", QueryArg.INTEGER_QUERY_ARG)
            .addWhere("STATUS", QueryArg.BYTE_QUERY_ARG)
            .addWhere("HASH_KEY_BYTES", HashKeyQueryArg.getINSTANCE());

    /**
     * The filter column and both sort columns match APP_NAME_TXID_SPAN_ID_INDEX, in the same
     * order.
     */
    Query APP_NAME_QUERY = new Query()
            .addWhere("APP_NAME", QueryArg.STRING_QUERY_ARG)
            .addOrderBy("TXID")
            .addOrderBy("SPAN_ID");
}
