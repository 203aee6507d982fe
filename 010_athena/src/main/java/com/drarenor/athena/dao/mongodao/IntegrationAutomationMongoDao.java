/*
 * Reads, creates and updates IntegrationAutomationInfo documents through the multi-versions
 * repository decorator, with the caller building the query for reads.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.domain.modeldesign.IntegrationAutomationInfo;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Integration automation settings of the current branch.
 */
@Repository
public class IntegrationAutomationMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public IntegrationAutomationInfo findOne(Query query) {
        // Yields at most one document for the caller's query. When several match, which one comes
        // back depends on any sort in that query, since none is added here.
        return mongoMultiVersionsRepositoryDecorator.findOne(query, IntegrationAutomationInfo.class);
    }

    public void insert(IntegrationAutomationInfo entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public void updateById(IntegrationAutomationInfo entity) {
        // Goes through save, as the other DAOs here do for their updates; no update document is
        // built, so the entity is passed whole.
        mongoMultiVersionsRepositoryDecorator.save(entity);
    }
}
