/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an ExecuteQueryInterceptor where a subclass may name
 * the statement run from the call's arguments (getTxType), e.g. a stored procedure name.
 */
package com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.ParsingResult;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;

public class PreparedStatementExecuteQueryInterceptor extends ExecuteQueryInterceptor {

    public PreparedStatementExecuteQueryInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor,
                                                    InterceptorScope interceptorScope) {
        super(traceContext, methodDescriptor, interceptorScope);
    }

    public PreparedStatementExecuteQueryInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor,
                                                    int maxSqlBindValueLength, InterceptorScope interceptorScope) {
        super(traceContext, methodDescriptor, maxSqlBindValueLength, interceptorScope);
    }

    /** the statement run, taken from the arguments; null (the default) uses the SQL the statement keeps */
    protected String getTxType(Object[] args) {
        return null;
    }

    @Override
    protected ParsingResult getParsingResult(Object target, Object[] args) {
        final String statement = getTxType(args);
        return statement != null ? new ParsingResult(statement) : super.getParsingResult(target, args);
    }
}
