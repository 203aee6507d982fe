/*
 * Inserts, saves and reads SysAppBranchLog entries through the primary repository decorator. Reads
 * go by raw _id or fetch the newest successful entry of an application.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.system.SysAppBranchLog;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Log of branch operations on applications.
 */
@Repository
public class SysAppBranchLogMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public SysAppBranchLog findOneByObjectId(String objectId) {
        // The argument is compared directly with _id.
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("_id").is(objectId)), SysAppBranchLog.class);
    }

    public SysAppBranchLog insert(SysAppBranchLog entity) {
        return mongoPrimaryRepositoryDecorator.insert(entity);
    }

    public void save(SysAppBranchLog entity) {
        mongoPrimaryRepositoryDecorator.save(entity);
    }

    /**
     * The latest successful branch operation on an application.
     */
    public SysAppBranchLog findLatestSuccessOneByApplication(String application) {
        // Sorting by createDate descending before findOne makes the first match the newest. For
        // example, entries with createDate t1 < t2 give the t2 entry. Entries with equal
        // createDate come back in no fixed order.
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("application").is(application).and("status").is("success"))
                .with(Sort.by(Sort.Direction.DESC, "createDate")), SysAppBranchLog.class);
    }
}
