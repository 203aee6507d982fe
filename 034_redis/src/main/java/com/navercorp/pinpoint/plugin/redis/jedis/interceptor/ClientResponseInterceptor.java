/*
 * Records an approximate size for a Jedis reply: once the intercepted call returns, it takes the
 * CommandContext attached to the current invocation of the interceptor scope and sets its result
 * size from the returned value. A CommandContext must already be attached to that invocation
 * before after() runs; otherwise nothing is recorded.
 */
package com.navercorp.pinpoint.plugin.redis.jedis.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.plugin.redis.jedis.CommandContext;

import java.util.List;

public class ClientResponseInterceptor implements AroundInterceptor {
    /**
     * Scope whose current invocation carries the CommandContext attachment that this interceptor
     * fills in.
     */
    private InterceptorScope interceptorScope;

    /**
     * The trace context and method descriptor are accepted but not kept.
     */
    public ClientResponseInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor, InterceptorScope interceptorScope) {
        this.interceptorScope = interceptorScope;
    }

    public void before(Object target, Object[] args) {

    }

    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // A thrown exception or a null reply leaves the result size unset.
        if (throwable == null && result != null) {
            InterceptorScopeInvocation invocation = interceptorScope.getCurrentInvocation();

            Object attachment = getAttachment(invocation);
            
            if (attachment instanceof CommandContext) {
                CommandContext commandContext = (CommandContext) attachment;
                if (result instanceof Long) {
                    // A Long reply counts as a fixed 4, whatever its value.
                    commandContext.setResultSize(4);
                } else if (result instanceof String) {
                    // Counts UTF-16 chars, not encoded bytes.
                    commandContext.setResultSize(((String) result).length());
                } else if (result instanceof byte[]) {
                    commandContext.setResultSize(((byte[]) result).length);
                } else if (result instanceof List) {
                    // Sums String lengths and byte[] lengths, so ["ab", byte[3], 7L] gives 2 + 3 =
                    // 5; elements of any other type add nothing. Result types not handled above
                    // leave the size unset.
                    long size = 0;
                    if (result != null && ((List<Object>) result).size() > 0) {
                        for (Object obj : (List<Object>) result) {
                            if (obj instanceof String) {
                                size += ((String)obj).length(); 
                            } else if (obj instanceof byte[]){
                                size += ((byte[])obj).length; 
                            }
                        }
                    }
                    commandContext.setResultSize(size);
                }
            }
        }
    }

    private Object getAttachment(InterceptorScopeInvocation invocation) {
        // With no invocation in progress this returns null, which fails the CommandContext check
        // in after().
        if (invocation == null) {
            return null;
        }
        return invocation.getAttachment();
    }


}
