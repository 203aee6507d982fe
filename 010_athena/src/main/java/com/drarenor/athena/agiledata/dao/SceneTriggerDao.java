/*
 * Looks up one scene trigger by its code through the multi-versions Mongo decorator, either in any
 * state or only when its nested metric is enabled.
 */
package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * @Desc :场景/指标表 Dao
 */
@Repository
public class SceneTriggerDao {

    /**
     * metric.status of an enabled metric (0 = draft, 1 = enabled, 2 = disabled).
     */
    private static final int METRIC_STATUS_OPEN = 1;

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public SceneTrigger getSceneTrigger(String code) {
        // Has no status filter, so draft and disabled metrics are found too; getOpenSceneTrigger
        // adds metric.status = 1 to the same query.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), SceneTrigger.class);
    }

    /**
     * The metric of the code, only while it is enabled.
     */
    public SceneTrigger getOpenSceneTrigger(String code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code).and("metric.status").is(METRIC_STATUS_OPEN)), SceneTrigger.class);
    }
}
