/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an ExecuteQueryInterceptor where a subclass may name
 * the statement run from the call's arguments (getTxType), e.g. a stored procedure name; the arguments after that name
 * are then its bind values (an array among them gives its elements).
 */
package com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.ParsingResult;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    @Override
    protected List<?> getBindValues(Object target, Object[] args) {
        final String statement = getTxType(args);
        if (statement == null) {
            return super.getBindValues(target, args);
        }
        final List<Object> bindValues = new ArrayList<>();
        boolean named = false;
        for (Object arg : args) {
            if (!named) {
                named = statement.equals(arg);
            } else if (arg instanceof Object[]) {
                bindValues.addAll(Arrays.asList((Object[]) arg));
            } else {
                bindValues.add(arg);
            }
        }
        return bindValues;
    }
}
