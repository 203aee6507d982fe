/*
 * Compiles an application's pageView documents into JSON files under the clone's "compiled"
 * folder. doCompile reads the pageView and process documents and skips any page view whose
 * processId names a known process. It rewrites query-plan data sources, builds score words for
 * detail pages from the task's relation actions, and writes one file per page view or one per
 * tenant. Across the loop it collects mobile-DSL page codes into a single MobileDslCodesDto, which
 * is written at the end. generatePageView builds platform page views from loose datasource, card
 * and detail documents, and the design-to-work converters turn designer objects into runtime
 * objects using ESP API info.
 */
package com.drarenor.athena.compile.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.DesignerDataCompile;
import com.drarenor.athena.compile.utils.OperateTemplateCompileUtil;
import com.drarenor.athena.constant.TagConstant;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.esp.EspResponse;
import com.drarenor.athena.domain.esp.EspResponseField;
import com.drarenor.athena.domain.esp.EspResponseSuccess;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pageview.BackFill;
import com.drarenor.athena.domain.pageview.ButtonAction;
import com.drarenor.athena.domain.pageview.ButtonDesign;
import com.drarenor.athena.domain.pageview.DataFilterDesign;
import com.drarenor.athena.domain.pageview.DataProcessorDesign;
import com.drarenor.athena.domain.pageview.DataSourceDesign;
import com.drarenor.athena.domain.pageview.MetaConstant;
import com.drarenor.athena.domain.pageview.Multilingual;
import com.drarenor.athena.domain.pageview.ParamMapping;
import com.drarenor.athena.domain.pageview.ProjectDetailDataStateDesign;
import com.drarenor.athena.domain.pageview.ProjectDetailDesign;
import com.drarenor.athena.domain.pageview.ProjectDetailSettingDesign;
import com.drarenor.athena.domain.pageview.TaskDetailDataStateDesign;
import com.drarenor.athena.domain.pageview.TaskDetailDesign;
import com.drarenor.athena.domain.pageview.design.datasource.DatasourceJSON;
import com.drarenor.athena.domain.pageview.design.pagecard.PageCardJSON;
import com.drarenor.athena.domain.pageview.design.projectdetail.ProjectDetail;
import com.drarenor.athena.domain.pageview.design.taskdetail.TaskDetail;
import com.drarenor.athena.domain.pageview.operation.OpenWindowDesign;
import com.drarenor.athena.domain.pageview.platform.v2.PlatformPageViewV2;
import com.drarenor.athena.domain.pageview.work.ButtonWork;
import com.drarenor.athena.domain.pageview.work.DataFilterWork;
import com.drarenor.athena.domain.pageview.work.DataProcessorWork;
import com.drarenor.athena.domain.pageview.work.DataSourceWork;
import com.drarenor.athena.domain.pageview.work.ProjectDetailDataStateWork;
import com.drarenor.athena.domain.pageview.work.ProjectDetailSettingWork;
import com.drarenor.athena.domain.pageview.work.ProjectDetailWork;
import com.drarenor.athena.domain.pageview.work.TaskDetailDataStateWork;
import com.drarenor.athena.domain.pageview.work.TaskDetailWork;
import com.drarenor.athena.domain.pageview.work.operation.OpenWindowDefine;
import com.drarenor.athena.domain.pageview.work.operation.OpenWindowWork;
import com.drarenor.athena.domain.pageview.work.operation.TaskOperationWork;
import com.drarenor.athena.domain.pageview.work.option.GroupWork;
import com.drarenor.athena.domain.pageview.work.option.ProjectOptionWork;
import com.drarenor.athena.domain.word.CustomField;
import com.drarenor.athena.domain.word.CustomWord;
import com.drarenor.athena.domain.word.IntelligentWord;
import com.drarenor.athena.dto.MobileDslCodesDto;
import com.drarenor.athena.enums.DatasourceTypeEnum;
import com.drarenor.athena.enums.QueryPlanTypeEnum;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.tag.Field;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.esp.impl.ESPServiceImpl;
import com.drarenor.athena.utils.QueryUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@Order(130)
public class PageViewCompile extends AbstractDataCompile implements DesignerDataCompile {

    /**
     * Queried by datasourceDesign2Work for the description, data keys and datasource key of an ESP
     * API.
     */
    @Autowired
    private ESPServiceImpl espService;

    /**
     * Finds the taskRelation and Task of each page view in doCompile, and the adTag documents in
     * getTagList.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Finds the DataView whose code equals a data source key when a query plan is converted to an
     * ESP source.
     */
    @Resource
    private DataViewMongoDao dataViewMongoDao;

    /**
     * Resolves the design model of a DataView, whose bound APIs or apiName supply the actionId of
     * a converted query plan.
     */
    @Autowired
    protected PageDesignModelDao pageDesignModelDao;

    /**
     * Receives every compiled PageView so that its template and related data are generated next to
     * the page view files.
     */
    @Autowired
    private OperateTemplateCompileUtil operateTemplateCompileUtil;

    /**
     * The per-page-view steps run in a fixed order: tenant and EOC fields, query-plan rewrite,
     * score words, master flag, file write, and then template generation. Template generation runs
     * last so that it sees the fully processed JSON. The mobile DSL summary is written once, after
     * the loop.
     */
    @Override
    public void doCompile(CompileDto compileDto) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        // Compiled output goes to <gitClonePath>/compiled, and the mobile DSL summary is read from
        // and written back to that same tree.
        String compiledFilePath = gitFilePath + File.separator + "compiled";
        List<JSONObject> pvList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "pageView");
        // 添加移动端 dsl 的 code 列表;
        String filePath = compiledFilePath + File.separator + "mongo" + File.separator + "designer" + File.separator + "mobileDslCodesDto";
        // This reads the summary that the last statement of this method writes, so codes found in
        // this run are appended to the lists already stored there.
        List<MobileDslCodesDto> mobileDslCodesDtoList = super.parseMongoData(MobileDslCodesDto.class, filePath);
        // With no stored summary, a fresh MobileDslCodesDto starts the collection.
        MobileDslCodesDto mobileDslCodesDto = mobileDslCodesDtoList.isEmpty() ? new MobileDslCodesDto() : mobileDslCodesDtoList.get(0);
        // Process codes are collected only to decide which page views to skip; a process document
        // without a code adds null to the list.
        List<JSONObject> processJsonObjectList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "process");
        List<String> processCodeList = new ArrayList<>();
        if (CollUtil.isNotEmpty(processJsonObjectList)) {
            // For example, process codes ["P1","P2"] mean that a page view with processId "P1" is
            // left out of the output.
            processCodeList.addAll(processJsonObjectList.stream().map(process -> process.getString("code")).collect(Collectors.toList()));
        }
        for (JSONObject pv : pvList) {
            //将EOC专属属性eocInfo写入编译文件中
            pv.put("eocInfo",compileDto.getEocInfo());
            pv.put("adpTenantList",compileDto.getAdpTenantList());

            //收集含有移动端自定义dsl的页面配置的Code
            collectHasMobileDslCode(pv, mobileDslCodesDto);

            String tenantId = pv.getString("tenantId");
            String code = pv.getString("code");
            String processId = pv.getString("processId");
            //processId 对应的流程已存在时跳过该 pageView
            if (StringUtils.isNotBlank(processId) && processCodeList.contains(processId)) {
                continue;
            }

            //tenantId 为空时默认为 SYSTEM
            if (StrUtil.isBlank(tenantId)) {
                pv.put("tenantId", "SYSTEM");
            }

            //添加namespacePath字段
            pv.put("namespacePath", "task&" + code);

            // dataSources may be null or empty, and handleDataSources4QueryPlan then leaves the
            // page view unchanged.
            JSONObject dataSources = pv.getJSONObject("dataSources");
            // 兼容查询方案下拉结构变化
            handleDataSources4QueryPlan(pv, dataSources);

            // The taskRelation document with the same taskCode supplies the actions that are
            // matched against each detail page.
            TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("taskCode").is(code)),"taskRelation", TaskRelation.class);
            // The Task is read only for its _pageModel; when no task exists, pageModel stays
            // empty.
            Task task = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(code), Task.class);
            String pageModel = "";
            if (task!=null){
                pageModel = task.get_pageModel();
            }

            // Score words are built only when a relation exists and the page model is empty or
            // "pageView"; other page models keep their pages as they are.
            if (taskRelation != null && (StrUtil.isEmpty(pageModel) || "pageView".equals(pageModel))) {
                List<TaskAction> actions = taskRelation.getActions();

                JSONObject pages = pv.getJSONObject("pages");
                if (pages != null) {
                    // Each detail page is serialized and parsed into a separate JSONObject,
                    // changed there, and then stored back under the same key, so the stored value
                    // ends up as a JSONObject whatever its original type.
                    JSONObject taskDetail = JSON.parseObject(JSON.toJSONString(pages.get("task-detail")));
                    if (null != taskDetail) {
                        // The type string is compared with TaskAction.type, so each page variant
                        // only takes words from actions of its own kind.
                        createPageDetailWords(taskDetail, actions, "performer", dataSources, code);
                        pages.put("task-detail", taskDetail);
                    }

                    JSONObject projectDetail = JSON.parseObject(JSON.toJSONString(pages.get("project-detail")));
                    if (null != projectDetail) {
                        createPageDetailWords(projectDetail, actions, "charge", dataSources, code);
                        pages.put("project-detail", projectDetail);
                    }

                    JSONObject taskDetailMobile = JSON.parseObject(JSON.toJSONString(pages.get("task-detail-mobile")));
                    if (null != taskDetailMobile) {
                        createPageDetailWords(taskDetailMobile, actions, "performer-mobile", dataSources, code);
                        pages.put("task-detail-mobile", taskDetailMobile);
                    }

                    JSONObject projectDetailMobile = JSON.parseObject(JSON.toJSONString(pages.get("project-detail-mobile")));
                    if (null != projectDetailMobile) {
                        createPageDetailWords(projectDetailMobile, actions, "charge-mobile", dataSources, code);
                        pages.put("project-detail-mobile", projectDetailMobile);
                    }


                }
            }
            // This runs after the word step, so the flag is copied onto the dataStates that
            // createPageDetailWords has already replaced.
            setMasterFromDataSourceName(pv);

            // With no tenant IDs the file is named by the code alone; otherwise each tenant gets
            // its own file, e.g. code "T01" with tenants ["t1","t2"] gives "T01_t1" and "T01_t2".
            List<String> tenantIds = getTenantIdList(pv);
            if (tenantIds.isEmpty()) {
                super.writeJSON(pv, compiledFilePath, applicationCode, "mongo", "datamap", "pageView", code);
            } else {
                for (String id : tenantIds) {
                    // pushIndividualCaseInfo is called once for each tenant, with the same source
                    // JSON each time.
                    JSONObject pvJO = pushIndividualCaseInfo(pv, id);
                    super.writeJSON(pvJO, compiledFilePath, applicationCode, "mongo", "datamap", "pageView", String.format("%s_%s", code, id));
                }
            }

            // The PageView passed to the template utility is built from the shared JSON, not from
            // any of the per-tenant objects.
            PageView pageView = pv.toJavaObject(PageView.class);
            // 处理 pageView 数据写入模板表
            operateTemplateCompileUtil.generateTemplateAndRelateData4KM(pageView, applicationCode, compiledFilePath);
        }

        //收集含有移动端自定义dsl的页面配置, 写入文件
        super.writeJSON(mobileDslCodesDto, compiledFilePath, applicationCode, "mongo", "designer", "mobileDslCodesDto", "mobileDslCodesDto");
    }

    /**
     * 收集含有移动端自定义dsl的页面配置的Code
     */
    private void collectHasMobileDslCode(JSONObject pv, MobileDslCodesDto mobileDslCodesDto)  {
        // judgeHasMobileDsl can throw JsonProcessingException; it is rethrown unchecked, which
        // stops the whole compile.
        try {
            JSONObject pages = pv.getJSONObject("pages");
            String project = pv.getString("project");
            String code = pv.getString("code");

            // pages 为空时不收集
            if (!CollectionUtils.isEmpty(pages)) {
                // A mobile task page goes to startProjectList when the page view has a project
                // value, and to taskList otherwise.
                JSONObject taskDetail = pages.getJSONObject("task-detail-mobile");
                if (taskDetail != null && judgeHasMobileDsl(taskDetail)) {
                    if (StringUtils.isNotBlank(project)) {
                        mobileDslCodesDto.getStartProjectList().add(MobileDslCodesDto.CodeInfo.create(code));
                    } else {
                        mobileDslCodesDto.getTaskList().add(MobileDslCodesDto.CodeInfo.create(code));
                    }
                }
                JSONObject projectDetail = pages.getJSONObject("project-detail-mobile");
                // A mobile project page always goes to projectList, whether or not a project is
                // set.
                if (projectDetail != null && judgeHasMobileDsl(projectDetail)) {
                    mobileDslCodesDto.getProjectList().add(MobileDslCodesDto.CodeInfo.create(code));
                }
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询方案兼容处理, 兼容历史数据
     */
    private void handleDataSources4QueryPlan(JSONObject pv, JSONObject dataSources) {
        // Each value is converted to a JSONObject, rewritten in place, and put back under its key;
        // the key itself is the DataView code used in the lookup below.
        if (CollUtil.isNotEmpty(dataSources)) {
            Set<Map.Entry<String, Object>> entries = dataSources.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String key = entry.getKey();
                // JSON.toJSON lets both map and bean values be read as a JSONObject.
                JSONObject dataSourceValue = (JSONObject) JSON.toJSON(entry.getValue());
                if (Objects.nonNull(dataSourceValue)) {
                    JSONObject dataViewQuery = (JSONObject) dataSourceValue.get("dataViewQuery");
                    if (Objects.nonNull(dataViewQuery)) {
                        String type = dataViewQuery.getString("type");
                        if (StrUtil.isNotEmpty(type)) {
                            // 转换pageView type
                            String pageViewType = dataSourceValue.getString("type");
                            // Only sources of type QUERYPLAN that carry a dataViewQuery type are
                            // retyped; all other sources only have their actionParams adjusted.
                            if (StrUtil.isNotEmpty(pageViewType) && "QUERYPLAN".equals(pageViewType)) {
                                // "manual" plans become view-code sources, and every other plan
                                // type becomes an ESP source whose API is resolved from the data
                                // model.
                                if ("manual".equals(type)) {
                                    // 转换pageView type
                                    dataSourceValue.put("type", QueryPlanTypeEnum.QUERYPLANTYPE_VIEWCODE.getType());
                                } else {
                                    // 转换pageView type为ESP
                                    dataSourceValue.put("type", DatasourceTypeEnum.ESP.getPlatformType());
                                    // 清空actionId，查询方案直接从datamodel绑定的接口里获取
                                    dataSourceValue.put("actionId", null);
                                    // If no DataView or model is found later, actionId and
                                    // serviceName stay null on the ESP source.
                                    dataSourceValue.put("serviceName", null);
                                    // 从dataModel中获取actionId
                                    DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(key)));
                                    // When the DataView exists, masterData is set to its modelId
                                    // even if no design model is found for it.
                                    if (Objects.nonNull(dataView)) {
                                        // The model is looked up by the DataView's modelId
                                        // together with its productCode.
                                        PageDesignModel apiPageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(dataView.getModelId(), dataView.getProductCode());
                                        if (Objects.nonNull(apiPageDesignModel)) {
                                            List<RelevanceApiInfo> bindApiList = apiPageDesignModel.getBindApiList();
                                            if (CollectionUtil.isNotEmpty(bindApiList)) {
                                                // Of the bound APIs, only those of DETAIL type
                                                // count, and the first of them supplies the
                                                // actionId.
                                                List<String> apiList = bindApiList.stream().filter(e -> ApiTypeEnum.DETAIL.getCode().equals(e.getApiType()))
                                                        .map(RelevanceApiInfo::getApiName).collect(Collectors.toList());
                                                // If bound APIs exist but none is of DETAIL type,
                                                // actionId and serviceName stay null and no error is
                                                // raised.
                                                if (CollectionUtil.isNotEmpty(apiList)) {
                                                    String actionId = apiList.get(0);
                                                    dataSourceValue.put("actionId", apiList.get(0));
                                                    // serviceName is the actionId with every "esp_"
                                                    // removed, e.g. "esp_order.detail.get" gives
                                                    // "order.detail.get".
                                                    dataSourceValue.put("serviceName", actionId.replaceAll("esp_", ""));
                                                }
                                            } else {
                                                // 未绑定接口时使用模型的 apiName 作为 actionId
                                                String apiName = apiPageDesignModel.getApiName();
                                                // With no bound APIs, the model's own apiName is
                                                // used if the model is of DETAIL type or the name
                                                // ends with a detail-read suffix, e.g.
                                                // "x.detail.get".
                                                if (StrUtil.isNotEmpty(apiName) && (ApiTypeEnum.DETAIL.getCode().equals(apiPageDesignModel.getApiType())
                                                        || apiName.endsWith(".detail.get") || apiName.endsWith(".details.data.read.get"))) {
                                                    dataSourceValue.put("actionId", apiName);
                                                    dataSourceValue.put("serviceName", apiName.replaceAll("esp_", ""));
                                                } else {
                                                    // Any other apiName, or a missing one, stops the
                                                    // compile with a BusinessException that names the
                                                    // page view code.
                                                    throw new BusinessException("PageViewCompile 流程编译：自定义任务卡界面所选查询方案为api模型的，但缺少对应的esp转化接口，对应流程ID=" + pv.get("code"));
                                                }
                                            }
                                        }
                                        dataSourceValue.put("masterData", dataView.getModelId());
                                    }
                                }
                            }
                        }
                    }

                    // Parameter names that start with "{@" get the prefix "queryConditionValues.",
                    // e.g. "{@no}" becomes "queryConditionValues.{@no}".
                    JSONArray actionParams = dataSourceValue.getJSONArray("actionParams");
                    if (Objects.nonNull(actionParams) && actionParams.size() > 0) {
                        for (Object actionParam : actionParams) {
                            JSONObject actionParamTrans = (JSONObject) JSON.toJSON(actionParam);
                            String name = actionParamTrans.getString("name");
                            if (Objects.nonNull(name) && name.startsWith("{@")) {
                                name = "queryConditionValues." + name;
                                actionParamTrans.put("name", name);
                            }
                        }
                        dataSourceValue.put("actionParams", actionParams);
                    }
                }
                // Putting a value back under an existing key does not change the entry set's
                // structure, so the loop can go on iterating.
                dataSources.put(key,dataSourceValue);
            }
            pv.put("dataSources", dataSources);
        }
    }

    private static void setMasterFromDataSourceName(JSONObject pv) {
        // Nothing is done unless masterFromDataSourceName is present and true and the page view
        // has pages.
        if (pv.getBoolean("masterFromDataSourceName") != null && pv.getBoolean("masterFromDataSourceName") && pv.getJSONObject("pages") != null) {
            JSONObject pagesJO = pv.getJSONObject("pages");
            // For project page views the flag is stored once on the pages object; for task page
            // views it is copied onto every dataState of task-detail and project-detail.
            if (StringUtils.isNotBlank(pv.getString("project"))) {
                pagesJO.put("masterFromDataSourceName", pv.getBoolean("masterFromDataSourceName"));
            } else {
                if (pagesJO.get("task-detail") != null) {
                    JSONObject taskDetailJO = pagesJO.getJSONObject("task-detail");
                    if (taskDetailJO.containsKey("dataStates")) {
                        JSONArray dataStatesArr = taskDetailJO.getJSONArray("dataStates");
                        for (Object o : dataStatesArr) {
                            // Each dataState element is cast to JSONObject before the flag is set
                            // on it.
                            JSONObject dsJO = (JSONObject) o;
                            dsJO.put("masterFromDataSourceName", pv.getBoolean("masterFromDataSourceName"));
                        }
                    }
                }
                if (pagesJO.containsKey("project-detail")) {
                    JSONObject projectDetailJO = pagesJO.getJSONObject("project-detail");
                    if (projectDetailJO.containsKey("dataStates")) {
                        JSONArray dataStatesArr = projectDetailJO.getJSONArray("dataStates");
                        for (Object o : dataStatesArr) {
                            JSONObject dsJO = (JSONObject) o;
                            dsJO.put("masterFromDataSourceName", pv.getBoolean("masterFromDataSourceName"));
                        }
                    }
                }
            }
        }
    }

    /**
     * This compiler reports no compile details; both detail methods return new empty lists.
     */
    @Override
    public List<CompileDetail> generateCompileDetailList(CompileDto compileDto) {
        return new ArrayList<>();
    }

    @Override
    public List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, Object pkValue) {
        return new ArrayList<>();
    }

    /**
     * The first dataState's showMetadatas is the template for all dataStates; a page without
     * dataStates is left unchanged.
     */
    private void createPageDetailWords(JSONObject pageDetail, List<TaskAction> actions, String type, Map<String, Object> dataSourceMap, String code) {
        JSONArray pageDetailDataStates = pageDetail.getJSONArray("dataStates");
        //将oldScoreWords移入showMetaDataList
        if (CollUtil.isEmpty(pageDetailDataStates)) {
            return;
        }
        Object pageDetailDataState = pageDetailDataStates.get(0);
        JSONObject pageDetailDataStateJSON = JSON.parseObject(JSON.toJSONString(pageDetailDataState));
        JSONObject pageShowMetaDataList = pageDetailDataStateJSON.getJSONObject("showMetadatas");
        // oldScoreWords must exist as an array, because createCustomWords reads it with
        // getJSONArray and filters it by word type.
        if (pageShowMetaDataList == null) {
            pageShowMetaDataList = new JSONObject();
            pageShowMetaDataList.put("oldScoreWords", new JSONArray());
        } else if (!pageShowMetaDataList.containsKey("oldScoreWords")) {
            pageShowMetaDataList.put("oldScoreWords", new JSONArray());
        }
        setWords2PageDetail(pageDetailDataStates, pageShowMetaDataList, actions, type, dataSourceMap, code);
        // setWords2PageDetail replaces the elements in place, and the array is stored again so the
        // page holds the updated dataStates.
        pageDetail.put("dataStates", pageDetailDataStates);
    }

    /**
     * 为每个dataState设置新的智能词
     *
     * @param dataStates    dataState列表
     * @param showMetaDataList  原来的showMetadatas
     * @param taskActions   任务的action列表
     * @param type          performer or charge
     */
    private void setWords2PageDetail(JSONArray dataStates, JSONObject showMetaDataList, List<TaskAction> taskActions, String type, Map<String, Object> dataSourceMap, String code) {
        // Each dataState is parsed into a copy, given its own showMetadatas, and written back at
        // the same index.
        for (int i = 0; i < dataStates.size(); i++) {
            Object dataState = dataStates.get(i);
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(dataState));
            JSONObject dataFilter = jsonObject.getJSONObject("dataFilter");
            String actionId = null;
            if (dataFilter != null) {
                // The dataState's actionId comes from the data source named first in its
                // dataFilter.dataSourceNames.
                JSONArray dataSourceNames = dataFilter.getJSONArray("dataSourceNames");
                if (dataSourceNames != null) {
                    //取dataFilter第一个数据源对应的actionId
                    Object obj = dataSourceMap.get(dataSourceNames.get(0));
                    // A name that is not in dataSources means the data sources changed without the
                    // page being saved again, and the compile stops with a BusinessException.
                    if (obj == null) {
                        throw new BusinessException(code + "，修改了数据源但是没初始化，请进入" + code + "【界面设计】，依次点击【执行者设置】-【当责者设置】-【保存】");
                    }
                    actionId = JSON.parseObject(JSON.toJSONString(obj)).getString("actionId");
                }
            }
            //未取到时使用第一个数据源的actionId
            if (StrUtil.isBlank(actionId)) {
                // The fallback takes the first value in the data source map's iteration order,
                // e.g. the only source when there is just one.
                actionId = JSON.parseObject(JSON.toJSONString(dataSourceMap.values().toArray()[0])).getString("actionId");
            }
            String finalActionId = actionId;
            // An action matches only if its type equals the page type, openWindow is false,
            // intelligentWord is true and its actionId equals the chosen one; the first match is
            // used.
            TaskAction taskAction = taskActions.stream().filter(action ->
                            action.getType().equals(type) && action.getOpenWindow().equals(false) && action.getIntelligentWord() != null && action.getIntelligentWord() && action.getActionId().equals(finalActionId)
            )
                    .findFirst()
                    .orElse(null);
            // The clone gives each dataState its own top-level object, so putting newScoreWords on
            // one dataState leaves the others without it.
            JSONObject stateShowMetaDataList = (JSONObject) showMetaDataList.clone();
            if (taskAction != null) {
                List<CustomWord> customWords = createCustomWords(taskAction, stateShowMetaDataList);
                stateShowMetaDataList.put("newScoreWords", customWords);
            }
            // Every dataState receives its own copy of the showMetadatas that comes from the
            // first dataState. Each copy carries the words of its own dataState's matched action,
            // or none if no action matched.
            jsonObject.put("showMetadatas", stateShowMetaDataList);
            dataStates.set(i, jsonObject);
        }
    }


    /**
     * 创建M,D,SD格式的智能词
     *
     * @param taskAction         任务的action
     * @param showMetaDataList   原来的showMetadatas
     */
    private List<CustomWord> createCustomWords(TaskAction taskAction, JSONObject showMetaDataList) {
        // Words are built only from fields that are visible and have a dotted attr path; an action
        // without a response yields an empty list.
        List<CustomWord> newScoreWords = new ArrayList<>();
        List<IntelligentWord> oldScoreWords = showMetaDataList.getJSONArray("oldScoreWords").toJavaList(IntelligentWord.class);
        LinkedList<Field> response = taskAction.getResponse();
        if (response != null) {
            // The number of dots in attr sets the level: "a.b" is M, "a.b.c" is D with target
            // "a.b", and "a.b.c.d" is SD with target "a.b.c"; deeper paths produce no word.
            List<Field> fieldList = response.stream().filter(field -> field.getVisible() != null && field.getVisible() && field.getAttr().contains(".")).collect(Collectors.toList());

            // M words come first in the list, then D words, then SD words.
            List<CustomWord> mWords = createMWords(oldScoreWords, fieldList);
            newScoreWords.addAll(mWords);

            List<CustomWord> dWords = createDWords(2, "D", fieldList, oldScoreWords);
            newScoreWords.addAll(dWords);

            List<CustomWord> sdWords = createDWords(3, "SD", fieldList, oldScoreWords);
            newScoreWords.addAll(sdWords);
        }
        return newScoreWords;
    }

    /**
     * Fields with exactly hierarchyNum dots are grouped by the path before their last dot, and
     * each group becomes one CustomWord of the given type with that path as target.
     */
    private List<CustomWord> createDWords(int hierarchyNum, String hierarchy, List<Field> fieldList, List<IntelligentWord> oldScoreWords) {
        List<CustomWord> dWords = new ArrayList<>();
        //按层级筛选字段，并按上级路径分组
        List<Field> dfFields = fieldList.stream().filter(field -> StrUtil.count(field.getAttr(), ".") == hierarchyNum).collect(Collectors.toList());
        Map<String, List<Field>> dfFieldMap = dfFields.stream().collect(Collectors.groupingBy(dfField -> dfField.getAttr().substring(0, dfField.getAttr().lastIndexOf("."))));
        if (MapUtil.isNotEmpty(dfFieldMap)) {
            dfFieldMap.forEach((target, dfFieldList) -> {
                // Scores restart at 1 in each group and go up only for fields that are kept, e.g.
                // fields x, y, z with y skipped score x=1 and z=2.
                int order1 = 1;
                CustomWord customWord = new CustomWord().setType(hierarchy).setTarget(target);
                for (Field dfField : dfFieldList) {
                    Boolean templateOrder = dfField.getTemplateOrder();
                    Integer templateOrTable = dfField.getTemplateOrTable();
                    // Fields rejected by isCreateOrder are skipped, but their group's word is
                    // still added, even when it ends up with no fields.
                    if (!isCreateOrder(templateOrTable, templateOrder)) {
                        continue;
                    }
                    // The field name is the last path segment, e.g. "a.b.qty" gives "qty".
                    String dfFieldName = dfField.getAttr().substring(dfField.getAttr().lastIndexOf(".") + 1);
                    //对齐原来格式，从原来的智能词中提取feature
                    String feature = getFeatureByOldWords(oldScoreWords, target, dfFieldName, hierarchy);
                    Set<Long> tags = dfField.getTags();
                    List<JSONObject> tagList = getTagList(tags);
                    CustomField customField = new CustomField().setFieldName(dfFieldName).setScore(order1).setFeature(feature).setTagList(tagList);
                    customWord.addField(customField);
                    order1++;

                }
                dWords.add(customWord);
            });
        }
        return dWords;
    }

    /**
     * When templateOrTable is set, only its EXIST_IN_TABLE bits decide and templateOrder is
     * ignored; otherwise a null or false templateOrder keeps the field.
     */
    private boolean isCreateOrder(Integer templateOrTable, Boolean templateOrder) {
        if (templateOrTable != null) {
            if ((templateOrTable & TagConstant.EXIST_IN_TABLE) == TagConstant.EXIST_IN_TABLE) {
                return true;
            }
        }
        else if (templateOrder == null || !templateOrder) {
            return true;
        }
        return false;
    }

    /**
     * All one-dot fields go into a single M word whose target is the prefix of the first such
     * field, e.g. "order" for "order.no".
     */
    private List<CustomWord> createMWords(List<IntelligentWord> oldScoreWords, List<Field> fieldList) {
        List<CustomWord> mWords = new ArrayList<>();
        List<Field> mfFields = fieldList.stream().filter(field -> StrUtil.count(field.getAttr(), ".") == 1).collect(Collectors.toList());
        if (CollUtil.isNotEmpty(mfFields)) {
            int order = 1;
            String target = mfFields.get(0).getAttr().substring(0, mfFields.get(0).getAttr().lastIndexOf("."));
            CustomWord customWord = new CustomWord().setType("M").setTarget(target);
            for (Field mfField : mfFields) {
                Boolean templateOrder = mfField.getTemplateOrder();
                // Fields with templateOrder true are left out, and the score counts only the
                // fields that are kept, starting at 1.
                if (templateOrder != null && templateOrder) {
                    continue;
                }
                String mfFieldName = mfField.getAttr().substring(mfField.getAttr().lastIndexOf(".") + 1);
                //对齐原来格式，从原来的智能词中提取feature
                String feature = getFeatureByOldWords(oldScoreWords, target, mfFieldName, "M");
                Set<Long> tags = mfField.getTags();
                List<JSONObject> tagList = getTagList(tags);
                CustomField customField = new CustomField().setFieldName(mfFieldName).setScore(order).setFeature(feature).setTagList(tagList);
                customWord.addField(customField);
                order++;
            }
            mWords.add(customWord);
        }
        return mWords;
    }

    @NotNull
    private List<JSONObject> getTagList(Set<Long> tags) {
        // Only code and category are kept from each matching adTag document, in the order the
        // query returns them.
        List<JSONObject> tagList = mongoMultiVersionsRepositoryDecorator.find("adTag", new Query(Criteria.where("id").in(tags)), JSONObject.class);
        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (JSONObject tag : tagList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", tag.get("code"));
            jsonObject.put("category", tag.get("category"));
            jsonObjectList.add(jsonObject);
        }
        return jsonObjectList;
    }

    /**
     * Only old words of the same type are searched, and the first feature whose word list contains
     * fieldName under the same target is returned; e.g. no match gives "others".
     */
    private String getFeatureByOldWords(List<IntelligentWord> oldScoreWords, String target, String fieldName, String type) {
        oldScoreWords = oldScoreWords.stream().filter(intelligentWord -> intelligentWord.getType().equals(type)).collect(Collectors.toList());
        for (IntelligentWord oldScoreWord : oldScoreWords) {
            String oldWordTarget = oldScoreWord.getTarget();
            JSONObject feature = oldScoreWord.getFeature();
            Set<Map.Entry<String, Object>> entries = feature.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String featureName = entry.getKey();
                Object words = entry.getValue();
                // The feature value is serialized and its "word" member is read with a JSONPath
                // and then parsed as a list of strings.
                Object obj = JSONPath.read(JSON.toJSONString(words), "$.word");
                List<String> wordNameList = JSON.parseArray(JSON.toJSONString(obj)).toJavaList(String.class);
                for (String wordName : wordNameList) {
                    if (wordName.equals(fieldName) && oldWordTarget.equals(target)) {
                        return String.valueOf(featureName);
                    }
                }
            }
        }
        return "others";
    }

    /**
     * One PlatformPageViewV2 is written per task code found among the datasource documents, with
     * pages assembled from the cards and details that carry the same task code.
     */
    public void generatePageView(String gitFilePath, String compiledFilePath, String applicationCode) {
        List<JSONObject> datasourceList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "datasource");
        List<DatasourceJSON> datasourceJSONList = new ArrayList<>();
        if (CollUtil.isNotEmpty(datasourceList)) {
            datasourceJSONList = datasourceList.stream().map(datasource -> datasource.toJavaObject(DatasourceJSON.class)).collect(Collectors.toList());
        }
        List<JSONObject> pageCardList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "pageCard");
        List<PageCardJSON> pageCardJSONList = new ArrayList<>();
        if (CollUtil.isNotEmpty(pageCardList)) {
            pageCardJSONList = pageCardList.stream().map(pageCard -> pageCard.toJavaObject(PageCardJSON.class)).collect(Collectors.toList());
        }
        List<JSONObject> taskDetailList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "taskDetail");
        List<TaskDetail> taskDetails = new ArrayList<>();
        if (CollUtil.isNotEmpty(taskDetailList)) {
            taskDetails = taskDetailList.stream().map(pageCard -> pageCard.toJavaObject(TaskDetail.class)).collect(Collectors.toList());
        }
        List<JSONObject> projectDetailList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "projectDetail");
        List<ProjectDetail> projectDetails = new ArrayList<>();
        if (CollUtil.isNotEmpty(projectDetailList)) {
            projectDetails = projectDetailList.stream().map(pageCard -> pageCard.toJavaObject(ProjectDetail.class)).collect(Collectors.toList());
        }
        // Cards and details whose task code has no datasource are never written, because the loop
        // only walks the datasource groups.
        Map<String, List<DatasourceJSON>> datasourceMap = datasourceJSONList.stream().collect(Collectors.groupingBy(item -> item.getTaskCode()));
        Set<Map.Entry<String, List<DatasourceJSON>>> entries = datasourceMap.entrySet();
        for (Map.Entry<String, List<DatasourceJSON>> entry : entries) {
            String taskCode = entry.getKey();
            List<DatasourceJSON> datasourceJSONS = entry.getValue();
            PlatformPageViewV2 platformPageViewV2 = new PlatformPageViewV2();
            // The application of the page view is taken from the first datasource in its group.
            platformPageViewV2.setCode(taskCode).setApplication(datasourceJSONS.get(0).getApplication());
            Map<String, Object> map = new HashMap<>();
            for (DatasourceJSON datasourceJSON : datasourceJSONS) {
                // Data sources are keyed by the "name" in their JSON, so a repeated name keeps the
                // last one.
                map.put(datasourceJSON.getJson().getString("name"), datasourceJSON.getJson());
            }
            platformPageViewV2.setDataSources(map);
            // Only the first card of each type for the task is used, stored as "task-card" or
            // "project-card".
            PageCardJSON taskCard = pageCardJSONList.stream().filter(pageCardJSON -> taskCode.equals(pageCardJSON.getTaskCode()) && "taskCard".equals(pageCardJSON.getType())).findFirst().orElse(null);
            PageCardJSON projectCard = pageCardJSONList.stream().filter(pageCardJSON -> taskCode.equals(pageCardJSON.getTaskCode()) && "projectCard".equals(pageCardJSON.getType())).findFirst().orElse(null);
            Map<String, Object> pageMap = new HashMap<>();
            if (taskCard != null) {
                pageMap.put("task-card", taskCard.getJson());
            }
            if (projectCard != null) {
                pageMap.put("project-card", projectCard.getJson());
            }
            // As with the cards, only the first task detail and the first project detail for the
            // task code are used.
            TaskDetail td = taskDetails.stream().filter(taskDetail -> taskCode.equals(taskDetail.getTaskCode())).findFirst().orElse(null);
            if (td != null) {
                pageMap.put("task-detail", td.getJson());
            }
            ProjectDetail pd = projectDetails.stream().filter(projectDetail -> taskCode.equals(projectDetail.getTaskCode())).findFirst().orElse(null);
            if (pd != null) {
                pageMap.put("project-detail", pd.getJson());
            }

            platformPageViewV2.setPages(pageMap);
            // The file name is the task code, the same naming doCompile uses when no tenants are
            // found.
            super.writeJSON(platformPageViewV2, compiledFilePath, applicationCode, "mongo", "datamap", "pageView", platformPageViewV2.getCode());
        }
    }

    /**
     * Each design dataState becomes a work dataState with a new random UUID code and its settings
     * under the key "project-settings".
     */
    private ProjectDetailWork transferProjectDetail(ProjectDetailDesign projectDetail) {
        ProjectDetailWork projectDetailWork = new ProjectDetailWork();
        projectDetailWork.setEnableDataState(projectDetail.getEnableDataState());
        List<ProjectDetailDataStateDesign> dataStates = projectDetail.getDataStates();
        List<ProjectDetailDataStateWork> dataStateWorkList = new ArrayList<>();
        for (ProjectDetailDataStateDesign dataState : dataStates) {
            ProjectDetailSettingDesign setting = dataState.getSettings();
            List<JSONObject> options = setting.getOptions();
            ProjectDetailSettingWork settingWork = new ProjectDetailSettingWork();
            settingWork.setDefaultSetting(setting.getDefaultSetting()).setTarget(setting.getTarget());
            List<ProjectOptionWork> optionWorkList = new ArrayList<>();
            for (JSONObject option : options) {
                String type = option.getString("type");
                // Only options of type "group" are converted to GroupWork; options of any other
                // type are dropped.
                switch (type) {
                    case "group" -> {
                        GroupWork groupWork = JSON.toJavaObject(option, GroupWork.class);
                        optionWorkList.add(groupWork);
                    }
                }
            }
            settingWork.setOptions(optionWorkList);
            Map<String, ProjectDetailSettingWork> settingWorkMap = Maps.newHashMap();
            settingWorkMap.put("project-settings", settingWork);
            ProjectDetailDataStateWork dataStateWork = new ProjectDetailDataStateWork();
            dataStateWork.setCode(UUID.randomUUID().toString()).setDataFilterCode(dataState.getDataFilterCode()).setSettings(settingWorkMap);
            dataStateWorkList.add(dataStateWork);
        }
        projectDetailWork.setDataStates(dataStateWorkList);
        return projectDetailWork;
    }

    /**
     * A null dataStates list is treated as empty, which returns a TaskDetailWork with nothing set.
     */
    private TaskDetailWork transferTaskDetailWork(TaskDetailDesign taskDetail) {
        TaskDetailWork taskDetailWork = new TaskDetailWork();
        List<TaskDetailDataStateDesign> dataStates = taskDetail.getDataStates() != null ? taskDetail.getDataStates() : new ArrayList<>();
        for (TaskDetailDataStateDesign dataState : dataStates) {
            String dataFilterCode = dataState.getDataFilterCode();
            List<JSONObject> operations = dataState.getOperations();
            List<? extends TaskOperationWork> taskOperationWorks = transferOperation(operations);
            List<DataSourceDesign> submitActions = dataState.getSubmitActions();
            List<DataSourceWork> submitActionWorkList = transferSubmitAction(submitActions);
            // DataStates without a dataFilterCode set operations and submit actions on the detail
            // itself, and a later such dataState replaces an earlier one.
            if (Strings.isBlank(dataFilterCode)) {
                taskDetailWork.setOperations(taskOperationWorks);
                taskDetailWork.setSubmitActions(submitActionWorkList);
            } else {
                TaskDetailDataStateWork taskDetailDataStateWork = new TaskDetailDataStateWork();
                taskDetailDataStateWork.setDataFilterCode(dataState.getDataFilterCode()).setCode(UUID.randomUUID().toString()).setOperations(taskOperationWorks).setSubmitActions(submitActionWorkList);
            }
        }
        return taskDetailWork;
    }

    private List<DataSourceWork> transferSubmitAction(List<DataSourceDesign> submitActions) {
        List<DataSourceWork> submitActionWorkList = new ArrayList<>();
        // Each submit action maps to a one-entry map, and only the values are kept, so the
        // datasource keys are dropped.
        for (DataSourceDesign submitAction : submitActions) {
            Map<String, DataSourceWork> submitActionWork = datasourceDesign2Work(submitAction);
            submitActionWorkList.addAll(submitActionWork.values());
        }
        return submitActionWorkList;
    }

    private List<? extends TaskOperationWork> transferOperation(List<JSONObject> operations) {
        List<TaskOperationWork> operationWorkList = new ArrayList<>();
        for (JSONObject operation : operations) {
            String operate = operation.getString("operate");
            // Only "openwindow" operations are converted; other operate values produce nothing.
            switch (operate) {
                case "openwindow" -> {
                    OpenWindowWork openWindowWork = setOpenWindow(JSON.toJavaObject(operation, OpenWindowDesign.class));
                    operationWorkList.add(openWindowWork);
                }
            }
        }
        return operationWorkList;
    }

    private OpenWindowWork setOpenWindow(OpenWindowDesign openWindowDesign) {
        OpenWindowWork openWindowWork = new OpenWindowWork();
        Multilingual title = openWindowDesign.getTitle();
        Multilingual description = openWindowDesign.getDescription();
        Map<String, Multilingual> language = new HashMap<>();
        language.put("title", title);
        language.put("description", description);
        // Titles and descriptions keep their zh_CN text as plain strings, while the full
        // Multilingual values go into the language map.
        openWindowWork.setTitle(title.getZh_CN()).setDescription(description.getZh_CN()).setOperate(openWindowDesign.getOperate()).setLanguage(language);
        openWindowWork.setTarget(openWindowDesign.getTarget()).setApplyToField(openWindowDesign.getApplyToField()).setModel(openWindowDesign.getModel());
        OpenWindowDefine openWindowDefine = new OpenWindowDefine();
        Multilingual openWindowTitle = openWindowDesign.getOpenWindowTitle();
        Map<String, Multilingual> openWindowLanguage = new HashMap<>();
        openWindowLanguage.put("title", openWindowTitle);
        DataSourceDesign dataSource = openWindowDesign.getDataSource();
        Map<String, DataSourceWork> dataSourceWork = datasourceDesign2Work(dataSource);
        // allAction is the single DataSourceWork built from the window's data source, or null if
        // the map is empty.
        openWindowDefine.setTitle(openWindowTitle.getZh_CN()).setLanguage(openWindowLanguage).setAllAction(dataSourceWork.values().stream().findFirst().orElse(null))
                .setApplyToArray(openWindowDesign.getApplyToArray()).setMultipleSelect(openWindowDesign.getMultipleSelect()).setSelectedFirstRow(openWindowDesign.getSelectedFirstRow());
        List<ButtonDesign> buttons = openWindowDesign.getButtons();
        List<ButtonWork> buttonWorkList = new ArrayList<>();
        for (ButtonDesign button : buttons) {
            ButtonWork buttonWork = new ButtonWork();
            String type = button.getType();
            Multilingual buttonTitle = button.getTitle();
            // A button with no title gets the default title for its type from
            // MetaConstant.ButtonType.
            if (buttonTitle == null) {
                Map<String, Multilingual> defaultTitleByType = MetaConstant.ButtonType.getDefaultTitleByType();
                buttonTitle = defaultTitleByType.get(type);
            }
            Map<String, Multilingual> buttonLanguage = new HashMap<>();
            buttonLanguage.put("title", buttonTitle);
            List<BackFill> backFills = button.getBackFills();
            for (BackFill backFill : backFills) {
                // For example, a "submit" back-fill with key "no" gets the value script
                // selectedObject['no'], and a "reset" back-fill gets type "reset"; other button
                // types leave back-fills unchanged.
                switch (type) {
                    case "submit" -> {
                        String key = backFill.getKey();
                        backFill.setValueScript(String.format("selectedObject['%s']", key));
                    }
                    case "reset" -> backFill.setType("reset");
                }
            }
            ButtonAction buttonAction = new ButtonAction();
            buttonAction.setBackFills(backFills);
            // The button ID is its type in lower case, and all of its back-fills go into one
            // ButtonAction.
            buttonWork.setId(button.getType().toLowerCase()).setTitle(buttonTitle.getZh_CN()).setActions(Lists.newArrayList(buttonAction)).setLanguage(buttonLanguage);
            buttonWorkList.add(buttonWork);
        }
        openWindowDefine.setButtons(buttonWorkList);
        openWindowWork.setOpenWindowDefine(openWindowDefine);
        return openWindowWork;
    }

    /**
     * The ESP API is looked up by the actionId with "esp_" removed, and the result is a one-entry
     * map keyed by the API's datasourceKey.
     */
    public Map<String, DataSourceWork> datasourceDesign2Work(DataSourceDesign dataSourceDesign) {
        DataSourceWork dataSourceWork = new DataSourceWork();
        String actionIdWithPrefix = dataSourceDesign.getActionId();
        String actionId = actionIdWithPrefix.replaceAll("esp_", "");
        List<ParamMapping> params = dataSourceDesign.getActionParams();
        EspResponse actionInfo = espService.getApiInfoById(actionId);
        EspResponseSuccess espResponseSuccess = actionInfo.getEspResponseSuccess();
        List<EspResponseField> businessFields = espResponseSuccess.getBusinessFields();
        String datasourceKey = espResponseSuccess.getDatasourceKey();
        // Data keys are the data_name values of the business fields flagged as data keys, in
        // response order.
        List<String> dataKeys = businessFields.stream().filter(field -> field.getIs_datakey()).map(field -> field.getData_name()).collect(Collectors.toList());
        Multilingual description = actionInfo.getDescription();
        Map<String, Multilingual> language = Maps.newHashMap();
        language.put("title", description);
        // The source is always of type ESP with sequence 0, its serviceName equals the stripped
        // actionId, and its title is the zh_CN text of the API description.
        dataSourceWork.setActionId(actionId).setDataKeys(dataKeys).setTitle(description.getZh_CN()).setSequence(0).setActionParams(params).setServiceName(actionId).setLanguage(language).setType("ESP").setAttachActions(dataSourceDesign.getAttachActions());
        Map<String, DataSourceWork> result = Maps.newHashMap();
        result.put(datasourceKey, dataSourceWork);
        return result;
    }

    public DataProcessorWork dataProcessorDesign2Work(DataProcessorDesign dataProcessorDesign) {
        DataProcessorWork dataProcessorWork = new DataProcessorWork();
        // The design's paras value is copied into params; type and serviceName are copied as they
        // are.
        dataProcessorWork.setParams(dataProcessorDesign.getParas()).setType(dataProcessorDesign.getType()).setServiceName(dataProcessorDesign.getServiceName());
        return dataProcessorWork;
    }

    public DataFilterWork dataFilterDesign2Work(DataFilterDesign dataFilterDesign, List<String> dataSourceNames) {
        DataFilterWork dataFilterWork = new DataFilterWork();
        Multilingual title = dataFilterDesign.getTitle();
        Multilingual description = dataFilterDesign.getDescription();
        String type = dataFilterDesign.getType();
        // With a non-blank type, a missing title or description is filled from
        // MetaConstant.DataFilterType's default-title map for that type, so both defaults are
        // titles.
        if (!Strings.isBlank(type)) {
            if (title == null) {
                Map<String, Multilingual> defaultTitleByType = MetaConstant.DataFilterType.getDefaultTitleByType();
                title = defaultTitleByType.get(type);
            }
            if (description == null) {
                Map<String, Multilingual> defaultTitleByType = MetaConstant.DataFilterType.getDefaultTitleByType();
                description = defaultTitleByType.get(type);
            }
        }

        Map<String, Multilingual> language = Maps.newHashMap();
        language.put("title", title);
        language.put("description", description);
        // Each call generates a new UUID code, and the data source name falls back to the first
        // entry of dataSourceNames when the design has none.
        dataFilterWork.setCode(UUID.randomUUID().toString()).setApiFilter(dataFilterDesign.getApiFilter())
                .setDefaultFilter(dataFilterDesign.getDefaultFilter()).setApiCondition(dataFilterDesign.getApiCondition())
                .setApplyTo(dataFilterDesign.getApplyTo()).setDescription(description.getZh_CN())
                .setTitle(title.getZh_CN()).setLanguage(language).addDataSourceName(dataFilterDesign.getDataSourceName() == null ? dataSourceNames.get(0) : dataFilterDesign.getDataSourceName()).setRowSizeType(dataFilterDesign.getRowSizeType());
        return dataFilterWork;
    }

}
