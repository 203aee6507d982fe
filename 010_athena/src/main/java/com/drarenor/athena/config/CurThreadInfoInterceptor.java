package com.drarenor.athena.config;

import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Fills CurThreadInfoUtils from each request (IAM token and its tenant) and clears it afterwards,
 * so nothing leaks to the next request on the same thread.
 */
@Configuration
public class CurThreadInfoInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String token = request.getHeader(IamServiceApiHelper.TOKEN_HEADER);
        if (StringUtils.isNotBlank(token)) {
            CurThreadInfoUtils.setIamToken(token);
            CurThreadInfoUtils.setCurTokenTenant(iamServiceApiHelper.getIamTenantInfo(token));
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        CurThreadInfoUtils.removeIamToken();
        CurThreadInfoUtils.removeCurTokenTenant();
        CurThreadInfoUtils.removeBranchKey();
        CurThreadInfoUtils.removeIndividualCase();
    }
}
