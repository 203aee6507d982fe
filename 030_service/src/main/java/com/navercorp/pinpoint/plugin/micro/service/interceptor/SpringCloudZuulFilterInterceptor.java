/*
 * After a Zuul servlet filter runs, reads a shutdown-endpoint header from the response and records
 * that endpoint with the current time in the shared shutdown map. It then finds a ribbon load
 * balancer by the request's remote host, falling back to a service-name response header. If one is
 * found, it reflectively calls updateListOfServers on it so the server list is refreshed. Every
 * failure is caught and logged, so the filter chain is never interrupted.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpringCloudZuulFilterInterceptor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());


    @Override
    public void before(Object target, Object[] args) {

    }

    /**
     *  get the header of micro.service.shutdown.endpoint
     *  and put endpoint into pinpoint shut down map
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
            // The filter's arguments are expected as request first and response second.
            HttpServletResponse servletResponse = (HttpServletResponse) args[1];
            HttpServletRequest servletRequest = (HttpServletRequest) args[0];
            try {
                if (!servletResponse.containsHeader("micro.service.shutdown.endpoint")) {
                    return;
                }
                // The header value is read by reflection on the response's runtime class instead
                // of through the declared interface type.
                Method getHeader = servletResponse.getClass().getMethod("getHeader", String.class);
                if (getHeader == null) {
                    return;
                }
                getHeader.setAccessible(true);

                String endpoint = (String) getHeader.invoke(servletResponse, "micro.service.shutdown.endpoint");
                if (endpoint == null || endpoint.length() <= 0) {
                    return;
                }
                // The size is checked before the put, so the map can reach 1001 entries. Once over
                // the cap, even an endpoint already present no longer gets its timestamp
                // refreshed.
                if (ShutDownContext.shutDownServerMap.size() <= 1000) {
                    ShutDownContext.shutDownServerMap.put(endpoint, System.currentTimeMillis());
                    logger.warn("SpringCloud zuul add endpoint" + endpoint + " to shutdown map success.");
                }
                String serviceName = null;
                String host = servletRequest.getRemoteHost();
                // Looked up first by remote host. serviceName stays null in the log below when the
                // host lookup succeeds.
                WeakReference springCloudLoadBalancerRefer = MicroServiceUtil.springCloudLoadBalancerReferMap.get(host);
                if (springCloudLoadBalancerRefer == null) {
                    serviceName = (String) getHeader.invoke(servletResponse, "micro.service.shutdown.service.name");
                    springCloudLoadBalancerRefer = MicroServiceUtil.springCloudLoadBalancerReferMap.get(serviceName);
                }
                if (springCloudLoadBalancerRefer != null) {
                    // Resolved through the context class loader with no arguments, so the refresh
                    // runs against the load balancer class that the application loaded.
                    Method method = ClassLoadUtils.getMethod(Thread.currentThread().getContextClassLoader(),"com.netflix.loadbalancer.DynamicServerListLoadBalancer","updateListOfServers", new Class[0]);
                    method.setAccessible(true);
                    // The referent may already have been collected, in which case null is passed
                    // as the invocation target.
                    ClassLoadUtils.invokeMethod(method, springCloudLoadBalancerRefer.get(), new Object[0]);
                    logger.warn("updateListOfServers endpoint: " + endpoint + " serviceName: " + serviceName + " host:" + host);
                }
            } catch (Throwable t) {
                // Catches everything, including reflection and class-loading errors, so the
                // filter's own outcome is unaffected.
                logger.warn("spring cloud zuul filter meet throwable ", t);
            }

    }
}
