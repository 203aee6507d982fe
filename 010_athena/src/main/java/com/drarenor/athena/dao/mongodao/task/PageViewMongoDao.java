/*
 * Reads and writes PageView documents in MongoDB by building Spring Data queries, mostly on the
 * code, project, application and pageType fields, and handing them to a multi-version repository
 * decorator. Only selectBy uses the separate multi-repository decorator; every other method goes
 * through the versioned one. Callers either pass plain keys and get the criteria built here, or
 * pass a ready Query to the thin find, count, findOne, remove and removeMain wrappers. Both
 * decorators arrive by setter injection, so they are in place before any query runs.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.mongodb.client.result.DeleteResult;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class PageViewMongoDao {
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Read only by selectBy, which queries through this decorator instead of the versioned one.
     */
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    @Lazy
    public void setMongoMultiVersionsRepositoryDecorator(MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator) {
        this.mongoMultiVersionsRepositoryDecorator = mongoMultiVersionsRepositoryDecorator;
    }

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator) {
        this.mongoMultiRepositoryDecorator = mongoMultiRepositoryDecorator;
    }

    /**
     * Exact match on one code through findOne; the List overload below returns all page views
     * whose code is in the list.
     */
    public PageView selectByCode(String code) {
        Criteria criteria = Criteria.where("code").is(code);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, PageView.class);
    }

    //把所有版本的任务全部都删除
    public void del(List<String> code) {
        // The in operator matches any code in the list, and an empty list matches no document in
        // MongoDB, so nothing is removed in that case.
        Criteria criteria = Criteria.where("code").in(code);
        Query query = new Query(criteria);
        mongoMultiVersionsRepositoryDecorator.removeMain(query, PageView.class);
    }

    /**
     * Builds the same code filter as del but hands it to remove rather than removeMain, so the two
     * methods differ only in which decorator operation handles the matching versions.
     */
    public void delByCode(List<String> codes) {
        Criteria criteria = Criteria.where("code").in(codes);
        Query query = new Query(criteria);
        mongoMultiVersionsRepositoryDecorator.remove(query, PageView.class);
    }

    public List<PageView> selectByCode(List<String> codes) {
        Criteria criteria = Criteria.where("code").in(codes);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), PageView.class);
    }

    /**
     * Same filter as selectByCode(List), but the read goes through mongoMultiRepositoryDecorator.
     */
    public List<PageView> selectBy(List<String> codes) {
        Criteria criteria = Criteria.where("code").in(codes);
        return mongoMultiRepositoryDecorator.find(new Query(criteria), PageView.class);
    }

    public PageView save(PageView pageView) {
        return mongoMultiVersionsRepositoryDecorator.save(pageView);
    }

    public PageView insert(PageView pageView) {
        return mongoMultiVersionsRepositoryDecorator.insert(pageView);
    }

    public PageView selectByQuery(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query, PageView.class);
    }

    /**
     * 根据code删除pageView信息
     *
     * @param code
     * @return
     */
    public DeleteResult deleteByCode(String code) {
        Criteria criteria = Criteria.where("code").is(code);
        return mongoMultiVersionsRepositoryDecorator.delete(new Query(criteria), PageView.class);
    }


    /**
     * 根据projectCode计数pageView信息
     *
     * @param projectCode
     * @return
     */
    public long countByProjectCode(String projectCode) {
        return mongoMultiVersionsRepositoryDecorator.count(new Query(Criteria.where("project").is(projectCode)), PageView.class);
    }

    public PageView selectByProjectAndPageType(String projectCode,Integer pageType) {
        Query query = new Query(Criteria.where("project").is(projectCode)
                .and("pageType").is(pageType));
        // Passes the pageView collection name explicitly instead of relying on the class alone;
        // both project and pageType must match, and only one document comes back even when several
        // do.
        return mongoMultiVersionsRepositoryDecorator.findOne(query, "pageView", PageView.class);
    }

    public List<PageView> selectByApplication(String application) {
        Query query = new Query(Criteria.where("application").is(application));
        return mongoMultiVersionsRepositoryDecorator.find(query, PageView.class);
    }

    public PageView selectByCodeAndApplication(String code, String application) {
        Query query = new Query(Criteria.where("application").is(application)
                .and("code").is(code));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, PageView.class);
    }

    public List<String> selectCodeByApplicationPageable(String application, Pageable pageable) {
        Criteria criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria);
        // Sorting by _id before applying the pageable gives page boundaries a fixed order, so
        // consecutive pages neither overlap nor skip documents while the set is unchanged; for
        // page index 2 with size 50 the query skips 100 documents and returns at most 50.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        // Only code is projected (MongoDB still returns _id unless it is excluded), so the loaded
        // PageView objects are partial; that is enough because only getCode is read from them.
        Field fields = query.fields();
        fields.include("code");
        return mongoMultiVersionsRepositoryDecorator.find(query, PageView.class)
                .stream().map(PageView::getCode).collect(Collectors.toList());
    }

    public void delete(PageView pageView) {
        mongoMultiVersionsRepositoryDecorator.delete(pageView);
    }

    /**
     * 根据projectCode查询PageView信息
     *
     * @param project
     * @return
     */
    public PageView selectByProject(String project) {
        Criteria criteria = Criteria.where("project").is(project);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, PageView.class);
    }

    public List<PageView> find(Query queryPageView) {
        return mongoMultiVersionsRepositoryDecorator.find(queryPageView, PageView.class);
    }

    public long count(Query code) {
        return mongoMultiVersionsRepositoryDecorator.count(code, PageView.class);
    }

    public PageView findOne(Query code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(code, PageView.class);
    }

    public void remove(Query code) {
        mongoMultiVersionsRepositoryDecorator.remove(code, PageView.class);
    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId, PageView.class);
    }
}
