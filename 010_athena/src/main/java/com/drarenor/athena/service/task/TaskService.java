/*
 * Declares the task operations: saving, modifying, copying and deleting tasks, and reading them by
 * code, tenant, project, application or a list of codes. Many reads assemble views over data
 * states: data lists by application and group, canvases and graphs of tasks with their data
 * states, end and output states, order chains, and task chains from one state to another. Other
 * methods build trees for groups, rules and monitor rules, and save or delete the links between
 * tasks, data states and data conversions.
 */
package com.drarenor.athena.service.task;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.data.EndStateDto;
import com.drarenor.athena.dto.task.GraphVo;
import com.drarenor.athena.dto.task.OrderChainParam;
import com.drarenor.athena.dto.task.OutputState;
import com.drarenor.athena.dto.task.SimpleTaskDto;
import com.drarenor.athena.dto.task.TaskAndDataConfigDto;
import com.drarenor.athena.dto.task.TaskCopyVo;
import com.drarenor.athena.dto.task.TaskDataStateGraphDto;
import com.drarenor.athena.dto.task.TaskDataStateReq;
import com.drarenor.athena.dto.task.TaskDataTransRuleDto;
import com.drarenor.athena.dto.task.TaskVo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TaskService {
    void batchSaveTask(List<TaskVo> taskVos, String token);

    void copy(TaskCopyVo taskCopyVo);

    Task copyTask(CaseCopyReqDto caseCopyReqDto);

    void deleteDataConversion(TaskDataTransRuleDto taskDataTransRuleDto);

    int deleteTaskByCode(String code, Boolean flag);

    GraphVo filterGraphVo(OrderChainParam orderChainParam);

    List<DataDescription> findDsByCode(List<String> codes);

    TaskVo findTaskByCode(String code);

    TaskVo findTaskByCodeAndTenant(String code, String tenantId);

    List<Application> getApplications();

    List<DataDescriptionAndStateDto> getDataList(String application, String groupCode);

    List<DataDescriptionAndStateDto> getDataListByCode(String dataCode);

    List<DataDescriptionAndStateDto> getDataWithoutRefList(String application, String groupCode);

    TaskAndDataConfigDto getDtdCanvas(String application, String groupCode, boolean isNeedContrast);

    List<EndStateDto> getEndState(String taskCode);

    List<TreeDto> getGroupTaskTree(String applicationCode);

    List<TreeDto> getMonitorRuleTree(String appCode);

    /**
     * Each chain comes back as a list of maps from String to Object rather than typed objects.
     */
    List<List<Map<String, Object>>> getOrderChain(OrderChainParam orderChainParam);

    List<Project> getProjects(String applicationCode);

    /**
     * Overload of getProjects that also narrows by executeType.
     */
    List<Project> getProjects(String applicationCode, String executeType);

    List<TreeDto> getRuleTree(String applicationCode, String type);

    List<SimpleTaskDto> getSimpleTasksByApplication(String application);

    Task getTask(String taskCode);

    TaskAndDataConfigDto getTaskAndDataState(String application, String groupCode);

    TaskAndDataConfigDto getTaskAndDataStateByApplicationAndSkillCode(String application, String skillCode);

    TaskDataStateGraphDto getTaskAndDataState_ToBeDelete(String application, String groupCode);

    /**
     * Returns each chain as a list of task codes leading from startState to endState within the
     * application.
     */
    List<List<String>> getTaskChain(String application, String startState, String endState);

    /**
     * The first of three getTaskList overloads: this one takes a list of codes, the next an
     * OrderChainParam, and both return Task, while the third takes application and group and
     * returns TaskVo.
     */
    List<Task> getTaskList(List<String> codeList);

    List<Task> getTaskList(OrderChainParam taskParam);

    List<TaskVo> getTaskList(String application, String groupCode);

    List<TreeDto> getTasks(String applicationCode);

    List<Task> getTasksByProjectCode(String projectCode);

    List<Task> getTasksByProjectDataState(String projectCode);

    List<Task> getUibootTask(Collection<String> application);

    TaskVo modifyTask(TaskVo taskVo, String token, Boolean flag);

    /**
     * Same parameters as modifyTask; the two differ only in name and in whatever the
     * implementation does with tenants.
     */
    TaskVo modifyTenantTask(TaskVo taskVo, String token, Boolean flag);

    List<FlowGraph> queryAssistTaskFlowInfo(String appCode);

    Set<OutputState> queryOutputStates(String taskCode);

    void saveDataConversion(TaskDataTransRuleDto taskDataTransRuleDto);

    DataGroup saveStateAndTaskRelation(DataGroup dataGroup);

    /**
     * Takes two boxed Booleans, flag and isNeedCreateEmptyFlowGraph, and either may arrive null;
     * modifyTask and modifyTenantTask take only the flag.
     */
    TaskVo saveTask(TaskVo taskVo, String token, Boolean flag, Boolean isNeedCreateEmptyFlowGraph);

    /**
     * The list form of saveTaskStateMaps returns nothing, where the single form returns a Task.
     */
    void saveTaskStateMapList(List<TaskDataStateReq> taskDataStateList, String token);

    Task saveTaskStateMaps(TaskDataStateReq taskDataStateReq, String token);

    Task selectByCode(String taskCode);

    void setCustomCanSkipFlag(List<String> taskCodes, Boolean flag);

    Object setPageModel(JSONObject jsonObject);

    /**
     * Takes both the old and the new tenant id along with the project and task codes.
     */
    void updateTenantId(String projectCode, String taskCode, String oldTenantId, String newTenantId);
}

