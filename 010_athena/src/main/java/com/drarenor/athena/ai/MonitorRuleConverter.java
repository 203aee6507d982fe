/*
 * Turns the detection rules that the AI read from a requirement into monitor rules of the
 * application. The answer under DETECT_PARSE_PRD is stripped of its json tags and parsed as an
 * array of rules. Each rule is then reset and inserted as a new document.
 */
package com.drarenor.athena.ai;

import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.dto.ai.GPTConverterDto;
import com.drarenor.athena.enums.GPTKeyEnum;
import com.drarenor.athena.enums.GPTModeEnum;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns the detection rules the AI read from a requirement (a JSON array of monitor rules, optionally in <json>
 * tags) into monitor rules of the application, each under a new code.
 */
@Service
@Slf4j
public class MonitorRuleConverter implements GPTConverter {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Override
    public GPTModeEnum mode() {
        return GPTModeEnum.PARSE_DETEECT;
    }

    @Override
    public void convert(GPTConverterDto gptConverterDto) {
        convert(gptConverterDto.getAppCode(), gptConverterDto.getSessionId(), gptConverterDto.getKeyContentMap().get(GPTKeyEnum.DETECT_PARSE_PRD));
    }

    public void convert(String application, String gptSessionId, String ruleStr) {
        log.info("monitor rules of session {}: {}", gptSessionId, ruleStr);
        // A null answer fails here with a NullPointerException before any rule is stored.
        List<MonitorRule> rules = JSON.parseArray(ruleStr.replace("<json>", "").replace("</json>", ""), MonitorRule.class);
        for (MonitorRule rule : rules) {
            // Clearing the id makes insert create a new document instead of reusing an id that
            // came from the AI's answer.
            rule.setObjectId(null);
            // The code is the application, then _monitor_, then eight random digits, for example
            // app1_monitor_04718263.
            rule.setCode(application + "_monitor_" + RandomUtil.randomNumbers(8));
            rule.setApplication(application);
            rule.setTenantId("SYSTEM");
            // Rules are inserted one at a time, so a failure partway through leaves the earlier
            // rules stored.
            mongoMultiVersionsRepositoryDecorator.insert(rule);
        }
    }
}
