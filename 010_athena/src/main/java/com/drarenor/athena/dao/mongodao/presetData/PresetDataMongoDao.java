/*
 * Looks up a single platform setting by its key field, through the primary repository decorator
 * instead of the multi-versions one that the other data access classes here use.
 */
package com.drarenor.athena.dao.mongodao.presetData;

import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Platform settings (presetData) by key, in the primary database.
 */
@Repository
public class PresetDataMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public PresetData selectOneByKey(String key) {
        // Matches on the field named key and returns one document.
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("key").is(key)), PresetData.class);
    }
}
