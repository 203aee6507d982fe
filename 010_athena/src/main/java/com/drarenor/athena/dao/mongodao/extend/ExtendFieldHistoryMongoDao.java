/*
 * Builds Mongo queries over ExtendFieldHistory records, keyed by primaryKey, code, application and
 * adpVersion, and runs them through MongoMultiVersionsRepositoryDecorator. Removal by version uses
 * the decorator's removeMain, while removal by code and application uses delete.
 */
package com.drarenor.athena.dao.mongodao.extend;

import com.drarenor.athena.mongodb.domain.extendField.ExtendFieldHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ExtendFieldHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * The version filter is added only when adpVersion is not blank. A null, empty or whitespace
     * version therefore removes history for the listed codes across every version; for example,
     * codes [a, b] with version "" match all records of a and b.
     */
    public void delByVersion(List<String> codes, String adpVersion) {
        Criteria criteria=Criteria.where("primaryKey").in(codes);
        if (StringUtils.isNotBlank(adpVersion)){
            criteria.and("adpVersion").is(adpVersion);
        }
        Query query = new Query(criteria);
        mongoMultiVersionsRepositoryDecorator.removeMain(query, ExtendFieldHistory.class);
    }

    /**
     * Unlike delByVersion, this always applies the adpVersion condition, even when it is blank.
     */
    public List<ExtendFieldHistory> queryByVersion(List<String> codes, String adpVersion) {
        Criteria criteria=Criteria.where("adpVersion").is(adpVersion).and("primaryKey").in(codes);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, ExtendFieldHistory.class);
    }

    public void insertAll(List<ExtendFieldHistory> extendFieldHistories) {
        mongoMultiVersionsRepositoryDecorator.insertAll(extendFieldHistories);
    }

    /**
     * Matches on the code field, not on primaryKey as the list queries do.
     */
    public ExtendFieldHistory selectByApplicationAndVersion(String application, String code, String adpVersion) {
        Criteria criteria = Criteria.where("application").is(application).and("code").is(code).and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria),ExtendFieldHistory.class);
    }

    /**
     * The code argument goes to QueryUtils.findById to pick the record, and the Update sets only
     * adpStatus, so other fields stay as they are.
     */
    public void updateAdpStatus(String adpStatus, String code) {
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),new Update().set("adpStatus",adpStatus),ExtendFieldHistory.class);
    }

    /**
     * Removes through delete rather than removeMain, which delByVersion uses.
     */
    public void deleteByCodeAndApplication(String code, String application) {
        Query query = new Query(Criteria.where("primaryKey").is(code).and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query,ExtendFieldHistory.class);
    }
}
