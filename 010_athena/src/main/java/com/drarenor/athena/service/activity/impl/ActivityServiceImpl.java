/*
 * Stores and serves workflow definitions in MongoDB: activities and the flow graphs that link
 * them, both keyed by code plus tenantId, with read lookups falling back to the "SYSTEM" tenant.
 * Write and delete paths queue a CommitWrapper on CommitLocal and/or an OperationRecordWrapper on
 * RecordCommitLocal for each touched document. Saving a graph together with its activities also
 * deletes activities dropped from the graph and recomputes the owning task's versionNumber. A
 * separate path replaces a product's report activities across Neo4j and MongoDB, guarded by a
 * per-product time window and a code-conflict check. Smaller paths handle favourites cached in
 * Redis, data-conversion activities tied to task rules, task copying, and paged report and resid
 * queries.
 */
package com.drarenor.athena.service.activity.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.base.ResultCode;
import com.drarenor.athena.base.ServiceException;
import com.drarenor.athena.config.RateLimitConfig;
import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationRelationMongoDao;
import com.drarenor.athena.dao.mongodao.data.DataStateMongoDao;
import com.drarenor.athena.dao.mongodao.task.ActivityMongoDao;
import com.drarenor.athena.dao.mongodao.task.FlowGraphMongoDao;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.activity.ReportDO;
import com.drarenor.athena.domain.activity.ReportReplaceDO;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.activity.ActivityDataConversionReq;
import com.drarenor.athena.dto.activity.CheckResIdUsedRespVo;
import com.drarenor.athena.dto.activity.QueryActivityConfigsByPageRespVo;
import com.drarenor.athena.dto.task.FlowGraphResDTO;
import com.drarenor.athena.dto.task.TaskDataTransRuleDto;
import com.drarenor.athena.enums.FavouriteTypeEnum;
import com.drarenor.athena.mongodb.domain.activity.AbiSyncData;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.FavouriteActivity;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.data.DataCondition;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowLink;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowNode;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.task.DataStateDto;
import com.drarenor.athena.mongodb.domain.task.DataTransRule;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.activity.ActivityService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class ActivityServiceImpl extends BaseServiceImpl implements ActivityService {
    @Autowired
    private ApplicationRelationMongoDao applicationRelationMongoDao;

    @Autowired
    private DataStateMongoDao dataStateMongoDao;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    ExtendFieldService extendFieldService;

    @Autowired
    private MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    private RateLimitConfig rateLimitConfig;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private RedisService redisService;

    @Autowired
    private TaskMongoDao taskMongoDao;

    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Injected as a lazy proxy, so the TaskService bean is only resolved when the data-conversion
     * methods first call it.
     */
    @Autowired
    @Lazy
    private TaskService taskService;

    /**
     * Maps a product code to the time of its last accepted report-replacement request; only read
     * and written inside the synchronized block of updateTBBReportsByProductCode, and entries are
     * overwritten, not removed.
     */
    private final Map<String, LocalDateTime> rateLimiterMap = new ConcurrentHashMap<>();

    @Autowired
    private FlowGraphMongoDao flowGraphMongoDao;

    @Autowired
    private ActivityMongoDao activityMongoDao;


    @Override
    public Activity getActivity(String code, String tenantId) {
        Activity activity = getFlowGraphActivity(code, tenantId);
        if (activity == null) {
            log.error("code = {} tenantId = {} does not exist.", code, tenantId);
            throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
        }
        return activity;
    }

    @Override
    public Activity getFlowGraphActivity(String code, String tenantId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code)
                .and("tenantId").is(tenantId));
        Activity activity = activityMongoDao.findOne(query);
        // Fallback: a code missing under the caller's tenant is looked up under "SYSTEM"; e.g.
        // code A1 absent for tenant T1 returns SYSTEM's A1. When tenantId is already "SYSTEM" the
        // second query is skipped and null is returned.
        if(activity == null && !"SYSTEM".equals(tenantId)){
            log.debug("code = {} tenantId = {} does not exist.return default.", code, tenantId);
            Query query1 = new Query();
            query1.addCriteria(Criteria.where("code").is(code)
                    .and("tenantId").is("SYSTEM"));
            activity = activityMongoDao.findOne(query1);
        }
        return activity;
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    @Transactional
    public String saveActivity(Activity activity) {
        // Computed before the save, because a missing objectId marks the activity as new; the flag
        // chooses CREATE or UPDATE for the queued commit wrapper and operation record.
        boolean isNewData = StringUtils.isEmpty(activity.getObjectId());
        // For sub-project invocations with a non-empty config, the invokeConfig entry is
        // normalised into a JSONObject through a JSON round trip, and the invoked project's init
        // data state code is added to it as startDataStateCode.
        if("invokeSubProject".equals(activity.getType())&&!activity.getConfig().isEmpty()){
            JSONObject invokeConfig = JSONObject.parseObject(JSON.toJSONString(activity.getConfig().get("invokeConfig")));
            if (!ObjectUtils.isEmpty(invokeConfig)){
                // String.valueOf turns a missing projectCode into the text "null", which is then
                // looked up like any other project code.
                String projectCode = String.valueOf(JSONPath.eval(invokeConfig, "projectCode"));
                Project project = projectMongoDao.selectProjectByCode(projectCode);
                if (project != null) {
                    DataStateDto init = project.getInit();
                    invokeConfig.put("startDataStateCode",init.getCode());
                }
            }
            // The entry is written back even when no project was found, so config holds the parsed
            // JSONObject form after this branch.
            activity.getConfig().put("invokeConfig",invokeConfig);
        }
        Activity dbActivity = activityMongoDao.save(activity);
        if (isNewData) {
            CommitLocal.add(new CommitWrapper(dbActivity, dbActivity.getApplication(), "activity", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(dbActivity.getApplication(), "activity", JSON.parseObject(JSON.toJSONString(dbActivity)), "create"));
        } else {
            CommitLocal.add(new CommitWrapper(dbActivity, dbActivity.getApplication(), "activity", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(dbActivity.getApplication(), "activity", JSON.parseObject(JSON.toJSONString(dbActivity)), "update"));
        }
        // The id is read from the activity passed in, not from the dbActivity returned by the
        // save.
        return activity.getObjectId();
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    @Transactional
    public String deleteActivity(String code, String tenantId) {
        // Exact code and tenant lookup with no SYSTEM fallback; a missing activity returns null
        // and queues nothing, so the loops in deleteFlowGraph and the data-conversion paths simply
        // move on past it.
        Activity dbActivity = activityMongoDao.getActivityByCodeAndTenantId(code, tenantId);
        if (dbActivity == null) {
            log.debug("code = {} tenantId = {} does not exist.", code, tenantId);
            return null;
        }
        activityMongoDao.delete(dbActivity);
        CommitLocal.add(new CommitWrapper(dbActivity, dbActivity.getApplication(), "activity", DBType.MONGO, ActionType.DELETE));
        RecordCommitLocal.add(new OperationRecordWrapper(dbActivity.getApplication(), "activity", JSON.parseObject(JSON.toJSONString(dbActivity)), "delete"));
        return code;
    }

    @Override
    public FlowGraph getFlowGraph(String code, String tenantId) {
        FlowGraph flowGraph = getGraph(code, tenantId);
        if (flowGraph == null) {
            log.error("code = {} tenantId = {} does not exist.", code, tenantId);
            throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
        }
        return flowGraph;
    }

    @Override
    public FlowGraph getGraph(String code, String tenantId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code).and("tenantId").is(tenantId));
        FlowGraph flowGraph = flowGraphMongoDao.findOne(query);
        // Same SYSTEM fallback as for activities; for tenantId "SYSTEM" only one query runs and
        // null can be returned.
        if (flowGraph == null && !"SYSTEM".equals(tenantId)) {
            log.debug("code = {} tenantId = {} does not exist.return default.", code, tenantId);
            Query query1 = new Query();
            query1.addCriteria(Criteria.where("code").is(code).and("tenantId").is("SYSTEM"));
            flowGraph = flowGraphMongoDao.findOne(query1);
        }
        return flowGraph;
    }

    @Override
    public String createEmptyFlowGraph(String code, String tenantId, String application) {
        // Convenience overload that creates the graph with no skill code.
        return this.createEmptyFlowGraph(code, tenantId, application, null);
    }
    @Override
    public String createEmptyFlowGraph(String code, String tenantId, String application, String skillCode) {
        //pre check if it is exist
        final FlowGraph existData = flowGraphMongoDao.findByCodeAndTenantId(code, tenantId);
        if (existData != null) {
            throw new BusinessException("The activity serial number flowCode already exists, please modify it and try again!");
        }
        //initial flow graph
        final FlowGraph flowGraph = new FlowGraph();
        flowGraph.setCode(code);
        flowGraph.setNodes(new ArrayList<>());
        flowGraph.setLinks(new ArrayList<>());
        flowGraph.setInputVariables(new ArrayList<>());
        flowGraph.setOutputVariables(new ArrayList<>());
        // tenantId is set twice; the second call wins, so the stored tenantId is the tenantId
        // argument.
        flowGraph.setTenantId(code);
        flowGraph.setTenantId(tenantId);
        flowGraph.setApplication(application);
        flowGraph.setSkillCode(skillCode);
        flowGraph.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
        // The new graph has no objectId, so saveFlowGraph takes its insert branch.
        this.saveFlowGraph(flowGraph);
        return code;
    }

    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    @Override
    public String saveFlowGraph(FlowGraph flowGraph) {
        // A missing objectId routes to insert with a CREATE commit and record; otherwise save with
        // an UPDATE commit and record.
        boolean isNewData = StringUtils.isEmpty(flowGraph.getObjectId());
        // adpStatus is always replaced by the current thread value, whatever the caller set on the
        // graph.
        flowGraph.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
        if (isNewData) {
            flowGraphMongoDao.insert(flowGraph);
            CommitLocal.add(new CommitWrapper(flowGraph, flowGraph.getApplication(), "flowGraph", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(flowGraph.getApplication(), "flowGraph", JSON.parseObject(JSON.toJSONString(flowGraph)), "create"));
        } else {
            flowGraphMongoDao.save(flowGraph);
            CommitLocal.add(new CommitWrapper(flowGraph, flowGraph.getApplication(), "flowGraph", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(flowGraph.getApplication(), "flowGraph", JSON.parseObject(JSON.toJSONString(flowGraph)), "update"));
        }
        return flowGraph.getCode();
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    @Transactional
    public String deleteFlowGraph(String flowGraphCode, String tenantId) {
        FlowGraph flowGraph = flowGraphMongoDao.findByCodeAndTenantId(flowGraphCode, tenantId);
        if (flowGraph == null) {
            log.debug("code = {} tenantId = {} does not exist.", flowGraphCode, tenantId);
            return null;
        }
        // Every activity referenced by an activity node is deleted under the same tenant before
        // the graph itself; non-activity nodes such as start and end are ignored.
        List<FlowNode> flowNodes = flowGraph.getNodes();
        //delete activity
        flowNodes.stream().filter(flowNode -> "activity".equals(flowNode.getType()))
                .forEach(flowNode -> deleteActivity(flowNode.getActivityCode(), tenantId));
        flowGraphMongoDao.delete(flowGraph);
        CommitLocal.add(new CommitWrapper(flowGraph, flowGraph.getApplication(), "flowGraph", DBType.MONGO, ActionType.DELETE));
        RecordCommitLocal.add(new OperationRecordWrapper(flowGraph.getApplication(), "flowGraph", JSON.parseObject(JSON.toJSONString(flowGraph)), "delete"));
        return flowGraphCode;
    }

    @Override
    public Map<String, Object> getActivitiesAndFlowGraphByTaskCode(String taskCode, String tenantId) {
        // Defaults returned when the task has no flow: an empty activity list and a blank
        // FlowGraph.
        Map<String, Object> result = new HashMap<>();
        result.put("activities", new ArrayList<>());
        result.put("flowGraph", new FlowGraph());
        // An unknown task code for the tenant is an error, unlike a task that merely has no
        // flowCode.
        Task task = taskMongoDao.selectByCodeAndTenantId(taskCode,tenantId);
        if (task == null) {
            log.error("code = {} tenantId = {} does not exist.", taskCode, tenantId);
            throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
        }
        if (StringUtils.isEmpty(task.getFlowCode())) {
            return result;
        }
        // getFlowGraph and getActivity both throw DATA_NOT_EXIST, so a single missing activity
        // fails the whole call rather than being skipped; the activity list follows node order.
        FlowGraph flowGraph = getFlowGraph(task.getFlowCode(), tenantId);
        List<FlowNode> flowNodes = flowGraph.getNodes();
        List<Activity> activities = flowNodes.stream().filter(flowNode -> "activity".equals(flowNode.getType()))
                .map(flowNode -> getActivity(flowNode.getActivityCode(), tenantId))
                .collect(Collectors.toList());
        result.put("activities", activities);
        result.put("flowGraph", flowGraph);
        return result;
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public FlowGraphResDTO saveActivitiesAndFlowGraph(Map map) {
        // The untyped map values are serialised and parsed again so fastjson can bind them to
        // Activity and FlowGraph.
        final List<Activity> activities = JSON.parseArray(JSON.toJSONString(map.get("activities")), Activity.class);
        final FlowGraph flowGraph = JSON.parseObject(JSON.toJSONString(map.get("flowGraph")), FlowGraph.class);
        // Throws on missing code or tenantId and on a new record whose key already exists;
        // activities must carry their own tenantId here, because the graph's tenantId is only
        // copied onto them afterwards.
        primaryKeyExist(flowGraph, activities);
        // The owning task is found by flowCode alone, without tenant or application.
        Query query = new Query(Criteria.where("flowCode").is(flowGraph.getCode()));
        Task task = taskMongoDao.findOne(query);
        if(task == null){
            log.error("task not exists. flowCode={}", flowGraph.getCode());
            throw new BusinessException("task not exists");
        }
        if (!CollectionUtils.isEmpty(activities)) {
            // Each activity takes the graph's tenant and the task's skill code, is saved through
            // saveActivity, and gets the resulting objectId back.
            activities.forEach(item ->{
                item.setTenantId(flowGraph.getTenantId());
                item.setSkillCode(task.getSkillCode());
                item.setObjectId(saveActivity(item));
                // adpStatus is set after saveActivity has stored the activity, so in this call it
                // reaches the returned DTO rather than the stored document.
                item.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
            });
        }
        //delete old activities
        FlowGraph dbflowGraph = flowGraphMongoDao.findByCodeAndTenantId(flowGraph.getCode(), flowGraph.getTenantId());
        // Example: the stored graph's nodes reference A, B and C and the request carries A and C,
        // so B is deleted. The diff reads the stored graph, so it has to run before saveFlowGraph
        // below replaces that graph.
        if(dbflowGraph!= null){
            final List<String> activityCodes = activities.stream().map(activity -> activity.getCode()).collect(Collectors.toList());
            final List<String> dbActivityCodes = dbflowGraph.getNodes().stream().filter(flowNode -> "activity".equals(flowNode.getType()))
                    .map(FlowNode::getActivityCode).collect(Collectors.toList());
            dbActivityCodes.removeAll(activityCodes);
            dbActivityCodes.forEach(activityCode -> deleteActivity(activityCode,flowGraph.getTenantId()));
        }
        //api驱动的任务按数据条件更新版本号
        if("api".equals(task.getDriveType())){
            updateTaskVersionNumberByDataCondition(flowGraph);
        }else{//其他任务按流程数据更新版本号
            updateTaskVersionNumberByFlowData(flowGraph);
        }
        // The graph inherits the task's skill code, the same value given to each activity above.
        flowGraph.setSkillCode(task.getSkillCode());
        saveFlowGraph(flowGraph);
        return FlowGraphResDTO.create(flowGraph, activities);
    }

    /**
     * 结束环节带有dataKey，或结束前一环节为新增(createData)或组合(composite)类型时，版本号设为1，否则设为2
     * @param flowGraph
     */
    private void updateTaskVersionNumberByFlowData(FlowGraph flowGraph) {
        // Example: nodes n1 (activity, code ac1) and e1 (end, no dataKey) with a link n1 to e1
        // give nodeIdBeforeEnd {n1} and activityCodeBeforeEnd {ac1}; if ac1 is createData the task
        // gets version 1, if it is another type version 2. Any end node with a dataKey skips the
        // walk and gives 1.
        Boolean isAssigned = false;
        final List<FlowNode> nodes = flowGraph.getNodes();
        final List<FlowNode> endNodes = nodes.stream().filter(n -> "end".equals(n.getType()) && !StringUtils.isEmpty(n.getDataKey())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(endNodes)){
            Set<String> endNodeId = new HashSet<>();
            nodes.stream().filter(node -> "end".equals(node.getType())).forEach(n -> endNodeId.add(n.getId()));
            List<FlowLink> links = flowGraph.getLinks();
            Set<String> nodeIdBeforeEnd = new HashSet<>();
            // Only links whose target is an end node count, so the walk looks exactly one step
            // back from each end.
            links.stream().filter(link -> endNodeId.contains(link.getTo())).forEach(l -> nodeIdBeforeEnd.add(l.getFrom()));
            Set<String> activityCodeBeforeEnd = new HashSet<>();
            nodes.stream().filter(node -> nodeIdBeforeEnd.contains(node.getId())&& "activity".equals(node.getType())).forEach(n ->activityCodeBeforeEnd.add(n.getActivityCode()));
            // Activities are fetched through QueryUtils.findByCode; missing ones are skipped, and
            // the first createData or composite match ends the loop.
            for (String acCode : activityCodeBeforeEnd) {
                final Activity activity = activityMongoDao.findOne(QueryUtils.findByCode(acCode));
                if(null == activity){
                    continue;
                }
                if("createData".equals(activity.getType())||"composite".equals(activity.getType())){
                    isAssigned = true;
                    break;
                }
            }
        }else{//尾部数据响应环节
            isAssigned = true;
        }
        // The task is matched by flowCode and application; when none matches, nothing is written.
        Query query = new Query().addCriteria(Criteria.where("flowCode").is(flowGraph.getCode()).and("application").is(flowGraph.getApplication()));
        Task task = taskMongoDao.findOne(query);
        if(task != null){
            if(isAssigned){
                task.setVersionNumber(1);
            }else{
                task.setVersionNumber(2);
            }
            taskMongoDao.save(task);
            // Only an operation record is queued for the task here, no CommitWrapper.
            RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(), "task", JSON.parseObject(JSON.toJSONString(task)), "update"));
        }
    }

    /**
     * 判断当前api规则下的数据条件是否可根据条件判断区分对应版本
     * @param flowGraph
     */
    private void updateTaskVersionNumberByDataCondition(FlowGraph flowGraph) {
        Query query = new Query().addCriteria(Criteria.where("flowCode").is(flowGraph.getCode()).and("application").is(flowGraph.getApplication()));
        Task task = taskMongoDao.findOne(query);
        if(task == null){ return; }
        // Starts at 1; any referenced data state that has feature sets or a non-blank condition
        // expression switches the result to 2. Example: a state map output {"k": "DS1"} where DS1
        // has expression "x > 1" gives 2, while no state maps at all gives 1.
        Boolean isAssigned = true;
        //每条规则中的最终生成数据
        List<String> dataStates = new ArrayList<>();
        final List<StateMap> stateMaps = task.getStateMaps();
        if(!CollectionUtils.isEmpty(stateMaps)){
            for (StateMap stateMap : stateMaps) {
                final Map<String, String> output = stateMap.getOutput();
                if(CollectionUtils.isEmpty(output)){
                    continue;
                }
                // Only the output values, which are data state codes, are collected; the output
                // keys are ignored.
                for (String key : output.keySet()) {
                    dataStates.add(output.get(key));
                }
            }
        }
        if(!CollectionUtils.isEmpty(dataStates)){
            for (String ds : dataStates) {
                final DataState dataState = dataStateMongoDao.findOne(QueryUtils.findByCode(ds));
                // Codes without a stored DataState are skipped and do not affect the result.
                if(dataState == null){ continue; }
                final DataCondition condition = dataState.getCondition();
                final List<String> dataFeatureSets = dataState.getDataFeatureSets();
                if(CollectionUtils.isEmpty(dataFeatureSets)
                        && (condition == null || StringUtils.isEmpty(condition.getExpression())) ){
                    continue;
                }
                isAssigned = false;
                break;
            }
        }
        if(isAssigned){
            task.setVersionNumber(1);
        }else{
            task.setVersionNumber(2);
        }
        // Saved even when versionNumber did not change, with an operation record but no
        // CommitWrapper.
        taskMongoDao.save(task);
        RecordCommitLocal.add(new OperationRecordWrapper(task.getApplication(), "task", JSON.parseObject(JSON.toJSONString(task)), "update"));
    }

    @Override
    public List<List> getActivityTypes() {
        // Reads the preset document keyed "activityType" and parses its value string as a JSON
        // array; the preset must exist, since its value is read without a null check.
        Query query = new Query();
        query.addCriteria(Criteria.where("key").is("activityType"));
        return JSON.parseObject(mongoUserRepositoryDecorator.findOne(query,PresetData.class).getValue(),List.class);
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    @Transactional
    public void updateTBBReportsByProductCode(ReportReplaceDO reportReplaceDO) {
        //reject repeated requests for the same product within the configured interval
        synchronized (this) {
            LocalDateTime now = LocalDateTime.now();
            if (null == rateLimiterMap.get(reportReplaceDO.getProductCode())) {
                rateLimiterMap.put(reportReplaceDO.getProductCode(), now);
            } else {
                // Example: with a configured tbb of 60 seconds, a first request at 10:00:00 is
                // stored, one at 10:00:30 (30 < 60) is rejected, and one at 10:01:05 (65 seconds)
                // is accepted and becomes the new reference time.
                if ((ChronoUnit.SECONDS.between(rateLimiterMap.get(reportReplaceDO.getProductCode()), now) < rateLimitConfig.getTbb())) {
                    throw new BusinessException("This product is being processed in the background, please do not request frequently");
                } else {
                    rateLimiterMap.put(reportReplaceDO.getProductCode(), now);
                }
            }
        }

        //judge whether the any activity code conflicts with the currently submitted reports ID
        if (judgeIfReportsExist(reportReplaceDO.getReports(), reportReplaceDO.getProductCode())) {
            throw new BusinessException("The currently submitted reports ID conflicts with the existing activity code");
        }

        //delete currently existing reports
        this.clearTBBReportsByProductCode(reportReplaceDO.getProductCode());

        //write the reports into the database
        writeNewReportToDB(reportReplaceDO);

    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    @Transactional
    public void writeNewReportToDB(ReportReplaceDO reportReplaceDO) {
        // The current user's branch is stamped on every Neo4j activity built below.
        UserPO userPO = UserHelper.getCurrentUser();

        //save activities to neo4j
        List<Neo4jActivity> activities = buildActivitiesByReportReplaceDO(reportReplaceDO);
        // Each report yields one Neo4j activity, one ActivityConfig and one ApplicationRelation,
        // all keyed by the report id.
        activities.forEach(item -> {
            item.setBranch(userPO.getCurrentBranch());
            neo4jActivityService.upsert(item);
        });
        // Wrappers are queued after all upserts have run, one CREATE commit and one record per
        // activity, keyed by the activity's nameSpace.
        activities.forEach(activity -> {
            CommitLocal.add(new CommitWrapper(activity, activity.getNameSpace(), "activity", DBType.NEO4J, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(activity.getNameSpace(), "neo4jActivity", JSON.parseObject(JSON.toJSONString(activity)), "create"));
        });

        //save activity configs to mongo
        List<ActivityConfig> activityConfigs = buildActivityConfigsByReportReplaceDO(reportReplaceDO);
        // The configs are written in one batch insert, after which each is queued as a CREATE.
        mongoUserRepositoryDecorator.insertAll(ActivityConfig.class, activityConfigs);
        activityConfigs.forEach(ac -> {
            CommitLocal.add(new CommitWrapper(ac, ac.getApplication(), "activityConfigs", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(ac.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(ac)), "create"));
        });

        //save activity-application relations to mongo
        List<ApplicationRelation> applicationRelations = buildApplicationsByReportReplaceDO(reportReplaceDO);
        // Relations are batch-inserted the same way and queued under their appCode.
        applicationRelationMongoDao.insertAll(applicationRelations);
        applicationRelations.forEach(ar -> {
            CommitLocal.add(new CommitWrapper(ar, ar.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(ar)), "create"));
        });
    }

    private List<ApplicationRelation> buildApplicationsByReportReplaceDO(ReportReplaceDO reportReplaceDO) {
        List<ApplicationRelation> applicationRelations = new LinkedList<>();
        reportReplaceDO.getReports().forEach(item -> {
            ApplicationRelation applicationRelation = new ApplicationRelation();
            // The relation name is the zh_CN entry of the report's name map; no other language is
            // kept on the relation.
            applicationRelation.setName(item.getName().get("zh_CN"));
            applicationRelation.setType(TreeNodeTypeEnum.ACTIVITY.getCode());
            applicationRelation.setAppCode(reportReplaceDO.getProductCode());
            applicationRelation.setCode(item.getId());
            applicationRelations.add(applicationRelation);
        });
        return applicationRelations;
    }

    private List<ActivityConfig> buildActivityConfigsByReportReplaceDO(ReportReplaceDO reportReplaceDO) {
        List<ActivityConfig> configs = new LinkedList<>();
        reportReplaceDO.getReports().forEach(item -> {
            ActivityConfig activityConfig = new ActivityConfig();
            // Report configs are always created with dependOnGroundEnd false, and application set
            // to the product code.
            activityConfig.setDependOnGroundEnd(false);
            activityConfig.setCode(item.getId());
            activityConfig.setApplication(reportReplaceDO.getProductCode());
            configs.add(activityConfig);
        });
        return configs;
    }

    private List<Neo4jActivity> buildActivitiesByReportReplaceDO(ReportReplaceDO reportReplaceDO) {
        List<Neo4jActivity> activities = new LinkedList<>();

        reportReplaceDO.getReports().forEach(item -> {
            Neo4jActivity activity = new Neo4jActivity();
            activity.setCode(item.getId());
            activity.setName(item.getName().get("zh_CN"));
            activity.setNameSpace(reportReplaceDO.getProductCode());

            // "mobile" maps to MOBI-STATEMENT, while "pc" and any other mode map to STATEMENT; a
            // null mode throws NullPointerException from the string switch.
            switch (item.getMode()) {
                case "mobile":
                    activity.setPattern("MOBI-STATEMENT");
                    break;
                case "pc":
                    activity.setPattern("STATEMENT");
                    break;
                default:
                    activity.setPattern("STATEMENT");
                    break;
            }

            // Category is STATEMENT for both patterns.
            activity.setCategory("STATEMENT");

            //set language
            Map nameLang = new HashMap();
            nameLang.put("en_US", item.getName().get("en_US"));
            nameLang.put("zh_TW", item.getName().get("zh_TW"));
            Map langMap = new HashMap();
            langMap.put("name", nameLang);
            activity.setLang(langMap);

            activities.add(activity);
        });

        return activities;
    }

    //judge whether the any activity code conflicts with the currently submitted reports ID; the product's own reports are replaced, so they do not conflict
    private boolean judgeIfReportsExist(List<ReportDO> reports, String productCode) {
        // Example: product P submits r1 and r2; Neo4j holds r1 in P with pattern STATEMENT, which
        // is dropped from the list, and r2 in product Q, which remains, so the result is true and
        // the request is rejected.
        List<String> reportsCodes = reports.stream().map(ReportDO::getId).collect(Collectors.toList());
        List<Neo4jActivity> activities = neo4jActivityService.findActivityByCodes(reportsCodes);
        activities.removeIf(activity -> productCode.equals(activity.getNameSpace()) && ListUtil.toList("STATEMENT", "MOBI-STATEMENT").contains(activity.getPattern()));
        if (!CollectionUtils.isEmpty(activities)) {
            return true;
        }
        return false;
    }

    @OperationRecordCommit
    private void clearTBBReports(ReportReplaceDO reportReplaceDO) {
        String productCode = reportReplaceDO.getProductCode();
        UserHelper.getCurrentUser();
        //remove activities from neo4j
        List<Neo4jActivity> PCCReports = neo4jActivityService.findByApplicationAndPattern(productCode, ListUtil.toList("STATEMENT", "MOBI-STATEMENT"));
        List<String> codeList = PCCReports.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());

        //delete from neo4j
        neo4jActivityService.deleteByCodes(codeList);
        if(!CollectionUtils.isEmpty(PCCReports)){
            PCCReports.forEach(t -> RecordCommitLocal.add(new OperationRecordWrapper(t.getNameSpace(), "neo4jActivity", JSON.parseObject(JSON.toJSONString(t)), "delete")));
        }
        //delete from mongo
        Query query = new Query();
        // Relations are limited to the activity tree-node type, while the config query below
        // matches on code alone.
        query.addCriteria(Criteria.where("code").in(codeList).and("type").is(TreeNodeTypeEnum.ACTIVITY.getCode()));
        List<ApplicationRelation> list = applicationRelationMongoDao.find(query);
        applicationRelationMongoDao.remove(query);
        if(!CollectionUtils.isEmpty(list)){
            list.forEach(t -> RecordCommitLocal.add(new OperationRecordWrapper(t.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(t)), "delete")));
        }

        Query query1 = new Query();
        query1.addCriteria(Criteria.where("code").in(codeList));
        List<ActivityConfig> list1 = mongoUserRepositoryDecorator.find(query1, ActivityConfig.class);
        mongoUserRepositoryDecorator.delete(query1, ActivityConfig.class);
        if(!CollectionUtils.isEmpty(list1)){
            list1.forEach(t -> RecordCommitLocal.add(new OperationRecordWrapper(t.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(t)), "delete")));
        }

        //also remove relations and configs already bound to the submitted report codes
        List<String> newCodeList = reportReplaceDO.getReports().stream().map(ReportDO::getId).collect(Collectors.toList());
        Query query21 = new Query();
        query21.addCriteria(Criteria.where("code").in(newCodeList).and("type").is(TreeNodeTypeEnum.ACTIVITY.getCode()));
        List<ApplicationRelation> list2 = applicationRelationMongoDao.find(query21);
        applicationRelationMongoDao.remove(query21);
        if(!CollectionUtils.isEmpty(list2)){
            list2.forEach(t -> RecordCommitLocal.add(new OperationRecordWrapper(t.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(t)), "delete")));
        }

        Query query31 = new Query();
        query31.addCriteria(Criteria.where("code").in(newCodeList));
        List<ActivityConfig> list3 = mongoUserRepositoryDecorator.find(query31, ActivityConfig.class);
        mongoUserRepositoryDecorator.delete(query31, ActivityConfig.class);
        if(!CollectionUtils.isEmpty(list3)){
            list3.forEach(t -> RecordCommitLocal.add(new OperationRecordWrapper(t.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(t)), "delete")));
        }
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    @Transactional
    public void clearTBBReportsByProductCode(String productCode){
        // Removes the product's STATEMENT and MOBI-STATEMENT activities: first their activity-type
        // relations and configs in Mongo, then the activities in Neo4j, queuing a DELETE commit
        // and a record for each removed document. An empty code list makes every "in" query match
        // nothing.
        UserHelper.getCurrentUser();
        //remove activity-application relations
        //remove activity configs
        //delete from mongo
        List<Neo4jActivity> PCCReports = neo4jActivityService.findByApplicationAndPattern(productCode, ListUtil.toList("STATEMENT", "MOBI-STATEMENT"));
        List<String> codeList = PCCReports.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());

        Query query = new Query();
        query.addCriteria(Criteria.where("code").in(codeList).and("type").is(TreeNodeTypeEnum.ACTIVITY.getCode()));
        List<ApplicationRelation> arList = applicationRelationMongoDao.find(query);
        applicationRelationMongoDao.remove(query);
        if(!CollectionUtils.isEmpty(arList)){
            arList.forEach(ar -> {
                CommitLocal.add(new CommitWrapper(ar, ar.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.DELETE));
                RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(ar)), "delete"));
            });
        }

        Query query1 = new Query();
        query1.addCriteria(Criteria.where("code").in(codeList));
        List<ActivityConfig> acList = mongoUserRepositoryDecorator.find(query1, ActivityConfig.class);
        mongoUserRepositoryDecorator.delete(query1, ActivityConfig.class);
        if(!CollectionUtils.isEmpty(acList)){
            acList.forEach(ac -> {
                CommitLocal.add(new CommitWrapper(ac, ac.getApplication(), "activityConfigs", DBType.MONGO, ActionType.DELETE));
                RecordCommitLocal.add(new OperationRecordWrapper(ac.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(ac)), "delete"));
            });
        }

        //remove activities from neo4j
        List<Neo4jActivity> activityList = neo4jActivityService.findActivityByCodes(codeList);
        neo4jActivityService.deleteByCodes(codeList);
        if(!CollectionUtils.isEmpty(activityList)){
            activityList.forEach(activity -> {
                CommitLocal.add(new CommitWrapper(activity, activity.getNameSpace(), "activity", DBType.NEO4J, ActionType.DELETE));
                RecordCommitLocal.add(new OperationRecordWrapper(activity.getNameSpace(), "neo4jActivity", JSON.parseObject(JSON.toJSONString(activity)), "delete"));
            });
        }
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    @Transactional
    public void initAndSyncData(ReportReplaceDO reportReplaceDO){
        //step 1: delete PCC reports
        //remove activity-application relations
        //remove activity configs
        //remove activities from neo4j
        //check if the product code exist in the app
        Application application = applicationMongoDao.getApplication(new Query(Criteria.where("abandon").is(0).and("code").is(reportReplaceDO.getProductCode())));
        if(null == application){
            throw new BusinessException("App does not exist");
        }
        // clearTBBReports also removes relations and configs already bound to the submitted report
        // ids, which writeNewReportToDB then recreates.
        clearTBBReports(reportReplaceDO);

        //step 2: save reports
        //save activities to neo4j
        //save activity configs to mongo
        //save activity-application relations to mongo
        writeNewReportToDB(reportReplaceDO);

    }

    @Override
    public void saveFavourite(FavouriteActivity favouriteActivity, String token) {
        // A blank code means a new favourite; otherwise the document with that code is updated.
        if (StrUtil.isBlank(favouriteActivity.getCode())) {
            //新增
            String tenantId = tenantService.getTenantByToken(token);
            // A random UUID without hyphens becomes the favourite's code.
            String code = IdUtil.fastSimpleUUID();
            favouriteActivity.setCategory("activity");
            favouriteActivity.setCode(code);
            favouriteActivity.setCreateTime(new Date());
            favouriteActivity.setUpdateTime(new Date());
            favouriteActivity.setTenantId(tenantId);
            favouriteActivity.setUserId(UserHelper.getCurrentUser().getId());
            // New favourites always get category "activity" and take their tenant from the token
            // and their userId from the current user.
            mongoUserRepositoryDecorator.save("favourite", favouriteActivity, favouriteActivity.getApplication());
        } else {
            //修改
            String json = JSON.toJSONString(favouriteActivity);
            JSONObject jsonObject = JSON.parseObject(json);
            // Owner and timestamp fields are stripped so an update cannot change who owns the
            // favourite or when it was created; updateTime is then set to now.
            jsonObject.fluentRemove("createTime").fluentRemove("updateTime").fluentRemove("userId").fluentRemove("tenantId");
            Update update = new Update();
            jsonObject.forEach((k, v) -> update.set(k, v));
            update.set("updateTime", new Date());
            // Upsert by code, so a code that matches no document creates one from the remaining
            // fields.
            mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(favouriteActivity.getCode())), update, "favourite", favouriteActivity.getApplication());
        }
        String type = favouriteActivity.getType();
        //清除redis缓存,查询时从mongo重新获取
        if (FavouriteTypeEnum.PUBLIC.getCode().equals(type)) {
            redisService.del("favouriteActivity");
        } else {
            redisService.del("favouriteActivity_" + UserHelper.getCurrentUser().getId());
        }
    }

    @Override
    public List<Object> queryFavourite(String type) {
        List<Object> favouriteActivities;
        if (FavouriteTypeEnum.PUBLIC.getCode().equals(type)) {
            //从redis中获取 如果没有就从mongo中获取
            favouriteActivities = redisService.lRange("favouriteActivity", 0L, -1L);
            if (CollUtil.isEmpty(favouriteActivities)) {
                // The Mongo result is returned as is and is not put back into Redis here.
                favouriteActivities = mongoUserRepositoryDecorator.find("favourite", new Query(Criteria.where("type").is(type)), Object.class);
            }
        } else {
            favouriteActivities = redisService.lRange("favouriteActivity_" + UserHelper.getCurrentUser().getId(), 0L, -1L);
            if (CollUtil.isEmpty(favouriteActivities)) {
                // Non-public favourites are filtered by the current user as well as the type.
                favouriteActivities = mongoUserRepositoryDecorator.find("favourite", new Query(Criteria.where("type").is(type).and("userId").is(UserHelper.getCurrentUser().getId())), Object.class);
            }
        }
        return favouriteActivities;
    }

    /**
     * Validates keys before saving: a graph or activity without code or tenantId fails with
     * PARAM_NOT_COMPLETE, and a record without objectId whose code and tenant already exist fails
     * with PRIMARY_KEY_EXIST. It returns false whenever it does not throw.
     */
    private boolean primaryKeyExist(FlowGraph flowGraph, List<Activity> activities) {
        if (StringUtils.isEmpty(flowGraph.getCode()) || StringUtils.isEmpty(flowGraph.getTenantId())) {
            throw new ServiceException(ResultBean.fail(ResultCode.PARAM_NOT_COMPLETE));
        }
        Query query1 = new Query();
        // "in" with a single value matches the same documents as an equality test on code.
        query1.addCriteria(Criteria.where("code").in(flowGraph.getCode()).and("tenantId").is(flowGraph.getTenantId()));
        if (StringUtils.isEmpty(flowGraph.getObjectId()) && flowGraphMongoDao.findOne(query1) != null) {
            log.error("FlowGraph code={} tenantId={} primary key exists.", flowGraph.getCode(), flowGraph.getTenantId());
            throw new ServiceException(ResultBean.fail(ResultCode.PRIMARY_KEY_EXIST));
        }
        activities.forEach(activity -> {
            if (StringUtils.isEmpty(activity.getCode()) || StringUtils.isEmpty(activity.getTenantId())) {
                throw new ServiceException(ResultBean.fail(ResultCode.PARAM_NOT_COMPLETE));
            }
            Query query2 = new Query();
            query2.addCriteria(Criteria.where("code").in(activity.getCode()).and("tenantId").is(activity.getTenantId()));
            if (StringUtils.isEmpty(activity.getObjectId()) && activityMongoDao.findOne(query2) != null) {
                log.error("Activity code={} tenantId={} primary key exists.", activity.getCode(), activity.getTenantId());
                throw new ServiceException(ResultBean.fail(ResultCode.PRIMARY_KEY_EXIST));
            }
        });
        return false;
    }

    private String getActivityPath(Activity activity) {
        // Example: application app1, database db1, code A1 and tenant T1 give
        // "./src/main/resources/middle/mongo/app1/db1/activity/A1-T1.json".
        return String.format("./src/main/resources/middle/mongo/%s/%s/%s/%s-%s.json",
                activity.getApplication(),
                mongodbConfig.getDatabase(),
                "activity",
                activity.getCode(),
                activity.getTenantId());
    }

    private void writeActivityToJson(Activity activity) {
        writeToJson(getActivityPath(activity), activity.getCode(), activity);
    }

    private void deleteActivityJson(Activity activity) {
        deleteJson(getActivityPath(activity), activity.getCode());
    }

    private String getFlowGraphPath(FlowGraph flowGraph) {
        // Same layout as the activity path with "flowGraph" as the folder, e.g.
        // ".../app1/db1/flowGraph/F1-T1.json".
        return String.format("./src/main/resources/middle/mongo/%s/%s/%s/%s-%s.json",
                flowGraph.getApplication(),
                mongodbConfig.getDatabase(),
                "flowGraph",
                flowGraph.getCode(),
                flowGraph.getTenantId());
    }

    private void writeFlowGraphToJson(FlowGraph flowGraph) {
        writeToJson(getFlowGraphPath(flowGraph), flowGraph.getCode(), flowGraph);
    }

    private void deleteFlowGraphJson(FlowGraph flowGraph) {
        deleteJson(getFlowGraphPath(flowGraph), flowGraph.getCode());
    }

    @Override
    public void copyFlowGraph(Task oldTask, Task newTask) {
        // Copies the old task's graph, including a SYSTEM fallback copy, and each activity it
        // references into new documents for newTask; a task with no graph is left without one.
        FlowGraph flowGraph = getGraph(oldTask.getFlowCode(), oldTask.getTenantId());
        if (flowGraph == null) {
            return;
        }
        List<Activity> activities = new ArrayList<>();
        for (FlowNode node : flowGraph.getNodes()) {
            if ("activity".equals(node.getType())) {
                Activity activity = getFlowGraphActivity(node.getActivityCode(), flowGraph.getTenantId());
                if (activity != null) {
                    // formatNew adapts the copy to the new task, and the node is pointed at
                    // whatever code the copy ends up with; nodes whose activity is missing keep
                    // their old code.
                    activity.formatNew(newTask);
                    activities.add(activity);
                    node.setActivityCode(activity.getCode());
                    RecordCommitLocal.add(new OperationRecordWrapper(activity.getApplication(), "activity", JSON.parseObject(JSON.toJSONString(activity)), "create"));
                }
            }
        }
        if (!activities.isEmpty()) {
            // The copies are batch-inserted, and only operation records are queued for them, no
            // CommitWrappers.
            activityMongoDao.insertAll(activities);
        }
        // The graph is reformatted after its nodes have been rewritten, so the saved copy
        // references the new activity codes.
        flowGraph.formatNew(newTask);
        flowGraphMongoDao.save(flowGraph);
        RecordCommitLocal.add(new OperationRecordWrapper(flowGraph.getApplication(), "flowGraph", JSON.parseObject(JSON.toJSONString(flowGraph)), "create"));
    }

    @Override
    public void updateTenantId(String code, String oldTenantId, String newTenantId) {
        // Exact lookup under the old tenant, with no SYSTEM fallback; an unknown code changes
        // nothing.
        FlowGraph flowGraph = flowGraphMongoDao.findByCodeAndTenantId(code, oldTenantId);
        if (flowGraph != null) {
            for (FlowNode node : flowGraph.getNodes()) {
                if ("activity".equals(node.getType())) {
                    // Activities are read with the graph's tenant, which still equals oldTenantId
                    // at this point, and saved directly without commit wrappers or records.
                    Activity activity = activityMongoDao.getActivityByCodeAndTenantId(node.getActivityCode(), flowGraph.getTenantId());
                    if (activity != null) {
                        activity.setTenantId(newTenantId);
                        activityMongoDao.save(activity);
                    }
                }
            }
            // Only the graph goes through saveFlowGraph, which queues an update and resets
            // adpStatus from the current thread.
            flowGraph.setTenantId(newTenantId);
            saveFlowGraph(flowGraph);
        }
    }

    @Override
    public void saveDataConversionActivity(ActivityDataConversionReq req) {
        // The task's data transformation rule is stored first, then the activity is built from the
        // same request and saved.
        taskService.saveDataConversion(TaskDataTransRuleDto.builder()
                .dataKey(req.getDataKey())
                .taskCode(req.getTaskCode())
                .type(req.getType())
                .activityCode(req.getCode())
                .inputDataCode(req.getInputDataCode())
                .build());
        Activity activity = new Activity();
        // Properties are copied by matching names, so only request fields that also exist on
        // Activity reach the saved activity.
        BeanUtils.copyProperties(req, activity);
        this.saveActivity(activity);
    }

    @Override
    public void deleteDataConversionActivity(ActivityDataConversionReq req) {
        taskService.deleteDataConversion(TaskDataTransRuleDto.builder()
                .dataKey(req.getDataKey())
                .taskCode(req.getTaskCode())
                .type(req.getType())
                .activityCode(req.getCode())
                .inputDataCode(req.getInputDataCode())
                .build());
        // The rule is always removed, but the activity is deleted only when the request has a
        // non-blank code.
        if (StringUtils.hasText(req.getCode())) {
            this.deleteActivity(req.getCode(), req.getTenantId());
        }
    }

    @Override
    public void copyDataConversionActivity(Task oldTask, Task newTask) {
        // Rules are read from newTask, which is expected to hold the copied rules still pointing
        // at the old activity codes; with no rules, newTask is not saved here.
        List<DataTransRule> dataTransRules = newTask.getDataTransRules();
        if (CollectionUtils.isEmpty(dataTransRules)) {
            return;
        }
        List<Activity> activities = new ArrayList<>();
        for (DataTransRule dataTransRule : dataTransRules) {
            // Activities are looked up under the old task's tenant, with the SYSTEM fallback.
            Activity activity = getFlowGraphActivity(dataTransRule.getActivityCode(), oldTask.getTenantId());
            if (activity != null) {
                activity.formatNew(newTask);
                activities.add(activity);
                // Each rule is repointed at the copy's code; rules whose activity is missing keep
                // their old code.
                dataTransRule.setActivityCode(activity.getCode());
                RecordCommitLocal.add(new OperationRecordWrapper(activity.getApplication(), "activity", JSON.parseObject(JSON.toJSONString(activity)), "create"));
            }
        }
        if (!activities.isEmpty()) {
            activityMongoDao.insertAll(activities);
        }
        // The new task is saved so the rewritten rule codes persist, with an update record but no
        // CommitWrapper.
        taskMongoDao.save(newTask);
        RecordCommitLocal.add(new OperationRecordWrapper(newTask.getApplication(), "task", JSON.parseObject(JSON.toJSONString(newTask)), "update"));
    }

    @Override
    public void deleteDataConversionActivity(Task task) {
        // Deletes the activity behind every data transformation rule under the task's tenant;
        // codes with no activity are passed over by deleteActivity.
        List<DataTransRule> dataTransRules = task.getDataTransRules();
        if (CollectionUtils.isEmpty(dataTransRules)) {
            return;
        }
        for (DataTransRule dataTransRule : dataTransRules) {
            this.deleteActivity(dataTransRule.getActivityCode(), task.getTenantId());
        }
    }

    @Override
    public Pagination<QueryActivityConfigsByPageRespVo> queryActivityConfigsByPage(int pageNum,
                                                                                   int pageSize) {
        // Caps the page size at 1000; smaller values are passed on unchanged.
        if (pageSize > 1000) {
            throw new BusinessException("pageSize最大1000");
        }

        // Reports are matched by category ABI-STATEMENT and pattern STATEMENT in the Mongo
        // collection mapped to Neo4jActivity.
        Criteria criteria = Criteria.where("category").is("ABI-STATEMENT")
                .and("pattern").is("STATEMENT");
        Query query = Query.query(criteria);

        // A zero count returns an empty page early, before pageNum and pageSize reach PageRequest.
        long total = this.mongoUserRepositoryDecorator.count(query, Neo4jActivity.class);
        if (total == 0) {
            return Pagination.<QueryActivityConfigsByPageRespVo>builder()
                    .curPageNum(pageNum)
                    .totalPageNum(0)
                    .limit(pageSize)
                    .total(0L)
                    .data(Collections.emptyList())
                    .build();
        }

        // pageNum is one-based; PageRequest.of rejects a negative index or a size below one with
        // IllegalArgumentException, so pageNum 0 or pageSize 0 fails here.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        query.with(pageable);
        // Sorting by _id descending keeps the paging order stable between requests.
        query.with(Sort.by(Sort.Order.desc("_id")));

        List<Neo4jActivity> list = this.mongoUserRepositoryDecorator.find(query, Neo4jActivity.class);
        // 封装数据
        List<QueryActivityConfigsByPageRespVo> respVoList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(list)) {
            // The applications of the page's reports are loaded in one query and indexed by code
            // for the loop below.
            List<String> applicationCodeList = list.stream().map(Neo4jActivity::getNameSpace).collect(Collectors.toList());
            List<Application> applicationList = applicationMongoDao.getApplications(
                    new Query(Criteria.where("code").in(applicationCodeList)));
            // Collectors.toMap throws IllegalStateException if two loaded applications share a
            // code.
            Map<String, Application> appMap = applicationList.stream()
                    .collect(Collectors.toMap(Application::getCode, Function.identity()));

            for (Neo4jActivity neo4jActivity : list) {
                QueryActivityConfigsByPageRespVo respVo = new QueryActivityConfigsByPageRespVo();
                respVo.setCode(neo4jActivity.getCode());
                respVo.setName(neo4jActivity.getName());
                respVo.setApplication(neo4jActivity.getNameSpace());
                Map<String, Object> lang = new HashMap<>();
                // The response lang holds the report's "name" entry and, when its application is
                // found, that application's "name" entry under applicationName.
                if (Objects.nonNull(neo4jActivity.getLang())) {
                    lang.put("name", neo4jActivity.getLang().get("name"));
                }
                Application application = appMap.get(neo4jActivity.getNameSpace());
                if (Objects.nonNull(application)) {
                    respVo.setApplicationName(application.getName());
                    if (Objects.nonNull(application.getLang())) {
                        lang.put("applicationName", application.getLang().get("name"));
                    }
                }
                respVo.setLang(lang);
                respVoList.add(respVo);
            }
        }
        // Ceiling division: total 25 with pageSize 10 gives (25 + 9) / 10 = 3 pages.
        long totalPages = (total + pageSize - 1) / pageSize;

        return Pagination.<QueryActivityConfigsByPageRespVo>builder()
                .curPageNum(pageNum)
                .totalPageNum((int) totalPages)
                .limit(pageSize)
                .total(total)
                .data(respVoList)
                .build();
    }

    @Override
    public List<CheckResIdUsedRespVo> checkResIdUsed(List<String> residList) {
        // An empty or null list returns an empty result without querying.
        if (CollectionUtils.isEmpty(residList)) {
            return Collections.emptyList();
        }

        // Requests with more than 1000 resids are rejected.
        if (residList.size() > 1000) {
            throw new BusinessException("residList最大1000");
        }

        Criteria criteria = Criteria.where("resid").in(residList);
        Query query = Query.query(criteria);

        List<AbiSyncData> abiSyncDataList = this.mongoUserRepositoryDecorator.find(query, AbiSyncData.class);
        // Resids found in AbiSyncData count as used; the result lists only the unused ones.
        List<String> existResIdList = abiSyncDataList.stream().map(AbiSyncData::getResid).collect(Collectors.toList());

        List<CheckResIdUsedRespVo> respVoList = new ArrayList<>();
        // Example: input ["a", "b"] with AbiSyncData holding "a" returns one entry, resId "b" with
        // status "noUsed"; a resid repeated in the input appears repeatedly in the output.
        for (String s : residList) {
            if (!existResIdList.contains(s)) {
                CheckResIdUsedRespVo respVo = new CheckResIdUsedRespVo();
                respVo.setResId(s);
                respVo.setStatus("noUsed");
                respVoList.add(respVo);
            }
        }
        return respVoList;
    }
}
