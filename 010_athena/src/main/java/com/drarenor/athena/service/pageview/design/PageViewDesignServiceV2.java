/*
 * Declares page view design operations: upsert and query by code and type, in plain and DSL form.
 * It also covers reading and updating data entry tasks, turning task actions into field
 * containers, filtering tag info against them, reading page view buttons and copying extend info.
 */
package com.drarenor.athena.service.pageview.design;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.mechanism.GenericRequest;
import com.drarenor.athena.domain.pageview.CopyPageViewVO;
import com.drarenor.athena.domain.pageview.design.FieldContainer;
import com.drarenor.athena.domain.pageview.design.PageViewDesignV2;
import com.drarenor.athena.domain.pageview.work.ButtonWork;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.neo4j.domain.tag.TagInfoV2;
import java.util.List;

public interface PageViewDesignServiceV2 {
    void upsert(PageViewDesignV2 pageViewDesignV2);
    PageViewDesignV2 queryOne(String code, String type);
    Task getDataEntryTaskPageView(String taskCode);
    void updateDataEntryTask(Task task);
    List<FieldContainer> transformFieldContainers(List<TaskAction> actions, String type, JSONObject pageView, String uibotCategory, String actionId);
    List<TagInfoV2> getTagInfoList(List<TagInfoV2> tagInfoList, List<FieldContainer> fieldContainerList);
    PageViewDesignV2 queryByDsl(String code, String type);
    void upsertDsl(PageViewDesignV2 pageViewDesignV2);
    /**
     * copyPageView has three overloads: task to task, project to project, and one driven by a
     * generic request that returns a String.
     */
    void copyPageView(Task oldTask, Task newTask);
    void copyPageView(Project oldProject, Project newProject);
    List<ButtonWork> getPageViewButton(GenericRequest request);
    String copyPageView(GenericRequest request);
    void copyExtendInfo(CopyPageViewVO request);
}

