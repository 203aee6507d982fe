/*
 * Neo4jActivity documents are read, written and deleted here, on top of MongoBaseOperator's
 * generic queryOne, queryList, insert, update and delete. Most methods build one Mongo query from
 * a few fields: code, nameSpace (the application), pattern, category and sourceType. getByCode
 * resolves a code with fallbacks, first code and then resCode, and, for an individual case taken
 * from the current thread's info, it looks up that case's application before falling back to the
 * standard develop data.
 */
package com.drarenor.athena.service.activity.impl;

import cn.hutool.core.collection.ListUtil;

import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.Neo4jActivityMongoDao;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.base.impl.MongoBaseOperator;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service whose persistence comes from MongoBaseOperator typed to Neo4jActivity.
 */
@Service
public class Neo4jActivityServiceImpl extends MongoBaseOperator<Neo4jActivity> implements Neo4jActivityService {
    /**
     * Both DAOs are set by setter injection; only neo4jActivityMongoDao is used by the methods
     * here.
     */
    private Neo4jActivityMongoDao neo4jActivityMongoDao;
    private ApplicationMongoDao applicationMongoDao;

    @Autowired
    public void setApplicationMongoDao(ApplicationMongoDao applicationMongoDao) {
        this.applicationMongoDao = applicationMongoDao;
    }

    @Autowired
    public void setNeo4jActivityMongoDao(Neo4jActivityMongoDao neo4jActivityMongoDao) {
        this.neo4jActivityMongoDao = neo4jActivityMongoDao;
    }

    @Override
    public Neo4jActivity upsert(Neo4jActivity neo4jActivity){
        String code = neo4jActivity.getCode();
        Query query = new Query(Criteria.where("code").is(code));

        Neo4jActivity neo4jActivityInDb = super.queryOne(query);
        if(neo4jActivityInDb==null){
            super.insert(neo4jActivity);

        }else {
            super.update(neo4jActivity,query);
        }

        return neo4jActivity;
    }

    @Override
    public void deleteSystemDataByApplication(String application){
        super.delete(new Query(Criteria.where("nameSpace").is(application).and("tenantId").is("SYSTEM")));
    }

    @Override
    public List<Neo4jActivity> findAbiStatementByApplication(String appCode) {
        return super.queryList(new Query(Criteria.where("pattern").is("STATEMENT")
                .and("category").is("ABI-STATEMENT")
                .and("nameSpace").is(appCode)));
    }

    @Override
    public Neo4jActivity findNeo4jActivityByCode(String code) {
        return super.queryOne(new Query(Criteria.where("code").is(code)));
    }

    @Override
    public List<Neo4jActivity> getActivityListByPattern(List<String> patterns, String application) {
        if(StringUtils.isEmpty(application)) {
            return super.queryList(new Query(Criteria.where("pattern").in(patterns)));
        }
        return super.queryList(new Query(Criteria.where("pattern").in(patterns).and("nameSpace").is(application)));
    }

    @Override
    public List<Neo4jActivity> getActivityListByPatternsAndApplications(List<String> patterns, List<String> applications) {
        // Either list being empty returns a new empty list without querying.
        if(CollectionUtils.isEmpty(patterns) || CollectionUtils.isEmpty(applications)) {
            return new ArrayList<>();
        }

        return super.queryList(new Query(Criteria.where("pattern").in(patterns).and("nameSpace").in(applications)));
    }

    @Override
    public void deleteByCode(String code) {
        super.delete(new Query(Criteria.where("code").is(code)));
    }

    @Override
    public void deleteByCodes(List<String> codes) {
        super.delete(new Query(Criteria.where("code").in(codes)));
    }

    @Override
    public List<Neo4jActivity> getDataEntryByApplicationAndPattern(String pattern, String application) {
        // Limited to the two document categories named here, within one pattern and application.
        return super.queryList(new Query(Criteria.where("pattern").is(pattern)
                .and("nameSpace").is(application)
                .and("category").in(ListUtil.toList("DESIGNER-SIGN-DOCUMENT","DESIGNER-DOCUMENT"))));
    }

    @Override
    public List<Neo4jActivity> findByApplicationAndPattern(String productCode,List<String> patterns) {
        return super.queryList(new Query(Criteria.where("pattern").in(patterns)
                                        .and("nameSpace").is(productCode)));
    }

    @Override
    public List<Neo4jActivity> findByApplicationAndPatternAndCategory(String productCode,
                                                                      List<String> patterns, String category) {
        return super.queryList(new Query(Criteria.where("pattern").in(patterns)
                                        .and("nameSpace").is(productCode)
                                        .and("category").is(category)));
    }

    @Override
    public List<Neo4jActivity> findActivityByCodes(List<String> codes) {
        return super.queryList(new Query(Criteria.where("code").in(codes)));
    }

    @Override
    public List<Neo4jActivity> getByApplication(String application) {
        return super.queryList(new Query(Criteria.where("nameSpace").is(application)));
    }

    @Override
    public List<Neo4jActivity> getByApplicationAndSortAsc(String application) {
        return super.queryListByCreateTimeAsc(new Query(Criteria.where("nameSpace").is(application)));
    }

    @Override
    public void deleteByMap(Map<String, Object> param) {
        Criteria criteria = new Criteria();
        param.forEach((k, v)-> criteria.and(k).is(v));
        super.delete(new Query(criteria));
    }

    @Override
    public List<Neo4jActivity> findAll() {
        return super.queryList(new Query());
    }

    @Override
    public List<Neo4jActivity> getUibootDataEntry(Collection<String> application) {
        // The $ne condition also matches documents that have no sourceType field.
        Criteria criteria = Criteria.where("pattern").is("DATA_ENTRY").and("nameSpace").in(application).and("sourceType").ne("MODEL_DRIVEN");
        Query query = new Query(criteria);
        return super.queryList(query);
    }

    /**
     * Only STATEMENT activities in the two supported categories are returned, and only those whose
     * _pageMode is "pageView" or missing.
     */
    @Override
    public List<Neo4jActivity> getUibootReport(Collection<String> application) {
        //Filter UIBOOT support statement category
        Criteria criteria = Criteria.where("pattern").is("STATEMENT").and("nameSpace").in(application).and("category")
                .in(Arrays.asList("ABI-STATEMENT", "CUSTOM-STATEMENT-DETAIL")).orOperator(
                        Criteria.where("_pageMode").is("pageView"),
                        Criteria.where("_pageMode").exists(false)
                );
        Query query = new Query(criteria);
        return super.queryList(query);
    }

    @Override
    public void updateField(String code, String fieldName, Object o) {
        Update update = new Update();
        update.set(fieldName, o);
        mongoMultiVersionsRepositoryDecorator.updateFirst(new Query(Criteria.where("code").is(code)), update, Neo4jActivity.class);
    }

    @Override
    public Neo4jActivity getByCode(String code) {
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();

        if(individualCase) {
            // Individual-case mode fails here with an assertion error when the thread carries no
            // case application code.
            Assert.isTrue(StringUtils.isNotBlank(CurThreadInfoUtils.getIndividualCaseAppCode()),"没有个案应用信息");

            Neo4jActivity neo4jActivity = neo4jActivityMongoDao.selectByCodeAndNameSpace(code, CurThreadInfoUtils.getIndividualCaseAppCode());

            if(neo4jActivity == null) {
                neo4jActivity = neo4jActivityMongoDao.selectByResCodeAndNameSpace(code, CurThreadInfoUtils.getIndividualCaseAppCode());
            }

            if(neo4jActivity == null) {
                // The outer call selects the "develop" branch and the inner call the standard
                // database, and only then does the code lookup run.
                neo4jActivity = SwitchDatabaseUtils.switchBranchDatabase("develop", () -> {
                    return SwitchDatabaseUtils.switchStandardDatabase(() -> {
                        return neo4jActivityMongoDao.selectByCode(code);
                    });
                });

                if(neo4jActivity == null) {
                    neo4jActivity = SwitchDatabaseUtils.switchBranchDatabase("develop", () -> {
                        return SwitchDatabaseUtils.switchStandardDatabase(() -> {
                            return neo4jActivityMongoDao.selectByResCode(code);
                        });
                    });
                }
            }


            return neo4jActivity;
        }


        // Outside individual-case mode no database switch is applied.
        Neo4jActivity neo4jActivity = neo4jActivityMongoDao.selectByCode(code);
        if(neo4jActivity == null) {
            neo4jActivity = neo4jActivityMongoDao.selectByResCode(code);
        }
        return neo4jActivity;

    }

}
