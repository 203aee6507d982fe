/*
 * Reads, status-updates and deletes TaskRelationHistory documents through the injected
 * MongoMultiVersionsRepositoryDecorator. The application field here is named applicationCode, not
 * application.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.mongodb.domain.tag.TaskRelationHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class TaskRelationHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * code is matched against _id, not taskCode, so callers must pass the record's id.
     * applicationCode and adpVersion must also match.
     */
    public TaskRelationHistory selectByApplicationAndVersion(String application, String code, String adpVersion) {
        Criteria criteria = Criteria.where("applicationCode").is(application).and("_id").is(code)
                .and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), TaskRelationHistory.class);
    }

    /**
     * code goes through QueryUtils.findById, and only adpStatus is set on the first matching
     * record.
     */
    public void updateAdpStatus(String adpStatus,String code) {
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus", adpStatus), TaskRelationHistory.class);
    }

    /**
     * Here code matches taskCode, unlike the _id lookup above. There is no adpVersion term, so
     * history for every version of that task in the application is matched.
     */
    public void deleteByCodeAndApplication(String code, String application) {
        Query query = new Query(Criteria.where("taskCode").is(code).and("applicationCode").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, TaskRelationHistory.class);
    }

}
