/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): reads a datasource-switch command into a
 * DatasourceInfo it can serve.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

public interface DatasourceInfoSupplier {

    boolean include(DatasourceInfo datasourceInfo);

    /** null when this supplier does not take the command */
    DatasourceInfo create(String command, String info);
}
