package com.drarenor.athena.service.task;

import com.drarenor.athena.dto.task.RuleVo;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;

import java.util.List;

public interface RuleService {

    void saveRule(Rule rule);

    void batchSaveRule(BatchRule batchRule);

    List<Rule> findByDomainId(String domainId);

    /**
     * Rules of the application in the domain; domainId null means all of them.
     */
    List<Rule> findByApplicationAndDomainId(String application, String domain, String domainId);

    List<RuleVo> getRulesByCode(String application, String domain, String domainId);

    void deleteByAssignment(String domain, String domainId);

    void deleteByDomainIdAndDomainAndAppCode(String domainId, String domain, String application);

    /**
     * Copies the rules of (application, domain, domainId) to newDomainId under tenantId.
     */
    void copy(String application, String domainId, String domain, String newDomainId, String tenantId);

    void updateTenantId(List<Rule> rules, String tenantId);
}
