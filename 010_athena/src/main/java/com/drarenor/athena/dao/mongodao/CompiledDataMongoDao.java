/*
 * Stores CompiledData records and lists those of one application, both through the primary
 * repository decorator.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.CompiledData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Compiled application data.
 */
@Repository
public class CompiledDataMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void insert(CompiledData entity) {
        mongoPrimaryRepositoryDecorator.insert(entity);
    }

    public List<CompiledData> selectByApplication(String application) {
        // Returns every compiled record whose application field equals the argument. No sort is
        // set, so the order is whatever the store yields.
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("application").is(application)), CompiledData.class);
    }
}
