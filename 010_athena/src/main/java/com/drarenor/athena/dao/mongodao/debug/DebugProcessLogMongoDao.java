/*
 * Gives typed read, write, count and delete access to DebugProcessLog documents through the shared
 * MongoMultiVersionsRepositoryDecorator. Records can be looked up or removed by either processId
 * or nodeId, each through a single-field equality query. updateById targets one document by its
 * object id. Apart from the injected decorator the class holds no state, so calls need no
 * particular order.
 */
package com.drarenor.athena.dao.mongodao.debug;

import com.drarenor.athena.mongodb.domain.debug.DebugProcessLog;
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
public class DebugProcessLogMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public DebugProcessLog findOne(Query query){
        return mongoMultiVersionsRepositoryDecorator.findOne(query,DebugProcessLog.class);
    }

    public List<DebugProcessLog>  find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, DebugProcessLog.class);
    }

    /**
     * Uses findOne, so if several logs share a processId only one is returned. A null argument
     * matches documents whose processId is null or missing.
     */
    public DebugProcessLog findByProcessId(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, DebugProcessLog.class);
    }

    /**
     * Works the same way as findByProcessId but on nodeId: a nodeId shared by several logs yields
     * just one of them.
     */
    public DebugProcessLog findByNodeId(String nodeId) {
        Query query = new Query(Criteria.where("nodeId").is(nodeId));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, DebugProcessLog.class);
    }

    public DebugProcessLog insert(DebugProcessLog debugProcessLog ){
        return   mongoMultiVersionsRepositoryDecorator.insert(debugProcessLog);
    }

    public DebugProcessLog save(DebugProcessLog debugProcessLog ){
        return mongoMultiVersionsRepositoryDecorator.save(debugProcessLog);
    }

    public Long count(Query query) {
        return mongoMultiVersionsRepositoryDecorator.count(query, DebugProcessLog.class);
    }

    /**
     * Both removal methods here call the decorator's remove, not removeMain as the history DAO
     * does, and they return its Long result.
     */
    public Long removeByNodeId(String nodeId) {
        Query query = new Query(Criteria.where("nodeId").is(nodeId));
        return mongoMultiVersionsRepositoryDecorator.remove(query,DebugProcessLog.class);
    }

    public Long removeByProcessId(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        return mongoMultiVersionsRepositoryDecorator.remove(query,DebugProcessLog.class);
    }

    /**
     * Selects the document through QueryUtils.findById on the entity's object id and applies the
     * update that UpdateUtils.getUpdate builds from the entity. An entity without an object id
     * cannot target a stored record.
     */
    public void updateById(DebugProcessLog debugProcessLog) {
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(debugProcessLog.getObjectId()), UpdateUtils.getUpdate(debugProcessLog), DebugProcessLog.class);
    }

    /**
     * Passes the given query straight to remove, so it deletes whatever that query matches, not
     * only a single id.
     */
    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.remove(byId,DebugProcessLog.class);
    }
}
