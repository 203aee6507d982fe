/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * Per-thread state of the client: the current invocation, and the attachments the next call sends.
 */
package com.daojia.spat.dsf.client;

import com.daojia.spat.dsf.extension.client.entity.Invocation;

import java.util.HashMap;
import java.util.Map;

public final class RpcContext {

    private static final ThreadLocal<Invocation> INVOCATION = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> ATTACHMENTS = ThreadLocal.withInitial(HashMap::new);

    private RpcContext() {
    }

    /** the invocation last made on this thread, or null */
    public static Invocation getInvocationContext() {
        return INVOCATION.get();
    }

    static void setInvocationContext(Invocation invocation) {
        INVOCATION.set(invocation);
    }

    /** adds an attachment to the next call made on this thread */
    public static void putAttachment(String key, String value) {
        ATTACHMENTS.get().put(key, value);
    }

    /** the attachments gathered for the next call; the next call starts with none */
    static Map<String, Object> takeAttachments() {
        Map<String, Object> attachments = ATTACHMENTS.get();
        ATTACHMENTS.remove();
        return attachments;
    }
}
