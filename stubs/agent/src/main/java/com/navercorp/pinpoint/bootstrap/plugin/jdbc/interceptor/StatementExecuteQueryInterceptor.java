/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records Statement.execute*(String sql, ...) as a span
 * event like ExecuteQueryInterceptor, with the SQL from the first argument, and the size of a returned ResultSet when
 * getBytesSize knows it.
 */
package com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.ParsingResult;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyFactory;

import java.sql.ResultSet;

public class StatementExecuteQueryInterceptor extends ExecuteQueryInterceptor {

    static final AnnotationKey RESULT_BYTES = AnnotationKeyFactory.of(9601, "sql.result.bytes");

    public StatementExecuteQueryInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        super(traceContext, methodDescriptor, null);
    }

    @Override
    protected ParsingResult getParsingResult(Object target, Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof String) {
            return new ParsingResult((String) args[0]);
        }
        return null;
    }

    @Override
    protected void recordResult(SpanEventRecorder recorder, Object result) {
        if (result instanceof ResultSet) {
            final int bytes = getBytesSize((ResultSet) result);
            if (bytes > 0) {
                recorder.recordAttribute(RESULT_BYTES, bytes);
            }
        }
    }

    /** the size in bytes of the result, 0 when not known */
    public int getBytesSize(ResultSet resultSet) {
        return 0;
    }
}
