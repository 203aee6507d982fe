package com.drarenor.athena.ai;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.ai.enums.ChatGPTMessage;
import com.drarenor.athena.ai.enums.RHResult;
import com.drarenor.athena.http.kafkaMiddle.KafkaMiddleApiHelper;
import com.drarenor.athena.http.kafkaMiddle.dto.GptResDto;
import com.drarenor.athena.service.RedisService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends a chat to an AI method through the kafka-middle service and waits for the answer; the URL set with
 * /ai/setGptUrl (Redis GPT_KAFKA_MIDDLE_URL) replaces the configured one.
 */
@Component
public class InvokeGPT {
    @Autowired
    private KafkaMiddleApiHelper kafkaMiddleApiHelper;
    @Autowired
    private RedisService redisService;

    public RHResult invokeGPTWithHttp(List<ChatGPTMessage> messages, String method) {
        JSONObject data = new JSONObject();
        data.put("busKey", IdUtil.fastSimpleUUID());
        data.put("messages", messages);
        GptResDto<String> res = kafkaMiddleApiHelper.sendAiHDL(redisService.getString("GPT_KAFKA_MIDDLE_URL"), KafkaMiddleApiHelper.aiRequest(method, data),
                new TypeReference<GptResDto<String>>() {
                });
        return new RHResult(res.getCode() == null ? -1 : res.getCode(), res.getData(), res.getMsg());
    }
}
