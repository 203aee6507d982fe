/*
 * Looks up, restamps and deletes DataStateHistory records, delegating each call to the
 * MongoMultiVersionsRepositoryDecorator, which is injected with @Resource. Lookups join
 * application, code and adpVersion; the status update reaches its record through
 * QueryUtils.findById.
 */
package com.drarenor.athena.dao.mongodao.data;

import com.drarenor.athena.mongodb.domain.data.DataStateHistory;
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
public class DataStateHistoryMongoDao{
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public DataStateHistory selectByApplicationAndVersion(final String application,
                                                          final String code,
                                                          final String adpVersion) {
        // All three fields must match, so the result is one DataStateHistory of one version of one
        // state code.
        final Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code)
                .and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(
                new Query(criteria),
                DataStateHistory.class);
    }

    public void updateAdpStatus(final String adpStatus, final String code) {
        // The code argument is handed to QueryUtils.findById rather than matched on a code field;
        // only adpStatus changes.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus", adpStatus),
                DataStateHistory.class);
    }

    public void deleteByCodeAndApplication(final String code, final String application) {
        // Without an adpVersion condition, every version of this state's history in the
        // application is deleted.
        final Query query = new Query(Criteria.where("code").is(code)
                .and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, DataStateHistory.class);
    }
}
