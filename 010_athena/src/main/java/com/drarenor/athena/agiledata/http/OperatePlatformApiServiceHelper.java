/*
 * Sends one JSON request to the operation platform and returns the parsed body; each caller
 * chooses the method, path, body and user token.
 */
package com.drarenor.athena.agiledata.http;

import com.alibaba.fastjson.JSONObject;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls the operation platform (platform presets: business types, standard parameters, targets,
 * product lines...). The answer body is handed back as it comes, e.g. {"rows":[...],"total":n}.
 */
@Slf4j
@Component
public class OperatePlatformApiServiceHelper {

    @Value("${operatePlatform.domain:http://127.0.0.1:18131}")
    private String domain;

    @Value("${rest-url.appToken:}")
    private String appToken;

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    public JSONObject apiInvoke(HttpMethod method, String body, String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The same user token goes into both the token and digi-middleware-auth-user headers, with
        // the app token in a third.
        headers.add("token", token);
        headers.add("digi-middleware-auth-user", token);
        headers.add("digi-middleware-auth-app", appToken);
        String url = domain + path;
        // getBody() is null for an empty response, and that null is returned to the caller.
        JSONObject result = restTemplate.exchange(url, method, new HttpEntity<>(body, headers), JSONObject.class).getBody();
        log.info("OperatePlatformApiServiceHelper url:{}, response:{}", url, result);
        return result;
    }
}
