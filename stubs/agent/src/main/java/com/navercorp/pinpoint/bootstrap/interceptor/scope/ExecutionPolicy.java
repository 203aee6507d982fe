/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): when a scoped interceptor runs.
 * BOUNDARY: only the outermost call in the scope; INTERNAL: only calls nested in it; ALWAYS: every call.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

public enum ExecutionPolicy {
    ALWAYS,
    BOUNDARY,
    INTERNAL
}
