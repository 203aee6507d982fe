/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the headers of a request as a plug-in reaches them
 * (HTTP headers, RPC attachments), through which a trace goes from one service to the next.
 */
package com.navercorp.pinpoint.bootstrap.plugin;

import java.util.Enumeration;

public interface RequestTrace {

    String getHeader(String name);

    void setHeader(String name, String value);

    Enumeration getHeaderNames();
}
