/*
 * Stores and looks up designer rules through RuleMongoDao, keyed by application, domain and
 * domainId. The single save stamps edit info on every write and create info only on rules without
 * an objectId, and the batch save runs each rule through that same path. updateTenantId saves
 * directly, with no audit stamping. Lookups build Mongo criteria in which a null domainId widens
 * the match to the whole application and domain. Copying reads the source rules, rewrites their
 * owner, key, tenant and audit info in place, and inserts them all in one call.
 */
package com.drarenor.athena.service.task.impl;

import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.dao.mongodao.rule.RuleMongoDao;
import com.drarenor.athena.dto.task.RuleVo;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Rules (collection "rules") of the designer: each belongs to a domain (DomainTypeEnum type, or the
 * page kind such as "DataEntry") and to the code of its owner (domainId).
 */
@Slf4j
@Service
public class RuleServiceImpl implements RuleService {

    @Autowired
    private RuleMongoDao ruleMongoDao;

    @Override
    public void saveRule(Rule rule) {
        UserHelper.fillEditInfo(rule);
        // A rule without an objectId is treated as new and also gets create info; a rule that has
        // one keeps its existing create info.
        if (rule.getObjectId() == null) {
            UserHelper.fillCreateInfo(rule);
        }
        ruleMongoDao.save(rule);
    }

    @Override
    public void batchSaveRule(BatchRule batchRule) {
        // A null batch, or a batch whose rule list is null or empty, does nothing.
        if (batchRule == null || CollectionUtils.isEmpty(batchRule.getRules())) {
            return;
        }
        batchRule.getRules().forEach(this::saveRule);
    }

    @Override
    public List<Rule> findByDomainId(String domainId) {
        // The DAO takes a list, so the single id is wrapped; List.of throws NullPointerException
        // for a null domainId.
        return ruleMongoDao.findByDomainId(List.of(domainId));
    }

    @Override
    public List<Rule> findByApplicationAndDomainId(String application, String domain, String domainId) {
        Criteria criteria = Criteria.where("application").is(application).and("domain").is(domain);
        // A null domainId drops this condition and returns every rule of the application and
        // domain. Criteria.and appends to the same criteria chain, so the query is narrowed even
        // though the return value is discarded.
        if (domainId != null) {
            criteria.and("domainId").is(domainId);
        }
        return ruleMongoDao.selectByQuery(new Query(criteria));
    }

    @Override
    public List<RuleVo> getRulesByCode(String application, String domain, String domainId) {
        return findByApplicationAndDomainId(application, domain, domainId).stream().map(rule -> {
            RuleVo ruleVo = new RuleVo();
            // Copies the properties the two classes share by name; any other RuleVo property stays
            // unset.
            BeanUtils.copyProperties(rule, ruleVo);
            return ruleVo;
        }).collect(Collectors.toList());
    }

    @Override
    public void deleteByAssignment(String domain, String domainId) {
        // Matches on domain and domainId only, so that owner's rules are deleted in every
        // application.
        ruleMongoDao.delete(new Query(Criteria.where("domain").is(domain).and("domainId").is(domainId)));
    }

    @Override
    public void deleteByDomainIdAndDomainAndAppCode(String domainId, String domain, String application) {
        ruleMongoDao.delete(new Query(Criteria.where("domainId").is(domainId).and("domain").is(domain)
                .and("application").is(application)));
    }

    @Override
    public void copy(String application, String domainId, String domain, String newDomainId, String tenantId) {
        List<Rule> rules = findByApplicationAndDomainId(application, domain, domainId);
        for (Rule rule : rules) {
            // String.replace swaps every literal occurrence, e.g. key T1_check with domainId T1
            // and newDomainId T2 becomes T2_check.
            if (rule.getKey() != null) {
                rule.setKey(rule.getKey().replace(domainId, newDomainId));
            }
            // Clearing objectId keeps the copies from carrying the source documents' ids, so they
            // go in alongside the originals.
            rule.setObjectId(null);
            rule.setDomainId(newDomainId);
            // Only task-domain rules also have taskCode moved to the new owner.
            if (DomainTypeEnum.TASK.getType().equals(domain)) {
                rule.setTaskCode(newDomainId);
            }
            rule.setTenantId(tenantId);
            UserHelper.fillCreateInfo(rule);
            UserHelper.fillEditInfo(rule);
        }
        // Skips the insert call when the source owner had no rules.
        if (!rules.isEmpty()) {
            ruleMongoDao.insertAll(rules);
        }
    }

    @Override
    public void updateTenantId(List<Rule> rules, String tenantId) {
        if (CollectionUtils.isEmpty(rules)) {
            return;
        }
        // Each rule is saved on its own with the new tenant; unlike saveRule, no edit or create
        // info is stamped.
        rules.forEach(rule -> {
            rule.setTenantId(tenantId);
            ruleMongoDao.save(rule);
        });
    }
}
