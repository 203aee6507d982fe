/*
 * Static helpers for the current user in a Spring application. Spring injects the application
 * context once, through the ApplicationContextAware callback, into a static field; getCurrentUser
 * uses it to reach RedisService. The user is read from the Spring Security context and can be
 * faked with mockUser. The IAM token is taken from the request header or from RequestShareUtil,
 * and is shared back when found in the header. fillCreateInfo and fillEditInfo stamp the operator
 * name and the current time onto any object through its public setters.
 */
package com.drarenor.athena.utils.user;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.security.custom.AuthorizedUserDetails;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.utils.RequestShareUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 动态获取用户信息方案
 */
@Slf4j
@Component
public class UserHelper implements ApplicationContextAware {

    /**
     * Static so the static helpers can reach beans. It stays null until Spring has created this
     * component, so calls made before that point cannot look up RedisService.
     */
    private static ApplicationContext applicationContext;

    private static final String SET_METHOD_PREFIX = "set";

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        UserHelper.applicationContext = applicationContext;
    }

    public static RedisService getRedisService() {
        // The bean is looked up on every call instead of being cached.
        return  applicationContext.getBean(RedisService.class);
    }

    public static UserPO getCurrentUser() {
        // With no authentication at all the result is null, while an authentication with other
        // details throws, so callers must handle both outcomes.
        if(null == SecurityContextHolder.getContext().getAuthentication()){
            return null;
        }
        Object userDetails = SecurityContextHolder.getContext().getAuthentication().getDetails();
        if(!(userDetails instanceof AuthorizedUserDetails)){
            throw new BusinessException("User transformation error");
        }
        UserPO userPO = ((AuthorizedUserDetails)userDetails).getDetails();
        // A cached value under the prefix plus the user's name overrides currentBranch on the
        // UserPO held by the authentication details, changing that shared object.
        Object obj = getRedisService().get("ADP_SSO_CURRENT_BRANCH_" + userPO.getName());
        if(Objects.nonNull(obj)) { userPO.setCurrentBranch(obj.toString());}
        return userPO;
    }

    /**
     * 模拟当前登录用户
     */
    public static void mockUser(Long userId, String token){
        UserPO userPO = new UserPO();
        // Without an id, the current time in milliseconds is used as the mock user's id.
        userPO.setId(userId==null ? System.currentTimeMillis() : userId);
        userPO.setName("mock");
        AuthorizedUserDetails details = new AuthorizedUserDetails(userPO);
        SecurityContextImpl securityContext = new SecurityContextImpl();
        TestingAuthenticationToken authentication = new TestingAuthenticationToken("", "");
        authentication.setDetails(details);
        securityContext.setAuthentication(authentication);
        // Replaces the whole holder context, so any authentication already present is discarded.
        SecurityContextHolder.setContext(securityContext);

        // Shared so that a later getCurrentIamToken call without a request header still finds this
        // token.
        RequestShareUtil.shareToken(token);
    }

    public static String getCurrentIamToken() {
        // 优先从当前请求头中获取token
        String token = null;
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if(requestAttributes != null){
            // Assumes servlet-based request attributes, since the cast is unchecked.
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            token = request.getHeader("digi-middleware-auth-user");
        }
        // The header value takes priority. Only when it is absent is the previously shared token
        // used; a header value is shared for later calls.
        if(null == token){
            //请求头中没有时，从共享的token中获取
            token = RequestShareUtil.getToken();
        }else{
            //共享token，供后续获取
            RequestShareUtil.shareToken(token);
        }
        return token;
    }

    public static <T> void fillCreateInfo(T t){
        fillInfo(t,"createBy","createDate");
    }

    public static <T> void fillEditInfo(T t){
        fillInfo(t,"editBy","editDate");
    }

    private static <T> void fillInfo(T t, String nameField, String timeField) {
        UserPO currentUser = null;
        // Both a failure and a null user fall back to a user named SYSTEM, so the name stamped is
        // never taken from a missing user.
        try {
            currentUser = UserHelper.getCurrentUser();
        } catch (Exception e) {
            currentUser = new UserPO();
            currentUser.setName("SYSTEM");
        }
        if (currentUser == null) {
            currentUser = new UserPO();
            currentUser.setName("SYSTEM");
        }
        Class<?> clazz = t.getClass();
        // getMethods returns public methods, inherited ones included, so a setter declared in a
        // superclass is also found.
        Method[] methods = clazz.getMethods();
        String setNameMethod = String.format("%s%s", SET_METHOD_PREFIX, StringUtils.capitalize(nameField));
        String setTimeMethod = String.format("%s%s", SET_METHOD_PREFIX, StringUtils.capitalize(timeField));
        for(Method method : methods){
            // Every public method with this exact name is invoked with a String. An overload that
            // does not accept it fails, and the failure is logged without stopping the loop.
            if (setNameMethod.equals(method.getName())) {
                try {
                    method.invoke(t, currentUser.getName());
                } catch (Exception e) {
                    log.error("设置操作人信息失败：" + e.getMessage(), e);
                }
            }
            if (setTimeMethod.equals(method.getName())) {
                try {
                    // A new Date is created on each match, so the timestamp reflects the moment
                    // the setter runs.
                    method.invoke(t, new Date());
                } catch (Exception e) {
                    log.error("设置操作人信息失败：" + e.getMessage(), e);
                }
            }
        }
    }
}
