/*
 * Stores and queries RuleHistory documents through the shared
 * MongoMultiVersionsRepositoryDecorator. Entries are selected by a list of domainIds with an
 * optional or required adpVersion, by application plus key plus adpVersion, by the findById query
 * for a code, or by key plus application. Each method builds its criteria and delegates; the class
 * keeps no state except the decorator.
 */
package com.drarenor.athena.dao.mongodao.rule;

import com.drarenor.athena.mongodb.domain.rules.RuleHistory;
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
public class RuleHistoryMongoDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public void delByVersion(List<String> codes, String adpVersion){
        // The adpVersion filter is added only when the value is non-blank. With a null or blank
        // version, every entry whose domainId is in codes is passed to removeMain, across all
        // versions. An empty codes list produces $in [] and matches nothing.
        Criteria criteria = Criteria.where("domainId").in(codes);
        if(StringUtils.isNotBlank(adpVersion)){
            criteria.and("adpVersion").is(adpVersion);
        }
        Query query = new Query(criteria);
        mongoMultiVersionsRepositoryDecorator.removeMain(query, RuleHistory.class);
    }

    /**
     * Unlike delByVersion, adpVersion is always part of the filter, so a null adpVersion becomes
     * is(null) and selects only entries without a version.
     */
    public List<RuleHistory> queryByVersion(List<String> codes, String adpVersion){
        Criteria criteria =
                Criteria.where("adpVersion").is(adpVersion)
                        .and("domainId").in(codes);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query,  RuleHistory.class);
    }

    public void insertAll(List<RuleHistory> ruleHistories){
        mongoMultiVersionsRepositoryDecorator.insertAll(ruleHistories);
    }

    public RuleHistory save(RuleHistory ruleHistory){
        return mongoMultiVersionsRepositoryDecorator.save(ruleHistory);
    }

    /**
     * The code argument is compared with the key field, not domainId.
     */
    public RuleHistory selectByApplicationAndVersion(String application, String code, String adpVersion) {
        Criteria criteria = Criteria.where("application").is(application).and("key").is(code).and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), RuleHistory.class);
    }

    /**
     * Sets only adpStatus, on the first document the findById query for code matches.
     */
    public void updateAdpStatus(String adpStatus,String code){
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code)
                ,new Update().set("adpStatus", adpStatus), RuleHistory.class);
    }

    /**
     * Here too the code argument is matched against key, together with application.
     */
    public void deleteByCodeAndApplication(String code,String application){
        Query query = new Query(Criteria.where("key").is(code).and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, RuleHistory.class);
    }
}
