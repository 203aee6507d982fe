package com.drarenor.athena.service.kafkaMiddle;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.ai.ExecuteGptDto;
import com.drarenor.athena.dto.ai.GPTModelTableDto;
import com.drarenor.athena.dto.ai.IntelligentGenerationDto;
import com.drarenor.athena.enums.GPTTemplateEnum;
import com.drarenor.athena.http.kafkaMiddle.KafkaMiddleApiHelper;
import com.drarenor.athena.http.kafkaMiddle.dto.GptResDto;
import com.drarenor.athena.http.kafkaMiddle.handler.GPTGenerateHandler;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Generation through the kafka-middle AI: a template with a GPTGenerateHandler goes to that handler; any other is
 * sent as the template's AI method with the placeholders and earlier messages, the answer read as a table
 * (field templates: GPTModelTableDto, an ExecuteGptDto with the table) or returned as text (ExecuteGptDto).
 */
@Service
public class KafkaMiddleService {

    @Autowired
    private List<GPTGenerateHandler> handlers;
    @Autowired
    private KafkaMiddleApiHelper kafkaMiddleApiHelper;

    @SuppressWarnings("unchecked")
    public <T> T executeGpt(IntelligentGenerationDto dto) {
        GPTTemplateEnum template = GPTTemplateEnum.getPrompt(dto.getType());
        for (GPTGenerateHandler handler : handlers) {
            if (handler.getEnumType().contains(template)) {
                return (T) handler.gtpGenerate(dto);
            }
        }
        JSONObject data = new JSONObject();
        data.put("busKey", IdUtil.fastSimpleUUID());
        data.put("placeholders", dto.getPlaceholders());
        data.put("history", dto.getHistoryPrompt());
        GptResDto<String> res = kafkaMiddleApiHelper.sendAiHDL(KafkaMiddleApiHelper.aiRequest(template.getMethod(), data), new TypeReference<GptResDto<String>>() {
        });
        if (res.getCode() == null || res.getCode() != 0) {
            throw new BusinessException("gpt: " + res.getMsg());
        }
        if (template == GPTTemplateEnum.ASKINGSQL) {
            ExecuteGptDto answer = new ExecuteGptDto();
            answer.setType(template.getType());
            answer.setResult(res.getData());
            return (T) answer;
        }
        GPTModelTableDto table = JSON.parseObject(res.getData(), GPTModelTableDto.class);
        table.setType(template.getType());
        table.setResult(res.getData());
        return (T) table;
    }
}
