package com.drarenor.athena.http.kafkaMiddle;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.AIConstant;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The kafka-middle service, which hands requests to the AI (HDL) and answers its reply:
 * POST {module.kafka_middle.domain}/kafka-middle/ai/hdl (generation, or another URL given) and .../ai/hdl/prompt
 * (prompt commands).
 */
@Slf4j
@Component
public class KafkaMiddleApiHelper {

    @Autowired
    private ModuleConfig moduleConfig;
    @Value("${rest-url.appToken}")
    private String appToken;

    /**
     * The request to an AI method: {key: 0, asynchronous: false, data: {topic: AI, method, model: 1, timeout, data}}.
     */
    public static JSONObject aiRequest(String method, JSONObject data) {
        JSONObject request = new JSONObject();
        request.put("topic", "AI");
        request.put("method", method);
        request.put("model", "1");
        request.put("timeout", AIConstant.OCR_FORM_TIMEOUT);
        request.put("data", data);
        JSONObject param = new JSONObject();
        param.put("key", 0);
        param.put("asynchronous", false);
        param.put("data", request);
        return param;
    }

    public <T> T sendAiHDL(Object param, TypeReference<T> type) {
        return sendAiHDL(null, param, type);
    }

    /**
     * Posts to url, or to the configured generation path when url is blank.
     */
    public <T> T sendAiHDL(String url, Object param, TypeReference<T> type) {
        return post(StringUtils.isBlank(url) ? moduleConfig.getKafka_middle().getDomain() + "/kafka-middle/ai/hdl" : url, param, type);
    }

    public <T> T sendAiHDL4Promt(Object param, TypeReference<T> type) {
        return post(moduleConfig.getKafka_middle().getDomain() + "/kafka-middle/ai/hdl/prompt", param, type);
    }

    private <T> T post(String path, Object param, TypeReference<T> type) {
        HttpResponse res = HttpRequest.post(path).header("digi-middleware-auth-app", appToken)
                .header("digi-middleware-auth-user", String.valueOf(CurThreadInfoUtils.getIamToken()))
                .body(JSON.toJSONString(param)).timeout(180_000).execute();
        if (!res.isOk()) {
            log.error("kafka-middle {} answered {}: {}", path, res.getStatus(), res.body());
            throw new BusinessException("kafka-middle: " + res.getStatus());
        }
        return JSON.parseObject(res.body(), type);
    }
}
