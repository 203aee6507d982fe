/*
 * Wraps IAM endpoints for token analysis, for tenant, application, role and integration-token
 * lookups, and for application deletions. Except for analyzeToken, every request goes through call
 * as a JSON POST to a path on the given IAM domain or the configured one. Each public method then
 * reads data from the answer. Some methods use the token passed in, others the current thread's
 * IAM token, and several can target another environment's IAM domain.
 */
package com.drarenor.athena.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.http.iam.dto.IamAppInfo;
import com.drarenor.athena.http.iam.dto.IamAppInfosReq;
import com.drarenor.athena.http.iam.dto.IamTenantApplicationInfo;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.http.iam.dto.IamUserInfo;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls IAM; the user's token goes in the digi-middleware-auth-user header.
 */
@Slf4j
@Component
public class IamServiceApiHelper {
    /**
     * Header name under which every request that carries a user token sends it.
     */
    public static final String TOKEN_HEADER = "digi-middleware-auth-user";

    @Autowired
    private ModuleConfig moduleConfig;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    /**
     * User and tenant of a token: id, tenantId, tenantSid, tenantName, teamId, isvCode, userId, name.
     */
    public JSONObject analyzeToken(String token) {
        // The analysis is a POST with headers only and no body. Success is judged by the answer
        // carrying tenantId, with no code check.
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

    /**
     * Like getIamTenantInfo, this analyses the token again instead of reusing an earlier result,
     * so reading both costs two requests.
     */
    public String getTenantTeamId(String token) {
        return analyzeToken(token).getString("teamId");
    }

    /**
     * The tenants of the token's user: id, name, sid, teamId.
     */
    public List<JSONObject> queryUserTenants(String token) {
        // An answer without data gives an empty list rather than null.
        JSONArray tenants = call(null, "/api/iam/v2/user/tenants", null, token).getJSONArray("data");
        return tenants == null ? new ArrayList<>() : tenants.toJavaList(JSONObject.class);
    }

    public Boolean checkAppExist(String code, String token) {
        // The code is appended to the path as given. The Boolean comes straight from data and is
        // null when the answer has none.
        return call(null, "/api/iam/v2/app/exist?code=" + code, null, token).getBoolean("data");
    }

    public Boolean checkTenantIfExists(String tenantId) {
        // Uses the current thread's IAM token rather than one supplied by the caller.
        return call(null, "/api/iam/v2/tenant/exist?tenantId=" + tenantId, null, CurThreadInfoUtils.getIamToken()).getBoolean("data");
    }

    public void deleteAppRelaIamInfo(String code, String token) {
        call(null, "/api/iam/v2/app/relation/delete?code=" + code, null, token);
    }

    public void cascadeDel(String code, String token, String iamDomain) {
        // A given iamDomain sends the deletion to that IAM; a null iamDomain falls back to the
        // configured one.
        call(iamDomain, "/api/iam/v2/app/cascade/delete?code=" + code, null, token);
    }

    public void deletePurchaseGoods(String tenantId, String code, String token, String iamDomain) {
        call(iamDomain, "/api/iam/v2/tenant/goods/delete?tenantId=" + tenantId + "&code=" + code, null, token);
    }

    public IamAppInfo getAppInfo(String code) {
        // Looks the application up in the configured IAM with the current thread's token.
        return getAppInfo4Agile(code, moduleConfig.getIam(), CurThreadInfoUtils.getIamToken());
    }

    public IamAppInfo getAppDetail(String code) {
        return getAppInfo(code);
    }

    /** The application as the IAM of the given environment has it. */
    public IamAppInfo getAppInfo4Agile(String code, ModuleConfig.Module iam, String token) {
        JSONObject data = call(iam.getDomain(), "/api/iam/v2/app/detail?code=" + code, null, token).getJSONObject("data");
        return data == null ? null : data.toJavaObject(IamAppInfo.class);
    }

    public String getAppToken(String code, String token) {
        IamAppInfo app = getAppInfo4Agile(code, moduleConfig.getIam(), token);
        // The application token is read from the detail answer. An application that IAM does not
        // return yields null.
        return app == null ? null : app.getAppToken();
    }

    public List<IamAppInfo> getDevOmApplications(IamAppInfosReq req, String token) throws UnsupportedEncodingException {
        // The request object is serialized as the JSON body, so its fields act as the list filter.
        JSONArray data = call(null, "/api/iam/v2/app/devOm/list", req, token).getJSONArray("data");
        return data == null ? new ArrayList<>() : data.toJavaList(IamAppInfo.class);
    }

    /** The current tenant's applications by code, with their effective and expiry times. */
    public Map<String, IamTenantApplicationInfo> getTenantApplication(String token) {
        JSONObject data = call(null, "/api/iam/v2/tenant/applications", null, token).getJSONObject("data");
        // Each key of data is an application code, and its value is bound to
        // IamTenantApplicationInfo. An answer without data gives an empty map.
        Map<String, IamTenantApplicationInfo> apps = new HashMap<>();
        if (data != null) {
            data.keySet().forEach(code -> apps.put(code, data.getJSONObject(code).toJavaObject(IamTenantApplicationInfo.class)));
        }
        return apps;
    }

    /** The current tenant's record: creator and whether it is an experience (trial) tenant. */
    public JSONObject getTenantCreator() {
        return call(null, "/api/iam/v2/tenant/simple", null, CurThreadInfoUtils.getIamToken()).getJSONObject("data");
    }

    public JSONObject getCustomId(String token) {
        return call(null, "/api/iam/v2/tenant/customId", null, token).getJSONObject("data");
    }

    /** A token of the current tenant's integration user. */
    public String getIntegrationToken() {
        // Works in two steps: the current token is analysed for its tenant id, then that tenant's
        // integration login runs on the configured IAM.
        return getIntegrationToken(moduleConfig.getIam().getDomain(), getIamTenantInfo(CurThreadInfoUtils.getIamToken()).getTenantId());
    }

    /** A token of the tenant's integration user, from the IAM at iamDomain. */
    public String getIntegrationToken(String iamDomain, String tenantId) {
        // Sent with no token header, because call leaves the header out for a null token. The new
        // token string is read from data.
        return call(iamDomain, "/api/iam/v2/identity/integration/login?tenantId=" + tenantId, null, null).getString("data");
    }

    /** A token for the same user and tenant on the test cloud of the given area. */
    public String getMdcToTestCrossCloudToken(String cloud, String area, String token, String tenantId) {
        // cloud, area and tenantId are concatenated into the query string as given.
        return call(null, "/api/iam/v2/identity/crossCloud/token?cloud=" + cloud + "&area=" + area + "&tenantId=" + tenantId, null, token).getString("data");
    }

    public List<IamUserInfo> getIamUserInfoInRoleId(String roleId, String token) {
        JSONArray data = call(null, "/api/iam/v2/role/users?roleId=" + roleId, null, token).getJSONArray("data");
        return data == null ? new ArrayList<>() : data.toJavaList(IamUserInfo.class);
    }

    /** The image repository (project) the current tenant's development images are pushed to. */
    public String getCurrentDevImageImageRepositoryAuthInfo() {
        return call(null, "/api/iam/v2/tenant/imageRepository", null, CurThreadInfoUtils.getIamToken()).getString("data");
    }

    /** POSTs to IAM (iamDomain, else module.iam.domain) and answers the body ({"data":...}); a non-2xx answer fails. */
    private JSONObject call(String iamDomain, String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        // A null token, as in the integration login, leaves the header out entirely.
        if (token != null) {
            headers.add(TOKEN_HEADER, token);
        }
        // Every request carries a JSON body; when none is given, an empty object {} is posted.
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A null iamDomain selects the IAM domain from ModuleConfig, so most callers need not pass
        // one.
        String url = (iamDomain == null ? moduleConfig.getIam().getDomain() : iamDomain) + path;
        JSONObject res = restTemplate.postForObject(url, new HttpEntity<>(body == null ? "{}" : JSON.toJSONString(body), headers), JSONObject.class);
        // A null answer becomes an empty object, so callers reading data get null or their empty
        // fallback instead of a NullPointerException.
        return res == null ? new JSONObject() : res;
    }
}
