/*
 * When a woven connection returns a woven statement, copies the connection's DatabaseInfo onto the
 * statement. When the first argument is the SQL text, it also stores the parsed SQL on the
 * statement. MySqlPlugin puts this interceptor on createStatement and the prepare-statement
 * methods.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.ParsingResultAccessor;

/**
 * After a connection makes a statement, gives the statement the connection's DatabaseInfo, and a prepared statement
 * the SQL it was prepared with.
 */
public class StatementCreateInterceptor implements AroundInterceptor {

    /**
     * Used only to parse the SQL of prepared statements.
     */
    private final TraceContext traceContext;

    public StatementCreateInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Both the connection and the statement must be woven; a failed call with a null result is
        // skipped here too.
        if (!(target instanceof DatabaseInfoAccessor) || !(result instanceof DatabaseInfoAccessor)) {
            return;
        }
        DatabaseInfo databaseInfo = ((DatabaseInfoAccessor) target)._$PINPOINT$_getDatabaseInfo();
        ((DatabaseInfoAccessor) result)._$PINPOINT$_setDatabaseInfo(databaseInfo);
        // createStatement() has no arguments, so only the prepare calls, whose first argument is
        // the SQL text, get a parsing result.
        if (args.length > 0 && args[0] instanceof String && result instanceof ParsingResultAccessor) {
            ((ParsingResultAccessor) result)._$PINPOINT$_setParsingResult(traceContext.parseSql(databaseInfo, (String) args[0]));
        }
    }
}
