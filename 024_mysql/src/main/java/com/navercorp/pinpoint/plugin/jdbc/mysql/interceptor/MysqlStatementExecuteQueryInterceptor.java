/*
 * Adds MySQL result-set byte counting to the generic statement query interceptor by overriding
 * getBytesSize, which returns the driver's own size for three named result-set classes and 0 for
 * any other.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor;

import com.mysql.jdbc.ResultSetImpl;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor.StatementExecuteQueryInterceptor;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * @see {@link com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor.StatementExecuteQueryInterceptor}
 *
 */
public class MysqlStatementExecuteQueryInterceptor extends StatementExecuteQueryInterceptor
{
    public MysqlStatementExecuteQueryInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    public int getBytesSize(ResultSet resultSet) {
        // Exact class-name equality means a subclass of these classes, or any other driver's
        // result set, skips the cast and reports 0.
        if ("com.mysql.jdbc.JDBC42ResultSet".equals(resultSet.getClass().getName())
                || "com.mysql.jdbc.JDBC4ResultSet".equals(resultSet.getClass().getName())
                || "com.mysql.jdbc.ResultSetImpl".equals(resultSet.getClass().getName()))
        {
            final ResultSetImpl rsi = (ResultSetImpl) resultSet;

            try {
                return rsi.getBytesSize();

            } catch (SQLException ignored) {
            }
        }

        // Reached for unmatched classes and when getBytesSize throws an SQLException, which is
        // swallowed.
        return 0;
    }
}
