/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a named InterceptorScope with one
 * invocation (depth + attachment) per thread. Entering always goes one level deeper; the policy decides whether
 * the interceptor runs at that level.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.interceptor.scope.AttachmentFactory;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefaultInterceptorScope implements InterceptorScope {

    private static final Map<String, DefaultInterceptorScope> SCOPES = new ConcurrentHashMap<>();

    private final String name;
    private final ThreadLocal<Invocation> invocation;

    private DefaultInterceptorScope(String name) {
        this.name = name;
        this.invocation = ThreadLocal.withInitial(Invocation::new);
    }

    public static DefaultInterceptorScope get(String name) {
        return SCOPES.computeIfAbsent(name, DefaultInterceptorScope::new);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InterceptorScopeInvocation getCurrentInvocation() {
        return invocation.get();
    }

    private final class Invocation implements InterceptorScopeInvocation {
        private int depth;
        private Object attachment;

        @Override
        public String getName() {
            return name;
        }

        private boolean runs(ExecutionPolicy policy, int level) {
            switch (policy) {
                case ALWAYS:
                    return true;
                case BOUNDARY:
                    return level == 1;
                default:
                    return level > 1;
            }
        }

        @Override
        public boolean tryEnter(ExecutionPolicy policy) {
            return runs(policy, ++depth);
        }

        @Override
        public boolean canLeave(ExecutionPolicy policy) {
            return depth > 0 && runs(policy, depth);
        }

        @Override
        public void leave(ExecutionPolicy policy) {
            if (depth > 0 && --depth == 0) {
                attachment = null;
            }
        }

        @Override
        public Object setAttachment(Object attachment) {
            Object old = this.attachment;
            this.attachment = attachment;
            return old;
        }

        @Override
        public Object getAttachment() {
            return attachment;
        }

        @Override
        public Object getOrCreateAttachment(AttachmentFactory factory) {
            if (attachment == null) {
                attachment = factory.createAttachment();
            }
            return attachment;
        }
    }
}
