/*
 * Passes flow graph (FlowGraph) reads and writes to the multi-versions repository decorator.
 * Besides insert, save, delete and a query-based findOne, it finds graphs by code within a tenant.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Flow graphs of tasks, in the current branch.
 */
@Repository
public class FlowGraphMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void delete(FlowGraph entity) {
        // Deletes the given entity object, not the result of a query.
        mongoMultiVersionsRepositoryDecorator.delete(entity);
    }

    public FlowGraph findByCodeAndTenantId(String code, String tenantId) {
        // Both code and tenantId must match, so graphs with the same code in other tenants are not
        // returned.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code).and("tenantId").is(tenantId)), FlowGraph.class);
    }

    public FlowGraph findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, FlowGraph.class);
    }

    public void insert(FlowGraph entity) {
        mongoMultiVersionsRepositoryDecorator.insert(entity);
    }

    public FlowGraph save(FlowGraph entity) {
        return mongoMultiVersionsRepositoryDecorator.save(entity);
    }
}
