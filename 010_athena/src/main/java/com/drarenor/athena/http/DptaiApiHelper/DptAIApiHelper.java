/*
 * Sends a hook-generation request to the developer platform's AI service and turns a successful
 * answer into the result object, throwing otherwise. The base URL comes from configuration, and
 * the HTTP client is the shared bean chosen by name.
 */
package com.drarenor.athena.http.DptaiApiHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.http.deploymentDevPlatform.dto.AIHooksReqDto;
import com.drarenor.athena.http.deploymentDevPlatform.dto.AIHooksResDto;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls the developer platform's AI service, which writes hook code for a question. Answers come as
 * {"code":0,"data":{...}}.
 */
@Slf4j
@Component
public class DptAIApiHelper {

    @Resource(name = "httpRestTemplate")
    private RestTemplate restTemplate;

    /**
     * Falls back to a local address when module.dptai.domain is not configured.
     */
    @Value("${module.dptai.domain:http://127.0.0.1:18140}")
    private String domain;

    public AIHooksResDto aiGenerateHooks(AIHooksReqDto request) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The token travels in this header and also inside the JSON body, because the whole
        // request object is serialized below.
        headers.add("token", request.getToken());
        String url = domain + "/dptai/api/ai/hooks/generate";
        JSONObject body = restTemplate.postForObject(url, new HttpEntity<>(JSON.toJSONString(request), headers), JSONObject.class);
        // A missing body, or any code other than 0 including a missing code, is logged with the
        // URL and turned into a BusinessException carrying the service's msg.
        if (body == null || !Integer.valueOf(0).equals(body.getInteger("code"))) {
            log.error("DptAIApiHelper url:{}, response:{}", url, body);
            throw new BusinessException("AI生成hooks失败:" + (body == null ? null : body.getString("msg")));
        }
        // The data part is bound to AIHooksResDto; an answer without data gives null.
        return body.getObject("data", AIHooksResDto.class);
    }
}
