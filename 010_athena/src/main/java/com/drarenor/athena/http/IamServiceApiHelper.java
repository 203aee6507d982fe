package com.drarenor.athena.http;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls IAM; the user's token goes in the digi-middleware-auth-user header.
 */
@Slf4j
@Component
public class IamServiceApiHelper {
    public static final String TOKEN_HEADER = "digi-middleware-auth-user";

    @Autowired
    private ModuleConfig moduleConfig;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    /**
     * User and tenant of a token: id, tenantId, tenantSid, tenantName, teamId, isvCode, userId, name.
     */
    public JSONObject analyzeToken(String token) {
        String url = moduleConfig.getIam().getDomain() + "/api/iam/v2/identity/token/analyze";
        HttpHeaders headers = new HttpHeaders();
        headers.add(TOKEN_HEADER, token);
        JSONObject body = restTemplate.postForObject(url, new HttpEntity<>(headers), JSONObject.class);
        if (body == null || body.getString("tenantId") == null) {
            log.error("IamServiceApiHelper.analyzeToken url:{}, response:{}", url, body);
            throw new BusinessException("IAM token analysis failed");
        }
        return body;
    }

    public IamTenantInfo getIamTenantInfo(String token) {
        return analyzeToken(token).toJavaObject(IamTenantInfo.class);
    }

    public String getTenantTeamId(String token) {
        return analyzeToken(token).getString("teamId");
    }
}
