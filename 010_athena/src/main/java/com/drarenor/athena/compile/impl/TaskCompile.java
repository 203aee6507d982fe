/*
 * Compiles the task definitions parsed from a cloned repository into JSON output under a
 * "compiled" folder, and also builds compile-detail records. doCompile handles each task in turn.
 * It moves the approval dropdown into its own document. For solve and business tasks it writes a
 * problematic-data node and solve-plan nodes, with activity sets taken from the related project.
 * For manual data-entry tasks it builds a page view, then strips design-only fields and writes the
 * task once, or once per tenant. generatePageview turns a page design into project-detail and
 * task-detail pages, whose field rules come from addPropertyToFields and handleFieldProperty. The
 * detail methods rely on collectionPK, which init loads once.
 */
package com.drarenor.athena.compile.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.CompileCodeCache;
import com.drarenor.athena.compile.DesignerDataCompile;
import com.drarenor.athena.compile.ExtendFieldDataService;
import com.drarenor.athena.compile.PageDesignCompileService;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslDto;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.FormFieldAuth;
import com.drarenor.athena.domain.form.FormSchema;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.task.ActivitySet;
import com.drarenor.athena.mongodb.domain.task.AtmcData;
import com.drarenor.athena.mongodb.domain.task.ExceptionResolvePlan;
import com.drarenor.athena.mongodb.domain.task.FormTaskFieldConfig;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.SolvePlan;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.task.TaskProblematicData;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.neo4j.domain.base.RelationTable;
import com.drarenor.athena.utils.GenerateUUID;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
@Order(180)
public class TaskCompile extends AbstractDataCompile implements DesignerDataCompile {

    @Autowired
    private ExtendFieldDataService extendFieldDataService;
    @Autowired
    private PageDesignCompileService pageDesignCompileService;
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    @Autowired
    private DataCompile dataCompile;
    /**
     * Loaded once by init and then shared by generateCompileDetailList and generateRelatedDetail,
     * which read the task collection's primary-key field name from it. Both methods require that a
     * row for "task" exists.
     */
    private CollectionPKPO collectionPK;
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    /**
     * The primary repository is used only to look up the application document, so the relation
     * record can carry the application name.
     */
    @Autowired
    @Qualifier("mongoPrimaryRepositoryDecorator")
    private MongoUserRepositoryDecorator mongoPrimaryRepositoryDecorator;
    /**
     * These role tags choose the field rules in handleFieldProperty. "charge" disables every
     * column, while "performer" applies the task's per-field configuration.
     */
    private static final String PERFORMER = "performer";
    private static final String CHARGE = "charge";

    @PostConstruct
    public void init() {
        // MyBatis-Plus selectOne on collection = "task". It runs after injection, so the key is
        // ready before any compile call uses it.
        collectionPK = collectionPKMapper.selectOne(new QueryWrapper<CollectionPKPO>().eq("collection", "task"));
    }

    @Override
    public void doCompile(CompileDto compileDto) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        String branch = compileDto.getBranch();
        // Every output path is rooted inside the clone, for example <clone>/compiled.
        String compiledFilePath = gitFilePath + File.separator + "compiled";

        // Each raw JSON object is serialized and parsed back as a Task, so fastjson maps its
        // fields onto the domain type.
        List<JSONObject> taskObj = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "task");
        List<Task> taskList = taskObj.stream().map(jsonObject -> JSON.parseObject(JSON.toJSONString(jsonObject),Task.class)).collect(Collectors.toList());
        // When the task file yields nothing, the method returns before writing any document,
        // including the application relations.
        if (CollectionUtils.isEmpty(taskList)) {
            return;
        }


        for (Task task: taskList) {
            // Every task is stamped with the compile's EOC info before any of its documents are
            // written.
            task.setEocInfo(compileDto.getEocInfo());
            String code = task.getCode();

            Object subApproveConditionDropDown = task.getSubApproveConditionDropDown();
            // A non-empty dropdown is written as its own knowledge-graph document keyed by the
            // task code. It is also cleared from the task so it is not embedded in the task
            // document.
            if (!ObjectUtils.isEmpty(subApproveConditionDropDown)) {
                task.setSubApproveConditionDropDown(null);
                super.writeJSON(subApproveConditionDropDown, compiledFilePath, applicationCode, "mongo", "knowledgegraphSystem", "subApproveConditionDropDown", code);
            }

            String type = task.getType();
            // Only the "solve" and "business" types produce problematic-data and solve-plan nodes.
            // Other types skip straight to the page-view check.
            if ("solve".equals(type) || "business".equals(type)) {
                // The id stays empty when the task has no atmcDatas. Plan ids then take the form
                // "_" + planId (for example "_P1"), and the TroubleShoot relation targets an empty
                // id.
                String taskProblematicDataId = "";
                if (!CollectionUtils.isEmpty(task.getAtmcDatas())) {
                    List<AtmcData> atmcDataList = task.getAtmcDatas();
                    // The first atmcData whose athenaKey is "taskProblematicData" supplies the
                    // node name through its proVarKey.
                    List<AtmcData> adList = atmcDataList.stream().filter(atmcData -> atmcData.getAthenaKey().equals("taskProblematicData")).collect(Collectors.toList());

                    // This is the default name when no entry matches. For example, task code "T1"
                    // gives "T1_problematicData".
                    String name = code + "_problematicData";
                    if (!CollectionUtils.isEmpty(adList)) {
                        // A matching entry replaces the default even when its proVarKey is blank,
                        // so the name can end up blank.
                        name = adList.get(0).getProVarKey();
                        // A leading "=" marks an expression reference and only that first
                        // character is dropped, so "=orderVar" becomes "orderVar".
                        if (StrUtil.isNotBlank(name) && name.startsWith("=")) {
                            name = name.substring(1);
                        }
                    }
                    // A fresh UUID is drawn on every compile, so the node id and all solve-plan
                    // ids built from it change between runs.
                    taskProblematicDataId = GenerateUUID.generatorUUID();
                    TaskProblematicData tpd = new TaskProblematicData();
                    tpd.setId(taskProblematicDataId);
                    tpd.setName(name);
                    tpd.setLabels(Arrays.asList("DataEntity", "TaskProblematicData"));
                    super.writeJSON(tpd, compiledFilePath, applicationCode, "neo4j", "TaskProblematicData", "", taskProblematicDataId);
                }

                List<ExceptionResolvePlan> resolvePlanList = task.getResolvePlans();
                if (!CollectionUtils.isEmpty(resolvePlanList)) {
                    for (ExceptionResolvePlan resolvePlan : resolvePlanList) {
                        // The plan id is made unique per task by prefixing the problematic-data
                        // id, for example "<uuid>_P1".
                        String unqid = taskProblematicDataId + "_" + resolvePlan.getPlanId();
                        SolvePlan solvePlan = new SolvePlan();
                        solvePlan.setId(unqid);
                        solvePlan.setPlanId(resolvePlan.getPlanId());
                        solvePlan.setProjectCode(resolvePlan.getProjectCode());
                        solvePlan.setName(resolvePlan.getPlanName());

                        // Starts as an empty DTO so the copies below find only null values when
                        // the plan has no "planName" translation.
                        MultiLanguageDTO nameLang = new MultiLanguageDTO<>();
                        if (resolvePlan.getLang() != null && resolvePlan.getLang().get("planName") != null) {
                            nameLang = resolvePlan.getLang().get("planName");
                        }
                        MultiLanguageDTO langNew = new MultiLanguageDTO<>();
                        // Only non-empty translations are carried over, and they move from the
                        // "planName" key to the "name" key that SolvePlan uses.
                        if (!StringUtils.isEmpty(nameLang.getEn_US())) {
                            langNew.setEn_US(nameLang.getEn_US());
                        }
                        if (!StringUtils.isEmpty(nameLang.getZh_CN())) {
                            langNew.setZh_CN(nameLang.getZh_CN());
                        }
                        if (!StringUtils.isEmpty(nameLang.getZh_TW())) {
                            langNew.setZh_TW(nameLang.getZh_TW());
                        }
                        HashMap<String, MultiLanguageDTO> lang = new HashMap<>();
                        lang.put("name", langNew);
                        solvePlan.setLang(lang);
                        // The TroubleShoot edge links each solve plan back to the task's
                        // problematic-data node.
                        RelationTable relationTable = RelationTable.builder()
                                .targetId(taskProblematicDataId)
                                .type("TroubleShoot")
                                .targetLabel("TaskProblematicData")
                                .build();
                        // Hutool ListUtil.toList returns an ArrayList, so the Instance relation
                        // can be appended to it later in this loop.
                        solvePlan.setRelationTable(ListUtil.toList(relationTable));
                        solvePlan.setLabels(Arrays.asList("SolvePlan"));


                        String projectCode = resolvePlan.getProjectCode();
                        // The project file is parsed again for every resolve plan, and the first
                        // project whose code equals the plan's projectCode is used.
                        List<JSONObject> projectObj = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "project");
                        Optional<Project> projectOptional = projectObj.stream().map(jsonObject -> JSON.parseObject(JSON.toJSONString(jsonObject),Project.class)).filter(project -> project.getCode().equals(projectCode)).findFirst();
                        if (projectOptional.isPresent()) {
                            Project solveProject = projectOptional.get();
                            List<String> solveMainLineTasks = solveProject.getMainLineTasks();
                            // An activity set is written only when the project lists main-line
                            // tasks. Otherwise the plan keeps just its TroubleShoot relation.
                            if (!ObjectUtils.isEmpty(solveMainLineTasks)) {
                                ActivitySet solveActivitySet = new ActivitySet();
                                String solveActivitySetId = GenerateUUID.generatorUUID();
                                solveActivitySet.setId(solveActivitySetId);
                                List solveActivities = new ArrayList();
                                // The sequence is the zero-based list index. For example,
                                // main-line tasks [A, B] become {A, 0} and {B, 1}.
                                for (int i = 0; i < solveMainLineTasks.size(); i++) {
                                    Map solveActivity = new HashMap();
                                    solveActivity.put("activityId", solveMainLineTasks.get(i));
                                    solveActivity.put("sequence", i);
                                    solveActivities.add(solveActivity);
                                }
                                solveActivitySet.setActivities(solveActivities);
                                solveActivitySet.setLabels(Arrays.asList("ActivitySet"));
                                super.writeJSON(solveActivitySet, compiledFilePath, applicationCode, "neo4j", "ActivitySet", "", solveActivitySet.getId());
                                RelationTable solveRelationTable = RelationTable.builder()
                                        .targetId(solveActivitySetId)
                                        .type("Instance")
                                        .targetLabel("ActivitySet")
                                        .build();
                                solvePlan.getRelationTable().add(solveRelationTable);
                            }
                        }
                        // The solve plan is written whether or not a matching project was found.
                        super.writeJSON(solvePlan, compiledFilePath, applicationCode, "neo4j", "SolvePlan", "", solvePlan.getId());
                    }
                }
            }

            // A page view is generated only for manual tasks whose category is DATA_ENTRY and
            // whose pattern is BUSINESS.
            if ("manual".equals(task.getExecuteType()) && "DATA_ENTRY".equals(task.getCategory()) && "BUSINESS".equals(task.getPattern())) {
                generatePageview(task, compiledFilePath, gitFilePath);
            }
            // This cleanup must follow generatePageview, which still reads fieldConfig and
            // relaDataEntryCode. It clears the dropdown whether or not it was written out above.
            task.setSubApproveConditionDropDown(null);
            task.setFieldConfig(null);
            task.setRelaDataEntryCode(null);
            // Business tasks drop their resolve plans because they are already compiled into graph
            // nodes. Solve tasks keep theirs in the task document.
            if ("business".equals(type)) {
                task.setResolvePlans(null);
            }
            // With no tenant ids, one shared document is keyed by the task code. Otherwise each
            // tenant gets its own document keyed code_tenant, for example "T1_t01".
            List<String> tenantIds = getTenantIdList(task);
            if (tenantIds.isEmpty()) {
                Object composeData = extendFieldDataService.combineWithExtendFieldData(code, null, SceneCodeEnum.DATAMAPTASK.getValue(), task, applicationCode, gitFilePath, branch);
                super.writeJSON(composeData, compiledFilePath, applicationCode, "mongo", "datamap", "task", code);
            } else {
                for (String tenantId : tenantIds) {
                    // The extend-field data is combined again inside the loop for each tenant
                    // before that tenant's case info is pushed in.
                    Object composeData = extendFieldDataService.combineWithExtendFieldData(code, null, SceneCodeEnum.DATAMAPTASK.getValue(), task, applicationCode, gitFilePath, branch);
                    JSONObject jo = pushIndividualCaseInfo(composeData, tenantId);
                    super.writeJSON(jo, compiledFilePath, applicationCode, "mongo", "datamap", "task", String.format("%s_%s", code, tenantId));
                }
            }


            // The application is looked up once per task. When it is missing, the relation is
            // still written with a null application name.
            JSONObject application = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(applicationCode)), "application", JSONObject.class);
            ApplicationRelation applicationRelation = ApplicationRelation.builder()
                    .appCode(applicationCode)
                    .appName(application == null ? null : application.getString("name"))
                    .code(task.getCode())
                    .name(task.getName())
                    .type("activity")
                    .subType("activity")
                    .build();
            // The file key is a random UUID, so each compile writes a relation file under a new
            // name.
            super.writeJSON(applicationRelation, compiledFilePath, applicationCode, "mongo", "knowledgegraphSystem", "applicationRelation", IdUtil.fastSimpleUUID());
        }
    }

    /**
     * Produces one detail per task, using data codes collected from its state maps. Input state
     * codes and every output value are resolved through the dataState list, and dataCompile turns
     * the collected codes into related details.
     */
    @Override
    public List<CompileDetail> generateCompileDetailList(CompileDto compileDto) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        List<JSONObject> taskList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "task");
        List<JSONObject> dataStateList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "dataState");
        List<CompileDetail> result = new ArrayList<>();

        for (JSONObject task : taskList) {
            // The primary-key field name comes from collectionPK, so the pk value is read from
            // whatever field the configuration names.
            String code = task.getString(collectionPK.getPrimaryKey());
            CompileDetail compileDetail = new CompileDetail();
            // Every task is expected to carry a stateMaps array.
            List<JSONObject> stateMaps = task.getJSONArray("stateMaps").toJavaList(JSONObject.class);
            // A set is used because several states can belong to the same data entity, and each
            // data code should be related only once.
            Set<String> dataCodeList = new HashSet<>();
            for (JSONObject stateMap : stateMaps) {
                String input = stateMap.getString("input");
                //stateCode->dataCode
                String dataCodeByInput = dataStateList.stream().filter(dataState -> dataState.getString("code").equals(input)).findAny().orElse(new JSONObject()).getString("dataCode");
                if (StrUtil.isNotBlank(dataCodeByInput)) {
                    dataCodeList.add(dataCodeByInput);
                }
                JSONObject output = stateMap.getJSONObject("output");
                // Every value in the output map is treated as a state code, whatever its key.
                Collection<Object> values = output.values();
                for (Object value : values) {
                    String dataCodeByOutput = dataStateList.stream().filter(dataState -> dataState.getString("code").equals(value)).findAny().orElse(new JSONObject()).getString("dataCode");
                    if (StrUtil.isNotBlank(dataCodeByOutput)) {
                        dataCodeList.add(dataCodeByOutput);
                    }
                }
            }
            // The related details come from dataCompile with the compile type "task" and the
            // deduplicated data codes.
            List<CompileDetail> relation = dataCompile.generateRelatedDetail(compileDto, "task", new ArrayList<>(dataCodeList));
            compileDetail.setCompileCode(CompileCodeCache.get())
                    .setCode(IdUtil.fastSimpleUUID())
                    .setType("task")
                    .setPk(collectionPK.getPrimaryKey())
                    .setPkValue(code)
                    .setName(task.getString("name"))
                    .setRelation(relation);
            result.add(compileDetail);
        }
        return result;

    }

    /**
     * Only a "project" compile type yields details, one for each task whose pk is in relationId.
     * Any other type returns an empty list.
     */
    @Override
    public List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, Object relationId) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        List<JSONObject> taskList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "task");
        List<CompileDetail> result = new ArrayList<>();

        //task需要反向关联到project
        if ("project".equals(compileType)) {
            // relationId is round-tripped through JSON, so any list or array of codes works. For
            // example, ["T1","T2"] matches the tasks whose pk value is T1 or T2.
            JSONArray taskCodes = JSON.parseArray(JSON.toJSONString(relationId));
            List<JSONObject> collect = taskList.stream().filter(item -> taskCodes.contains(item.getString(collectionPK.getPrimaryKey()))).collect(Collectors.toList());
            if (CollUtil.isNotEmpty(collect)) {
                for (JSONObject jsonObject : collect) {
                    // These reverse details carry no nested relation, unlike the ones built in
                    // generateCompileDetailList.
                    CompileDetail compileDetail = new CompileDetail();
                    compileDetail.setCompileCode(CompileCodeCache.get())
                            .setCode(IdUtil.fastSimpleUUID())
                            .setType("task")
                            .setPk(collectionPK.getPrimaryKey())
                            .setPkValue(jsonObject.getString(collectionPK.getPrimaryKey()))
                            .setName(jsonObject.getString("name"));
                    result.add(compileDetail);
                }
            }
        }
        return result;
    }

    /**
     * Builds and writes a page view from the page design named by the task's relaDataEntryCode.
     * When that design is absent, nothing is written.
     */
    private void generatePageview(Task task, String compiledFilePath, String gitFilePath) {
        FormTaskFieldConfig fieldConfig = task.getFieldConfig();
        String pageDesignCode = task.getRelaDataEntryCode();
        PageDesign pageDesign = super.parseMongoData(PageDesign.class, gitFilePath, task.getApplication(), "mongo", "athenadesigner", "pageDesign", pageDesignCode);
        if (pageDesign == null) {
            return;
        }

        PageView pageView = new PageView();
        pageView.setTaskCode(task.getCode());
        pageView.setCode(task.getCode());
        pageView.setName(task.getName());
        pageView.setApplication(task.getApplication());
        // Page views are written under the fixed tenant "SYSTEM".
        pageView.setTenantId("SYSTEM");

        // Base data source: the query_info process variable feeds the LCDP single-record endpoint,
        // and its paras come from the form's table names.
        Map<String, Object> dataSource = new HashMap<>();
        ActionParameterMapping dataSourcePm = new ActionParameterMapping();
        dataSourcePm.setName("query_info");
        dataSourcePm.setValue("query_info");
        dataSourcePm.setType("PROCESS_VARIABLE");
        dataSource.put("actionParams", Collections.singletonList(dataSourcePm));
        dataSource.put("dataKeys", Arrays.asList("id"));
        dataSource.put("type", "LCDP");
        dataSource.put("url", "lcdp/formRuntime/getMultiple");
        dataSource.put("paras", generateSourceParas(pageDesign));

        Map<String, Object> dataSources = new HashMap<>();

        Map<String, Object> pageViewPages = new HashMap<>();
        Dsl pageDsl = pageDesign.getPageDsl();
        DslDto pageDslDto = new DslDto();
        // This is a shallow property copy. handleDslDataSourceName then nulls the copy's data
        // sources and records only the first source's name.
        BeanUtils.copyProperties(pageDsl, pageDslDto);
        handleDslDataSourceName(pageDslDto);
        // A separate map keeps the base entries intact. Only this project copy switches to the
        // list endpoint, while the task-detail source keeps getMultiple.
        Map<String, Object> dataSourceProj = new HashMap<>();
        dataSourceProj.putAll(dataSource);
        dataSourceProj.put("url", "lcdp/formRuntime/getMultipleList");
        dataSources.put(pageDslDto.getDataSourceName(), dataSourceProj);
        DslDto projectDetail = new DslDto();
        // Spring BeanUtils.copyProperties copies references, so projectDetail gets its own copy of
        // the layout: addPropertyToFields edits the components in place, and in the
        // DESIGNER-SIGN-DOCUMENT branch the performer pass later runs on pageDslDto's components.
        BeanUtils.copyProperties(pageDslDto, projectDetail);
        projectDetail.setLayout(JSON.parseArray(JSON.toJSONString(pageDslDto.getLayout()), AbstractComponent.class));
        // Project detail is a read-only view, so it carries no submit actions, paging or
        // operations.
        projectDetail.setSubmitActions(null);
        projectDetail.setEnablePaging(null);
        projectDetail.setOperations(null);
        // A null fieldConfig gives an empty list. The charge pass still disables every FORM_LIST
        // and table column.
        List<FormFieldAuth> chargeFieldConfig = fieldConfig != null ? fieldConfig.getCharge() : new ArrayList<>();
        List<AbstractComponent> proLayout = addPropertyToFields(chargeFieldConfig, projectDetail.getLayout(), CHARGE);
        projectDetail.setLayout(proLayout);
        pageViewPages.put("project-detail", projectDetail);

        // A sign document reuses the page DSL for task detail and adds no second data source. A
        // null or DESIGNER-DOCUMENT type uses the detail DSL, and any other type leaves the page
        // view without a task-detail page.
        if ("DESIGNER-SIGN-DOCUMENT".equals(pageDesign.getType())) {
            pageViewPages.put("task-detail", handleTaskDetailData(pageDslDto, pageDesign, fieldConfig));
        } else if (null == pageDesign.getType() || "DESIGNER-DOCUMENT".equals(pageDesign.getType())) {
            Dsl detailDsl = pageDesign.getDetailDsl();
            DslDto detailDslDto = new DslDto();
            BeanUtils.copyProperties(detailDsl, detailDslDto);
            handleDslDataSourceName(detailDslDto);
            //datasources
            dataSources.put(detailDslDto.getDataSourceName(), dataSource);
            pageViewPages.put("task-detail", handleTaskDetailData(detailDslDto, pageDesign, fieldConfig));
        }

        pageView.setDataSources(dataSources);
        pageView.setPages(pageViewPages);
        // The page view is keyed by the task code, so each task has at most one page view.
        super.writeJSON(pageView, compiledFilePath, task.getApplication(), "mongo", "datamap", "pageView", pageView.getCode());
    }

    /**
     * Builds the paras for the query_info source. For example, main table "t_main" with children
     * "t_a" and "" gives {query_info:[{appId, userTableName:"t_main", subUserTableName:["t_a"]}]}.
     * A null form schema gives an empty map.
     */
    private Map generateSourceParas(PageDesign pageDesign) {
        String application = pageDesign.getApplication();
        Form form = pageDesign.getForm();
        if (null != form.getFormSchema()) {
            FormSchema formSchema = form.getFormSchema();
            String mianFormId = formSchema.getUserTableName();//主表
            Map<String, Object> queryInfo = new HashMap<>();
            queryInfo.put("appId", application);
            queryInfo.put("userTableName", mianFormId);

            List<FormSchema> children = formSchema.getChildren();//子表
            List<String> subUserTableName = new ArrayList<>();
            if (!CollectionUtils.isEmpty(children)) {
                children.forEach(child -> {
                    if (!StringUtils.isEmpty(child.getUserTableName())) {
                        subUserTableName.add(child.getUserTableName());
                    }
                });
            }
            // The subUserTableName key is omitted entirely when no child has a table name.
            if (!CollectionUtils.isEmpty(subUserTableName)) {
                queryInfo.put("subUserTableName", subUserTableName);
            }
            Map<String, Object> sourceParas = new HashMap<>();
            sourceParas.put("query_info", Collections.singletonList(queryInfo));
            return sourceParas;
        }
        return new HashMap<>();
    }


    /**
     * Reduces the DSL's data-source map to the name of its first key. Which key that is follows
     * the map's iteration order, and an empty map gives "". The map must not be null.
     */
    private void handleDslDataSourceName(DslDto dslDto) {
        Map<String, TmQueryAction> dslDtoDataSources = dslDto.getDataSources();
        dslDto.setDataSources(null);
        Set<String> dsKey = dslDtoDataSources.keySet();
        String datasn = dsKey.size() > 0 ? dsKey.toArray()[0].toString() : "";
        dslDto.setDataSourceName(datasn);
    }

    /**
     * Copies the DSL shallowly and strips paging, operations and rules. It then applies the
     * performer field rules and adds a non-batch submit type plus the generated submit action.
     */
    private DslDto handleTaskDetailData(DslDto dslDto, PageDesign pageDesign, FormTaskFieldConfig fieldConfig) {
        DslDto taskDetail = new DslDto();
        BeanUtils.copyProperties(dslDto, taskDetail);
        taskDetail.setEnablePaging(null);
        taskDetail.setOperations(null);
        taskDetail.setRules(null);

        List<FormFieldAuth> performerFieldConfig = fieldConfig != null ? fieldConfig.getPerformer() : new ArrayList<>();
        List<AbstractComponent> taskLayout = addPropertyToFields(performerFieldConfig, taskDetail.getLayout(), PERFORMER);
        taskDetail.setLayout(taskLayout);

        Map<String, Object> submitType = new HashMap<>();
        submitType.put("isBatch", false);
        // The submit schema is the data-source name that handleDslDataSourceName stored on the
        // source DSL.
        submitType.put("schema", dslDto.getDataSourceName());
        taskDetail.setSubmitType(submitType);
        taskDetail.setSubmitActions(generateSubmitAction(pageDesign));
        return taskDetail;
    }

    /**
     * Applies field rules to the top-level FORM_LIST and ATHENA_TABLE components, editing them in
     * place and returning the same list. The configured field ids are indexed first, and a later
     * entry with a repeated id overwrites an earlier one in the map.
     */
    private List<AbstractComponent> addPropertyToFields(List<FormFieldAuth> formFieldAuths, List<AbstractComponent> layout, String type){
        Map<String, FormFieldAuth> fieldAndProperty = new HashMap<>();//需要配置的字段和属性映射集合
        Set<String> hideField = new HashSet<>();
        // manage_status is hidden in every layout, even with no field configuration.
        hideField.add("manage_status");
        Set<String> taskConfigField = new HashSet<>();//任务配置的表的所有字段
        if (!CollectionUtils.isEmpty(formFieldAuths)) {
            formFieldAuths.forEach(ffa -> {
                fieldAndProperty.put(ffa.getField().getFieldId(), ffa);
                taskConfigField.add(ffa.getField().getFieldId());
                if (ffa.getHide()) {
                    hideField.add(ffa.getField().getFieldId());
                }
            });
        }
        for (AbstractComponent abstractComponent : layout) {
            // Null or untyped components are skipped, so they pass through unchanged.
            if (null == abstractComponent || abstractComponent.getType() == null) {
                continue;
            }
            if ("FORM_LIST".equals(abstractComponent.getType())) {
                Set<String> needHideField = new HashSet<>();//需要隐藏的字段集合
                // Group items are passed directly as maps, so the properties set on them land in
                // the component itself.
                abstractComponent.getGroup().forEach(gro -> handleFieldProperty(fieldAndProperty, hideField, taskConfigField, needHideField, gro, type));
                // hideFields is set only when something must be hidden. Otherwise the component
                // keeps its existing value.
                if (!CollectionUtils.isEmpty(needHideField)) {
                    abstractComponent.setHideFields(needHideField);
                }
            } else if ("ATHENA_TABLE".equals(abstractComponent.getType())) {
                // Task tables never show row checkboxes.
                abstractComponent.setCheckbox(false);
                Set<String> needHideField = new HashSet<>();//需要隐藏的字段集合
                abstractComponent.getColumnDefs().forEach(columnDef -> {
                    // Columns are reached through a bean-to-map conversion and a JSON round trip.
                    // The parsed list is a copy, so it must be written back into the column
                    // definition for the edits to take effect.
                    Map<String, Object> col = BeanUtil.beanToMap(columnDef);
                    Object columns = col.get("columns");
                    List<Map<String, Object>> list = (List<Map<String, Object>>) JSONObject.parseObject(JSONObject.toJSONString(columns), List.class);
                    if (!ObjectUtils.isEmpty(list)) {
                        for (Map<String, Object> temp : list) {
                            handleFieldProperty(fieldAndProperty, hideField, taskConfigField, needHideField, temp, type);
                        }
                        BeanUtil.fillBeanWithMap(Collections.singletonMap("columns", list), columnDef, false);
                    }
                });
                if (!CollectionUtils.isEmpty(needHideField)) {
                    abstractComponent.setHideFields(needHideField);
                }
            }
        }
        return layout;
    }

    /**
     * Takes the column's field id from "schema". The charge role always sets disabled=true. The
     * performer role copies disabled and editable from the configuration, or sets disabled=true
     * for unconfigured fields. Any other role only collects hidden fields.
     */
    private void handleFieldProperty(Map<String, FormFieldAuth> fieldAndProperty, Set<String> hideField,
            Set<String> taskConfigField, Set<String> needHideField, Map<String, Object> column, String type) {
        Object fieldId = column.get("schema");
        if (hideField.contains(fieldId)) {
            needHideField.add(String.valueOf(fieldId));
        }
        if (CHARGE.equals(type)) {
            column.put("disabled", true);
        } else if (PERFORMER.equals(type)) {
            // For example, with performer config qty {disabled:false, editable:true}, a qty column
            // gets disabled=false and editable=true, while a price column gets disabled=true.
            if (taskConfigField.contains(fieldId)) {//如果在任务配置中则判断属性
                FormFieldAuth formFieldAuth = fieldAndProperty.get(fieldId);
                column.put("disabled", formFieldAuth.getDisabled());
                column.put("editable", formFieldAuth.getEditable());
            } else {//不在任务配置中则设为禁用
                column.put("disabled", true);
            }
        }
    }

    /**
     * Builds one default LCDP submit action with a TaskEngine "submit-data" action attached. The
     * URL and parameters depend on the page type, and a null form schema returns an empty list.
     */
    public List<TmAction> generateSubmitAction(PageDesign pageDesign) {
        List<TmAction> tmActions = new ArrayList<>();
        String application = pageDesign.getApplication();
        Form form = pageDesign.getForm();
        if (null == form.getFormSchema()) {
            return tmActions;
        }
        String mianFormId = form.getFormSchema().getUserTableName();//主表

        TmAction action = new TmAction();
        action.setTitle("提交");
        action.setDefaultAction(true);
        action.setDispatch(true);
        action.setServiceName("agree");
        action.setType("LCDP");
        action.setInnerType("Action");
        Map<String, Object> paras = new HashMap<>();
        paras.put("appId", application);
        paras.put("userTableName", mianFormId);
        // A sign document posts the response as "data_info" to changeList. A null or
        // DESIGNER-DOCUMENT type posts it under the main table's name to put, and only that branch
        // adds sub-table names to paras. Other types get neither a URL nor params.
        if ("DESIGNER-SIGN-DOCUMENT".equals(pageDesign.getType())) {
            action.setUrl("lcdp/formRuntime/changeList");
            action.setActionParams(generateActionParams("data_info", "GET_ACTION_RESPONSE", mianFormId, false, null));
        } else if (null == pageDesign.getType() || "DESIGNER-DOCUMENT".equals(pageDesign.getType())) {
            action.setUrl("lcdp/formRuntime/put");
            action.setActionParams(generateActionParams(mianFormId, "GET_ACTION_RESPONSE", mianFormId, false, null));
            List<FormSchema> children = form.getFormSchema().getChildren();//子表
            List<String> subUserTableName = new ArrayList<>();
            if (!CollectionUtils.isEmpty(children)) {
                children.forEach(child -> {
                    if (!StringUtils.isEmpty(child.getUserTableName())) {
                        subUserTableName.add(child.getUserTableName());
                    }
                });
            }
            if (!CollectionUtils.isEmpty(subUserTableName)) {
                paras.put("subUserTableName", subUserTableName);
            }
        }
        action.setParas(paras);
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        // The title translations come from pageDesignCompileService.
        lang.put("title", pageDesignCompileService.generateLang("提交", "提交", "submit"));
        action.setLang(lang);
        List<TmAction> attachActions = new ArrayList<>();

        TmAction attachAction = new TmAction();
        attachAction.setActionId("submit-data");
        attachAction.setServiceName("submit-data");
        attachAction.setType("TaskEngine");
        attachAction.setTitle("提交");
        // Passing null leaves required unset, while the empty string is still applied as the
        // source, since only null is skipped.
        List<ActionParameterMapping> actionParams = generateActionParams(mianFormId, "GET_ACTION_RESPONSE", mianFormId, null, "");
        // get(0) always finds an element because generateActionParams returns exactly one mapping.
        actionParams.get(0).setTypeConverter("objectToArrayConverter");
        attachAction.setActionParams(actionParams);
        attachActions.add(attachAction);
        action.setAttachActions(attachActions);
        tmActions.add(action);
        return tmActions;
    }

    /**
     * Wraps one mapping in a new list. required and source are applied only when non-null, so null
     * leaves the mapping's defaults.
     */
    private List<ActionParameterMapping> generateActionParams(String name, String type, String value,
                                                              Boolean required, String source) {
        List<ActionParameterMapping> actionParams = new ArrayList<>();
        ActionParameterMapping actionParam = new ActionParameterMapping();
        actionParam.setName(name);
        actionParam.setType(type);
        if (required != null) {
            actionParam.setRequired(required);
        }
        actionParam.setValue(value);
        if (source != null) {
            actionParam.setSource(source);
        }
        actionParams.add(actionParam);
        return actionParams;
    }

    /**
     * Builds the same single-element mapping list as generateActionParams, from the same
     * arguments.
     */
    private List<ActionParameterMapping> generateAction(String name, String type, String value,
                                                        Boolean required, String source) {
        List<ActionParameterMapping> actionParams = new ArrayList<>();
        ActionParameterMapping actionParam = new ActionParameterMapping();
        actionParam.setName(name);
        actionParam.setType(type);
        if (required != null) {
            actionParam.setRequired(required);
        }
        actionParam.setValue(value);
        if (source != null) {
            actionParam.setSource(source);
        }
        actionParams.add(actionParam);
        return actionParams;
    }
}
