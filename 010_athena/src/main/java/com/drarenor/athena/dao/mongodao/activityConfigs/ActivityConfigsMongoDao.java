/*
 * Reads and writes ActivityConfig documents through the injected MongoMultiRepositoryDecorator.
 * Lookups are keyed by the code field, by application, or by both. Each method either builds one
 * Criteria-based Query or passes the entity straight to the decorator. No state is kept besides
 * the decorator, so the methods can be called in any order.
 */
package com.drarenor.athena.dao.mongodao.activityConfigs;

import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ActivityConfigsMongoDao {

    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    public ActivityConfig selectByCode(String code) {
        // Matches on code alone. If the same code exists under several applications, this query
        // does not choose between them; selectByCodeAndApplication narrows it to one application.
        Criteria criteria = Criteria.where("code").is(code);
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria), ActivityConfig.class);
    }

    /**
     * 新增一条活动配置
     *
     * @param newActivityConfig
     */
    public void insert(ActivityConfig newActivityConfig) {
        mongoMultiRepositoryDecorator.insert(newActivityConfig);
    }

    /*****
     * 保存单个对象
     * @param activityConfig 对象实体
     */
    public void save(ActivityConfig activityConfig) {
        mongoMultiRepositoryDecorator.save(activityConfig);
    }

    /**
     * 根据code删除活动配置
     *
     * @param code
     */
    public void deleteByCode(String code) {
        // The query matches every document with this code, whatever its application. The delete
        // method further down instead removes the single entity passed to it.
        mongoMultiRepositoryDecorator.delete(new Query(Criteria.where("code").is(code)), ActivityConfig.class);
    }

    /**
     * 根据code和application查询活动配置
     *
     * @param code
     * @param application
     * @return
     */
    public ActivityConfig selectByCodeAndApplication(String code, String application) {
        // Both conditions must hold. A code that exists only under another application gives no
        // match here, even though selectByCode would find it.
        Criteria criteria = Criteria.where("code").is(code).and("application").is(application);
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria), ActivityConfig.class);
    }

    /**
     * 删除活动配置
     *
     * @param activityConfig
     */
    public void delete(ActivityConfig activityConfig) {
        mongoMultiRepositoryDecorator.delete(activityConfig);
    }

    /**
     * 根据application查询
     *
     * @param applicationCode
     * @return
     */
    public List<ActivityConfig> selectByApplication(String applicationCode) {
        Criteria criteria = Criteria.where("application").is(applicationCode);
        return mongoMultiRepositoryDecorator.find(new Query(criteria), ActivityConfig.class);
    }

    /**
     * 根据批量的code查询
     *
     * @param codes
     * @return
     */
    public List<ActivityConfig> selectByCodes(List<String> codes) {
        // Uses $in, so a document matches when its code equals any entry in the list. An empty
        // list therefore matches no documents.
        Criteria criteria = Criteria.where("code").in(codes);
        return mongoMultiRepositoryDecorator.find(new Query(criteria), ActivityConfig.class);
    }
}
