/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a thread's passage through an InterceptorScope: a depth and an
 * attachment that lives while the depth is above zero.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

public interface InterceptorScopeInvocation {

    String getName();

    /** enters one level; true when an interceptor of this policy runs at this level */
    boolean tryEnter(ExecutionPolicy policy);

    /** true when an interceptor of this policy ran at the current level */
    boolean canLeave(ExecutionPolicy policy);

    void leave(ExecutionPolicy policy);

    Object setAttachment(Object attachment);

    Object getAttachment();

    Object getOrCreateAttachment(AttachmentFactory factory);
}
