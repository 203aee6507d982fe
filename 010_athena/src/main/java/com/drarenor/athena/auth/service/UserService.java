package com.drarenor.athena.auth.service;

import com.drarenor.athena.utils.CurThreadInfoUtils;

import org.springframework.stereotype.Service;

/**
 * The signed-in user of the request.
 */
@Service("authUserService")
public class UserService {

    /**
     * The tenant of the request's IAM token.
     */
    public String getTenantId() {
        return CurThreadInfoUtils.getCurTokenTenant().getTenantId();
    }
}
