/*
 * Declares the monitor rule operations: saving, updating, finding and deleting rules by code,
 * copying them from a CopyParam, a case copy request or an application copy mapping, and listing
 * the products an application can monitor.
 */
package com.drarenor.athena.service.task;

import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.mongodb.domain.monitorRule.CopyParam;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.task.Product;

import java.util.List;

public interface MonitorRuleService {
    String copy(CopyParam copyParam);

    MonitorRule copyMonitorRule(CaseCopyReqDto caseCopyReqDto);

    void copyMonitorRule(ApplicationCopyMappingDto applicationCopyMappingDto);

    int deleteByCode(String code);

    List<MonitorRule> findAllMonitorRules();

    MonitorRule findByCode(String code);

    List<Product> findMonitorProducts(String appCode);

    String saveMonitorRule(MonitorRule monitorRule);

    void updateMonitorRule(MonitorRule monitorRule);
}

