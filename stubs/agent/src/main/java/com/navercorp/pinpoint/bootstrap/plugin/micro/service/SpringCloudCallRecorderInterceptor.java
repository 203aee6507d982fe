/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records the outcome of each Spring Cloud (Ribbon) call for
 * the outlier statistics (ServiceQuality, rpc type "25"), as the real agent does from its traces. Woven on
 * LoadBalancerContext.noteRequestCompletion(ServerStats, response, Throwable, duration, RetryHandler), which Ribbon and Spring
 * Cloud call after each request to a server; a call that ended with an exception counts as an error.
 */
package com.navercorp.pinpoint.bootstrap.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.ServiceQuality;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SpringCloudCallRecorderInterceptor implements AroundInterceptor {

    private static final Logger LOGGER = Logger.getLogger(SpringCloudCallRecorderInterceptor.class.getName());

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (args[0] == null) {
            return;
        }
        try {
            Object server = args[0].getClass().getMethod("getServer").invoke(args[0]);
            String endpoint = server.getClass().getMethod("getHost").invoke(server) + ":" + server.getClass().getMethod("getPort").invoke(server);
            ServiceQuality.record(endpoint, "25", null, args[2] == null ? "success" : "error");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "cannot record the call of " + args[0], e);
        }
    }
}
