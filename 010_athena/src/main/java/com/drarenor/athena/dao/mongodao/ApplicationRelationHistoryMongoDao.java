/*
 * Accesses ApplicationRelationHistory documents through an injected
 * MongoMultiVersionsRepositoryDecorator: a lookup by appCode, code and adpVersion, an in-place
 * adpStatus update, and a delete by code and appCode. The methods share only the decorator and
 * need no call order.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.ApplicationRelationHistory;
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
public class ApplicationRelationHistoryMongoDao {
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public ApplicationRelationHistory selectByApplicationAndVersion(String application, String code, String adpVersion) {
        Criteria criteria = Criteria.where("appCode").is(application).and("code").is(code).and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), ApplicationRelationHistory.class);
    }

    public void updateAdpStatus(String adpStatus,String code) {
        // updateFirst changes at most one document and sets only adpStatus. The code argument is
        // passed to QueryUtils.findById, unlike the other methods, which match the code field
        // directly.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),new Update().set("adpStatus",adpStatus),ApplicationRelationHistory.class);
    }

    public void deleteByCodeAndApplication(String code, String application) {
        // A record is removed only when both code and appCode match.
        Query query = new Query(Criteria.where("code").is(code).and("appCode").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query);
    }

}
