/*
 * Data access for Task documents. Each method turns its arguments into a Spring Data MongoDB
 * Query, using exact match, in-list, case-insensitive regex or an or-of-existence test, and hands
 * it with Task.class to the MongoMultiVersionsRepositoryDecorator. That decorator is the only
 * state, and Spring sets it through a setter. Several lookups project a few fields, so the Tasks
 * they return carry only those fields plus _id. Other methods pass caller-built queries straight
 * through, or route to the decorator's findMain and removeMain variants.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;
import com.mongodb.client.result.DeleteResult;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class TaskMongoDao {

    /**
     * Set once by Spring through the setter below; every method delegates to it.
     */
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator) {
        this.mongoMultiVersionsRepositoryDecorator = mongoMultiVersionsRepositoryDecorator;
    }

    /**
     * The projection limits each returned Task to code, from and to (plus _id). Other properties
     * stay unset on the mapped objects, so callers must not rely on them.
     */
    public List<Task> findFromToInfoByCodes(List<String> taskCode) {
        Criteria criteria = Criteria.where("code").in(taskCode);
        Query query = new Query(criteria);
        Field fields = query.fields();
        fields.include("code");
        fields.include("from");
        fields.include("to");
        return mongoMultiVersionsRepositoryDecorator.find(query, Task.class);
    }

    public Task selectByCode(String taskCode) {
        Criteria criteria = Criteria.where("code").is(taskCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Task.class);
    }

    public List<Task> selectByApplication(String application) {
        Criteria criteria = Criteria.where("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), Task.class);
    }

    public Task save(Task task) {
        return this.mongoMultiVersionsRepositoryDecorator.save(task);
    }

    /**
     * Matches tasks in any of the given applications whose _pageModel equals model or is absent. A
     * stored null _pageModel fails the exists(false) branch, so it only matches when model itself
     * is null.
     */
    public List<Task> selectByApplicationAndPageModelOrPageModelIsNull(Collection<String> applications
            , String model) {
        Criteria criteria = Criteria.where("application").in(applications)
                .orOperator(Criteria.where("_pageModel").is(model),Criteria.where("_pageModel").exists(Boolean.FALSE));
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Task.class);
    }

    public Task selectByProjectCode(String code) {
        Criteria criteria = Criteria.where("projectCode").is(code);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), Task.class);
    }

    public Task selectByCodeAndTenantId(String code, String tenantId) {
        return mongoMultiVersionsRepositoryDecorator.findOne(
                QueryUtils.findByCodeAndTenantId(code,tenantId), Task.class);
    }

    public List<Task> selectByCodes(List<String> taskCodeList) {
        Criteria criteria = Criteria.where("code").in(taskCodeList);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), Task.class);
    }

    /**
     * Returns full Task documents with no projection, unlike findFromToInfoByCodes.
     */
    public List<Task> findFromByCodes(List<String> taskCode) {
        Criteria criteria = Criteria.where("code").in(taskCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Task.class);
    }

    public Task selectByProjectCodeAndApplication(String code, String application) {
        Criteria criteria = Criteria.where("projectCode").is(code).and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), Task.class);
    }

    /**
     * is(null) on projectCode matches tasks where that field is null or missing.
     */
    public List<String> selectNonManualTaskByApplicationAndPageable(String application, Pageable pageable) {
        Criteria criteria = Criteria.where("application").is(application).and("projectCode").is(null);
        Query query = new Query(criteria);
        // Sorting on _id first gives pages a stable order, so consecutive pages neither overlap
        // nor skip tasks. Any sort carried by pageable is appended after _id and cannot change the
        // order, because _id is unique.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        // Only code is projected because the result is reduced to a list of codes.
        Field fields = query.fields();
        fields.include("code");
        return mongoMultiVersionsRepositoryDecorator.find(query, Task.class)
                .stream().map(Task::getCode).collect(Collectors.toList());
    }

    public Task selectByCodeAndApplication(String code, String application) {
        Criteria criteria = Criteria.where("code").is(code).and("application").is(application);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), Task.class);
    }

    public void insert(Task task) {
        mongoMultiVersionsRepositoryDecorator.insert(task);
    }

    public void delete(Task task) {
        mongoMultiVersionsRepositoryDecorator.delete(task);
    }

    /**
     * limit(1) caps the count, so the result is true as soon as one task with this code exists.
     */
    public Boolean existByCode(String code) {
        Criteria criteria = Criteria.where("code").is(code);
        Query query = new Query(criteria);
        query.limit(1);
        return mongoMultiVersionsRepositoryDecorator.count(query, Task.class) > 0;
    }

    /**
     * Only code and tenantId (plus _id) are filled on the returned Tasks.
     */
    public List<Task> selectCodeAndTenantIdByCodesAndApplication(List<String> taskCodes, String application) {
        Criteria criteria = Criteria.where("code").in(taskCodes).and("application").is(application);
        Query query = new Query(criteria);
        query.fields().include("code", "tenantId");
        return mongoMultiVersionsRepositoryDecorator.find(query, Task.class);
    }

    /**
     * code is a case-insensitive regular expression, not a literal. An unanchored value such as
     * "ab" matches any code containing "ab", and regex metacharacters change the match. pattern
     * and application must match exactly.
     */
    public List<Task> selectByPatternAndCode(String applicaiton, String pattern, String code) {
        Criteria criteria = Criteria.where("pattern").is(pattern).and("application").is(applicaiton).and("code").regex(code, "i");
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), Task.class);
    }

    /**
     * Runs a caller-built query unchanged, scoped to the Task collection.
     */
    public List<Task> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, Task.class);
    }

    public Task findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Task.class);
    }

    /**
     * Returns the driver's DeleteResult, so callers can read how many documents were removed.
     */
    public DeleteResult delete(Query byCode) {
        return mongoMultiVersionsRepositoryDecorator.delete(byCode, Task.class);
    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId, Task.class);
    }

    /**
     * Projects code only and maps each Task to its code. No sort is set, so the list order is the
     * store's.
     */
    public List<String> selectCodeByApplication(String application) {
        Criteria criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria);
        query.fields().include("code");
        return mongoMultiVersionsRepositoryDecorator.find(query,Task.class)
                .stream().map(task -> task.getCode()).collect(Collectors.toList());
    }

    public Task findByCode(String taskCode) {
        Query query = new Query(Criteria.where("code").is(taskCode));
        return mongoMultiVersionsRepositoryDecorator.findOne(query,Task.class);
    }

    public Task findByCodeAndGroupCode(String taskCode, String groupCode) {
        Query query = new Query(Criteria.where("code").is(taskCode).and("groupCode").is(groupCode));
        return mongoMultiVersionsRepositoryDecorator.findOne(query,Task.class);
    }

    /**
     * Builds the same filter as selectByCode and findByCode but goes through the decorator's
     * findMain instead of findOne.
     */
    public Task selectMainByCode(String taskCode) {
        Criteria criteria = Criteria.where("code").is(taskCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findMain(query, Task.class);
    }

    /**
     * Counts every task of the application, with no projection or limit.
     */
    public Long selectCountByApplication(String appCode) {
        Criteria criteria = Criteria.where("application").is(appCode);
        return mongoMultiVersionsRepositoryDecorator.count(new Query(criteria), Task.class);
    }
}
