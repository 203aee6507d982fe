/*
 * Looks up, restamps and deletes DataDescriptionHistory records, building a Spring Data Query for
 * each call and delegating every call to the injected MongoMultiVersionsRepositoryDecorator.
 * Lookups and deletes filter on fields of the record, while the status update goes through
 * QueryUtils.findById.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.DataDescriptionHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

/**
 * for data.dataDescriptionHistory
 */
@Slf4j
@Repository
public class DataDescriptionHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * All three conditions are joined with and, so a record matches only when application, code
     * and adpVersion are all equal; findOne then returns a single DataDescriptionHistory for that
     * version.
     */
    public DataDescriptionHistory selectByApplicationAndVersion(final String application,
                                                                final String code,
                                                                final String adpVersion) {
        final Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code)
                .and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(
                new Query(criteria),
                DataDescriptionHistory.class);
    }

    public void updateAdpStatus(final String adpStatus, final String code) {
        // The code argument is passed to QueryUtils.findById rather than matched on the code
        // field, so the filter QueryUtils builds decides which record gets the new adpStatus; no
        // other field is touched.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus", adpStatus),
                DataDescriptionHistory.class);
    }

    public void deleteByCodeAndApplication(final String code, final String application) {
        // adpVersion is not part of this filter, so every history record of this code in this
        // application is deleted, whatever its version.
        final Query query = new Query(Criteria.where("code").is(code)
                .and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, DataDescriptionHistory.class);
    }
}
