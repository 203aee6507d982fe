/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a named depth counter kept on a trace.
 */
package com.navercorp.pinpoint.bootstrap.context.scope;

public interface TraceScope {

    String getName();

    /** enters one level; true when this is the outermost level */
    boolean tryEnter();

    /** true while there is an entered level to leave */
    boolean canLeave();

    void leave();

    boolean isActive();
}
