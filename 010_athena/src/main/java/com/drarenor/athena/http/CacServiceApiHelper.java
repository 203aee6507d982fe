package com.drarenor.athena.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.http.vo.CacGoodOfTenantVo;
import com.drarenor.athena.mongodb.domain.application.TenantApplication;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Asks the authorization centre (CAC) which goods (applications) tenants and users are authorized for.
 * Answers come as {"code":0,"data":...}.
 */
@Component
public class CacServiceApiHelper extends BaseApiHelper {

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    @Resource
    private ModuleConfig moduleConfig;

    /**
     * Whether the user of the tenant is authorized for the good.
     */
    public Boolean hasGoodAuth(String goodsCode, String userId, String token, String tenantId, String appToken) {
        return Boolean.TRUE.equals(call(moduleConfig.getCac().getDomain(), "/api/cac/v4/authorizations/user/goods/check", token, appToken,
                "goodsCode", goodsCode, "userId", userId, "tenantId", tenantId).getBoolean("data"));
    }

    /**
     * The same check without the app's token.
     */
    public Boolean hasApplicationAuth(String goodsCode, String userId, String token, String tenantId) {
        return hasGoodAuth(goodsCode, userId, token, tenantId, null);
    }

    /**
     * The goods the token's tenant is authorized for, with their expiry.
     */
    public List<TenantApplication> queryTenantApplications(String token, String appToken) {
        JSONArray data = call(moduleConfig.getCac().getDomain(), "/api/cac/v4/authorizations/current/tenant/goods", token, appToken).getJSONArray("data");
        return data == null ? new ArrayList<>() : data.toJavaList(TenantApplication.class);
    }

    /**
     * The tenant's authorization of the good (expiredTime "yyyy-MM-dd HH:mm:ss"), or null when it has none.
     */
    public JSONObject judgeGoodCodeByTenant(String token, String appToken, String tenantId, String goodsCode) {
        return call(moduleConfig.getCac().getDomain(), "/api/cac/v4/authorizations/tenant/goods", token, appToken,
                "tenantId", tenantId, "goodsCode", goodsCode).getJSONObject("data");
    }

    /**
     * The tenants that hold the good, in the CAC at the domain given.
     */
    public List<CacGoodOfTenantVo> getTenants(String goodsCode, String token, String appToken, String domain) {
        JSONArray data = call(domain, "/api/cac/v4/goods/tenants", token, appToken, "goodsCode", goodsCode).getJSONArray("data");
        return data == null ? new ArrayList<>() : data.toJavaList(CacGoodOfTenantVo.class);
    }

    private JSONObject call(String domain, String path, String token, String appToken, String... params) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(domain + path);
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.queryParam(params[i], params[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-user", token);
        if (appToken != null) {
            headers.add("digi-middleware-auth-app", appToken);
        }
        JSONObject body = restTemplate.exchange(builder.build().toUriString(), HttpMethod.GET, new HttpEntity<>(headers), JSONObject.class).getBody();
        parseResponse(body);
        return body;
    }
}
