/*
 * Before a MySQL statement executes, combines the SQL strings queued in its batch into one
 * statement text for the trace, then hands over to ExecuteQueryInterceptor. Entries are
 * normalized, compared without case or whitespace, and at most five distinct ones are joined with
 * ';'. The result is parsed via the trace context against the target's database info and set as
 * the target's ParsingResult, ahead of super.before.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.ParsingResult;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.ParsingResultAccessor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor.ExecuteQueryInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.util.DefaultSqlParser;
import com.navercorp.pinpoint.common.util.SqlParser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MySQLAddBatchInterceptor extends ExecuteQueryInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public MySQLAddBatchInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope scope) {
        super(traceContext, descriptor, scope);
    }

    /**
     * Variant that also forwards a maximum bind-value length to the superclass.
     */
    public MySQLAddBatchInterceptor(TraceContext traceContext, MethodDescriptor descriptor, int maxSqlBindValueLength, InterceptorScope scope) {
        super(traceContext, descriptor, maxSqlBindValueLength, scope);
    }

    @Override
    public void before(Object target, Object[] args) {

        // join up to 5 distinct normalized batch sqls into one ';'-separated sql
        if (target instanceof BatchArgsGetter) {
            // Upper bound on distinct statements kept in the combined SQL.
            final int batch_max_num = 5;
            Set<String> batchSqlSet = new HashSet<String>(batch_max_num);

            List<Object> batchArgs = ((BatchArgsGetter)target)._$PINPOINT$_getBatchArgs();
            SqlParser parser = new DefaultSqlParser();
            StringBuilder buf = new StringBuilder(32);
            Iterator batchArgsIt = batchArgs.iterator();
            while (batchArgsIt.hasNext()) {
                final Object batchArgObj = batchArgsIt.next();
                // Runs before the next element is examined, so with five distinct statements
                // already held, one more element of any kind triggers the warning and stops
                // collection.
                if (batchSqlSet.size() >= batch_max_num) {
                    logger.warn("The number of batche sqls has exceeded 5. The others will no longer be recorded.");
                    break;
                }
                // A prepared statement's batch holds its bindings, not SQL: they add nothing, the
                // statement keeps the SQL it was prepared with.
                if (!(batchArgObj instanceof String)) {
                    continue;
                }
                final String normalizedSql = parser.normalizedSql((String) batchArgObj).getNormalizedSql();
                // Key used only for dedup: "Insert INTO t VALUES (?)" and "insert into t
                // values(?)" both give "insertintotvalues(?)".
                final String uniqueSqlStr = normalizedSql.toLowerCase().replaceAll("\\s*", "");
                if (!batchSqlSet.contains(uniqueSqlStr)) {
                    batchSqlSet.add(uniqueSqlStr);
                    // An entry following one that already ends in ';' is appended as is; others get
                    // a leading ';' separator.
                    if (buf.length() > 0 && buf.toString().trim().endsWith(";")) {
                        buf.append(normalizedSql);
                    } else {
                        buf.append(";" + normalizedSql);
                    }
                }
            }
            // Nothing collected, for example an empty batch or only bindings: the superclass runs
            // and the parsing result is left unchanged.
            if (buf.length() == 0) {
                super.before(target, args);
                return;
            }
            // Strips the leading separator: entries "a;" and "b" build ";a;b", giving "a;b" with
            // no doubled ';'.
            String batchSql = buf.toString().replaceFirst(";", "");
            DatabaseInfo databaseInfo = ((DatabaseInfoAccessor) target)._$PINPOINT$_getDatabaseInfo();
            final ParsingResult parsingResult = traceContext.parseSql(databaseInfo, batchSql);
            // If parsing yields null or the target cannot hold a ParsingResult, the error is
            // logged and execution tracing still proceeds via super.before.
            if (parsingResult != null && target instanceof ParsingResultAccessor) {
                ((ParsingResultAccessor)target)._$PINPOINT$_setParsingResult(parsingResult);
            } else {
                logger.error("sqlParsing fail. parsingResult is null sql:{}", batchSql);
            }
        }
        super.before(target, args);
    }

    /**
     * Passes straight through to the superclass.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        super.after(target, args, result, throwable);
    }
}
