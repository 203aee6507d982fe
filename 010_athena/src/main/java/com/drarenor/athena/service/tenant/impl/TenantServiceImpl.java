/*
 * Answers tenant questions for a token by passing each call to IamServiceApiHelper, keeping no
 * state or cache of its own.
 */
package com.drarenor.athena.service.tenant.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.service.tenant.TenantService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tenant of a token, as IAM tells it.
 */
@Service
public class TenantServiceImpl implements TenantService {

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    @Override
    public JSONObject getTenantInfoByToken(String token) {
        return iamServiceApiHelper.analyzeToken(token);
    }

    @Override
    public String getTenantByToken(String token) {
        // Makes the same analyzeToken call as getTenantInfoByToken and keeps only the tenantId
        // string of the result.
        return iamServiceApiHelper.analyzeToken(token).getString("tenantId");
    }

    @Override
    public List<JSONObject> queryUserTenants(String token) {
        // Passes the token through; the list comes straight from the helper.
        return iamServiceApiHelper.queryUserTenants(token);
    }
}
