/*
 * Counts, checks and lists monitor rules (MonitorRule) through the multi-versions repository
 * decorator. The queries are either built by the caller or match on code or businessCode.
 */
package com.drarenor.athena.dao.mongodao.monitorRule;

import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Monitor rules of the current branch.
 */
@Repository
public class MonitorRuleMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public long count(Query query) {
        return mongoMultiVersionsRepositoryDecorator.count(query, MonitorRule.class);
    }

    public boolean existByCode(String code) {
        // Counts matches instead of loading a rule, and returns true when one or more rules have
        // the code, duplicates included.
        return mongoMultiVersionsRepositoryDecorator.count(new Query(Criteria.where("code").is(code)), MonitorRule.class) > 0;
    }

    public List<MonitorRule> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, MonitorRule.class);
    }

    public List<MonitorRule> findByBusinessCode(String businessCode) {
        // Returns every rule of the business object; no sort is set, so the order is not fixed.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("businessCode").is(businessCode)), MonitorRule.class);
    }
}
