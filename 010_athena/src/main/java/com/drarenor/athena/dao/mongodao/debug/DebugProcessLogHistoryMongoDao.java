/*
 * Gives typed read, write, count and delete access to DebugProcessLogHistory documents, handing
 * every call to the shared MongoMultiVersionsRepositoryDecorator together with the
 * DebugProcessLogHistory class. Lookups and deletions by process id build an equality query on the
 * processId field, while updateById targets one document by its object id. The class keeps no
 * state beyond the injected decorator, so its methods can be called in any order.
 */
package com.drarenor.athena.dao.mongodao.debug;

import com.drarenor.athena.mongodb.domain.debug.DebugProcessLogHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.UpdateUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class DebugProcessLogHistoryMongoDao {

    /**
     * Field-injected by Spring with no setter or constructor. An instance created with new keeps
     * this null, and every method would then fail on its first call.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public DebugProcessLogHistory findOne(Query query){
        return mongoMultiVersionsRepositoryDecorator.findOne(query,DebugProcessLogHistory.class);
    }

    public List<DebugProcessLogHistory>  find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, DebugProcessLogHistory.class);
    }

    /**
     * Uses findOne, so when several history records share a processId the caller gets only one of
     * them. A null processId matches documents where the field is null or absent.
     */
    public DebugProcessLogHistory findByProcessId(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, DebugProcessLogHistory.class);
    }

    public DebugProcessLogHistory insert(DebugProcessLogHistory debugProcessLog ){
        return   mongoMultiVersionsRepositoryDecorator.insert(debugProcessLog);
    }

    public DebugProcessLogHistory save(DebugProcessLogHistory debugProcessLog ){
        return mongoMultiVersionsRepositoryDecorator.save(debugProcessLog);
    }

    public Long count(Query query) {
        return mongoMultiVersionsRepositoryDecorator.count(query, DebugProcessLogHistory.class);
    }

    /**
     * Deletes by processId through the decorator's removeMain rather than remove. It returns the
     * Long the decorator reports.
     */
    public Long remove(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        return mongoMultiVersionsRepositoryDecorator.removeMain(query,DebugProcessLogHistory.class);
    }

    /**
     * Matches on the entity's object id and writes the update that UpdateUtils.getUpdate derives
     * from the entity. The entity must therefore already carry the object id of a stored record.
     */
    public void updateById(DebugProcessLogHistory debugProcessLog) {
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(debugProcessLog.getObjectId()), UpdateUtils.getUpdate(debugProcessLog), DebugProcessLogHistory.class);
    }

    /**
     * Passes the caller's query unchanged to removeMain, so it deletes whatever that query
     * matches, whatever the parameter name suggests.
     */
    public void removeMain(Query byId) {
             mongoMultiVersionsRepositoryDecorator.removeMain(byId,DebugProcessLogHistory.class);
    }
}
