/*
 * Declares operations on activities and their flow graphs, each addressed by code and tenant id.
 * These read, save and delete activities and graphs, create empty graphs, and read or save a
 * task's activities together with its graph. They also copy graphs and data-conversion activities
 * from one task to another, maintain report data by product code, keep favourites, and list
 * activity configs by page.
 */
package com.drarenor.athena.service.activity;

import com.drarenor.athena.domain.activity.ReportReplaceDO;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.activity.ActivityDataConversionReq;
import com.drarenor.athena.dto.activity.CheckResIdUsedRespVo;
import com.drarenor.athena.dto.activity.QueryActivityConfigsByPageRespVo;
import com.drarenor.athena.dto.task.FlowGraphResDTO;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.activity.FavouriteActivity;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.List;
import java.util.Map;

public interface ActivityService {
    Activity getActivity(String code, String tenantId);

    Activity getFlowGraphActivity(String code, String tenantId);

    String saveActivity(Activity activity);

    String deleteActivity(String code, String tenantId);

    FlowGraph getFlowGraph(String code, String tenantId);

    FlowGraph getGraph(String code, String tenantId);

    /**
     * The overload below adds a skill code; both take the code, tenant and application of the new
     * graph and return a String.
     */
    String createEmptyFlowGraph(String code, String tenantId, String application);

    String createEmptyFlowGraph(String code, String tenantId, String application, String skillCode);

    String saveFlowGraph(FlowGraph flowGraph);

    String deleteFlowGraph(String flowGraphCode, String tenantId);

    Map<String, Object> getActivitiesAndFlowGraphByTaskCode(String taskCode, String tenantId);

    /**
     * Takes an untyped Map, so its keys and value types are fixed only by the implementation and
     * its callers.
     */
    FlowGraphResDTO saveActivitiesAndFlowGraph(Map map);

    List<List> getActivityTypes();

    void updateTBBReportsByProductCode(ReportReplaceDO reportReplaceDO);

    void writeNewReportToDB(ReportReplaceDO reportReplaceDO);

    void clearTBBReportsByProductCode(String productCode);

    void initAndSyncData(ReportReplaceDO reportReplaceDO);

    void saveFavourite(FavouriteActivity favouriteActivity, String token);

    List<Object> queryFavourite(String type);

    /**
     * Copy methods take the old Task first and the new Task second.
     */
    void copyFlowGraph(Task oldTask, Task newTask);

    void updateTenantId(String code, String oldTenantId, String newTenantId);

    void saveDataConversionActivity(ActivityDataConversionReq req);

    void deleteDataConversionActivity(ActivityDataConversionReq req);

    void copyDataConversionActivity(Task oldTask, Task newTask);

    void deleteDataConversionActivity(Task task);

    /**
     * Page number and size are primitive ints, so neither can be absent.
     */
    Pagination<QueryActivityConfigsByPageRespVo> queryActivityConfigsByPage(int pageNum, int pageSize);

    List<CheckResIdUsedRespVo> checkResIdUsed(List<String> residList);
}
