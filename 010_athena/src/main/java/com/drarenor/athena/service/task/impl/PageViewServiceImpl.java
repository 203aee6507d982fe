/*
 * Uses the multi-version Mongo decorator for JSON reads and writes, and PageViewMongoDao for the
 * typed read and for delete. savePageView calls findByCode first, so a document with the same code
 * is replaced instead of duplicated. getPageViewByTask joins a page view with the task's
 * ActivityConfig into one JSON result.
 */
package com.drarenor.athena.service.task.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.task.PageViewService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Page views (collection "pageView") of tasks and projects, read and written as raw JSON.
 */
@Service
public class PageViewServiceImpl implements PageViewService {

    private static final String COLLECTION = "pageView";

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private PageViewMongoDao pageViewMongoDao;

    @Override
    public void savePageView(JSONObject pageView) {
        // The lookup is by code alone, so a stored page view of another application with the same
        // code would be the one replaced.
        JSONObject stored = findByCode(pageView.getString("code"));
        if (stored != null) {
            // keeps the stored document's id so the save replaces it
            pageView.put("_id", stored.get("_id"));
        } else {
            // Drops any _id the caller sent, so a page view with a new code becomes a new document
            // instead of overwriting whatever that _id names.
            pageView.remove("_id");
        }
        mongoMultiVersionsRepositoryDecorator.save(pageView, COLLECTION);
    }

    @Override
    public JSONObject findByCode(String code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), JSONObject.class, COLLECTION);
    }

    @Override
    public JSONObject findByProjectCode(String projectCode) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("project").is(projectCode)), JSONObject.class, COLLECTION);
    }

    @Override
    public PageView findPageViewByCode(String code) {
        return pageViewMongoDao.selectByCode(code);
    }

    @Override
    public JSONObject getPageViewByTask(String application, String taskCode, String pageCode) {
        JSONObject result = new JSONObject();
        // pageCode picks the page view when given, and the application must match too. Example:
        // taskCode T1 with pageCode null queries code T1.
        Query pageViewQuery = new Query(Criteria.where("application").is(application).and("code").is(pageCode != null ? pageCode : taskCode));
        result.put("pageView", mongoMultiVersionsRepositoryDecorator.findOne(pageViewQuery, JSONObject.class, COLLECTION));
        // ActivityConfig is found by task code alone, with no application filter, unlike the page
        // view query above.
        ActivityConfig activityConfig = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(taskCode)), ActivityConfig.class);
        // Converts to JSON only when a config is found; a missing page view or config leaves that
        // key null.
        result.put("activityConfig", activityConfig == null ? null : JSONObject.toJSON(activityConfig));
        return result;
    }

    @Override
    public void deleteByCode(String code) {
        pageViewMongoDao.deleteByCode(code);
    }

    @Override
    public void updateTenantId(String code, String application, String tenantId) {
        // updateFirst changes only the first document that matches both code and application,
        // setting tenantId and leaving the other fields as they are.
        mongoMultiVersionsRepositoryDecorator.updateFirst(new Query(Criteria.where("code").is(code).and("application").is(application)),
                new Update().set("tenantId", tenantId), COLLECTION);
    }
}
