/*
 * The service contract the Dubbo tests export and call.
 */
package com.navercorp.pinpoint.plugin.dubbo;

public interface Greeter {
    String greet(String name, int times);
}
