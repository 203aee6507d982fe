/*
 * Reads and writes records of which user opened which application, through the primary Mongo
 * repository decorator. A record is found by the triple of user, tenant and application.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.AccessRecord;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Records of who opened which application.
 */
@Repository
public class AccessRecordMongoDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    /**
     * Adds a new access record document.
     */
    public void insert(AccessRecord entity) {
        mongoPrimaryRepositoryDecorator.insert(entity);
    }

    public void save(AccessRecord entity) {
        mongoPrimaryRepositoryDecorator.save(entity);
    }

    /**
     * All three fields must match exactly. If several records match, only one is returned, so
     * callers rely on one record per user, tenant and application.
     */
    public AccessRecord selectOneByUserIdAndTenantIdAndApplication(String userId, String tenantId, String application) {
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("userId").is(userId).and("tenantId").is(tenantId).and("application").is(application)), AccessRecord.class);
    }
}
