/*
 * Declares the project operations: saving, modifying, copying and deleting projects, finding them
 * by code, application, task code or execute type, and building trees, root targets and task
 * graphs. A second group manages tenant Dtd entries, where each action (add, edit, remove,
 * withdraw, and for single entries save and update) takes the same TenantDtdReqDto. Listing
 * methods return plain lists or a Pagination, and canvasNotUpgradeExists and canvasUpgrade work
 * per application.
 */
package com.drarenor.athena.service.task;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.canvas.CanvasUpgradeReqDto;
import com.drarenor.athena.dto.fusion.QueryProjectListDto;
import com.drarenor.athena.dto.fusion.QueryProjectListVo;
import com.drarenor.athena.dto.fusion.TenantProjectRestDto;
import com.drarenor.athena.dto.task.GraphVo;
import com.drarenor.athena.dto.task.ProjectTaskGraphDto;
import com.drarenor.athena.dto.task.ProjectVo;
import com.drarenor.athena.dto.task.SimpleProjectDto;
import com.drarenor.athena.dto.task.TaskVo;
import com.drarenor.athena.dto.task.TenantDtdReqDto;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.ProjectTarget;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ProjectService {
    void addTenantDtd(TenantDtdReqDto tenantDtdReqDto);

    void addTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto);

    Map<String, Object> canvasNotUpgradeExists(String application);

    void canvasUpgrade(CanvasUpgradeReqDto reqDto);

    Project copyProject(CaseCopyReqDto caseCopyReqDto);

    /**
     * Returns an int and takes a primitive flag, while saveProject and modifyProject take a boxed
     * Boolean that may be null.
     */
    int deleteProjectByCode(String code, boolean flag);

    void editTenantDtd(TenantDtdReqDto tenantDtdReqDto);

    ProjectVo findProjectByCode(String code);

    List<Project> findProjectList(String application);

    List<SimpleProjectDto> findProjectsByApplicationAndExecuteType(String application, String executeType, String processId);

    List<SimpleProjectDto> findSolveProjectsByApplication(String application);

    List<Project> findStartProjectList(Set<String> applications);

    Project getProjectByTaskCode(String taskCode);

    List<Project> getProjectByTaskCodes(List<String> taskCodes);

    GraphVo getProjectGraph(ProjectTaskGraphDto projectTaskData);

    List<TreeDto> getProjectTree(String application);

    List<ProjectTarget> getRootProjects(String appCode);

    /**
     * Takes the page view as raw JSON and returns nothing, whereas the overload below takes a
     * token, a locale and a flag and returns a TaskVo.
     */
    void modifyProject(ProjectVo projectVo, JSONObject pageView);

    TaskVo modifyProject(ProjectVo projectVo, String token, String locale, Boolean flag);

    Pagination<QueryProjectListVo> queryProjectV2(QueryProjectListDto queryProjectListDto);

    QueryProjectListVo queryTenantProject(String projectCode);

    Pagination<TenantProjectRestDto> queryTenantProjectList(QueryProjectListDto queryProjectListDto);

    void removeTenantDtd(TenantDtdReqDto tenantDtdReqDto);

    void removeTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto);

    /**
     * Has the same parameters as the second modifyProject and also returns a TaskVo.
     */
    TaskVo saveProject(ProjectVo projectVo, String token, String locale, Boolean flag);

    void saveTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto);

    Project selectByCode(String projectCode);

    void updateAllData(String appCode);

    void updateProjectMainlineTasks(String code);

    void updateTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto);

    void withdrawTenantDtd(TenantDtdReqDto tenantDtdReqDto);

    void withdrawTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto);
}

