/*
 * Reads, status-updates and deletes TaskHistory documents. Each method builds a Spring Data
 * MongoDB Criteria, Query or Update and passes it, with TaskHistory.class, to the injected
 * MongoMultiVersionsRepositoryDecorator. The methods share only that decorator and need no call
 * order.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.mongodb.domain.task.TaskHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class TaskHistoryMongoDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * All three fields must match exactly, so the same code and application under another
     * adpVersion is not returned.
     */
    public TaskHistory selectByApplicationAndVersion(String application, String code, String adpVersion) {
        Criteria criteria = Criteria.where("application").is(application).and("code").is(code)
                .and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), TaskHistory.class);
    }

    /**
     * Status comes first and code second. The code goes through QueryUtils.findById, so it is used
     * as an identifier rather than matched against the code field. Only adpStatus is set, and only
     * on the first match.
     */
    public void updateAdpStatus(String adpStatus,String code) {
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus", adpStatus),TaskHistory.class);
    }

    /**
     * The filter has no adpVersion term, so it matches history records of every version for this
     * code and application.
     */
    public void deleteByCodeAndApplication(String code, String application) {
        Query query = new Query(Criteria.where("code").is(code).and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query,TaskHistory.class);
    }

}
