/*
 * Reads and changes CustomControlRelationHistory documents through
 * MongoMultiVersionsRepositoryDecorator. A single record is found by its _id together with
 * application and version. Status updates are made by id, and deletes are made by target code
 * within an application.
 */
package com.drarenor.athena.dao.mongodao.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelationHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class CustomControlRelationHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public CustomControlRelationHistory selectByApplicationAndVersion(String application, String code, String adpVersion) {
        // The code is matched against _id, not a code field. A record is found only when its
        // application and adpVersion also match.
        Criteria criteria = Criteria.where("adpApplication").is(application)
                .and("_id").is(code).and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria),CustomControlRelationHistory.class);
    }

    public void updateAdpStatus(String adpStatus, String code) {
        // The filter comes from QueryUtils.findById on the code, so application and version are
        // not checked, and only the first match is updated.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus",adpStatus),CustomControlRelationHistory.class);
    }

    public void deleteByCodeAndApplication(String code, String application) {
        // The match is on targetCode, not _id, so this removes history rows that point at the code
        // within the application.
        Query query = new Query(Criteria.where("targetCode").is(code)
                .and("adpApplication").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query,CustomControlRelationHistory.class);
    }
}
