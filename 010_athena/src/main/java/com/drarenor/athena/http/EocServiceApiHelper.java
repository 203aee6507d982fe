package com.drarenor.athena.http;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Asks the enterprise organisation centre (EOC) of the current tenant about its employees. Answers come as
 * {"code":0,"data":...}.
 */
@Component
public class EocServiceApiHelper extends BaseApiHelper {

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    @Value("${module.eoc.domain:http://127.0.0.1:18140}")
    private String domain;

    /**
     * The id of the employee the user is, or null when the user is no employee.
     */
    public String hasUser(String userId) {
        JSONObject employee = get("/api/eoc/v2/emp/user", userId).getJSONObject("data");
        return employee == null ? null : employee.getString("id");
    }

    /**
     * The department (id, name) of the user's employee, or null.
     */
    public JSONObject getDepartmentByUserId(String userId) {
        return get("/api/eoc/v2/emp/dept", userId).getJSONObject("data");
    }

    private JSONObject get(String path, String userId) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("digi-middleware-auth-user", CurThreadInfoUtils.getIamToken());
        String url = UriComponentsBuilder.fromHttpUrl(domain + path).queryParam("userId", userId).build().toUriString();
        JSONObject body = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), JSONObject.class).getBody();
        parseResponse(body);
        return body;
    }
}
