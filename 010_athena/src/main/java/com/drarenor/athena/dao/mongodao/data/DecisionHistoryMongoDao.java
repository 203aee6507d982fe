/*
 * Looks up, restamps and deletes DecisionHistory records, delegating each call to the injected
 * MongoMultiVersionsRepositoryDecorator with a Spring Data Query built here. Lookups join
 * application, code and adpVersion, and status updates locate their record through
 * QueryUtils.findById.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.DecisionHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

/**
 * for data.decisionHistory
 */

@Slf4j
@Repository
public class DecisionHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public DecisionHistory selectByApplicationAndVersion(final String application,
                                                         final String code,
                                                         final String adpVersion) {
        // Only a record matching application, code and adpVersion together is found, which selects
        // one stored version of a decision.
        final Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code)
                .and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(
                new Query(criteria),
                DecisionHistory.class);
    }

    public void updateAdpStatus(final String adpStatus, final String code) {
        // The code argument is passed to QueryUtils.findById instead of filtering on a code field,
        // and only adpStatus is set on the match.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus", adpStatus),
                DecisionHistory.class);
    }

    public void deleteByCodeAndApplication(final String code, final String application) {
        // No adpVersion condition is applied, so all history versions of this decision in the
        // application are deleted at once.
        final Query query = new Query(Criteria.where("code").is(code)
                .and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, DecisionHistory.class);
    }
}
