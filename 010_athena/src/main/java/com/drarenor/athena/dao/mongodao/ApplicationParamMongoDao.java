/*
 * Reads, inserts and deletes ApplicationParam documents through a MongoMultiRepositoryDecorator
 * that Spring supplies via setter injection and that every method uses. Lookups filter on appCode
 * combined with paramCode, nested value fields, paramCatg, sceneCatg or type. List results come
 * back in ascending _id order.
 */
package com.drarenor.athena.dao.mongodao;

import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Application Params DAO
 * </p>
 *
 */
@Slf4j
@Repository
public class ApplicationParamMongoDao {

    /**
     * Set by Spring through the setter below; every method assumes it is present before the first
     * call.
     */
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator) {
        this.mongoMultiRepositoryDecorator = mongoMultiRepositoryDecorator;
    }


    /**
     * @param valueCode {@link ApplicationParam#getValue()#getCode()}
     * @param code      {@link ApplicationParam#getValue()#getValue()}
     * @param application    appCode
     * @return 配置信息
     */
    public ApplicationParam selectValueCodeAndValueValueAndAppCode(String valueCode, String code, String application) {
        // Dot paths reach into the embedded value object: value.code must equal valueCode and
        // value.value must equal code, alongside the appCode match.
        Criteria criteria = Criteria.where("value.code").is(valueCode).and("value.value").is(code).and("appCode").is(application);
        ApplicationParam applicationParam = mongoMultiRepositoryDecorator.findOne(new Query(criteria), ApplicationParam.class);
        return applicationParam;
    }

    public void insert(ApplicationParam applicationParams) {
        mongoMultiRepositoryDecorator.insert(applicationParams);
    }

    /**
     * @param application    系统
     * @param pageable 分页信息
     * @return application_param.paramCode 集合
     */
    public List<String> selectCodeByApplicationPageable(String application,Pageable pageable) {
        // Returns one paramCode per document on the requested page. The _id sort is registered
        // before the pageable, so it leads any sort the pageable carries and keeps pages stable.
        // For example, page 1 of size 50 covers the 51st to 100th documents by _id.
        Criteria criteria = Criteria.where("appCode").is(application);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC,"_id"));
        query.with(pageable);
        // Only paramCode (plus _id) is loaded, since nothing else is read from the results.
        query.fields().include("paramCode");
        return mongoMultiRepositoryDecorator.find(query, ApplicationParam.class)
                .stream().map(ApplicationParam::getParamCode).collect(Collectors.toList());
    }

    public ApplicationParam selectByCodeAndApplication(String code, String application) {
        // Pairs paramCode with appCode; findOne yields a single document even if the pair repeats.
        Criteria criteria = Criteria.where("paramCode").is(code).and("appCode").is(application);
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria), ApplicationParam.class);
    }

    public void delete(ApplicationParam applicationParam) {
        mongoMultiRepositoryDecorator.delete(applicationParam);
    }

    public List<ApplicationParam> selectByAppCodeAndParamCatgAndSceneCatg(String appCode, String paramCatg, String sceneCatg) {
        // All three values must match exactly, and the _id sort gives a repeatable order.
        Criteria criteria = Criteria.where("appCode").is(appCode).and("paramCatg").is(paramCatg).and("sceneCatg").is(sceneCatg);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC,"_id"));
        return mongoMultiRepositoryDecorator.find(query, ApplicationParam.class);
    }

    public List<ApplicationParam> selectByAppCodeAndParamCatgAndSceneCatgAndType(String appCode, String paramCatg, String sceneCatg,String type) {
        // Adds an exact type match to the filter used by selectByAppCodeAndParamCatgAndSceneCatg.
        Criteria criteria = Criteria.where("appCode").is(appCode).and("paramCatg").is(paramCatg).and("sceneCatg").is(sceneCatg).and("type").is(type);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC,"_id"));
        return mongoMultiRepositoryDecorator.find(query, ApplicationParam.class);
    }

    public List<ApplicationParam> selectByAppCodeAndTypeAndCodes(String appCode, String type, List<String> codes) {
        // An empty codes list matches nothing, because $in [] never matches.
        Criteria criteria = Criteria.where("appCode").is(appCode).and("paramCode").in(codes).and("type").is(type);
        Query query = new Query(criteria);
        query.with(Sort.by(Sort.Direction.ASC,"_id"));
        return mongoMultiRepositoryDecorator.find(query, ApplicationParam.class);
    }
}
