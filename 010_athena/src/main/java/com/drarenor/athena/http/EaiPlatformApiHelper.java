/*
 * Queries the EAI registry over GET to report whether a product is registered, or which products
 * are registered under a version. Both public methods share query, which builds the URL, sends the
 * token header, checks the answer code and returns the data array, never null.
 */
package com.drarenor.athena.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.pagedesign.ESPExistBaseInfo;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Asks the EAI platform's service registry which products (service codes) are registered. Answers come as
 * {"code":0,"data":[{"name":...,"version":...}]}.
 */
@Slf4j
@Component
public class EaiPlatformApiHelper {

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    @Value("${module.eai.domain:http://127.0.0.1:18140}")
    private String domain;

    /**
     * Whether the product is registered (in the version given; a blank version means any).
     */
    public boolean queryApplicatonRegister(String prodName, String version, String token) {
        // Registered means the registry returned at least one entry for this product and version.
        return !query(prodName, version, token).isEmpty();
    }

    /**
     * Everything registered in the version, the product asking included.
     */
    public List<ESPExistBaseInfo> queryApplicatonRegisterInEsp(String prodName, String version, String token) {
        // The query is sent without a prodName filter, so each entry registered under the version
        // is mapped to ESPExistBaseInfo.
        return query(null, version, token).toJavaList(ESPExistBaseInfo.class);
    }

    private JSONArray query(String prodName, String version, String token) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(domain + "/api/eai/v1/register/query");
        // prodName is added only when a product is given. version is always sent, as an empty
        // string when null.
        if (prodName != null) {
            builder.queryParam("prodName", prodName);
        }
        builder.queryParam("version", version == null ? "" : version);
        HttpHeaders headers = new HttpHeaders();
        headers.add("token", token);
        String url = builder.build().toUriString();
        JSONObject body = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), JSONObject.class).getBody();
        // A missing body, or a non-zero or missing code, fails. The message names the product,
        // which reads null for the version-wide query.
        if (body == null || !Integer.valueOf(0).equals(body.getInteger("code"))) {
            log.error("EaiPlatformApiHelper url:{}, response:{}", url, body);
            throw new BusinessException("查询EAI注册信息失败:" + prodName);
        }
        JSONArray data = body.getJSONArray("data");
        // An answer without data counts as an empty registry, so isEmpty above yields true rather
        // than failing.
        return data == null ? new JSONArray(new ArrayList<>()) : data;
    }
}
