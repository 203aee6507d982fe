/*
 * Single-method interface that the Dubbo 2.7 tests export and call remotely.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27;

public interface GreetingService {
    String sayHello(String name);
}
