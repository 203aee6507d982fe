/*
 * Registers itself as a Spring MVC interceptor. For each request carrying a non-blank IAM token,
 * it stores the token and its tenant in CurThreadInfoUtils and signs in a user found or created
 * from the token's userId. afterCompletion then clears those holders and the security context.
 * Requests without a token pass through untouched, and preHandle never blocks a request.
 */
package com.drarenor.athena.config;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.UserMapper;
import com.drarenor.athena.security.custom.AuthorizedUserDetails;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Fills CurThreadInfoUtils from each request (IAM token and its tenant) and signs the token's user
 * in (the t_user row named by the IAM userId, else one made from IAM), and clears both afterwards,
 * so nothing leaks to the next request on the same thread.
 */
@Configuration
public class CurThreadInfoInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    @Autowired
    private UserMapper userMapper;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor is registered with the default order, so it runs before the forwarding
        // interceptor, which WebMvcConfig registers at lowest precedence.
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // A missing or blank header skips all setup, but the request still proceeds because the
        // method returns true.
        String token = request.getHeader(IamServiceApiHelper.TOKEN_HEADER);
        if (StringUtils.isNotBlank(token)) {
            // The same identity object is mapped to IamTenantInfo and also read for userId, name
            // and id, so one token analysis serves both purposes.
            JSONObject identity = iamServiceApiHelper.analyzeToken(token);
            CurThreadInfoUtils.setIamToken(token);
            CurThreadInfoUtils.setCurTokenTenant(identity.toJavaObject(IamTenantInfo.class));
            String userId = identity.getString("userId");
            if (StringUtils.isNotBlank(userId)) {
                // The user is matched where the t_user name equals the IAM userId, and selectOne
                // expects at most one such row.
                UserPO user = userMapper.selectOne(new QueryWrapper<UserPO>().eq("name", userId));
                // When an IAM user is seen for the first time, a row is built from the token's
                // userId, name and id, and it is inserted before sign-in.
                if (user == null) {
                    user = new UserPO();
                    user.setName(userId);
                    user.setNickName(identity.getString("name"));
                    user.setIamId(identity.getString("id"));
                    // the app keeps its users (their current branch, ids of what they made)
                    userMapper.insert(user);
                }
                // The principal is the userId with an empty credential, and the full UserPO is
                // carried in the details for later lookups.
                TestingAuthenticationToken authentication = new TestingAuthenticationToken(userId, "");
                authentication.setDetails(new AuthorizedUserDetails(user));
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // This runs after the handler even when the handler threw, because preHandle always
        // returns true. It also clears the branch key and individual case, which are set
        // elsewhere.
        CurThreadInfoUtils.removeIamToken();
        CurThreadInfoUtils.removeCurTokenTenant();
        CurThreadInfoUtils.removeBranchKey();
        CurThreadInfoUtils.removeIndividualCase();
        SecurityContextHolder.clearContext();
    }
}
