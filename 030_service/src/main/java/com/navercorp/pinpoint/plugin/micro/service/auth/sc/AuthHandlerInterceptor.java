/*
 * Spring MVC interceptor that enforces the servlet application rule on incoming HTTP requests
 * before the handler runs. preHandle reads the caller's app id from a request header and checks it
 * against both the raw request URI and the matched mapping pattern. A request that fails is given
 * status 403 and stopped by returning false. A request without the header is let through only when
 * the failure policy is "allow". The postHandle and afterCompletion hooks do nothing.
 */
package com.navercorp.pinpoint.plugin.micro.service.auth.sc;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.auth.AuthConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class AuthHandlerInterceptor implements HandlerInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (DegradeCenter.degradeAuth()) {
            return true;
        }
        if (!MicroServiceConfig.isAuthEnable()) {
            return true;
        }
        if (!AuthConstants.scApplicationRule.isEnable()) {
            return true;
        }
        // This value is returned after the try block, which is reached from the missing-header
        // branch or when a throwable is caught. Only the missing-header branch sets it to false.
        boolean authResult = true;
        try {
            StringBuffer result = new StringBuffer("[ServiceAuth]");
            if (request.getHeader("__micro.service.app.id__") != null) {
                String appId = request.getHeader("__micro.service.app.id__");
                String path = request.getRequestURI();
                // Spring stores the matched handler mapping pattern under this attribute. When no
                // pattern was recorded it becomes an empty string, so couldPass never receives
                // null here.
                String bestPattern = (String) request.getAttribute("org.springframework.web.servlet.HandlerMapping.bestMatchingPattern");
                if (bestPattern == null) {
                    bestPattern = "";
                }

                result.append(" appId: ").append(appId);
                result.append(" path: ").append(path);

                // Both the literal path and the pattern must pass. A request to /orders/42 mapped
                // by /orders/{id} is checked as both /orders/42 and /orders/{id}, and a refusal
                // from either one forbids it.
                if (AuthConstants.scApplicationRule.couldPass(appId, path) &&
                        AuthConstants.scApplicationRule.couldPass(appId, bestPattern)) {
                    result.append(" Success");
                    LOGGER.info(result.toString());
                    return true;
                }
                result.append(" Forbidden");
                LOGGER.warn(result.toString());
                setErrorResponse(response);
                return false;
            } else {
                result.append(" No AppId");
                LOGGER.info(result.toString());
                // The "allow" policy admits a request that carries no app id. Any other policy
                // value, null included, leads to a 403 and a false result.
                if ("allow".equals(MicroServiceConfig.getAuthFailurePolicy())) {
                    return true;
                }
                authResult = false;
                LOGGER.warn(result.toString());
                setErrorResponse(response);
            }
        } catch (Throwable t) {

        }
        return authResult;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
                           ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) throws Exception {
    }

    /**
     * This method is protected so a subclass can change how refusals are written. Here it sets
     * only the status and writes no body.
     */
    protected void setErrorResponse(HttpServletResponse response) throws IOException {
        response.setStatus(403);
    }

    /**
     * Looks for the app id in the cookies first, then the header, then the session attribute, and
     * returns the first one found. Cookie names are compared case-sensitively.
     */
    private String findAppId(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("__micro.service.app.id__")) {
                    return cookie.getValue();
                }
            }
        }

        if (request.getHeader("__micro.service.app.id__") != null) {
            return request.getHeader("__micro.service.app.id__");
        }

        // getSession() with no argument creates a session when none exists, so this lookup can
        // start a new session.
        if (request.getSession() != null) {
            return (String) request.getSession().getAttribute("__micro.service.app.id__");
        }
        return null;
    }
}
