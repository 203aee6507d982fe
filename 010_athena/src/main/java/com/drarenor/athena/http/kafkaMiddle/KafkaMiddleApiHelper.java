package com.drarenor.athena.http.kafkaMiddle;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The kafka-middle service, which hands requests to the AI (HDL) and answers its reply:
 * POST {module.kafka_middle.domain}/kafka-middle/ai/hdl (generation) and .../ai/hdl/prompt (prompt commands).
 */
@Slf4j
@Component
public class KafkaMiddleApiHelper {

    @Autowired
    private ModuleConfig moduleConfig;
    @Value("${rest-url.appToken}")
    private String appToken;

    public <T> T sendAiHDL(Object param, TypeReference<T> type) {
        return post("/kafka-middle/ai/hdl", param, type);
    }

    public <T> T sendAiHDL4Promt(Object param, TypeReference<T> type) {
        return post("/kafka-middle/ai/hdl/prompt", param, type);
    }

    private <T> T post(String path, Object param, TypeReference<T> type) {
        HttpResponse res = HttpRequest.post(moduleConfig.getKafka_middle().getDomain() + path).header("digi-middleware-auth-app", appToken)
                .header("digi-middleware-auth-user", String.valueOf(CurThreadInfoUtils.getIamToken()))
                .body(JSON.toJSONString(param)).timeout(180_000).execute();
        if (!res.isOk()) {
            log.error("kafka-middle {} answered {}: {}", path, res.getStatus(), res.body());
            throw new BusinessException("kafka-middle: " + res.getStatus());
        }
        return JSON.parseObject(res.body(), type);
    }
}
