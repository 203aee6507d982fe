/*
 * Traces VoltDB stored-procedure calls by reusing the JDBC prepared-statement execute-query
 * interceptor. Only how the transaction type is found changes: it is the procedure name taken from
 * the callProcedure arguments.
 */
package com.navercorp.pinpoint.plugin.voltdb.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethod;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethods;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.interceptor.PreparedStatementExecuteQueryInterceptor;

@TargetMethods({
        @TargetMethod(name = "callProcedure", paramTypes = {"java.lang.String", "java.lang.Object[]"}),
        @TargetMethod(name = "callProcedure", paramTypes = {"org.voltdb.client.ProcedureCallback", "java.lang.String", "java.lang.Object[]"})
})
public class VoltdbCallProcedureInterceptor extends PreparedStatementExecuteQueryInterceptor {
    public VoltdbCallProcedureInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope scope) {
        super(traceContext, descriptor, scope);
    }

    // VoltdbPlugin supplies one extra argument, 10, so this is the constructor used, and it
    // carries the bind-value length limit.
    public VoltdbCallProcedureInterceptor(TraceContext traceContext, MethodDescriptor descriptor, int maxSqlBindValueLength, InterceptorScope scope) {
        super(traceContext, descriptor, maxSqlBindValueLength, scope);
    }

    @Override
    protected String getTxType(Object[] args) {
        // The Object[] parameters count as one argument, so args has length 2 or 3; for
        // callProcedure(callback, "Insert", params) the length is 3 and the name is args[1].
        int procedureNameIndex = args.length == 2 ? 0 : 1;
        return (String)args[procedureNameIndex];
    }

}
