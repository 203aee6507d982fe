package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSONObject;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Logs in to an IAM (at the given domain) as a tenant's integration user, with the application's
 * token, and answers the user token (null when IAM gives none).
 */
public class IamUtil {
    private static final String LOGIN_PATH = "/api/iam/v2/identity/integration/login?tenantId=";
    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    public static String login(String iamDomain, String tenantId, String appToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("digi-middleware-auth-app", appToken);
        JSONObject res = REST_TEMPLATE.postForObject(iamDomain + LOGIN_PATH + tenantId, new HttpEntity<>("{}", headers), JSONObject.class);
        return res == null ? null : res.getString("data");
    }
}
