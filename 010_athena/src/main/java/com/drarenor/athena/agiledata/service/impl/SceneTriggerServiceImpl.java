/*
 * Creates, edits, copies, deletes and pages through stored scene-trigger records of four view
 * types (scene, big screen, metric, dataset), and turns a scene's show-data settings into "Recast"
 * rule objects for monitor rules. createOrUpdate checks the name, builds or validates the code,
 * runs view-type-specific steps, persists the record, recounts classifications and then waits for
 * the pool tasks it started. Metrics and datasets reference each other through metric.quoteCodes,
 * and that code graph drives the cycle check, the reference filter in getSceneTriggers and the
 * product-line propagation in processDown and processUP. Error workbooks from imports are kept in
 * Redis as Base64 text under a generated key and read back by that key.
 */
package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.constant.ViewTypeEnum;
import com.drarenor.athena.agiledata.dao.ActionMetaDataDao;
import com.drarenor.athena.agiledata.dao.DataFlowDao;
import com.drarenor.athena.agiledata.dao.InstructionSetDao;
import com.drarenor.athena.agiledata.dao.SceneTemplateConfigDao;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.DataSourceConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.domain.dataPermission.DataPermissionApply;
import com.drarenor.athena.agiledata.domain.instruction.InstructionSet;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.metric.MetricConfig;
import com.drarenor.athena.agiledata.domain.metric.MetricOutputField;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BasicConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BasicInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.CalculateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.CalculationConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ColumnConf;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ColumnFieldInfoNew;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DataTypeField;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DefaultConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.FilterConditions;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Intention;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Measure;
import com.drarenor.athena.agiledata.domain.sceneTrigger.OtherSceneRes;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ProductLine;
import com.drarenor.athena.agiledata.domain.sceneTrigger.QuerySceneByPageRes;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Recast;
import com.drarenor.athena.agiledata.domain.sceneTrigger.Scene;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowData;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowDataCondition;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowDataConditionStatistic;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SortConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SystemInfo;
import com.drarenor.athena.agiledata.domain.screen.SectionConfig;
import com.drarenor.athena.agiledata.dto.CopyDataRequest;
import com.drarenor.athena.agiledata.dto.SceneTrigger.QuerySceneByPageResponse;
import com.drarenor.athena.agiledata.dto.SceneTrigger.QueryScenesByPageRequest;
import com.drarenor.athena.agiledata.enums.LockStatusEnum;
import com.drarenor.athena.agiledata.enums.RequestTypeEnum;
import com.drarenor.athena.agiledata.http.ScrumbiApiHelper;
import com.drarenor.athena.agiledata.listener.authremovelistener.AuthRemoveEvent;
import com.drarenor.athena.agiledata.listener.authremovelistener.AuthRemovePublisher;
import com.drarenor.athena.agiledata.service.ClassificationService;
import com.drarenor.athena.agiledata.service.DataFlowService;
import com.drarenor.athena.agiledata.service.DataPermissionService;
import com.drarenor.athena.agiledata.service.SceneTriggerService;
import com.drarenor.athena.agiledata.service.impl.functionhandler.AbstractFunctionExpressionProcess;
import com.drarenor.athena.agiledata.service.impl.functionhandler.FunctionFactory;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import com.drarenor.athena.agiledata.triggerinfoexport.AbstractTriggerInfoHandle;
import com.drarenor.athena.agiledata.triggerinfoexport.DownTriggerHandleFactory;
import com.drarenor.athena.agiledata.utils.BusinessTypeUtil;
import com.drarenor.athena.agiledata.utils.CaculateUtil;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.agiledata.utils.CodeUniqueCheck;
import com.drarenor.athena.agiledata.utils.MetricUtil;
import com.drarenor.athena.agiledata.utils.ProductLineUtil;
import com.drarenor.athena.agiledata.utils.TypeCastUtil;
import com.drarenor.athena.agiledatainquiry.dao.ImplicitAssociationDao;
import com.drarenor.athena.agiledatainquiry.domain.association.ImplicitAssociation;
import com.drarenor.athena.agiledatainquiry.domain.datatable.DataSetDeleteReq;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ActionFieldRelationMongoDao;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.CompiledAction;
import com.drarenor.athena.mongodb.domain.action.CompiledDataField;
import com.drarenor.athena.mongodb.domain.agiledata.CompiledReportScene;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRuleProduct;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.task.MonitorRuleService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class SceneTriggerServiceImpl implements SceneTriggerService {

    /**
     * Maps the type passed to downloadExcel to the category given to the export handle:
     * "triggerInfo", "modelId" and "business" give "scene", and "metricInfo" gives "metric". A
     * type missing from the map yields null.
     */
    private static final Map<String, String> typeMap = new HashMap<>();
    @Resource
    private SceneTriggerDao sceneTriggerDao;

    @Autowired
    private MonitorRuleService monitorRuleService;

    @Resource
    private DataPermissionService dataPermissionService;

    @Autowired
    private DataFlowService dataFlowService;

    @Autowired
    private RedisService redisService;

    @Resource
    private DataFlowDao dataFlowDao;
    @Autowired
    private TenantService tenantService;

    @Autowired
    private AnalysisSceneTriggerExcelService analysisSceneTriggerExcelService;

    @Autowired
    private CodeUniqueCheck codeUniqueCheck;

    @Autowired
    private TranslateService translateService;
    /**
     * Used as both name and technique of the recast built by convertDistinct, and compared to the
     * polymerization type without regard to case.
     */
    public static final String DISTINCT = "distinct";

    @Autowired
    private ActionMetaDataDao actionMetaDataDao;
    @Autowired
    private ActionFieldRelationMongoDao actionFieldRelationMongoDao;
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Resource
    private InstructionSetDao instructionSetDao;
    @Autowired
    ProductLineUtil productLineUtil;

    @Resource
    private ClassificationService classificationService;

    @Autowired
    private DownTriggerHandleFactory downTriggerHandleFactory;

    @Autowired
    private AuthRemovePublisher authRemovePublisher;

    @Autowired
    private ScrumbiApiHelper scrumbiApiHelper;

    @Autowired
    private SceneTemplateConfigDao sceneTemplateConfigDao;
    @Autowired
    private BusinessTypeUtil businessTypeUtil;
    /**
     * Runs the data-flow sync and the dataset business-type detection that createOrUpdate starts.
     * createOrUpdate blocks on both futures before it returns, so their failures reach the caller.
     */
    @Resource
    private ThreadPoolExecutor agileDataBusinessPool;

    @Autowired
    private ImplicitAssociationDao implicitAssociationDao;

    /**
     * Filled in the static block below. Each key maps to itself, so one lookup both tells whether
     * an expression's first function name has its own handler and gives that handler's type. Names
     * that are not keys fall back to "expression" in convertCalculation.
     */
    public static final Map<String, String> funcMap;

    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;


    static {
        typeMap.put("triggerInfo", "scene");
        typeMap.put("modelId", "scene");
        typeMap.put("business", "scene");
        typeMap.put("metricInfo", "metric");
        // 表达式首个函数名到处理类型的映射
        funcMap = new HashMap<>();
        funcMap.put("FormatDate", "FormatDate");
        funcMap.put("Precision", "Precision");
        funcMap.put("DateDiffInDays", "DateDiffInDays");
        funcMap.put("DateDiffWithNowInDays", "DateDiffWithNowInDays");
        funcMap.put("DividedZero", "DividedZero");
        funcMap.put("GrowthRate", "GrowthRate");
        funcMap.put("Power", "Power");
        funcMap.put("Rooting", "Rooting");
        funcMap.put("Abs", "Abs");
    }


    /**
     * An empty code means create and any other code means update of the stored record with that
     * code. Metric and dataset records are persisted inside updateMetricProductLines, not by the
     * generic insert or save used for the other view types.
     */
    @Override
    @OperationRecordCommit
    public void createOrUpdate(SceneTrigger sceneTrigger) {
        String code = sceneTrigger.getCode();
        UserPO user = UserHelper.getCurrentUser();
        // Display name stored in the create and edit fields, e.g. nick name "Amy" and login name
        // "amy01" give "Amy(amy01)".
        String userName = user.getNickName() + "(" + user.getName() + ")";
        Date date = new Date();
        // Runs before any code is generated, so on create the name check gets the original empty
        // code.
        paramCheck(sceneTrigger, code);
        List<String> dealClassificationCodes = new ArrayList<>();
        // Set only when pool tasks are submitted. A null future means there is nothing to wait for
        // at the end.
        Future<?> extInfoFuture = null;
        Future<?> flowFuture = null;
        if (StringUtils.isEmpty(code)) {
            // Big screens get the "BS_" prefix and every other view type gets "S". codeUniqueCheck
            // receives the prefix, a generated candidate and the DAO to check against.
            String first = StringUtils.equals(ViewTypeEnum.BIG_SCREEN.getType(), sceneTrigger.getViewType()) ? "BS_" : "S";
            code = codeUniqueCheck.codeUniqueCheck(first, CodeGenerateUtil.generateCode(first), sceneTriggerDao);
            sceneTrigger.setCode(code);
            // The tenant is resolved from the IAM token of the current thread, so this must run on
            // the request thread.
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            sceneTrigger.setTenantId(tenantId);
            sceneTrigger.setCreateBy(userName);
            sceneTrigger.setCreateDate(date);
            sceneTrigger.setEditDate(date);
            sceneTrigger.setEditBy(userName);
            if (StringUtils.equals(ViewTypeEnum.SCENE.getType(), sceneTrigger.getViewType())) {
                // syncMonitorRule returns a rule code only for the "push" trigger type. For any
                // other type it returns null and no rule is created.
                sceneTrigger.setMonitorRuleId(syncMonitorRule(sceneTrigger));
                SystemInfo systemInfo = new SystemInfo();
                systemInfo.setCreateBy(userName);
                systemInfo.setCreateDate(date);
                systemInfo.setEditDate(date);
                systemInfo.setEditBy(userName);
                sceneTrigger.setSystemInfo(systemInfo);
                sceneTrigger.setViewType("scene");
                // The authority prefix is the application plus the view suffix, e.g. application
                // "app1" gives "app1:scene".
                sceneTrigger.setAuthorityPrefix(sceneTrigger.getApplication() + ":scene");
                productLineUtil.getSceneProductLines(sceneTrigger);
            } else if (StringUtils.equals(ViewTypeEnum.BIG_SCREEN.getType(), sceneTrigger.getViewType())) {
                productLineUtil.getBigSceneProductLines(sceneTrigger);
                sceneTrigger.setAuthorityPrefix(sceneTrigger.getApplication() + ":bigScreen");
                Set<String> sectionCodes = new HashSet<>();
                // Codes of all nested sections are gathered recursively. The field is set only
                // when at least one code was found.
                getSectionCodes(sceneTrigger.getBigScreen().getSectionConfigs(), sectionCodes);
                if (!CollectionUtils.isEmpty(sectionCodes)) {
                    sceneTrigger.setSectionCodes(sectionCodes);
                }
            } else if (StringUtils.equals(ViewTypeEnum.METRIC.getType(), sceneTrigger.getViewType()) ||
                    StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                // Replaces the prefixed code generated above with a code derived from the metric's
                // data flow. Every later step in this branch reads this new code.
                sceneTrigger.setCode(MetricUtil.generatorMetricCode(sceneTrigger.getMetric().getDataFlow()));
                sceneTrigger.setAuthorityPrefix(sceneTrigger.getApplication() + ":" + sceneTrigger.getViewType());
                MetricConfig metric = sceneTrigger.getMetric();
                DataFlow dataFlow = metric.getDataFlow();
                // The data flow is tied to the trigger's application before it is synced or used
                // to look up product lines.
                dataFlow.setApplication(sceneTrigger.getApplication());
                String dataFlowCode = dataFlow.getCode();
                if (StringUtils.isEmpty(dataFlowCode)) {
                    // A data flow without a code gets a unique "D"-prefixed code, checked against
                    // the data-flow collection.
                    dataFlowCode = codeUniqueCheck.codeUniqueCheck("D", CodeGenerateUtil.generateCode("D"), dataFlowDao);
                    dataFlow.setCode(dataFlowCode);
                }
                processMataAction(sceneTrigger);
                // Fills name and description translations only for output fields that have no
                // language map yet.
                processLang(sceneTrigger.getMetric().getOutputFields());
                Integer status = dataFlow.getStatus();
                // A status of 2 starts the data-flow sync on the pool. The comparison unboxes the
                // status, so it must not be null here.
                if (2 == status) {
                    flowFuture = agileDataBusinessPool.submit(()->dataFlowService.syncActionData(dataFlow, sceneTrigger.getCode()));
                }
                MetricUtil.generatorMetric(sceneTrigger);

                if (StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                    List<MetricOutputField> outputFields = metric.getOutputFields();
                    // The attribute hash is stored on create so that a later update can skip
                    // business-type detection when the hash has not changed.
                    sceneTrigger.setAttributesHash(sceneTrigger.generateHash());
                    // Registers the dataset's numeric output fields as "dataset_data" template
                    // configs.
                    saveOrUpdateDatasetNumericFields(outputFields, sceneTrigger.getApplication(), sceneTrigger.getCode());
                }
                // Also persists the metric or dataset (insert when new), which is why the insert
                // below leaves these two view types out.
                updateMetricProductLines(sceneTrigger);

            }
            if(!StringUtils.equals(ViewTypeEnum.METRIC.getType(), sceneTrigger.getViewType()) &&
                    !StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())){
                sceneTriggerDao.insertWithLog(sceneTrigger);
            }

            if(null!=sceneTrigger.getClassification()){
                // Classification codes are collected here and recounted once after persistence.
                dealClassificationCodes.add(sceneTrigger.getClassification().getCode());
            }

            // Serializing to JSON and parsing back takes a snapshot of the trigger as it is now.
            // Changes the pool task makes later are recorded separately as "update".
            RecordCommitLocal.add(new OperationRecordWrapper(sceneTrigger.getApplication(), "agiledata_scene_trigger",
                    JSON.parseObject(JSON.toJSONString(sceneTrigger)), "create"));
            if (StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                List<MetricOutputField> outputFields = sceneTrigger.getMetric().getOutputFields();
                // The token is read on the calling thread and passed into the task, because the
                // task runs on a pool thread.
                String currentIamToken = UserHelper.getCurrentIamToken();
                extInfoFuture = agileDataBusinessPool.submit(() -> {
                    JSONObject datasetJSON = JSONObject.parseObject(JSON.toJSONString(sceneTrigger));
                    // Detects business data types for the output fields. The result carries
                    // "businessTypeMap", keyed by field data_name, and "extInfo".
                    JSONObject result = businessTypeUtil.buildBusinessTypes(outputFields, datasetJSON, "V1", currentIamToken);
                    // 更新数据集内业务数据类型和拓展信息
                    Map<String, JSONObject> businessTypeMap = JSON.parseObject(JSON.toJSONString(result.get("businessTypeMap")), Map.class);
                    resetBusinessType(businessTypeMap, outputFields);
                    sceneTrigger.setExtInfo(result.getJSONObject("extInfo"));
                    // Saves the record a second time with the detected types and extended info on
                    // it.
                    sceneTriggerDao.save(sceneTrigger);
                    RecordCommitLocal.add(new OperationRecordWrapper(sceneTrigger.getApplication(), "agiledata_scene_trigger",
                            JSON.parseObject(JSON.toJSONString(sceneTrigger)), "update"));
                });
            }
        } else {
            // The code must belong to a stored record. Its objectId, classification, name and
            // status are compared below.
            SceneTrigger oldSceneTrigger = sceneTriggerDao.getSceneTrigger(code);
            if(Objects.isNull(oldSceneTrigger)){
                throw new BusinessException("This scene trigger does not exist");
            }
            // 校验编辑锁定
            if(LockStatusEnum.LOCK.getCode().equals(oldSceneTrigger.getLockStatus())){
                // A locked record can be edited only by holding an approved DATA_EDIT application
                // for this code whose validPeriod lies in the future. Applications without a
                // validPeriod do not count.
                List<DataPermissionApply> passDatas = dataPermissionService.getPassRecord(sceneTrigger.getApplication(), Arrays.asList(code), RequestTypeEnum.DATA_EDIT.getCode());
                if(CollectionUtils.isEmpty(passDatas)){
                    throw new BusinessException("数据已被锁定，请先申请编辑权限或申请解锁。");
                }
                List<DataPermissionApply> validDatas = passDatas.stream().filter(x -> {
                    if (StringUtils.isNotEmpty(x.getValidPeriod())) {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        // validPeriod must have the form "yyyy-MM-dd HH:mm:ss". Any other form
                        // makes the parse throw and fails the whole update.
                        LocalDateTime dateTime = LocalDateTime.parse(x.getValidPeriod(), formatter);
                        return dateTime.isAfter(LocalDateTime.now());
                    }
                    return false;
                }).collect(Collectors.toList());
                if(CollectionUtils.isEmpty(validDatas)){
                    throw new BusinessException("数据已被锁定，请先申请编辑权限或申请解锁。");
                }
            }
            // Carrying the stored objectId over makes the later save update the existing document
            // instead of adding a new one.
            sceneTrigger.setObjectId(oldSceneTrigger.getObjectId());
            sceneTrigger.setEditBy(userName);
            sceneTrigger.setEditDate(date);
            if (StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                // A dataset switched to status 0 or 2 is rejected while implicit associations
                // still point at it.
                if(Objects.equals(sceneTrigger.getMetric().getStatus(), 0) || Objects.equals(sceneTrigger.getMetric().getStatus(), 2)){
                    checkRelation(sceneTrigger.getApplication(), code,"设为草稿或停用");
                }
            }
            if (StringUtils.equals(ViewTypeEnum.SCENE.getType(), sceneTrigger.getViewType())) {
                // An incoming scene must carry its systemInfo, since its edit fields are set
                // directly.
                SystemInfo systemInfo = sceneTrigger.getSystemInfo();
                systemInfo.setEditBy(userName);
                systemInfo.setEditDate(date);
                // An existing rule id is reused and updated. A trigger type that is no longer
                // "push" stores null in place of the id.
                sceneTrigger.setMonitorRuleId(syncMonitorRule(sceneTrigger));
            }

            if (StringUtils.equals(ViewTypeEnum.METRIC.getType(), sceneTrigger.getViewType()) ||
                    StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                // Unlike the create branch, which appends the view type, both metrics and datasets
                // get the ":metric" suffix here.
                sceneTrigger.setAuthorityPrefix(sceneTrigger.getApplication() + ":metric");
                MetricConfig metric = sceneTrigger.getMetric();
                DataFlow dataFlow = metric.getDataFlow();
                dataFlow.setApplication(sceneTrigger.getApplication());
                String dataFlowCode = dataFlow.getCode();
                if (StringUtils.isEmpty(dataFlowCode)) {
                    dataFlowCode = codeUniqueCheck.codeUniqueCheck("D", CodeGenerateUtil.generateCode("D"), dataFlowDao);
                    dataFlow.setCode(dataFlowCode);
                }
                processMataAction(sceneTrigger);
                processLang(sceneTrigger.getMetric().getOutputFields());
                Integer status = dataFlow.getStatus();
                if (2 == status) {
                    flowFuture = agileDataBusinessPool.submit(()->dataFlowService.syncActionData(dataFlow, sceneTrigger.getCode()));
                }
                MetricUtil.generatorMetric(sceneTrigger);
                // Runs after generatorMetric and before anything is persisted, so a reference
                // cycle found in the incoming quoteCodes stops the update with no data written.
                checkCycleMetric(sceneTrigger);

                if (StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                    List<MetricOutputField> outputFields = metric.getOutputFields();
                    saveOrUpdateDatasetNumericFields(outputFields, sceneTrigger.getApplication(), sceneTrigger.getCode());
                }
                updateMetricProductLines(sceneTrigger);
            }
            if (StringUtils.equals(ViewTypeEnum.BIG_SCREEN.getType(), sceneTrigger.getViewType())) {
                // Product lines and section codes are recomputed on every big-screen save. The
                // authority prefix set at creation is kept.
                productLineUtil.getBigSceneProductLines(sceneTrigger);

                Set<String> sectionCodes = new HashSet<>();
                getSectionCodes(sceneTrigger.getBigScreen().getSectionConfigs(), sectionCodes);
                if (!CollectionUtils.isEmpty(sectionCodes)) {
                    sceneTrigger.setSectionCodes(sectionCodes);
                }
            }

            if (StringUtils.equals(ViewTypeEnum.SCENE.getType(), sceneTrigger.getViewType())) {
                // A rename or status change is pushed into the instruction intentions that
                // reference this code. The stored name must not be null.
                if (!oldSceneTrigger.getName().equals(sceneTrigger.getName())) {
                    syncUpdateInstruction(sceneTrigger,"name");
                }
                if (!Objects.equals(oldSceneTrigger.getBasicInfo().getStatus(), sceneTrigger.getBasicInfo().getStatus())) {
                    syncUpdateInstruction(sceneTrigger,"status");
                }
            }

            if (StringUtils.equals(ViewTypeEnum.METRIC.getType(), sceneTrigger.getViewType())) {
                if (!oldSceneTrigger.getName().equals(sceneTrigger.getName())) {
                    syncUpdateInstruction(sceneTrigger,"name");
                }
                if (!Objects.equals(oldSceneTrigger.getMetric().getStatus(), sceneTrigger.getMetric().getStatus())) {
                    syncUpdateInstruction(sceneTrigger,"status");
                }
            }

            if(!StringUtils.equals(ViewTypeEnum.METRIC.getType(), sceneTrigger.getViewType()) &&
                    !StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                // Metrics and datasets were already saved inside updateMetricProductLines.
                sceneTriggerDao.save(sceneTrigger);
            }

            if(null!=sceneTrigger.getClassification()){
                dealClassificationCodes.add(sceneTrigger.getClassification().getCode());
            }

            // Both the new and the old classification are recounted, so moving a record between
            // classifications updates both counts. An unchanged classification is simply listed
            // twice.
            if(null!=oldSceneTrigger.getClassification()){
                dealClassificationCodes.add(oldSceneTrigger.getClassification().getCode());
            }

            RecordCommitLocal.add(new OperationRecordWrapper(sceneTrigger.getApplication(), "agiledata_scene_trigger",
                    JSON.parseObject(JSON.toJSONString(sceneTrigger)), "update"));
            if (StringUtils.equals(ViewTypeEnum.DATASET.getType(), sceneTrigger.getViewType())) {
                List<MetricOutputField> outputFields = sceneTrigger.getMetric().getOutputFields();
                String currentIamToken = UserHelper.getCurrentIamToken();
                // Business types are detected again only when the attribute hash differs from the
                // stored one. Otherwise the task does nothing.
                extInfoFuture = agileDataBusinessPool.submit(() -> {
                    // 保存时比较属性hash如果没有变化不需要重新识别业务数据类型
                    String attributesHash = sceneTrigger.getAttributesHash();
                    String newHash = sceneTrigger.generateHash();
                    if(!StringUtils.equals(attributesHash, newHash)){
                        JSONObject datasetJSON = JSONObject.parseObject(JSON.toJSONString(sceneTrigger));
                        JSONObject result = businessTypeUtil.buildBusinessTypes(outputFields, datasetJSON, "V1", currentIamToken);
                        // 业务数据类型有更新时 数据集内业务数据类型和拓展信息更新
                        Map<String, JSONObject> businessTypeMap = JSON.parseObject(JSON.toJSONString(result.get("businessTypeMap")), Map.class);
                        resetBusinessType(businessTypeMap, outputFields);
                        sceneTrigger.setExtInfo(result.getJSONObject("extInfo"));
                        sceneTrigger.setAttributesHash(newHash);
                        sceneTriggerDao.save(sceneTrigger);
                        RecordCommitLocal.add(new OperationRecordWrapper(sceneTrigger.getApplication(), "agiledata_scene_trigger",
                                JSON.parseObject(JSON.toJSONString(sceneTrigger)), "update"));
                    }
                });
            }
        }
        if(CollUtil.isNotEmpty(dealClassificationCodes)){
            // Relation counts are recomputed only after the record has been written, so the count
            // includes this record.
            classificationService.dealRelCount(sceneTrigger.getApplication(), dealClassificationCodes);
        }
        if (extInfoFuture != null) {
            try {
                // Waits for the business-type task first. If it failed, the exception is thrown
                // before the data-flow sync future is awaited.
                extInfoFuture.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption into a
                // BusinessException.
                Thread.currentThread().interrupt();
                throw new BusinessException(e);
            } catch (ExecutionException e) {
                throw new BusinessException(e);
            }
        }
        if (flowFuture != null) {
            try {
                flowFuture.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new BusinessException(e);
            } catch (ExecutionException e) {
                throw new BusinessException(e);
            }
        }
    }

    /**
     * Replaces the business type of each output field whose data_name is a key of the map,
     * converting the JSON value to BusinessType through a JSON round trip. Fields without an entry
     * keep their type, and an empty or null map changes nothing.
     */
    private void resetBusinessType(Map<String, JSONObject> numerics, List<MetricOutputField> outputFields) {
        if(CollectionUtils.isEmpty(numerics)){
            return;
        }
        for(MetricOutputField field : outputFields){
            JSONObject business = numerics.get(field.getData_name());
            if(Objects.nonNull(business)){
                BusinessType businessType = JSON.parseObject(JSON.toJSONString(business), BusinessType.class);
                field.setBusinessType(businessType);
            }
        }
    }

    /**
     * Walks the section tree depth first and adds every section's code, at any depth, to the
     * shared set. Repeated codes collapse into one entry.
     */
    private void getSectionCodes(List<SectionConfig> sectionConfigs, Set<String> sectionCodes) {
        if (CollectionUtils.isEmpty(sectionConfigs)) {
            return;
        }
        for (SectionConfig sectionConfig : sectionConfigs) {
            sectionCodes.add(sectionConfig.getCode());
            if (!CollectionUtils.isEmpty(sectionConfig.getSubSections())) {
                getSectionCodes(sectionConfig.getSubSections(), sectionCodes);
            }

        }
    }


    /**
     * Finds the instruction sets of the trigger's application with an intention whose
     * relationValue is this code, and updates every such intention. "name" copies the new name and
     * its "name" translation into the intention. Any other value copies the status from basicInfo
     * for scenes or from metric for the rest. Each set is saved once after all of its intentions
     * are updated.
     */
    private void syncUpdateInstruction(SceneTrigger sceneTrigger,String updateWhat) {
        Criteria criteria = new Criteria();
        criteria.and("applicationCode").is(sceneTrigger.getApplication());
        criteria.andOperator(Criteria.where("intentions").elemMatch(Criteria.where("relationValue").is(sceneTrigger.getCode())));
        // An empty result ends the method with nothing saved.
        List<InstructionSet> list = instructionSetDao.getList(new Query(criteria));
        if(CollectionUtils.isEmpty(list)){
            return;
        }
        for(InstructionSet set : list){
            List<Intention> intentions = set.getIntentions();
            // Only intentions that point at this code are changed. The set's other intentions are
            // saved unchanged.
            List<Intention> intentionList = intentions.stream().filter(e -> StringUtils.equals(e.getRelationValue(), sceneTrigger.getCode())).collect(Collectors.toList());
            for(Intention intention : intentionList){
                if ("name".equals(updateWhat)){
                    intention.setRelationName(sceneTrigger.getName());
                    // The intention's language map must already exist, because the translated name
                    // is put into it directly.
                    Map<String, MultiLanguageDTO> lang = intention.getLang();
                    MultiLanguageDTO name = sceneTrigger.getLang().get("name");
                    lang.put("relationName", name);
                }else {
                    Integer status = ViewTypeEnum.SCENE.getType().equals(sceneTrigger.getViewType()) ? sceneTrigger.getBasicInfo().getStatus() : sceneTrigger.getMetric().getStatus();
                    intention.setRelationStatus(status);
                }
            }
            instructionSetDao.saveOne(set);
        }
    }



    /**
     * Works in two passes around one batch translation call per kind. The first pass collects name
     * and description, keyed by data_name, only from fields without any language map. The second
     * pass writes the results into each field's map under "name" and "desc". E.g. field "qty"
     * named "数量" with no map is sent as {qty: 数量}, and the returned entry for "qty" becomes that
     * field's lang "name". Fields that already had translations keep them.
     */
    private void processLang(List<MetricOutputField> fields) {
        if(CollectionUtils.isEmpty(fields)){
            return;
        }

        Map<String, String> request = new HashMap<>();
        Map<String, String> requestDesc = new HashMap<>();
        //计算当前多语言
        for(MetricOutputField apiDataFieldMetadataDTO:fields){
            Map<String, MultiLanguageDTO> lang = apiDataFieldMetadataDTO.getLang();
            if(!CollectionUtils.isEmpty(lang)){
                // Fields that already carry translations are not sent to the translation service.
                continue;
            }
            request.put(apiDataFieldMetadataDTO.getData_name(),apiDataFieldMetadataDTO.getName());
            if(StringUtils.isNotEmpty(apiDataFieldMetadataDTO.getDesc())){
                requestDesc.put(apiDataFieldMetadataDTO.getData_name(),apiDataFieldMetadataDTO.getDesc());
            }

        }
        Map<String,Map<String,MultiLanguageDTO>> name=new HashMap<>();
        Map<String,Map<String,MultiLanguageDTO>> desc=new HashMap<>();
        //调用翻译服务，汇总翻译结果
        if(!CollectionUtils.isEmpty(request)) {
            name = this.translateService.translateBatch(request, "name");
        }
        if(!CollectionUtils.isEmpty(requestDesc)) {
            desc = this.translateService.translateBatch(requestDesc, "desc");
        }
        for(MetricOutputField apiDataFieldMetadataDTO:fields){
            Map<String, MultiLanguageDTO> lang = apiDataFieldMetadataDTO.getLang();
            if(CollectionUtils.isEmpty(lang)){
                 // A field without a map gets a new one, so after this loop every field has a
                 // non-null language map.
                 lang = new HashMap<>();
            }
            Map<String, MultiLanguageDTO> stringMultiLanguageDTOMap = name.get(apiDataFieldMetadataDTO.getData_name());
            if(!CollectionUtils.isEmpty(stringMultiLanguageDTOMap)) {
                lang.put("name", stringMultiLanguageDTOMap.get("name"));
            }
            Map<String, MultiLanguageDTO> descMap = desc.get(apiDataFieldMetadataDTO.getData_name());
            if (!CollectionUtils.isEmpty(descMap)){
                lang.put("desc", descMap.get("desc"));
            }
            apiDataFieldMetadataDTO.setLang(lang);

        }
    }

    /**
     * Acts only on metrics with status 0 that already have a code. It deletes their action
     * metadata by metric code and their action-field relations by data-flow code. The status
     * comparison unboxes it, so a metric reaching that check needs a non-null status.
     */
    private void processMataAction(SceneTrigger sceneTrigger) {
        MetricConfig metric = sceneTrigger.getMetric();
        if(metric==null){
            return ;
        }
        if ("metric".equals(sceneTrigger.getViewType()) && 0 == metric.getStatus()) {
            String code = sceneTrigger.getCode();
            if (StringUtils.isEmpty(code)) {
                return;
            }
            actionMetaDataDao.deleteActionMetaDataByMetricCode(code);
            DataFlow dataFlow = metric.getDataFlow();
            if (dataFlow != null) {
                actionFieldRelationMongoDao.deleteByMetricCode(dataFlow.getCode());
            }
        }

    }


    /**
     * Big screens with status 2 skip the name check. For the other cases a name already taken
     * raises a message naming the view type. Only the four known view types raise an error here.
     */
    private void paramCheck(SceneTrigger sceneTrigger, String code) {
        //状态为2的大屏不做名称校验
        if (StringUtils.equals(ViewTypeEnum.BIG_SCREEN.getType(), sceneTrigger.getViewType()) && sceneTrigger.getBigScreen().getStatus() == 2) {
            return;
        }

        String name = sceneTrigger.getName();
        if (!nameCheck(code, sceneTrigger.getApplication(), name, sceneTrigger.getViewType())) {
            if (ViewTypeEnum.METRIC.getType().equals(sceneTrigger.getViewType())) {
                throw new BusinessException("指标名称已存在，请重新输入");
            } else if (ViewTypeEnum.SCENE.getType().equals(sceneTrigger.getViewType())) {
                throw new BusinessException("场景名称已存在，请重新输入");
            } else if (ViewTypeEnum.BIG_SCREEN.getType().equals(sceneTrigger.getViewType())) {
                throw new BusinessException("大屏名称已存在，请重新输入");
            }else if (ViewTypeEnum.DATASET.getType().equals(sceneTrigger.getViewType())) {
                throw new BusinessException("数据集名称已存在，请重新输入");
            }
        }

    }

    @Override
    public boolean nameCheck(String code, String application, String name, String viewType) {
        // The name is free when the DAO finds no matching record for the given code, application,
        // name and view type.
        List<SceneTrigger> sceneTriggers = sceneTriggerDao.selectByApplicationAndNameAndViewTypeAndCode(code, application, name, viewType);
        return CollectionUtils.isEmpty(sceneTriggers);
    }

    /**
     * Copies a stored record under a new name and a fresh code, clears objectId so the insert
     * creates a new document, marks the copy unlocked and stamps the current user and time. Big
     * screens and scenes get prefixed codes. Any other view type gets a cloned data flow with new
     * node ids, and the copy's code becomes the id of the clone's first DATA_PULLING node.
     */
    @Override
    public SceneTrigger copy(CopyDataRequest request) {
        SceneTrigger trigger = sceneTriggerDao.getOne(request.getCode());
        if(Objects.isNull(trigger)){
            throw new BusinessException("场景不存在");
        }
        SceneTrigger copy = new SceneTrigger();
        BeanUtils.copyProperties(trigger,copy);
        copy.setName(request.getName());
        // The copied language map must exist and the request's map must contain "name".
        Map<String, MultiLanguageDTO> lang = copy.getLang();
        lang.put("name", request.getLang().get("name"));
        copy.setObjectId(null);
        // A null code makes the name check behave as it does for a new record.
        paramCheck(copy, null);
        String newCode;
        if (StringUtils.equals(ViewTypeEnum.BIG_SCREEN.getType(), copy.getViewType())){
            newCode = codeUniqueCheck.codeUniqueCheck("BS", CodeGenerateUtil.generateCode("BS"), sceneTriggerDao);
        }else if (StringUtils.equals(ViewTypeEnum.SCENE.getType(), copy.getViewType())){
            newCode = codeUniqueCheck.codeUniqueCheck("S",CodeGenerateUtil.generateCode("S"), sceneTriggerDao);
        }else {
            DataFlow dataFlow = replaceNodeIds(copy.getMetric().getDataFlow());
            List<DataFlowNode> dataPulling = dataFlow.getDataFlowConfig().getNodes().stream().filter(e -> StringUtils.equals(e.getNodeType(), "DATA_PULLING")).collect(Collectors.toList());
            // The cloned flow must contain at least one DATA_PULLING node, or this get(0) throws.
            newCode = dataPulling.get(0).getNodeId();
            copy.getMetric().setDataFlow(dataFlow);
            if (dataFlow.getStatus() == 2){
                // A flow with status 2 is synced on the calling thread here, before the copy is
                // inserted.
                dataFlowService.syncActionData(dataFlow, newCode);
            }
        }
        copy.setCode(newCode);
        Date date = new Date();
        UserPO user = UserHelper.getCurrentUser();
        String userName = user.getNickName() + "(" + user.getName() + ")";
        copy.setCreateDate(date);
        copy.setEditDate(date);
        copy.setCreateBy(userName);
        copy.setEditBy(userName);
        copy.setLockStatus(LockStatusEnum.UNLOCK.getCode());
        sceneTriggerDao.insertWithLog(copy);
        if(null!=copy.getClassification()){
            // Only the copy's classification is recounted, because the source record is unchanged.
            classificationService.dealRelCount(copy.getApplication(), Arrays.asList(copy.getClassification().getCode()));
        }
        return copy;
    }

    /**
     * Returns a JSON copy of the flow with a new unique "D" code and every node id replaced. A new
     * id is generated per node. The copy is then serialized and each old id is replaced throughout
     * the JSON text, so node ids used in links or configs also move to the new ids. The flow
     * passed in is not changed.
     */
    private DataFlow replaceNodeIds(DataFlow dataFlow) {
        DataFlow copy = JSONObject.parseObject(JSON.toJSONString(dataFlow), DataFlow.class);
        List<DataFlowNode> nodes = dataFlow.getDataFlowConfig().getNodes();
        Map<String,String> nodeId = new HashMap<>();
        for (DataFlowNode node : nodes) {
            String oldNodeId = node.getNodeId();
            String newNodeId = CodeGenerateUtil.getNewNodeId(node.getNodeType(), oldNodeId);
            nodeId.put(oldNodeId,newNodeId);
        }
        String newCode = codeUniqueCheck.codeUniqueCheck("D", CodeGenerateUtil.generateCode("D"), dataFlowDao);
        copy.setCode(newCode);
        String flowStr = JSON.toJSONString(copy);
        for (Map.Entry<String, String> entry : nodeId.entrySet()) {
            flowStr = flowStr.replaceAll(entry.getKey(),entry.getValue());
        }

        return JSON.parseObject(flowStr, DataFlow.class);
    }

    /**
     * Builds a "dataDisplay" show recast listing every configured column. A column's first
     * matching field info adds its businessType and, under "explanation", its businessDesc. E.g.
     * fields [a, b] with info for a whose businessType is "amount" give [{field: a, businessType:
     * amount}, {field: b}]. Null is returned when the default config, column config or field list
     * is missing.
     */
    @Override
    public Recast convertDataDisplay(ShowData item) {
        DefaultConfig defaultConfig = item.getDefaultConfig();
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        ColumnConf columnConf = defaultConfig.getColumnConf();
        if (columnConf == null){
            return null;
        }
        List<ColumnFieldInfoNew> fieldInfos = columnConf.getFieldInfos();
        if (CollectionUtils.isEmpty(fieldInfos)) {
            // Missing field infos are treated as an empty list, so every field still appears with
            // only its name.
            fieldInfos = new ArrayList<>();
        }
        List<String> fields1 = columnConf.getFields();
        if(CollectionUtils.isEmpty(fields1)){
            return null;
        }
        List<JSONObject> fields = new ArrayList<>();

        for (String field : fields1) {
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("field",field);
            List<ColumnFieldInfoNew> collect = fieldInfos.stream().filter(e -> StringUtils.equals(field, e.getData_name())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                String businessType = collect.get(0).getBusinessType();
                String businessDesc = collect.get(0).getBusinessDesc();
                if (StringUtils.isNotEmpty(businessType)) {
                    fieldJson.put("businessType",businessType);
                }
                if (StringUtils.isNotEmpty(businessDesc)) {
                    fieldJson.put("explanation",businessDesc);
                }
            }
            fields.add(fieldJson);
        }
        Recast recast = new Recast();
        recast.setName("dataDisplay").setType("show").setFields(fields);
        return recast;
    }

    /**
     * Returns a distinct recast only when the polymerization type equals "distinct" in any case,
     * and null otherwise. Its fields are the data_names of the distinct fields and stay unset when
     * that list is empty.
     */
    @Override
    public Recast convertDistinct(ShowData item) {
        DefaultConfig defaultConfig = item.getDefaultConfig();
        Recast recast = new Recast();
        recast.setName(DISTINCT).setTechnique(DISTINCT);
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        String polymerizationType = defaultConfig.getPolymerizationType();
        if (StringUtils.isEmpty(polymerizationType)) {
            return null;
        }
        if (!polymerizationType.equalsIgnoreCase(DISTINCT)) {
            return null;
        }
        List<DataTypeField> distinctFields = defaultConfig.getDistinctFields();
        if (!CollectionUtils.isEmpty(distinctFields)) {
            List<String> collect = distinctFields.stream().map(x -> x.getData_name()).collect(Collectors.toList());
            recast.setFields(collect);
        }
        return recast;
    }

    @Override
    public void downloadExcel(HttpServletResponse response, String application, String type) {
        // The handle is chosen by the raw type, and the category comes from typeMap, so an
        // unmapped type passes null as the category.
        AbstractTriggerInfoHandle handle = downTriggerHandleFactory.getHandle(type);
        handle.execute(response, application,typeMap.get(type));
    }

    /**
     * Builds a code-to-quoteCodes graph from every record the DAO returns for the application,
     * then asks MetricUtil for a cycle that starts at the current code. The current record's
     * stored references are replaced by the incoming ones, so the check sees the edit. E.g. stored
     * B quotes A and the edited A now quotes B, which gives the cycle A→B→A and the error lists
     * it. Every listed record needs a metric, and the incoming quoteCodes must not be null.
     */
    private void checkCycleMetric(SceneTrigger sceneTrigger) {
        List<SceneTrigger> all = sceneTriggerDao.getListByApp(sceneTrigger.getApplication());
        Map<String, Set<String>> codeMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(all)) {
            for (SceneTrigger metric : all) {
                MetricConfig metricConfig = metric.getMetric();
                List<String> quoteCodes = metricConfig.getQuoteCodes();
                if (!CollectionUtils.isEmpty(quoteCodes)) {
                    Set<String> strings = new HashSet<>(quoteCodes);
                    codeMap.put(metric.getCode(), strings);
                } else {
                    codeMap.put(metric.getCode(), new HashSet<>());
                }
                if (sceneTrigger.getCode().equals(metric.getCode())) {
                    codeMap.put(metric.getCode(), new HashSet<>(sceneTrigger.getMetric().getQuoteCodes()));
                }
            }
        }
        if (!CollectionUtils.isEmpty(codeMap)) {
            Set<String> cycle = MetricUtil.findCycle(codeMap, sceneTrigger.getCode());
            if (!CollectionUtils.isEmpty(cycle)) {
                throw new BusinessException("当前指标节点存在循环引用，关联指标" + cycle.toString());
            }
        }
    }

    /**
     * Lists the candidate metrics that the request's metric may quote without creating a reference
     * cycle, then pages them in memory with that metric left out. A product line adds itself and
     * the literal "commmon" to the DAO filter.
     */
    @Override
    public PageVo<SceneTrigger> getSceneTriggers(QueryScenesByPageRequest request) {
        if (StringUtils.isEmpty(request.getApplication())) {
            throw new BusinessException("应用code不能为空");
        }
        List<String> list = new ArrayList<>();
        if (!StringUtils.isEmpty(request.getProductLine())) {
            list.add(request.getProductLine());
            list.add("commmon");
        }
        List<SceneTrigger> metricList = sceneTriggerDao.getMetricList(list, request);
        List<SceneTrigger> all = sceneTriggerDao.getListByApp(request.getApplication());
        List<SceneTrigger> result = new ArrayList<>();
        Map<String, Set<String>> codeMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(all)) {
            for (SceneTrigger metric : all) {
                MetricConfig metricConfig = metric.getMetric();
                List<String> quoteCodes = metricConfig.getQuoteCodes();
                if (!CollectionUtils.isEmpty(quoteCodes)) {
                    Set<String> strings = new HashSet<>(quoteCodes);
                    codeMap.put(metric.getCode(), strings);
                } else {
                    codeMap.put(metric.getCode(), new HashSet<>());
                }
            }
        }
        if (!CollectionUtils.isEmpty(codeMap)) {
            Set<String> source = codeMap.get(request.getMetricCode());
            if (CollectionUtils.isEmpty(source)) {
                source = new HashSet<>();
            }
            // For each candidate the request metric's references are set to its stored references
            // plus that candidate. Each pass starts from the stored set, so candidates do not pile
            // up. E.g. candidate X already quotes M: the edge M→X closes M→X→M, the cycle contains
            // X, and X is dropped.
            for (SceneTrigger metric : metricList) {
                if (!metric.getCode().equals(request.getMetricCode())) {
                    Set<String> strings = new HashSet<>(source);
                    strings.add(metric.getCode());
                    codeMap.put(request.getMetricCode(), strings);
                }
                Set<String> cycle = MetricUtil.findCycle(codeMap, metric.getCode());
                if (!CollectionUtils.isEmpty(cycle)) {
                    // A cycle that does not pass through the candidate does not exclude it.
                    if (!cycle.contains(metric.getCode())) {
                        result.add(metric);
                    }
                } else {
                    result.add(metric);
                }
            }
            return getPage(result, request.getPageNum(), request.getPageSize(), request.getMetricCode());

        }
        return getPage(metricList, request.getPageNum(), request.getPageSize(), request.getMetricCode());
    }

    /**
     * Lists every record of the application except view type "screen" as an intention. Scenes get
     * relation type 1 and the rest type 2. Status comes from basicInfo for scenes and from metric
     * for the rest, and is unboxed, so it must not be null. The "name" translation is copied as
     * "relationName".
     */
    @Override
    public List<Intention> getTriggers(String application) {
        List<SceneTrigger> sceneTriggers = sceneTriggerDao.find(new Query(Criteria.where("application").is(application)
                .and("viewType").ne("screen")));
        if(CollectionUtils.isEmpty(sceneTriggers)){
            return new ArrayList<>();
        }
        List<Intention> resList = new ArrayList<>();
        for (SceneTrigger trigger : sceneTriggers) {
            Intention intention = new Intention();
            intention.setRelationName(trigger.getName());
            intention.setRelationValue(trigger.getCode());
            String viewType = trigger.getViewType();
            int relationType = ViewTypeEnum.SCENE.getType().equals(viewType) ? 1 : 2;
            intention.setRelationType(relationType);
            int status = ViewTypeEnum.SCENE.getType().equals(viewType) ? trigger.getBasicInfo().getStatus() : trigger.getMetric().getStatus();
            intention.setRelationStatus(status);
            Map<String,MultiLanguageDTO> lang = new HashMap<>();
            lang.put("relationName", trigger.getLang().get("name"));
            intention.setLang(lang);
            resList.add(intention);
        }
        return resList;

    }

    /**
     * Deleting an unknown code does nothing. A locked record is refused outright, without the
     * edit-permission check that createOrUpdate allows. Datasets with implicit associations and
     * metrics or datasets quoted by others are also refused. Otherwise related data is removed,
     * referencing intentions get status 3, the record is deleted, and the classification count,
     * auth-removal event, compiled report and operation record follow.
     */
    @Override
    @OperationRecordCommit
    public void delete(String code) {
        SceneTrigger trigger = sceneTriggerDao.getOne(code);
        if(Objects.isNull(trigger)){
            return;
        }
        // 校验编辑锁定
        if(LockStatusEnum.LOCK.getCode().equals(trigger.getLockStatus())){
            throw new BusinessException("数据已被锁定，请先联系管理员解锁。");
        }

        if (StringUtils.equals(trigger.getViewType(), ViewTypeEnum.DATASET.getType())) {
            checkRelation(trigger.getApplication(), code, "删除");
        }

        if(StringUtils.equals(trigger.getViewType(), ViewTypeEnum.METRIC.getType()) ||
                StringUtils.equals(trigger.getViewType(), ViewTypeEnum.DATASET.getType())){
            // Any record whose metric.quoteCodes contains this code blocks the delete.
            List<SceneTrigger> metrics = sceneTriggerDao.find(new Query(Criteria.where("metric.quoteCodes").is(code)));
            if(!CollectionUtils.isEmpty(metrics)){
                throw new BusinessException("指标被引用，不能删除");
            }
            String flowCode = trigger.getMetric().getDataFlow().getCode();

            // Action metadata and field relations are matched by the data-flow code. The compiled
            // action and field documents below are matched by the trigger code instead.
            mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("dataFlowCode").is(flowCode).and("application").is(trigger.getApplication())),ActionMetaData.class);
            mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("dataFlowCode").is(flowCode).and("application").is(trigger.getApplication())), ActionFieldRelation.class);
            mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("content.dataFlowCode").is(code)), "compiledAction", CompiledAction.class);
            mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("content.dataFlowCode").is(code)), "compiledDataField", CompiledDataField.class);
            sceneTemplateConfigDao.remove(new Query(Criteria.where("application").is(trigger.getApplication()).and("key").is("dataset_data").and("datasetCode").is(code)));
        }

        Criteria criteria = new Criteria();
        criteria.and("applicationCode").is(trigger.getApplication());
        criteria.and("intentions").elemMatch(Criteria.where("relationValue").is(trigger.getCode()));
        List<InstructionSet> instructions = instructionSetDao.getList(new Query(criteria));
        if(!CollectionUtils.isEmpty(instructions)){
            // Sets are keyed by intention group name and the first one found per name is kept, so
            // only one set per group name is updated and saved.
            List<InstructionSet> distinct = new ArrayList<>(instructions.stream().collect(
                    Collectors.toMap(InstructionSet::getIntentionGroupName, Function.identity(), (existing, replacement) -> existing)).values());
            for (InstructionSet set : distinct){
                List<Intention> intentions = set.getIntentions();
                if(CollectionUtils.isEmpty(intentions)){
                    continue;
                }
                for (Intention intention : intentions) {
                    if (StringUtils.equals(intention.getRelationValue(), trigger.getCode())) {
                        // Status 3 is written into the intention instead of removing it.
                        intention.setRelationStatus(3);
                    }
                }
                instructionSetDao.saveOne(set);
            }
        }

        sceneTriggerDao.deleteWithLog(code);
        if(null!=trigger.getClassification()){
            classificationService.dealRelCount(trigger.getApplication(), Arrays.asList(trigger.getClassification().getCode()));
        }
        authRemovePublisher.businessDirPublish(AuthRemoveEvent.builder().assignment(code).build());
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("code").is(code)), "compiledReportScene", CompiledReportScene.class);
        RecordCommitLocal.add(new OperationRecordWrapper(trigger.getApplication(), "agiledata_scene_trigger",
                JSON.parseObject(JSON.toJSONString(trigger)), "delete"));
    }

    /**
     * Refuses an operation on a dataset that has implicit associations. The notice text is
     * appended to the error message to name the refused operation.
     */
    private void checkRelation(String application, String code, String notice) {
        DataSetDeleteReq req = new DataSetDeleteReq();
        req.setApplication(application);
        req.setCodes(Collections.singletonList(code));
        List<ImplicitAssociation> relation = implicitAssociationDao.findRelation(req);
        if (!CollectionUtils.isEmpty(relation)){
            throw new BusinessException("数据集存在隐式关联不能" + notice);
        }
    }

    /**
     * Checks the whole batch before deleting anything, then deletes code by code through delete,
     * which repeats its own checks per code. The quote check runs only when the first found record
     * is a metric. A metric quoted only by another metric in the same batch still blocks the
     * batch.
     */
    @Override
    public void batchDelete(List<String> codes) {
        List<SceneTrigger> triggers = sceneTriggerDao.getList(codes);
        if (CollUtil.isEmpty(triggers)) {
            return;
        }
        if (StringUtils.equals(triggers.get(0).getViewType(), ViewTypeEnum.METRIC.getType())) {
            List<SceneTrigger> metrics = sceneTriggerDao.find(new Query(Criteria.where("metric.quoteCodes").in(codes)));
            if (CollUtil.isNotEmpty(metrics)) {
                List<String> relCodes = new ArrayList<>();
                for (SceneTrigger metric : metrics) {
                    List<String> quoteCodes = metric.getMetric().getQuoteCodes();
                    relCodes.addAll(quoteCodes.stream().filter(x -> codes.contains(x)).collect(Collectors.toList()));
                }
                StringBuilder sb = new StringBuilder("指标");
                // Codes are deduplicated and joined with commas, and the last comma is cut. E.g.
                // codes [M1, M2] with X quoting [M1, Y] give "指标M1被其他指标引用…".
                relCodes = relCodes.stream().distinct().collect(Collectors.toList());
                for (String code : relCodes) {
                    sb.append(code).append(",");
                }
                sb.delete(sb.length() - 1, sb.length()).append("被其他指标引用，不可删除，请先移除。");
                throw new BusinessException(sb.toString());
            }
        }

        // A single locked record anywhere in the batch refuses the whole batch.
        if(CollUtil.isNotEmpty(triggers.stream().filter(x-> LockStatusEnum.LOCK.getCode().equals(x.getLockStatus())).collect(Collectors.toList()))){
            throw new BusinessException("存在锁定数据，不可删除，请先解锁。");
        }

        for (String code : codes) {
            delete(code);
        }
    }

    /**
     * Returns the stored record with editable set. It is true only when an approved DATA_EDIT
     * application for this code has a validPeriod in the future. Records without any approved
     * application are not editable.
     */
    @Override
    public SceneTrigger getSceneDetail(String code) {
        SceneTrigger trigger = sceneTriggerDao.getOne(code);
        if (Objects.isNull(trigger)) {
            throw new BusinessException("This scene does not exist");
        }
        List<DataPermissionApply> passDatas = dataPermissionService.getPassRecord(trigger.getApplication(), Arrays.asList(code), RequestTypeEnum.DATA_EDIT.getCode());
        if (CollectionUtil.isNotEmpty(passDatas)) {
            List<DataPermissionApply> validDatas = passDatas.stream().filter(x -> {
                if (StringUtils.isNotEmpty(x.getValidPeriod())) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime dateTime = LocalDateTime.parse(x.getValidPeriod(), formatter);
                    // 判断是否在当前时间之后
                    return dateTime.isAfter(LocalDateTime.now());
                }
                return false;
            }).collect(Collectors.toList());
            List<String> validCodes = validDatas.stream().map(DataPermissionApply::getDataCode).collect(Collectors.toList());
            trigger.setEditable(validCodes.contains(code));
        } else {
            trigger.setEditable(false);
        }
        return trigger;
    }


    /**
     * Merges translations into the response: the response's existing map first, then the business
     * type name under "bussinessTypeName", then the metric's map, then the trigger's map. A later
     * putAll overwrites equal keys. Quoted metrics of the same application are returned as a
     * code-to-name map.
     */
    private void getMetricResponse(SceneTrigger trigger, QuerySceneByPageRes res) {

        Map<String, MultiLanguageDTO> lang1 = res.getLang();
        if(lang1==null){
           lang1 = new HashMap<>();
        }
        BusinessType businessType = trigger.getMetric().getBusinessType();
        if(businessType!=null){
            Map<String, MultiLanguageDTO> lang = businessType.getLang();
            if(lang!=null){
                MultiLanguageDTO name = lang.get("name");
                if(name!=null){
                    lang1.put("bussinessTypeName", name);
                }
            }
        }



        Map<String, MultiLanguageDTO> metricLang = trigger.getMetric().getLang();
        if (metricLang != null) {
            lang1.putAll(metricLang);
        }

        Map<String, MultiLanguageDTO> lang2 = trigger.getLang();
        if (lang2 != null) {
            lang1.putAll(lang2);
        }
        List<String> quoteCodes = trigger.getMetric().getQuoteCodes();
        if (!CollectionUtils.isEmpty(quoteCodes)) {
            List<SceneTrigger> metrics = sceneTriggerDao.find(new Query(Criteria.where("code").in(quoteCodes).and("application").is(trigger.getApplication())));
            Map<String, String> map = new HashMap<>();
            metrics.stream().forEach(e -> map.put(e.getCode(), e.getName()));
            res.setRelateMetrics(map);
        }
        res.setLang(lang1);
    }

    /**
     * Copies scene basics into the response and joins the show-data data-flow names with commas,
     * e.g. flows "F1" and "F2" give "F1,F2". Traditional-Chinese names are joined the same way but
     * appear only where a "dataFlowName" translation exists, so the two lists can differ in
     * length. Each basic config needs a language map.
     */
    private void getSceneResponse(SceneTrigger trigger, QuerySceneByPageRes res) {
        List<String> functionCodes = trigger.getBasicInfo().getFunctionCodes();
        res.setFunctionCodes(functionCodes);
        res.setStatus(trigger.getBasicInfo().getStatus());
        res.setTriggerTime(trigger.getBasicInfo().getStandardPollingRule());
        res.setTriggerType(trigger.getBasicInfo().getTriggerType());


        List<ShowData> showDatas = trigger.getShowData();
        StringBuilder dataFlowNames = new StringBuilder();
        StringBuilder dataFlowNamesTw = new StringBuilder();
        if (!CollectionUtils.isEmpty(showDatas)) {
            for (int i = 0; i < showDatas.size(); i++) {
                String dataFlowName = showDatas.get(i).getBasicConfig().getDataFlowName();
                MultiLanguageDTO multiLanguageDTO = showDatas.get(i).getBasicConfig().getLang().get("dataFlowName");
                if (i == showDatas.size() - 1) {
                    dataFlowNames.append(dataFlowName);
                    if (Objects.nonNull(multiLanguageDTO)) {
                        dataFlowNamesTw.append(multiLanguageDTO.getZh_TW());
                    }
                } else {
                    dataFlowNames.append(dataFlowName).append(",");
                    if (Objects.nonNull(multiLanguageDTO)) {
                        dataFlowNamesTw.append(multiLanguageDTO.getZh_TW()).append(",");
                    }
                }
            }
        }
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN(dataFlowNames.toString());
        multiLanguageDTO.setZh_TW(dataFlowNamesTw.toString());
        lang.put("relatedDataFlowName", multiLanguageDTO);


        // Stored template translations are used when present. Otherwise template and target names
        // are translated on the spot, and both keys are expected in a non-empty result.
        Map<String, MultiLanguageDTO> tempLang = trigger.getSceneTemp().getLang();
        if (!CollectionUtils.isEmpty(tempLang)) {
            lang.put("templateName", tempLang.get("templateName"));
            lang.put("targetName", tempLang.get("targetName"));
        } else {
            Map<String, String> translateReq = new HashMap<>();
            translateReq.put("templateName", trigger.getSceneTemp().getTemplateName());
            translateReq.put("targetName", trigger.getSceneTemp().getTargetName());
            Map<String, Map<String, MultiLanguageDTO>> name = this.translateService.translateBatch(translateReq, "name");
            if (!CollectionUtils.isEmpty(name)) {
                Map<String, MultiLanguageDTO> templateName = name.get("templateName");
                Map<String, MultiLanguageDTO> targetName = name.get("targetName");
                lang.put("templateName", templateName.get("name"));
                lang.put("targetName", targetName.get("name"));
            }
        }

        res.setTemplateName(trigger.getSceneTemp().getTemplateName());
        res.setTargetName(trigger.getSceneTemp().getTargetName());
        res.setLang(lang);
        res.setRelatedDataFlowName(dataFlowNames.toString());
    }

    /**
     * Builds one Mongo criteria from the optional filters, counts the matches, reads one page
     * sorted by newest creation, and maps each record to a response row for the view type. An
     * unknown or empty view type is treated as scene.
     */
    @Override
    public QuerySceneByPageResponse queryScenesByPage(QueryScenesByPageRequest request) {
        Integer pageNum = request.getPageNum();
        Integer pageSize = request.getPageSize();
        Criteria criteria;
        // 视图类型
        if (ViewTypeEnum.BIG_SCREEN.getType().equals(request.getViewType())) {
            criteria = Criteria.where("application").is(request.getApplication()).and("viewType").is(ViewTypeEnum.BIG_SCREEN.getType());
        } else if (ViewTypeEnum.METRIC.getType().equals(request.getViewType())) {
            criteria = Criteria.where("application").is(request.getApplication()).and("viewType").is(ViewTypeEnum.METRIC.getType());
        } else if (ViewTypeEnum.DATASET.getType().equals(request.getViewType())) {
            criteria = Criteria.where("application").is(request.getApplication()).and("viewType").is(ViewTypeEnum.DATASET.getType());
        } else {
            criteria = Criteria.where("application").is(request.getApplication()).and("viewType").is(ViewTypeEnum.SCENE.getType());
        }
        // 场景CODE
        if (StringUtils.isNotEmpty(request.getCode())) {
            // Text filters are case-insensitive "contains" matches with the input quoted, e.g.
            // name "a.b" matches "xa.by" but not "xaxby".
            Pattern patternCode = Pattern.compile("^.*" + Pattern.quote(request.getCode()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("code").regex(patternCode);
        }
        // 场景名称
        if (StringUtils.isNotEmpty(request.getName())) {
            Pattern patternName = Pattern.compile("^.*" + Pattern.quote(request.getName()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("name").regex( patternName);
        }

        // 描述
        if (StringUtils.isNotEmpty(request.getDescription())) {
            Pattern patternName = Pattern.compile("^.*" + Pattern.quote(request.getDescription()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("description").regex( patternName);
        }
        boolean hasModelId = StringUtils.isNotEmpty(request.getModelId());
        boolean hasModelName = StringUtils.isNotEmpty(request.getModelName());
        if (hasModelId || hasModelName) {
            // Both model filters sit in one elemMatch, so a single data-flow node must match all
            // given values.
            Criteria innerCriteria = new Criteria();
            if (hasModelId) {
                Pattern patternId = Pattern.compile("^.*" + Pattern.quote(request.getModelId()) + ".*$", Pattern.CASE_INSENSITIVE);
                innerCriteria = innerCriteria.and("nodeConfig.dataSourceConfig.modelCode").regex(patternId);
            }
            if (hasModelName) {
                Pattern patternName = Pattern.compile("^.*" + Pattern.quote(request.getModelName()) + ".*$", Pattern.CASE_INSENSITIVE);
                innerCriteria = innerCriteria.and("nodeConfig.dataSourceConfig.modelName").regex(patternName);
            }
            criteria.and("metric.dataFlow.dataFlowConfig.nodes").elemMatch(innerCriteria);
        }
        //功能类型
        if (StringUtils.isNotEmpty(request.getFunctionCode())) {
            criteria.and("basicInfo.functionCodes").is(request.getFunctionCode());
        }

        //触发类型
        if (StringUtils.isNotEmpty(request.getTriggerType())) {
            criteria.and("basicInfo.triggerType").is(request.getTriggerType());
        }

        //编辑锁定
        if (StringUtils.isNotEmpty(request.getLockStatus())) {
            criteria.and("lockStatus").is(request.getLockStatus());
        }

        //场景状态
        if (Objects.nonNull(request.getStatus())) {
            // The status field depends on the view type: bigScreen.status, metric.status, or
            // basicInfo.status for scenes.
            if (ViewTypeEnum.BIG_SCREEN.getType().equals(request.getViewType())) {
                criteria.and("bigScreen.status").is(request.getStatus());
            } else if (ViewTypeEnum.METRIC.getType().equals(request.getViewType()) ||
                    ViewTypeEnum.DATASET.getType().equals(request.getViewType())) {
                criteria.and("metric.status").is(request.getStatus());
            } else {
                criteria.and("basicInfo.status").is(request.getStatus());
            }
        }

        // 品牌
        if (StringUtils.isNotBlank(request.getProductLine()) && (ViewTypeEnum.METRIC.getType().equals(request.getViewType()) ||
                        ViewTypeEnum.DATASET.getType().equals(request.getViewType()))) {
            criteria.and("metric.productLineCode").is(request.getProductLine());
        }

        // 业务类型
        if (StringUtils.isNotBlank(request.getBusinessType()) && ViewTypeEnum.METRIC.getType().equals(request.getViewType())) {
            criteria.and("metric.businessType.code").is( request.getBusinessType());
        }

        if (StringUtils.isNotBlank(request.getClassificationCode())) {
            criteria.and("classification.code").is(request.getClassificationCode());
        }

        // 数据流code
        if (StringUtils.isNotEmpty(request.getDataFlowCode())) {
            if (ViewTypeEnum.BIG_SCREEN.getType().equals(request.getViewType())) {
                // For big screens the flow code may appear in a section config or in a filter
                // config.
                criteria.orOperator(Criteria.where("bigScreen.sectionConfigs").elemMatch(Criteria.where("flowCode").is(request.getDataFlowCode())),
                        Criteria.where("bigScreen.filterConfigs").elemMatch(Criteria.where("basicConfig.flowCode").is(request.getDataFlowCode())));
            } else {
                criteria.and("showData").elemMatch(Criteria.where("basicConfig.dataFlowCode").is(request.getDataFlowCode()));
            }
        }

        //单值筛选
        if (StringUtils.isNotEmpty(request.getTemplate())) {
            criteria.and("sceneTemp.templateCode").is(request.getTemplate());
        }

        if (StringUtils.isNotEmpty(request.getTarget())) {
            criteria.and("sceneTemp.targetId").is(request.getTarget());
        }

        //日期筛选
        if (StringUtils.isNotEmpty(request.getCreateDateStart()) && StringUtils.isNotEmpty(request.getCreateDateEnd())) {
            // Both bounds are read as UTC and must both be present. A bound that does not parse
            // raises "日期解析异常".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;

            try {
                beginDate = sdf.parse(request.getCreateDateStart());
                endDate = sdf.parse(request.getCreateDateEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.andOperator(Criteria.where("createDate").gte(beginDate), Criteria.where("createDate").lte(endDate));
        }

        if (StringUtils.isNotEmpty(request.getEditDateStart()) && StringUtils.isNotEmpty(request.getEditDateEnd())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            Date beginDate;
            Date endDate;

            try {
                beginDate = sdf.parse(request.getEditDateStart());
                endDate = sdf.parse(request.getEditDateEnd());
            } catch (ParseException e) {
                throw new BusinessException("日期解析异常");
            }
            criteria.and("editDate").gte(beginDate).lte(endDate);
        }

        //创建者和最近编辑者信息
        if (StringUtils.isNotEmpty(request.getCreateBy())) {
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(request.getCreateBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("createBy").regex(patternDesc);
        }

        if (StringUtils.isNotEmpty(request.getEditBy())) {
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(request.getEditBy()) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("editBy").regex(patternDesc);
        }

        Query query = new Query(criteria);
        //查询时排除metric.dataFlow字段
        query.fields().exclude("metric.dataFlow");

        // The total counts every match before paging and before rows are skipped by needFilter
        // below.
        long count = sceneTriggerDao.count(query);

        // _id breaks ties between equal creation dates so pages stay stable. E.g. pageNum 3 and
        // pageSize 20 skip 40 records. pageNum and pageSize must be non-null and pageNum at least
        // 1.
        query.with(Sort.by(Sort.Direction.DESC, "createDate", "_id"))
                .skip((pageNum - 1) * pageSize)
                .limit(pageSize);

        List<SceneTrigger> triggers = sceneTriggerDao.find(query);
        List<QuerySceneByPageRes> resList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(triggers)) {
            for (SceneTrigger trigger : triggers) {
                QuerySceneByPageRes res = new QuerySceneByPageRes();
                res.setCode(trigger.getCode());
                res.setName(trigger.getName());
                if (ViewTypeEnum.SCENE.getType().equals(request.getViewType())) {
                    getSceneResponse(trigger, res);
                } else if (ViewTypeEnum.METRIC.getType().equals(request.getViewType())
                        || ViewTypeEnum.DATASET.getType().equals(request.getViewType())) {
                    // With needFilter set, metrics and datasets in status 0 or 2 are left out of
                    // the page.
                    if (Boolean.TRUE.equals(request.getNeedFilter()) && (Objects.equals(trigger.getMetric().getStatus(), 0) || Objects.equals(trigger.getMetric().getStatus(), 2))) {
                        continue;
                    }
                    getMetricResponse(trigger, res);
                    res.setDescription(trigger.getDescription());
                    res.setStatus(trigger.getMetric().getStatus());
                    res.setCalDes(trigger.getMetric().getCalDes());
                    BusinessType businessType = trigger.getMetric().getBusinessType();
                    if(businessType!=null){
                        res.setBusinessType(businessType.getCode());
                        res.setBusinessTypeName(businessType.getName());
                    }

                } else {
                    res.setDescription(trigger.getDescription());
                    res.setStatus(trigger.getBigScreen().getStatus());
                }
                res.setLockStatus(trigger.getLockStatus());
                res.setClassification(trigger.getClassification());
                res.setCreateBy(trigger.getCreateBy());
                res.setCreateDate(trigger.getCreateDate());
                res.setEditBy(trigger.getEditBy());
                res.setEditDate(trigger.getEditDate());
                // The row reuses the record's own language map, with the response's entries
                // overriding it, so the record must have a language map.
                Map<String, MultiLanguageDTO> lang = trigger.getLang();
                if (!CollectionUtils.isEmpty(res.getLang())) {
                    lang.putAll(res.getLang());
                }
                res.setLang(lang);
                resList.add(res);

            }
        }
        // 填充可编辑字段
        if(CollUtil.isNotEmpty(resList)){
            // Editable flags are resolved with one permission query for all codes on the page.
            List<String> codes = resList.stream().map(QuerySceneByPageRes::getCode).collect(Collectors.toList());
            List<DataPermissionApply> passDatas = dataPermissionService.getPassRecord(request.getApplication(), codes, RequestTypeEnum.DATA_EDIT.getCode());
            if(!CollectionUtils.isEmpty(passDatas)){
                List<DataPermissionApply> validDatas = passDatas.stream().filter(x -> {
                    if (StringUtils.isNotEmpty(x.getValidPeriod())) {
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        LocalDateTime dateTime = LocalDateTime.parse(x.getValidPeriod(), formatter);
                        // 判断是否在当前时间之后
                        return dateTime.isAfter(LocalDateTime.now());
                    }
                    return false;
                }).collect(Collectors.toList());
                List<String> validCodes = validDatas.stream().map(DataPermissionApply::getDataCode).collect(Collectors.toList());
                resList.forEach(res->res.setEditable(validCodes.contains(res.getCode())));
            }else{
                resList.forEach(res->res.setEditable(false));
            }
        }
        return QuerySceneByPageResponse.builder()
                .total(count)
                .data(resList).build();
    }

    @Override
    public List<OtherSceneRes> getScenes(String application, String code) {
        // Maps each record returned by getOtherScenes for the application to its code, name,
        // translations and intentions.
        List<SceneTrigger> scenes = sceneTriggerDao.getOtherScenes(application);
        List<OtherSceneRes> otherSceneRes = new ArrayList<>();
        if (!CollectionUtils.isEmpty(scenes)) {
            for (SceneTrigger sceneTrigger : scenes) {
                OtherSceneRes res = new OtherSceneRes();
                res.setCode(sceneTrigger.getCode());
                res.setName(sceneTrigger.getName());
                res.setLang(sceneTrigger.getLang());
                res.setIntentions(sceneTrigger.getIntentions());

                otherSceneRes.add(res);
            }
        }

        return otherSceneRes;
    }

    /**
     * Pages a list in memory. The given metric code is first removed from the list passed in, and
     * total counts what remains. E.g. 45 items with page 3 of size 20 give items 40 to 44 and
     * total 45. A page starting outside the list, or an empty list, gives an empty PageVo. The
     * returned list is a subList view of the input.
     */
    public PageVo<SceneTrigger> getPage(List<SceneTrigger> list, int pageNumber, int pageSize, String metricCode) {
        if (list == null || list.isEmpty()) {
            return new PageVo<>();
        }

        if (StringUtils.isNotBlank(metricCode)) {
            Iterator<SceneTrigger> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getCode().equals(metricCode)) {
                    iterator.remove();
                }
            }
        }
        int totalSize = list.size();
        int fromIndex = (pageNumber - 1) * pageSize;

        // Check if fromIndex is out of bounds
        if (fromIndex >= totalSize || fromIndex < 0) {
            // Return an empty page if fromIndex is out of bounds
            return new PageVo<>();
        }

        int toIndex = fromIndex + pageSize;
        if (toIndex > totalSize) {
            toIndex = totalSize;
        }

        List<SceneTrigger> sceneTriggers = list.subList(fromIndex, toIndex);
        PageVo<SceneTrigger> pageVo = new PageVo<>();
        pageVo.setTotal(list.size());
        pageVo.setList(sceneTriggers);
        return pageVo;
    }

    /**
     * Does anything only for the "push" trigger type and returns null otherwise. It builds a
     * SCHEDULE monitor rule with the stored rule id, or a new one of the form application +
     * "_Dectect_" + UUID. The rule gets one product entry, the polling rule, a scene naming the
     * function codes and the polling time, and a recast map keyed by action id. A stored id leads
     * to an update, and no id leads to a save. The returned code is the rule id stored on the
     * trigger.
     */
    @Override
    public String syncMonitorRule(SceneTrigger sceneTrigger) {
        String triggerType = sceneTrigger.getBasicInfo().getTriggerType();

        if ("push".equals(triggerType)) {
            MonitorRule monitorRule = new MonitorRule();
            monitorRule.setApplication(sceneTrigger.getApplication());
            monitorRule.setCategory("SCHEDULE");
            //装配触发参数
            String application = sceneTrigger.getApplication();
            String code = StrUtil.isBlank(sceneTrigger.getMonitorRuleId()) ? application + "_Dectect_" + IdUtil.fastSimpleUUID() : sceneTrigger.getMonitorRuleId();
            monitorRule.setCode(code);

            MonitorRuleProduct monitorRuleProduct = new MonitorRuleProduct();
            Map<String, Object> rule = new HashMap<>();
            rule.put("monitorRuleId", code);
            rule.put("productName", sceneTrigger.getApplication());
            monitorRuleProduct.setRule(rule);
            monitorRuleProduct.setCode(sceneTrigger.getApplication());
            monitorRule.setProduct(ListUtil.toList(monitorRuleProduct));
            monitorRule.setStandardPollingRule(sceneTrigger.getBasicInfo().getStandardPollingRule());
            JSONObject actionParamDefine = new JSONObject();
            JSONObject recast = new JSONObject();
            List<ShowData> showData = sceneTrigger.getShowData();
            // Each show data adds its non-null sort, limit and filter recasts, in that order,
            // under its data-flow action id. Two show data with the same action id leave only the
            // later list.
            for (ShowData item : showData) {
                String dataFlowCode = item.getBasicConfig().getDataFlowCode();
                String actionId = getActionId(dataFlowCode);
                ShowDataCondition sortCondition = new ShowDataCondition();
                sortCondition.setFields(ArrayUtil.toArray(new ArrayList<>(), String.class));
                List<Object> recasts = new ArrayList<>();
                Recast sortRecast = convertSort(item);
                Recast limitRecast = convertLimit(item);
                Recast filterRecast = convertFilter(item);
                if (Objects.nonNull(sortRecast)) {
                    recasts.add(sortRecast);
                }
                if (Objects.nonNull(limitRecast)) {
                    recasts.add(limitRecast);
                }
                if (Objects.nonNull(filterRecast)) {
                    recasts.add(filterRecast);
                }

                recast.put(actionId, recasts);

            }
            // actionParamDefine is always an empty object.
            monitorRule.setActionParamDefine(actionParamDefine);
            monitorRule.setRecast(recast);

            Scene scene = new Scene();
            scene.setCode(sceneTrigger.getCode());
            BasicInfo basicInfo = sceneTrigger.getBasicInfo();
            List<String> functionCodes = basicInfo.getFunctionCodes();
            List<JSONObject> functionList = new ArrayList<>();
            for (String functionCode : functionCodes) {
                JSONObject who = new JSONObject();
                who.put("type", "function");
                who.put("value", functionCode);
                functionList.add(who);
            }
            scene.setWho(functionList);
            scene.setWhen(ListUtil.toList(sceneTrigger.getBasicInfo().getStandardPollingRule()));
            monitorRule.setScene(scene);

            String monitorRuleId = sceneTrigger.getMonitorRuleId();
            if (StrUtil.isBlank(monitorRuleId)) {
                monitorRuleService.saveMonitorRule(monitorRule);
            } else {
                monitorRuleService.updateMonitorRule(monitorRule);
            }
            return code;
        }
        return null;
    }

    @Override
    public List<DataFlow> getDataFlowsByAppCode(String application, String belonging) {
        // Only flows with status 2 are returned, optionally narrowed by belonging, each reduced to
        // code, name, translations and description.
        Criteria criteria = Criteria.where("application").is(application).and("status").is(2);
        if(StringUtils.isNotEmpty(belonging)){
            criteria.and("belonging").is(belonging);
        }
        List<DataFlow> dataFlows = dataFlowDao.find(new Query(criteria));
        List<DataFlow> resList = new ArrayList<>();
        for(DataFlow dataFlow : dataFlows){
            DataFlow flow = new DataFlow();
            flow.setCode(dataFlow.getCode());
            flow.setDataFlowName(dataFlow.getDataFlowName());
            flow.setLang(dataFlow.getLang());
            flow.setDescription(dataFlow.getDescription());
            resList.add(flow);
        }
        return resList;
    }


    @Override
    public List<ProductLine> getProductLinesByAppCode(String application) {
        // Product lines of every record in the application are gathered into a set, so the result
        // has no set order.
        List<SceneTrigger> sceneTriggers = sceneTriggerDao.find(new Query(Criteria.where("application").is(application)));
        if (CollectionUtils.isEmpty(sceneTriggers)) {
            return new ArrayList<>();
        }
        Set<ProductLine> productLines = new HashSet<>();

        for (SceneTrigger sceneTrigger : sceneTriggers) {
            if (CollUtil.isNotEmpty(sceneTrigger.getProductLines())) {
                productLines.addAll(sceneTrigger.getProductLines());
            }
        }

        return new ArrayList<>(productLines);
    }

    /**
     * Loads the flow and returns the nodeConfig id of its first node whose config type is
     * DATA_PULLING. Every node needs a nodeConfig for the filter. When none match, an empty node
     * is used instead.
     */
    private String getActionId(String dataFlowCode) {
        DataFlow dataFlow = dataFlowService.queryByCode(dataFlowCode);
        //查询dataFlow查找数据拉取节点
        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
        List<DataFlowNode> nodes = dataFlowConfig.getNodes();
        DataFlowNode dataPullingNode = nodes.stream()
                .filter(node -> "DATA_PULLING".equals(node.getNodeConfig().getType()))
                .findFirst()
                .orElse(new DataFlowNode());
        String actionId = dataPullingNode.getNodeConfig().getId();
        return actionId;
    }

    /**
     * Builds one "sort" statistic per distinct sortType, listing that type's fields in first-seen
     * order. Blank sort types are skipped. E.g. [a asc, b desc, c asc] gives asc:[a, c], then
     * desc:[b]. With serial numbers shown, each statistic is "logical" and adds a "lineNumber"
     * column. Null is returned without a default config or sort config, and a column config is
     * required.
     */
    @Override
    public Recast convertSort(ShowData showData) {
        Recast recast = new Recast();
        recast.setName("sort").setTechnique("group");

        ShowDataCondition sortCondition = new ShowDataCondition();
        sortCondition.setFields(ArrayUtil.toArray(new ArrayList<>(), String.class));

        List<ShowDataConditionStatistic> statistics = new ArrayList<>();
        DefaultConfig defaultConfig = showData.getDefaultConfig();
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        List<SortConfig> sortConfigs = defaultConfig.getSortConfig();
        if (CollUtil.isEmpty(sortConfigs)) {
            return null;
        }
        Boolean showSerialNum = defaultConfig.getColumnConf().getShowSerialNum();
        //将sortConfig按排序类型分组
        Map<String, List<SortConfig>> collect = sortConfigs.stream().filter(item -> StrUtil.isNotBlank(item.getSortType())).collect(Collectors.groupingBy(SortConfig::getSortType, LinkedHashMap::new, Collectors.toList()));
        collect.forEach((sortType, items) -> {
            //字段集合
            List<String> fields = items.stream().map(i -> i.getField()).collect(Collectors.toList());
            ShowDataConditionStatistic sortConditionStatistic = new ShowDataConditionStatistic();
            sortConditionStatistic.setType(sortType);
            if (Boolean.TRUE.equals(showSerialNum)) {
                sortConditionStatistic.setMode("logical");
                MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
                multiLanguageDTO.setZh_CN("序号");
                multiLanguageDTO.setZh_TW("序號");
                multiLanguageDTO.setEn_US("lineNumber");
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                lang.put("title", multiLanguageDTO);
                sortConditionStatistic.setLang(lang);
                sortConditionStatistic.setTitle("序号");
                sortConditionStatistic.setNewField("lineNumber");
            } else {
                sortConditionStatistic.setMode("normal");
            }
            sortConditionStatistic.setStatisticalMethod("sort");
            sortConditionStatistic.setStatisticalFields(ArrayUtil.toArray(fields, String.class));
            statistics.add(sortConditionStatistic);
        });
        sortCondition.setStatistics(statistics);
        recast.setCondition(JSON.parseObject(JSON.toJSONString(sortCondition)));
        return recast;
    }

    @Override
    public Recast convertLimit(ShowData showData) {
        // Null unless a default config with showNum exists. The limit's end position is showNum as
        // text, e.g. 10 gives "10".
        DefaultConfig defaultConfig = showData.getDefaultConfig();
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        Integer showNum = defaultConfig.getShowNum();
        if (showNum == null) {
            return null;
        }
        Recast recast = new Recast();
        recast.setName("limit").setTechnique("group");

        ShowDataCondition limitCondition = new ShowDataCondition();
        limitCondition.setFields(ArrayUtil.toArray(new ArrayList<>(), String.class));
        List<ShowDataConditionStatistic> statistics = new ArrayList<>();
        ShowDataConditionStatistic sortConditionStatistic = new ShowDataConditionStatistic();
        sortConditionStatistic.setStatisticalMethod("limit");
        sortConditionStatistic.setEndPos(String.valueOf(showNum));
        statistics.add(sortConditionStatistic);
        limitCondition.setStatistics(statistics);
        recast.setCondition(JSON.parseObject(JSON.toJSONString(limitCondition)));
        return recast;
    }


    @Override
    public Recast convertFilter(ShowData showData) {
        // The filter is changed in place, first by the numeric renaming and then by TypeCastUtil,
        // so the caller's config holds the converted values afterwards. Records with null values
        // are set to be discarded.
        DefaultConfig defaultConfig = showData.getDefaultConfig();
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        FilterConditions filter = defaultConfig.getFilter();
        if (Objects.isNull(filter)) {
            return null;
        }
        numericProcess(filter);
        //类型转换
        TypeCastUtil.typeProcess(filter);

        Recast recast = new Recast();
        recast.setName("filter").setTechnique("filter").setNullJudge("discard");

        ShowDataCondition sortCondition = new ShowDataCondition();
        sortCondition.setFields(ArrayUtil.toArray(new ArrayList<>(), String.class));


        recast.setCondition(JSON.parseObject(JSON.toJSONString(filter)));

        return recast;
    }

    /**
     * Renames the value type "numeric" to "number" on both sides of this condition and,
     * recursively, of every nested item, depth first.
     */
    public void numericProcess(FilterConditions filter) {
        if (StringUtils.equals("numeric", filter.getLeft_value_type())) {
            filter.setLeft_value_type("number");
        }

        if (StringUtils.equals("numeric", filter.getRight_value_type())) {
            filter.setRight_value_type("number");
        }

        if (!CollectionUtils.isEmpty(filter.getItems())) {
            for (FilterConditions filterCondition : filter.getItems()) {
                numericProcess(filterCondition);
            }
        }
    }

    /**
     * The first item decides the format for the whole list. Without an expression every item is
     * rewritten in place into a plain calculation rule. With one, each item goes to the handler
     * picked from its first function name, and the handler appends rules to a new list.
     */
    @Override
    public Recast convertCalculation(ShowData showData) {
        DefaultConfig defaultConfig = showData.getDefaultConfig();
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        List<CalculateConfig> calculation = defaultConfig.getCalculation();
        if (CollUtil.isEmpty(calculation)) {
            return null;
        }
        List<CalculationConfig> calculationConfigs = new ArrayList<>();
        Recast recast = new Recast();
        recast.setName("calculate").setTechnique("calculate");

        // 首项没有expression字段时按不含表达式的格式处理
        if (StringUtils.isEmpty(calculation.get(0).getExpression())) {
            for (CalculateConfig calculationConfig : calculation) {
                // The display title and output field come from name and data_name, which are
                // cleared at the end of this pass.
                calculationConfig.setTitle(calculationConfig.getName());
                calculationConfig.setNewField(calculationConfig.getData_name());
                Map<String, MultiLanguageDTO> lang = calculationConfig.getLang();
                if (!CollectionUtils.isEmpty(lang)) {
                    MultiLanguageDTO multiLanguageDTO = lang.get("name");
                    Map<String, MultiLanguageDTO> language = new HashMap<>();
                    language.put("title", multiLanguageDTO);
                    calculationConfig.setLang(language);
                }

                //展示样式为none时不输出percent
                if (!StringUtils.equals("none", calculationConfig.getShowStyle())) {
                    if (StringUtils.isNotEmpty(calculationConfig.getShowStyle())) {
                        calculationConfig.setPercent(calculationConfig.getShowStyle().toLowerCase());
                    } else {
                        //用户未选择，默认千
                        calculationConfig.setPercent("thousand");
                    }
                }

                //百分率类型
                if (StringUtils.equals("percent", calculationConfig.getShowStyle())) {
                    //百分率类型小数点输出也要发生变化 + 2
                    if (StringUtils.isEmpty(calculationConfig.getPrecision())) {
                        calculationConfig.setPrecision(""+2);
                    }else {
                        calculationConfig.setPrecision(""+(Integer.parseInt(calculationConfig.getPrecision()) + 2));
                    }
                }

                // Any precision still empty becomes "0".
                if (StringUtils.isEmpty(calculationConfig.getPrecision())) {
                    calculationConfig.setPrecision(""+0);
                }
                //输出类型固定为number，清除名称字段
                calculationConfig.setValueType("number");
                calculationConfig.setName(null);
                calculationConfig.setData_name(null);
            }
            recast.setRule(JSON.parseArray(JSON.toJSONString(calculation)).toJavaList(JSONObject.class));

        } else {
            //表达式处理：按首个函数名选择处理器
            for (CalculateConfig calculateConfig : calculation) {
                // E.g. "Precision(x,2)" selects the "Precision" handler, while "SUM(a)" is not in
                // funcMap and uses "expression".
                String type = funcMap.get(CaculateUtil.extractBeforeFirstParenthesis(calculateConfig.getExpression().trim()));
                if (StringUtils.isEmpty(type)) {
                    type = "expression";
                }
                //获取对应的处理器
                AbstractFunctionExpressionProcess invokeStrategy = FunctionFactory.getInvokeStrategy(type);
                invokeStrategy.process(calculateConfig, calculationConfigs, type);
            }
            recast.setRule(JSON.parseArray(JSON.toJSONString(calculationConfigs)).toJavaList(JSONObject.class));

        }


        return recast;
    }

    /**
     * Builds one group statistic per measure, grouped by the dimension data_names. "avg" in any
     * case becomes "average" and other aggregation types are lower-cased, "numeric" becomes
     * "number", and the percent follows the same show-style rule as calculations. E.g. AVG on a
     * numeric measure with no style gives "average", "number", "thousand". The aggregation type
     * must not be null.
     */
    @Override
    public Recast convertMeasure(ShowData showData) {
        DefaultConfig defaultConfig = showData.getDefaultConfig();
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        List<Measure> measures = defaultConfig.getMeasure();
        if (CollectionUtils.isEmpty(measures)) {
            return null;
        }
        Recast recast = new Recast();
        recast.setName("measure").setTechnique("group");
        ShowDataCondition measureCondition = new ShowDataCondition();
        List<DataTypeField> dimensions = defaultConfig.getDimension();
        List<String> fields = new ArrayList<>();
        if(!CollectionUtils.isEmpty(dimensions)){
            for(DataTypeField dimension : dimensions){
                fields.add(dimension.getData_name());
            }
        }
        measureCondition.setFields(ArrayUtil.toArray(fields, String.class));

        List<ShowDataConditionStatistic> statistics = new ArrayList<>();
        for (Measure measure : measures) {
            ShowDataConditionStatistic statistic = new ShowDataConditionStatistic();
            //avg -> average，其他统计方法按照原样处理
            if (StringUtils.equals("avg", measure.getAggregationType().toLowerCase())) {
                statistic.setStatisticalMethod("average");
            } else {
                statistic.setStatisticalMethod(measure.getAggregationType().toLowerCase());
            }

            //字段类型判断
            if (StringUtils.equals("numeric", measure.getData_type())) {
                statistic.setType("number");
            } else {
                statistic.setType(measure.getData_type());
            }

            statistic.setTitle(measure.getName());
            statistic.setNewField(measure.getData_name());

            if (!StringUtils.equals("none", measure.getShowStyle())) {
                if (StringUtils.isNotEmpty(measure.getShowStyle())) {
                    statistic.setPercent(measure.getShowStyle().toLowerCase());
                } else {
                    statistic.setPercent("thousand");
                }
            }


            // Each statistic works on exactly one field, the measure's aggregation field.
            String arr[] = {measure.getAggregationField()};
            statistic.setStatisticalFields(arr);
            statistics.add(statistic);
        }
        measureCondition.setStatistics(statistics);
        recast.setCondition(JSON.parseObject(JSON.toJSONString(measureCondition)));
        return recast;

    }

    @Override
    public JSONObject validateRepeatScenes(String templateCode, String targetId, String currCode, String application) {
        // validateResult is true when the DAO finds no other matching scene. Otherwise it is false
        // and each match is listed with its names, template, target and show-data dimensions.
        List<SceneTrigger> repeatScenes = sceneTriggerDao.getRepeatScenes(templateCode, targetId, currCode, application);
        if (CollectionUtils.isEmpty(repeatScenes)) {
            JSONObject result = new JSONObject();
            result.put("validateResult", true);
            return result;
        } else {
            List<JSONObject> repeat = new ArrayList<>();
            for (SceneTrigger scene : repeatScenes) {
                Map<String, MultiLanguageDTO> lang = scene.getLang();
                Map<String, MultiLanguageDTO> tempLang = scene.getSceneTemp().getLang();
                // lang and newLang are the same map, so the entries below are added to the scene's
                // own language map.
                Map<String, MultiLanguageDTO> newLang = scene.getLang();
                newLang.put("name", lang.get("name"));
                if (!CollectionUtils.isEmpty(tempLang)) {
                    newLang.put("templateName", tempLang.get("templateName"));
                    newLang.put("targetName", tempLang.get("targetName"));
                } else {
                    // Without stored template translations the names are translated on the spot,
                    // and both keys are expected in a non-empty result.
                    Map<String, String> translateReq = new HashMap<>();
                    translateReq.put("templateName", scene.getSceneTemp().getTemplateName());
                    translateReq.put("targetName", scene.getSceneTemp().getTargetName());
                    Map<String, Map<String, MultiLanguageDTO>> name = this.translateService.translateBatch(translateReq, "name");
                    if (!CollectionUtils.isEmpty(name)) {
                        Map<String, MultiLanguageDTO> templateName = name.get("templateName");
                        Map<String, MultiLanguageDTO> targetName = name.get("targetName");
                        newLang.put("templateName", templateName.get("name"));
                        newLang.put("targetName", targetName.get("name"));
                    }
                }
                JSONObject repeatScene = new JSONObject();
                repeatScene.put("lang", newLang);
                repeatScene.put("code", scene.getCode());
                repeatScene.put("name", scene.getName());
                repeatScene.put("templateCode", scene.getSceneTemp().getTemplateCode());
                repeatScene.put("templateName", scene.getSceneTemp().getTemplateName());
                repeatScene.put("targetId", scene.getSceneTemp().getTargetId());
                repeatScene.put("targetName", scene.getSceneTemp().getTargetName());
                List<ShowData> showData = scene.getShowData();
                List<BaseFieldInfo> dimensions = new ArrayList<>();
                if (!CollectionUtils.isEmpty(showData)) {
                    for (ShowData show : showData) {
                        BasicConfig basicConfig = show.getBasicConfig();
                        BaseFieldInfo dimension = basicConfig.getDimension();
                        // Show data without a dimension add nothing to the list.
                        if (Objects.nonNull(dimension)) {
                            dimensions.add(dimension);
                        }
                    }
                }
                repeatScene.put("dimensions", dimensions);
                repeat.add(repeatScene);
            }



            JSONObject result = new JSONObject();
            result.put("validateResult", false);
            result.put("data", repeat);
            return result;
        }
    }

    /**
     * Uses Java serialization, so obj and everything it references must be Serializable, or
     * writeObject throws NotSerializableException.
     */
    public static byte[] convertObjectToByteArray(Object obj) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        oos.flush();
        return baos.toByteArray();
    }

    /**
     * Reads the workbook stored by saveErrorExcel under fileName, decodes it from Base64 and
     * writes it to the response as an Excel attachment. The general catch replaces every failure,
     * including the missing or expired key, with a RuntimeException.
     */
    public void downloadErrorExcel(HttpServletResponse response, String fileName) {
        OutputStream out = null;
        try {
            //从redis中获取base64编码的字符串
            String base64Code = redisService.getString(fileName);
            if (StringUtils.isEmpty(base64Code)) {
                throw new BusinessException("未找到文件或者文件已过期");
            }
            out = response.getOutputStream();
            byte[] byteArray = Base64.getDecoder().decode(base64Code);
            // 创建文件流
            InputStream inputStream = new ByteArrayInputStream(byteArray);
            Workbook workbook = WorkbookFactory.create(inputStream);
            //设置响应
            // 重置response
            response.reset();
            //配置跨域
            response.setHeader("Access-Control-Allow-Origin", "*");
            // 设置生成的自定义Excel文件名
            response.setHeader("Content-disposition", "attachment; filename="
                    + new String(("场景触发导入模板").getBytes(), StandardCharsets.ISO_8859_1) + ".xlsx");
            // 设置Excel contentType类型
            response.setContentType("application/msexcel");


            // 将Excel写入到响应输出流

            workbook.write(out);
            workbook.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("获取错误文件发生异常");
        } finally {
            // 刷新并关闭响应输出流
            try {
                // Runs on success and on failure. Close errors are only printed.
                response.flushBuffer();
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Stores the workbook as Base64 text in Redis under "MJGJ-CJDR-" + UUID + original filename
     * and returns that key for downloadErrorExcel. The workbook is closed after it is written.
     */
    public String saveErrorExcel(Workbook workbook, String originalFilename) {
        String uuid = UUID.randomUUID().toString();
        //定义字节输出流
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //定义生成的文件名
        String title = "MJGJ-CJDR-" + uuid + originalFilename;
        try {
            workbook.write(byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            String base64ExlCode = Base64.getEncoder().encodeToString(bytes);
            workbook.close();
            //失败文件保留1小时
            redisService.set(title, base64ExlCode, 3600L);
            return title;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成列定义schema
     */
    @Override
    public Recast convertColumnDef(ShowData showData) {
        // Null unless a default config with a column config and at least one field exists. The
        // recast keeps ("retain") only the listed columns.
        DefaultConfig defaultConfig = showData.getDefaultConfig();
        if (Objects.isNull(defaultConfig)) {
            return null;
        }
        ColumnConf columnConf = defaultConfig.getColumnConf();
        if (columnConf == null){
            return null;
        }
        if (CollectionUtils.isEmpty(columnConf.getFields())){
            return null;
        }
        Recast recast = new Recast();
        recast.setName("choose").setTechnique("chooseColumn").setType("retain").setFields(columnConf.getFields());
        return recast;

    }

    /**
     * processDown writes the current metric first, so processUP reads the reference graph with the
     * current metric already saved.
     */
    private void updateMetricProductLines(SceneTrigger sceneTrigger) {
        processDown(sceneTrigger);
        processUP(sceneTrigger);
    }

    /**
     * Sets the metric's product lines to those extracted from its own data flow plus those stored
     * on each metric returned by getDownwardMetrics, e.g. {P1} from the flow and {P2} stored
     * downstream give {P1, P2}. It then inserts or saves the record.
     */
    public void processDown(SceneTrigger sceneTrigger) {
        // 处理该指标的品牌
        // 获取该应用下所有的指标，然后确定下游
        List<SceneTrigger> sceneListByApp = sceneTriggerDao.getListByApp(sceneTrigger.getApplication());
        List<SceneTrigger> downWardMetrics = getDownwardMetrics(sceneTrigger, sceneListByApp);
        //计算当前指标
        Set<ProductLine> DataFlowProductLines = productLineUtil.extractProductLines(sceneTrigger.getMetric().getDataFlow());
        sceneTrigger.setProductLines(DataFlowProductLines);
        Set<ProductLine> DownUpdateProductLines = new HashSet<>();

        DownUpdateProductLines.addAll(DataFlowProductLines);
        for (SceneTrigger downWardMetric : downWardMetrics) {
            Set<ProductLine> productLines = downWardMetric.getProductLines();
            if (!CollectionUtils.isEmpty(productLines)) {
                DownUpdateProductLines.addAll(productLines);
            }
        }
        sceneTrigger.setProductLines(DownUpdateProductLines);
        // A create does not have the record in the database yet, so it is inserted, while an
        // update saves over the existing one.
        SceneTrigger trigger2 = sceneTriggerDao.getSceneTrigger(sceneTrigger.getCode());
        if (Objects.isNull(trigger2)) {
            sceneTriggerDao.insertWithLog(sceneTrigger);
            return;
        }
        sceneTriggerDao.saveWithLog(sceneTrigger);

    }

    /**
     * For each metric returned by getUpwardMetrics, recomputes its product lines as the union of
     * the lines extracted from the data flows of its own getDownwardMetrics result, reloaded by
     * code. An upward metric with none of those gets an empty set written.
     */
    public void processUP(SceneTrigger sceneTrigger) {
        //将品牌信息自动向上游指标同步
        // 由当前指标找到所有上游指标
        List<SceneTrigger> sceneListByApp = sceneTriggerDao.getListByAppIgnoreStatus(sceneTrigger.getApplication());
        List<SceneTrigger> upwardMetrics = getUpwardMetrics(sceneTrigger, sceneListByApp);
        // 对每个上游进行更新
        for (SceneTrigger upwardMetric : upwardMetrics) {
            Set<ProductLine> UpdateProductLines = new HashSet<>();
            //找到当前上游指标所有下游
            List<SceneTrigger> updownMetrics = getDownwardMetrics(upwardMetric, sceneListByApp);

            if (!CollectionUtils.isEmpty(updownMetrics)) {
                List<String> collectCodes = updownMetrics.stream().map(SceneTrigger::getCode).collect(Collectors.toList());
                List<SceneTrigger> metricList = sceneTriggerDao.getMetricList(collectCodes);
                updownMetrics = metricList;
            }
            for (SceneTrigger updownMetric : updownMetrics) {
                Set<ProductLine> productLines = productLineUtil.extractProductLines(updownMetric.getMetric().getDataFlow());
                if (!CollectionUtils.isEmpty(productLines)) {
                    UpdateProductLines.addAll(productLines);
                }
            }
            sceneTriggerDao.updateMetricListProduct(upwardMetric.getCode(), UpdateProductLines);
        }

    }

    // 收集上游指标
    public List<SceneTrigger> getUpwardMetrics(SceneTrigger sceneTrigger, List<SceneTrigger> allList) {

        // Builds a code-to-quoteCodes map from the records that quote something, asks
        // MetricUtil.findReferences for the codes related to this code, and returns the matching
        // records from allList except the metric itself. An empty allList gives an empty list.
        List<SceneTrigger> upwardMetrics = new ArrayList<>();
        Map<String, Set<String>> map = new HashMap<>();
        String code = sceneTrigger.getCode();
        if (CollectionUtils.isEmpty(allList)) {
            return upwardMetrics;
        }
        for (SceneTrigger upwardMetric : allList) {
            MetricConfig metric = upwardMetric.getMetric();
            List<String> quoteCodes = metric.getQuoteCodes();
            if (!CollectionUtils.isEmpty(quoteCodes)) {
                map.put(upwardMetric.getCode(), new HashSet<>(quoteCodes));
            }
        }
        Set<String> references = MetricUtil.findReferences(map, code);

        for (SceneTrigger upwardMetric : allList) {
            String code1 = upwardMetric.getCode();
            if (references.contains(code1) && !code1.equals(code)) {
                upwardMetrics.add(upwardMetric);
            }
        }

        return upwardMetrics;

    }

    // 找到所有下游指标
    public List<SceneTrigger> getDownwardMetrics(SceneTrigger sceneTrigger, List<SceneTrigger> allList) {
        // Same map as getUpwardMetrics, but the related codes come from
        // MetricUtil.findDirectOrIndirectReferences. The metric itself is never returned.
        List<SceneTrigger> downwardMetrics = new ArrayList<>();
        Map<String, Set<String>> map = new HashMap<>();
        String code = sceneTrigger.getCode();
        if (CollectionUtils.isEmpty(allList)) {
            return downwardMetrics;
        }
        for (SceneTrigger upwardMetric : allList) {
            MetricConfig metric = upwardMetric.getMetric();
            List<String> quoteCodes = metric.getQuoteCodes();
            if (!CollectionUtils.isEmpty(quoteCodes)) {
                map.put(upwardMetric.getCode(), new HashSet<>(quoteCodes));
            }
        }
        Set<String> references = MetricUtil.findDirectOrIndirectReferences(map, code);

        for (SceneTrigger upwardMetric : allList) {
            String code1 = upwardMetric.getCode();
            if (references.contains(code1) && !code1.equals(code)) {
                downwardMetrics.add(upwardMetric);
            }
        }

        return downwardMetrics;

    }

    @Override
    @Async
    public void processCountSql() {
        // Matches metrics whose embedded data flow has a SQL node and data flows that have one
        // directly.
        Criteria metric = Criteria.where("metric.dataFlow.dataFlowConfig.nodes").elemMatch(Criteria.where("nodeType").is("SQL"));
        Criteria dataFlow = Criteria.where("dataFlowConfig.nodes").elemMatch(Criteria.where("nodeType").is("SQL"));
        // Runs through Spring's async support, so callers going through the proxy return at once.
        // Every SQL node in both kinds of record gets a count query that wraps its select, e.g.
        // "SELECT a FROM t" gives "SELECT COUNT(*) as count FROM (SELECT a FROM t) result". The
        // node ids are collected so the action metadata schemas are updated the same way.
        List<SceneTrigger> sceneTriggers = sceneTriggerDao.findList(new Query(metric));
        List<DataFlow> dataFlows = dataFlowDao.find(new Query(dataFlow));
        log.info("更新指标中的sql节点，共查询到相关指标" + sceneTriggers.size() + "条");
        log.info("更新数据流中的sql节点，共查询到相关数据流" + dataFlows.size() + "条");
        List<String> actionIds = new ArrayList<>();
        if(!CollectionUtils.isEmpty(sceneTriggers)){
            for(SceneTrigger sceneTrigger : sceneTriggers){
                MetricConfig sceneTriggerMetric = sceneTrigger.getMetric();
                if(sceneTriggerMetric!=null&&sceneTriggerMetric.getDataFlow()!=null&&sceneTriggerMetric.getDataFlow().getDataFlowConfig()!=null){
                    DataFlowConfig dataFlowConfig = sceneTriggerMetric.getDataFlow().getDataFlowConfig();
                    List<DataFlowNode> nodes = dataFlowConfig.getNodes();
                    if(!CollectionUtils.isEmpty(nodes)){
                        for(DataFlowNode node : nodes){
                            if("SQL".equals(node.getNodeType())){
                                NodeConfig nodeConfig = node.getNodeConfig();
                                DataSourceConfig dataSourceConfig = nodeConfig.getDataSourceConfig();
                                //去数据流metadata中拿querySchema
                                actionIds.add(node.getNodeId());
                                processSql(dataSourceConfig);
                            }
                        }
                    }

                }
                // Every matching metric is saved, whether or not a select query was present.
                sceneTriggerDao.save(sceneTrigger);
            }
        }
        if(!CollectionUtils.isEmpty(dataFlows)){
            for(DataFlow df : dataFlows){
                DataFlowConfig dataFlowConfig = df.getDataFlowConfig();
                List<DataFlowNode> nodes = dataFlowConfig.getNodes();
                if(!CollectionUtils.isEmpty(nodes)){
                    for(DataFlowNode node : nodes){
                        if("SQL".equals(node.getNodeType())){
                            NodeConfig nodeConfig = node.getNodeConfig();
                            DataSourceConfig dataSourceConfig = nodeConfig.getDataSourceConfig();
                            //去数据流metadata中拿querySchema
                            actionIds.add(node.getNodeId());
                            processSql(dataSourceConfig);
                        }
                    }
                }
                dataFlowDao.save(df);
            }
        }

        List<ActionMetaData> list = actionMetadataMongoDao.findList(actionIds);
        log.info("更新ActionMetaData节点，共查询到相关ActionMetaData" + list.size() + "条");
        if(!CollectionUtils.isEmpty(list)){
            for(ActionMetaData actionMetaData : list){
                String querySchema = actionMetaData.getQuerySchema();
                // querySchema is JSON text. A totalSql entry is added only when it has a
                // "selectSql" value, and the record is saved either way.
                JSONObject jsonObject = JSONObject.parseObject(querySchema);
                String selectSql = jsonObject.getString("selectSql");
                if(selectSql!=null){
                    jsonObject.put("totalSql", "SELECT COUNT(*) as count FROM (" + selectSql + ") result");
                }
                actionMetaData.setQuerySchema(jsonObject.toJSONString());
                actionMetadataMongoDao.save(actionMetaData);

            }

        }



    }

    /**
     * Leaves configs without a select query unchanged. Otherwise the count query wraps the select
     * as a subquery named "result".
     */
    public void processSql(DataSourceConfig dataSourceConfig) {
        if(dataSourceConfig!=null&&dataSourceConfig.getSelectSql()!=null){
            String selectSql = dataSourceConfig.getSelectSql();
            //包裹sql获得totalSql
            dataSourceConfig.setTotalSql("SELECT COUNT(*) as count FROM (" + selectSql + ") result");
        }
    }

    /**
     * Registers each numeric output field of a dataset as a "dataset_data" template config.
     * Without numeric fields the method returns before anything is removed. Otherwise this
     * dataset's old configs are removed first, and a field whose data_name already exists as a
     * config code in the application is skipped. E.g. when another dataset already registered
     * "amount", this dataset's "amount" is not inserted.
     */
    public void saveOrUpdateDatasetNumericFields(List<MetricOutputField> outputFields,String application,String datasetCode) {
        if (CollectionUtils.isEmpty(outputFields)) {
            return;
        }

        List<MetricOutputField> newFields = outputFields.stream()
                .filter(f -> "numeric".equals(f.getData_type()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(newFields)) {
            return;
        }

        sceneTemplateConfigDao.remove(new Query(Criteria.where("application").is(application).and("key").is("dataset_data").and("datasetCode").is(datasetCode)));

        List<SceneTemplateConfig> existingConfigs = sceneTemplateConfigDao.find("dataset_data", application);
        Set<String> existingCodes = existingConfigs.stream()
                .map(SceneTemplateConfig::getCode)
                .collect(Collectors.toSet());

        List<SceneTemplateConfig> toInsert = new ArrayList<>();
        for (MetricOutputField field : newFields) {
            if (!existingCodes.contains(field.getData_name())) {
                SceneTemplateConfig config = new SceneTemplateConfig();
                config.setKey("dataset_data");
                config.setCode(field.getData_name());
                config.setValue(field.getName());
                config.setSource("custom");
                config.setApplication(application);
                config.setDesc(field.getDesc());
                config.setDatasetCode(datasetCode);
                // The field's language map must exist, and its "name" translation is stored as the
                // config's "value" translation.
                Map<String, MultiLanguageDTO> nameLang = field.getLang();
                Map<String, MultiLanguageDTO> valueLang = new HashMap<>();
                valueLang.put("value", nameLang.get("name"));
                config.setLang(valueLang);
                toInsert.add(config);
            }
        }

        if (!CollectionUtils.isEmpty(toInsert)) {
            sceneTemplateConfigDao.insertBatch(toInsert);
        }
    }
}
