/*
 * Turns a stored process definition into the JSON documents its runtime reads: one project, one
 * task per manual, start or wait node, page views for node forms, dynamic-assignment drop-down
 * configs, and branch conditions. Each piece is filled from a JSON template under template/process
 * by literal placeholder replacement, then parsed with fastjson and completed from the process,
 * its config nodes and links, and records read through the Mongo repositories. convertElement runs
 * the builders in a fixed order over the same Process; some steps change shared objects (a wait
 * node's taskName, each condition's incoming link) as they go.
 */
package com.drarenor.athena.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.compile.impl.ProcessCompile;
import com.drarenor.athena.constant.ProcessNodeTypeEnum;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmActionBase;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.ProcessElementVo;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pageview.work.DataSourceWork;
import com.drarenor.athena.domain.process.DataFilterVO;
import com.drarenor.athena.domain.process.DataStatesVO;
import com.drarenor.athena.domain.process.TaskDetailVO;
import com.drarenor.athena.dto.action.ActionIdAutoGenerationDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.DatasourceTypeEnum;
import com.drarenor.athena.enums.ModeEnum;
import com.drarenor.athena.enums.QueryPlanTypeEnum;
import com.drarenor.athena.http.EocServiceApiHelper;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.process.ActionMapping;
import com.drarenor.athena.mongodb.domain.process.CustomVariable;
import com.drarenor.athena.mongodb.domain.process.FieldMapping;
import com.drarenor.athena.mongodb.domain.process.FieldOpenWindow;
import com.drarenor.athena.mongodb.domain.process.NodeExtendConfig;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.process.ProcessConfig;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigLink;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import com.drarenor.athena.mongodb.domain.process.Savestrategy;
import com.drarenor.athena.mongodb.domain.process.SourceSubApproveConditionDropDownConfig;
import com.drarenor.athena.mongodb.domain.process.StrategyConfig;
import com.drarenor.athena.mongodb.domain.process.SubApproveConditionDropDownConfig;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.task.AtmcData;
import com.drarenor.athena.mongodb.domain.task.Identity;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Phase;
import com.drarenor.athena.mongodb.domain.task.PlanEndTimeDefinition;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.dataEntry.impl.PageDesignDateEntryServiceImpl;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.task.graph.Graph;
import com.drarenor.athena.service.task.graph.Link;
import com.drarenor.athena.service.task.graph.Node;
import com.drarenor.athena.utils.actionMetaData.ActionMetaDataUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import jakarta.annotation.Nullable;
import jakarta.annotation.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Stateless Spring singleton: every field is an injected collaborator or a constant, so one
 * instance can serve concurrent conversions as long as callers do not share the Process they pass
 * in.
 */
@Service
@Slf4j
public class ProcessConvertElementUtil {
    /**
     * Primary repository, read for form designs when the module is tenant_dtd or tenant_process,
     * for every start-project form, and for the preset button definitions matched by key in
     * getSubmitActions.
     */
    @Autowired
    @Qualifier("mongoPrimaryRepositoryDecorator")
    private MongoUserRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    /**
     * Versioned repository, used for PageView lookups by code and for manual-node form designs
     * outside the two tenant modules named in getPageViewByManualNode.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private RuleService ruleService;
    /**
     * Injected as a lazy proxy, so the DAO bean is only resolved on first use; it gives page
     * design models by code and service code for action id generation and query-plan data sources.
     */
    @Autowired
    @Lazy
    protected PageDesignModelDao pageDesignModelDao;
    @Resource
    private DataViewMongoDao dataViewMongoDao;
    @Autowired
    private ActionMetaDataUtils actionMetaDataUtils;
    @Autowired
    private EocServiceApiHelper eocServiceApiHelper;
    /**
     * Lazy proxy to the compiler that turns plan end times, strategy configs and condition queries
     * into their runtime form; it is only used from inside task and condition building.
     */
    @Autowired
    @Lazy
    private ProcessCompile processCompile;

    private static final String PLAN_END_TIME_TYPE_NO = "no";
    /**
     * Preset button keys whose actionId and serviceName are replaced by the model's UPDATE api in
     * getSubmitActions, when a page design model was found for the node's model code.
     */
    private static final List<String> keysNeedActionId = Arrays.asList("workflow-act-agree","workflow-act-submit","workflow-act-save","workflow-act-return", "workflow-act-disagree");

    @Autowired
    private PageDesignDateEntryServiceImpl pageDesignDateEntryServiceImpl;

    /**
     * Builds the whole conversion for one process; module only changes which repository
     * manual-node forms are read from. Steps run in order project, tasks, page views, drop-downs,
     * conditions, and getCondition writes condition data into the process's link objects, so
     * callers should not reuse the process expecting links unchanged.
     */
    public ProcessElementVo convertElement(Process process, String module) {
        ProcessElementVo processElementVo = new ProcessElementVo();

        String adpType = process.getAdpType();

        // 组合场景，不生成project
        if (StringUtils.isNotBlank(adpType) && adpType.equals("workflowTask")) {
            log.info("组合场景不生成project，流程id:{}", process.getProcessId());
        } else {
            processElementVo.setProject(getProject(process));
        }
        // getTask reads the task template once and hands the same text to each node, so template
        // changes apply to every generated task alike.
        processElementVo.setTasks(getTask(process));
        processElementVo.setPageViews(getPageView(process, module));
        processElementVo.setSubApproveConditionDropDown(getSubApproveConditionDropDown(process));
        processElementVo.setProcessConditions(getCondition(process));
        return processElementVo;
    }

    /**
     * Produces a one-element list holding the project JSON. Phases come from manual approve and
     * execution nodes, main-line task ids from those plus start nodes, and the rest from
     * process-level fields. The process config is read before it is checked, so callers must pass
     * a process whose processConfig and lang map are set.
     */
    public List<JSONObject> getProject(Process process) {
        String filePath = "template/process/project/process_project_#{code}.json";
        String content = FileUtils2.readObjectFromFilePath(filePath, String.class);
        // The project-name language entry is used only when all three locales are non-blank; if it
        // is missing or any of zh_CN, zh_TW, en_US is blank, the whole processName entry is used
        // instead.
        MultiLanguageDTO<String> name = process.getLang().get("projectName");
        if (null == name || StringUtils.isAnyBlank(name.getZh_CN(),name.getZh_TW(),name.getEn_US())) {
            name = process.getLang().get("processName");
        }

        // Subject text is the configured project name unless blank, else the process name; for
        // example projectName " " with processName "Purchase" puts "Purchase" into #{name}.
        String subjectRule = StringUtils.isBlank(process.getProcessConfig().getProjectName()) ? process.getProcessName() : process.getProcessConfig().getProjectName();
        // String.replace swaps every occurrence, so #{code} and #{processId} both receive the
        // process id wherever they appear in the template text.
        content = content.replace("#{code}", process.getProcessId()).replace("#{name}", subjectRule)
                .replace("#{application}", process.getApplication()).replace("#{processId}", process.getProcessId());
        JSONObject projectObject = JSONObject.parseObject(content);
        projectObject.put("daemon", process.getDaemon());
        List<Phase> phaseList = new ArrayList<>();
        List<String> taskIdList = new ArrayList<>();

        if (process.getProcessConfig() != null && CollUtil.isNotEmpty(process.getProcessConfig().getNodes())) {
            List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
            for (ProcessConfigNode processNode : nodes) {
                // Only manual approve and manual execution nodes become phases; each phase lists
                // just its own node id in taskCodes and is also recorded as a candidate main-line
                // task.
                if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                        || processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())) {
                    Phase phase = new Phase();
                    Boolean milestone = processNode.getMilestone();
                    // A null milestone counts as included; only an explicit false skips the node,
                    // and then it is left out of the phase list and of taskIdList too.
                    if (null != milestone && !milestone) {
                        continue;
                    }
                    phase.setCode(processNode.getId());
                    phase.setName(processNode.getTaskName());
                    if (null != processNode.getSort()) {
                        phase.setSort(processNode.getSort());       
                    }
                    phase.setIsHideKey(processNode.getIsHideKey());
                    // The phase name gets zh_CN and en_US both set to the plain task name; zh_TW
                    // comes from the node's taskName language entry, or null when that entry or
                    // its zh_TW value is missing.
                    MultiLanguageDTO<?> taskNameLanguage = processNode.getLang().get("taskName");
                    Map<String, Map<String, String>> lang = new HashMap<>();
                    Map<String, String> map = new HashMap<>();
                    map.put("zh_CN", processNode.getTaskName());
                    map.put("zh_TW", null == taskNameLanguage || null == taskNameLanguage.getZh_TW() ? null : (String) taskNameLanguage.getZh_TW());
                    map.put("en_US", processNode.getTaskName());
                    lang.put("taskName", map);
                    phase.setLang(lang);
                    List<String> taskCodes = new ArrayList<>();
                    taskCodes.add(processNode.getId());
                    phase.setTaskCodes(taskCodes);
                    phaseList.add(phase);
                    taskIdList.add(processNode.getId());
                }
                // 开始节点：项目可手动发起，使用dsl页面模型，并计入主线任务
                if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())) {
                    projectObject.put("manualAble", true);
                    projectObject.put("_pageModel", "dsl");
                    projectObject.put("executeType", "mainline");
                    // Start nodes add no phase but are still candidates for mainLineTasks, and
                    // they switch the project to manual start with the dsl page model and mainline
                    // execution type.
                    taskIdList.add(processNode.getId());
                }
            }
        }
        // 将milestones按sort顺序排序
        if(CollUtil.isNotEmpty(phaseList)){
            // Phases are ordered by ascending sort; nodes without a sort keep whatever sort a new
            // Phase starts with.
            phaseList = phaseList.stream().sorted(Comparator.comparing(Phase::getSort)).collect(Collectors.toList());
        }

        ProcessConfig processConfig = process.getProcessConfig();
        // 流程输入值存入project
        if(Objects.nonNull(processConfig)){
            // inputData is copied whenever a config exists, even if its value is null, which
            // overwrites any inputData in the template.
            projectObject.put("inputData",processConfig.getInputData());
        }
        if (processConfig != null && StringUtils.isNotBlank(processConfig.getSourceName())) {
            // 配置了sourceName时才添加sourceName字段
            projectObject.put("sourceName", processConfig.getSourceName());
            // The lang object comes from the project template; sourceName and the description
            // language entry are added to it only when a source name is configured.
            JSONObject langObject = (JSONObject) projectObject.get("lang");
            langObject.put("sourceName", process.getLang().get("sourceName"));
            langObject.put("description", process.getLang().get("projectDescription"));
            projectObject.put("lang", langObject);
            projectObject.put("description", processConfig.getProjectDescription());
        }
        // The chosen project name language entry goes into lang.name whenever the template has a
        // lang object, independent of the sourceName branch above.
        JSONObject lang = projectObject.getJSONObject("lang");
        if(lang != null){
            lang.put("name", name);
        }

        //自定义项目任务卡片
        assert processConfig != null;
        // With a custom project card, an AtmcData entry under the key athena_card_data is appended
        // to any atmcDatas from the template and pageCode is set to the process id; otherwise
        // pattern is cleared instead.
        Boolean enableCustomProjectCard = processConfig.getEnableCustomProjectCard();
        if (enableCustomProjectCard != null && enableCustomProjectCard) {
            AtmcData atmcData = new AtmcData();
            atmcData.setAthenaKey("athena_card_data");
            atmcData.setProVarKey("athena_card_data");
            JSONArray atmcDatas = projectObject.getJSONArray("atmcDatas");
            if (CollUtil.isEmpty(atmcDatas)) {
                atmcDatas = new JSONArray();
            }
            atmcDatas.add(atmcData);
            projectObject.put("atmcDatas", atmcDatas);
            projectObject.put("pageCode", process.getProcessId());
        } else {
            projectObject.put("pattern", null);
        }
        //里程碑列表
        projectObject.put("phases", phaseList);
        projectObject.put("processId", process.getProcessId());
        // Merge fields are copied only when merge is explicitly true; dueDateTimeDistance and
        // mergeFields are then added only when set and non-empty respectively.
        if (Objects.nonNull(process.getMerge()) && process.getMerge()) {
            projectObject.put("merge", process.getMerge());
            //合并时的截止日期
            if (Objects.nonNull(process.getDueDateTimeDistance())) {
                projectObject.put("dueDateTimeDistance", process.getDueDateTimeDistance());
            }
            if (CollectionUtil.isNotEmpty(process.getMergeFields())) {
                projectObject.put("mergeFields", process.getMergeFields());
            }
        }

        // taskIdList at this point holds the milestone manual nodes and start nodes, in node
        // order; getMainLineTasks keeps those lying between the start and end nodes.
        List<String> mainLineTasks = getMainLineTasks(taskIdList, process);
        projectObject.put("mainLineTasks", mainLineTasks);

        // 动态分派配置开启
        if (BooleanUtils.isTrue(process.getSupportConditionAssign())) {
            JSONObject config = projectObject.getJSONObject("config");
            if (Objects.isNull(config)) {
                config = new JSONObject();
            }
            config.put("supportConditionAssign", true);
            projectObject.put("config", config);
        }

        // The person in charge becomes an or-sign over the converted identities; when conversion
        // gives null or an empty list the whole personInCharge field is set to null, so no
        // template defaults remain.
        List<Identity> identities = convertExecutorToIdentities(process.getPersonInCharge());
        if(CollUtil.isNotEmpty(identities)){
            JSONObject personInCharge = projectObject.getJSONObject("personInCharge");
            personInCharge.put("identities", identities);
            personInCharge.put("processType", "signOr");
            // Only the first variable entry of personInCharge is kept, with variableName filled
            // from variableCode when empty, as done by listConvertObject.
            personInCharge.put("variable", listConvertObject(process.getPersonInCharge().get("variable")));
            personInCharge.put("source", process.getPersonInCharge().get("source"));
        }else{
            projectObject.put("personInCharge", null);
        }

        // Engine and interactive settings are copied as-is from the process, including null
        // values.
        projectObject.put("engine", process.getEngine());
        projectObject.put("allowInteractiveFlag", process.getAllowInteractiveFlag());
        projectObject.put("interactiveAbleConfig", process.getInteractiveAbleConfig());

        List<JSONObject> projectList = new ArrayList<>();
        projectList.add(projectObject);

        return projectList;
    }

    @NotNull
    private List<String> getMainLineTasks(List<String> taskIdList, Process process) {
        List<String> mainLineTasks = new ArrayList<>();
        if (process.getProcessConfig() == null || CollUtil.isEmpty(process.getProcessConfig().getNodes())) {
            // 流程中未定义节点，则没有主线任务
            return mainLineTasks;
        }
        ProcessConfig processProcessConfig = process.getProcessConfig();

        List<ProcessConfigNode> pNodes = processProcessConfig.getNodes();
        // The first node typed StartNode and the first typed EndNode are used; either id is null
        // when no such node exists, and that null goes straight to queryNodes.
        String startId = pNodes.stream().filter(e -> "StartNode".equals(e.getType())).map(ProcessConfigNode::getId).findFirst().orElse(null);
        String endId = pNodes.stream().filter(e -> "EndNode".equals(e.getType())).map(ProcessConfigNode::getId).findFirst().orElse(null);

        List<Node> nodes = new ArrayList<>();
        for (ProcessConfigNode nodeVo : processProcessConfig.getNodes()) {
            Node node = new Node(String.valueOf(nodeVo.getId()));
            nodes.add(node);
        }
        List<Link> links = new ArrayList<>();
        for (ProcessConfigLink relationShipVo : processProcessConfig.getLinks()) {
            Link link = new Link(String.valueOf(relationShipVo.getFromId()), String.valueOf(relationShipVo.getToId()));
            links.add(link);
        }

        Graph graph = new Graph(nodes, links);
        List<String> result = graph.queryNodes(startId, endId);

        // A set makes each membership test constant time; duplicates in the graph result would
        // still be added twice.
        Set<String> taskIdSet = new HashSet<>(taskIdList);
        for (String id : result) {
            if (taskIdSet.contains(id)) {
                mainLineTasks.add(id);
            }
        }

        return mainLineTasks;
    }

    /**
     * Walks every config node and keeps the non-null results of getNodeToTask, so node types that
     * map to no task are skipped without error.
     */
    private List<JSONObject> getTask(Process process) {
        String content = getContent();
        List<JSONObject> taskList = new ArrayList<>();
        if (process.getProcessConfig() != null && CollUtil.isNotEmpty(process.getProcessConfig().getNodes())) {
            List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
            for (ProcessConfigNode processNode : nodes) {
                JSONObject nodeToTask = getNodeToTask(content, processNode, process);
                if (Objects.nonNull(nodeToTask)) taskList.add(nodeToTask);
            }
        }
        return taskList;
    }

    /**
     * 读取模板文件
     */
    public String getContent() {
        // Raw task template text; callers replace the #{...} placeholders for each node before
        // parsing, so this text is never parsed itself.
        String filePath = "template/process/task/process_task_#{code}.json";
        return FileUtils2.readObjectFromFilePath(filePath, String.class);
    }

    /**
     * 将节点转换为任务
     */
    @Nullable
    public JSONObject getNodeToTask(String content, ProcessConfigNode processNode, Process process) {
        // Returns null for any node type other than manual approve, manual execution, start
        // project or wait. For the rest it fills the task template, adds node settings, assignment
        // and reassignment config, executors, plan end time, strategy config and interaction
        // flags, and returns the parsed task.
        if (!processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                && !processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())
                && !processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())
                && !processNode.get_nodeType().equals(ProcessNodeTypeEnum.WAIT.getNodeType())) {
            return null;
        }
        MultiLanguageDTO<?> taskNameLan = processNode.getLang().get("taskName");
        // Wait nodes take their display name from the node name: the name language entry replaces
        // the taskName one and the node's taskName field is overwritten, a change that stays on
        // the node after this call.
        if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.WAIT.getNodeType())) {
            taskNameLan = processNode.getLang().get("name");
            processNode.setTaskName(processNode.getName());
        }
        // #{code} and #{pageCode} both get the node id, so each task points at a page view coded
        // with its node id; a null task name becomes an empty string rather than the text null.
        String task = content.replace("#{code}", processNode.getId())
                .replace("#{name}", null == processNode.getTaskName() ? "" : processNode.getTaskName())
                .replace("#{pageCode}", processNode.getId()).replace("#{application}", process.getApplication());

        if (taskNameLan != null) {
            task = task.replace("#{name_TW}", null == taskNameLan.getZh_TW() ? "" : taskNameLan.getZh_TW().toString());
        } else {
            task = task.replace("#{name_TW}", "");
        }
        JSONObject taskObject = JSONObject.parseObject(task);
        taskObject.put("approvalNodes", processNode.getApprovalNodes());
        taskObject.put("bindForm", processNode.getBindForm());
        taskObject.put("fieldConfig", processNode.getFieldConfig());
        taskObject.put("processId", process.getProcessId());
        taskObject.put("drivenCategory", processNode.get_nodeType());
        if (Objects.nonNull(processNode.getConfig())) {
            taskObject.put("inputData", processNode.getConfig().getInputData());
        }
        // Adds assignConfig for UserTask and ManualTask nodes only; other node types leave
        // whatever the template holds.
        handleTransferConfig(processNode, taskObject);
        // 开始节点把projectCode补上，值为ProcessId
        if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())) {
            // Start-node tasks point back at the project through projectCode, which is the process
            // id used as the project code in getProject.
            taskObject.put("projectCode", process.getProcessId());
            // 开始节点默认使用dsl页面模型
            taskObject.put("pageModel", "dsl");
        }
        // 节点合并标识
        if (Objects.nonNull(processNode.getOpenTaskMerge()) && processNode.getOpenTaskMerge()) {
            taskObject.put("merge", processNode.getOpenTaskMerge());
        }
        // 设置催办按钮
        if (Objects.nonNull(processNode.getUrging()) && processNode.getUrging()) {
            // The urge button enables user-set reminder rules in the template config and adds a
            // reminderRule that starts disabled with one empty rule object.
            JSONObject config = taskObject.getJSONObject("config");
            config.put("supportUserSetReminderRule", true);
            taskObject.put("config", config);

            JSONObject reminderRule = new JSONObject();
            reminderRule.put("enable", false);
            JSONArray rules = new JSONArray();
            JSONObject rulesItem = new JSONObject();
            rules.add(rulesItem);
            reminderRule.put("rules", rules);

            taskObject.put("reminderRule", reminderRule);
        }
        // workflowTask挂载的流程，节点没有输入值时使用流程的输入值
        if(Objects.equals("workflowTask",process.getAdpType()) && Objects.nonNull(process.getInputData())
                && Objects.isNull(taskObject.get("inputData"))){
            // A node's own inputData wins; the process-level inputData is a fallback only for
            // workflowTask processes and only when the task still has no inputData after the
            // config step.
            taskObject.put("inputData",process.getInputData());
        }

        // 如果是手动节点，processNode.getExecutor()有值
        if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType()) ||
                processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())) {

            // Per-node dynamic assignment is a flag inside the task template's config object,
            // mirroring the project-level flag.
            if (BooleanUtils.isTrue(processNode.getSupportConditionAssign())) {
                JSONObject config = taskObject.getJSONObject("config");
                config.put("supportConditionAssign", true);
            }

            // Manual node executors become an and-sign over all identities; when conversion gives
            // null or nothing, personOnDuty is explicitly null so no template default survives.
            Map<String, Object> executor = processNode.getExecutor();
            List<Identity> identities = convertExecutorToIdentities(executor);
            if(CollUtil.isNotEmpty(identities)){
                JSONObject personOnDuty = new JSONObject();
                personOnDuty.put("identities", identities);
                personOnDuty.put("choosePolicy", "all");
                personOnDuty.put("processType", "signAnd");
                personOnDuty.put("source", executor.get("source"));
                personOnDuty.put("variable", listConvertObject(executor.get("variable")));

                taskObject.put("personOnDuty", personOnDuty);
            }else{
                taskObject.put("personOnDuty", null);
            }
        }
        // The plan end time is converted by the compiler with the whole process as context rather
        // than copied raw.
        if(processNode.getPlanEndTime() != null){
            // 对节点定义的截止日期进行处理
            PlanEndTimeDefinition planEndTimeObj = processCompile.handlePlanEndTime(process, processNode.getPlanEndTime());
            taskObject.put("planEndTime", planEndTimeObj);
        }
        if(CollectionUtil.isNotEmpty(processNode.getBatchApproval())){
            taskObject.put("batchApproval", processNode.getBatchApproval());
        }
        // 添加策略配置信息
        taskObject.put("strategyConfig", handleStrategyConfig(processNode,process));

        // Decision config and model selection are copied as-is; the same modelSelObj is also read
        // by getCondition when building filter expressions.
        taskObject.put("decisionConfig", processNode.getDecisionConfig());
        taskObject.put("modelSelObj", processNode.getModelSelObj());

        // 是否可发起流程自动生成任务卡片字段
        taskObject.put("allowInteractiveFlag", processNode.getAllowInteractiveFlag());
        taskObject.put("interactiveAbleConfig", processNode.getInteractiveAbleConfig());
        return taskObject;
    }

    private StrategyConfig handleStrategyConfig(ProcessConfigNode processConfigNode,Process process) {
        ObjectMapper objectMapper = new ObjectMapper();
        // The node is copied through a Jackson write-then-read round trip before being handed to
        // the compiler, so any change made to the node there stays on the copy; a serialization
        // failure is logged and rethrown unchecked, which stops the conversion.
        try {
            // 流程执行控制策略
            ProcessConfigNode processNode = objectMapper.readValue(objectMapper.writeValueAsBytes(processConfigNode), ProcessConfigNode.class);
            return processCompile.handleStrategyConfig(processNode, process);
        } catch (IOException e) {
            log.error("ProcessConvertElementUtil.handleStrategyConfig error", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds one condition document per UI-mode condition branch (plain or parallel gateway) and
     * per default branch. Each one holds the compiled filter expression, the variable map filled
     * while compiling it, and the link that enters the branch node, which is updated in place with
     * the same data.
     */
    private List<JSONObject> getCondition(Process process) {
        String filePath = "template/process/condition/process_condition_#{code}.json";
        String content = FileUtils2.readObjectFromFilePath(filePath, String.class);
        List<JSONObject> conditionList = new ArrayList<>();
        if (process.getProcessConfig() == null || CollUtil.isEmpty(process.getProcessConfig().getNodes())) {
            return conditionList;
        }

        List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
        // nodeMap is keyed by _nodeId and keeps the first node when ids repeat; it is used to look
        // up each branch's start node by startId.
        List<ProcessConfigLink> links = process.getProcessConfig().getLinks();
        // id和node的map  key=nodeId
        Map<String, ProcessConfigNode> nodeMap = nodes.stream().collect(Collectors.toMap(ProcessConfigNode::get_nodeId, v -> v, (k1, k2) -> k1));
        // id和Link的map  key=toId
        Map<String, ProcessConfigLink> linkMap = new HashMap<>();
        // condTypeMap maps flow-graph node ids to CONDITION or OTHERWISE; it is read later to mark
        // each link as an exact or default route.
        Map<String, String> condTypeMap = new HashMap<>();

        // 默认分支节点从flowGraph的节点数据中识别
        Set<String> otherNodeSet = new HashSet<>();
        if(CollUtil.isNotEmpty(links)){
            // Links are indexed by target node, keeping the first link when several enter the same
            // node, so each branch node resolves to one incoming link.
            linkMap.putAll(links.stream().collect(Collectors.toMap(ProcessConfigLink::getToId, v -> v, (k1, k2) -> k1)));
        }
        // The filter has a side effect: every flow-graph node with data is first marked CONDITION,
        // then those matching conditionType other or parallelType default are re-marked OTHERWISE
        // and added to otherNodeSet.
        process.getFlowGraph().getNodes().stream().filter(v -> {
            JSONObject data = v.getJSONObject("data");
            if(data != null){
                String conditionType = data.getString("conditionType");
                String parallelType = data.getString("parallelType");
                condTypeMap.put(v.getString("id"), "CONDITION");
                return "other".equals(conditionType) || "default".equals(parallelType);
            }
            return false;
        }).forEach(v -> {
            otherNodeSet.add(v.getString("id"));
            condTypeMap.put(v.getString("id"), "OTHERWISE");
        });

        MultiLanguageDTO<?> processNameLan = process.getLang().get("processName");
        for (ProcessConfigNode processNode : nodes) {
            // A branch qualifies either by being a UI-mode condition or parallel-gateway branch,
            // or by being a default branch from the flow graph; default branches need not be in UI
            // mode.
            Boolean conditionFlagOne = (processNode.get_nodeType().equals(ProcessNodeTypeEnum.CONDITION_BRANCH.getNodeType())
                    || processNode.get_nodeType().equals(ProcessNodeTypeEnum.PARALLEL_GATEWAY_CONDITION_BRANCH.getNodeType()))
                    && ModeEnum.UI.getCode().equals(processNode.getConditionMode());

            Boolean conditionFlagTwo = otherNodeSet.contains(processNode.get_nodeId());

            if (!conditionFlagOne && !conditionFlagTwo) {
                // 只取条件分支节点中的ui模式条件评估规则和默认分支
                continue;
            }
            // The parallel flag changes how createFilterExpressionV2 builds the expression for
            // branches of a ParallelGateway node.
            boolean parallelFlag = processNode.getType().equals("ParallelGateway");

            MultiLanguageDTO<?> nameLan = processNode.getLang().get("name");
            // The start id is conditionStartId when set, otherwise parallelStartId, otherwise an
            // empty string; it fills #{conditionStartId} and selects the start node whose name is
            // copied in.
            String startId = processNode.getConditionStartId() == null ? (processNode.getParallelStartId() == null ? "" : processNode.getParallelStartId()) : processNode.getConditionStartId();

            // All name-like placeholders fall back to empty strings when null; the Taiwan-Chinese
            // name and process name are replaced right after from the language maps.
            String condition = content.replace("#{code}", processNode.getId())
                    .replace("#{name}", null == processNode.getName() ? "" : processNode.getName())
                    .replace("#{processId}", process.getProcessId())
                    .replace("#{processName}", null == process.getProcessName() ? "" : process.getProcessName())
                    .replace("#{conditionStartId}", startId)
                    .replace("#{application}", process.getApplication())
                    .replace("#{type}", processNode.getType())
                    .replace("#{conditionMode}",processNode.getConditionMode() == null ? "" : processNode.getConditionMode());

            if (nameLan != null) {
                condition = condition.replace("#{name_TW}", null == nameLan.getZh_TW() ? "" : nameLan.getZh_TW().toString());
            } else {
                condition = condition.replace("#{name_TW}", "");
            }

            if (processNameLan != null) {
                condition = condition.replace("#{processName_TW}", null == processNameLan.getZh_TW() ? "" : processNameLan.getZh_TW().toString());
            } else {
                condition = condition.replace("#{processName_TW}", "");
            }

            JSONObject conditionObject = JSONObject.parseObject(condition);
            // The start node is looked up by startId and must exist, since its name and language
            // entry are written into the condition unconditionally.
            ProcessConfigNode conditionStartNode = nodeMap.get(startId);
            MultiLanguageDTO conditionStartName = conditionStartNode.getLang().get("name");
            conditionObject.put("conditionStartName", conditionStartNode.getName());
            conditionObject.getJSONObject("lang").put("conditionStartName", conditionStartName);
            // isOther is set false first and flipped only for default branches, so every condition
            // carries an explicit boolean.
            conditionObject.put("isOther", Boolean.FALSE);
            if (conditionFlagTwo) {
                // 当前条件走向是否是默认分支
                conditionObject.put("isOther", Boolean.TRUE);
            }
            Map<String, String> conditionVariableMap = new HashMap<>();
            List<CustomVariable> customVariables = process.getCustomVariables();
            // conditionVariableMap starts empty and is handed to the compiler; whatever it puts
            // there is then stored on both the link and the condition alongside the returned
            // expression.
            String filterExpression = processCompile.createFilterExpressionV2(processNode.getQueryConditions(),
                    processNode.getModelSelObj(), parallelFlag, conditionVariableMap, customVariables);

            // The link whose target is this branch node receives the expression, variable map,
            // route type from condTypeMap and the node's sort; when no link enters the node, the
            // condition has no link or linkId.
            ProcessConfigLink processConfigLink = linkMap.get(processNode.getId());
            if (processConfigLink != null) {
                processConfigLink.setConditionVariableMap(conditionVariableMap);
                processConfigLink.setConditionExpression(filterExpression);
                // 判断是精确走向还是默认走向
                processConfigLink.setConditionType(condTypeMap.get(processNode.get_nodeId()));
                processConfigLink.setSort(processNode.getSort());
                conditionObject.put("link", processConfigLink);
                conditionObject.put("linkId", processConfigLink.getId());
            }
            conditionObject.put("conditionVariableMap", conditionVariableMap);
            conditionObject.put("conditionExpression", filterExpression);
            conditionObject.put("queryConditions", processNode.getQueryConditions());
            conditionObject.put("conditionList", processNode.getConditionList());
            conditionObject.put("modelSelObj", processNode.getModelSelObj());

            conditionObject.put("allowInteractiveFlag",nodeMap.get(startId).getAllowInteractiveFlag());
            // Creation time and the current user's name are stamped at conversion time, so each
            // conversion run produces new values.
            conditionObject.put("createDate", new Date());
            conditionObject.put("createBy", UserHelper.getCurrentUser().getName());
            conditionList.add(conditionObject);
        }
        return conditionList;
    }

    /**
     * For UserTask and ManualTask nodes, builds an assignConfig. Reassignment is allowed exactly
     * when a button with id workflow-act-reassignment is present, assignees come from the transfer
     * executor and the action from the transfer action config. Any failure is logged and rethrown
     * unchecked.
     */
    private void handleTransferConfig(ProcessConfigNode processNode, JSONObject taskObject) throws RuntimeException {
        if (processNode.getType().equals("UserTask") || processNode.getType().equals("ManualTask")) {
            NodeExtendConfig nodeExtendConfig = new NodeExtendConfig();
            DataSourceWork action = new DataSourceWork();
            try {
                // Button ids are cast to String; a missing or empty button list gives assignAble
                // false just like a list without the reassignment button.
                List<Map<String, Object>> buttons = processNode.get_buttons();
                if (CollUtil.isNotEmpty(buttons)) {
                    List<String> buttonIds = buttons.stream().map(e -> (String) e.get("id")).collect(Collectors.toList());
                    if (buttonIds.contains("workflow-act-reassignment")) {
                        nodeExtendConfig.setAssignAble(true);
                    } else {
                        nodeExtendConfig.setAssignAble(false);
                    }
                }else {
                    nodeExtendConfig.setAssignAble(false);
                }
                if (processNode.getConfig() != null) {
                    // The transfer executor goes through the same identity conversion as node
                    // executors, so default or superior types give null identities to
                    // initAssignTo.
                    List<Identity> identities = convertExecutorToIdentities(processNode.getConfig().getTransferExecutor());
                    nodeExtendConfig.initAssignTo(identities);
                    ActionMapping transferAction = processNode.getConfig().getTransferAction();
                    if (null != transferAction && null != transferAction.getActionCfg()) {
                        // Spring BeanUtils copies properties with matching names and types from
                        // the action config onto the empty DataSourceWork; without a transfer
                        // action the action stays empty but is still attached.
                        BeanUtils.copyProperties(transferAction.getActionCfg(), action);
                    }
                }
            } catch (Exception e) {
                log.error("处理转派配置异常", e);
                throw new RuntimeException(e);
            }
            // The raw transfer fields are cleared after conversion so only assignAble, assignees
            // and the converted action are written into the task.
            nodeExtendConfig.setAction(action);
            nodeExtendConfig.setTransferAction(null);
            nodeExtendConfig.setTransferExecutor(null);
            taskObject.put("assignConfig", nodeExtendConfig);
        }
    }

    /**
     * Takes the first element of a list, round-tripped to a JSONObject, and fills variableName
     * from variableCode when empty; for example [{variableCode:"amt"}] gives {variableCode:"amt",
     * variableName:"amt"}. Any non-list or an empty list gives a bare new Object().
     */
    private Object listConvertObject(Object source) {
        if (source instanceof List) {
            List<JSONObject> list = JsonUtil.toList(JsonUtil.toJsonString(source), JSONObject.class);
            if (CollUtil.isNotEmpty(list)) {
                JSONObject jsonObject = list.get(0);
                if (Objects.nonNull(jsonObject) && StringUtils.isEmpty(jsonObject.getString("variableName"))) {
                    jsonObject.put("variableName", jsonObject.getString("variableCode"));
                }
                return list.get(0);
            }
            return new Object();
        } else {
            return new Object();
        }
    }

    /**
     * Builds a fixed ESP reassignment action at sequence 0 with one PROCESS_VARIABLE parameter
     * whose name and value are both modelCode; a null modelCode is passed straight through.
     */
    private TmAction getReassignment(String modelCode) {
        TmAction tmAction = new TmAction();
        TmActionBase action = new TmActionBase();
        action.setSequence(0);
        List<ActionParameterMapping> actionParams = new ArrayList<>();
        ActionParameterMapping actionParameterMapping = new ActionParameterMapping();
        actionParameterMapping.setName(modelCode);
        actionParameterMapping.setType("PROCESS_VARIABLE");
        actionParameterMapping.setValue(modelCode);
        actionParams.add(actionParameterMapping);
        action.setActionParams(actionParams);
        action.setActionId("esp_transfer.principal.info.update");
        action.setTitle("更新任务");
        action.setType("ESP");
        action.setServiceName("transfer.principal.info.update");
        tmAction.setAction(action);
        return tmAction;
    }

    /**
     * Collects page views: the project-level view stored under the process id, then one per manual
     * or start node. A node either reuses its stored page view when its bound form is that same
     * page view, or gets one generated from its form design.
     */
    private List<JSONObject> getPageView(Process process, String module) {
        List<JSONObject> pageViewList = new ArrayList<>();
        // The project view is kept only when it carries a processId; processId is then set again
        // to the current process's id on the JSON copy.
        PageView projectPageView = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(process.getProcessId()), PageView.class);
        if (null != projectPageView && null != projectPageView.getProcessId()) {
            JSONObject projectPageViewObject = JSONObject.parseObject(JSONObject.toJSONString(projectPageView));
            projectPageViewObject.put("processId", process.getProcessId());
            pageViewList.add(projectPageViewObject);
        }


        if (process.getProcessConfig() != null && CollUtil.isNotEmpty(process.getProcessConfig().getNodes())) {
            List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
            for (ProcessConfigNode processNode : nodes) {
                // Wait and other node types get no page view; only manual approve, manual
                // execution and start nodes reach the form handling below.
                if (!processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                        && !processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())
                        && !processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())) {
                    continue;
                }
                // 绑定表单为pageView且与节点的pageView一致时，直接使用已有的页面模型
                boolean judgeModel = MapUtils.isNotEmpty(processNode.getBindForm())
                        && null != processNode.getBindForm().get("formCode")
                        && null != processNode.getBindForm().get("type")
                        && "pageView".equals(processNode.getBindForm().get("type").toString())
                        && null != processNode.getPageView()
                        && processNode.getBindForm().get("formCode").toString().equals(processNode.getPageView().getCode());
                // judgeModel is true only when the bind form's type is pageView and its formCode
                // equals the code of the node's page view; any missing piece falls through to
                // building the page view from the form design.
                if (!judgeModel) {
                    // 根据表单设计生成页面模型
                    JSONObject pageView = null;
                    if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                            || processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType())) {
                        // Both builders may return null when the form cannot be resolved, and such
                        // nodes simply add nothing to the list.
                        pageView = getPageViewByManualNode(process, processNode, module);
                    } else if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())) {
                        pageView = getPageViewByStartProjectNode(process, processNode, module);
                    }
                    if (null != pageView) {
                        pageViewList.add(pageView);
                    }
                } else {
                    // 直接进行界面表单替换
                    PageView pageView = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(processNode.getPageView().getCode()), PageView.class);
                    // The stored page view is reloaded by code; if none is found, the node
                    // contributes nothing.
                    if(null != pageView){
                        // The copy is stamped with the SYSTEM tenant before it is serialized into
                        // the result.
                        pageView.setTenantId("SYSTEM");
                        Map<String, Object> pages = pageView.getPages();
                        if (MapUtils.isNotEmpty(pages)) {
                            // 任务详情去掉状态头和查询按钮，并标记masterFromDataSourceName
                            Object taskDetailObject = pages.get("task-detail");
                            // task-detail is converted to a JSONObject so its data states can be
                            // edited; the edited copy replaces the original entry in pages.
                            if (taskDetailObject != null) {
                                JSONObject taskDetail = JSONObject.parseObject(JSONObject.toJSONString(taskDetailObject));
                                JSONArray dataStates = taskDetail.getJSONArray("dataStates");
                                if (CollUtil.isNotEmpty(dataStates)) {
                                    for (int i = 0; i < dataStates.size(); i++) {
                                        JSONObject dataState = dataStates.getJSONObject(i);
                                        JSONArray layout = dataState.getJSONArray("layout");
                                        if (CollUtil.isNotEmpty(layout)) {
                                            JSONArray layoutResult = new JSONArray();
                                            for (int j = 0; j < layout.size(); j++) {
                                                JSONObject obj = layout.getJSONObject(j);
                                                // Layout items whose type is ACTIVITY_TITLE or
                                                // CONTENT_QUERY_BUTTON are dropped and the rest keep
                                                // their order; for example [ACTIVITY_TITLE, FORM,
                                                // CONTENT_QUERY_BUTTON] leaves [FORM].
                                                if (!obj.getString("type").equals("ACTIVITY_TITLE") && !obj.getString("type").equals("CONTENT_QUERY_BUTTON")) {
                                                    layoutResult.add(obj);// 过滤掉ACTIVITY_TITLE和CONTENT_QUERY_BUTTON类型
                                                }
                                            }
                                            dataState.put("layout", layoutResult);
                                        }
                                        // Every task-detail data state is marked
                                        // masterFromDataSourceName true, whether or not it had a
                                        // layout.
                                        dataState.put("masterFromDataSourceName", true);
                                    }
                                    taskDetail.put("dataStates", dataStates);
                                    pages.put("task-detail", taskDetail);
                                }
                                // The mobile task detail is set to the same JSONObject as
                                // task-detail, including when no data states were edited.
                                pages.put("task-detail-mobile", taskDetail);
                            }
                            // project-detail处理
                            Object projectDetailObject = pages.get("project-detail");
                            // Project detail only has its data states marked
                            // masterFromDataSourceName; its layouts are not filtered.
                            if (projectDetailObject != null) {
                                JSONObject projectDetail = JSONObject.parseObject(JSONObject.toJSONString(projectDetailObject));
                                JSONArray projectDetailDataStates = projectDetail.getJSONArray("dataStates");
                                if (CollUtil.isNotEmpty(projectDetailDataStates)) {
                                    for (int i = 0; i < projectDetailDataStates.size(); i++) {
                                        JSONObject projectDetailDataState = projectDetailDataStates.getJSONObject(i);
                                        projectDetailDataState.put("masterFromDataSourceName", true);
                                    }
                                    projectDetail.put("dataStates", projectDetailDataStates);
                                    pages.put("project-detail", projectDetail);
                                }
                            }
                        }
                        Map<String, Object> dataSources = pageView.getDataSources();
                        // Query-plan data sources are rewritten before the view is serialized, so
                        // the converted entries are what end up in the returned JSON.
                        handleDataSources4QueryPlan(process, processNode, pageView, dataSources);
                        JSONObject pageViewObject = JSONObject.parseObject(JSONObject.toJSONString(pageView));
                        pageViewObject.put("processId", process.getProcessId());
                        pageViewList.add(pageViewObject);
                    }
                }
            }
        }

        return pageViewList;
    }

    /**
     * 数据源需要替换的处理
     */
    private void handleDataSources4QueryPlan(Process process, ProcessConfigNode processNode, PageView pageView, Map<String, Object> dataSources) {
        // For each data source, a QUERYPLAN source with a non-empty dataViewQuery type is turned
        // into a view-code source (manual) or an ESP source whose actionId and serviceName come
        // from the data view's model. Action parameter names starting with {@ are then prefixed,
        // and every entry is written back as a JSONObject.
        if (CollUtil.isNotEmpty(dataSources)) {
            Set<Map.Entry<String, Object>> entries = dataSources.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String dataViewCode = entry.getKey();
                // The value is converted to a fastjson JSONObject so its keys can be edited; null
                // values skip all rewriting but are still written back under their key.
                JSONObject dataSourceValue = (JSONObject) JSON.toJSON(entry.getValue());
                if(Objects.nonNull(dataSourceValue)){
                    JSONObject dataViewQuery = (JSONObject) dataSourceValue.get("dataViewQuery");
                    if(Objects.nonNull(dataViewQuery)){
                        String type = dataViewQuery.getString("type");
                        if(StrUtil.isNotEmpty(type)){
                            // Both the data-view query type and the source type must be present,
                            // and only QUERYPLAN sources change; others keep their type and
                            // fields.
                            String pageViewType = dataSourceValue.getString("type");
                            //只处理QUERYPLAN类型的数据源
                            if(StrUtil.isNotEmpty(pageViewType) && "QUERYPLAN".equals(pageViewType)){
                                //如果是手动模式，就做手动模式的处理
                                if( "manual".equals(type)){
                                    // Manual query plans only switch the source type; actionId,
                                    // serviceName and masterData are left as they were.
                                    dataSourceValue.put("type", QueryPlanTypeEnum.QUERYPLANTYPE_VIEWCODE.getType());
                                }else {
                                    //如果是自动模式
                                    dataSourceValue.put("type", DatasourceTypeEnum.ESP.getPlatformType());
                                    // Automatic plans clear actionId and serviceName first, so
                                    // they stay null unless a detail api is found below.
                                    dataSourceValue.put("actionId",null);
                                    dataSourceValue.put("serviceName",null);
                                    //取模型id
                                    Query query = new Query(Criteria.where("code").is(dataViewCode));
                                    // The data view is looked up by the data source key; when it
                                    // is missing the source is left as ESP with no action and no
                                    // masterData.
                                    DataView dataView = dataViewMongoDao.findOne(query);
                                    if (Objects.nonNull(dataView)) {
                                        // 从模型设计取数据，校验数据的完整性
                                        PageDesignModel apiPageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(dataView.getModelId(), dataView.getProductCode());
                                        // A missing model skips the api lookup but masterData is
                                        // still set from the data view's modelId.
                                        if (Objects.nonNull(apiPageDesignModel)) {
                                            // 1.0模型取actionId和serviceName
                                            List<RelevanceApiInfo> bindApiList = apiPageDesignModel.getBindApiList();
                                            if(CollectionUtil.isNotEmpty(bindApiList)) {
                                                // The first bound api of DETAIL type is used; when
                                                // bound apis exist but none is DETAIL, actionId and
                                                // serviceName stay null without an error.
                                                List<String> apiList = bindApiList.stream().filter(e -> ApiTypeEnum.DETAIL.getCode().equals(e.getApiType())).map(RelevanceApiInfo::getApiName).collect(Collectors.toList());
                                                if(CollectionUtil.isNotEmpty(apiList)) {
                                                    String actionId = apiList.get(0);
                                                    dataSourceValue.put("actionId", apiList.get(0));
                                                    // serviceName is actionId with every esp_ removed;
                                                    // for example esp_order.detail.get becomes
                                                    // order.detail.get.
                                                    dataSourceValue.put("serviceName", actionId.replaceAll("esp_", ""));
                                                }
                                            }else {
                                                // 未绑定api列表时使用模型的apiName
                                                String apiName = apiPageDesignModel.getApiName();
                                                // With no bound apis, the model's own apiName counts
                                                // as a detail api when its type is DETAIL or its
                                                // name ends with .detail.get or
                                                // .details.data.read.get.
                                                if (StrUtil.isNotEmpty(apiName)
                                                        && (ApiTypeEnum.DETAIL.getCode().equals(apiPageDesignModel.getApiType())
                                                        || apiName.endsWith(".detail.get")
                                                        || apiName.endsWith(".details.data.read.get"))) {
                                                    dataSourceValue.put("actionId", apiName);
                                                    dataSourceValue.put("serviceName", apiName.replaceAll("esp_", ""));
                                                }else {
                                                    // No usable detail api on an automatic query plan
                                                    // fails the whole conversion with the process and
                                                    // node ids in the message.
                                                    throw new BusinessException("ProcessCompile 调用 ProcessConvertElementUtil 流程编译：自定义任务卡界面所选查询方案为api模型的，但缺少对应的esp转化接口，对应流程ID="+process.getProcessId() + "节点[" + processNode.getId()+"]");
                                                }
                                            }
                                        }
                                        // masterData records the data view's model id for every
                                        // automatic plan whose data view exists.
                                        dataSourceValue.put("masterData", dataView.getModelId());
                                    }
                                }
                            }
                        }
                    }
                    JSONArray actionParams = dataSourceValue.getJSONArray("actionParams");
                    if (Objects.nonNull(actionParams)&&actionParams.size()>0) {
                        for (Object actionParam : actionParams) {
                            JSONObject actionParamTrans = (JSONObject) JSON.toJSON(actionParam);
                            String name = actionParamTrans.getString("name");
                            // 处理实时数据查询卡片界面入参
                            if(Objects.nonNull(name) && name.startsWith("{@")){
                                // Parameter names starting with {@ are moved under
                                // queryConditionValues; for example {@orderNo} becomes
                                // queryConditionValues.{@orderNo}.
                                name = "queryConditionValues."+name;
                                actionParamTrans.put("name",name);
                            }
                        }
                        dataSourceValue.put("actionParams", actionParams);
                    }
                }
                // Replacing the value of an existing key during entry-set iteration does not
                // change the map's structure; the edited map is then set back on the page view.
                dataSources.put(dataViewCode, dataSourceValue);
            }
            pageView.setDataSources(dataSources);
        }
    }

    /**
     * Builds a page view for a manual node from its bound form design. Returns null when there is
     * no bind form, no formCode or no stored design. Data sources come from the design's page DSL
     * (sign documents) or detail DSL, and pages get a task detail with submit actions and a
     * project detail.
     */
    private JSONObject getPageViewByManualNode(Process process, ProcessConfigNode processNode, String module) {
        String filePath = "template/process/pageView/process_pageView_#{code}.json";
        // #{number} is fixed to 1 before any other placeholder is filled.
        String content = FileUtils2.readObjectFromFilePath(filePath, String.class).replace("#{number}", "1");
        MultiLanguageDTO<?> nameLan = processNode.getLang().get("name");
        Map<String, Object> bindForm = processNode.getBindForm();
        if (bindForm == null) {
            return null;
        }
        String formCode = (String) bindForm.get("formCode");
        String modelCode = (String) bindForm.get("modelCode");
        String serviceCode = (String) bindForm.get("serviceCode");

        if (StringUtils.isBlank(formCode)) {
            // 如果定位不到 直接返回空
            return null;
        }
        PageDesign pgDb = null;

        // 表单设计器界面构建测试需要定位到主库
        if("tenant_dtd".equals(module) ||  "tenant_process".equals(module)){
            // These two modules read the design from the primary repository; every other module
            // reads the versioned one.
            pgDb = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(formCode), PageDesign.class);
        }else{
            pgDb = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(formCode), PageDesign.class);
        }
        if (pgDb == null) return null;

        String targetProd = "";
        Model model = null;
        String scriptId = null;
        // Model data is needed only when a model code is bound; otherwise action ids are generated
        // with an empty targetProd and null model and script id.
        if (StringUtils.isNotBlank(modelCode)) {
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode, serviceCode);
            Map<String, String> customProperties = pageDesignModel.getCustomProperties();
            if (MapUtils.isNotEmpty(customProperties)) {
                targetProd = customProperties.get("targetProd");
            }
            model = pageDesignModel.getModel();
            if (MapUtils.isNotEmpty(pageDesignModel.getExtProperties())) {
                scriptId = (String) pageDesignModel.getExtProperties().get("generateApiScriptId");
            }
        }
        // actionId and serviceName are both generated for the GETLIST operation and differ only in
        // the requested output kind.
        ActionIdAutoGenerationDto actionIdAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.GETLIST, "actionId", "tableType", targetProd, scriptId);
        String actionId = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGeneration, model);
        ActionIdAutoGenerationDto serviceNameAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.GETLIST, "serviceName", "tableType", targetProd, scriptId);
        String serviceName = actionMetaDataUtils.generateActionIdOrServiceName(serviceNameAutoGeneration, model);

        // #{pageCode} gets the form code here, unlike tasks where it is the node id.
        String pageView = content.replace("#{code}", processNode.getId())
                .replace("#{actionId}", actionId).replace("#{serviceName}", serviceName)
                .replace("#{pageCode}", formCode).replace("#{application}", process.getApplication());
        if (nameLan != null) {
            pageView = pageView.replace("#{name_TW}", null == nameLan.getZh_TW() ? "" : nameLan.getZh_TW().toString());
        }
        JSONObject pageViewObject = JSONObject.parseObject(pageView);

        // 1.更改页面模型的动作标识
        Boolean masterFromDataSourceName = pgDb.getMasterFromDataSourceName();
        boolean isSingDocument = "SIGN-DOCUMENT".equals(pgDb.getCategory());
        // Sign-document designs keep their data sources on the page DSL, other designs on the
        // detail DSL; the chosen DSL must be present.
        Map<String, TmQueryAction> dataSources = isSingDocument ? pgDb.getPageDsl().getDataSources() : pgDb.getDetailDsl().getDataSources();

        // 需要更改模型的processVariable的key
        if(StringUtils.isNotBlank(modelCode)){
            // The loop leaves tmQueryAction as the last entry in the map's iteration order; with a
            // single data source that is the only one.
            TmQueryAction tmQueryAction = null;
            for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
                tmQueryAction = entry.getValue();
            }
            if(tmQueryAction != null){
                List<ActionParameterMapping> actionParams = tmQueryAction.getActionParams();
                if(CollUtil.isNotEmpty(actionParams)){
                    for(ActionParameterMapping actionParameter : actionParams){
                        actionParameter.setType("PROCESS_VARIABLE");
                        String value = actionParameter.getValue();
                        // Parameters become process variables under the model code, changing the
                        // design's parameter objects in place; for example modelCode order and
                        // value id give order.id.
                        actionParameter.setValue(modelCode + "." + value);
                    }
                }
            }
        }

        // A shallow copy: the map is new but holds the same TmQueryAction objects, so the
        // parameter changes above show up in it.
        Map<String, TmQueryAction> pageViewDataSources = new HashMap<>();
        pageViewDataSources.putAll(dataSources);
        pageViewObject.put("dataSources", pageViewDataSources);

        // 4.构建界面模型 task-detail,  project-detail, task-detail-mobile, project-detail-mobile
        JSONObject pages = new JSONObject();
        // 任务详情
        TaskDetailVO taskDetailVO = getTaskDetail(modelCode, pgDb, processNode, masterFromDataSourceName);

        // 任务卡片特殊逻辑处理，取得自定义摘要字段的页面模型
        PageView jsonObject = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(processNode.getId()), PageView.class);

        // The digest page view is the one stored under the node id, the same code the task's
        // pageCode points at.
        Boolean enableCustomDigest = processNode.getEnableCustomDigest();

        // Custom digest copies task-card and project-card from that page view (null when it has no
        // pages) and adds only data sources the design lacks.
        if (null != jsonObject && null != enableCustomDigest && enableCustomDigest) {
            // 取自定义页面模型需要获取的字段
            Map<String, Object> pagesInfo = jsonObject.getPages();
            Object taskCard = null;
            Object projectCard = null;
            if (MapUtils.isNotEmpty(pagesInfo)) {
                taskCard = jsonObject.getPages().get("task-card");
                projectCard = jsonObject.getPages().get("project-card");
            }
            pages.put("task-card", taskCard);
            pages.put("project-card", projectCard);

            Map<String, Object> dataSourceInfo = jsonObject.getDataSources();
            if (MapUtils.isNotEmpty(dataSourceInfo)) {
                for (String key : dataSourceInfo.keySet()) {
                    // page-design中已有的数据源保留，page-view只补充缺少的数据源
                    if (pageViewDataSources.containsKey(key)) {
                        continue;
                    }
                    // Missing data sources are converted to TmQueryAction through a
                    // fastjson-to-Gson JSON round trip.
                    TmQueryAction action = new Gson().fromJson(JSONObject.toJSONString(dataSourceInfo.get(key)), TmQueryAction.class);
                    pageViewDataSources.put(key, action);
                }
            }
        }


        // 项目详情
        TaskDetailVO projectDetailVO = getProjectDetail(modelCode, masterFromDataSourceName, pgDb);

        // Desktop and mobile share the same task-detail and project-detail objects.
        pages.put("task-detail", taskDetailVO);
        pages.put("task-detail-mobile", taskDetailVO);
        pages.put("project-detail", projectDetailVO);
        pages.put("project-detail-mobile", projectDetailVO);
        pageViewObject.put("pages", pages);
        pageViewObject.put("processId", process.getProcessId());
        return pageViewObject;
    }

    /**
     * Builds a page view for a start node from its bound form, always read from the primary
     * repository. Returns null when the form code is blank, the design or its detail DSL is
     * missing, or the chosen data sources are empty. The task detail holds create/update submit
     * actions, the layout, operations and hooks from the matching UI element, plus basic-data
     * rules.
     */
    private JSONObject getPageViewByStartProjectNode(Process process, ProcessConfigNode processNode, String module) {
        String filePath = "template/process/pageView/process_pageView_startProject_#{code}.json";
        String content = FileUtils2.readObjectFromFilePath(filePath, String.class);
        Map<String, Object> bindForm = processNode.getBindForm();
        String formCode = (String) bindForm.get("formCode");
        String modelCode = (String) bindForm.get("modelCode");
        String serviceCode = (String) bindForm.get("serviceCode");

        if (StringUtils.isBlank(formCode)) {
            // 如果定位不到 直接返回空
            return null;
        }
        PageDesign pgDb = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(formCode), PageDesign.class);

        if (pgDb == null) {
            return null;
        }

        // A null flag is treated as false so it can be written as a plain boolean and passed on.
        Boolean masterFromDataSourceName = pgDb.getMasterFromDataSourceName();
        if (masterFromDataSourceName == null) {
            masterFromDataSourceName = false;
        }

        String pageView = content.replace("#{code}", processNode.getId())
                .replace("#{projectCode}", process.getProcessId())
                .replace("#{application}", process.getApplication());
        JSONObject pageViewObject = JSONObject.parseObject(pageView);

        // The detail DSL must exist even for sign-document designs, whose data sources are read
        // from the page DSL.
        if (null == pgDb.getDetailDsl()) {
            return null;
        }

        boolean isSingDocument = "SIGN-DOCUMENT".equals(pgDb.getCategory());
        String singleDocumentElementCode = "";

        Map<String, TmQueryAction> dataSources;

        // For sign documents the first data source in iteration order supplies the dataViewQuery
        // code; the code stays empty when that source has no dataViewQuery.
        if (isSingDocument) {
            dataSources = pgDb.getPageDsl().getDataSources();
            if (MapUtils.isEmpty(dataSources)) {
                return null;
            }

            // For a single-document form, the first data source's dataViewQuery code selects which
            // basic-data UI element supplies the layout. An empty pageDsl data source map gives
            // null before it is read.
            TmQueryAction tmQueryAction = dataSources.get(dataSources.keySet().iterator().next());
            // 取数据视图的code
            JSONObject dataViewQuery = tmQueryAction.getDataViewQuery();
            if (dataViewQuery != null) {
                singleDocumentElementCode = dataViewQuery.getString("code");
            }
        } else {
            dataSources = pgDb.getDetailDsl().getDataSources();
        }

        // A detail DSL with no data sources also returns null.
        if (MapUtils.isEmpty(dataSources)) {
            return null;
        }

        // 需要更改模型的processVariable的key
        if(StringUtils.isNotBlank(modelCode)){
            // As in the manual-node builder, only the last data source's parameters are rewritten
            // into modelCode-prefixed process variables.
            TmQueryAction tmQueryAction = null;
            for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
                tmQueryAction = entry.getValue();
            }
            if(tmQueryAction != null){
                List<ActionParameterMapping> actionParams = tmQueryAction.getActionParams();
                if(CollUtil.isNotEmpty(actionParams)){
                    for(ActionParameterMapping actionParameter : actionParams){
                        actionParameter.setType("PROCESS_VARIABLE");
                        String value = actionParameter.getValue();
                        actionParameter.setValue(modelCode + "." + value);
                    }
                }
            }
        }

        // 3.设置数据源
        pageViewObject.put("dataSources", dataSources);

        // dataSourceNameTemp ends as the last key in iteration order and is the value put into
        // submit action parameters.
        String dataSourceNameTemp = "";
        for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
            dataSourceNameTemp = entry.getKey();
        }

        // 4.构建任务界面模型
        JSONObject pages = new JSONObject();
        JSONObject taskDetailVO = new JSONObject();

        // 启动项目仅构建submitAction， 因为没有任务操作
        if (StringUtils.isNotBlank(modelCode)) {
            // Submit actions need a model code to generate create and update ids; without one the
            // task detail has no submitActions.
            taskDetailVO.put("submitActions", getSubmitActionByStartProjectNode(modelCode, serviceCode, process.getProcessId(), dataSourceNameTemp, masterFromDataSourceName));
        }
        List<PageUIElement> pageUIElement = pgDb.getPageUIElement();
        List<AbstractComponent> layout = null;
        List<Object> operations = null;
        List<Map<String, Object>> hooks = null;
        if (CollUtil.isNotEmpty(pageUIElement)) {
            for (PageUIElement pageElement : pageUIElement) {

                // && binds tighter than ||: a sign document matches a basic-data element with the
                // chosen code, any other design matches an edit-page element; when several match,
                // the last one wins.
                if (isSingDocument && pageElement.getPageCode().equals("basic-data") && pageElement.getCode().equals(singleDocumentElementCode) || !isSingDocument && pageElement.getPageCode().equals("edit-page")) {
                    // Headers are nulled on the element's layout components themselves, so the
                    // loaded design objects are changed too.
                    layout = pageElement.getElements().getLayout();
                    if (CollUtil.isNotEmpty(layout)) {
                        // 启动节点去除状态头
                        layout.forEach(x -> x.setHeader(null));
                    }
                    operations = pageElement.getElements().getOperations();
                    hooks = pageElement.getElements().getHooks();
                }
            }
        }
        // layout, operations and hooks are written even when null, which happens when no UI
        // element matched.
        taskDetailVO.put("masterFromDataSourceName", masterFromDataSourceName);
        taskDetailVO.put("layout", layout);
        taskDetailVO.put("operations", operations);
        taskDetailVO.put("hooks", hooks);
        pages.put("task-detail", taskDetailVO);
        pages.put("task-detail-mobile", taskDetailVO);
        // 启动节点没有项目详情，不传递null的值
        pages.put("project-detail", new JSONObject());
        pages.put("project-detail-mobile", new JSONObject());
        pageViewObject.put("pages", pages);
        pageViewObject.put("processId", process.getProcessId());
        pageViewObject.put("lang", processNode.getLang());

        // Rules are attached only when the service finds some for the design's application under
        // the base-data domain and design code.
        List<Rule> rules = ruleService.findByApplicationAndDomainId(pgDb.getApplication(), DomainTypeEnum.BASE_DATA.getType(), pgDb.getCode());
        if(CollUtil.isNotEmpty(rules)){
            pageViewObject.put("rules", rules);
        }
        return pageViewObject;
    }

    /**
     * Parses the start-project submit template into one TmAction using create and update ids
     * generated for the model. When masterFromDataSourceName is true and a data source name is
     * given, every parameter of the action and its attached actions gets that name as value. Any
     * failure is logged and an empty list is returned.
     */
    public List<TmAction> getSubmitActionByStartProjectNode(String modelCode, String serviceCode, String processId, String dataSourceNameTemp, Boolean masterFromDataSourceName) {
        List<TmAction> tmActions = new ArrayList<>();
        try {
            String filePath = "template/process/pageView/process_start_project_update_button.json";
            String submitContent = FileUtils2.readObjectFromFilePath(filePath, String.class);

            // A missing model is tolerated here: ids are then generated with an empty targetProd
            // and null model and script id.
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode, serviceCode);
            String targetProd = "";
            Model model = null;
            String scriptId = null;
            if (null != pageDesignModel) {
                Map<String, String> customProperties = pageDesignModel.getCustomProperties();
                if (MapUtils.isNotEmpty(customProperties)) {
                    targetProd = customProperties.get("targetProd");
                }
                model = pageDesignModel.getModel();
                if (MapUtils.isNotEmpty(pageDesignModel.getExtProperties())) {
                    scriptId = (String) pageDesignModel.getExtProperties().get("generateApiScriptId");
                }
            }
            ActionIdAutoGenerationDto createActionIdAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.CREATE, "actionId", "tableType", targetProd, scriptId);
            String createActionId = actionMetaDataUtils.generateActionIdOrServiceName(createActionIdAutoGeneration, model);
            ActionIdAutoGenerationDto createServiceNameAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.CREATE, "serviceName", "tableType", targetProd, scriptId);
            String createServiceName = actionMetaDataUtils.generateActionIdOrServiceName(createServiceNameAutoGeneration, model);

            ActionIdAutoGenerationDto updateActionIdAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.UPDATE, "actionId", "tableType", targetProd, scriptId);
            String updateActionId = actionMetaDataUtils.generateActionIdOrServiceName(updateActionIdAutoGeneration, model);
            ActionIdAutoGenerationDto updateServiceNameAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, modelCode, OperationEnum.UPDATE, "serviceName", "tableType", targetProd, scriptId);
            String updateServiceName = actionMetaDataUtils.generateActionIdOrServiceName(updateServiceNameAutoGeneration, model);

            // #{modelId} receives the model code, while the process id fills #{processId}.
            submitContent = submitContent.replace("#{updateActionId}", updateActionId).replace("#{updateServiceName}", updateServiceName)
                    .replace("#{createActionId}", createActionId).replace("#{createServiceName}", createServiceName)
                    .replace("#{processId}", processId).replace("#{modelId}", modelCode);

            ObjectMapper objectMapper = new ObjectMapper();
            TmAction tmAction = objectMapper.readValue(submitContent, TmAction.class);

            // masterFromDataSourceName null or false, or a blank data source name, leaves
            // parameter values from the template.
            if (StringUtils.isNotBlank(dataSourceNameTemp) && masterFromDataSourceName != null && masterFromDataSourceName) {
                List<TmAction> attachActions = tmAction.getAttachActions();
                if (CollectionUtil.isNotEmpty(attachActions)) {
                    for (TmAction amAction : attachActions) {
                        List<ActionParameterMapping> actionParams = amAction.getActionParams();
                        if (CollectionUtil.isNotEmpty(actionParams)) {
                            for (ActionParameterMapping actionParameterMapping : actionParams) {
                                actionParameterMapping.setValue(dataSourceNameTemp);
                            }
                        }
                    }
                }
                List<ActionParameterMapping> actionParams = tmAction.getActionParams();
                if (CollectionUtil.isNotEmpty(actionParams) && masterFromDataSourceName) {
                    for (ActionParameterMapping actionParameterMapping : actionParams) {
                        actionParameterMapping.setValue(dataSourceNameTemp);
                    }
                }
            }
            tmActions.add(tmAction);
        } catch (Exception e) {
            log.error("convert tm action have exception", e);
        }

        return tmActions;
    }

    /**
     * Builds the task detail with one waitting data state filtered on the last data source name.
     * Its submit actions default to those of the design DSL and are replaced by button-driven
     * actions when a model id is bound.
     */
    private TaskDetailVO getTaskDetail(String modelId, PageDesign pgDb, ProcessConfigNode processNode, Boolean masterFromDataSourceName) {
        boolean isSingDocument = "SIGN-DOCUMENT".equals(pgDb.getCategory());
        String dataSourceNameTemp = "";
        // Sign documents read data sources from the page DSL, others from the detail DSL; an empty
        // map leaves the name as an empty string in the filter.
        if (isSingDocument) {
            Map<String, TmQueryAction> dataSources = pgDb.getPageDsl().getDataSources();
            for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
                dataSourceNameTemp = entry.getKey();
            }
        } else {
            Map<String, TmQueryAction> dataSources = pgDb.getDetailDsl().getDataSources();
            for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
                dataSourceNameTemp = entry.getKey();
            }
        }

        // The filter is the default, non-api filter over that single data source, titled in three
        // languages.
        DataFilterVO dataFilterVO = new DataFilterVO();
        List<String> dataSourceNames = new ArrayList<>();
        dataSourceNames.add(dataSourceNameTemp);
        dataFilterVO.setDataSourceNames(dataSourceNames);
        dataFilterVO.setCode("waitting");
        dataFilterVO.setTitle("待处理");
        dataFilterVO.setApiFilter(false);
        dataFilterVO.setDefaultFilter(true);
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN("待处理");
        multiLanguageDTO.setZh_TW("待處理");
        multiLanguageDTO.setEn_US("need to deal with");
        lang.put("title", multiLanguageDTO);
        dataFilterVO.setLang(lang);

        DataStatesVO dataStatesVO = new DataStatesVO();
        dataStatesVO.setDataFilter(dataFilterVO);
        dataStatesVO.setCode("waitting");
        dataStatesVO.setTitle("待处理");
        if (masterFromDataSourceName == null) {
            masterFromDataSourceName = false;
        }
        dataStatesVO.setMasterFromDataSourceName(masterFromDataSourceName);
        dataStatesVO.setSubmitActions(isSingDocument ? pgDb.getPageDsl().getSubmitActions() : pgDb.getDetailDsl().getSubmitActions());
        List<Map<String, Object>> buttons = processNode.get_buttons();
        String nodeType = processNode.getType();
        // With a model id, submit actions come only from the node's buttons; design submit actions
        // are dropped.
        if (StringUtils.isNotBlank(modelId)) {
            dataStatesVO.setSubmitActions(getSubmitActions(buttons, processNode.getStrategyConfig(), modelId, pgDb.getServiceCode(), nodeType, processNode.getOpenGroupSubmit(), dataSourceNameTemp, masterFromDataSourceName));
        }

        List<DataStatesVO> dataStates = new ArrayList<>();
        dataStates.add(dataStatesVO);
        TaskDetailVO taskDetailVO = new TaskDetailVO();
        taskDetailVO.setDataStates(dataStates);
        return taskDetailVO;
    }

    /**
     * Same waitting data state as the task detail, without submit actions; the node is not needed
     * here.
     */
    private TaskDetailVO getProjectDetail(String modelId, Boolean masterFromDataSourceName, PageDesign pgDb) {
        boolean isSingDocument = "SIGN-DOCUMENT".equals(pgDb.getCategory());
        String dataSourceNameTemp = "";
        if (isSingDocument) {
            Map<String, TmQueryAction> dataSources = pgDb.getPageDsl().getDataSources();
            for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
                dataSourceNameTemp = entry.getKey();
            }
        } else {
            Map<String, TmQueryAction> dataSources = pgDb.getDetailDsl().getDataSources();
            for (Map.Entry<String, TmQueryAction> entry : dataSources.entrySet()) {
                dataSourceNameTemp = entry.getKey();
            }
        }

        DataFilterVO dataFilterVO = new DataFilterVO();
        List<String> dataSourceNames = new ArrayList<>();
        dataSourceNames.add(dataSourceNameTemp);
        dataFilterVO.setDataSourceNames(dataSourceNames);
        dataFilterVO.setCode("waitting");
        dataFilterVO.setTitle("待处理");
        dataFilterVO.setApiFilter(false);
        dataFilterVO.setDefaultFilter(true);
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN("待处理");
        multiLanguageDTO.setZh_TW("待處理");
        multiLanguageDTO.setEn_US("need to deal with");
        lang.put("title", multiLanguageDTO);
        dataFilterVO.setLang(lang);

        DataStatesVO dataStatesVO = new DataStatesVO();
        dataStatesVO.setDataFilter(dataFilterVO);
        dataStatesVO.setCode("waitting");
        dataStatesVO.setTitle("待处理");
        if (masterFromDataSourceName == null) {
            masterFromDataSourceName = false;
        }
        dataStatesVO.setMasterFromDataSourceName(masterFromDataSourceName);

        List<DataStatesVO> dataStates = new ArrayList<>();
        dataStates.add(dataStatesVO);
        TaskDetailVO taskDetailVO = new TaskDetailVO();
        taskDetailVO.setDataStates(dataStates);
        return taskDetailVO;
    }

    /**
     * Builds submit actions from the node's buttons. A ManualTask with a workflow-act-save button
     * gets an update action from a template first; every other button key is then matched against
     * preset data. Non-ManualTask nodes without buttons get an empty list, while ManualTask nodes
     * still query presets.
     */
    private List<TmAction> getSubmitActions(List<Map<String, Object>> buttons, StrategyConfig strategyConfig, String mainTableId, String serviceCode, String nodeType, Boolean openGroupSubmit,
                String dataSourceNameTemp, boolean masterFromDataSourceName) {
        List<TmAction> tmActions = new ArrayList<>();

        if (CollectionUtils.isEmpty(buttons) && !"ManualTask".equals(nodeType)) {
            return tmActions;
        }

        // The model may be null: preset buttons then keep their template action ids, but the
        // ManualTask save branch reads it directly and its failure is caught and logged.
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(mainTableId, serviceCode);

        List<String> keys = new ArrayList<>();
        if ("ManualTask".equals(nodeType)) {
            keys = CollectionUtils.isEmpty(buttons) ? new ArrayList<>() : buttons.stream().map(e -> (String) e.get("id")).collect(Collectors.toList());
            // The save action is generated from the update operation of the bound model and
            // replaces the save preset, whose key is removed from the lookup list afterwards.
            if (keys.contains("workflow-act-save")) {
                try {
                    String filePath = "template/process/pageView/process_manual_task_update_button.json";
                    String submitContent = FileUtils2.readObjectFromFilePath(filePath, String.class);

                    String targetProd = "";
                    String scriptId = null;
                    Map<String, String> customProperties = pageDesignModel.getCustomProperties();
                    if (MapUtils.isNotEmpty(customProperties)) {
                        targetProd = customProperties.get("targetProd");
                    }

                    Model model = pageDesignModel.getModel();
                    if (MapUtils.isNotEmpty(pageDesignModel.getExtProperties())) {
                        scriptId = (String) pageDesignModel.getExtProperties().get("generateApiScriptId");
                    }

                    ActionIdAutoGenerationDto actionIdAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, mainTableId, OperationEnum.UPDATE, "actionId", "tableType", targetProd, scriptId);
                    String actionId = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGeneration, model);
                    ActionIdAutoGenerationDto serviceNameAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, mainTableId, OperationEnum.UPDATE, "serviceName", "tableType", targetProd, scriptId);
                    String serviceName = actionMetaDataUtils.generateActionIdOrServiceName(serviceNameAutoGeneration, model);

                    submitContent = submitContent.replace("#{actionId}", actionId).replace("#{serviceName}", serviceName)
                            .replace("#{modelId}", mainTableId);

                    ObjectMapper objectMapper = new ObjectMapper();
                    TmAction tmAction = objectMapper.readValue(submitContent, TmAction.class);

                    // Template parameter values are replaced by the data source name only when
                    // masterFromDataSourceName is true.
                    List<ActionParameterMapping> actionParams = tmAction.getActionParams();
                    if (CollectionUtil.isNotEmpty(actionParams) && masterFromDataSourceName) {
                        for (ActionParameterMapping actionParameterMapping : actionParams) {
                            actionParameterMapping.setValue(dataSourceNameTemp);
                        }
                    }
                    // 表体按钮增加开启批处理属性
                    if (openGroupSubmit != null && openGroupSubmit) {
                        // Batch submit creates a submitType over the main table with isBatch and
                        // submitAll; an existing submitType only gets isBatch added.
                        Object submitType = tmAction.getSubmitType();
                        if (submitType == null) {
                            JSONObject submitTypeJsonObject = new JSONObject();
                            submitTypeJsonObject.put("schema", mainTableId);
                            submitTypeJsonObject.put("isBatch", true);
                            submitTypeJsonObject.put("submitAll", true);
                            tmAction.setSubmitType(submitTypeJsonObject);
                        } else {
                            JSONObject submitTypeJsonObject = JSONObject.parseObject(JSON.toJSONString(submitType));
                            submitTypeJsonObject.put("isBatch", true);
                            tmAction.setSubmitType(submitTypeJsonObject);
                        }
                    }
                    // 保存按钮按保存策略设置submitChanged
                    setBtnSubmitChanged(tmAction,strategyConfig,StrategyConfig::getSaveStrategy);
                    tmActions.add(tmAction);
                    // List.remove(Object) drops only the first workflow-act-save, so the preset
                    // query does not return a second save action.
                    keys.remove("workflow-act-save");
                } catch (Exception e) {
                    log.error("convert tm action have exception", e);
                }
            }
        } else {
            // For non-ManualTask nodes the button list is non-empty here, since the empty case
            // returned earlier.
            keys = buttons.stream().map(e -> (String) e.get("id")).collect(Collectors.toList());
        }
        if (!CollectionUtils.isEmpty(keys)) {
            log.info("button on keys = " + JSONObject.toJSONString(keys));
        }
        // Presets are fetched by key in one query; actions are then added in the order the
        // repository returns them, after any save action.
        List<PresetData> presetDatas = mongoPrimaryRepositoryDecorator.find(QueryUtils.findByKeys(keys), PresetData.class);
        if (CollectionUtils.isEmpty(presetDatas)) {
            log.info("button on +" + JSONObject.toJSONString(presetDatas));
            return tmActions;
        }

        for (PresetData presetData : presetDatas) {
            // 转派按钮逻辑不用修改
            if ("workflow-act-reassignment".equals(presetData.getKey())) {
                continue;
            }
            log.info("button on222 +");
            Object auditAction = presetData.getObj();
            // #@tableName@ becomes the model id and #@detailSchema@ the data source name in the
            // preset's JSON before it is parsed as a TmAction.
            String sendAuditActionStr = JSONObject.toJSONString(auditAction).replaceAll("#@tableName@", mainTableId).replaceAll("#@detailSchema@", dataSourceNameTemp);
            TmAction tmAction = JSONObject.parseObject(sendAuditActionStr, TmAction.class);

            // 按钮 同意 拒绝 提交的actionId需要从模型设计中获取
            if(keysNeedActionId.contains(presetData.getKey()) && pageDesignModel != null){
                log.info("button on333 +");
                // The UPDATE api from the model's api map overrides the preset action id;
                // serviceName is that id without esp_. Without an update api the preset's own id
                // stays.
                Map<String, String> apiMap = pageDesignDateEntryServiceImpl.getApiMap(pageDesignModel);
                // 通过OperationEnum.UPDATE获取更新动作的actionId
                String actionId = Optional.ofNullable(apiMap)
                        .map(map -> map.get(OperationEnum.UPDATE.getCode())).orElse(null);
                if(actionId != null){
                    log.info("button on555 +");
                    tmAction.setActionId(actionId);
                    tmAction.setServiceName(actionId.replaceAll("esp_",""));
                } else {
                    log.warn("actionId is null, so serviceName not set.");
                }
            }

            log.info("button on666 +");
            // Attached-action parameters and the main action's parameters are all set to the data
            // source name, again only when masterFromDataSourceName is true.
            List<TmAction> attachActions = tmAction.getAttachActions();
            if (CollectionUtil.isNotEmpty(attachActions)) {
                for (TmAction amAction : attachActions) {
                    List<ActionParameterMapping> actionParams = amAction.getActionParams();
                    if (CollectionUtil.isNotEmpty(actionParams) && masterFromDataSourceName) {
                        for (ActionParameterMapping actionParameterMapping : actionParams) {
                            actionParameterMapping.setValue(dataSourceNameTemp);
                        }
                    }
                }
            }
            List<ActionParameterMapping> actionParams = tmAction.getActionParams();
            if (CollectionUtil.isNotEmpty(actionParams) && masterFromDataSourceName) {
                for (ActionParameterMapping actionParameterMapping : actionParams) {
                    log.info("button on666 +");
                    actionParameterMapping.setValue(dataSourceNameTemp);
                }
            }
            // 表体按钮增加开启批处理属性
            if (openGroupSubmit != null && openGroupSubmit && "workflow-act-agree".equals(presetData.getKey())) {
                log.info("button on777 +");
                // Of the preset buttons, only agree gets batch submit, built the same way as for
                // the save action.
                Object submitType = tmAction.getSubmitType();
                if (submitType == null) {
                    JSONObject submitTypeJsonObject = new JSONObject();
                    submitTypeJsonObject.put("schema", mainTableId);
                    submitTypeJsonObject.put("isBatch", true);
                    submitTypeJsonObject.put("submitAll", true);
                    tmAction.setSubmitType(submitTypeJsonObject);
                } else {
                    log.info("button on888 +");
                    JSONObject submitTypeJsonObject = JSONObject.parseObject(JSON.toJSONString(submitType));
                    submitTypeJsonObject.put("isBatch", true);
                    tmAction.setSubmitType(submitTypeJsonObject);
                }
            }
            // 自定义任务卡片 按钮取值 提交按钮: submitType.submitChanged ;
            if("ManualTask".equals(nodeType) && "workflow-act-submit".equals(presetData.getKey())){
                // On ManualTask nodes the submit button follows the submit strategy, as the save
                // action follows the save strategy.
                setBtnSubmitChanged(tmAction, strategyConfig, StrategyConfig::getSubmitStrategy);
            }
            tmActions.add(tmAction);
        }

        return tmActions;
    }

    /**
     * Sets submitType.submitChanged from the strategy picked by strategyFunction, only when the
     * config, that strategy and its flag are all non-null; for example a flag of false on an
     * existing submitType {isBatch:true} gives {isBatch:true, submitChanged:false}.
     */
    private void setBtnSubmitChanged(TmAction tmAction, StrategyConfig strategyConfig,Function<StrategyConfig,Savestrategy> strategyFunction) {
        // 获取 保存 提交 按钮触发策略配置项，未配置时不设置submitChanged
        Optional<Boolean> submitChangedOpl = Optional.ofNullable(strategyConfig).map(strategyFunction).map(Savestrategy::getSubmitChanged);
        if (submitChangedOpl.isPresent()) {
            JSONObject submitTypeJsonObject = tmAction.getSubmitType() == null ? new JSONObject() : JSONObject.parseObject(JSON.toJSONString(tmAction.getSubmitType()));
            submitTypeJsonObject.put("submitChanged", submitChangedOpl.get());
            tmAction.setSubmitType(submitTypeJsonObject);
        }
    }

    /**
     * Builds tasks for manual approve, manual execution and wait nodes with a lighter field set
     * than getNodeToTask: bind form, process id, category, assignment config and merge flag only.
     */
    public List<JSONObject> getTaskOfPhase(Process process) {
        String filePath = "template/process/task/process_task_#{code}.json";
        String content = FileUtils2.readObjectFromFilePath(filePath, String.class);
        List<JSONObject> taskList = new ArrayList<>();
        if (process.getProcessConfig() != null && CollUtil.isNotEmpty(process.getProcessConfig().getNodes())) {
            List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
            for (ProcessConfigNode processNode : nodes) {
                if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_APPROVE.getNodeType())
                        || processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType()) || processNode.get_nodeType().equals(ProcessNodeTypeEnum.WAIT.getNodeType())) {
                    MultiLanguageDTO<?> taskNameLan = processNode.getLang().get("taskName");
                    // As in getNodeToTask, wait nodes take their name and language entry from the
                    // node name and overwrite the node's taskName.
                    if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.WAIT.getNodeType())) {
                        taskNameLan = processNode.getLang().get("name");
                        processNode.setTaskName(processNode.getName());
                    }
                    String task = content.replace("#{code}", processNode.getId())
                            .replace("#{name}", null == processNode.getTaskName() ? "" : processNode.getTaskName())
                            .replace("#{pageCode}", processNode.getId())
                            .replace("#{application}", process.getApplication());

                    if (taskNameLan != null) {
                        task = task.replace("#{name_TW}", null == taskNameLan.getZh_TW() ? "" : taskNameLan.getZh_TW().toString());
                    } else {
                        task = task.replace("#{name_TW}", "");
                    }
                    JSONObject taskObject = JSONObject.parseObject(task);
                    taskObject.put("bindForm", processNode.getBindForm());
                    taskObject.put("processId", process.getProcessId());
                    taskObject.put("drivenCategory", processNode.get_nodeType());

                    // UserTask nodes always get the fixed reassignment action built from the bound
                    // model code; assignAble is set only when the node has buttons and follows
                    // whether the reassignment button is among them.
                    if (processNode.getType().equals("UserTask")) {
                        String modelCode = (String) processNode.getBindForm().get("modelCode");
                        List<Map<String, Object>> buttons = processNode.get_buttons();
                        TmAction tmAction = getReassignment(modelCode);
                        if (CollUtil.isNotEmpty(buttons)) {
                            List<String> buttonIds = buttons.stream().map(e -> (String) e.get("id")).collect(Collectors.toList());
                            if (buttonIds.contains("workflow-act-reassignment")) {
                                tmAction.setAssignAble(true);
                            } else {
                                tmAction.setAssignAble(false);
                            }
                        }
                        taskObject.put("assignConfig", tmAction);
                    }

                    // ManualTask nodes get an assignConfig only when a reassignment button exists,
                    // holding just assignAble true.
                    if (processNode.getType().equals("ManualTask")) {
                        List<Map<String, Object>> buttons = processNode.get_buttons();
                        if (CollUtil.isNotEmpty(buttons)) {
                            List<String> buttonIds = buttons.stream().map(e -> (String) e.get("id")).collect(Collectors.toList());
                            if (buttonIds.contains("workflow-act-reassignment")) {
                                TmAction tmAction = new TmAction();
                                tmAction.setAssignAble(true);
                                taskObject.put("assignConfig", tmAction);
                            }
                        }
                    }

                    // 开始节点把projectCode补上，值为ProcessId
                    if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.START_PROJECT.getNodeType())) {
                        taskObject.put("projectCode", process.getProcessId());
                        // 开始节点默认使用dsl页面模型
                        taskObject.put("pageModel", "dsl");
                    }
                    // 节点合并标识
                    if (Objects.nonNull(processNode.getOpenTaskMerge()) && processNode.getOpenTaskMerge()) {
                        taskObject.put("merge", processNode.getOpenTaskMerge());
                    }
                    taskList.add(taskObject);
                }
            }
        }
        return taskList;
    }

    /**
     * 综合场景转化子审批动态条件下拉框字段转化方法
     */
    private List<JSONObject> getSubApproveConditionDropDown(Process process) {
        // Collects drop-down configs for dynamic assignment: one per manual execution node with
        // the flag on, keyed by node id and using $variables-prefixed columns, and one for the
        // process itself keyed by its code with unprefixed columns.
        List<JSONObject> subApproveConditionDropDown = new ArrayList<>();
        if (process.getProcessConfig() != null && CollUtil.isNotEmpty(process.getProcessConfig().getNodes())) {
            List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
            for (ProcessConfigNode processNode : nodes) {
                if (processNode.get_nodeType().equals(ProcessNodeTypeEnum.MANUAL_EXECUTION.getNodeType()) && BooleanUtils.isTrue(processNode.getSupportConditionAssign())) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("athena_namespace", process.getApplication());
                    jsonObject.put("code", processNode.getId());
                    jsonObject.put("application", process.getApplication());

                    // Both columns lists are built from the node config's drop-down config, which
                    // must be present when the node enables dynamic assignment.
                    jsonObject.put("fieldOpenWindowMap", convertToFieldOpenWindowMap(processNode.getConfig().getSubApproveConditionDropDownConfig(), true));
                    jsonObject.put("tenantId", "SYSTEM");
                    jsonObject.put("fieldMappings", convertToFieldMapping(processNode.getConfig().getSubApproveConditionDropDownConfig(), true));
                    subApproveConditionDropDown.add(jsonObject);
                }
            }
        }
        // 综合场景
        if(BooleanUtils.isTrue(process.getSupportConditionAssign())){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("athena_namespace", process.getApplication());
            jsonObject.put("code", process.getCode());
            jsonObject.put("application", process.getApplication());

            jsonObject.put("fieldOpenWindowMap", convertToFieldOpenWindowMap(process.getSubApproveConditionDropDownConfig(), false));
            jsonObject.put("tenantId", "SYSTEM");
            jsonObject.put("fieldMappings", convertToFieldMapping(process.getSubApproveConditionDropDownConfig(), false));
            subApproveConditionDropDown.add(jsonObject);
        }

        return subApproveConditionDropDown;
    }
    /**
     * 将E10 选择对象，转为动作映射
     *
     * @param executor 包含type、personnel、department、variable、source等字段
     */
    public List<Identity> convertExecutorToIdentities(Map<String, Object> executor) {

        // Converts an executor map into performer identities. An empty map or type default or
        // superior gives null; known types add fixed identities, then any variable entries add
        // business identities with the same performer type. An unknown type with no variables
        // gives an empty list.
        if (CollUtil.isEmpty(executor)) {
            return null;
        }
        if(Objects.equals("default", executor.get("type"))){
            return null;
        }
        List<Identity> identities = new ArrayList<>();
        String type = "";
        // personnel maps to performer type user, with userId and empName from each entry.
        if (Objects.equals("personnel", executor.get("type"))) {
            type = "user";

            // 处理人员
            Object person = executor.get("personnel");
            JSONArray personList = JSON.parseArray(JSON.toJSONString(person));
            if (CollUtil.isNotEmpty(personList)) {
                for (int i = 0; i < personList.size(); i++) {
                    JSONObject jsonObject = personList.getJSONObject(i);
                    Identity identity = new Identity();
                    identity.setIsBusiness(false);
                    identity.setPerformerType(type);
                    identity.setPerformerValue(jsonObject.getString("userId"));
                    identity.setPerformerName(jsonObject.getString("empName"));

                    identities.add(identity);
                }
            }
        } else if (Objects.equals("duty", executor.get("type"))) {
            // Duty entries use dutyCode and dutyName under performer type duty, read from the same
            // personnel key.
            type = "duty";

            // 处理岗位
            Object person = executor.get("personnel");
            JSONArray personList = JSON.parseArray(JSON.toJSONString(person));
            if (CollUtil.isNotEmpty(personList)) {
                for (int i = 0; i < personList.size(); i++) {
                    JSONObject jsonObject = personList.getJSONObject(i);
                    Identity identity = new Identity();
                    identity.setIsBusiness(false);
                    identity.setPerformerType(type);
                    identity.setPerformerValue(jsonObject.getString("dutyCode"));
                    identity.setPerformerName(jsonObject.getString("dutyName"));

                    identities.add(identity);
                }
            }
        } else if (Objects.equals("superior", executor.get("type"))) {
            // 直接上级不生成identities
            return null;
        } else if (Objects.equals("decision", executor.get("type"))) {
            // Decision entries read user id and name like personnel but keep the performer type
            // decision.
            type = "decision";
            // 指定决策人员
            Object person = executor.get("personnel");
            JSONArray personList = JSON.parseArray(JSON.toJSONString(person));
            if (CollUtil.isNotEmpty(personList)) {
                for (int i = 0; i < personList.size(); i++) {
                    JSONObject jsonObject = personList.getJSONObject(i);
                    Identity identity = new Identity();
                    identity.setIsBusiness(false);
                    identity.setPerformerType(type);
                    identity.setPerformerValue(jsonObject.getString("userId"));
                    identity.setPerformerName(jsonObject.getString("empName"));

                    identities.add(identity);
                }
            }

        } else if (Objects.equals("director", executor.get("type"))) {
            //部门主管类型
            type = "deptDirector";
            // Director type uses deptDirector for listed departments, taking departmentId and
            // departmentName directly.
            Object department = executor.get("department");
            JSONArray departmentList = JSON.parseArray(JSON.toJSONString(department));
            if (CollUtil.isNotEmpty(departmentList)) {
                for (int i = 0; i < departmentList.size(); i++) {
                    JSONObject jsonObject = departmentList.getJSONObject(i);
                    Identity identity = new Identity();
                    identity.setIsBusiness(false);
                    identity.setPerformerType(type);
                    identity.setPerformerValue(jsonObject.getString("departmentId"));
                    identity.setPerformerName(jsonObject.getString("departmentName"));

                    identities.add(identity);
                }
            }

            Object personnel = executor.get("personnel");
            JSONArray personnelList = JSON.parseArray(JSON.toJSONString(personnel));
            if (CollUtil.isNotEmpty(personnelList)) {
                for (int i = 0; i < personnelList.size(); i++) {
                    JSONObject jsonObject = personnelList.getJSONObject(i);
                    Identity identity = new Identity();
                    identity.setIsBusiness(false);
                    identity.setPerformerType(type);
                    
                    // Each listed person costs one remote department lookup; when it gives
                    // nothing, the identity is still added without value or name.
                    JSONObject userDepartment = eocServiceApiHelper.getDepartmentByUserId(jsonObject.getString("userId"));
                    if (userDepartment != null) {
                        identity.setPerformerValue(userDepartment.getString("id"));
                        identity.setPerformerName(userDepartment.getString("name"));
                    }

                    identities.add(identity);
                }
            }
        }
        // Variables are read for every non-null type, including unknown ones, where the performer
        // type stays the empty string.
        Object variable = executor.get("variable");
        JSONArray variableList = JSON.parseArray(JSON.toJSONString(variable));
        if (CollUtil.isNotEmpty(variableList)) {
            for (int i = 0; i < variableList.size(); i++) {
                JSONObject jsonObject = variableList.getJSONObject(i);
                Identity identity = new Identity();
                // Variable identities are business identities and carry a variable path instead of
                // a performer value.
                identity.setIsBusiness(true);
                identity.setPerformerType(type);

                String code = jsonObject.getString("variableCode");
                String variableSuffix = jsonObject.getString("variableSuffix");
                // The suffix is joined with a dot unless it already starts with one; for example
                // code order with suffix owner or .owner both give order.owner.
                if (StringUtils.isNotBlank(variableSuffix)) {
                    if (variableSuffix.startsWith(".")) {
                        code = code + variableSuffix;
                    } else {
                        code = code + "." + variableSuffix;
                    }
                }

                identity.setPerformerVariable(code);
                identity.setPerformerName(jsonObject.getString("variableName"));

                // 设置多语言
                JSONObject langJSONObject = jsonObject.getJSONObject("lang");
                // The variable name's language entry becomes the performerName language entry; it
                // stays unset when the variable has no lang object.
                if(langJSONObject != null){
                    JSONObject variableName = langJSONObject.getJSONObject("variableName");
                    Map<String, MultiLanguageDTO> langMap = new HashMap<>();
                    langMap.put("performerName", JSONObject.toJavaObject(variableName, MultiLanguageDTO.class));
                    identity.setLang(langMap);
                }

                identities.add(identity);
            }
        }
        return identities;
    }


    /**
     * 综合场景动态条件下拉框字段转化方法
     * @param dropDownConfig 待转化配置
     * @param appendPrefix 变量名前是否需要加$variables ， true 需要 ： 表示是挂载流程的子动态字段 false不需要，表示是综合场景动态字段
     */
    public List<FieldOpenWindow> convertToFieldOpenWindowMap(SubApproveConditionDropDownConfig dropDownConfig, boolean appendPrefix) {
        // Builds one open-window entry per source config, keeping its key. The column gets its
        // suffix appended directly, then a $variables. prefix when appendPrefix is true and the
        // variable is not a system variable; for example form1.owner with suffix .id becomes
        // $variables.form1.owner.id.
        List<FieldOpenWindow> list = new ArrayList<>();
        for (SourceSubApproveConditionDropDownConfig subApproveConditionDropDownConfig : dropDownConfig.getSourceSubApproveConditionDropDownConfig()) {
            FieldOpenWindow fieldOpenWindow = new FieldOpenWindow();
            fieldOpenWindow.setOpenWindowKey(subApproveConditionDropDownConfig.getOpenWindowKey());

            String variableType = subApproveConditionDropDownConfig.getVariableType();
            // 存在字段展示和资料不统一的情况，需要了解是流程变量还是系统字段
            String column = subApproveConditionDropDownConfig.getColumn();
            String columnSuffix = subApproveConditionDropDownConfig.getColumnSuffix();
            if(StringUtils.isNotBlank(columnSuffix)){
                column = column + columnSuffix;
            }

            // businessVariable 业务变量 , systemVariable 系统变量
            if (!Objects.equals("systemVariable" , variableType) && appendPrefix) {
                // 业务变量  $variables.OW32a.handler8n760v202.value
                column = "$variables." + column;
            }

            // System variables and process-level configs (appendPrefix false) keep the bare
            // column.
            fieldOpenWindow.setColumn(column);
            list.add(fieldOpenWindow);
        }
        return list;
    }

    /**
     * 综合场景动态条件下拉框字段转化方法
     * @param dropDownConfig 待转化配置
     * @param appendPrefix 变量名前是否需要加$variables ， true 需要 ： 表示是挂载流程的子动态字段 false不需要，表示是综合场景动态字段
     */
    public List<FieldMapping> convertToFieldMapping(SubApproveConditionDropDownConfig dropDownConfig, boolean appendPrefix) {
        // Same column rules as the open-window conversion, producing field mappings that also
        // carry the target field and language entries.
        List<FieldMapping> list = new ArrayList<>();
        for (SourceSubApproveConditionDropDownConfig subApproveConditionDropDownConfig : dropDownConfig.getSourceSubApproveConditionDropDownConfig()) {
            FieldMapping fieldMapping = new FieldMapping();
            fieldMapping.setField(subApproveConditionDropDownConfig.getField());
            // 存在字段展示和资料不统一的情况，需要了解是流程变量还是系统字段
            String variableType = subApproveConditionDropDownConfig.getVariableType();
            String column = subApproveConditionDropDownConfig.getColumn();
            String columnSuffix = subApproveConditionDropDownConfig.getColumnSuffix();
            if(StringUtils.isNotBlank(columnSuffix)){
                column = column + columnSuffix;
            }
            // businessVariable 业务变量 , systemVariable 系统变量
            if (!Objects.equals("systemVariable" , variableType) && appendPrefix) {
                // 业务变量  $variables.OW32a.handler8n760v202.value
                column = "$variables." + column;
            }
            fieldMapping.setColumn(column);
            // The language entry is passed on from the source config as-is.
            fieldMapping.setLang(subApproveConditionDropDownConfig.getLang());
            list.add(fieldMapping);
        }
        return list;
    }
}
