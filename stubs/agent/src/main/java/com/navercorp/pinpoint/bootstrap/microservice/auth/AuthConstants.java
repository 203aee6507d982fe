/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the service-auth rules in force for Dubbo providers
 * (setting profiler.micro.service.auth.dubbo.rule) and Spring MVC providers (profiler.micro.service.auth.sc.rule).
 */
package com.navercorp.pinpoint.bootstrap.microservice.auth;

public final class AuthConstants {

    public static final ApplicationRule dubboApplicationRule = new ApplicationRule("profiler.micro.service.auth.dubbo.rule");
    public static final ApplicationRule scApplicationRule = new ApplicationRule("profiler.micro.service.auth.sc.rule");

    private AuthConstants() {
    }
}
