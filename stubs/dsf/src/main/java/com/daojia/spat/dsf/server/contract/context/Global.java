/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * Process-wide server settings: the name of the service this process serves.
 */
package com.daojia.spat.dsf.server.contract.context;

public final class Global {

    private static final Global SINGLETON = new Global();

    private volatile String serviceName;

    private Global() {
    }

    public static Global getSingleton() {
        return SINGLETON;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
