/*
 * Reads and writes activity visibility settings, keyed by appCode and key, through a
 * multi-repository decorator that Spring injects by setter. It offers one paged read of keys per
 * application, a single-document lookup, and insert and delete of whole objects.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.ActivityVisibleConfig;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ActivityVisibleConfigMongoDao {
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    /**
     * Spring calls this setter to inject the decorator. Every method here needs it to be set
     * first.
     */
    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator) {
        this.mongoMultiRepositoryDecorator = mongoMultiRepositoryDecorator;
    }

    public List<String> selectKeyByApplicationPageable(String application, Pageable pageable){
        Criteria criteria = Criteria.where("appCode").is(application);
        Query query = new Query(criteria);
        // Sorting by _id keeps the pages stable across calls, and only key is projected, so the
        // list holds just the keys.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        query.fields().include("key");
        return mongoMultiRepositoryDecorator.find(query, ActivityVisibleConfig.class).stream().map(ActivityVisibleConfig::getKey).collect(Collectors.toList());
    }

    public ActivityVisibleConfig selectByKeyAndApplication(String key, String application){
        // Both appCode and key must match exactly. findOne returns null when no document matches.
        Criteria criteria = Criteria.where("appCode").is(application).and("key").is(key);
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria), ActivityVisibleConfig.class);
    }

    public void insert(ActivityVisibleConfig activityVisibleConfig) {
        mongoMultiRepositoryDecorator.insert(activityVisibleConfig);
    }

    public void delete(ActivityVisibleConfig activityVisibleConfig) {
        mongoMultiRepositoryDecorator.delete(activityVisibleConfig);
    }
}
