/*
 * Passes activity (Activity) reads and writes to the multi-versions repository decorator. It
 * offers query-based find and findOne, batch insert, and save and delete of a given entity. It
 * also has one lookup by code within a tenant.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Activities (task steps) of the current branch.
 */
@Repository
public class ActivityMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void delete(Activity entity) {
        mongoMultiVersionsRepositoryDecorator.delete(entity);
    }

    public List<Activity> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, Activity.class);
    }

    public Activity findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Activity.class);
    }

    public void insertAll(List<Activity> entities) {
        // Inserts the whole list in one decorator call rather than one entity at a time.
        mongoMultiVersionsRepositoryDecorator.insertAll(entities);
    }

    public Activity save(Activity entity) {
        return mongoMultiVersionsRepositoryDecorator.save(entity);
    }

    public Activity getActivityByCodeAndTenantId(String code, String tenantId) {
        // Looks up an activity code within a tenant, so the same code under another tenantId is a
        // different activity.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code).and("tenantId").is(tenantId)), Activity.class);
    }
}
