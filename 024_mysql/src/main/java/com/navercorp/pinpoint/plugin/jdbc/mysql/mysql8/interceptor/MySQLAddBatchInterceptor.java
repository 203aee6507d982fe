/*
 * Before a batch statement executes, this builds one SQL string from the statement's batched
 * arguments, parses it and stores the ParsingResult on the target. ExecuteQueryInterceptor then
 * records the call. Only String arguments count, and each is normalized. Duplicates are skipped
 * using a key that is lower-cased and stripped of whitespace. At most five distinct statements are
 * joined with semicolons. Targets that are not BatchArgsGetter go straight to the parent
 * interceptor.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql8.interceptor;

import com.mysql.cj.Query;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MySQLAddBatchInterceptor extends ExecuteQueryInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public MySQLAddBatchInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope scope) {
        super(traceContext, descriptor, scope);
    }

    public MySQLAddBatchInterceptor(TraceContext traceContext, MethodDescriptor descriptor, int maxSqlBindValueLength
            , InterceptorScope scope) {
        super(traceContext, descriptor, maxSqlBindValueLength, scope);
    }

    @Override
    public void before(Object target, Object[] args) {
        if (target instanceof BatchArgsGetter) {

            // Holds the dedup keys, so its size is the number of distinct statements kept so far.
            final Set batchSqlSet = new HashSet(5);
            Query query = ((BatchArgsGetter) target)._$PINPOINT$_getBatchArgs();

            List<Object> batchArgs = query.getBatchedArgs();

            DefaultSqlParser parser = new DefaultSqlParser();
            StringBuilder buf = new StringBuilder(32);
            for (Object sql : batchArgs) {
                // skip recording the extra sql than 5.
                if (batchSqlSet.size() >= 5) {
                    logger.warn("The number of batche sqls has exceeded 5. The others will no longer be recorded.");
                    break;
                }
                // A prepared statement's batch holds its bindings, not SQL: they add nothing, the
                // statement keeps the SQL it was prepared with.
                if (!(sql instanceof String)) {
                    continue;
                }
                String normalizedSql = parser.normalizedSql((String) sql).getNormalizedSql();
                // "\\s*" removes all whitespace. For example, "SELECT  a" and "select a" both give
                // the key "selecta" and are recorded once.
                String uniqueSqlStr = normalizedSql.toLowerCase().replaceAll("\\s*", "");

                if (!batchSqlSet.contains(uniqueSqlStr)) {
                    batchSqlSet.add(uniqueSqlStr);

                    // A separator is added only when the statement before it lacks its own
                    // trailing semicolon.
                    if (buf.toString().trim().endsWith(";")) {
                        buf.append(normalizedSql);
                    } else {
                        buf.append(";" + normalizedSql);
                    }
                }
            }
            // No String SQL was found, for example in a prepared-statement batch. The parsing
            // result is left unchanged, and the parent runs once before returning.
            if (buf.length() == 0) {
                super.before(target, args);
                return;
            }
            // Drops the leading separator, e.g. "A", "B" gives ";A;B" and then "A;B". If the first
            // SQL is "A;", this gives ";A;B" and then "A;B".
            String batchSql = buf.toString().replaceFirst(";", "");
            // The cast requires the target to also implement DatabaseInfoAccessor; otherwise it
            // throws ClassCastException.
            DatabaseInfo databaseInfo = ((DatabaseInfoAccessor) target)._$PINPOINT$_getDatabaseInfo();

            final ParsingResult parsingResult = traceContext.parseSql(databaseInfo, batchSql);
            if (parsingResult != null && target instanceof ParsingResultAccessor) {
                ((ParsingResultAccessor) target)._$PINPOINT$_setParsingResult(parsingResult);
            } else {
                logger.error("sqlParsing fail. parsingResult is null sql:{}", batchSql);
            }
        }
        // Reached for non-BatchArgsGetter targets and after a batch parse, so each path calls the
        // parent exactly once.
        super.before(target, args);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Only delegates, so the parent handles recording the result and the trace.
        super.after(target, args, result, throwable);
    }
}
