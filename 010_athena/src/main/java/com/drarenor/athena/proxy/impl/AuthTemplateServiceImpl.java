/*
 * Implements the permission check by sending one single-resource query to AuthApiService and
 * throwing a BusinessException when the answer is false.
 */
package com.drarenor.athena.proxy.impl;

import com.drarenor.athena.auth.domain.AuthQueryCondition;
import com.drarenor.athena.auth.domain.AuthSingleQuery;
import com.drarenor.athena.auth.service.AuthApiService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.proxy.TemplateService;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Asks the permission service the way the @FuncAuth endpoints do.
 */
@Service
public class AuthTemplateServiceImpl implements TemplateService {

    @Autowired
    private AuthApiService authApiService;

    @Override
    public void validateAuthWithTemplate(String resourceId, String[] actions, String resourceType) {
        // All the actions go into one query, so the service's answer covers the whole set at once
        // rather than one action at a time.
        AuthSingleQuery query = new AuthSingleQuery().setResourceType(resourceType).setResourceId(resourceId).setRequiredActions(actions);
        // A false answer becomes an exception, so code after this call runs only when access is
        // granted.
        if (!authApiService.funcAuthVerifySingle(new AuthQueryCondition().setAuthSingleQueryList(Collections.singletonList(query)))) {
            throw new BusinessException("无权访问该接口!");
        }
    }
}
