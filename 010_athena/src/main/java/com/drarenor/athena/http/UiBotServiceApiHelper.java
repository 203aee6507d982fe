package com.drarenor.athena.http;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import jakarta.annotation.Resource;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Calls the UIBot page service: a page's methods are reformed there and kept under a key, which the
 * preview then shows for a data state. Answers come as {"code":0,"data":...}.
 */
@Component
public class UiBotServiceApiHelper extends BaseApiHelper {

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    @Resource
    private ModuleConfig moduleConfig;

    /**
     * Reforms the page methods; answers the key the result is kept under.
     */
    public String processReform(Map<String, Object> methods, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("token", token);
        JSONObject body = restTemplate.postForObject(moduleConfig.getUibot().getDomain() + "/api/uibot/page/reform",
                new HttpEntity<>(new JSONObject(methods), headers), JSONObject.class);
        parseResponse(body);
        return body.getString("data");
    }

    /**
     * The page DSL of the reformed page (key) for the data state.
     */
    public JSONObject pagePreViewShow(String key, String dataStateCode) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("token", CurThreadInfoUtils.getIamToken());
        String url = UriComponentsBuilder.fromHttpUrl(moduleConfig.getUibot().getDomain() + "/api/uibot/page/preview")
                .queryParam("key", key).queryParam("dataStateCode", dataStateCode).build().toUriString();
        JSONObject body = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), JSONObject.class).getBody();
        parseResponse(body);
        return body.getJSONObject("data");
    }
}
