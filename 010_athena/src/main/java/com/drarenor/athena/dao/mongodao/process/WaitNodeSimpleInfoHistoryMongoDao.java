/*
 * Reads and writes WaitNodeSimpleInfoHistory documents in MongoDB. Each method builds a Spring
 * Data Query from its arguments and passes it, with the entity class, to the shared
 * MongoMultiVersionsRepositoryDecorator, which does the actual database work. Records are matched
 * by nodeId and application, by processId and adpVersion, by nodeId and adpVersion, or by the
 * query that QueryUtils.findById builds from a code. The class holds no state except the injected
 * decorator.
 */
package com.drarenor.athena.dao.mongodao.process;

import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfoHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class WaitNodeSimpleInfoHistoryMongoDao {
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Only the adpStatus field is set, on the first document that the findById query for code
     * matches. Note the argument order: the status comes first, then the code.
     */
    public void updateAdpStatus(String adpStatus,String code){
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code)
                ,new Update().set("adpStatus", adpStatus), WaitNodeSimpleInfoHistory.class);
    }

    /**
     * Despite the method name, the code argument is matched against nodeId. A document is deleted
     * only if both nodeId and application are equal.
     */
    public void deleteByCodeAndApplication(String nodeId,String application){
        Query query = new Query(Criteria.where("nodeId").is(nodeId).and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, WaitNodeSimpleInfoHistory.class);
    }

    public void insert(WaitNodeSimpleInfoHistory waitNodeSimpleInfoHistory){
        mongoMultiVersionsRepositoryDecorator.insert(waitNodeSimpleInfoHistory);
    }

    public List<WaitNodeSimpleInfoHistory> queryByVersion(String processId, String adpVersion){
        Query query = new Query();
        query.addCriteria(Criteria.where("processId").is(processId).and("adpVersion").is(adpVersion));
        return mongoMultiVersionsRepositoryDecorator.find(query, WaitNodeSimpleInfoHistory.class);
    }

    /**
     * Uses the same processId and adpVersion filter as queryByVersion, but passes it to removeMain
     * instead of a plain delete.
     */
    public void delByVersion(String processId, String adpVersion){
        Criteria criteria = Criteria.where("processId").is(processId).and("adpVersion").is(adpVersion);
        Query query = new Query(criteria);
        mongoMultiVersionsRepositoryDecorator.removeMain(query, WaitNodeSimpleInfoHistory.class);
    }

    public void save(WaitNodeSimpleInfoHistory waitNodeSimpleInfoHistory){
        mongoMultiVersionsRepositoryDecorator.save(waitNodeSimpleInfoHistory);
    }

    /**
     * The arguments are nodeId first, then adpVersion, the reverse of the order in the method
     * name. Only one result is returned through findOne, even if several documents share both
     * values.
     */
    public WaitNodeSimpleInfoHistory queryByVersionAndNodeId(String nodeId, String adpVersion){
    	Query query = new Query();
        query.addCriteria(Criteria.where("nodeId").is(nodeId).and("adpVersion").is(adpVersion));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, WaitNodeSimpleInfoHistory.class);
    }
  
}
