/*
 * Handles tasks for a MongoDB-backed designer. It reads, creates, updates, copies and deletes
 * tasks, and does the same for the flow graphs, page views, rules, tags, extend fields and
 * data-conversion activities tied to them. It also builds the trees and task/data-state graphs
 * that the designer displays. Writes mostly load a task by code, change it, save it, publish a
 * component event, and push CommitWrapper and OperationRecordWrapper entries through CommitLocal
 * and RecordCommitLocal, next to the @GitLabCommit and @OperationRecordCommit annotations. When a
 * change affects data states, each user-executed project of the application is queued on
 * LinkedBlockingQueueService. Graph reads come from ProjectService.getProjectGraph and are then
 * walked here to find paths between a start and an end data state.
 */
package com.drarenor.athena.service.task.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Tuple;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.asa.domain.skill.AssistantSkill;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.config.enums.ProjectExecuteTypeEnum;
import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationRelationMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataDescriptionMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataFeatureSetMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataStateMongoDao;
import com.drarenor.athena.dao.mongodao.data.DecisionMongoDao;
import com.drarenor.athena.dao.mongodao.dataGroup.DataGroupMongoDao;
import com.drarenor.athena.dao.mongodao.extend.ExtendFieldMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.dao.mongodao.task.ActivityMongoDao;
import com.drarenor.athena.dao.mongodao.task.FlowGraphMongoDao;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dto.CaseCopyReqDto;
import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.asset.AssetInfoDto;
import com.drarenor.athena.dto.asset.AssetTaskCategoryDto;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.data.EndStateDto;
import com.drarenor.athena.dto.task.GraphNodeVo;
import com.drarenor.athena.dto.task.GraphRelationShipVo;
import com.drarenor.athena.dto.task.GraphVo;
import com.drarenor.athena.dto.task.OrderChainParam;
import com.drarenor.athena.dto.task.OutputState;
import com.drarenor.athena.dto.task.ProjectTaskGraphDto;
import com.drarenor.athena.dto.task.SimpleTaskDto;
import com.drarenor.athena.dto.task.TaskAndDataConfigDto;
import com.drarenor.athena.dto.task.TaskCopyVo;
import com.drarenor.athena.dto.task.TaskDataStateGraphDto;
import com.drarenor.athena.dto.task.TaskDataStateReq;
import com.drarenor.athena.dto.task.TaskDataTransRuleDto;
import com.drarenor.athena.dto.task.TaskVo;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.DataStateVo;
import com.drarenor.athena.mongodb.domain.data.Decision;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowNode;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.task.DataTransRule;
import com.drarenor.athena.mongodb.domain.task.FeeInfo;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.task.TaskListener;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.OperationRecordMapper;
import com.drarenor.athena.proxy.TemplateService;
import com.drarenor.athena.security.SecurityUtil;
import com.drarenor.athena.service.activity.ActivityService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.appCustomConfig.CustomControlRelationService;
import com.drarenor.athena.service.asset.AssetCenter;
import com.drarenor.athena.service.asset.AssetService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.pageDesigner.SubPageService;
import com.drarenor.athena.service.pageview.design.PageViewDesignServiceV2;
import com.drarenor.athena.service.process.ProcessService;
import com.drarenor.athena.service.tag.TagService;
import com.drarenor.athena.service.task.MonitorRuleService;
import com.drarenor.athena.service.task.PageViewService;
import com.drarenor.athena.service.task.ProjectService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.task.TaskFinder;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.service.task.graph.Graph;
import com.drarenor.athena.service.task.graph.Link;
import com.drarenor.athena.service.task.graph.Node;
import com.drarenor.athena.service.task.projectSchedule.LinkedBlockingQueueService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.ProcessConvertElementUtil;
import com.drarenor.athena.utils.QueryUtils;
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
import com.drarenor.athena.utils.user.UserHelper;
import com.jayway.jsonpath.JsonPath;
import com.mongodb.client.result.DeleteResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring service behind TaskService. Its only state is the injected DAOs and services plus the
 * constant TASK_EXTEND_KEY. Methods rebuild their data from storage on each call, so nothing is
 * cached between requests.
 */
@Service
@Slf4j
public class TaskServiceImpl implements TaskService {
    @Autowired
    private ApplicationRelationMongoDao applicationRelationMongoDao;
    @Autowired
    private ActivityMongoDao activityMongoDao;
    @Autowired
    private ExtendFieldMongoDao extendFieldMongoDao;
    @Autowired
    private DecisionMongoDao decisionMongoDao;
    @Autowired
    private DataFeatureSetMongoDao dataFeatureSetMongoDao;
    @Autowired
    private FlowGraphMongoDao flowGraphMongoDao;
    @Autowired
    OperationRecordMapper operationRecordMapper;
    @Autowired
    private MonitorRuleService monitorRuleService;

    /**
     * Injected through the setter below rather than as a field. Used to drop a task's tag
     * relations on delete and to copy them on copy.
     */
    private TagService tagService;
    @Autowired
    public void setTagService(TagService tagService) {
        this.tagService = tagService;
    }
    @Autowired
    private ProcessMongoDao processMongoDao;
    @Autowired
    private DataStateMongoDao dataStateMongoDao;
    @Autowired
    private DataDescriptionMongoDao dataDescriptionMongoDao;
    @Autowired
    @Lazy
    private ActivityService activityService;
    @Autowired
    ExtendFieldService extendFieldService;

    @Autowired
    private Neo4jActivityService neo4jActivityService;
    /**
     * Also lazily resolved. Every task/data-state graph in this class is produced by its
     * getProjectGraph, fed a ProjectTaskGraphDto built here.
     */
    @Autowired
    @Lazy
    ProjectService projectService;

    /**
     * Used where a task, project, assistant skill or report is read or saved through the
     * multi-version decorator instead of a DAO: modifyTenantTask, the skill-code canvas and the
     * report branch of setPageModel.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    private TaskMongoDao taskMongoDao;

    @Autowired
    private DataGroupMongoDao dataGroupMongoDao;

    /**
     * Lists all applications, or finds one by code, for getApplications, the monitor-rule tree and
     * the private application tree.
     */
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private DataService dataService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    RuleService ruleService;

    @Autowired
    private ProjectMongoDao projectMongoDao;

    /**
     * Setter-injected. Deletes a task's page view and moves it to a new tenant.
     */
    PageViewService pageViewService;
    @Autowired
    public void setPageViewService(PageViewService pageViewService) {
        this.pageViewService = pageViewService;
    }

    @Autowired
    ApplicationMongoDao applicationMongoDao;

    @Autowired
    ComponentPublisher componentPublisher;

    @Autowired
    PageViewDesignServiceV2 pageViewDesignServiceV2;

    @Autowired
    TranslateService translateService;

    @Autowired
    private CustomControlRelationService customControlRelationService;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Autowired
    private TemplateService templateService;

    @Autowired
    private SubPageService subPageService;

    @Autowired
    private ProcessConvertElementUtil processConvertElementUtil;
    @Autowired
    private AssetService assetService;
    @Autowired
    private AssetCenter assetCenter;
    @Autowired
    private PageViewMongoDao pageViewMongoDao;

    @Autowired
    private ProcessService processService;

    /**
     * Scene code under which a task's extend fields are queried for assistantTasks in
     * getTaskList(OrderChainParam). Deletion and copy of extend fields use
     * SceneCodeEnum.DATAMAPTASK instead.
     */
    protected final String TASK_EXTEND_KEY = "datamapTask";
    @Override
    public List<SimpleTaskDto> getSimpleTasksByApplication(String application) {
        // Each task of the application becomes one SimpleTaskDto, in query order. An application
        // without tasks gives an empty list.
        List<Task> tasks = taskMongoDao.find(QueryUtils.findByApplication(application));
        List<SimpleTaskDto> simpleTaskDtos = new ArrayList<>();
        tasks.forEach(task -> simpleTaskDtos.add(new SimpleTaskDto().transFromTask(task)));
        return simpleTaskDtos;
    }

    @Override
    public List<TreeDto> getTasks(String applicationCode) {
        // The callback returns an empty list for every task. The tree therefore holds only
        // user-executed projects and their qualifying main-line tasks, with nothing below the
        // tasks.
        return getProjectTree(application -> {
            List<TreeDto> result = new ArrayList<>();
            return result;
        },applicationCode);
    }

    @Override
    public List<Application> getApplications() {
        // All applications from the primary decorator, turned into a List.
        return IterableUtils.toList(mongoPrimaryRepositoryDecorator.findAll(Application.class));
    }

    @Override
    public List<Project> getProjects(String applicationCode) {
        // Every project of the application, whatever its executeType.
        return projectMongoDao.find(QueryUtils.findByApplication(applicationCode));
    }

    @Override
    public List<Project> getProjects(String applicationCode, String executeType) {
        // Projects filtered on both application and executeType, e.g. "user" for the projects that
        // other methods here queue.
        return projectMongoDao.find(QueryUtils.findByApplicationAndExecuteType(applicationCode, executeType));
    }

    @Override
    public List<Task> getTasksByProjectCode(String projectCode) {

        List<Task> result = new ArrayList<>();
        // The project must exist, since its mainLineTasks is read directly. Result order follows
        // mainLineTasks. A code with no stored task adds a null element instead of being skipped;
        // getTasksByProjectDataState is the variant that skips such codes.
        Project project = projectMongoDao.findOne(QueryUtils.findByCode(projectCode));
        List<String> taskCodes = project.getMainLineTasks();
        if (CollectionUtils.isEmpty(taskCodes)) {
            return result;
        }
        result = taskCodes.stream()
                .map(code -> taskMongoDao.findOne(QueryUtils.findByCode(code)))
                .collect(Collectors.toList());
        return result;
    }

    @Override
    public List<TreeDto> getRuleTree(String applicationCode, String type) {
        List<TreeDto> result = new ArrayList<>();
        // Rules of this domain type are fetched once and shared by every branch. A type outside
        // the four cases returns an empty list.
        List<Rule> rules = ruleService.findByApplicationAndDomainId(applicationCode,type,null);

        switch (type) {
            case "Activity":
                // For Activity, the lambda receives each task code that getProjectTree adds. It
                // returns the rules whose taskCode equals that code, as RULE nodes parented to the
                // task.
                result.addAll(this.getProjectTree(application -> rules.stream()
                        .filter(rule -> application.equals(rule.getTaskCode()))
                        .map(rule -> TreeDto.builder().id(rule.getKey()).code(rule.getKey()).name(rule.getName())
                                .parentId(application).root(false).type(TreeNodeTypeEnum.RULE.getCode()).build())
                        .collect(Collectors.toList()), applicationCode));
                break;
            case "DataEntry":
                // The other three cases build a flat tree of activity roots with rules hung under
                // their domainId. They differ only in the domain string passed.
                result.addAll(this.getRuleTree(rules, applicationCode, DomainTypeEnum.BASE_DATA.getDomain()));
                break;
            case "Statement":
                result.addAll(this.getRuleTree(rules, applicationCode, DomainTypeEnum.STATEMENT.getDomain()));
                break;
            case "ExcelFunction":
                result.addAll(this.getRuleTree(rules, applicationCode, DomainTypeEnum.EXCEL_FUNCTION.getDomain()));
                break;
        }
        return result;
    }

    @Override
    public List<TreeDto> getMonitorRuleTree(String appCode) {
        // 租户的应用列表
        List<Application> applications = new ArrayList<>();
        // An empty appCode lists every application. Otherwise the list holds the single
        // application found by that code.
        if(StringUtils.isEmpty(appCode)) {
            applications = mongoPrimaryRepositoryDecorator.findAll(Application.class);
        }else{
        	//查单个应用 并添加到list里
            applications.add(mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(appCode), Application.class));
        }

        // 租户的所有关系监控规则
        List<MonitorRule> monitorRules = monitorRuleService.findAllMonitorRules();

        // Applications become root nodes whose id is the application code. Rule nodes below set
        // parentId to their rule's application code so they can attach to those roots.
        List<TreeDto> treeDtos = new ArrayList<>();
        for (Application application : applications) {
            treeDtos.add(TreeDto.builder().code(application.getCode()).name(application.getName())
                    .id(application.getCode()).type(TreeNodeTypeEnum.APPLICATION.getCode()).parentId(null).root(true)
                    .tenantId(application.getTenantId())
                    .build());
        }

        // 拿到所有的关系监控规则
        for (MonitorRule monitorRule : monitorRules) {
        	 /**
             *  将category 放到扩展字段
             *  增加租户id字段
             */
            Map<String, Object> extendFieldMap = new HashMap<>();
            // The rule's category travels in extendFields. A rule whose tenant id is empty is
            // labelled with tenant "SYSTEM" on its node.
            extendFieldMap.put("category", monitorRule.getCategory());
            treeDtos.add(TreeDto.builder().code(monitorRule.getCode()).name(monitorRule.getName())
                    .id(monitorRule.getCode()).type(TreeNodeTypeEnum.MONITORRULE.getCode())
                    .parentId(monitorRule.getApplication()).root(false)
                    .extendFields(extendFieldMap)
                    .tenantId(StringUtils.isEmpty(monitorRule.getTenantId()) ? "SYSTEM" : monitorRule.getTenantId())
                    .build());
        }
        return TreeUtils.generateTrees(treeDtos);
    }

    @Override
    public List<TreeDto> getGroupTaskTree(String applicationCode) {
        //获取当前状态组和task树
        List<DataGroup> dataGroups = dataGroupMongoDao.find(QueryUtils.findByApplication(applicationCode));
        List<TreeDto> treeDtos = new ArrayList<>();
        // For each data group: one root node carrying the group's relationshipData, then one child
        // per task whose groupCode matches. Page views and projects are queried by application
        // inside this loop, so they are read again for every group.
        dataGroups.stream().forEach(dataGroup -> {
            Map<String,Object> gorupExtendField = new HashMap<>();
            gorupExtendField.put("relationshipData",dataGroup.getRelationshipData());
            treeDtos.add(TreeDto.builder().root(true).id(dataGroup.getCode()).code(dataGroup.getCode())
                    .type(TreeNodeTypeEnum.DATAGROUP.getCode()).name(dataGroup.getName())
                            .extendFields(gorupExtendField).build());
            List<Task> tasks = taskMongoDao.find(QueryUtils.findByGroupCode(dataGroup.getCode()));
            //通过应用查找页面
            List<PageView> pageViews = pageViewMongoDao.find(QueryUtils.findByApplication(applicationCode));
            //通过应用查找智能体
            List<Project> projects = projectMongoDao.find(QueryUtils.findByApplication(applicationCode));
            tasks.forEach(task -> {
                Map<String,Object> extendFields = new HashMap<>();

                //查看page表中对应task的数据
                PageView pageView = getPageViewByCode(pageViews, task.getCode());
                // Only projects with manualAble true are matched. For other tasks the projectCode,
                // description and descriptionLang keys are left out of extendFields.
                Project project = getProjectByCode(projects, task.getProjectCode());
                if( project!=null ) {
                    extendFields.put("projectCode", project.getCode());
                    extendFields.put("description",project.getDescription());
                    // A project without a lang map yields null here through the empty-map default.
                    extendFields.put("descriptionLang",(Optional.ofNullable(project.getLang()).orElse(new HashMap<>())).get("description"));
                }
                extendFields.put("executeType", task.getExecuteType());
                extendFields.put("type",task.getType() );
                extendFields.put("tenantId",task.getTenantId() );
                extendFields.put("pageType",pageView.getPageType() );
                extendFields.put("pattern", task.getPattern());
                extendFields.put("category", task.getCategory());
                extendFields.put("_pageModel", task.get_pageModel());
                extendFields.put("patternType", task.getPatternType());
                extendFields.put("hasActivityConfig", true);
                treeDtos.add(TreeDto.builder().root(false).id(task.getCode()).parentId(dataGroup.getCode())
                        .code(task.getCode()).name(task.getName()).designType(task.getDesignType())
                        .type(TreeNodeTypeEnum.TASK.getCode()).lang(task.getLang())
                        .extendFields(extendFields)
                        .build());
            });
        });
        return TreeUtils.generateTrees(treeDtos);
    }
    /**
     * Linear scan comparing each page view's code with the task code. Returns a new, empty
     * PageView, not null, when nothing matches.
     */
    private PageView getPageViewByCode(List<PageView> pageViews, String taskCode){
        for(PageView pageView:pageViews){
            if (pageView.getCode().equals(taskCode)){
                return pageView;
            }
        }
        return new PageView();
    }

    /**
     * Returns the first project whose code equals projectCode and whose manualAble is Boolean
     * true. Returns null when none qualifies, which includes a null projectCode, since
     * equals(null) is false.
     */
    private Project getProjectByCode( List<Project> projectList, String projectCode) {
        for (Project project : projectList) {
            // 匹配 projectCode 并且 manualAble 为 true
            if (project.getCode().equals(projectCode)
                    && project.getManualAble() != null
                    && project.getManualAble()) {
                return project;
            }
        }
        return null;
    }
    @Override
    public TaskVo findTaskByCode(String code) {
        // Returns null for an unknown code. Otherwise builds a TaskVo filled by BeanUtils, which
        // copies every property whose name and type match.
        Task task = taskMongoDao.findOne(QueryUtils.findByCode(code));
        if (Objects.isNull(task)) {
            return null;
        }
        TaskVo taskVo = new TaskVo();
        BeanUtils.copyProperties(task, taskVo);
        return taskVo;
    }

    /**
     * 带租户id查询
     *
     * @param code
     * @param tenantId
     */
    @Override
    public TaskVo findTaskByCodeAndTenant(String code, String tenantId) {
        // Same result shape as findTaskByCode, but the DAO lookup is also constrained by tenant
        // id.
        Task task = taskMongoDao.selectByCodeAndTenantId(code,tenantId);
        if (task == null) {
            return  null;
        }
        TaskVo taskVo = new TaskVo();
        BeanUtils.copyProperties(task, taskVo);
        return taskVo;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    @Transactional
    public int deleteTaskByCode(String code,Boolean flag) {
        // Loaded first because every cascade step below needs its application, flow, page, process
        // and tenant fields. An unknown code returns 0 with nothing deleted.
        Task task = taskMongoDao.selectByCode(code);

        // 防止删除任务没有相关联的流程图和页面设计 判断 null
        if (Objects.isNull(task)) {
            log.info("该任务不存在或者已经被删除:{}",code);
            return 0;
        }
        //如果非组件引用 就进行权限判断
        if(flag) {
            templateService.validateAuthWithTemplate(task.getApplication(),new String[]{":*"},"application");
        }

        // Applications of type 5 also get the task's versioned asset deleted. The application must
        // exist, because its appType is read without a null check.
        Application application = applicationMongoDao.selectByCode(task.getApplication());
        if(application.getAppType() != null && application.getAppType() == 5){
            assetCenter.deleteVersionAsset(AssetInfoDto.create(task));
        }

        // Dependents go first, each keyed by this task's code or its flow/page codes: tags, flow
        // graph, data-conversion activities, page view and its TASK sub-pages, task rules,
        // DATAMAPTASK extend fields and the application relation.
        tagService.deleteTaskRelation(code);
        activityService.deleteFlowGraph(task.getFlowCode(), task.getTenantId());
        activityService.deleteDataConversionActivity(task);
        pageViewService.deleteByCode(task.getPageCode());
        subPageService.deleteByParentCode(task.getPageCode(),"TASK",task.getApplication());
        ruleService.deleteByDomainIdAndDomainAndAppCode(code,DomainTypeEnum.TASK.getType(),task.getApplication());
        extendFieldService.deleteExtendFieldByPkAndSc(code, SceneCodeEnum.DATAMAPTASK.getValue());
        applicationRelationMongoDao.remove(QueryUtils.findByAppCodeAndCodeAndType(task.getApplication(), task.getCode(), DomainTypeEnum.TASK.getType()));

        // The task document is removed after its dependents. The number of documents matched by
        // code becomes the return value.
        DeleteResult result = taskMongoDao.delete(QueryUtils.findByCode(code));
        if (task != null) {
            //删除任务的组件推送
            componentPublisher.componentPublish(task.getApplication(), task.getCode(), task.getName(), "Task", "delete");
            CommitLocal.add(new CommitWrapper(task, task.getApplication(), "task", DBType.MONGO, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(), "task", JSON.parseObject(JSON.toJSONString(task)), "delete"));
        }
        // Custom control relations that target this task code are removed after the task itself.
        customControlRelationService.deleteByTargetCode(code);
        //删除大T同时删除流程
        if(task.getProcessId()!=null){
            // A task that records a processId also has that process removed.
            processService.removeProcess(task.getProcessId());
        }

        // Queueing runs after every delete. Any failure here, including token generation, is
        // logged and swallowed, so the deletion still returns its count.
        try {
            if (flag && task.getApplication()!= null) {
                // A fresh token for the current user goes into each queue entry. Unlike the save
                // and modify paths, no atdpUniqueId is added.
                String token = getAuthorization();
                List<Project> projects = projectMongoDao.findByApplicationAndExecuteType(task.getApplication(), "user");
                projects.forEach(p -> {
                    Map<String, String> pro = new HashMap<>();
                    pro.put("token", token);
                    pro.put("code", p.getCode());
                    LinkedBlockingQueueService.saveToUniqueProjectCodeQueue(pro);
                });
            }
        } catch (Exception e) {
            log.error("【删除任务】添加队列处理异常，异常原因：{}", e.getMessage(), e);
        }

        return (int) result.getDeletedCount();
    }

    /**
     * Builds a token from the current user's name. The assert is evaluated only when the JVM runs
     * with assertions enabled.
     */
    public String getAuthorization() {
        UserPO currentUser = UserHelper.getCurrentUser();
        assert currentUser != null;
        String token = SecurityUtil.generateToken(currentUser.getName());
        return token;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public TaskVo saveTask(TaskVo taskVo,String token,Boolean flag,Boolean isNeedCreateEmptyFlowGraph) {
        // An existing task with this code makes the method return null with nothing written.
        // Callers must read null as "code already used".
        Task task = taskMongoDao.selectByCode(taskVo.getCode());
        if (task != null) {
            return null;
        }
        // 验证新建任务的code是否为已经存在的code
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(taskVo.getCode());
        if(null != activity){
            throw new BusinessException("The task code is the same as the code of the existing master data/report. Please modify it and try again!");
        }

        task = new Task();
        BeanUtils.copyProperties(taskVo, task);
        // Runs after the copy and before the flow graph call, which reads flowCode, tenantId,
        // application and skillCode from the task.
        task.buildData();
        // With false, no flow graph is created here. With true, an empty one is created under the
        // task's flow code and skill code.
        if (isNeedCreateEmptyFlowGraph) {
            activityService.createEmptyFlowGraph(task.getFlowCode(), task.getTenantId(), task.getApplication(),
                    task.getSkillCode());
        }

        String iamToken = UserHelper.getCurrentIamToken();
        // The tenant code resolved from the IAM token becomes FeeInfo.isvId with a leading "test_"
        // removed, e.g. "test_t01" gives "t01" while "t01" stays as is.
        String isvCode = tenantService.getTenantByToken(iamToken);
        if (isvCode.startsWith("test_")) {
            isvCode = StrUtil.removePrefix(isvCode, "test_");
        }
        // createTime is the server's local time formatted as yyyy-MM-dd HH:mm:ss, built from a
        // SimpleDateFormat created per call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String dateFormat = sdf.format(date);
        FeeInfo fi = FeeInfo.builder().createTime(dateFormat).isvId(isvCode).appCode(task.getApplication()).build();
        task.setFeeInfo(fi);
        // New tasks start with page model "new", whatever value the request carried.
        task.set_pageModel("new");
        // insert writes a new document; the existence check above is what keeps codes unique on
        // this path.
        taskMongoDao.insert(task);
        componentPublisher.componentPublish(task.getApplication(),task.getCode(),task.getName(),"Task","create");
        CommitLocal.add(new CommitWrapper(task,task.getApplication(),"task", DBType.MONGO, ActionType.CREATE));
        RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(),"task",JSON.parseObject(JSON.toJSONString(task)),"create"));
        //将相关智能体加入处理队列
        if(flag) {
            List<Project> projects = projectMongoDao.findByApplicationAndExecuteType(taskVo.getApplication(), "user");
            projects.forEach(p -> {
                Map<String, String> pro = new HashMap<>();
                pro.put("token", token);
                pro.put("code", p.getCode());
                pro.put("atdpUniqueId", p.getAtdpUniqueId());
                LinkedBlockingQueueService.saveToUniqueProjectCodeQueue(pro);
            });
        }

        // Asset sync runs last. The method returns the request object, not the inserted task, so
        // fields set here such as feeInfo and _pageModel are not in the response.
        syncSaveAssetInfo(task);
        return taskVo;
    }

    private void syncSaveAssetInfo(Task task){
        // Creates a DTD asset only when no template id is set on the current thread, the
        // application exists with appType 5, and the task has no projectCode. The asset takes
        // adpRemarkNumber from the application's data group, which must exist.
        if(StringUtils.isEmpty(CurThreadInfoUtils.getTemplateId())){

            Application application = applicationMongoDao.selectByCode(task.getApplication());
            if(application!=null && application.getAppType() != null && application.getAppType() == 5){
                if(StringUtils.isEmpty(task.getProjectCode())){
                    DataGroup dataGroup = dataGroupMongoDao.selectByApplication(task.getApplication());
                    AssetInfoDto assetInfoDto = AssetInfoDto.create(task);
                    assetInfoDto.setAdpRemarkNumber(dataGroup.getAdpRemarkNumber());
                    assetCenter.saveDTDAsset(assetInfoDto);
                }
            }
        }
    }

    @Override
    @OperationRecordCommit
    public void batchSaveTask(List<TaskVo> taskVos,String token) {
        // Tenant code and timestamp are resolved once, so every task in the batch shares the same
        // isvId and createTime.
        String iamToken = UserHelper.getCurrentIamToken();
        String isvCode = tenantService.getTenantByToken(iamToken);
        if (isvCode.startsWith("test_")) {
            isvCode = StrUtil.removePrefix(isvCode, "test_");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String dateFormat = sdf.format(date);
        // There is no existence check: each TaskVo is inserted as a new task. Each one gets an
        // empty flow graph (the overload without skillCode), a component event and an operation
        // record, but no git commit entry, and no _pageModel is set.
        for (TaskVo taskVo : taskVos) {
            Task task = new Task();
            BeanUtils.copyProperties(taskVo, task);
            task.buildData();
            activityService.createEmptyFlowGraph(task.getFlowCode(), task.getTenantId(), task.getApplication());
            FeeInfo fi = FeeInfo.builder().createTime(dateFormat).isvId(isvCode).appCode(task.getApplication()).build();
            task.setFeeInfo(fi);

            taskMongoDao.insert(task);
            componentPublisher.componentPublish(task.getApplication(),task.getCode(),task.getName(),"Task","create");
            RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(),"task",JSON.parseObject(JSON.toJSONString(task)),"create"));
            // Projects are re-queried and re-queued for every task in the batch. No flag turns
            // this off, so a batch of n tasks queues each project n times unless the queue
            // deduplicates by code.
            List<Project> projects = projectMongoDao.find(QueryUtils.findByApplicationAndExecuteType(taskVo.getApplication(), "user"));
            projects.forEach(p -> {
                Map<String,String> pro = new HashMap<>();
                pro.put("token",token);
                pro.put("code",p.getCode());
                pro.put("atdpUniqueId",p.getAtdpUniqueId());
                LinkedBlockingQueueService.saveToUniqueProjectCodeQueue(pro);
            });
        }
    }

    @Override
    public List<FlowGraph> queryAssistTaskFlowInfo(String appCode) {
        log.info("queryAssistTaskFlowInfo.appCode:{}", appCode);
        List<FlowGraph> flowGraphs = new ArrayList<>();
        // Only tasks of type "assist" are read. A return inside forEach moves on to the next task,
        // so tasks without a flow code or without a stored flow are left out.
        List<Task> tasks = taskMongoDao.find(QueryUtils.findByAppCodeAndType(appCode, "assist"));
        if(CollectionUtils.isEmpty(tasks)) {
            log.info("appCode:{},no task.", appCode);
            return flowGraphs;
        }
        tasks.forEach(task -> {
            if(StringUtils.isEmpty(task.getFlowCode())) {
                log.info("task code:{},no flowCode.", task.getCode());
                return;
            }
            FlowGraph flowGraph = flowGraphMongoDao.findOne(QueryUtils.findByCode(task.getFlowCode()));
            if(Objects.isNull(flowGraph)) {
                log.info("task code:{},flowCode:{},no flowGraph.", task.getCode(), task.getFlowCode());
                return;
            }
            // A flow graph without a name takes the task's name in the returned object. Nothing is
            // saved back.
            if(StringUtils.isEmpty(flowGraph.getName())) {
                flowGraph.setName(task.getName());
            }
            flowGraphs.add(flowGraph);
        });
        log.info("queryAssistTaskFlowInfo.appCode:{},flowGraphs:{}", appCode, JSONObject.toJSONString(flowGraphs));
        return flowGraphs;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    @Transactional
    public TaskVo modifyTask(TaskVo taskVo,String token,Boolean flag) {
        UserHelper.getCurrentUser();
        // Null means no task with this code. Nothing is changed and the caller gets null.
        Task task = taskMongoDao.findOne(QueryUtils.findByCode(taskVo.getCode()));
        if (task == null) {
            return null;
        }

        // tenantId is required. The stored tenant id is normalized by processDefaultTenantId
        // before validateIndividualCaseTenantIdModification decides whether moving from it to the
        // requested one is allowed.
        Assert.isTrue(StringUtils.isNotBlank(taskVo.getTenantId()),"租户id不能为空");
        String oldTenantId = TenantIdUtils.processDefaultTenantId(task.getTenantId());
        TenantIdUtils.validateIndividualCaseTenantIdModification(oldTenantId, taskVo.getTenantId());

        //数据状态有修改时，将相关智能体加入处理队列
        if (flag && isStateModified(taskVo, task)) {
            List<Project> projects = projectMongoDao.find(QueryUtils.findByApplicationAndExecuteType(taskVo.getApplication(), "user"));
            projects.forEach(p -> {
                Map<String,String> pro = new HashMap<>();
                pro.put("token",token);
                pro.put("code",p.getCode());
                pro.put("atdpUniqueId",p.getAtdpUniqueId());
                LinkedBlockingQueueService.saveToUniqueProjectCodeQueue(pro);
            });
        }

        String preFlowCode = task.getFlowCode();
        flowGraphMongoDao.findOne(QueryUtils.findByCodeAndTenantId(preFlowCode,task.getTenantId()));
        // Flow code cannot be edited. A request whose flowCode differs from the stored one is
        // rejected before anything is saved.
        if (!task.getFlowCode().equals(taskVo.getFlowCode())) {
            throw new BusinessException("flow code is not editable");
        }
        //未传TaskListener时沿用原有的TaskListener
        taskVo.set_pageModel(task.get_pageModel());
        TaskListener listener = taskVo.getListener();
        if(listener == null){
            taskVo.setListener(task.getListener());
        }
        // Putting the stored objectId into the request keeps the task's id after the property copy
        // below.
        taskVo.setObjectId(task.getObjectId());
        // skillCode, createBy and createDate stay as stored. Every other matching property is
        // overwritten from the request, including with null, because BeanUtils.copyProperties
        // copies null values too.
        BeanUtils.copyProperties(taskVo, task,new String[]{"skillCode","createBy","createDate"});
        task.buildData();

        // FeeInfo is created only for tasks that lack one, without a createTime. An existing
        // FeeInfo is kept. removePrefix strips "test_" only when the code starts with it.
        FeeInfo fi = task.getFeeInfo();
        if (fi == null) {
            String iamToken = UserHelper.getCurrentIamToken();
            String isvCode = tenantService.getTenantByToken(iamToken);
            if (isvCode.startsWith("test_")) {

            }
            isvCode = StrUtil.removePrefix(isvCode, "test_");
            fi = FeeInfo.builder().isvId(isvCode).appCode(task.getApplication()).build();
            task.setFeeInfo(fi);
        }
        Task resTask = taskMongoDao.save(task);
        // The saved task goes through asset sync and a component update event. The git and
        // operation records use the object returned by save.
        syncSaveAssetInfo(task);
        componentPublisher.componentPublish(task.getApplication(),task.getCode(),task.getName(),"Task","update");
        CommitLocal.add(new CommitWrapper(resTask,resTask.getApplication(),"task", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(resTask.getApplication(),"task",JSON.parseObject(JSON.toJSONString(resTask)),"update"));
        // A tenant change, compared case-insensitively, is pushed to the task's activities and
        // page view by updateTenantId, which reloads the task by code and saves it again.
        if (!oldTenantId.equalsIgnoreCase(taskVo.getTenantId())) {
            updateTenantId(null, task.getCode(), oldTenantId, taskVo.getTenantId());
        }
        //大T数据同步
        try {
            // For a workflowTask with a processId and a stored process, the process name and its
            // processName lang entry follow the task's new name. This is skipped when the request
            // has no lang map. Any exception is logged and does not fail the update.
            if(task.getAdpType() != null && task.getAdpType().equals("workflowTask") && task.getProcessId()!=null){
                com.drarenor.athena.mongodb.domain.process.Process process = processMongoDao.findByProcessId(task.getProcessId());
                if(process!=null){
                    Map<String, MultiLanguageDTO> lang = taskVo.getLang();
                    if(lang!=null){
                        MultiLanguageDTO multiLanguageDTO = lang.get("name");
                        Map<String, MultiLanguageDTO> processLang = process.getLang();
                        processLang.put("processName",multiLanguageDTO);
                        process.setProcessName(taskVo.getName());
                        processMongoDao.save(process);
                    }
                }
            }
        } catch (Exception e) {
            log.error("修改大T同步修改大T的流程异常:{}",e.getMessage(),e);
        }

        return taskVo;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    @Transactional
    public TaskVo modifyTenantTask(TaskVo taskVo,String token,Boolean flag) {
        UserHelper.getCurrentUser();
        // Reads through mongoUserRepositoryDecorator instead of taskMongoDao. Compared with
        // modifyTask, it skips the tenant-change validation, asset sync and component event.
        Task task = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(taskVo.getCode()),Task.class);
        if(task==null ) {
            return null;
        }
        Assert.isTrue(StringUtils.isNotBlank(taskVo.getTenantId()),"租户id不能为空");
        //数据状态有修改时，将相关智能体加入处理队列
        if (flag) {
            if (isStateModified(taskVo, task)) {
                List<Project> projects = mongoUserRepositoryDecorator.find(QueryUtils.findByApplicationAndExecuteType(taskVo.getApplication(), "user"), Project.class);
                projects.forEach(p -> {
                    Map<String,String> pro = new HashMap<>();
                    pro.put("token",token);
                    pro.put("code",p.getCode());
                    pro.put("atdpUniqueId",p.getAtdpUniqueId());
                    LinkedBlockingQueueService.saveToUniqueProjectCodeQueue(pro);
                });
            }
        }
        if (!task.getFlowCode().equals(taskVo.getFlowCode())) {
            throw new BusinessException("flow code is not editable");
        }
        //未传TaskListener时沿用原有的TaskListener
        taskVo.set_pageModel(task.get_pageModel());
        TaskListener listener = taskVo.getListener();
        if(listener == null){
            taskVo.setListener(task.getListener());
        }
        // Must be read before the copy, since copyProperties overwrites tenantId from the request.
        String oldTenantId = TenantIdUtils.processDefaultTenantId(task.getTenantId());
        // objectId is excluded from the copy, so the stored id survives and the request's objectId
        // is ignored.
        BeanUtils.copyProperties(taskVo, task,new String[]{"skillCode","createBy","createDate","objectId"});
        task.buildData();

        FeeInfo fi = task.getFeeInfo();
        if (fi == null) {
            String iamToken = UserHelper.getCurrentIamToken();
            String isvCode = tenantService.getTenantByToken(iamToken);
            if (isvCode.startsWith("test_")) {

            }
            isvCode = StrUtil.removePrefix(isvCode, "test_");
            fi = FeeInfo.builder().isvId(isvCode).appCode(task.getApplication()).build();
            task.setFeeInfo(fi);
        }
        Task resTask = mongoUserRepositoryDecorator.save(task);
        CommitLocal.add(new CommitWrapper(resTask,resTask.getApplication(),"task", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(resTask.getApplication(),"task",JSON.parseObject(JSON.toJSONString(resTask)),"update"));
        if (!oldTenantId.equalsIgnoreCase(taskVo.getTenantId())) {
            updateTenantId(null, task.getCode(), oldTenantId, taskVo.getTenantId());
        }
        //大T数据同步
        try {
            // Same process sync as modifyTask. Any exception is logged and the method still
            // returns taskVo.
            if(task.getAdpType() != null && task.getAdpType().equals("workflowTask") && task.getProcessId()!=null){
                com.drarenor.athena.mongodb.domain.process.Process process = processMongoDao.findByProcessId(task.getProcessId());
                if(process!=null){
                    Map<String, MultiLanguageDTO> lang = taskVo.getLang();
                    MultiLanguageDTO multiLanguageDTO = lang.get("name");
                    Map<String, MultiLanguageDTO> processLang = process.getLang();
                    processLang.put("processName",multiLanguageDTO);
                    process.setProcessName(taskVo.getName());
                    processMongoDao.save(process);
                }
            }
        } catch (Exception e) {
            log.error("修改大T同步修改大T的流程异常:{}",e.getMessage(),e);
        }
        return taskVo;
    }

    /**
     * Reports a change in three cases: the counts differ, an old input has no match among the new
     * ones, or an old output value is absent from the matching new output. Values present only in
     * the new output are not detected. Old {A,B} against new {A,B,C} returns false. A missing
     * stateMaps list counts as empty.
     */
    private Boolean isStateModified(TaskVo taskVo, Task task) {

        List<StateMap> oldStateMaps = Optional.ofNullable(task.getStateMaps()).orElse(Collections.emptyList());
        List<StateMap> newStateMaps = Optional.ofNullable(taskVo.getStateMaps()).orElse(Collections.emptyList());
        if(oldStateMaps.size()!=newStateMaps.size()){
            return true;
        }

        // With equal counts, this loop catches a replaced input: old inputs {S1} against new {S2}
        // find no match and return true.
        for(StateMap sm:oldStateMaps){
            String input = sm.getInput();
            Collection<String> output = sm.getOutput().values();
            boolean hasSameInput=false;
            for(StateMap sm2:newStateMaps){
                if(input.equals(sm2.getInput())){
                    hasSameInput = true;

                    //要判断输出是否一致
                    Collection<String> output2 = sm2.getOutput().values();
                    // Both outputs empty counts as unchanged. Exactly one empty counts as changed.
                    if(!CollectionUtils.isEmpty(output) && !CollectionUtils.isEmpty(output2)) {
                        Collection<String> outputCopy = new ArrayList<>();
                        outputCopy.addAll(output);
                        // removeAll drops every occurrence of each new value, so what remains are
                        // old values missing from the new output. Example: old {S1,S2}, new {S2}
                        // leaves {S1}, so the result is true.
                        outputCopy.removeAll(output2);
                        if (!CollectionUtils.isEmpty(outputCopy)) {
                            return true;
                        }
                    }else if((!CollectionUtils.isEmpty(output) && CollectionUtils.isEmpty(output2))||
                            (CollectionUtils.isEmpty(output) && !CollectionUtils.isEmpty(output2))){
                        return true;
                    }
                }
            }
            if(!hasSameInput){
               return true;
            }
        }
        return false;
    }


    @Override
    @GitLabCommit
    @OperationRecordCommit
    public DataGroup saveStateAndTaskRelation(DataGroup dataGroup) {
        // The group must already exist. Only its relationshipData is replaced from the request;
        // every other stored field stays as it was.
        DataGroup dg = dataGroupMongoDao.findOne(QueryUtils.findByCode(dataGroup.getCode()));
        if(ObjectUtils.isEmpty(dg)){
            throw new BusinessException("There is an error in the currently saved data community. Please check the data!");
        }
        dg.setRelationshipData(dataGroup.getRelationshipData());
        DataGroup dgNew = dataGroupMongoDao.save(dg);
        CommitLocal.add(new CommitWrapper(dgNew,dgNew.getApplication(),"dataGroup", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(dgNew.getApplication(),"dataGroup",JSON.parseObject(JSON.toJSONString(dgNew)),"update"));
        return dgNew;
    }

    @Override
    public TaskDataStateGraphDto getTaskAndDataState_ToBeDelete(String application, String groupCode) {
        // Splits the group's tasks into those without state maps, returned directly, and those
        // with them, which feed a project graph with an empty code. Data states of the group that
        // do not appear as a DataState node in that graph come back as unrelated. The group must
        // exist, because its relationshipData is read.
        TaskDataStateGraphDto result = new TaskDataStateGraphDto();

        //以应用与分组编码为条件查询，对应的所有task
        List<Task> allTask = taskMongoDao.find(QueryUtils.findByApplicationAndGroupCode(application, groupCode));
        if (CollectionUtils.isEmpty(allTask)) {
            return result;
        }
        //过滤出没有数据状态的任务，和有数据状态的任务code，结果放入这两个集合
        List<Task> noDataState = new ArrayList<>();
        List<String> hasDataStateTaskCode = new ArrayList<>();
        allTask.forEach(task -> {
            List<StateMap> stateMaps = task.getStateMaps();
            if (CollectionUtils.isEmpty(stateMaps)) {
                noDataState.add(task);
            } else {
                hasDataStateTaskCode.add(task.getCode());
            }
        });
        result.setNoDataStateTask(noDataState);
        //查询有数据状态的任务的任务与状态拓扑列表
        ProjectTaskGraphDto param = new ProjectTaskGraphDto();
        param.setCode("");
        param.setApplication(application);
        param.setTaskCodes(hasDataStateTaskCode);
        GraphVo projectGraph = projectService.getProjectGraph(param);

        result.setDataStateTaskInfo(projectGraph);
        //以应用和分组编码为条件查询数据状态列表
        List<DataState> dataStates = dataStateMongoDao.find(QueryUtils.findByApplicationAndGroupCode(application, groupCode));
        //从拓扑列表中将有关系的数据状态CODE抽取出来
        List<String> dsCode = new ArrayList<>();
        // Codes are read with String.valueOf, so a DataState node without a code property
        // contributes the string "null".
        projectGraph.getNodes().stream().filter(node -> Arrays.asList(node.getLabels()).contains("DataState"))
                .collect(Collectors.toList())
                .forEach(graphNodeVo -> {
                    dsCode.add(String.valueOf(graphNodeVo.getProperties().get("code")));
                });

        //返回没有关系的数据状态
        List<DataState> dsContain = dataStates.stream().filter(ds -> !dsCode.contains(ds.getCode())).collect(Collectors.toList());
        result.setNoRelaDataState(dsContain);

        DataGroup dg = dataGroupMongoDao.findOne(QueryUtils.findByCode(groupCode));
        result.setGraph(dg.getRelationshipData());

        return result;
    }

    @Override
    public TaskAndDataConfigDto getTaskAndDataState(String application, String groupCode) {
        // A null or empty groupCode falls back to the application's data group as reported by
        // DataService.
        if (Objects.isNull(groupCode) || StringUtils.isEmpty(groupCode)) {
            groupCode = dataService.getDataGroupByApplication(application);
        }
        TaskAndDataConfigDto result = new TaskAndDataConfigDto();
        List<TaskVo> allTaskVo = new ArrayList<>();
        //用来存有数据状态的任务code
        List<String> hasDataStateTaskCode = new ArrayList<>();
        List<Task> allTask = taskMongoDao.find(QueryUtils.findByApplicationAndGroupCode(application,groupCode));
        List<Project> projects = projectMongoDao.find(QueryUtils.findByApplication(application));
        allTask.forEach(task->{
            List<StateMap> stateMaps = task.getStateMaps();
            TaskVo temp = new TaskVo();
            BeanUtils.copyProperties(task, temp);
            if (!CollectionUtils.isEmpty(stateMaps)) {
                hasDataStateTaskCode.add(task.getCode());
            }
            Map<String,Object> extendFields = new HashMap<>();
            Project project = getProjectByCode(projects, task.getProjectCode());
            if( project!=null ) {
                extendFields.put("projectCode", project.getCode());
                extendFields.put("description",project.getDescription());
                extendFields.put("descriptionLang",(Optional.ofNullable(project.getLang()).orElse(new HashMap<>())).get("description"));
            }
            extendFields.put("executeType", task.getExecuteType());
            extendFields.put("type",task.getType() );
            extendFields.put("tenantId",task.getTenantId() );
            extendFields.put("hasActivityConfig", true);
            extendFields.put("pattern", task.getPattern());
            temp.setExtendFields(extendFields);
            allTaskVo.add(temp);
        });
        Comparator<Object> comparator = Collator.getInstance(Locale.CHINESE);
        // Tasks come back in reverse query order, not sorted by name. The skill-code variant sorts
        // by name.
        Collections.reverse(allTaskVo);
        result.setTaskList(allTaskVo);

        //查询有数据状态的任务的任务与状态拓扑列表
        ProjectTaskGraphDto param = new ProjectTaskGraphDto();
        param.setCode("");
        param.setApplication(application);
        param.setTaskCodes(hasDataStateTaskCode);
        // The graph request carries only tasks that have state maps, with an empty project code.
        GraphVo projectGraph = projectService.getProjectGraph(param);
        result.setDataStateTaskInfo(projectGraph);

        List<DataDescriptionAndStateDto> dataList = new ArrayList<>();
        //从拓扑列表中将有关系的数据状态CODE抽取出来
        List<String> hasRelaDsCode = new ArrayList<>();
        projectGraph.getNodes().stream().filter(node->Arrays.asList(node.getLabels()).contains("DataState")).collect(Collectors.toList()).forEach(graphNodeVo->{
            hasRelaDsCode.add(String.valueOf(graphNodeVo.getProperties().get("code")));

        });
        List<DataDescription> ddList = dataDescriptionMongoDao.find(QueryUtils.findByApplicationAndGroupCode(application,groupCode));
        // Each data description gets its data states (same application and group), its feature
        // sets by data code, and its decisions by _dataCode. That costs three queries per
        // description.
        for(DataDescription dd:ddList){

            DataDescriptionAndStateDto ddas = new DataDescriptionAndStateDto();

            List<DataStateVo> dsVoList = new ArrayList<>();
            List<DataState> dsList = dataStateMongoDao.find(QueryUtils.findByApplicationAndGroupCodeAndDataCode(application, groupCode, dd.getCode()));
            dsList.forEach(ds->{
                DataStateVo dsVo = new DataStateVo();
                BeanUtils.copyProperties(ds,dsVo);
                dsVoList.add(dsVo);
            });


            List<DataFeatureSet> dfList = dataFeatureSetMongoDao.find(QueryUtils.findByDataCode(dd.getCode()));
            Query query = new Query(Criteria.where("_dataCode").is(dd.getCode()));
            List<Decision> decisionList = decisionMongoDao.find(query);

            ddas.setDataDescription(dd);
            ddas.setDataStateList(dsVoList);
            ddas.setDataFeatures(dfList);
            ddas.setDecision(decisionList);
            dataList.add(ddas);
        }

        Comparator<Object> comparator1 = Collator.getInstance(Locale.CHINESE);
        // Descriptions are ordered by name with a Chinese-locale Collator, i.e. by that locale's
        // collation rules rather than by code point.
        dataList.sort((e1,e2)-> comparator1.compare(e1.getDataDescription().getName(),e2.getDataDescription().getName()));
        result.setDataList(dataList);

        // The group must exist. Its relationshipData becomes the canvas graph returned to the
        // client.
        DataGroup dg = dataGroupMongoDao.findOne(QueryUtils.findByCode(groupCode));
        result.setGraph(dg.getRelationshipData());

        return result;
    }

    @Override
    public TaskAndDataConfigDto getTaskAndDataStateByApplicationAndSkillCode(String application, String skillCode) {
        // Skill-scoped twin of getTaskAndDataState. Tasks, descriptions and states are filtered by
        // skillCode instead of groupCode, tasks are sorted by name with the Chinese collator, and
        // the graph comes from the AssistantSkill with that code, which must exist. The task
        // extendFields carry no project keys here.
        TaskAndDataConfigDto result = new TaskAndDataConfigDto();
        List<Task> tasks = taskMongoDao.find(QueryUtils.findByApplicationAndSkillCode(application, skillCode));
        List<TaskVo> allTaskVo = new ArrayList<>();
        //用来存有数据状态的任务code
        List<String> hasDataStateTaskCode = new ArrayList<>();
        tasks.forEach(task->{
            List<StateMap> stateMaps = task.getStateMaps();
            TaskVo temp = new TaskVo();
            BeanUtils.copyProperties(task, temp);
            if (!CollectionUtils.isEmpty(stateMaps)) {
                hasDataStateTaskCode.add(task.getCode());
            }
            Map<String,Object> extendFields = new HashMap<>();
            extendFields.put("type",task.getType() );
            extendFields.put("tenantId",task.getTenantId() );
            extendFields.put("hasActivityConfig", true);
            extendFields.put("pattern", task.getPattern());
            extendFields.put("executeType", task.getExecuteType());
            temp.setExtendFields(extendFields);
            allTaskVo.add(temp);
        });
        Comparator<Object> comparator = Collator.getInstance(Locale.CHINESE);
        Collections.sort(allTaskVo,(o1,o2)->comparator.compare(o1.getName(),o2.getName()));
        result.setTaskList(allTaskVo);

        //查询有数据状态的任务的任务与状态拓扑列表
        ProjectTaskGraphDto param = new ProjectTaskGraphDto();
        param.setCode("");
        param.setApplication(application);
        param.setTaskCodes(hasDataStateTaskCode);
        GraphVo projectGraph = projectService.getProjectGraph(param);
        result.setDataStateTaskInfo(projectGraph);

        List<DataDescriptionAndStateDto> dataList = new ArrayList<>();
        //从拓扑列表中将有关系的数据状态CODE抽取出来
        List<String> hasRelaDsCode = new ArrayList<>();
        projectGraph.getNodes().stream().filter(node -> Arrays.asList(node.getLabels()).contains("DataState")).collect(Collectors.toList()).forEach(graphNodeVo -> {
            hasRelaDsCode.add(String.valueOf(graphNodeVo.getProperties().get("code")));

        });
        List<DataDescription> ddList = dataDescriptionMongoDao.find(QueryUtils.findByApplicationAndSkillCode(application, skillCode));
        for (DataDescription dd : ddList) {

            DataDescriptionAndStateDto ddas = new DataDescriptionAndStateDto();

            List<DataStateVo> dsVoList = new ArrayList<>();
            List<DataState> dsList = dataStateMongoDao.find(QueryUtils.findByApplicationAndSkillCodeAndDataCode(application, skillCode, dd.getCode()));
            dsList.forEach(ds -> {
                DataStateVo dsVo = new DataStateVo();
                BeanUtils.copyProperties(ds, dsVo);
                dsVoList.add(dsVo);
            });


            List<DataFeatureSet> dfList = dataFeatureSetMongoDao.find(QueryUtils.findByDataCode(dd.getCode()));
            Query query = new Query(Criteria.where("_dataCode").is(dd.getCode()));
            List<Decision> decisionList = decisionMongoDao.find(query);

            ddas.setDataDescription(dd);
            ddas.setDataStateList(dsVoList);
            ddas.setDataFeatures(dfList);
            ddas.setDecision(decisionList);
            dataList.add(ddas);
        }

        Comparator<Object> comparator1 = Collator.getInstance(Locale.CHINESE);
        dataList.sort((e1, e2) -> comparator1.compare(e1.getDataDescription().getName(), e2.getDataDescription().getName()));
        result.setDataList(dataList);

        AssistantSkill assistantSkill = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(skillCode), AssistantSkill.class);
        result.setGraph(assistantSkill.getRelationshipData());


        return result;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Task saveTaskStateMaps(TaskDataStateReq taskDataStateReq,String token) {

        String code = taskDataStateReq.getCode();
        Task task = taskMongoDao.findOne(QueryUtils.findByCode(code));
        if (task == null) {
            throw new BusinessException("Task data error!");
        }


        // Replaces the state maps wholesale. Unlike saveTaskStateMapList, it checks no permission,
        // queues no projects and deletes no conversion activities.
        task.setStateMaps(taskDataStateReq.getStateMaps());
        task.buildData();

        // Blank output keys get generated end_ keys, and incomplete entries are dropped before the
        // save.
        generateEndKeyByTime(task);

        Task re =taskMongoDao.save(task);
        CommitLocal.add(new CommitWrapper(task,task.getApplication(),"task", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(),"task",JSON.parseObject(JSON.toJSONString(task)),"update"));
        return re;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void saveTaskStateMapList(List<TaskDataStateReq> taskDataStateList, String token) {
        //获取task对应的app 校验权限
        Task taskDb = taskMongoDao.findOne(QueryUtils.findByCode(taskDataStateList.get(0).getCode()));
        templateService.validateAuthWithTemplate(taskDb.getApplication(), new String[]{":*"}, "application");

        taskDataStateList.forEach(taskDataState -> {
            String code = taskDataState.getCode();
            Task task = taskMongoDao.findOne(QueryUtils.findByCode(code));
            if (task == null) {
                throw new BusinessException("Task data error!");
            }
            List<StateMap> stateMaps = taskDataState.getStateMaps();
            TaskVo taskVo = new TaskVo();
            BeanUtils.copyProperties(task, taskVo);
            taskVo.setStateMaps(stateMaps);
            //数据状态有修改时，将相关智能体加入处理队列
            if (isStateModified(taskVo, task)) {
                List<Project> projects = projectMongoDao.find(QueryUtils.findByApplicationAndExecuteType(taskVo.getApplication(), "user"));
                projects.forEach(p -> {
                    Map<String, String> pro = new HashMap<>();
                    pro.put("token", token);
                    pro.put("code", p.getCode());
                    pro.put("atdpUniqueId", p.getAtdpUniqueId());
                    LinkedBlockingQueueService.saveToUniqueProjectCodeQueue(pro);
                });
            }

            //删除被移除输出对应的数据转换活动
            deleteDataConversionActivity(stateMaps, task);

            // Follows deleteDataConversionActivity, which diffs the request against
            // task.getStateMaps(). That diff only works while those still hold the stored maps. It
            // removes the conversion rules, and deletes their activities, whose (input, output
            // key) pair was dropped.
            task.setStateMaps(stateMaps);
            task.buildData();

            //生成新的end_ 根据时间生成
            generateEndKeyByTime(task);

            Task re = taskMongoDao.save(task);

            // 根据输出修改流程中结束节点的dataKey
            FlowGraph flow = flowGraphMongoDao.findOne(new Query(Criteria.where("code").is(task.getFlowCode())));
            // The flow's end nodes take their dataKey from the first state map's output. Each end
            // node whose dataStateCode equals an output value gets that value's key. Example:
            // output {end_a: S2} sets dataKey end_a on every end node with dataStateCode S2.
            // Output values must be non-null for the equals call.
            if (flow != null){
                List<FlowNode> nodes = flow.getNodes();
                if (CollUtil.isNotEmpty(nodes)) {
                    List<FlowNode> endNodes = nodes.stream().filter(node -> "end".equals(node.getType())).collect(Collectors.toList());
                    if (CollUtil.isNotEmpty(endNodes) && CollUtil.isNotEmpty(stateMaps)) {
                        StateMap stateMap = stateMaps.get(0);
                        Map<String, String> output = stateMap.getOutput();
                        if (MapUtil.isNotEmpty(output)) {
                            output.forEach((dataKey, outputStateCode) ->
                                    // 通过数据状态code匹配结束节点
                                    endNodes.stream().filter(endNode-> outputStateCode.equals(endNode.getDataStateCode())).forEach(endNode-> {
                                        endNode.setDataKey(dataKey);
                                    })
                            );
                            // The flow is saved once per task, after all matching end nodes are
                            // updated. Only an operation record is kept for it, no git commit
                            // entry.
                            flowGraphMongoDao.save(flow);
                            RecordCommitLocal.add(new OperationRecordWrapper(flow.getApplication(),"flowGraph",JSON.parseObject(JSON.toJSONString(flow)),"update"));

                        }
                    }
                }
            }


            CommitLocal.add(new CommitWrapper(task, task.getApplication(), "task", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(), "task", JSON.parseObject(JSON.toJSONString(task)), "update"));

        });

    }

    @Override
    public List<Task> getTaskList(OrderChainParam taskParam) {
        String startStateCode = taskParam.getStartStateCode();
        String endStateCode = taskParam.getEndStateCode();

        GraphVo graphVo = getGraphVo(taskParam.getApplication(), taskParam.getGroupCode());

        List<GraphNodeVo> nodes = graphVo.getNodes();
        // Ids of the nodes on the path between the start and end data states. The list is empty
        // when either state is missing from the graph.
        List<Long> ids2 = getIdStrand2(graphVo, startStateCode, endStateCode);
        // Keeps the graph nodes in that id set that carry the Task label, and loads each task by
        // the node's code property.
        List<Task> result = nodes.stream().filter(node -> ids2.contains(node.getId()) && CollUtil.toList(node.getLabels()).contains("Task"))
                .map(node -> taskMongoDao.findOne(QueryUtils.findByCode(String.valueOf(node.getProperties().get("code")))))
                .collect(Collectors.toList());
        // Key i+1 is the position right after result[i], where that task's assistant tasks are
        // inserted. When one task has several assistantTasks extend fields, the last one processed
        // replaces the earlier entry.
        Map<Integer, List<Task>> extendTaskMap = new HashMap<>();
        for (int i = 0; i < result.size(); i++) {
            Task task = result.get(i);
            Query query = new Query(Criteria.where("primaryKey").is(task.getCode()).and("sceneCode").is(TASK_EXTEND_KEY));
            List<ExtendField> extendFields = extendFieldMongoDao.find(query);
            List<ExtendField> assistantTasks = extendFields.stream()
                    .filter(extendField -> "assistantTasks".equals(extendField.getJsonPath()))
                    .collect(Collectors.toList());
            // The JsonPath collects every taskCode from each element's tasks array in the
            // serialized value. Codes without a stored task are dropped.
            String path = "$[*].tasks[*].taskCode";
            for (ExtendField assistantTask : assistantTasks) {
                Object value = assistantTask.getValue();
                List<String> taskCodes = JsonPath.read(JSON.toJSONString(value), path);
                List<Task> tasks = new ArrayList<>();
                for (String taskCode : taskCodes) {
                    Task extendTask = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
                    if (extendTask != null) {
                        tasks.add(extendTask);
                    }
                }
                extendTaskMap.put(i + 1, tasks);
            }
        }
        // Inserting from the highest index down keeps the lower indices valid. Example: result
        // [A,B,C], with A's extras [X,Y] under key 1 and C's [Z] under key 3. Z goes to index 3,
        // giving [A,B,C,Z]; then X goes to 1 and Y to 2, giving [A,X,Y,B,C,Z].
        new TreeMap<>(extendTaskMap).descendingMap().forEach((index, tasks) -> {
            for (int i = 0; i < tasks.size(); i++) {
                result.add(index + i, tasks.get(i));
            }
        });


        //处理自定义流程节点
        List<Task> taskList = result.stream().distinct().collect(Collectors.toList());
        // distinct relies on Task.equals and keeps the first occurrence, so a task reached both as
        // a chain node and as an assistant task stays at its earlier position.
        if (!CollUtil.isEmpty(taskList)) {
            List<Task> tasksToAdd = new ArrayList<>();
            Iterator<Task> iterator = taskList.iterator();
            while (iterator.hasNext()) {
                Task data = iterator.next();
                // A workflowTask with a processId is replaced by the phase tasks of its process,
                // appended at the end of the list rather than at its own position. The original is
                // removed even when no process is found. Without a processId it stays.
                if (data.getAdpType() != null && data.getAdpType().equals("workflowTask")) {
                    String name = data.getName();
                    String code = data.getCode();
                    Map<String, MultiLanguageDTO> lang = data.getLang();
                    String processId = data.getProcessId();
                    if (processId != null) {
                        com.drarenor.athena.mongodb.domain.process.Process processEntity = processMongoDao.findOne(QueryUtils.findByProcessId(processId));
                        if (processEntity != null) {
                            List<JSONObject> taskOfPhase = processConvertElementUtil.getTaskOfPhase(processEntity);
                            List<Task> newTasks = taskOfPhase.stream()
                                    .map(json -> JSONObject.parseObject(JSONObject.toJSONString(json), Task.class))
                                    .collect(Collectors.toList());
                            if (!CollectionUtils.isEmpty(newTasks)) {
                                newTasks.forEach(t -> {
                                    // comeFromTaskCode, comeFromTaskName and the comeFromTaskName
                                    // lang entry tie each phase task back to the workflow task it
                                    // was expanded from.
                                    t.setComeFromTaskCode(code);
                                    t.setComeFromTaskName(name);
                                    Map<String, MultiLanguageDTO> lang1 = t.getLang();
                                    if (lang != null ) {
                                        lang1.put("comeFromTaskName", lang.get("name"));
                                    }
                                });

                            }
                            tasksToAdd.addAll(newTasks);
                        }
                        // 移除当前项
                        iterator.remove();
                    }
                }
            }
            // 一次性将新任务添加到 taskList 中
            taskList.addAll(tasksToAdd);
        }

        return taskList;
    }

    @Override
    public List<List<Map<String, Object>>> getOrderChain(OrderChainParam orderChainParam) {
        String startStateCode = orderChainParam.getStartStateCode();
        String endStateCode = orderChainParam.getEndStateCode();
        GraphVo graphVo = getGraphVo(orderChainParam.getApplication(), orderChainParam.getGroupCode());
        List<GraphNodeVo> nodes = graphVo.getNodes();
        // One id list per path. The first is the start-to-end path when one exists; the rest are
        // the other maximal paths out of the start node.
        List<List<Long>> idStrandList = getIdStrand(graphVo, startStateCode, endStateCode);
        List<List<Map<String, Object>>> result = new ArrayList<>();
        for (List<Long> idStrand : idStrandList) {
            List<Map<String, Object>> mapList = new ArrayList<>();
            // Each id becomes a map of its node's code property and first label, e.g. {code: S1,
            // type: DataState}. Ids that match no node are skipped.
            for (Long id : idStrand) {
                for (GraphNodeVo node : nodes) {
                    Map<String, Object> properties = node.getProperties();
                    if (node.getId() == id) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("code", properties.get("code"));
                        map.put("type", node.getLabels()[0]);
                        mapList.add(map);
                        break;
                    }
                }
            }
            result.add(mapList);
        }
        return result;
    }

    @Override
    public GraphVo filterGraphVo(OrderChainParam orderChainParam) {
        // Returns the whole application/group graph; the parameter's start and end state codes
        // play no part here.
        GraphVo graphVo = getGraphVo(orderChainParam.getApplication(), orderChainParam.getGroupCode());
        return graphVo;
    }

    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void copy(TaskCopyVo taskCopyVo) {
        String relationApplication = taskCopyVo.getRelationApplication();
        String newTaskName = taskCopyVo.getNewTaskName();
        String newTaskCode = taskCopyVo.getNewTaskCode();
        String relationGroupCode = taskCopyVo.getRelationGroupCode();
        String code = taskCopyVo.getTaskCode();
        // The source task must exist. A task already stored under newTaskCode aborts the copy
        // before anything is written.
        Task task = taskMongoDao.findOne(QueryUtils.findByCode(code));
        Task taskNew = taskMongoDao.findOne(QueryUtils.findByCode(newTaskCode));
        if (taskNew != null) {
            throw new BusinessException("Task already exists:" + newTaskCode);
        }
        //复制页面设计
        String pageCode = task.getPageCode();
        // The page view is copied with a cleared objectId and its code set to the new task code.
        // It moves to relationApplication when one is given.
        PageView pageView = pageViewMongoDao.findOne(QueryUtils.findByCode(pageCode));
        if (pageView != null) {
            pageView.setObjectId(null);
            final String pageCodeNew = newTaskCode;
            pageView.setCode(pageCodeNew);
            if (StrUtil.isNotBlank(relationApplication)) {
                pageView.setApplication(relationApplication);
            }
            PageView dbPageView = pageViewMongoDao.save(pageView);
            CommitLocal.add(new CommitWrapper(dbPageView, dbPageView.getApplication(), "pageView", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(dbPageView.getApplication(), "pageView", JSON.parseObject(JSON.toJSONString(dbPageView)), "create"));
        }
        //复制流程编排
        String flowCode = task.getFlowCode();
        FlowGraph flow = flowGraphMongoDao.findOne(QueryUtils.findByCode(flowCode));
        if (flow != null) {
            List<FlowNode> nodes = flow.getNodes();
            // Distinct activity codes referenced by activity nodes of the source flow, collected
            // through a Set and then turned into a list for the in query.
            List<String> activityCodes = new ArrayList<>(nodes.stream().filter(node -> "activity".equals(node.getType())).map(node -> node.getActivityCode()).collect(Collectors.toSet()));
            Query query = new Query();
            query.addCriteria(Criteria.where("code").in(activityCodes));
            List<Activity> activityList = activityMongoDao.find(query);
            HashMap<String, String> codeMap = new HashMap<>();
            if (CollUtil.isNotEmpty(activityList)) {
                for (Activity activity : activityList) {
                    // Each copied activity gets a fresh dash-less UUID code from hutool and a
                    // cleared objectId. codeMap records old to new codes so the flow nodes can be
                    // rewired below.
                    String newCode = IdUtil.fastSimpleUUID();
                    codeMap.put(activity.getCode(), newCode);
                    activity.setCode(newCode);
                    activity.setObjectId(null);
                    if (StrUtil.isNotBlank(relationApplication)) {
                        activity.setApplication(relationApplication);
                    }

                }
                //将newActivity 重新保存数据
                if (!CollectionUtils.isEmpty(activityList)) {
                    activityList.forEach(item ->{
                        Activity dbActivity = activityMongoDao.save(item);
                        CommitLocal.add(new CommitWrapper(dbActivity, dbActivity.getApplication(), "activity", DBType.MONGO, ActionType.CREATE));
                        RecordCommitLocal.add(new OperationRecordWrapper(dbActivity.getApplication(), "activity", JSON.parseObject(JSON.toJSONString(dbActivity)), "create"));
                    });
                }
            }

            // The new flow code is newTaskCode + "_flow", e.g. T2 gives T2_flow. Each activity
            // node gets the mapped activity code and the id "activity_" + that code.
            String newFlowCode = newTaskCode + "_flow";
            flow.setCode(newFlowCode);
            flow.setObjectId(null);
            if (StrUtil.isNotBlank(relationApplication)) {
                flow.setApplication(relationApplication);
            }
            for (FlowNode node : nodes) {
                if (!"activity".equals(node.getType())) {
                    continue;
                }

                // codeMap为旧activity code到新code的映射
                String newActivityCode = codeMap.get(node.getActivityCode());
                node.setActivityCode(newActivityCode);
                node.setId("activity_" + newActivityCode);
            }
            flow.setNodes(nodes);
            if (StrUtil.isNotBlank(relationApplication)) {
                flow.setApplication(relationApplication);
            }
            // The task must point at the new flow before it is saved below.
            task.setFlowCode(newFlowCode);
            FlowGraph dbflow = flowGraphMongoDao.save(flow);
            CommitLocal.add(new CommitWrapper(dbflow, dbflow.getApplication(), "flowGraph", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(dbflow.getApplication(), "flowGraph", JSON.parseObject(JSON.toJSONString(dbflow)), "create"));
        }
        // The loaded source object becomes the copy: it gets the new name and code, a page code
        // equal to the new code, a cleared objectId, the optional new application, and the
        // relation group code, which may be null.
        task.setName(newTaskName);
        task.setCode(newTaskCode);
        task.setPageCode(newTaskCode);
        task.setObjectId(null);
        // Captured before reassignment, because the application relation is looked up under the
        // source application.
        String sourceApplication = task.getApplication();
        if (StrUtil.isNotBlank(relationApplication)) {
            task.setApplication(relationApplication);
        }
        task.setGroupCode(relationGroupCode);
        Task dbTask = taskMongoDao.save(task);
        componentPublisher.componentPublish(task.getApplication(), task.getCode(), task.getName(), "Task", "create");
        CommitLocal.add(new CommitWrapper(dbTask, dbTask.getApplication(), "task", DBType.MONGO, ActionType.CREATE));
        RecordCommitLocal.add(new OperationRecordWrapper(dbTask.getApplication(), "task", JSON.parseObject(JSON.toJSONString(dbTask)), "create"));

        // The relation is looked up with type "activity" in the source application. If found, it
        // is re-pointed at the copy; otherwise a new one is built. The target application must
        // exist, because its name is read.
        ApplicationRelation ar = applicationRelationMongoDao.findOne(QueryUtils.findByAppCodeAndCodeAndType(sourceApplication, code, "activity"));
        Application application = applicationMongoDao.selectByCode(task.getApplication());
        if (ar != null) {
            ar.setObjectId(null);
            ar.setCode(newTaskCode);
            ar.setName(newTaskName);
            ar.setAppCode(task.getApplication());
            ar.setAppName(application.getName());
            applicationRelationMongoDao.save(ar);
        } else {
            ar = ApplicationRelation.builder().code(newTaskCode).name(newTaskName).appCode(task.getApplication()).appName(application.getName()).type("activity").build();
            applicationRelationMongoDao.save(ar);
        }

        // Rules and tags are copied from code to newTaskCode under relationApplication. That value
        // may be blank when the copy stays in the source application.
        ruleService.copy(relationApplication,code,DomainTypeEnum.TASK.getType(),newTaskCode,"SYSTEM");
        tagService.copy(relationApplication,code,DomainTypeEnum.TASK.getType(),newTaskCode, newTaskName);
    }

    @Override
    public List<Task> getTasksByProjectDataState(String projectCode) {
        // The project must exist with a mainLineTasks list. Codes without a stored task are
        // skipped; the order of the others is kept.
        Project project = projectMongoDao.findOne(QueryUtils.findByCode(projectCode));
        List<String> taskCodeList = project.getMainLineTasks();
        List<Task> taskList = new ArrayList<>();
        taskCodeList.forEach(code -> {
            Task task = taskMongoDao.findOne(QueryUtils.findByCode(code));
            if (task != null) {
                taskList.add(task);
            }
        });
        return taskList;
    }

    private GraphVo getGraphVo(String application, String groupCode) {
        List<Task> taskList = taskMongoDao.find(QueryUtils.findByApplication(application));
        ProjectTaskGraphDto projectTaskGraphDto = new ProjectTaskGraphDto();

        //查询引用资产部分，
        AssetTaskCategoryDto refDTDAllAsset = assetCenter.getRefDTDAllAsset(application, CurThreadInfoUtils.getAdpVersion(), CurThreadInfoUtils.getBranchKey());
        // Tasks referenced from assets (effective and draft), for the current thread's version and
        // branch, are added to the local ones. Their codes are also passed separately so the graph
        // can tell referenced tasks apart.
        List<Task> draftTask = refDTDAllAsset.getDraftTask();
        List<Task> effectTask = refDTDAllAsset.getEffectTask();
        List<String> effectTaskCode = effectTask.stream().filter(Objects::nonNull).map(Task::getCode).filter(Objects::nonNull).collect(Collectors.toList());
        List<String> draftTaskCode = draftTask.stream().filter(Objects::nonNull).map(Task::getCode).filter(Objects::nonNull).collect(Collectors.toList());
        taskList.addAll(effectTask);
        taskList.addAll(draftTask);

        List<String> taskCodes = taskList.stream().filter(Objects::nonNull).map(Task::getCode).filter(Objects::nonNull).collect(Collectors.toList());
        projectTaskGraphDto.setTaskCodes(taskCodes);
        projectTaskGraphDto.setApplication(application);
        // groupCode narrows the graph only for applications where appIsComeFromBc is false.
        if(!assetService.appIsComeFromBc(application)) {
            projectTaskGraphDto.setGroupCode(groupCode);
        }
        projectTaskGraphDto.setEffectRefTaskCodes(effectTaskCode);
        projectTaskGraphDto.setDraftRefTaskCodes(draftTaskCode);
        return projectService.getProjectGraph(projectTaskGraphDto);
    }

    private List<Long> getIdStrand2(GraphVo projectGraph, String startStateCode, String endStateCode) {

        List<GraphRelationShipVo> relationships = projectGraph.getRelationships();
        List<GraphNodeVo> nodes = projectGraph.getNodes();

        // Sorts the graph's node list by id, in place, before the lookups.
        nodes.sort(Comparator.comparing(GraphNodeVo::getId));
        // Start and end are DataState nodes whose code property equals the given codes. Either one
        // missing yields an empty list and an error log.
        GraphNodeVo startNode = nodes.stream().filter(node -> CollUtil.toList(node.getLabels()).contains("DataState") && node.getProperties().get("code").equals(startStateCode))
                .findAny().orElse(null);
        if (startNode == null) {
            log.error("找不到与开始状态关联的任务,startStateCode:{}", startStateCode);
            return new ArrayList<>();
        }
        long startId = startNode.getId();

        GraphNodeVo endNode = nodes.stream().filter(node -> CollUtil.toList(node.getLabels()).contains("DataState") && node.getProperties().get("code").equals(endStateCode))
                .findAny().orElse(null);
        if (endNode == null) {
            log.error("找不到与结束状态关联的任务,endStateCode:{}", endStateCode);
            return new ArrayList<>();
        }
        long endId = endNode.getId();

        Graph graph = buildGraph(nodes, relationships);
        // Graph works on string ids, so the result is parsed back to Long. An empty or null result
        // gives an empty list.
        List<String> result = graph.queryNodes(String.valueOf(startId), String.valueOf(endId));

        if (org.apache.commons.collections4.CollectionUtils.isEmpty(result)) return Collections.EMPTY_LIST;

        return result.stream().map(str -> Long.parseLong(str)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    //构建graph 图对象
    private Graph buildGraph(List<GraphNodeVo> graphNodeVoList, List<GraphRelationShipVo> relationShipVoList) {

        // Turns graph view nodes and relationships into Node and Link objects keyed by the string
        // form of their numeric ids. Links keep the start-to-end direction.
        List<Node> nodes = new ArrayList<>();

        for (GraphNodeVo nodeVo : graphNodeVoList) {

            Node node = new Node(String.valueOf(nodeVo.getId()));
            nodes.add(node);
        }

        List<Link> links = new ArrayList<>();
        for (GraphRelationShipVo relationShipVo : relationShipVoList) {
            Link link = new Link(String.valueOf(relationShipVo.getStartNode()), String.valueOf(relationShipVo.getEndNode()));
            links.add(link);
        }

        Graph graph = new Graph(nodes, links);
        return graph;
    }

    /**
     * 从projectGraph中获取开始状态到结束状态的id线段，并过滤掉互为子集的线段
     *
     * @param projectGraph
     * @param startStateCode
     * @param endStateCode
     * @return
     */


    private List<List<Long>> getIdStrand(GraphVo projectGraph, String startStateCode, String endStateCode) {
        List<GraphRelationShipVo> relationships = projectGraph.getRelationships();
        List<GraphNodeVo> nodes = projectGraph.getNodes();
        // 获取startstate结点的id
        GraphNodeVo startNode = nodes.stream().filter(node -> CollUtil.toList(node.getLabels()).contains("DataState") && node.getProperties().get("code").equals(startStateCode))
                .findAny().orElse(null);
        if (startNode == null) {
            log.error("找不到与开始状态关联的任务,startStateCode:{}", startStateCode);
            return new ArrayList<>();
        }
        long startId = startNode.getId();
        // 获取endState结点的id
        GraphNodeVo endNode = nodes.stream().filter(node -> CollUtil.toList(node.getLabels()).contains("DataState") && node.getProperties().get("code").equals(endStateCode))
                .findAny().orElse(null);
        if (endNode == null) {
            log.error("找不到与结束状态关联的任务,endStateCode:{}", endStateCode);
            return new ArrayList<>();
        }

        //首先要找到全部子线段
        List<LinkedList<Long>> list = new ArrayList<>();
        // list holds every path grown from the start node. It begins with the single-node path
        // [start]. Example with edges 1→2, 2→3, 2→4 and start 1: after the call below, it holds
        // [1], [1,2], [1,2,3] and [1,2,4].
        LinkedList<Long> idStrand = new LinkedList<>();
        idStrand.add(startId);
        list.add(idStrand);

        // Fills list with every path reachable from the start node, in the order the recursion
        // extends them.
        getIdStrand(list, relationships, startId);
        // 过滤出start - end 的线段
        List<Long> idStrandResult = list.stream().filter(ids -> ids.get(0).equals(startId) && ids.get(ids.size() - 1).equals(endNode.getId()))
                .findAny().orElse(null);
        // One path running from the start to the end node is taken first; with end 3 in the
        // example, that is [1,2,3]. When no path reaches the end node, the result starts empty and
        // the loop below still adds the other maximal paths.
        List<List<Long>> result = new ArrayList<>();
        if (CollUtil.isNotEmpty(idStrandResult)) {
            result.add(idStrandResult);
            // 移除拿到的线段
            list.remove(idStrandResult);
            // The chosen path's prefixes are removed so they do not come back as separate chains.
            // In the example [1,2] and [1] go, leaving only [1,2,4].
            assert idStrandResult != null;
            // 再移除线段的前缀子线段
            for (int i = idStrandResult.size() - 1; i > 0; i--) {
                list.remove(idStrandResult.subList(0, i));
            }
        }
        //过滤掉list中子集

        for (int i = 0; i < list.size(); i++) {
            // A path is kept unless a later path contains all its ids. containsAll ignores order.
            // Only later entries are checked, so of two paths with the same id set, the later
            // survives. The example returns [[1,2,3],[1,2,4]].
            LinkedList<Long> ids = list.get(i);
            Boolean flag = false;
            for (int j = i + 1; j < list.size(); j++) {
                LinkedList<Long> longs = list.get(j);
                if (longs.containsAll(ids)) {
                    flag = true;
                    break;
                }
            }
            // 过滤掉子集
            if (!flag) {
                result.add(ids);
            }
        }


        return result;
    }

    /**
     * 获取所有的线段：
     *
     * @param list
     * @param relationships
     * @param startId
     */
    private void getIdStrand(List<LinkedList<Long>> list, List<GraphRelationShipVo> relationships, Long startId) {
        // 获取当前结点作为起点 的所有关系
        List<GraphRelationShipVo> collect = relationships.stream().filter(relationship -> relationship.getStartNode() == startId.longValue()).collect(Collectors.toList());
        // 遍历关系结点
        for (GraphRelationShipVo graphRelationShipVo : collect) {
            // For each edge out of startId, every path that currently ends at that node is
            // extended by the edge's end node, and the recursion continues from there.
            long endNode = graphRelationShipVo.getEndNode();
            long startNode = graphRelationShipVo.getStartNode();
            // 找出所有以startNode为最后一个结点的线段

            List<LinkedList<Long>> lists = list.stream().filter(item -> item.getLast().equals(startNode)).collect(Collectors.toList());
            for (LinkedList<Long> idStrand : lists) {
                // Extension works on a copy, so the shorter path stays in list too. That is why
                // prefixes exist and the caller has to remove them.
                LinkedList<Long> idStrandCopy = new LinkedList<>();
                idStrandCopy.addAll(idStrand);
                idStrandCopy.add(endNode);
                // 避免环状图导致死循环
                Boolean loop = idStrand != null && (idStrand.contains(endNode) || list.contains(idStrandCopy));
                // A path is not extended into a node it already contains, and a path equal to one
                // already in list is not added again. This keeps cycles from recursing forever and
                // stops duplicates when a node is reached by a second route.
                if (!loop) {
                    list.add(idStrandCopy);
                    // Recursion depth grows with path length, one level per added node.
                    getIdStrand(list, relationships, endNode);
                }
            }
        }
    }

    /**
     * 返回树形结构的数据
     *
     * @param taskTree
     * @return
     */
    private List<TreeDto> getProjectTree(TaskTree taskTree, String appCode) {
        List<TreeDto> result = new ArrayList<>();
        // 再查询所有的项目
        List<Project> projectCodes = projectMongoDao.find(QueryUtils.findByApplicationAndExecuteType(appCode, ProjectExecuteTypeEnum.USER.getCode()));
        // Projects whose executeType is the USER code become roots. Each main-line task is added
        // only if its executeType is "manual" or its pattern is non-null.
        projectCodes.forEach(project -> {
            result.add(getTaskRootTreeDto(project, TreeNodeTypeEnum.PROJECT.getCode()));
            List<String> taskCodes = project.getMainLineTasks();
            if (CollectionUtils.isEmpty(taskCodes)) {
                return;
            }
            taskCodes.forEach(taskCode -> {
                Criteria criteria = new Criteria();
                // executeType 为 manual 或 pattern 不为空
                criteria.orOperator(Criteria.where("executeType").is("manual"),
                        Criteria.where("pattern").ne(null));
                Query query = new Query(criteria);
                query.addCriteria(Criteria.where("code").is(taskCode));
                Task task = taskMongoDao.findOne(query);
                if (task != null) {
                    PageView pageView = pageViewMongoDao.findOne(QueryUtils.findByCode(task.getPageCode()));
                    TreeDto treeDto = getTaskChildTreeDto(task, project.getCode(), TreeNodeTypeEnum.TASK.getCode());
                    // secondName carries the name of the task's page view when one exists.
                    if (pageView != null) {
                        treeDto.setSecondName(pageView.getName());
                    }
                    result.add(treeDto);
                    // The callback's nodes for this task code are added right after the task node.
                    result.addAll(taskTree.addTaskChild(taskCode));
                }
            });

        });
        // distinct drops equal TreeDto entries, e.g. a task code listed twice in one project's
        // mainLineTasks.
        return TreeUtils.generateTrees(result.stream().distinct().collect(Collectors.toList()));
    }

    /**
     * Callback returning extra tree nodes to hang under a task, given its code. getTasks supplies
     * none; the Activity rule tree supplies that task's rules.
     */
    interface TaskTree {
        List<TreeDto> addTaskChild(String taskCode);
    }


    private List<TreeDto> getRuleTree(List<Rule> rules, String application, String domain) {
        UserHelper.getCurrentUser();
        List<TreeDto> result = new ArrayList<>();
        List<Neo4jActivity> activityList = null;
        //如果是Statement domain 通过Statement 和mobi-statement进行查询
		if("STATEMENT".equals(domain)){
			// STATEMENT also pulls MOBI-STATEMENT activities. Other domains query only their own
			// pattern.
			activityList= neo4jActivityService.findByApplicationAndPattern(application, ListUtil.toList("STATEMENT","MOBI-STATEMENT"));
		}else {
            activityList= neo4jActivityService.findByApplicationAndPattern(application, ListUtil.toList(domain));
        }
        //根据domain去查询api数据
        for (Neo4jActivity activity : activityList) {
            // Each activity becomes a root of type DATA_ENTRY, whatever the domain.
            TreeDto childTreeDto = TreeDto.builder().id(activity.getCode()).code(activity.getCode()).name(activity.getName())
                    .root(true).parentId(null).type(TreeNodeTypeEnum.DATA_ENTRY.getCode()).build();
            result.add(childTreeDto);
        }
        for (Rule rule : rules) {
            String domainId = rule.getDomainId();
            // Rules hang under the root whose id equals their domainId.
            TreeDto childTreeDto = TreeDto.builder().id(rule.getKey()).code(rule.getKey()).name(rule.getName())
                    .root(false).parentId(domainId).type(TreeNodeTypeEnum.RULE.getCode()).build();
            result.add(childTreeDto);
        }
        return TreeUtils.generateTrees(result);

    }

    private List<TreeDto> getApplications(TaskTree taskTree) {
        // Builds an application → project → task tree over every application from the primary
        // decorator. It takes all projects of each application with no executeType filter, every
        // stored main-line task, and the callback's children.
        List<TreeDto> result = new ArrayList<>();


        // 从全局库，任务表中获取所有的应用
        List<Application> applications = mongoPrimaryRepositoryDecorator.findAll(Application.class);
        applications.forEach(application -> {
            result.add(getTaskRootTreeDto(application, TreeNodeTypeEnum.APPLICATION.getCode()));
            // 再查询所有的项目
            List<Project> projectCodes = projectMongoDao.find(QueryUtils.findByApplication(application.getCode()));
            if (projectCodes == null) {
                return;
            }
            projectCodes.forEach(project -> {
                result.add(getTaskChildTreeDto(project, application.getCode(), TreeNodeTypeEnum.PROJECT.getCode()));
                List<String> taskCodes = project.getMainLineTasks();
                if (taskCodes == null) {
                    return;
                }
                taskCodes.forEach(taskCode -> {

                    Task task = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
                    if (task != null) {
                        PageView pageView = pageViewMongoDao.findOne(QueryUtils.findByCode(task.getPageCode()));
                        TreeDto treeDto = getTaskChildTreeDto(task, project.getCode(), TreeNodeTypeEnum.TASK.getCode());
                        if (pageView != null) {
                            treeDto.setSecondName(pageView.getName());
                        }
                        result.add(treeDto);
                        result.addAll(taskTree.addTaskChild(taskCode));
                    }
                });

            });
        });
        return TreeUtils.generateTrees(result);
    }

    private TreeDto getTaskRootTreeDto(Object obj, String type) {
        return getTaskTreeDto(obj, true, null, type);
    }

    private TreeDto getTaskChildTreeDto(Object obj, String parentId, String type) {
        return getTaskTreeDto(obj, false, parentId, type);
    }


    private TreeDto getTaskTreeDto(Object obj, Boolean isRoot, String parentId, String type) {
        try {
            // Reads code and name reflectively so that Project, Application and Task share one
            // builder. getDeclaredMethod finds only methods declared on the runtime class itself,
            // not inherited ones. On a reflection failure the error is logged and null is
            // returned, and callers add that null to their list as is.
            Class classType = (obj).getClass();
            Method getCodeMethod = classType.getDeclaredMethod("getCode");
            Method getNameMethod = classType.getDeclaredMethod("getName");
            String code = (String) getCodeMethod.invoke(obj);
            String name = (String) getNameMethod.invoke(obj);
            return TreeDto.builder().id(code).code(code).name(name)
                    .root(isRoot).parentId(parentId).type(type)
                    .build();
        } catch (IllegalAccessException e) {
            log.error(e.toString());
        } catch (InvocationTargetException e) {
            log.error(e.toString());
        } catch (NoSuchMethodException e) {
            log.error(e.toString());
        }
        return null;
    }


    public void generateEndKey(Task task){
        String format = "end_";
        // At most nine digits: the time-based keys of generateEndKeyByTime do not fit an int.
        Pattern pattern = Pattern.compile(format + "\\d{1,9}");
        // The first pass finds the largest number among keys of the form end_ plus digits. The
        // second pass renames every key longer than 12 characters to end_ plus the next number,
        // counting up across all state maps. Example: keys end_3, end_7 and a 20-character key
        // give a maximum of 7, so the long key becomes end_8.
        List<StateMap> stateMaps = task.getStateMaps();
        int curInt = 0;
        for (StateMap sm : stateMaps) {
            Set<String> keySet = sm.getOutput().keySet();
            for (String ks : keySet) {
                Matcher matcher = pattern.matcher(ks);
                if (matcher.matches()) {
                    // For a matching key, indexOf(format) is 0, so the digits start at index 4.
                    int value = Integer.valueOf(ks.substring(ks.indexOf(format)+4, ks.length()));
                    if (value > curInt) {
                        curInt = value;
                    }
                }
            }
        }
        curInt++;
        for (StateMap sm : stateMaps) {
            Map<String, String> output = sm.getOutput();
            Map<String, String> newOutput = new HashMap<>();
            for (Map.Entry<String, String> entry : output.entrySet()) {
                // Keys of 12 characters or fewer are kept. A 13-character key such as
                // end_123456789 matches the pattern yet is still renamed. Which long key gets
                // which number follows HashMap iteration order.
                if (entry.getKey().length() > 12) {
                    String newKey = format + curInt;
                    newOutput.put(newKey, entry.getValue());
                    curInt++;
                }else{
                    newOutput.put(entry.getKey(), entry.getValue());
                }
            }
            sm.setOutput(newOutput);
        }
    }

    /**
     * 为空的输出key生成end_+当前时间的key，并去掉key和value都为空的输出
     */
    public void generateEndKeyByTime(Task task){
        // The prefix is fixed once per call, end_ plus the current milliseconds, and the counter
        // is appended directly. Two blank keys in one call therefore become prefix+"0" and
        // prefix+"1".
        String format = "end_" + System.currentTimeMillis();
        List<StateMap> stateMaps = task.getStateMaps();
        int curInt = 0;
        if (CollectionUtils.isEmpty(stateMaps)) {
            return;
        }
        // Only the first state map's output is read. The cleaned map then becomes the output of
        // every state map, all sharing that one map instance.
        StateMap stateMap = stateMaps.get(0);
        Map<String, String> output = stateMap.getOutput();
        Map<String, String> outputNew = new HashMap<>();
        for (Map.Entry<String, String> entry : output.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey()) && StringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (StringUtils.isEmpty(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
                String key = format + curInt;
                outputNew.put(key, entry.getValue());
                curInt ++;
            }
            // An entry with a key but an empty value matches none of the three branches and is
            // dropped too.
            if (!StringUtils.isEmpty(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
                outputNew.put(entry.getKey(), entry.getValue());
            }
        }

        stateMaps.forEach(sm -> sm.setOutput(outputNew));
        task.setStateMaps(stateMaps);
    }

    @Override
    public List<EndStateDto> getEndState(String taskCode) {
        List<EndStateDto> result = new ArrayList<>();

        Task task = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
        if (task == null) {
            throw new BusinessException("Task data error!");
        }

        List<StateMap> stateMaps = task.getStateMaps();
        // Every entry of every non-null output map becomes one EndStateDto. An output value with
        // no DataState aborts the whole call with BusinessException. The task must exist and have
        // state maps.
        for (StateMap stateMap : stateMaps) {
            Map<String, String> output = stateMap.getOutput();
            if (output != null) {
                for (Map.Entry<String, String> entry : output.entrySet()) {
                    EndStateDto es = new EndStateDto();
                    es.setEndKey(entry.getKey());
                    es.setEndStateCode(entry.getValue());

                    DataState ds = dataService.findDataStateByCode(entry.getValue());
                    if (ds == null) {
                        throw new BusinessException("Failed to obtain the end status:" + entry.getValue() + " in the task");
                    }
                    es.setEndStateName(ds.getName());
                    result.add(es);
                }
            }
        }

        return result;
    }

    /**
     * 查询任务的输出状态
     *
     * @param taskCode
     * @return
     */
    @Override
    public Set<OutputState> queryOutputStates(String taskCode) {
        //返回结果集 (key->DataState)
        Set<OutputState> result = new HashSet<>();
        // The task must exist. Its state maps may be null or empty, in which case the result is
        // empty.
        Task task = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
        //获取输出状态集
        List<StateMap> stateMaps = task.getStateMaps();
        if (CollUtil.isNotEmpty(stateMaps)) {
            for (StateMap stateMap : stateMaps) {
                Map<String, String> output = stateMap.getOutput();
                if (CollectionUtils.isEmpty(output)) {
                    continue;
                }
                output.forEach((key, code) -> {
                    // 获取数据状态
                    DataState dataState = dataStateMongoDao.findOne(new Query(Criteria.where("code").is(code)));
                    String application = task.getApplication();
                    // 若不是当前应用下面的数据状态，则证明引用的数据，应从当前上下文获取引用查询对象
                    if (!Objects.nonNull(dataState) && assetService.appIsComeFromBc(application)) {
                        // Fallback for states not found locally, only for applications where
                        // appIsComeFromBc is true. It looks in the referenced effective assets
                        // first, then in the draft ones. Collectors.toMap throws
                        // IllegalStateException if one DTO's state list repeats a code.
                        Map<String, DataState> effectStateMap = new HashMap<>();
                        Map<String, DataState> draftStateMap = new HashMap<>();
                        AssetTaskCategoryDto refDTDAllAsset = assetCenter.getRefDTDAllAsset(application, CurThreadInfoUtils.getAdpVersion(), CurThreadInfoUtils.getBranchKey());
                        if (!Objects.isNull(refDTDAllAsset)) {
                            List<DataDescriptionAndStateDto> effectDataDescriptionAndStateDto = refDTDAllAsset.getEffectDataDescriptionAndStateDto();
                            List<DataDescriptionAndStateDto> draftDataDescriptionAndStateDto = refDTDAllAsset.getDraftDataDescriptionAndStateDto();
                            if (!CollectionUtils.isEmpty(effectDataDescriptionAndStateDto)) {
                                for (DataDescriptionAndStateDto dataDescriptionAndStateDto : effectDataDescriptionAndStateDto) {
                                    List<DataState> dataStates = dataDescriptionAndStateDto.getDataStates();
                                    if (!CollectionUtils.isEmpty(dataStates)) {
                                        effectStateMap.putAll(dataStates.stream().collect(Collectors.toMap(DataState::getCode, Function.identity())));
                                    }
                                }
                            }
                            if (effectStateMap.containsKey(code)) {
                                dataState = effectStateMap.get(code);
                            } else {
                                if (!CollectionUtils.isEmpty(draftDataDescriptionAndStateDto)) {
                                    for (DataDescriptionAndStateDto dataDescriptionAndStateDto : draftDataDescriptionAndStateDto) {
                                        List<DataState> dataStates = dataDescriptionAndStateDto.getDataStates();
                                        if (!CollectionUtils.isEmpty(dataStates)) {
                                            draftStateMap.putAll(dataStates.stream().collect(Collectors.toMap(DataState::getCode, Function.identity())));
                                        }
                                    }
                                }
                                if (draftStateMap.containsKey(code)) {
                                    dataState = draftStateMap.get(code);
                                }
                            }
                        }
                    }
                    // A code found nowhere aborts the whole call with BusinessException.
                    if (!Objects.nonNull(dataState)) {
                        log.error("未查询到对应的数据状态，code is:{}", code);
                        throw new BusinessException("未查询到对应的数据状态:" + code);
                    }
                    // The result is a HashSet, so entries that are equal by OutputState.equals
                    // collapse into one.
                    OutputState outputState = new OutputState().setKey(key).setName(dataState.getName()).setCode(dataState.getCode());
                    result.add(outputState);
                });
            }
        }
        return result;
    }

    @Override
    public Object setPageModel(JSONObject jsonObject) {
        String code = jsonObject.getString("code");
        String type = jsonObject.getString("type");
        String _pageModel = jsonObject.getString("_pageModel");
        // code, type and _pageModel are all required. type chooses which document gets the new
        // _pageModel.
        if (StringUtils.isEmpty(code) || StringUtils.isEmpty(type) || StringUtils.isEmpty(_pageModel)) {
            throw new BusinessException("param cannot empty");
        }
        Query byCode = QueryUtils.findByCode(code);
        Object o = null;
        switch (type) {
            case "task":
                Task task = taskMongoDao.findOne(byCode);
                if (task == null) {
                    throw new BusinessException("task not exist");
                }
                task.set_pageModel(_pageModel);

                Map<String, Object> extendFields = new HashMap<>();
                PageView pageView = pageViewMongoDao.findOne(byCode);
                // For a task, its project, if manualAble, gets the same page model. The task's
                // extendFields are then rebuilt from project, page view and task fields before the
                // task is saved.
                if(!StringUtils.isEmpty(task.getProjectCode())) {
                    Query byProjectCode = QueryUtils.findByCode(task.getProjectCode());
                    Project project = projectMongoDao.findOne(byProjectCode);
                    if( project!=null && project.getManualAble()!= null && project.getManualAble()) {
                        extendFields.put("projectCode", project.getCode());
                        extendFields.put("description",project.getDescription());
                        extendFields.put("descriptionLang",(Optional.ofNullable(project.getLang()).orElse(new HashMap<>())).get("description"));
                        project.set_pageModel(_pageModel);
                        projectMongoDao.save(project);
                    }
                }
                if (pageView != null) {
                    extendFields.put("pageType", pageView.getPageType());
                }

                extendFields.put("executeType", task.getExecuteType());
                extendFields.put("type",task.getType() );
                extendFields.put("tenantId",task.getTenantId() );
                extendFields.put("pattern", task.getPattern());
                extendFields.put("category", task.getCategory());
                extendFields.put("hasActivityConfig", true);
                task.setExtendFields(extendFields);
                taskMongoDao.save(task);
                o = task;
                break;
            case "project":
                Project project = projectMongoDao.findOne(byCode);
                if (project == null) {
                    throw new BusinessException("project not exist");
                }
                project.set_pageModel(_pageModel);
                projectMongoDao.save(project);

                //处理code为start_+project.code的任务
                String taskCode = "start_"+code;
                // A project's page model change also updates the task with code "start_" + project
                // code when it exists, e.g. project P1 updates task start_P1.
                Task startTask = taskMongoDao.findOne(QueryUtils.findByCode(taskCode));
                if(startTask!=null) {
                    startTask.set_pageModel(_pageModel);
                    taskMongoDao.save(startTask);
                }

                o = project;
                break;
            case "report":
                // Reports are Neo4jActivity documents read through the multi-version decorator and
                // written back with neo4jActivityService.upsert.
                Neo4jActivity report = mongoUserRepositoryDecorator.findOne(byCode, Neo4jActivity.class);
                if (report == null) {
                    throw new BusinessException("report not exist");
                }
                report.set_pageModel(_pageModel);
                neo4jActivityService.upsert(report);
                o = report;
                break;
            default:
                throw new BusinessException("Incorrect type");
        }

        return o;
    }

    @OperationRecordCommit
    @Override
    public Task copyTask(CaseCopyReqDto caseCopyReqDto) {
        Task oldTask = taskMongoDao.findOne(QueryUtils.findByCode(caseCopyReqDto.getTaskCode()));
        Assert.notNull(oldTask, caseCopyReqDto.getTaskCode() + " 未查询到任务");
        //获得个案应用的的全局唯一id
        String newTaskCode = buildGeneratorCodeUtil.individualCase(oldTask.getApplication(), "TK");
        // The code generated for the source application with prefix argument "TK" replaces any
        // newTaskCode in the request. The check below rejects a generated code already in use.
        caseCopyReqDto.setNewTaskCode(newTaskCode);
        Task existNewTask = taskMongoDao.findOne(QueryUtils.findByCode(caseCopyReqDto.getNewTaskCode()));
        Assert.isNull(existNewTask, caseCopyReqDto.getNewTaskCode() + " 已经存在任务");
        //翻译task的名称
        translateService.translateCopyName(caseCopyReqDto, caseCopyReqDto.getNewTaskName());

        //复制任务控件
        Task newTask = new Task();
        // translateCopyName gets the request before formatNew takes the same request object. All
        // properties are copied from the old task first, and formatNew then applies the request to
        // the copy.
        BeanUtils.copyProperties(oldTask, newTask);
        newTask.formatNew(caseCopyReqDto);
        // The new task is saved before its extend fields, flow graph, conversion activities and
        // page view are copied. Each copy step receives both the old and the new task.
        taskMongoDao.save(newTask);

        //发布组件
        componentPublisher.componentPublish(newTask.getApplication(), newTask.getCode(), newTask.getName(), "Task", "create");
        RecordCommitLocal.add(new OperationRecordWrapper(newTask.getApplication(), "task", JSON.parseObject(JSON.toJSONString(newTask)), "create"));
        //复制扩展字段
        extendFieldService.copyExtendFields(oldTask.getCode(), SceneCodeEnum.DATAMAPTASK.getValue(),caseCopyReqDto.getNewTaskCode());
        //复制画布
        if (!StringUtils.isEmpty(oldTask.getFlowCode())) {
            // The flow graph and conversion activities are copied only when the old task has a
            // flow code. The page view is copied only when it has a page code.
            activityService.copyFlowGraph(oldTask, newTask);
        }
         //复制活动
        if (!StringUtils.isEmpty(oldTask.getFlowCode())) {
            activityService.copyDataConversionActivity(oldTask, newTask);
        }
        //复制页面设计
        if (!StringUtils.isEmpty(oldTask.getPageCode())) {
            pageViewDesignServiceV2.copyPageView(oldTask, newTask);
        }
        return newTask;
    }

    @Override
    public void updateTenantId(String projectCode, String taskCode, String oldTenantId, String newTenantId) {
        Task task = null;
        // When both codes are given, the taskCode lookup wins because it runs last. The
        // projectCode lookup picks one task with that projectCode.
        if (!StringUtils.isEmpty(projectCode)) {
            Query taskQuery = new Query(Criteria.where("projectCode").is(projectCode));
            task = taskMongoDao.findOne(taskQuery);
        }
        if (!StringUtils.isEmpty(taskCode)) {
            Query taskQuery = new Query(Criteria.where("code").is(taskCode));
            task = taskMongoDao.findOne(taskQuery);
        }
        // A missing task makes this a no-op. Otherwise the task, its activities (old to new
        // tenant) and its page view all get the new tenant id.
        if (task != null) {
            task.setTenantId(newTenantId);
            taskMongoDao.save(task);
            activityService.updateTenantId(task.getCode(), oldTenantId, task.getTenantId());
            pageViewService.updateTenantId(task.getPageCode(), task.getApplication(), task.getTenantId());
        }
    }

    @Override
    public List<List<String>> getTaskChain(String application, String startState, String endState) {
        // 根据 application 查找所有任务的上下游状态
        List<Task> taskList = taskMongoDao.find(new Query(Criteria.where("application").is(application)));
        List<TaskFinder.Node> nodes = new ArrayList<>();
        // Each task adds one node per (input, output value) pair. A task T with input S1 and
        // outputs {k1:S2, k2:S3} gives (T,S1,S2) and (T,S1,S3). Tasks without state maps are
        // skipped.
        for (Task task : taskList) {
            List<StateMap> stateMaps = task.getStateMaps();
            if (CollectionUtils.isEmpty(stateMaps)) {
                continue;
            }
            for (StateMap stateMap : stateMaps) {
                String input = stateMap.getInput();
                Map<String, String> output = stateMap.getOutput();
                Collection<String> values = output.values();
                for (String value : values) {
                    // 添加入边状态 追加出边状态
                    nodes.add(new TaskFinder.Node(task.getCode(), input, value));
                }
            }
        }
        // 找到 start 到 end 之间 task 的所有链路
        TaskFinder taskFinder = new TaskFinder();

        // TaskFinder receives these edges and returns the chains of task ids between startState
        // and endState.
        List<List<String>> taskIds = taskFinder.findTaskIds(startState, endState, nodes);
        return taskIds;
    }

    @Override
    public List<Task> getTaskList(List<String> codeList) {

        // Returns the stored tasks whose code is in codeList. Unknown codes are simply absent, and
        // order follows the query, not the list.
        return taskMongoDao.find(new Query(Criteria.where("code").in(codeList)));
    }

    @Override
    public Task getTask(String taskCode) {
        return taskMongoDao.selectByCode(taskCode);
    }

    @Override
    public  List<TaskVo> getTaskList(String application,String groupCode){
        if (Objects.isNull(groupCode) || StringUtils.isEmpty(groupCode)) {
            groupCode = dataService.getDataGroupByApplication(application);
        }
        List<TaskVo> allTaskVo = new ArrayList<>();
        //用来存有数据状态的任务code
        List<String> hasDataStateTaskCode = new ArrayList<>();
        List<Task> allTask = taskMongoDao.find(QueryUtils.findByApplicationAndGroupCode(application,groupCode));
        //获取引用资产下的task
        AssetTaskCategoryDto refDTDAllAsset = assetCenter.getRefDTDAllAsset(application, CurThreadInfoUtils.getAdpVersion(), CurThreadInfoUtils.getBranchKey());
        // Referenced effective and draft tasks are added first, flagged bcReference. Null entries
        // are skipped.
        List<Task> draftTask = refDTDAllAsset.getDraftTask();
        List<Task> effectTask  = refDTDAllAsset.getEffectTask();
        //将引用的task加入到集合
        List<Task> refTaskList = new ArrayList<>();
        refTaskList.addAll(effectTask);
        refTaskList.addAll(draftTask);
        if(CollUtil.isNotEmpty(refTaskList)){
            for(Task refTask:refTaskList){
                if(refTask!=null) {
                    TaskVo temp = new TaskVo();
                    BeanUtils.copyProperties(refTask, temp);
                    temp.setBcReference(Boolean.TRUE);
                    allTaskVo.add(temp);
                }
            }
        }
        List<Project> projects = projectMongoDao.find(QueryUtils.findByApplication(application));
        allTask.forEach(task->{
            List<StateMap> stateMaps = task.getStateMaps();
            TaskVo temp = new TaskVo();
            BeanUtils.copyProperties(task, temp);
            if (!CollectionUtils.isEmpty(stateMaps)) {
                hasDataStateTaskCode.add(task.getCode());
            }
            Map<String,Object> extendFields = new HashMap<>();
            Project project = getProjectByCode(projects, task.getProjectCode());
            if( project!=null ) {
                extendFields.put("projectCode", project.getCode());
                extendFields.put("description",project.getDescription());
                extendFields.put("descriptionLang",(Optional.ofNullable(project.getLang()).orElse(new HashMap<>())).get("description"));
            }
            extendFields.put("executeType", task.getExecuteType());
            extendFields.put("type",task.getType() );
            extendFields.put("tenantId",task.getTenantId() );
            extendFields.put("hasActivityConfig", true);
            extendFields.put("pattern", task.getPattern());
            temp.setExtendFields(extendFields);
            allTaskVo.add(temp);
        });
        // Reversing puts the local tasks first, in reverse query order, followed by the referenced
        // ones, also reversed. Refs [R1,R2] and local [L1,L2] become [L2,L1,R2,R1].
        Collections.reverse(allTaskVo);
        return allTaskVo;
    }

    @Override
    public List<DataDescriptionAndStateDto> getDataList(String application, String groupCode){
        List<DataDescriptionAndStateDto> dataList = new ArrayList<>();
        Query dataDescriptionQuery = QueryUtils.findByApplicationAndGroupCode(application, groupCode);
        // Local descriptions are sorted newest first by createDate.
        dataDescriptionQuery.with(Sort.by(Sort.Direction.DESC, "createDate"));
        List<DataDescription> ddList = dataDescriptionMongoDao.find(dataDescriptionQuery);
        Set<DataDescription> refDdSets = new HashSet<>();
        List<DataState> refDsLists = new ArrayList<>();
        // Referenced data is built first and lands ahead of local data. Any exception in this
        // block is logged, and the local part is still returned.
        try {
            AssetTaskCategoryDto refDTDAllAsset = assetCenter.getRefDTDAllAsset(application, CurThreadInfoUtils.getAdpVersion(), CurThreadInfoUtils.getBranchKey());
            if(refDTDAllAsset!=null){
                List<DataDescriptionAndStateDto> draftDataDescriptionAndStateDto = refDTDAllAsset.getDraftDataDescriptionAndStateDto();
                List<DataDescriptionAndStateDto> effectDataDescriptionAndStateDto = refDTDAllAsset.getEffectDataDescriptionAndStateDto();
                //将数据描述和状态都赋值
                Set<DataDescription> effectRefDataDescription = new HashSet<>();
                Set<DataDescription> draftRefDataDescription  = new HashSet<>();
                for (DataDescriptionAndStateDto dataDescriptionMongoDto : effectDataDescriptionAndStateDto) {
                    List<DataStateVo> dataStateList = dataDescriptionMongoDto.getDataStateList();
                    effectRefDataDescription.add(dataDescriptionMongoDto.getDataDescription());
                    refDsLists.addAll(dataStateList);
                }
                for(DataDescriptionAndStateDto dataDescriptionAndStateDto:draftDataDescriptionAndStateDto){
                    List<DataStateVo> dataStateList = dataDescriptionAndStateDto.getDataStateList();
                    draftRefDataDescription.add(dataDescriptionAndStateDto.getDataDescription());
                    refDsLists.addAll(dataStateList);
                }
                // Merging into a HashSet removes descriptions that are equal by equals across the
                // effective and draft lists.
                refDdSets.addAll(effectRefDataDescription);
                refDdSets.addAll(draftRefDataDescription);
                // Referenced states are grouped by dataCode. A description without a group keeps
                // an unset state list. Each referenced description and state is marked
                // bcReference, which changes the objects taken from the asset DTO.
                Map<String, List<DataState>> dataStateMap = refDsLists.stream().collect(Collectors.groupingBy(DataState::getDataCode));
            for (DataDescription dataDescription:refDdSets ) {
                dataDescription.setBcReference(Boolean.TRUE);
                DataDescriptionAndStateDto ddas = new DataDescriptionAndStateDto();
                ddas.setDataDescription(dataDescription);
                if (dataStateMap.containsKey(dataDescription.getCode())) {
                    ddas.setDataStateList(new ArrayList<>());
                    for (DataState dataState : dataStateMap.get(dataDescription.getCode())) {
                        DataStateVo dsVo = new DataStateVo();
                        BeanUtils.copyProperties(dataState, dsVo);
                        dsVo.setBcReference(Boolean.TRUE);
                        ddas.getDataStateList().add(dsVo);
                    }
                }
                // Feature sets and decisions of referenced data are looked up by data code plus
                // the description's own application, not the current one.
                List<DataFeatureSet> dataFeatureSets = dataFeatureSetMongoDao.selectByDataCodeAndApplication(dataDescription.getCode(), dataDescription.getApplication());
                List<Decision> decisions = decisionMongoDao.selectByDataCodeAndApplication(dataDescription.getCode(), dataDescription.getApplication());
                ddas.setDataFeatures(dataFeatureSets);
                ddas.setDecision(decisions);
                dataList.add(ddas);
            }
            }
        } catch (Exception e) {
            log.error("处理引用的数据异常:{}",e.getMessage(),e);
        }



        for(DataDescription dd:ddList){

            DataDescriptionAndStateDto ddas = new DataDescriptionAndStateDto();

            List<DataStateVo> dsVoList = new ArrayList<>();
            Query dataStateQuery = QueryUtils.findByApplicationAndGroupCodeAndDataCode(application, groupCode, dd.getCode());
            // Local states are sorted newest first by createDate, decisions by editDate.
            dataStateQuery.with(Sort.by(Sort.Direction.DESC, "createDate"));
            List<DataState> dsList = dataStateMongoDao.find(dataStateQuery);
            dsList.forEach(ds->{
                DataStateVo dsVo = new DataStateVo();
                BeanUtils.copyProperties(ds,dsVo);
                dsVoList.add(dsVo);
            });


            List<DataFeatureSet> dfList = dataFeatureSetMongoDao.find(QueryUtils.findByDataCode(dd.getCode()));
            Query query2 = new Query(Criteria.where("_dataCode").is(dd.getCode()));
            query2.with(Sort.by(Sort.Direction.DESC, "editDate"));
            List<Decision> decisionList = decisionMongoDao.find(query2);

            ddas.setDataDescription(dd);
            ddas.setDataStateList(dsVoList);
            ddas.setDataFeatures(dfList);
            ddas.setDecision(decisionList);
            dataList.add(ddas);
        }
        return dataList;
    }

    @Override
    public List<DataDescriptionAndStateDto> getDataWithoutRefList(String application, String groupCode) {
        // Same as the local part of getDataList, with no referenced data, except that data states
        // are ordered by editDate rather than createDate.
        List<DataDescriptionAndStateDto> dataList = new ArrayList<>();
        Query dataDescriptionQuery = QueryUtils.findByApplicationAndGroupCode(application, groupCode);
        dataDescriptionQuery.with(Sort.by(Sort.Direction.DESC, "createDate"));
        List<DataDescription> ddList = dataDescriptionMongoDao.find(dataDescriptionQuery);
        for(DataDescription dd:ddList){

            DataDescriptionAndStateDto ddas = new DataDescriptionAndStateDto();

            List<DataStateVo> dsVoList = new ArrayList<>();
            Query dataStateQuery = QueryUtils.findByApplicationAndGroupCodeAndDataCode(application, groupCode, dd.getCode());
            dataStateQuery.with(Sort.by(Sort.Direction.DESC, "editDate"));
            List<DataState> dsList = dataStateMongoDao.find(dataStateQuery);
            dsList.forEach(ds->{
                DataStateVo dsVo = new DataStateVo();
                BeanUtils.copyProperties(ds,dsVo);
                dsVoList.add(dsVo);
            });


            List<DataFeatureSet> dfList = dataFeatureSetMongoDao.find(QueryUtils.findByDataCode(dd.getCode()));
            Query query2 = new Query(Criteria.where("_dataCode").is(dd.getCode()));
            query2.with(Sort.by(Sort.Direction.DESC, "editDate"));
            List<Decision> decisionList = decisionMongoDao.find(query2);

            ddas.setDataDescription(dd);
            ddas.setDataStateList(dsVoList);
            ddas.setDataFeatures(dfList);
            ddas.setDecision(decisionList);
            dataList.add(ddas);
        }
        return dataList;
    }

    @Override
    public TaskAndDataConfigDto getDtdCanvas(String application, String groupCode,boolean isNeedContrast) {

        TaskAndDataConfigDto result = buildDtdCanvas(application, groupCode);
        // With isNeedContrast, the canvas is built a second time after setting the thread's adp
        // version and status from the application's data group. That graph and its state-task info
        // are attached as the effective version. This method does not reset those thread values
        // afterwards.
        if(isNeedContrast){

            //获取线上应用的分组编码
            DataGroup dataGroup = dataGroupMongoDao.selectByAppCode(application);
            if(Objects.nonNull(dataGroup)){
                CurThreadInfoUtils.setAdpVersion(dataGroup.getAdpVersion());
                CurThreadInfoUtils.setAdpStatus(dataGroup.getAdpStatus());
                //查询线上应用的dtd图
                TaskAndDataConfigDto resultEffect = buildDtdCanvas(application, groupCode);
                Object graph = resultEffect.getGraph();
                result.setEffectGraph(graph);
                result.setEffectDataStateTaskInfo(resultEffect.getDataStateTaskInfo());
            }
        }
        return result;
    }

    private TaskAndDataConfigDto buildDtdCanvas(String application, String groupCode){
        TaskAndDataConfigDto result = new TaskAndDataConfigDto();
        List<Task> allTask = taskMongoDao.find(QueryUtils.findByApplicationAndGroupCode(application,groupCode));

        //查询引用的资产
        AssetTaskCategoryDto refDTDAllAsset = assetCenter.getRefDTDAllAsset(application, CurThreadInfoUtils.getAdpVersion(), CurThreadInfoUtils.getBranchKey());
        //分别统计出引用的自定义控件/数据状态数据
        //草稿版的task
        List<Task> draftTask = refDTDAllAsset.getDraftTask();
        //线上版的task
        List<Task> effectTask  = refDTDAllAsset.getEffectTask();
        //将已经在草稿版删除的id集合返回
        List<String> deleteAssetId = refDTDAllAsset.getDeleteAssetId();
        // Ids of assets deleted in the draft go back to the client as deleteAssetList.
        result.setDeleteAssetList(deleteAssetId);

        //拿到引用的数据状态描述集合
        List<String> effectRefDataStateCodes = new ArrayList<>();
        // Codes of every referenced data state, split into effective and draft, are passed to the
        // graph request.
        List<String> draftRefDataStateCodes  = new ArrayList<>();
        List<DataDescriptionAndStateDto> effectDataDescriptionAndStateDto = refDTDAllAsset.getEffectDataDescriptionAndStateDto();
        for(DataDescriptionAndStateDto dataDescriptionMongoDao:effectDataDescriptionAndStateDto){
            List<DataStateVo> dataStateList = dataDescriptionMongoDao.getDataStateList();
            effectRefDataStateCodes.addAll(dataStateList.stream().map(DataState::getCode).collect(Collectors.toList()));
        }
        List<DataDescriptionAndStateDto> draftDataDescriptionAndStateDto = refDTDAllAsset.getDraftDataDescriptionAndStateDto();
        for(DataDescriptionAndStateDto dataDescriptionAndStateDto:draftDataDescriptionAndStateDto){
            List<DataStateVo> dataStateList = dataDescriptionAndStateDto.getDataStateList();
            draftRefDataStateCodes.addAll(dataStateList.stream().map(DataState::getCode).collect(Collectors.toList()));
        }

        List<String> effectTaskCode = effectTask.stream().map(Task::getCode).collect(Collectors.toList());
        List<String> draftTaskCode  = draftTask.stream().map(Task::getCode).collect(Collectors.toList());

        //用来存有数据状态的任务code
        List<String> hasDataStateTaskCode = new ArrayList<>();
        // Only local tasks that have state maps are sent as taskCodes. Referenced tasks travel in
        // their own fields.
        for(Task task:allTask){
            List<StateMap> stateMaps = task.getStateMaps();
            if(!CollectionUtils.isEmpty(stateMaps)){
                hasDataStateTaskCode.add(task.getCode());
            }
        }

        //查询有数据状态的任务的任务与状态拓扑列表
        ProjectTaskGraphDto param = new ProjectTaskGraphDto();
        param.setCode("");
        param.setApplication(application);
        param.setTaskCodes(hasDataStateTaskCode);
        param.setEffectTasks(effectTask);
        param.setDraftTask(draftTask);
        param.setEffectRefTaskCodes(effectTaskCode);
        param.setDraftRefTaskCodes(draftTaskCode);
        param.setEffectRefDataStatesCodes(effectRefDataStateCodes);
        param.setDraftRefDataStatesCodes(draftRefDataStateCodes);
        GraphVo projectGraph = projectService.getProjectGraph(param);
        List<GraphRelationShipVo> relationships = projectGraph.getRelationships();
        List<GraphNodeVo> nodes = projectGraph.getNodes();
        // Each relationship is labelled with the code properties of its start and end nodes by
        // scanning every node per relationship. An id matching no node leaves that code unset.
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(relationships) && org.apache.commons.collections4.CollectionUtils.isNotEmpty(nodes)){
           for(GraphRelationShipVo graphRelationShipVo:relationships){
               long startNode = graphRelationShipVo.getStartNode();
               long endNode = graphRelationShipVo.getEndNode();
               for(GraphNodeVo graphNodeVo:nodes){
                   if(Objects.equals(graphNodeVo.getId(),startNode)){
                       //给线添加开始code
                       String code = MapUtils.getString(graphNodeVo.getProperties(), "code");
                        graphRelationShipVo.setStartNodeCode(code);
                   }

                   if(Objects.equals(graphNodeVo.getId(),endNode)){
                       //给线添加结束code
                       String code = MapUtils.getString(graphNodeVo.getProperties(), "code");
                       graphRelationShipVo.setEndNodeCode(code);
                   }
               }

           }
        }
        result.setDataStateTaskInfo(projectGraph);
        // The group must exist. Its relationshipData is returned as the canvas graph.
        DataGroup dg = dataGroupMongoDao.findOne(QueryUtils.findByCode(groupCode));
        result.setGraph(dg.getRelationshipData());
        return result;
    }

    @Override
    public List<Task> getUibootTask(Collection<String> application){
        // Delegates to the DAO, passing the applications and page model "pageView".
        return taskMongoDao.selectByApplicationAndPageModelOrPageModelIsNull(application,"pageView");
    }

    @Override
    public Task selectByCode(String taskCode) {
        // Plain code query through findOne. Callers get null when no task has that code.
        Criteria criteria = Criteria.where("code").is(taskCode);
        return taskMongoDao.findOne(new Query(criteria));
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void saveDataConversion(TaskDataTransRuleDto taskDataTransRuleDto) {

        Task task = taskMongoDao.findOne(QueryUtils.findByCode(taskDataTransRuleDto.getTaskCode()));
        if (Objects.isNull(task)) {
            throw new BusinessException("Task data error!");
        }

        //获取task对应的app 校验权限
        templateService.validateAuthWithTemplate(task.getApplication(), new String[]{":*"}, "application");

        // Runs after the permission check on the task's application, so an unauthorized caller
        // changes nothing.
        DataTransRule dataTransRule = new DataTransRule();
        BeanUtils.copyProperties(taskDataTransRuleDto, dataTransRule);
        List<DataTransRule> dataTransRuleList = task.getDataTransRules();
        // The first rule is stored as a one-element list. Later rules are appended to the stored
        // list.
        if (CollectionUtils.isEmpty(dataTransRuleList)) {
            task.setDataTransRules(Collections.singletonList(dataTransRule));
        } else {
            // If a rule equal on dataKey, type, activityCode and inputDataCode is already present,
            // the call is a no-op and nothing is saved. Those four fields of stored rules are
            // compared with equals and must be non-null.
            if (dataTransRuleList.stream().anyMatch(dt -> dt.getDataKey().equals(dataTransRule.getDataKey())
                    && dt.getType().equals(dataTransRule.getType())
                    && dt.getActivityCode().equals(dataTransRule.getActivityCode())
                    && dt.getInputDataCode().equals(dataTransRule.getInputDataCode()))) {
                return;
            }
            dataTransRuleList.add(dataTransRule);
        }

        taskMongoDao.save(task);
        CommitLocal.add(new CommitWrapper(task, task.getApplication(), "task", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(), "task", JSON.parseObject(JSON.toJSONString(task)), "update"));

    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void deleteDataConversion(TaskDataTransRuleDto taskDataTransRuleDto) {
        Task task = taskMongoDao.findOne(QueryUtils.findByCode(taskDataTransRuleDto.getTaskCode()));

        if (Objects.isNull(task)) {
            throw new BusinessException("Task data error!");
        }

        //获取task对应的app 校验权限
        templateService.validateAuthWithTemplate(task.getApplication(), new String[]{":*"}, "application");

        DataTransRule dataTransRule = new DataTransRule();
        BeanUtils.copyProperties(taskDataTransRuleDto, dataTransRule);
        List<DataTransRule> dataTransRuleList = task.getDataTransRules();
        if (CollectionUtils.isEmpty(dataTransRuleList)) {
            return;
        }
        // Removes every rule matching on the same four fields. The task is saved and recorded even
        // when nothing matched.
        dataTransRuleList.removeIf(dt -> dt.getDataKey().equals(dataTransRule.getDataKey())
                && dt.getType().equals(dataTransRule.getType())
                && dt.getActivityCode().equals(dataTransRule.getActivityCode())
                && dt.getInputDataCode().equals(dataTransRule.getInputDataCode()));
        taskMongoDao.save(task);

        CommitLocal.add(new CommitWrapper(task, task.getApplication(), "task", DBType.MONGO, ActionType.UPDATE));
        RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(), "task", JSON.parseObject(JSON.toJSONString(task)), "update"));
    }

    @Override
    public void setCustomCanSkipFlag(List<String> taskCodes, Boolean flag) {
        // Each task is saved separately. One operation record covers the whole list and is filed
        // under the first task's application.
        List<Task> taskList = getTaskList(taskCodes);
        taskList.forEach(task -> {
            task.setCustomCanSkip(flag);
            taskMongoDao.save(task);
        });
        if (!taskList.isEmpty()) {
            String appCode = taskList.get(0).getApplication();
            RecordCommitLocal.add(new OperationRecordWrapper(appCode, "task", JSONObject.toJSONString(taskList), "update"));
        }
    }


    /**
     * Returns (input, output key) pairs for stored outputs that the incoming maps no longer
     * carry. This covers every output of an input that disappeared, and each output whose key
     * vanished under a kept input. Example: stored {in1: {k1:S1, k2:S2}} against incoming {in1:
     * {k1:S1}} gives [(in1, k2)]. A key kept with a changed value is not reported.
     */
    private List<Tuple> findDeletedValues(List<StateMap> stateMaps, List<StateMap> stateMapsDb) {
        // No stored maps means no output can have been deleted.
        if (CollectionUtils.isEmpty(stateMapsDb)) {
            return Collections.emptyList();
        }
        List<Tuple> deletedValues = new ArrayList<>();


        // 创建一个映射，用于存储 stateMaps 中的输入和输出
        Map<String, Map<String, String>> stateMapInputOutputMap = new HashMap<String, Map<String, String>>();
        // Incoming maps are indexed by input. If two maps share an input, the later one wins.
        for (StateMap stateMap : stateMaps) {
            stateMapInputOutputMap.put(stateMap.getInput(), stateMap.getOutput());
        }

        // 遍历 stateMapsDb，找到在 stateMaps 中被删除的 dataKey
        for (StateMap dbStateMap : stateMapsDb) {
            String dbInput = dbStateMap.getInput();
            Map<String, String> dbOutput = dbStateMap.getOutput();
            Map<String, String> output = stateMapInputOutputMap.get(dbInput);
            if (output == null) {
                for (String key : dbOutput.keySet()) {
                    deletedValues.add(new Tuple(dbInput, key));
                }
                continue;
            }
            for (String key : dbOutput.keySet()) {
                if (!output.containsKey(key)) {
                    deletedValues.add(new Tuple(dbInput, key));
                }
            }

        }
        return deletedValues;
    }

    private void deleteDataConversionActivity(List<StateMap> stateMaps, Task task) {
        // Diffs the request maps against the task's stored maps, so callers must run it before
        // overwriting them. For each conversion rule whose (inputDataCode, dataKey) pair is among
        // the deleted outputs, its activity is deleted under the task's tenant and the rule is
        // removed from the task's list in memory. Saving is left to the caller.
        List<Tuple> deleteOutput = findDeletedValues(stateMaps, task.getStateMaps());
        if (!CollectionUtils.isEmpty(task.getDataTransRules())) {
            Set<Tuple> deleteSet = new HashSet<>(deleteOutput);
            Iterator<DataTransRule> iterator = task.getDataTransRules().iterator();
            while (iterator.hasNext()) {
                DataTransRule dataTransRule = iterator.next();
                if (deleteSet.contains(new Tuple(dataTransRule.getInputDataCode(), dataTransRule.getDataKey()))) {
                    activityService.deleteActivity(dataTransRule.getActivityCode(), task.getTenantId());
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public List<DataDescriptionAndStateDto> getDataListByCode(String dataCode){
        List<DataDescriptionAndStateDto> dataList = new ArrayList<>();
        DataDescriptionAndStateDto ddas = new DataDescriptionAndStateDto();

        List<DataStateVo> dsVoList = new ArrayList<>();
        // The argument is matched against data state codes, and the newest match by editDate is
        // used. The result is empty when no state matches; otherwise it is one entry with that
        // state, its data description when found, and empty feature and decision lists.
        Query dataStateQuery = QueryUtils.findByCode(dataCode);
        dataStateQuery.with(Sort.by(Sort.Direction.DESC, "editDate"));
        DataState ds = dataStateMongoDao.findOne(dataStateQuery);

        if (ds == null ) {
            return new ArrayList<>();
        } else {
            DataStateVo dsVo = new DataStateVo();
            BeanUtils.copyProperties(ds,dsVo);
            dsVoList.add(dsVo);
            //根据dataCode找到dd
            String dataDescriptionCode  = ds.getDataCode();
            DataDescription dd = dataDescriptionMongoDao.findOne(QueryUtils.findByCode(dataDescriptionCode));
            if (dd != null) {
                ddas.setDataDescription(dd);
            }
            ddas.setDataStateList(dsVoList);
            ddas.setDataFeatures(new ArrayList<>());
            ddas.setDecision(new ArrayList<>());
            dataList.add(ddas);

        }

        return dataList;
    }

    @Override
    public List<DataDescription> findDsByCode(List<String> codes){
        // Returns the data descriptions whose code is in the list, via the DAO's selectByCodes.
        return this.dataDescriptionMongoDao.selectByCodes(codes);
    }


}
