/*
 * Reads and writes monitor rules as business data, one record per code within an application.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.MonitorRuleBusinessDataDto;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;

import org.springframework.stereotype.Component;

/**
 * A monitor rule, keyed by code.
 */
@Component
public class MonitorRuleBusinessDataOperate extends MongoBusinessDataOperate<MonitorRuleBusinessDataDto, MonitorRule> {

    /**
     * Passes code as the key field and application as the application field, and wraps each
     * MonitorRule in its DTO through the getter and setter.
     */
    public MonitorRuleBusinessDataOperate() {
        super(MonitorRule.class, "code", "application", true, MonitorRuleBusinessDataDto::new, MonitorRuleBusinessDataDto::getMonitorRule, MonitorRuleBusinessDataDto::setMonitorRule);
    }
}
