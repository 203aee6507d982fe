package com.drarenor.athena.service.task;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.mongodb.domain.task.PageView;

public interface PageViewService {

    /**
     * Inserts or replaces (by code) the page view given as raw JSON.
     */
    void savePageView(JSONObject pageView);

    JSONObject findByCode(String code);

    JSONObject findByProjectCode(String projectCode);

    PageView findPageViewByCode(String code);

    /**
     * The task's page view ("pageView") and its activity config ("activityConfig"); pageCode, when
     * given, names the page view instead of the task code.
     */
    JSONObject getPageViewByTask(String application, String taskCode, String pageCode);

    void deleteByCode(String code);

    void updateTenantId(String code, String application, String tenantId);
}
