/*
 * Shared builders for this package's Dubbo 2.7 tests. export() creates and exports a
 * GreetingService provider registered in the given in-process ZooKeeper, and reference() prepares
 * a consumer of it. Every call builds a fresh ApplicationConfig named greeting with QoS off.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27;

import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;

/** Dubbo 2.7 providers and a remote consumer of GreetingService on an in-process ZooKeeper, for the tests of this package. */
final class Providers {

    private Providers() {
    }

    static ApplicationConfig application() {
        ApplicationConfig application = new ApplicationConfig("greeting");
        application.setQosEnable(false);
        return application;
    }

    /**
     * Each provider gets its own port from DubboOfflineCheck.freePort() and binds to loopback, so
     * several can be exported side by side. The service is already exported when returned.
     */
    static ServiceConfig<GreetingService> export(TestingServer zookeeper, GreetingService ref) throws Exception {
        ServiceConfig<GreetingService> service = new ServiceConfig<GreetingService>();
        service.setApplication(application());
        service.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", DubboOfflineCheck.freePort());
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(GreetingService.class);
        service.setRef(ref);
        service.export();
        return service;
    }

    /**
     * Remote scope and zero retries send each call to one registered provider and let it fail
     * once. get() is left to the caller, so settings such as setCheck can still be changed first.
     */
    static ReferenceConfig<GreetingService> reference(TestingServer zookeeper) {
        ReferenceConfig<GreetingService> reference = new ReferenceConfig<GreetingService>();
        reference.setApplication(application());
        reference.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        reference.setInterface(GreetingService.class);
        reference.setScope("remote");
        reference.setRetries(0);
        return reference;
    }
}
