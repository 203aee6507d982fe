/*
 * Looks up, restamps and deletes DataFeatureSetHistory records, delegating each call to the
 * injected MongoMultiVersionsRepositoryDecorator with a Spring Data Query built here. Lookups use
 * application, code and adpVersion together; status updates target a record through
 * QueryUtils.findById.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.DataFeatureSetHistory;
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
public class DataFeatureSetHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * A record matches only when application, code and adpVersion all match, which picks one
     * stored version of a feature set.
     */
    public DataFeatureSetHistory selectByApplicationAndVersion(final String application,
                                                               final String code,
                                                               final String adpVersion) {
        final Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code)
                .and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(
                new Query(criteria),
                DataFeatureSetHistory.class);
    }

    public void updateAdpStatus(final String adpStatus, final String code) {
        // The code argument goes to QueryUtils.findById, not to a code field filter, and only
        // adpStatus is set on the matched record.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus", adpStatus),
                DataFeatureSetHistory.class);
    }

    public void deleteByCodeAndApplication(final String code, final String application) {
        // No version condition is applied, so all history versions of this code within the
        // application are deleted together.
        final Query query = new Query(Criteria.where("code").is(code)
                .and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, DataFeatureSetHistory.class);
    }

}
