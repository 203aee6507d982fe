/*
 * Single-method remote interface that the Dubbo 2.6 tests export.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo26;

public interface GreetingService {
    String sayHello(String name);
}
