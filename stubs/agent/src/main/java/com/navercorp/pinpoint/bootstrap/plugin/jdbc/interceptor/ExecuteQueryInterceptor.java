/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records a query run on a prepared statement as a span
 * event: the database's query service type, its hosts as end point, the database id as destination, the SQL the statement
 * keeps (ParsingResultAccessor), the values bound to it (each cut to maxSqlBindValueLength characters), the API and any
 * exception.
 */
package com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.ParsingResult;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.ParsingResultAccessor;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.List;

public class ExecuteQueryInterceptor implements AroundInterceptor {

    private static final int DEFAULT_MAX_SQL_BIND_VALUE_LENGTH = 1024;
    static final AnnotationKey BIND_VALUE = AnnotationKeyFactory.of(9602, "sql.bindvalue");

    private final PLogger logger = PLoggerFactory.getLogger(getClass());
    protected final TraceContext traceContext;
    protected final MethodDescriptor methodDescriptor;
    protected final InterceptorScope interceptorScope;
    protected final int maxSqlBindValueLength;

    public ExecuteQueryInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor, InterceptorScope interceptorScope) {
        this(traceContext, methodDescriptor, DEFAULT_MAX_SQL_BIND_VALUE_LENGTH, interceptorScope);
    }

    public ExecuteQueryInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor, int maxSqlBindValueLength,
                                   InterceptorScope interceptorScope) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
        this.maxSqlBindValueLength = maxSqlBindValueLength;
        this.interceptorScope = interceptorScope;
    }

    @Override
    public void before(Object target, Object[] args) {
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        final SpanEventRecorder recorder = trace.traceBlockBegin();
        try {
            final DatabaseInfo databaseInfo = target instanceof DatabaseInfoAccessor
                    ? ((DatabaseInfoAccessor) target)._$PINPOINT$_getDatabaseInfo() : null;
            if (databaseInfo != null) {
                recorder.recordServiceType(databaseInfo.getExecuteQueryType());
                recorder.recordEndPoint(databaseInfo.getMultipleHost());
                recorder.recordDestinationId(databaseInfo.getDatabaseId());
            } else {
                recorder.recordServiceType(ServiceType.UNDEFINED);
            }
            final ParsingResult parsingResult = getParsingResult(target, args);
            if (parsingResult != null) {
                recorder.recordSqlInfo(parsingResult.getSql());
            }
            final List<?> bindValues = getBindValues(target, args);
            if (bindValues != null && !bindValues.isEmpty()) {
                recorder.recordAttribute(BIND_VALUE, toBindValue(bindValues));
            }
            recorder.recordApi(methodDescriptor);
        } catch (Throwable th) {
            logger.warn("BEFORE. Caused:{}", th.getMessage(), th);
        }
    }

    /** the SQL run: by default the one the statement keeps */
    protected ParsingResult getParsingResult(Object target, Object[] args) {
        return target instanceof ParsingResultAccessor ? ((ParsingResultAccessor) target)._$PINPOINT$_getParsingResult() : null;
    }

    /** the values bound to the statement run; none known (null) by default */
    protected List<?> getBindValues(Object target, Object[] args) {
        return null;
    }

    /** "v1, v2, ...", each value cut to maxSqlBindValueLength characters */
    private String toBindValue(List<?> bindValues) {
        final StringBuilder sb = new StringBuilder();
        for (Object bindValue : bindValues) {
            final String value = String.valueOf(bindValue);
            sb.append(sb.length() > 0 ? ", " : "").append(value.length() > maxSqlBindValueLength ? value.substring(0, maxSqlBindValueLength) : value);
        }
        return sb.toString();
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        try {
            final SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            if (throwable != null) {
                recorder.recordException(throwable);
            }
            recordResult(recorder, result);
        } catch (Throwable th) {
            logger.warn("AFTER. Caused:{}", th.getMessage(), th);
        } finally {
            trace.traceBlockEnd();
        }
    }

    /** records what the result tells; nothing by default */
    protected void recordResult(SpanEventRecorder recorder, Object result) {
    }
}
