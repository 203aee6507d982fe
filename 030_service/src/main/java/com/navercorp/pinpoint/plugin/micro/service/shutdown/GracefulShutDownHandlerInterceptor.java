/*
 * A Spring MVC interceptor that tracks callers and, during shutdown, tags responses so callers can
 * learn that this node is going offline. preHandle records the remote host and the caller IP,
 * taking the IP from a gfs.scg.ip header when one is present. While the node is shut down and the
 * feature is enabled, preHandle also counts the request as in flight, marks it with a request
 * attribute and adds endpoint and service-name headers. afterCompletion undoes the count only for
 * marked requests and drops the remote host once shut down.
 */
package com.navercorp.pinpoint.plugin.micro.service.shutdown;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutdownRemoteAddressCollector;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc.SpringCloudGracefulShutdown;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class GracefulShutDownHandlerInterceptor implements HandlerInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Prefixed with the class name so this marker stays apart from other request attributes.
     */
    private static final String REQUEST_COUNTED_ATTRIBUTE = GracefulShutDownHandlerInterceptor.class.getName() + ".counted";

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response, Object handler) throws Exception {
        ShutdownRemoteAddressCollector.addRemoteAddress(request.getRemoteHost());
        String scgIp = request.getHeader("gfs.scg.ip");
        // A forwarding gateway can name the real caller in this header; otherwise the direct peer
        // address is recorded.
        if (!StringUtils.isEmpty(scgIp)) {
            // 增强spring-cloud request scgool是否在线判断逻辑
            SpringCloudGracefulShutdown.addRemoteIp(scgIp);
        } else {
            SpringCloudGracefulShutdown.addRemoteIp(request.getRemoteAddr());
        }
        // 下线期间在响应头中返回本节点地址和服务名
        if (ShutDownContext.isShutDown() && MicroServiceConfig.isShutdownServerEnable()) {
            // In-flight counter; afterCompletion decrements it for requests counted here.
            ShutDownContext.incrementAndGetRequestCount();
            request.setAttribute(REQUEST_COUNTED_ATTRIBUTE, Boolean.TRUE);
            String endpoint;
            String registerIp = MicroServiceUtil.getSpringCloudServerIp();
            String registerPort = MicroServiceUtil.getSpringCloudServerPort();
            // Falls back to the local socket address and port when the registered Spring Cloud
            // address is not known.
            if (StringUtils.isEmpty(registerIp) || StringUtils.isEmpty(registerPort)) {
                endpoint = request.getLocalAddr() + ':' + request.getLocalPort();
            } else {
                endpoint = registerIp + ':' + registerPort;
            }
            LOGGER.error("[SC] graceful shutdown handler endpoint:" + endpoint);
            response.addHeader("micro.service.shutdown.endpoint", endpoint);
            response.addHeader("micro.service.shutdown.service.name", MicroServiceUtil.getSpringCloudServerName());
            // Records when the latest read-only response went out.
            ShutDownContext.setSpringCloudSendReadOnlyEventTime(System.currentTimeMillis());
        }
        // Always true, so this interceptor never blocks a request, even during shutdown.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request,
                           HttpServletResponse response, Object handler,
                           ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response, Object handler,
                                Exception ex) throws Exception {
        // Decrements only for requests preHandle counted, so the counter stays balanced even if
        // the shutdown state changes between the two calls.
        if (request.getAttribute(REQUEST_COUNTED_ATTRIBUTE) != null) {
            ShutDownContext.decrementAndGetRequestCount();
        }
        if (ShutDownContext.isShutDown()) {
            ShutdownRemoteAddressCollector.removeRemoteAddress(request.getRemoteHost());
        }
    }
}
