/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a SQL text as parsed for recording: the text with its
 * literals replaced by '?', and the literals.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.common.util.DefaultSqlParser;
import com.navercorp.pinpoint.common.util.NormalizedSql;

public class ParsingResult {

    private final String originalSql;
    private final String sql;
    private final String output;

    public ParsingResult(String originalSql) {
        NormalizedSql normalized = new DefaultSqlParser().normalizedSql(originalSql);
        this.originalSql = originalSql;
        this.sql = normalized.getNormalizedSql();
        this.output = normalized.getParseParameter();
    }

    public String getOriginalSql() {
        return originalSql;
    }

    /** the SQL with '?' for each literal */
    public String getSql() {
        return sql;
    }

    /** the literals, joined by ',' */
    public String getOutput() {
        return output;
    }
}
