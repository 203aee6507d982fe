/*
 * Manages project documents in MongoDB and the records tied to them. It creates, modifies, copies
 * and deletes projects along with their start task, page view, application relation and extend
 * fields; builds project trees and task/data-state graphs for display; pages project lists; and
 * copies, edits, withdraws or removes an application's business data for a tenant. Most write
 * paths read the stored project, change and save it, publish a component event, then add
 * CommitWrapper and OperationRecordWrapper entries to CommitLocal and RecordCommitLocal. A project
 * with manualAble true is paired with a task coded "start_" plus the project code and a page view
 * of that code. Tenant operations set thread values in CurThreadInfoUtils just before each insert
 * and remove them in finally blocks.
 */
package com.drarenor.athena.service.task.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.resource.DWResourceBundleUtils;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ValidateException;
import com.drarenor.athena.config.enums.ProjectExecuteTypeEnum;
import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationRelationMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataDescriptionMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataStateMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessHistoryMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoHistoryDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.businessData.DataDescriptionBusinessDataDto;
import com.drarenor.athena.dto.businessData.DataGroupBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProjectBusinessDataDto;
import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.dto.canvas.CanvasUpgradeReqDto;
import com.drarenor.athena.dto.fusion.QueryProjectListDto;
import com.drarenor.athena.dto.fusion.QueryProjectListVo;
import com.drarenor.athena.dto.fusion.TenantProjectRestDto;
import com.drarenor.athena.dto.task.GraphNodeVo;
import com.drarenor.athena.dto.task.GraphRelationShipVo;
import com.drarenor.athena.dto.task.GraphVo;
import com.drarenor.athena.dto.task.OrderChainParam;
import com.drarenor.athena.dto.task.ProjectTaskGraphDto;
import com.drarenor.athena.dto.task.ProjectVo;
import com.drarenor.athena.dto.task.SimpleProjectDto;
import com.drarenor.athena.dto.task.SimpleTaskDto;
import com.drarenor.athena.dto.task.TaskVo;
import com.drarenor.athena.dto.task.TenantDtdReqDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.deployService.TenantDeployParamDto;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.domain.task.AtmcData;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.ProjectHistory;
import com.drarenor.athena.mongodb.domain.task.ProjectTarget;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.asset.AssetCenter;
import com.drarenor.athena.service.asset.AssetService;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.businessData.DataDescriptionBusinessDataOperate;
import com.drarenor.athena.service.businessData.DataGroupBusinessDataOperate;
import com.drarenor.athena.service.businessData.ProjectBusinessDataOperate;
import com.drarenor.athena.service.businessData.TaskBusinessDataOperate;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.pageview.design.PageViewDesignServiceV2;
import com.drarenor.athena.service.process.fusion.AbstractProcessConvertProject;
import com.drarenor.athena.service.task.PageViewService;
import com.drarenor.athena.service.task.ProjectService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DateTimeUtil;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.TenantIdUtils;
import com.drarenor.athena.utils.Tree.TreeUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.mongodb.client.result.DeleteResult;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring service bean with no state of its own beyond the injected collaborators. Every method
 * works only on its arguments, the database and the thread values held by CurThreadInfoUtils, so
 * one instance can serve all callers.
 */
@Slf4j
@Service
public class ProjectServiceImpl implements ProjectService {

    @Autowired
    @Qualifier("baseServiceImpl")
    protected BaseServiceImpl baseService;

    @Autowired
    ExtendFieldService extendFieldService;
    /**
     * Used here only to read MonitorRule and ActionMetaData documents, by application and by
     * start-event label, when extendFields are built for a project or a project tree.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Resource
    private MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    /**
     * Used here only to load Application documents, either one by code or all of them, for project
     * trees and for relations created during a copy.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private TaskService taskService;
    @Qualifier("actionServiceImpl")
    @Autowired
    private ActionService actionService;
    @Autowired
    private DataService dataService;

    @Autowired
    TranslateService translateService;
    @Autowired
    private PageViewService pageViewService;
    @Autowired
    ComponentPublisher componentPublisher;
    @Autowired
    PageViewDesignServiceV2 pageViewDesignServiceV2;

    @Autowired
    private ApplicationRelationService applicationRelationService;

    @Autowired
    private TaskMongoDao taskMongoDao;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Autowired
    private AbstractProcessConvertProject abstractProcessConvertProject;

    @Autowired
    private DataStateMongoDao dataStateMongoDao;

    @Autowired
    private ProcessMongoDao processMongoDao;

    /**
     * The four business-data operate beans load and store an object's full business-data DTO by
     * code and application. addTenantDtd and removeTenantDtd drive all four in the same order:
     * projects, tasks, data descriptions, then the data group.
     */
    @Autowired
    private DataDescriptionBusinessDataOperate dataDescriptionBusinessDataOperate;
    @Autowired
    private ProjectBusinessDataOperate projectBusinessDataOperate;
    @Autowired
    private TaskBusinessDataOperate taskBusinessDataOperate;
    @Autowired
    private DataGroupBusinessDataOperate dataGroupBusinessDataOperate;

    @Autowired
    private DataDescriptionMongoDao dataDescriptionMongoDao;

    @Autowired
    private DataGroupMongoDao dataGroupMongoDao;

    /**
     * Used only by withdrawTenantDtd to revoke a tenant deployment.
     */
    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private AssetService assetService;

    @Autowired
    private ApplicationRelationMongoDao applicationRelationMongoDao;

    @Autowired
    private PageViewMongoDao pageViewMongoDao;

    /**
     * Supplies the referenced DTD assets whose task codes updateProjectMainlineTasks intersects
     * with a project's mainline tasks.
     */
    @Autowired
    private AssetCenter assetCenter;

    @Autowired
    private ProcessHistoryMongoDao processHistoryMongoDao;

    @Autowired
    private ProjectMongoHistoryDao projectMongoHistoryDao;

    /**
     * 根据code查询project
     *
     * @param code
     * @return
     */
    @Override
    public ProjectVo findProjectByCode(String code) {
        // Returns null when no project has this code. Otherwise the project's properties are
        // copied into a ProjectVo, one SimpleTaskDto is added for each mainline task that is
        // found, and extendFields are filled by buildExtendFields.
        Query query = new Query(Criteria.where("code").is(code));
        Project project = projectMongoDao.findOne(query);
        if (project == null) {
            return null;
        }
        ProjectVo projectVo = new ProjectVo();
        BeanUtils.copyProperties(project, projectVo);
        //查询子任务信息
        if(CollUtil.isNotEmpty(project.getMainLineTasks())){
            // Tasks are matched with an $in query on code. A code in mainLineTasks that has no
            // task document yields no entry, and the result order is not necessarily the order of
            // mainLineTasks.
            Query query2 = new Query(Criteria.where("code").in(project.getMainLineTasks()));
            List<Task> tasks = taskMongoDao.find(query2);
            for(Task task : tasks){
                SimpleTaskDto simpleTaskDto = new SimpleTaskDto();
                simpleTaskDto.transFromTask(task);
                // The add relies on ProjectVo starting with a non-null subTasks list.
                projectVo.getSubTasks().add(simpleTaskDto);
            }
        }
        //判断是否有pageview
        JSONObject pageView = pageViewService.findByCode(code);
        // pageCode is set on the entity after the VO copy has been made. It still takes effect
        // because buildExtendFields reads project.getPageCode(): a BUSINESS project with a page
        // view under its own code reports that code as extendFields.pageCode even when the stored
        // pageCode is blank.
        if ("BUSINESS".equals(project.getPattern()) && pageView != null) {
            project.setPageCode(code);
        }
        this.buildExtendFields(project, projectVo);
        return projectVo;
    }

    /**
     * Builds the extendFields map for one project from application-wide lookups of monitor rules,
     * start-event actions and page views, then stores the map on the VO. Any exception raised
     * along the way is logged, and the VO then keeps whatever extendFields it had before, so
     * callers receive a VO rather than an error.
     */
    public void buildExtendFields(Project project, ProjectVo projectVo) {
        try {
            //1.询所有monitorRules查询map
            Query queryMonitor = new Query(Criteria.where("application").is(project.getApplication())).with(Sort.by(Sort.Order.desc("createDate")));
            // Monitor rules are read newest first by createDate and grouped into sets by
            // triggerAction. Rules with an empty triggerAction are skipped. For example, two rules
            // with triggerAction "a1" give the entry {"a1": {r1, r2}}.
            List<MonitorRule> monitorRules = this.mongoMultiVersionsRepositoryDecorator.find(queryMonitor, MonitorRule.class);
            Map<String, Set<MonitorRule>> actionMonitorMap = new HashMap();
            //监控规则也是可以冲突的
            monitorRules.stream().filter(m -> StringUtils.isNotEmpty(m.getTriggerAction())).forEach(m -> {
                if (actionMonitorMap.containsKey(m.getTriggerAction())) {
                    Set<MonitorRule> monitorRuleSet = actionMonitorMap.get(m.getTriggerAction());
                    monitorRuleSet.add(m);
                    actionMonitorMap.put(m.getTriggerAction(), monitorRuleSet);
                } else {
                    Set<MonitorRule> monitorRuleSet = new HashSet<>();
                    monitorRuleSet.add(m);
                    actionMonitorMap.put(m.getTriggerAction(), monitorRuleSet);
                }
            });
            //2.构建触发事件，构建actionMetaData查询map
            Query queryAction = new Query(Criteria.where("application").is(project.getApplication()).and("label").is("StartDataEventAction"));
            // Only actions labelled StartDataEventAction in the project's application are read.
            // They are grouped into sets by projectCode, so a project that several actions point
            // at keeps all of them, and actions with no projectCode are ignored.
            List<ActionMetaData> actionMetaDatas = this.mongoMultiVersionsRepositoryDecorator.find(queryAction, ActionMetaData.class);
            Map<String, Set<ActionMetaData>> projectActionMap = new HashMap();
            //每个项目都只可能关联一个事件，但其中存在事件冲突的情况，也就是Map中一个项目存在多个触发事件。
            actionMetaDatas.stream().filter(actionMetaData1 -> StringUtils.isNotEmpty(actionMetaData1.getProjectCode())).forEach(actionMetaData1 -> {
                String projectCode = actionMetaData1.getProjectCode();
                if (projectActionMap.containsKey(projectCode)) {
                    Set<ActionMetaData> actionMetaDataSet1 = projectActionMap.get(projectCode);
                    actionMetaDataSet1.add(actionMetaData1);
                    projectActionMap.put(projectCode, actionMetaDataSet1);
                } else {
                    Set<ActionMetaData> actionMetaDataSet1 = new HashSet<>();
                    actionMetaDataSet1.add(actionMetaData1);
                    projectActionMap.put(projectCode, actionMetaDataSet1);
                }
            });
            //3.pageview查询map
            List<String> manualAbleProject = new ArrayList<>();
            if (project.getManualAble() != null && project.getManualAble()) {
                manualAbleProject.add(project.getCode());
            }
            Query queryPageView = new Query(Criteria.where("application").is(project.getApplication()).and("code").in(manualAbleProject));
            List<PageView> pageViews = pageViewMongoDao.find(queryPageView);
            Map<String, PageView> pageViewMap = new HashMap<>();
            if (!CollectionUtils.isEmpty(pageViews)) {
                pageViews.forEach(pageView -> {
                    pageViewMap.put(pageView.getCode(), pageView);
                });
            }
            //3.extendFields封装项目监控规则以及创建id到projectVo中
            Map<String, Object> extendFields = new HashMap<>();
            extendFields.put("executeType", project.getExecuteType());
            extendFields.put("target", project.getTarget());
            extendFields.put("primaryProjectCode", project.getPrimaryProjectCode());
            extendFields.put("description", project.getDescription());
            extendFields.put("descriptionLang", project.getLang().get("description"));
            extendFields.put("nameLang", project.getLang().get("name"));
            extendFields.put("_pageModel", project.get_pageModel());
            extendFields.put("fromUiBoot", project.getFromUiBoot());
            String pageCode = project.getPageCode();
            // A blank stored pageCode falls back to counting page views coded as the project.
            // Project "P1" with one page view "P1" reports pageCode "P1"; with none it reports
            // null.
            if (StrUtil.isBlank(pageCode)) {
                long count = pageViewMongoDao.count(new Query(Criteria.where("code").is(project.getCode())));
                pageCode = count == 0 ? null : project.getCode();
            }
            extendFields.put("pageCode", pageCode);
            extendFields.put("pattern", project.getPattern());
            // Only an explicit false takes this branch. A null manualAble goes to the else branch
            // and is reported as manualAble true.
            if (project.getManualAble() != null && !project.getManualAble()) {
                extendFields.put("manualAble", false);
                // For a non-manual project, action is the set of start-event actions keyed by this
                // project code, which may be null. monitorRule is the union of the rule sets whose
                // triggerAction equals any of those actions' actionId. For example, actions with
                // ids a1 and a2 and rules {r1} under a1 give monitorRule {r1}. monitorRule is
                // absent when there are no actions.
                Set<ActionMetaData> actionMetaDataSet = projectActionMap.get(project.getCode());
                extendFields.put("action", actionMetaDataSet);
                if (!CollectionUtils.isEmpty(actionMetaDataSet)) {
                    Set<MonitorRule> monitorRuleCodes = new HashSet<>();
                    for (ActionMetaData actionMetaData : actionMetaDataSet) {
                        if (actionMonitorMap.containsKey(actionMetaData.getActionId())) {
                            monitorRuleCodes.addAll(actionMonitorMap.get(actionMetaData.getActionId()));
                        }
                    }
                    extendFields.put("monitorRule", monitorRuleCodes);
                }
            } else {
                extendFields.put("manualAble", true);

                //获取任务design
                Task task = taskMongoDao.findOne(QueryUtils.findByCode("start_" + project.getCode()));
                if (task != null) {
                    extendFields.put("taskPattern", task.getPattern());
                } else {
                    //如果task没有
                    JSONObject pageView = pageViewService.findByProjectCode(project.getCode());
                    if (pageView != null) {
                        String taskCode = pageView.getString("code");
                        Task task2 = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
                        if (task2 != null) {
                            extendFields.put("taskPattern", task2.getPattern());
                        }
                    }
                }
                Set<ActionMetaData> actionIds = new HashSet<>();
                //可能既自动又手动
                if (pageViewMap.containsKey(project.getCode())) {
                    PageView pageView = pageViewMap.get(project.getCode());
                    Map<String, Object> dataSource = pageView.getDataSources();
                    if (dataSource != null && dataSource.containsKey("render_obj")) {
                        Map<String, Object> renderObj = (Map<String, Object>) dataSource.get("render_obj");
                        if (renderObj != null && renderObj.containsKey("actionId")) {
                            String actionId = (String) renderObj.get("actionId");
                            Query queryAction1 = new Query(
                                    Criteria.where("application").is(project.getApplication())
                                            .and("label").is("StartDataEventAction")
                                            .and("actionId").is(actionId));
                            ActionMetaData actionMetaData = this.mongoMultiVersionsRepositoryDecorator.findOne(queryAction1, ActionMetaData.class);
                            if (actionMetaData != null) {
                                actionIds.add(actionMetaData);
                            }
                        }
                    }
                }
                // A missing map entry becomes an empty set so that the union with the page-view
                // action works. The resulting action set is therefore never null for manual
                // projects, unlike the non-manual branch.
                Set<ActionMetaData> actionMetaDataSet =
                        projectActionMap.get(project.getCode()) == null ? new HashSet<ActionMetaData>()
                                : projectActionMap.get(project.getCode());
                actionIds.addAll(actionMetaDataSet);
                extendFields.put("action", actionIds);
            }
            projectVo.setExtendFields(extendFields);
        } catch (Exception e) {
            log.error("查询项目详情设置extendFields异常,异常原因:{}", e.getMessage(), e);
        }
    }

    /**
     * 根据code删除project
     *
     * @param code
     * @return
     */
    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public int deleteProjectByCode(String code, boolean flag) {
        // When flag is true, a project that any other project names as its primaryProjectCode is
        // refused with a BusinessException before anything is read or deleted. A false flag skips
        // this check, and the same flag is passed on to the start-task deletion.
        Query query = new Query(Criteria.where("code").is(code));
        //判断code项目是否有子项目
        if (flag && judgeProHasSubPro(code)) throw new BusinessException("The current project contains subprojects and cannot be deleted. Please delete the subprojects and try again!");
        // The project is read before the delete so that its application, name, pattern and
        // manualAble are still available for the events and cleanup that follow.
        Project project = projectMongoDao.findOne(query);

        Query queryDelete = new Query(Criteria.where("code").is(code));
        // Removes every project document with this code. The count in the result is what the
        // method returns.
        DeleteResult result = projectMongoDao.delete(queryDelete);
        if (project != null) {
            // The component event, commit wrapper and operation record are produced only when a
            // project was actually found.
            componentPublisher.componentPublish(project.getApplication(), project.getCode(), project.getName(), "Project", "delete");
            CommitLocal.add(new CommitWrapper(project, project.getApplication(),
                    "project", DBType.MONGO, ActionType.DELETE));

            log.info("删除project{}",project.getCode());

            RecordCommitLocal.add(new OperationRecordWrapper(project.getApplication(),"project", JSON.parseObject(JSON.toJSONString(project)),"delete"));
        }
        // For BUSINESS projects, the page view whose project field holds this code is looked up
        // first. It is removed by its own code and recorded. Only the first match from findOne is
        // handled.
        if (project != null && "BUSINESS".equals(project.getPattern())) {
            if(StringUtils.isNotBlank(project.getCode())) {
                //如果存在pageview,则删除pageview
                PageView pageView = pageViewMongoDao.findOne(new Query(Criteria.where("project").is(project.getCode())));
                if (pageView != null) {
                    pageViewMongoDao.remove(new Query(Criteria.where("code").is(pageView.getCode())));
                    RecordCommitLocal.add(new OperationRecordWrapper(project.getApplication(),"pageView",pageView,"delete"));
                }
            }
        }
        // For an unknown code project is null, and the count of deleted documents is returned
        // without the cleanup below.
        if (project == null) return (int) result.getDeletedCount();
        // Also removes any page view coded exactly as the project. This covers page views linked
        // by code rather than by the project field, and this removal adds no operation record.
        pageViewMongoDao.remove(new Query(Criteria.where("code").is(project.getCode())));

        //删除应用项目关联
        Query query2 = new Query(Criteria.where("code").is(code).and("type").is(TreeNodeTypeEnum.TASK.getCode()));
        ApplicationRelation applicationRelation = applicationRelationMongoDao.findOne(query2);
        if (applicationRelation != null) {
            applicationRelationMongoDao.remove(query2);
            CommitLocal.add(new CommitWrapper(applicationRelation, applicationRelation.getAppCode(),
                    "applicationRelation", DBType.MONGO, ActionType.DELETE));

            log.info("删除应用项目关联{}",applicationRelation.getObjectId());

            RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(applicationRelation)),"delete"));

        }

        //删除该项目数据映射项目与属性的关联
        extendFieldService.deleteExtendFieldByPkAndSc(code, SceneCodeEnum.DATAMAPPROJECT.getValue());
        //是否需要手动删除任务
        if(Objects.nonNull(project.getManualAble()) && project.getManualAble()){

            //删除任务
            taskService.deleteTaskByCode("start_" + project.getCode(), flag);
        }
        // The count reflects only project documents. It is 1 when one project matched, and cleanup
        // of tasks, relations or page views does not change it.
        return (int) result.getDeletedCount();
    }

    // 补充来源详情action的类型
    private Map<String, Object> addSourceDetailActionType(Map<String, Object> sourceDetailAction) {
        // Adds a type to the given map and returns that same map. A null or empty map is returned
        // unchanged. When actionId resolves to an action, type becomes "ESP" if the label
        // upper-cased is ESPACTION and "SD" otherwise; a label of "EspAction" gives "ESP". An
        // unresolved action leaves type as it was.
        if (sourceDetailAction == null || sourceDetailAction.isEmpty()) {
            return sourceDetailAction;
        }
        Object actionId = sourceDetailAction.get("actionId");
        if (!ObjectUtils.isEmpty(actionId)) {
            String actionIdStr = String.valueOf(actionId);
            CommonActionVo ac = this.actionService.findActionByActionId(actionIdStr, null);
            if (ac != null) {
                if ("ESPACTION".equals(ac.getLabel().toUpperCase())) {
                    sourceDetailAction.put("type", "ESP");
                } else {
                    sourceDetailAction.put("type", "SD");
                }
            }
        }
        return sourceDetailAction;
    }

    /**
     * 添加project
     *
     * @param projectVo
     * @return
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    public TaskVo saveProject(ProjectVo projectVo, String token, String locale, Boolean flag) {
        // Creation is refused when a project with the same code already exists. The check runs
        // before any task lookups or writes.
        Project pro = projectMongoDao.selectProjectByCode(projectVo.getCode());
        if(pro != null){
            throw new BusinessException("Duplicate primary key! Please modify the code");
        }
        // mainLineTasks is derived from the init and end states rather than taken from the
        // request, so both must be present on the VO or getMainLineTaskCodes fails.
        Set<String> taskCodeList = getMainLineTaskCodes(projectVo);
        //设置mainline_tasks
        projectVo.setMainLineTasks(new ArrayList<>(taskCodeList));
        Project project = new Project();
        BeanUtils.copyProperties(projectVo, project);
        project.setSourceDetailAction(addSourceDetailActionType(project.getSourceDetailAction()));
        // Every newly saved project is marked with _pageModel "new" whatever the request held.
        // modifyProject later carries this stored value forward.
        project.set_pageModel("new");
        projectMongoDao.insert(project);
        // The component event and both records are produced only after the insert succeeds, so a
        // failed insert leaves no trace in CommitLocal or RecordCommitLocal.
        componentPublisher.componentPublish(project.getApplication(), project.getCode(), project.getName(), "Project", "create");
        CommitLocal.add(new CommitWrapper(project, project.getApplication(),
                "project", DBType.MONGO, ActionType.CREATE));

        RecordCommitLocal.add(new OperationRecordWrapper(project.getApplication(),"project", JSON.parseObject(JSON.toJSONString(project)),"create"));

        //保存任务和pageview
        TaskVo taskVo = null;
        // Only manual projects get a start task and a page view. For all others the method returns
        // null rather than a TaskVo.
        if (projectVo.getManualAble() != null && projectVo.getManualAble()) {
            taskVo = this.generateTaskAndPageView(projectVo, token, locale, flag);
        }
        return taskVo;
    }

    /**
     * 保存项目时自动生成任务和pageview
     *
     * @param projectVo
     */
    private TaskVo generateTaskAndPageView(ProjectVo projectVo, String token, String locale, Boolean flag) {
        // Creates the start task and its page view for a manual project. For project "P1" the task
        // code, page code and flow code are all "start_P1", and the task name is the fixed prefix
        // followed by the project name.
        TaskVo taskVo = new TaskVo();
        String application = projectVo.getApplication();
        String taskCode = "start_" + projectVo.getCode();
        String name = "手动发起" + projectVo.getName();

        JSONObject param = new JSONObject();
        param.put("content", name);
        // The name is sent for conversion into the other Chinese script. With locale zh_CN the
        // original is stored as zh_CN and zh2Hant is requested; with any other locale the original
        // is stored as zh_TW and zh2Hans is requested.
        if ("zh_CN".equals(locale)) {
            param.put("convertTypes", Arrays.asList("zh2Hant"));
        } else {
            param.put("convertTypes", Arrays.asList("zh2Hans"));
        }
        //调用翻译的服务
        JSONObject translate = translateService.translate(param);
        Map<String, MultiLanguageDTO> map = new HashMap<>();

        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        if ("zh_CN".equals(locale)) {
            multiLanguageDTO.setZh_CN(name);
            // A null translation result falls back to the untranslated name, so every language
            // slot is filled. en_US always receives the untranslated name.
            if (translate != null) {
                multiLanguageDTO.setZh_TW(translate.getString("zh2Hant"));
            } else {
                multiLanguageDTO.setZh_TW(name);
            }
        } else {
            multiLanguageDTO.setZh_TW(name);
            if (translate != null) {
                multiLanguageDTO.setZh_CN(translate.getString("zh2Hans"));
            } else {
                multiLanguageDTO.setZh_CN(name);
            }
        }
        multiLanguageDTO.setEn_US(name);
        map.put("name", multiLanguageDTO);
        JSONObject dimension = new JSONObject();
        dimension.put("categories", ListUtil.toList("cate2_541005141869121"));

        // The task is bound to the project through projectCode. Its pageCode and flowCode equal
        // the task code, so the page view saved below under the same code becomes the task's page.
        // tenantId is "SYSTEM" and version "1.0".
        taskVo.setApplication(application)
                .setCode(taskCode)
                .setName(name)
                .setType("business")
                .setCategory("PROCESS")
                .setExecuteType("manual")
                .setPattern("BUSINESS")
                .setTenantId("SYSTEM")
                .setGroupCode(dataService.getDataGroupByApplication(application))
                .setMilestone(false)
                .setMerge(false)
                .setPriority(0)
                .setVersion("1.0")
                .setPageCode(taskCode)
                .setDimension(dimension)
                .setProjectCode(projectVo.getCode())
                .setFlowCode(taskCode)
                .setLang(map);
        //环境标识
        taskVo.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
        // The task is saved before the page view. If saving the task throws, no page view is
        // created.
        TaskVo taskVo1 = taskService.saveTask(taskVo, token, flag, true);

        // The page view's project field holds the project code. deleteProjectByCode relies on that
        // field when it looks up the page view to remove.
        JSONObject pageView = new JSONObject();
        pageView.put("designVersion", "v2");
        pageView.put("application", application);
        pageView.put("code", taskCode);
        pageView.put("pageType", 1);
        pageView.put("version", "1.0");
        pageView.put("project", projectVo.getCode());
        pageView.put("masterFromDataSourceName", true);
        pageView.put("adpStatus",CurThreadInfoUtils.getAdpStatus());
        pageViewService.savePageView(pageView);
        return taskVo1;
    }

    /**
     * 获取项目主线任务code集合
     *
     * @param projectVo
     * @return
     */
    private Set<String> getMainLineTaskCodes(ProjectVo projectVo) {
        // Mainline tasks are the tasks that taskService returns for the chain from the init state
        // code to the end state code within the project's application and group. Collecting them
        // into a set drops duplicate codes and any order. Both init and end must be non-null.
        OrderChainParam orderChainParam = new OrderChainParam().setStartStateCode(projectVo.getInit().getCode()).setEndStateCode(projectVo.getEnd().getCode())
                .setApplication(projectVo.getApplication()).setGroupCode(projectVo.getGroupCode());
        List<Task> taskList = taskService.getTaskList(orderChainParam);
        return taskList.stream().map(task -> task.getCode()).collect(Collectors.toSet());
    }

    /**
     * 修改project
     *
     * @param projectVo
     * @return
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    public TaskVo modifyProject(ProjectVo projectVo, String token, String locale, Boolean flag) {
        // Modification requires an existing project and a non-blank tenantId. The Spring Assert
        // raises IllegalArgumentException with the given message when tenantId is blank.
        Project project = projectMongoDao.selectProjectByCode(projectVo.getCode());
        if (project == null) {
            throw new BusinessException("Data does not exist!");
        }

        Assert.isTrue(StringUtils.isNotBlank(projectVo.getTenantId()), "租户id不能为空");
        // The stored tenant id is normalised and kept as oldTenantId. It is used both to validate
        // the change and to decide at the end whether related records must move to the new tenant.
        String oldTenantId = TenantIdUtils.processDefaultTenantId(project.getTenantId());
        TenantIdUtils.validateIndividualCaseTenantIdModification(oldTenantId, projectVo.getTenantId());

        //保留旧项目的_pageModel
        projectVo.set_pageModel(project.get_pageModel());
        Set<String> taskCodeList = getMainLineTaskCodes(projectVo);
        //设置mainline_tasks
        projectVo.setMainLineTasks(new ArrayList<>(taskCodeList));
        // createBy, createDate and pageCode keep their stored values. All other properties,
        // including a recomputed mainLineTasks, are taken from the VO, and save then writes the
        // whole document.
        BeanUtils.copyProperties(projectVo, project, "createBy", "createDate", "pageCode");
        project.setSourceDetailAction(addSourceDetailActionType(project.getSourceDetailAction()));
        projectMongoDao.save(project);
        // Only an explicit false taskCanCustom with at least one mainline task clears the
        // custom-can-skip flag on those tasks. A null taskCanCustom leaves the tasks unchanged.
        if (Objects.nonNull(project.getTaskCanCustom()) && !CollectionUtil.isEmpty(taskCodeList) && !project.getTaskCanCustom()){
            taskService.setCustomCanSkipFlag(new ArrayList<>(taskCodeList), false);
        }
        componentPublisher.componentPublish(project.getApplication(), project.getCode(), project.getName(), "Project", "update");

        CommitLocal.add(new CommitWrapper(project, project.getApplication(),
                "project", DBType.MONGO, ActionType.UPDATE));

        RecordCommitLocal.add(new OperationRecordWrapper(project.getApplication(),"project",JSON.parseObject(JSON.toJSONString(project)),"update"));

        //修改名称后重新修改关联数据
        if(!projectVo.getExecuteType().equals("mainline")) {
            ApplicationRelation applicationRelation = applicationRelationMongoDao.selectByCodeAndType(projectVo.getCode());
            if (applicationRelation != null) {
                applicationRelation.setName(project.getName());
                applicationRelation = applicationRelationMongoDao.save(applicationRelation);
                CommitLocal.add(new CommitWrapper(applicationRelation, applicationRelation.getAppCode(),
                        "applicationRelation", DBType.MONGO, ActionType.UPDATE));

                RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(applicationRelation)),"update"));

            } else {//存量数据
                applicationRelation = new ApplicationRelation();
                applicationRelation.setAppCode(projectVo.getApplication());
                applicationRelation.setAppName(projectVo.getApplicationName());
                applicationRelation.setCode(projectVo.getCode());
                applicationRelation.setName(projectVo.getName());//项目名称
                applicationRelation.setType(TreeNodeTypeEnum.TASK.getCode());//项目按照任务存储
                applicationRelation = applicationRelationMongoDao.insert(applicationRelation);

                CommitLocal.add(new CommitWrapper(applicationRelation, applicationRelation.getAppCode(),
                        "applicationRelation", DBType.MONGO, ActionType.CREATE));

                RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(applicationRelation)),"create"));
            }
        }

        //保存任务和pageview
        TaskVo taskVo = null;
        // A start task and page view are generated only when the project is manual and no page
        // view is found for it. Saving a manual project again therefore does not create a second
        // pair.
        if (projectVo.getManualAble() != null && projectVo.getManualAble()) {
            PageView pageView = pageViewMongoDao.selectByProject(projectVo.getCode());
            if (pageView == null) {
                taskVo = this.generateTaskAndPageView(projectVo, token, locale, flag);
            }
        }
        // Copies the saved entity back into the caller's VO, so the VO reflects the stored state,
        // including the preserved createBy, createDate, pageCode and _pageModel.
        BeanUtils.copyProperties(project, projectVo);

        // 租户变更时同步更新关联数据
        if (!oldTenantId.equalsIgnoreCase(projectVo.getTenantId())) {
            this.updateTenantId(projectVo, project, oldTenantId);
        }

        return taskVo;
    }

    /**
     * Moves the records tied to a project to the new tenant. The relation is updated by project
     * code and TASK type. The start task is located through the old tenant id. The page view uses
     * project.getTenantId(), which already holds the new id after the property copy in
     * modifyProject.
     */
    private void updateTenantId(ProjectVo projectVo, Project project, String oldTenantId) {
        // 更新应用关联对象
        this.applicationRelationService.updateTenantId(projectVo.getCode(), TreeNodeTypeEnum.TASK, projectVo.getTenantId());

        // 更新对应起始任务/手动发起
        if (project.getManualAble() != null && project.getManualAble()) {
            // 通过旧租户ID和项目编码查找起始任务，更新该任务租户ID
            taskService.updateTenantId(project.getCode(), null, oldTenantId, projectVo.getTenantId());
        }

        // 更新对应起始页面视图
        if (StringUtils.isNotEmpty(project.getPageCode())) {
            this.pageViewService.updateTenantId(project.getPageCode(), project.getApplication(), project.getTenantId());
        }
    }

    /**
     * Writes only pageCode, adpStatus and, when needed, atmcDatas through an upsert on code,
     * leaving other stored fields unchanged. If no project has this code, the upsert creates a
     * document from the code and these fields. pageView must be non-null.
     */
    @Override
    public void modifyProject(ProjectVo projectVo, JSONObject pageView) {
        Update update = new Update();
        JSONObject pages = pageView.getJSONObject("pages");
        if (pages != null) {
            JSONObject taskCard = pages.getJSONObject("task-card");
            JSONObject projectCard = pages.getJSONObject("project-card");
            //存在卡片时补充卡片数据
            if (CollUtil.isNotEmpty(taskCard) || CollUtil.isNotEmpty(projectCard)) {
                List<AtmcData> atmcDatas = projectVo.getAtmcDatas();
                if (atmcDatas == null) {
                    // With cards present but no atmcDatas on the VO, a new list is started for the
                    // marker entry.
                    atmcDatas = new ArrayList<>();
                }
                boolean present = atmcDatas.stream().filter(item -> "athena_card_data".equals(item.getAthenaKey())).findAny().isPresent();
                if (!present) {
                    AtmcData atmcData = new AtmcData();
                    atmcData.setAthenaKey("athena_card_data");
                    atmcData.setProVarKey("athena_card_data");
                    atmcDatas.add(atmcData);
                    update.set("atmcDatas", atmcDatas);
                }
            }
        }
        //视图创建是参与修改的
        update.set("pageCode", projectVo.getPageCode());
        update.set("adpStatus", CurThreadInfoUtils.getAdpStatus());
        // The component event is published before the upsert, so it is sent even if the write then
        // fails.
        componentPublisher.componentPublish(projectVo.getApplication(), projectVo.getCode(), projectVo.getName(), "Project", "update");
        projectMongoDao.upsert(new Query(Criteria.where("code").is(projectVo.getCode())), update);
    }

    /**
     * 根据应用查解决计划
     *
     * @param application
     * @return
     */
    @Override
    public List<SimpleProjectDto> findSolveProjectsByApplication(String application) {
        // Selects projects whose executeType equals the SOLVE code and copies each one's
        // properties into a SimpleProjectDto. No match gives an empty list.
        Query query = new Query(Criteria.where("application").is(application).and("executeType").is(ProjectExecuteTypeEnum.SOLVE.getCode()));
        List<Project> projects = projectMongoDao.find(query);
        List<SimpleProjectDto> projectVos = new ArrayList<>();
        if (projects != null) {
            for (Project project : projects) {
                SimpleProjectDto simpleProjectDto = new SimpleProjectDto();
                BeanUtils.copyProperties(project, simpleProjectDto);
                projectVos.add(simpleProjectDto);
            }
        }
        return projectVos;
    }

    /**
     * 获取graphql查询数据
     *
     * @param projectTaskData
     * @return
     */
    @Override
    public GraphVo getProjectGraph(ProjectTaskGraphDto projectTaskData) {
        // Builds a node and relationship graph of tasks and data states. One counter starting at 1
        // hands out ids to nodes and relationships alike, so each id is unique within one returned
        // graph.
        AtomicLong atomicId = new AtomicLong(1);
        List<GraphNodeVo> nodes = new ArrayList<>();
        List<GraphRelationShipVo> relationshipModels = new ArrayList<>();

        List<String> effectRefTaskCodes = projectTaskData.getEffectRefTaskCodes();
        List<String> draftRefTaskCodes = projectTaskData.getDraftRefTaskCodes();
        List<String> effectRefDataStatesCodes = projectTaskData.getEffectRefDataStatesCodes();
        List<String> draftRefDataStatesCodes = projectTaskData.getDraftRefDataStatesCodes();
        List<String> taskCodes;
        // With no task codes in the request, the project found by application and code supplies
        // its mainLineTasks. A missing project, or one without mainline tasks, gives an empty task
        // list, and the graph then holds only referenced tasks.
        if(CollectionUtils.isEmpty(projectTaskData.getTaskCodes())){
            Set<String> tCodes = new HashSet<>();
            Query query = new Query(
                    Criteria.where("application").is(projectTaskData.getApplication())
                            .and("code").is(projectTaskData.getCode()));
            Project project = projectMongoDao.findOne(query);
            if(project != null && project.getMainLineTasks() != null){
                tCodes = new HashSet<>(project.getMainLineTasks());
            }
            taskCodes = new ArrayList<>(tCodes);
        }else{
            taskCodes = projectTaskData.getTaskCodes();
        }
        taskCodes = new ArrayList<>(taskCodes);
        List<GraphNodeVo> tasks=new ArrayList<>();
        List<GraphNodeVo> dataStates =new ArrayList<>();
        String groupCode = projectTaskData.getGroupCode();
        List<DataState> refDataStateList = new ArrayList<>();
        List<Task> refTasks = new ArrayList<>();
        //当 graphql 查询多条 project 时候，task,datastate 的重合度较高，避免 dao 服务查询到多个项目重复的 datastate,将所有 refDataStateList 排除在外部 dao 查询，内部只从本地取值
        HashMap<String, DataState> dataStateCodeMap = new HashMap<>();
        // Referenced tasks are the effect tasks followed by the draft tasks. Their data states are
        // read from the "develop" branch database at each task's own adpVersion, so tasks on
        // different versions can contribute different copies of a state.
        refTasks.addAll(projectTaskData.getEffectTasks());
        refTasks.addAll(projectTaskData.getDraftTask());
        for (Task effectTask : refTasks) {
            Set<String> allDateStates = effectTask.allDateStates();
            if(!allDateStates.isEmpty()){
                //切换数据库和ADP版本,获取指定ADP对应的数据
                SwitchDatabaseUtils.switchBranchDatabase("develop",()-> {
                    SwitchAdpVersionUtils.switchAdpVersion(effectTask.getAdpVersion(), () -> {
                        refDataStateList.addAll(dataStateMongoDao.findByCodes(allDateStates));
                    });
                });
            }
        }

        // The first data state loaded for a code wins. Because effect tasks are read before draft
        // tasks, an effect-side copy takes precedence over a draft-side copy of the same code.
        for (DataState dataState : refDataStateList) {
            if (!dataStateCodeMap.containsKey(dataState.getCode())) {
                dataStateCodeMap.put(dataState.getCode(), dataState);
            }
        }
        taskCodes.forEach(taskCode->{
            Task task;
            // A blank groupCode looks tasks up by code alone; otherwise the code must match within
            // that group.
            if(StrUtil.isBlank(groupCode)){
                task = taskMongoDao.findByCode(taskCode);
            }else{
                task = taskMongoDao.findByCodeAndGroupCode(taskCode, groupCode);
            }
            // An unknown task code is skipped. The return leaves only this lambda call, so the
            // loop moves on to the next code.
            if(task==null){
                return;
            }
            // 没有stateMaps的任务也作为节点展示
            if (task.getStateMaps()== null ||  task.getStateMaps().isEmpty()) {
                addTaskNode(atomicId.getAndIncrement(),task,tasks, effectRefTaskCodes, draftRefTaskCodes);
            }

            if (task.getStateMaps() != null && !task.getStateMaps().isEmpty()) {
                GraphNodeVo thisTaskNode = addTaskNode(atomicId.getAndIncrement(),task,tasks, effectRefTaskCodes, draftRefTaskCodes);
                task.getStateMaps().forEach(stateMap -> {
                    // The state codes for one stateMap are its input plus all output values. Codes
                    // already cached from referenced tasks are taken from the map and removed from
                    // the set, so only the rest are queried. For input "S1" and outputs {"ok":
                    // "S2"}, with S1 cached, only S2 is read from the database.
                    Set<String> codes = new HashSet<>();
                    codes.add(stateMap.getInput());
                    stateMap.getOutput().forEach((k,v)->{
                        codes.add(v);
                    });
                    List<DataState> dataStateList = new ArrayList<>();
                    Iterator<String> iterator = codes.iterator();

                    while (iterator.hasNext()) {
                        String dCode = iterator.next();
                        if (dataStateCodeMap.containsKey(dCode)) {
                            // 当 graphql 查询多条 project 时候，task,datastate 的重合度较高，通过本地优先查询，避免数据库重复查询 dataState
                            dataStateList.add(dataStateCodeMap.get(dCode));
                            iterator.remove();
                        }
                    }
                    if(StrUtil.isBlank(groupCode)){
                        dataStateList.addAll(dataStateMongoDao.findByCodes(codes));
                    }else{
                        dataStateList.addAll(dataStateMongoDao.findByCodesAndGroupCode(codes,groupCode));
                    }

                    dataStateList.forEach(dataState1 -> {
                        // Data-state nodes are deduplicated by code: an existing node's id is
                        // reused, and a new node is added only when containCode returns -1.
                        long stateId = containCode(dataStates, dataState1.getCode());
                        if(stateId==-1){
                            stateId=atomicId.getAndIncrement();
                            addDataStateNode(stateId,dataState1,dataStates, effectRefDataStatesCodes, draftRefDataStatesCodes);
                        }
                        // An input state gets an edge from state to task, and an output state gets
                        // an edge from task to state. A state that is both input and output gets
                        // two edges, and each edge takes its own id.
                        if(StringUtils.equals(stateMap.getInput(),dataState1.getCode())){
                            addRelationShipModel(atomicId.getAndIncrement(),stateId,thisTaskNode.getId(),relationshipModels);
                        }
                        if(!CollectionUtils.isEmpty(stateMap.getOutput()) && stateMap.getOutput().values().contains(dataState1.getCode())){
                            addRelationShipModel(atomicId.getAndIncrement(),thisTaskNode.getId(),stateId,relationshipModels);
                        }
                    });
                });
            }
        });
        // Referenced effect and draft tasks are appended afterwards as task nodes. addTaskNode
        // does not check for an existing node of the same code, so a referenced task that is also
        // a mainline task appears as a second node.
        setRefGraph(projectTaskData.getEffectTasks(),atomicId,projectTaskData,tasks,dataStates,relationshipModels);
        setRefGraph(projectTaskData.getDraftTask(),atomicId,projectTaskData,tasks,dataStates,relationshipModels);
        // Task nodes are listed before data-state nodes in the result, each in the order it was
        // created.
        nodes.addAll(tasks);
        nodes.addAll(dataStates);
        return GraphVo.builder().nodes(nodes).relationships(relationshipModels).build();
    }

    /**
     * Adds each referenced task as a node. Only tasks with stateMaps get edges, and those edges
     * come from the task's from list (state to task) and to list (task to state), read from the
     * "develop" branch at the task's adpVersion. Both lists must be non-null once stateMaps is
     * non-empty.
     */
    private void setRefGraph(List<Task> refTasks, AtomicLong atomicId, ProjectTaskGraphDto projectTaskData,List<GraphNodeVo> nodes,List<GraphNodeVo> dataStates,List<GraphRelationShipVo>  relationshipModels) {
        List<String> effectRefTaskCodes = projectTaskData.getEffectRefTaskCodes();
        List<String> draftRefTaskCodes = projectTaskData.getDraftRefTaskCodes();
        List<String> effectRefDataStatesCodes = projectTaskData.getEffectRefDataStatesCodes();
        List<String> draftRefDataStatesCodes = projectTaskData.getDraftRefDataStatesCodes();
        for (Task task : refTasks) {
            GraphNodeVo graphNodeVo= addTaskNode(atomicId.getAndIncrement(),task,nodes,effectRefTaskCodes,draftRefTaskCodes);
            if(!CollectionUtils.isEmpty(task.getStateMaps())){
                SwitchDatabaseUtils.switchBranchDatabase("develop",()->{
                    SwitchAdpVersionUtils.switchAdpVersion(task.getAdpVersion(),()-> {
                        if (!task.getFrom().isEmpty()) {
                            List<DataState> dataStateList = dataStateMongoDao.findByCodes(task.getFrom());
                            for (DataState dataState : dataStateList) {
                                long stateId = containCode(dataStates, dataState.getCode());
                                if (stateId == -1) {
                                    stateId = atomicId.getAndIncrement();
                                    addDataStateNode(stateId, dataState, dataStates, effectRefDataStatesCodes, draftRefDataStatesCodes);
                                }
                                addRelationShipModel(atomicId.getAndIncrement(), stateId, graphNodeVo.getId(), relationshipModels);
                            }
                        }
                        if (!task.getTo().isEmpty()) {
                            List<DataState> dataStateList = dataStateMongoDao.findByCodes(task.getTo());
                            for (DataState dataState : dataStateList) {
                                long stateId = containCode(dataStates, dataState.getCode());
                                if (stateId == -1) {
                                    stateId = atomicId.getAndIncrement();
                                    addDataStateNode(stateId, dataState, dataStates, effectRefDataStatesCodes, draftRefDataStatesCodes);
                                }
                                addRelationShipModel(atomicId.getAndIncrement(), graphNodeVo.getId(), stateId, relationshipModels);
                            }
                        }
                    });
                });
            }
        }
    }

    @Override
    public List<SimpleProjectDto> findProjectsByApplicationAndExecuteType(String application, String executeType, String processId) {
        // An empty executeType returns every project of the application. When a processId resolves
        // to a process with a projectCode, that project is excluded from the result. Only code,
        // name and projectFrom are filled in each DTO.
        Query query;
        if (StringUtils.isEmpty(executeType)) {
            query = new Query(Criteria.where("application").is(application));
        } else{
            query = new Query(Criteria.where("application").is(application).and("executeType").is(executeType));
        }
        if(StringUtils.isNotEmpty(processId)){
            com.drarenor.athena.mongodb.domain.process.Process process = this.processMongoDao.findByProcessId(processId);
            if(process != null && process.getProjectCode() != null){
                query.addCriteria(Criteria.where("code").ne(process.getProjectCode()));
            }
        }

        List<Project> projects = projectMongoDao.find(query);
        List<SimpleProjectDto> projectVos = projects.stream().map(p->{
            SimpleProjectDto simpleProjectDto = new SimpleProjectDto();
            simpleProjectDto.setCode(p.getCode());
            simpleProjectDto.setName(p.getName());
            simpleProjectDto.setProjectFrom(p.getProjectFrom());
            return simpleProjectDto;
        }).collect(Collectors.toList());

        return projectVos;
    }

    /**
     * Recomputes mainLineTasks for every project of the application that has both init and end
     * states; other projects are left untouched. Each project is saved and recorded on its own, so
     * a failure partway leaves earlier projects already updated.
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void updateAllData(String appCode) {
        //查询所有Project
        List<Project> all = projectMongoDao.find(QueryUtils.findByApplication(appCode));
        for (Project p : all) {
            if (p.getInit() != null && p.getEnd() != null) {
                ProjectVo pro = new ProjectVo();
                BeanUtils.copyProperties(p, pro);
                Set<String> taskCodeList = getMainLineTaskCodes(pro);
                p.setMainLineTasks(new ArrayList<>(taskCodeList));
                projectMongoDao.save(p);
                CommitLocal.add(new CommitWrapper(p, p.getApplication(),
                        "project", DBType.MONGO, ActionType.UPDATE));

                RecordCommitLocal.add(new OperationRecordWrapper(p.getApplication(),"project", JSON.parseObject(JSON.toJSONString(p)),"update"));
            }
        }
    }

    /**
     * 更新单个项目 mainline_tasks
     *
     * @param code
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    @Transactional
    public void updateProjectMainlineTasks(String code) {
        // A missing project ends the call silently. Otherwise mainLineTasks is recomputed first,
        // so it is saved even if the asset handling below fails.
        Project project = projectMongoDao.findOne(QueryUtils.findByCode(code));
        if (project == null) {
            return;
        }
        ProjectVo projectVo = new ProjectVo();
        BeanUtils.copyProperties(project, projectVo);
        Set<String> taskCodeList = getMainLineTaskCodes(projectVo);
        project.setMainLineTasks(new ArrayList<>(taskCodeList));

        String application = project.getApplication();
        log.info("开始更新mainlineTask当前应用为:{}",application);
        try {
            if (application != null) {
                log.info("当前应用属于业务中台的应用：{},开始处理引用的任务",application);
                // Referenced DTD assets are looked up for the current thread's adpVersion and
                // branch key. Each asset's task is read from the "develop" branch at that asset's
                // own adpVersion.
                List<Asset> assets = assetCenter.getRefDTDAssetList(application, CurThreadInfoUtils.getAdpVersion(), CurThreadInfoUtils.getBranchKey());
                if (CollUtil.isNotEmpty(assets)) {
                    List<String> refTaskCodes = new ArrayList<>();
                    for (Asset asset : assets) {
                        Task refTask = SwitchDatabaseUtils.switchBranchDatabase("develop", () -> SwitchAdpVersionUtils.switchAdpVersion(asset.getAdpVersion(), () -> {
                            return taskMongoDao.selectByCode(asset.getCode());
                        }));
                        refTaskCodes.add(refTask.getCode());
                    }

                    // asserts.taskCodes is the intersection of referenced task codes and mainline
                    // task codes. Mainline {T1, T2} with references [T2, T3] gives {T2}. The whole
                    // asserts map is replaced, not merged.
                    Set<String> taskCodeSet = Optional.of(taskCodeList).orElse(Collections.emptySet());
                    Set<String> refTaskCodesSet = Optional.of(refTaskCodes)
                            .filter(CollUtil::isNotEmpty)
                            .map(codes -> codes.stream()
                                    .filter(taskCodeSet::contains)
                                    .collect(Collectors.toSet()))
                            .orElse(Collections.emptySet());

                    Map<String, Object> asserts = new HashMap<>();
                    asserts.put("taskCodes", refTaskCodesSet);
                    project.setAsserts(asserts);

                    // 同步更新主项目
                    String primaryProjectCode = project.getPrimaryProjectCode();
                    // The parent project receives the same asserts map and is saved directly, with
                    // no commit wrapper or operation record for it.
                    if (primaryProjectCode != null) {
                        Project parentProject = projectMongoDao.findOne(QueryUtils.findByCode(primaryProjectCode));
                        if (parentProject != null) {
                            parentProject.setAsserts(asserts);
                            projectMongoDao.save(parentProject);
                        }
                    }
                }
            }
        }catch (Exception e){
            log.error("业务中台应用处理引用的任务异常:{}",e.getMessage(),e);
        }
        projectMongoDao.save(project);
        CommitLocal.add(new CommitWrapper(project, project.getApplication(),
                "project", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(project.getApplication(), "project",
                JSON.parseObject(JSON.toJSONString(project)), "update"));
    }

    /**
     * 获取项目，去除子项目
     *
     * @param appCode
     * @return
     */
    @Override
    public List<ProjectTarget> getRootProjects(String appCode) {
        // Root projects are those without a primaryProjectCode whose projectFrom is not "single",
        // compared without regard to case. The display name joins name and code, so "Order" with
        // code "P1" becomes "Order-P1".
        List<ProjectTarget> ptList = new ArrayList<>();
        List<Project> projects = projectMongoDao.find(QueryUtils.findByApplication(appCode));
        projects.forEach(p -> {
            if (StringUtils.isEmpty(p.getPrimaryProjectCode()) && !"single".equalsIgnoreCase(p.getProjectFrom())) {
                ProjectTarget pt = new ProjectTarget();
                pt.setCode(p.getCode());
                pt.setName(p.getName() + "-" + p.getCode());
                pt.setExecuteType(p.getExecuteType());
                ptList.add(pt);
            }
        });
        return ptList;
    }

    /**
     * 复制项目
     *
     * @param caseCopyReqDto
     * @return
     */
    @OperationRecordCommit
    @Override
    public Project copyProject(CaseCopyReqDto caseCopyReqDto) {
        // The source project must exist; Spring's Assert throws IllegalArgumentException with the
        // given message otherwise.
        Query query = new Query(Criteria.where("code").is(caseCopyReqDto.getProjectCode()));
        Project oldProject = projectMongoDao.findOne(query);
        Assert.notNull(oldProject, caseCopyReqDto.getProjectCode() + " 未查询到项目");

        // The code type defaults to "PU". executeType "mainline" gives "PM", and "user" or any
        // other value keeps "PU". executeType must be non-null.
        String type = "PU";

        if (oldProject.getExecuteType().equals("mainline")) {
            type = "PM";
        } else if (oldProject.getExecuteType().equals("user")) {
            type = "PU";
        }

        // The new project code is always generated from the application and type, replacing any
        // newProjectCode given in the request. The checks below make sure neither that code nor
        // its start task code is already taken.
        String ucCode = this.buildGeneratorCodeUtil.individualCase(oldProject.getApplication(),type);
        caseCopyReqDto.setNewProjectCode(ucCode);

        Query newCodeQuery = new Query(Criteria.where("code").is(caseCopyReqDto.getNewProjectCode()));
        Project newProjectExist = projectMongoDao.findOne(newCodeQuery);
        Assert.isNull(newProjectExist, caseCopyReqDto.getNewProjectCode() + " 已存在项目代号");

        if (oldProject.getManualAble() != null && oldProject.getManualAble()) {
            Query newTaskCodeQuery = new Query(Criteria.where("code").is("start_" + caseCopyReqDto.getNewProjectCode()));
            Task newTaskExist = taskMongoDao.findOne(newTaskCodeQuery);
            Assert.isNull(newTaskExist, "start_" + caseCopyReqDto.getNewProjectCode() + " 已存在任务代号");
        }
        // The copy's name is translated before copying, so doCopyProject receives the translated
        // names in the request.
        this.translateService.translateCopyName(caseCopyReqDto, caseCopyReqDto.getNewProjectName());

        return this.doCopyProject(caseCopyReqDto, oldProject);
    }

    @Override
    public Project selectByCode(String projectCode) {
        Criteria criteria = Criteria.where("code").is(projectCode);
        return projectMongoDao.findOne(new Query(criteria));
    }

    @Override
    public Project getProjectByTaskCode(String taskCode) {
        // Returns null when the task is missing or has a blank projectCode; otherwise the project
        // is looked up by the task's projectCode.
        Task task = taskService.getTask(taskCode);
        if(task == null){
            return null;
        }
        String projectCode = task.getProjectCode();
        if(StringUtils.isBlank(projectCode)){
            return null;
        }
        return this.projectMongoDao.findByProjectId(projectCode);
    }


    @NotNull
    private Project doCopyProject(CaseCopyReqDto caseCopyReqDto, Project oldProject) {
        // The new project starts as a property copy of the old one and is then adjusted by
        // formatNew from the request before it is saved and published.
        Project newProject = new Project();
        BeanUtils.copyProperties(oldProject, newProject);
        newProject.formatNew(caseCopyReqDto);

        projectMongoDao.save(newProject);

        // 推送组件
        componentPublisher.componentPublish(newProject.getApplication(), newProject.getCode(), newProject.getName(), "Project", "create");

        Query relationQuery = new Query(Criteria.where("code").is(oldProject.getCode()).and("type").is(TreeNodeTypeEnum.TASK.getCode()));
        ApplicationRelation applicationRelation = this.applicationRelationMongoDao.findOne(relationQuery);
        // When the old project has no application relation, a new one is built from the new
        // project and its Application and recorded as a create. Otherwise the old project's
        // relation object is reformatted with the new code, name and tenant, saved, and recorded
        // as an update.
        if(applicationRelation == null){
            Application app = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(newProject.getApplication()), Application.class);
            applicationRelation = ApplicationRelation.createApplicationRelationByProject(newProject, app);
            applicationRelationMongoDao.save(applicationRelation);
            RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(applicationRelation)),"create"));
        }else{
            applicationRelation.formatNew(newProject.getCode(), newProject.getName(), newProject.getTenantId());
            applicationRelationMongoDao.save(applicationRelation);
            RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(applicationRelation)),"update"));
        }

        // 复制扩展字段
        extendFieldService.copyExtendFields(oldProject.getCode(), SceneCodeEnum.DATAMAPPROJECT.getValue(), caseCopyReqDto.getNewProjectCode());

        //处理项目关联的任务
        if (oldProject.getManualAble() != null && oldProject.getManualAble()) {
            Query taskQuery = new Query(Criteria.where("projectCode").is(caseCopyReqDto.getProjectCode()));
            Task task = taskMongoDao.findOne(taskQuery);
            if(task != null){
                CaseCopyReqDto newCaseCopyReqDto = CaseCopyReqDto.baseProjectCodeCreateNewCaseCopyDtoAboutTest(caseCopyReqDto, task);
                this.taskService.copyTask(newCaseCopyReqDto);
            }
        }
        //处理项目关联的视图
        if(StringUtils.isNotEmpty(oldProject.getPageCode())){
            this.pageViewDesignServiceV2.copyPageView(oldProject,newProject);
        }

        //如果是主项目，复制子项目 并赋予子项目新的code
        List<Project> subProjectList = this.projectMongoDao.find(new Query(Criteria.where("primaryProjectCode").is(caseCopyReqDto.getProjectCode())));
        for(int index = 0; index < subProjectList.size(); index++){
            Project subProject = subProjectList.get(index);
            CaseCopyReqDto newCaseCopyReqDto = CaseCopyReqDto.baseParentCreateNewCaseCopyDtoAboutSubProject(caseCopyReqDto, index, subProject);
            this.copyProject(newCaseCopyReqDto);
        }
        return newProject;
    }

    /**
     * Builds a task node labelled Task and DTD from selected task fields and appends it to nodes.
     * Both reference lists must be non-null.
     */
    private GraphNodeVo addTaskNode(Long id, Task task, List<GraphNodeVo> nodes, List<String> effectRefTaskCodes, List<String> draftRefTaskCodes ) {
        HashMap<String, Object> stringObjectHashMap = new HashMap<>();
        stringObjectHashMap.put("code", task.getCode());
        stringObjectHashMap.put("name", task.getName());
        stringObjectHashMap.put("priority", task.getPriority());
        stringObjectHashMap.put("tenantId", task.getTenantId());
        stringObjectHashMap.put("type", task.getType());
        stringObjectHashMap.put("langStr", JSON.toJSONString(task.getLang()));
        stringObjectHashMap.put("flowCode", task.getFlowCode());
        stringObjectHashMap.put("objectId", task.getObjectId());
        stringObjectHashMap.put("stateMaps", task.getStateMaps());
        stringObjectHashMap.put("category", task.getCategory());
        stringObjectHashMap.put("executeType", task.getExecuteType());
        stringObjectHashMap.put("adpType", task.getAdpType());
        // groupCode字段
        if (task.getGroupCode()!= null) {
            stringObjectHashMap.put("groupCode", task.getGroupCode());
        }

        List<String> refCodes = new ArrayList<>();
        refCodes.addAll(effectRefTaskCodes);
        refCodes.addAll(draftRefTaskCodes);

        //增加ADP版本状态
        if (!CollUtil.isEmpty(effectRefTaskCodes) && effectRefTaskCodes.contains(task.getCode())) {
            stringObjectHashMap.put("adpStatus", VersionStatusEnum.RUN_STATE.getCode());
        }
        if (!CollUtil.isEmpty(draftRefTaskCodes) && draftRefTaskCodes.contains(task.getCode())) {
            stringObjectHashMap.put("adpStatus", VersionStatusEnum.DESIGN_STATE.getCode());
        }
        if (!CollUtil.isEmpty(refCodes) && refCodes.contains(task.getCode())) {
            stringObjectHashMap.put("bcReference", true);
        }

        GraphNodeVo taskNode = GraphNodeVo.builder().id(id)
                .labels(new String[]{"Task", "DTD"})
                .properties(stringObjectHashMap).build();
        nodes.add(taskNode);
        return taskNode;
    }

    /**
     * Builds a data-state node labelled DataState and DTD. Here the effect check runs last, so a
     * code in both lists ends with the effect status, the reverse of addTaskNode.
     */
    private GraphNodeVo addDataStateNode(Long id, DataState dataState, List<GraphNodeVo> nodes, List<String> effectRefDateCodes, List<String> draftRefDateCodes) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", dataState.getCode());
        map.put("dataCode", dataState.getDataCode());
        map.put("name", dataState.getName());
        map.put("priority", dataState.getPriority());
        map.put("tenantId", dataState.getTenantId());
        map.put("isComposite", dataState.getIsComposite());
        //groupCode属性
        map.put("groupCode", dataState.getGroupCode());

        List<String> refCodes = new ArrayList<>();
        refCodes.addAll(effectRefDateCodes);
        refCodes.addAll(draftRefDateCodes);
        if (!CollUtil.isEmpty(refCodes) && refCodes.contains(dataState.getCode())) {
            map.put("bcReference", true);
        }
        if (!CollUtil.isEmpty(draftRefDateCodes) && draftRefDateCodes.contains(dataState.getCode())) {
            map.put("adpStatus", VersionStatusEnum.DESIGN_STATE.getCode());
        }
        if (!CollUtil.isEmpty(effectRefDateCodes) && effectRefDateCodes.contains(dataState.getCode())) {
            map.put("adpStatus", VersionStatusEnum.RUN_STATE.getCode());
        }

        GraphNodeVo dataStateNode = GraphNodeVo.builder().id(id).labels(new String[]{"DataState", "DTD"}).properties(map).build();
        nodes.add(dataStateNode);
        return dataStateNode;
    }

    /**
     * Every relationship is typed "LINK" and runs from startNode to endNode. The caller supplies
     * the id from the shared counter.
     */
    private GraphRelationShipVo addRelationShipModel(long id, long startNode, long endNode,List<GraphRelationShipVo> relationshipModels){
        GraphRelationShipVo relationshipModel = GraphRelationShipVo.builder().id(id).type("LINK").startNode(startNode).endNode(endNode).build();
        relationshipModels.add(relationshipModel);
        return relationshipModel;
    }

    /**
     * Returns the id of the first node whose "code" property equals the code, or -1 when none
     * does. The scan is linear over all nodes, so building a graph costs time that grows with the
     * square of the number of states.
     */
    private long containCode( List<GraphNodeVo> nodes, String code) {
        for (GraphNodeVo obj : nodes) {
            for (Map.Entry<String, Object> property : obj.getProperties().entrySet()) {
                if (StringUtils.equals(property.getKey(), "code") && StringUtils.equals(property.getValue().toString(), code)) {
                    return obj.getId();
                }
            }
        }
        return -1L;
    }

    /**
     * 获取项目树
     *
     * @param application
     * @return
     */
    @Override
    public List<TreeDto> getProjectTree(String application) {
        // A null application builds trees for every Application; otherwise only the named one is
        // used. Each application becomes a root node, and its projects (projectFrom not "single",
        // newest first) become child nodes. TreeUtils.generateTrees links them through parentId.
        List<TreeDto> treeDtos = new ArrayList<>();
        List<Application> applications = new ArrayList<>();
        if (application != null) {
            Query query = new Query(Criteria.where("code").is(application));
            Application resApplication = mongoPrimaryRepositoryDecorator.findOne(query,Application.class);
            applications.add(resApplication);
        } else {
            applications = mongoPrimaryRepositoryDecorator.findAll(Application.class);
        }
        applications.forEach(application1 -> {
            TreeDto treeDto = TreeDto.builder().id(application1.getCode()).root(true).name(application1.getName()).type(TreeNodeTypeEnum.APPLICATION.getCode()).build();
            treeDtos.add(treeDto);
            Query query1 = new Query(
                    Criteria.where("application").is(application1.getCode())
                            .and("projectFrom").ne("single"))
                    .with(Sort.by(Sort.Order.desc("createDate")));
            List<Project> projects = projectMongoDao.find(query1);
            //1.询所有monitorRules查询map
            Query queryMonitor = new Query(Criteria.where("application").is(application1.getCode())).with(Sort.by(Sort.Order.desc("createDate")));
            List<MonitorRule> monitorRules = this.mongoMultiVersionsRepositoryDecorator.find(queryMonitor, MonitorRule.class);
            Map<String, Set<MonitorRule>> actionMonitorMap = new HashMap();
            monitorRules.stream().filter(m -> StringUtils.isNotEmpty(m.getTriggerAction())).forEach(m -> {
                if (actionMonitorMap.containsKey(m.getTriggerAction())) {
                    Set<MonitorRule> monitorRuleSet = actionMonitorMap.get(m.getTriggerAction());
                    monitorRuleSet.add(m);
                    actionMonitorMap.put(m.getTriggerAction(), monitorRuleSet);
                } else {
                    Set<MonitorRule> monitorRuleSet = new HashSet<>();
                    monitorRuleSet.add(m);
                    actionMonitorMap.put(m.getTriggerAction(), monitorRuleSet);
                }
            });
            //2.构建触发事件，构建actionMetaData查询map
            Query queryAction = new Query(Criteria.where("application").is(application1.getCode()).and("label").is("StartDataEventAction"));
            List<ActionMetaData> actionMetaDatas = this.mongoMultiVersionsRepositoryDecorator.find(queryAction, ActionMetaData.class);
            Map<String, Set<ActionMetaData>> projectActionMap = new HashMap<>();
            actionMetaDatas.stream().filter(actionMetaData -> StringUtils.isNotEmpty(actionMetaData.getProjectCode())).forEach(actionMetaData -> {
                String projectCode = actionMetaData.getProjectCode();
                if (projectActionMap.containsKey(projectCode)) {
                    Set<ActionMetaData> actionMetaDataSet = projectActionMap.get(projectCode);
                    actionMetaDataSet.add(actionMetaData);
                    projectActionMap.put(projectCode, actionMetaDataSet);
                } else {
                    Set<ActionMetaData> actionMetaDataSet = new HashSet<>();
                    actionMetaDataSet.add(actionMetaData);
                    projectActionMap.put(projectCode, actionMetaDataSet);
                }
            });
            //3.pageview查询map
            List<String> manualAbleProject = new ArrayList<>();
            // All manual project codes of the application go into one $in query, so a single
            // page-view read serves the whole tree.
            projects.forEach(project -> {
                if (project.getManualAble() != null && project.getManualAble()) {
                    manualAbleProject.add(project.getCode());
                }
            });
            Query queryPageView = new Query(Criteria.where("application").is(application1.getCode()).and("code").in(manualAbleProject));
            List<PageView> pageViews = pageViewMongoDao.find(queryPageView);
            Map<String, PageView> pageViewMap = new HashMap<>();
            if (!CollectionUtils.isEmpty(pageViews)) {
                pageViews.forEach(pageView -> {
                    pageViewMap.put(pageView.getCode(), pageView);
                });
            }
            projects.forEach(project -> {
                Map<String, Object> extendFields = new HashMap<>();
                extendFields.put("executeType", project.getExecuteType());
                extendFields.put("target", project.getTarget());
                extendFields.put("primaryProjectCode", project.getPrimaryProjectCode());
                extendFields.put("description", project.getDescription());
                // Unlike buildExtendFields, a null lang map is tolerated here, and the two
                // language entries are then simply left out.
                if (project.getLang() != null) {
                    extendFields.put("descriptionLang", project.getLang().get("description"));
                    extendFields.put("nameLang", project.getLang().get("name"));
                }

                extendFields.put("_pageModel", project.get_pageModel());
                extendFields.put("fromUiBoot", project.getFromUiBoot());
                String pageCode = project.getPageCode();
                if (StrUtil.isBlank(pageCode)) {
                    long count = pageViewMongoDao.count(new Query(Criteria.where("code").is(project.getCode())));
                    pageCode = count == 0 ? null : project.getCode();
                }
                extendFields.put("pageCode", pageCode);
                extendFields.put("pattern", project.getPattern());
                // This mirrors the branching in buildExtendFields: only an explicit false
                // manualAble takes the event-action branch, and a null value counts as manual.
                if (project.getManualAble() != null && !project.getManualAble()) {
                    extendFields.put("manualAble", false);
                    Set<ActionMetaData> actionMetaDataSet = projectActionMap.get(project.getCode());
                    extendFields.put("action", actionMetaDataSet);
                    if (!CollectionUtils.isEmpty(actionMetaDataSet)) {
                        Set<MonitorRule> monitorRuleCodes = new HashSet<>();
                        for (ActionMetaData actionMetaData : actionMetaDataSet) {
                            if (actionMonitorMap.containsKey(actionMetaData.getActionId())) {
                                monitorRuleCodes.addAll(actionMonitorMap.get(actionMetaData.getActionId()));
                            }
                        }
                        extendFields.put("monitorRule", monitorRuleCodes);
                    }
                } else {
                    extendFields.put("manualAble", true);

                    //获取任务design
                    Task task = taskMongoDao.findOne(QueryUtils.findByCode("start_" + project.getCode()));
                    if (task != null) {
                        extendFields.put("taskPattern", task.getPattern());
                    } else {
                        //如果task没有
                        JSONObject pageView = pageViewService.findByProjectCode(project.getCode());
                        if (pageView != null) {
                            String taskCode = pageView.getString("code");
                            Task task2 = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
                            if (task2 != null) {
                                extendFields.put("taskPattern", task2.getPattern());
                            }
                        }
                    }
                    Set<ActionMetaData> actionIds = new HashSet<>();
                    //可能既自动又手动
                    if (pageViewMap.containsKey(project.getCode())) {
                        PageView pageView = pageViewMap.get(project.getCode());
                        Map<String, Object> dataSource = pageView.getDataSources();
                        if (dataSource != null && dataSource.containsKey("render_obj")) {
                            Map<String, Object> renderObj = (Map<String, Object>) dataSource.get("render_obj");
                            if (renderObj != null && renderObj.containsKey("actionId")) {
                                String actionId = (String) renderObj.get("actionId");
                                Query queryAction1 = new Query(
                                        Criteria.where("application").is(application1.getCode())
                                                .and("label").is("StartDataEventAction")
                                                .and("actionId").is(actionId));
                                ActionMetaData actionMetaData = this.mongoMultiVersionsRepositoryDecorator.findOne(queryAction1, ActionMetaData.class);
                                if (actionMetaData != null) {
                                    actionIds.add(actionMetaData);
                                }
                            }
                        }
                    }
                    Set<ActionMetaData> actionMetaDataSet =
                            projectActionMap.get(project.getCode()) == null ? new HashSet<ActionMetaData>()
                                    : projectActionMap.get(project.getCode());
                    actionIds.addAll(actionMetaDataSet);
                    extendFields.put("action", actionIds);
                }
                project.getLang();
                // Each project node carries its extendFields, init and end states and
                // atdpUniqueId. Its parentId is the application code, which places it under that
                // application's root.
                TreeDto projectTreeDto = TreeDto.builder().id(project.getCode()).atdpUniqueId(project.getAtdpUniqueId()).root(false).name(project.getName()).type(TreeNodeTypeEnum.PROJECT.getCode()).parentId(application1.getCode()).extendFields(extendFields).init(project.getInit()).end(project.getEnd()).build();
                treeDtos.add(projectTreeDto);
            });
        });
        return TreeUtils.generateTrees(treeDtos);
    }

    @Override
    public List<Project> getProjectByTaskCodes(List<String> taskCodes) {
        // Matches projects whose mainLineTasks array contains any of the given codes.
        Criteria criteria = Criteria.where("mainLineTasks").in(taskCodes);
        return this.projectMongoDao.find(new Query(criteria));
    }

    @Override
    public List<Project> findProjectList(String application) {
        // Only top-level projects (blank primaryProjectCode) are returned. Each name is replaced
        // on the returned entities by LanguageUtil's result for the current locale, with the
        // stored name passed as the last argument; nothing is saved.
        Query query = new Query(Criteria.where("application").is(application));
        List<Project> projects = this.projectMongoDao.find(query);
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        return projects.stream().filter(project -> StringUtils.isEmpty(project.getPrimaryProjectCode())).peek(project ->
                project.setName(LanguageUtil.processLocaleLanguage(project.getLang(), locale, "name", project.getName()))).collect(Collectors.toList());
    }

    @Override
    public List<Project> findStartProjectList(Set<String> applications) {
        // Like findProjectList, but across a set of applications and limited to projects with
        // manualAble true.
        Query query = new Query(Criteria.where("application").in(applications).and("manualAble").is(true));
        List<Project> projects = this.projectMongoDao.find(query);
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        return projects.stream().filter(project -> StringUtils.isEmpty(project.getPrimaryProjectCode())).peek(project ->
                project.setName(LanguageUtil.processLocaleLanguage(project.getLang(), locale, "name", project.getName()))).collect(Collectors.toList());
    }

    //判断项目是否有子项目
    public Boolean judgeProHasSubPro(String code) {
        // Loads the projects that name this code as primaryProjectCode and reports whether there
        // is at least one.
        Query query = new Query(Criteria.where("primaryProjectCode").is(code));
        List<Project> projects = projectMongoDao.find(query);
        if (CollectionUtils.isEmpty(projects)) return false;
        return true;
    }

    @Override
    public Pagination<QueryProjectListVo> queryProjectV2(QueryProjectListDto queryProjectListDto) {

        // pageNum is 1-based and converted to the 0-based index PageRequest expects.
        // PageRequest.of rejects a page index below 0 or a size below 1, so pageNum and pageSize
        // must both be at least 1.
        int pageNum = queryProjectListDto.getPageNum();
        int pageSize = queryProjectListDto.getPageSize();
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        long total = projectMongoDao.countProjectByCondition(queryProjectListDto);

        List<Project> projects = projectMongoDao.queryProjectByCondition(queryProjectListDto, pageable);

        // An empty page reports total 0 and zero pages whatever the count was. For example, page 5
        // of a 30-project result with size 10 returns total 0.
        if (CollectionUtils.isEmpty(projects)) {
            return Pagination.<QueryProjectListVo>builder().curPageNum(pageNum).totalPageNum(0).limit(pageSize).total(0L).data(Collections.emptyList()).build();
        }

        List<QueryProjectListVo> projectVoList = new ArrayList<>();
        projects.forEach(project -> {
            QueryProjectListVo queryProjectListVo = QueryProjectListVo.convertToVo(project);
            // The start and end status names come from the data states named by init and end, with
            // one name lookup per present state per project.
            if(project.getInit()!=null && project.getInit().getCode()!=null){
                String startName = this.getProjectDataName(project.getInit().getCode());
                queryProjectListVo.setStartStatus(startName);
            }
            if(project.getEnd()!=null && project.getEnd().getCode()!=null){
                String endName = this.getProjectDataName(project.getEnd().getCode());
                queryProjectListVo.setEndStatus(endName);
            }
            projectVoList.add(queryProjectListVo);
        });

        // The page count is a ceiling division: total 21 with size 10 gives (21 + 9) / 10 = 3
        // pages.
        long totalPages = ((total + (long) pageSize - 1) / (long) pageSize);
        return Pagination.<QueryProjectListVo>builder().curPageNum(pageNum).totalPageNum((int) totalPages).limit(pageSize).total(total).data(projectVoList).build();
    }

    @Override
    public QueryProjectListVo queryTenantProject(String projectCode) {
        Project project = this.projectMongoDao.findByProjectId(projectCode);
        if (project == null) {
            return null;
        }
        return QueryProjectListVo.convertToVo(project);
    }

    @Override
    public Pagination<TenantProjectRestDto> queryTenantProjectList(QueryProjectListDto queryProjectListDto) {
        // On the tenant side, subprojects are filtered out. The platform source is then cleared so
        // that queryProjectV2 runs without it, and is set to "tenant" afterwards whatever it was
        // before.
        if(!StringUtils.isBlank(CurThreadInfoUtils.getPlatformSource()) && "tenant".equals(CurThreadInfoUtils.getPlatformSource())) {
            //租户侧需要过滤子项目
            queryProjectListDto.setNeedFilterProjectChildren(Boolean.TRUE);
        }
        CurThreadInfoUtils.removePlatformSource();

        Pagination<QueryProjectListVo> projectPagination = this.queryProjectV2(queryProjectListDto);
        CurThreadInfoUtils.setPlatformSource("tenant");
        List<QueryProjectListVo> projectList = projectPagination.getData();
        Map<String, List<Project>> tenantProCodeMap = new HashMap<>();
        if (!ObjectUtils.isEmpty(projectList)) {
            // The tenant comes from the current token. Tenant copies of all listed project codes
            // are read in one query and grouped by code, and processId is set to the code on each
            // tenant copy.
            String tenantId = this.tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            List<String> projectCodes = projectList.stream().map(QueryProjectListVo::getCode).collect(Collectors.toList());
            List<Project> tenantProjectList = this.projectMongoDao.findTenantProjectByProjectCodes(projectCodes, tenantId);

            tenantProjectList.forEach(project1 -> project1.setProcessId(project1.getCode()));

            tenantProCodeMap = tenantProjectList.stream().collect(Collectors.groupingBy(Project::getCode));
        }

        List<TenantProjectRestDto> res = new ArrayList<>();
        // Every base project gets a result entry, with tenant copies attached only when some
        // exist. The pagination figures are copied from the base page, so totals count base
        // projects, not tenant copies.
        for (QueryProjectListVo project : projectList) {
            TenantProjectRestDto tenantProjectRestDto = new TenantProjectRestDto();
            tenantProjectRestDto.setProjectVo(project);
            project.setProcessId(project.getCode());
            if (tenantProCodeMap.containsKey(project.getCode())) {
                tenantProjectRestDto.setTenantProjectList(TenantProjectRestDto.convertToVo(tenantProCodeMap.get(project.getCode())));
            }
            res.add(tenantProjectRestDto);
        }

        return Pagination.<TenantProjectRestDto>builder()
                .curPageNum(projectPagination.getCurPageNum())
                .totalPageNum(projectPagination.getTotalPageNum())
                .limit(projectPagination.getLimit())
                .total(projectPagination.getTotal())
                .data(res)
                .build();
    }

    @Override
    public void addTenantDtd(TenantDtdReqDto tenantDtdReqDto) {
        String applicationCode = tenantDtdReqDto.getApplication();
        // One atdpUniqueId is generated per call and shared by every insert below, so all records
        // copied in one call carry the same id.
        String atdpUniqueId = "PC" + UUID.randomUUID();
        Query query = new Query(Criteria.where("application").is(applicationCode).and("projectFrom").is(tenantDtdReqDto.getProjectFrom()).and("code").is(tenantDtdReqDto.getCode()));
        // The thread's adpVersion is saved and removed so that the reads below run without it; it
        // is set again around each insert. It is not restored when the method returns.
        String adpVersion = CurThreadInfoUtils.getAdpVersion();
        // 查询前移除线程的adpVersion，保存时再重新设置
        CurThreadInfoUtils.removeAdpVersion();
        List<Project> projects = this.projectMongoDao.find(query);
        String tenantId = this.tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        if (CollUtil.isNotEmpty(projects)) {
            for (Project project : projects) {
                ProjectBusinessDataDto projectBusinessDataDto = this.projectBusinessDataOperate.findByCode(project.getCode(), applicationCode);
                // The matched project receives the requesting tenant's id, the request's name,
                // description and lang entries, and publishFlag false. Its subprojects and linked
                // process receive the same tenant id, and the process also takes the name,
                // description and lang.
                if (project.getCode().equals(tenantDtdReqDto.getCode())) {
                    projectBusinessDataDto.getProject().setTenantId(tenantId);
                    projectBusinessDataDto.getProject().setName(tenantDtdReqDto.getName());
                    projectBusinessDataDto.getProject().setDescription(tenantDtdReqDto.getDescription());
                    projectBusinessDataDto.getProject().getLang().putAll(tenantDtdReqDto.getLang());
                    projectBusinessDataDto.getProject().setPublishFlag(Boolean.FALSE);
                    if(CollUtil.isNotEmpty(projectBusinessDataDto.getSubProjects())){
                        projectBusinessDataDto.getSubProjects().stream()
                                .filter(subProject -> subProject.getProject() != null)
                                .forEach(subProject -> subProject.getProject().setTenantId(tenantId));
                    }
                    if(projectBusinessDataDto.getProcessDataBusinessDataDto() != null && projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess() != null) {
                        projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess().setTenantId(tenantId);
                        projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess().setProcessName(tenantDtdReqDto.getName());
                        projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess().setDescription(tenantDtdReqDto.getDescription());
                        projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess().getLang().putAll(tenantDtdReqDto.getLang());
                        projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess().setPublishFlag(Boolean.FALSE);
                    }
                    // 补齐adpStatus与adpVersion
                    suppleAdpVersionStatus(projectBusinessDataDto);
                }
                // The thread values are set just before each insert and removed in finally, so
                // they are cleared even when the insert throws.
                try {
                    CurThreadInfoUtils.setAtdpUniqueId(atdpUniqueId);
                    CurThreadInfoUtils.setPlatformSource("tenant");
                    CurThreadInfoUtils.setAdpVersion(adpVersion);
                    // 保存应用下查询到的所有流程
                    this.projectBusinessDataOperate.insertBusinessData(projectBusinessDataDto);
                } finally {
                    CurThreadInfoUtils.removeAdpVersion();
                    CurThreadInfoUtils.removeAtdpUniqueId();
                    CurThreadInfoUtils.removePlatformSource();
                }
            }
        }

        // Tasks and data descriptions are selected with the application code serving as both
        // application and groupCode. The task's page view is dropped before its business data is
        // inserted for the tenant.
        List<Task> tasks = this.taskMongoDao.find(QueryUtils.findByApplicationAndGroupCode(applicationCode, applicationCode));
        if(CollUtil.isNotEmpty(tasks)){
            for (Task task : tasks) {
                TaskBusinessDataDto taskBusinessDataDto = this.taskBusinessDataOperate.findByCode(task.getCode(), applicationCode);
                try {
                    taskBusinessDataDto.setPageViewBusinessDataDto(null);
                    taskBusinessDataDto.getTask().setTenantId(tenantId);
                    CurThreadInfoUtils.setAtdpUniqueId(atdpUniqueId);
                    CurThreadInfoUtils.setPlatformSource("tenant");
                    CurThreadInfoUtils.setAdpVersion(adpVersion);
                    this.taskBusinessDataOperate.insertBusinessData(taskBusinessDataDto);
                } finally {
                    CurThreadInfoUtils.removeAdpVersion();
                    CurThreadInfoUtils.removeAtdpUniqueId();
                    CurThreadInfoUtils.removePlatformSource();
                }
            }
        }

        Query dataDescriptionQuery = QueryUtils.findByApplicationAndGroupCode(applicationCode, applicationCode);
        List<DataDescription> dataDescriptions = this.dataDescriptionMongoDao.find(dataDescriptionQuery);
        if(CollUtil.isNotEmpty(dataDescriptions)){
            for (DataDescription dataDescription : dataDescriptions) {
                DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto = this.dataDescriptionBusinessDataOperate.findByCode(dataDescription.getCode(), applicationCode);
                try {
                    // Data states and feature sets are given the tenant id along with their
                    // description. All three collections must be non-null in the loaded DTO.
                    dataDescriptionBusinessDataDto.getDataDescription().setTenantId(tenantId);
                    dataDescriptionBusinessDataDto.getDataStates().forEach(dataState -> dataState.setTenantId(tenantId));
                    dataDescriptionBusinessDataDto.getDataFeatureSets().forEach(dataFeatureSet -> dataFeatureSet.setTenantId(tenantId));
                    CurThreadInfoUtils.setAtdpUniqueId(atdpUniqueId);
                    CurThreadInfoUtils.setPlatformSource("tenant");
                    CurThreadInfoUtils.setAdpVersion(adpVersion);
                    this.dataDescriptionBusinessDataOperate.insertBusinessData(dataDescriptionBusinessDataDto);
                } finally {
                    CurThreadInfoUtils.removeAdpVersion();
                    CurThreadInfoUtils.removeAtdpUniqueId();
                    CurThreadInfoUtils.removePlatformSource();
                }
            }
        }

        DataGroup dataGroup = this.dataGroupMongoDao.selectByApplication(applicationCode);
        if(null != dataGroup) {
            DataGroupBusinessDataDto dataGroupBusinessDataDto = this.dataGroupBusinessDataOperate.findByCode(dataGroup.getCode(), applicationCode);
            try {
                dataGroupBusinessDataDto.getDataGroup().setTenantId(tenantId);
                CurThreadInfoUtils.setAtdpUniqueId(atdpUniqueId);
                CurThreadInfoUtils.setPlatformSource("tenant");
                CurThreadInfoUtils.setAdpVersion(adpVersion);
                this.dataGroupBusinessDataOperate.insertBusinessData(dataGroupBusinessDataDto);
            } finally {
                CurThreadInfoUtils.removeAdpVersion();
                CurThreadInfoUtils.removeAtdpUniqueId();
                CurThreadInfoUtils.removePlatformSource();
            }
        }
    }

    private void suppleAdpVersionStatus(ProjectBusinessDataDto projectBusinessDataDto) {
        // Fills only blank values and leaves existing ones as they are. adpStatus becomes
        // "effect", and the thread's adpStatus is set to "effect" too if it was empty. adpVersion
        // becomes "manual" followed by the current date formatted by DateTimeUtil. The linked
        // process gets the same treatment.
        Project project = projectBusinessDataDto.getProject();
        String adpVersion = DateTimeUtil.transDateToString(new Date());
        if (StringUtils.isBlank(project.getAdpStatus())) {
            project.setAdpStatus("effect");
            if (ObjectUtils.isEmpty(CurThreadInfoUtils.getAdpStatus())) {
                CurThreadInfoUtils.setAdpStatus("effect");
            }
        }
        if (StringUtils.isBlank(project.getAdpVersion())) {
            project.setAdpVersion("manual" + adpVersion);
        }
        if(projectBusinessDataDto.getProcessDataBusinessDataDto() != null && projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess() != null) {
            com.drarenor.athena.mongodb.domain.process.Process process = projectBusinessDataDto.getProcessDataBusinessDataDto().getProcess();
            if (StringUtils.isBlank(process.getAdpStatus())) {
                process.setAdpStatus("effect");
            }
            if (StringUtils.isBlank(process.getAdpVersion())) {
                process.setAdpVersion("manual" + adpVersion);
            }
        }

    }

    @Override
    public void editTenantDtd(TenantDtdReqDto tenantDtdReqDto) {
        // The project must exist. Name and description are overwritten, and lang entries from the
        // request replace entries with the same key while other keys are kept.
        Project project = this.projectMongoDao.findByProjectId(tenantDtdReqDto.getCode());
        project.setName(tenantDtdReqDto.getName());
        project.setDescription(tenantDtdReqDto.getDescription());
        project.getLang().putAll(tenantDtdReqDto.getLang());

        this.projectMongoDao.save(project);
    }

    @Override
    public void withdrawTenantDtd(TenantDtdReqDto tenantDtdReqDto) {
        // Withdraws a published project from its tenant. It does nothing when no project or child
        // is found, and requires that the main project (blank primaryProjectCode) exists, is
        // published and has at least one tenant entry.
        List<Project> projectList = this.projectMongoDao.selectProjectAndChildrenByCode(tenantDtdReqDto.getCode());
        if (CollUtil.isEmpty(projectList)) {
            return;
        }
        // 获取主项目
        Project project = projectList.stream().filter(proj -> StringUtils.isBlank(proj.getPrimaryProjectCode())).findFirst().orElse(null);
        Assert.isTrue(project != null && project.getPublishFlag(), "该流程未发布");
        List<PublishTenantInfo> adpTenantList = project.getAdpTenantList();
        Assert.isTrue(!adpTenantList.isEmpty(), "没有已发布租户");

        // 撤回租户下的发布
        TenantDeployParamDto tenantDeployParamDto = new TenantDeployParamDto();
        tenantDeployParamDto.setToken(CurThreadInfoUtils.getIamToken());
        tenantDeployParamDto.setDataId(project.getObjectId());
        tenantDeployParamDto.setFieldId("");
        // Only the first tenant in adpTenantList is revoked. The same request is sent twice, first
        // with version "1.0" and then with "2.0".
        tenantDeployParamDto.setTenantId(adpTenantList.get(0).getTenantId());

        tenantDeployParamDto.setDeployId(project.getAdpKmDeployId());

        tenantDeployParamDto.setVersion("1.0");
        this.deployServiceApiHelper.kmRevokeDeployTenant(tenantDeployParamDto);
        tenantDeployParamDto.setVersion("2.0");
        this.deployServiceApiHelper.kmRevokeDeployTenant(tenantDeployParamDto);

        // 这时要把项目以及子项目发布的租户信息给清空
        projectList.forEach(proj -> {
            proj.setAdpTenantList(null);
            proj.setEocInfo(null);
            proj.setPublishFlag(false);
            this.projectMongoDao.save(proj);
        });

        com.drarenor.athena.mongodb.domain.process.Process process = this.processMongoDao.findByProcessId(tenantDtdReqDto.getCode());
        if (null != process) {
            process.setAdpTenantList(null);
            process.setEocInfo(null);
            process.setPublishFlag(false);
            this.processMongoDao.save(process);
        }

    }

    @Override
    public void removeTenantDtd(TenantDtdReqDto tenantDtdReqDto) {
        // Unlike addTenantDtd, projects are matched by application and projectFrom only, with no
        // code filter, so every such project's business data is deleted. Tasks, data descriptions
        // and the data group are then removed by the same application-as-group rule.
        String applicationCode = tenantDtdReqDto.getApplication();
        Query query = new Query(Criteria.where("application").is(applicationCode).and("projectFrom").is(tenantDtdReqDto.getProjectFrom()));
        List<Project> projects = this.projectMongoDao.find(query);
        if (CollUtil.isNotEmpty(projects)) {
            for (Project project : projects) {
                ProjectBusinessDataDto projectBusinessDataDto = this.projectBusinessDataOperate.findByCode(project.getCode(), applicationCode);
                this.projectBusinessDataOperate.deleteBusinessData(projectBusinessDataDto);
            }
        }
        // 以应用分组过滤任务
        List<Task> tasks = this.taskMongoDao.find(QueryUtils.findByApplicationAndGroupCode(applicationCode, applicationCode));
        if(CollUtil.isNotEmpty(tasks)){
            for (Task task : tasks) {
                TaskBusinessDataDto taskBusinessDataDto = this.taskBusinessDataOperate.findByCode(task.getCode(), applicationCode);
                this.taskBusinessDataOperate.deleteBusinessData(taskBusinessDataDto);
            }
        }
        Query dataDescriptionQuery = QueryUtils.findByApplicationAndGroupCode(applicationCode, applicationCode);
        List<DataDescription> dataDescriptions = this.dataDescriptionMongoDao.find(dataDescriptionQuery);
        if(CollUtil.isNotEmpty(dataDescriptions)){
            for (DataDescription dataDescription : dataDescriptions) {
                DataDescriptionBusinessDataDto dataDescriptionBusinessDataDto = this.dataDescriptionBusinessDataOperate.findByCode(dataDescription.getCode(), applicationCode);
                this.dataDescriptionBusinessDataOperate.deleteBusinessData(dataDescriptionBusinessDataDto);
            }
        }
        DataGroup dataGroup = this.dataGroupMongoDao.selectByApplication(applicationCode);
        if(null != dataGroup) {
            DataGroupBusinessDataDto dataGroupBusinessDataDto = this.dataGroupBusinessDataOperate.findByCode(dataGroup.getCode(), applicationCode);
            this.dataGroupBusinessDataOperate.deleteBusinessData(dataGroupBusinessDataDto);
        }
    }

    @Override
    public void addTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto) {
        // The single-item variants delegate: add goes to addTenantDtd, save and update both go to
        // editTenantDtd, remove goes to removeTenantDtd and withdraw goes to withdrawTenantDtd.
        this.addTenantDtd(tenantDtdReqDto);
    }

    @Override
    public void saveTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto) {
        this.editTenantDtd(tenantDtdReqDto);
    }

    @Override
    public void updateTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto) {
        this.editTenantDtd(tenantDtdReqDto);
    }

    @Override
    public void removeTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto) {
        this.removeTenantDtd(tenantDtdReqDto);
    }

    @Override
    public void withdrawTenantSingleDtd(TenantDtdReqDto tenantDtdReqDto) {
        this.withdrawTenantDtd(tenantDtdReqDto);
    }

    public String getProjectDataName(String code) {
        // Returns the name of the data state with this code; queryProjectV2 uses it for start and
        // end status.
        return this.dataStateMongoDao.getNameByCode(code);
    }

    @Override
    public void canvasUpgrade(CanvasUpgradeReqDto reqDto) {
        // A request passes validation when upgradeType and application are non-blank, "single"
        // comes with a code and "all" comes with a tabPage. A valid request of any other
        // upgradeType does nothing; an invalid one raises ValidateException.
        if(!StringUtils.isAnyBlank(reqDto.getUpgradeType(), reqDto.getApplication()) &&
                (!"single".equalsIgnoreCase(reqDto.getUpgradeType()) || !StringUtils.isBlank(reqDto.getCode())) &&
                (!"all".equalsIgnoreCase(reqDto.getUpgradeType()) || !StringUtils.isBlank(reqDto.getTabPage()))){
            if ("single".equalsIgnoreCase(reqDto.getUpgradeType())) {
                this.singleCanvasUpgrade(reqDto.getCode());
            } else if ("all".equalsIgnoreCase(reqDto.getUpgradeType())) {
                this.allCanvasUpgrade(reqDto.getApplication(), reqDto.getTabPage());
            }
            return;
        }
        throw new ValidateException("Request params is not correct.");
    }

    @Override
    public Map<String, Object> canvasNotUpgradeExists(String application) {
        // exists is true when the DAO returns at least one process not yet upgraded for the
        // application.
        List<com.drarenor.athena.mongodb.domain.process.Process> processes = this.processMongoDao.findNotUpgradeProcess(application);
        Map<String, Object> map = new HashMap<>();
        map.put("exists", !CollectionUtils.isEmpty(processes));
        return map;
    }

    private void singleCanvasUpgrade(String processCode) {
        // Does nothing when no process has this id. Otherwise the process and each of its history
        // records get the new engine value, each saved on its own.
        com.drarenor.athena.mongodb.domain.process.Process process = processMongoDao.findByProcessId(processCode);
        if (null == process) {
            return;
        }
        process.setEngine("coze");
        this.processMongoDao.save(process);
        // 流程历史版本
        List<ProcessHistory> processHistories = this.processHistoryMongoDao.findByProcessId(processCode);
        if (!CollectionUtils.isEmpty(processHistories)) {
            processHistories.forEach(h -> {
                h.setEngine("coze");
                this.processHistoryMongoDao.save(h);
            });
        }
        // 非流程任务
        if (!"workflowTask".equals(process.getAdpType())) {
            Project project = this.projectMongoDao.selectProjectByCode(processCode);
            if (null != project) {
                project.setEngine("coze");
                this.projectMongoDao.save(project);
            }
            // 项目历史版本
            List<ProjectHistory> projectHistories = this.projectMongoHistoryDao.findByProjectCode(processCode);
            if (!CollectionUtils.isEmpty(projectHistories)) {
                projectHistories.forEach(h -> {
                    h.setEngine("coze");
                    this.projectMongoHistoryDao.save(h);
                });
            }
        }
    }

    private void allCanvasUpgrade(String application, String tabPage) {
        // tabPage "single", "combination" or "all" selects which group is upgraded, compared
        // without regard to case; any other value does nothing.
        if ("single".equalsIgnoreCase(tabPage)) {
            this.allSingleProjectUpgrade(application);
        } else if ("combination".equalsIgnoreCase(tabPage)) {
            this.allCombinationProjectUpgrade(application);
        } else if ("all".equalsIgnoreCase(tabPage)) {
            this.allSingleProjectUpgrade(application);
            this.allCombinationProjectUpgrade(application);
        }
    }

    /**
     * Upgrades every not-yet-upgraded single process, process history, project and project history
     * of the application. Each document is saved on its own, so a failure leaves earlier ones
     * already changed.
     */
    private void allSingleProjectUpgrade(String application) {
        List<com.drarenor.athena.mongodb.domain.process.Process> processes = this.processMongoDao.findNotUpgradeSingleProcess(application);
        if (!CollectionUtils.isEmpty(processes)) {
            processes.forEach(p -> {
                p.setEngine("coze");
                this.processMongoDao.save(p);
            });
        }
        List<ProcessHistory> processHistories = this.processHistoryMongoDao.findNotUpgradeSingleProcessHistory(application);
        if (!CollectionUtils.isEmpty(processHistories)) {
            processHistories.forEach(p -> {
                p.setEngine("coze");
                this.processHistoryMongoDao.save(p);
            });
        }
        List<Project> projects = this.projectMongoDao.findNotUpgradeSingleProject(application);
        if (!CollectionUtils.isEmpty(projects)) {
            projects.forEach(p -> {
                p.setEngine("coze");
                this.projectMongoDao.save(p);
            });
        }
        List<ProjectHistory> projectHistories = this.projectMongoHistoryDao.findNotUpgradeSingleProjectHistory(application);
        if (!CollectionUtils.isEmpty(projectHistories)) {
            projectHistories.forEach(p -> {
                p.setEngine("coze");
                this.projectMongoHistoryDao.save(p);
            });
        }
    }

    /**
     * For combination entries only processes and process histories are upgraded; no project
     * documents are touched here.
     */
    private void allCombinationProjectUpgrade(String application) {
        List<com.drarenor.athena.mongodb.domain.process.Process> processes = this.processMongoDao.findNotUpgradeCombinationProcess(application);
        if (!CollectionUtils.isEmpty(processes)) {
            processes.forEach(p -> {
                p.setEngine("coze");
                this.processMongoDao.save(p);
            });
        }
        List<ProcessHistory> processHistories = this.processHistoryMongoDao.findNotUpgradeCombinationProcessHistory(application);
        if (!CollectionUtils.isEmpty(processHistories)) {
            processHistories.forEach(p -> {
                p.setEngine("coze");
                this.processHistoryMongoDao.save(p);
            });
        }
    }

}
