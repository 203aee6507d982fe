package com.navercorp.pinpoint.plugin.reactive.dubbo3;

/** The test's Dubbo service. */
public interface GreetingService {

    String greet(String name);

    String hello(String name);

    String fail(String name);
}
