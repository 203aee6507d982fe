package com.drarenor.athena.agiledata.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.agiledata.constant.ViewTypeEnum;
import com.drarenor.athena.agiledata.dao.ActionMetaDataDao;
import com.drarenor.athena.agiledata.dao.BusinessTypeDao;
import com.drarenor.athena.agiledata.dao.BusinessVariablesDao;
import com.drarenor.athena.agiledata.dao.ClassificationDao;
import com.drarenor.athena.agiledata.dao.DataFlowDao;
import com.drarenor.athena.agiledata.dao.SceneTemplateConfigDao;
import com.drarenor.athena.agiledata.dao.SceneTriggerDao;
import com.drarenor.athena.agiledata.dao.SectionConfigDao;
import com.drarenor.athena.agiledata.dao.StandardParamsDao;
import com.drarenor.athena.agiledata.domain.businessVariables.BusinessVariables;
import com.drarenor.athena.agiledata.domain.classification.Classification;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.DataFlowNode;
import com.drarenor.athena.agiledata.domain.dataFlow.DataSourceConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.InputConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.MetricNodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.NodeConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OperationConfig;
import com.drarenor.athena.agiledata.domain.dataFlow.OutputConfig;
import com.drarenor.athena.agiledata.domain.instruction.InstructionSetExcelVo;
import com.drarenor.athena.agiledata.domain.metric.BusinessType;
import com.drarenor.athena.agiledata.domain.sceneTemplate.SceneTemplateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BaseFieldInfo;
import com.drarenor.athena.agiledata.domain.sceneTrigger.BasicConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.CalculateConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ColumnFieldInfoNew;
import com.drarenor.athena.agiledata.domain.sceneTrigger.DefaultConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.FieldSchema;
import com.drarenor.athena.agiledata.domain.sceneTrigger.FilterConditions;
import com.drarenor.athena.agiledata.domain.sceneTrigger.RecommendScene;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTemp;
import com.drarenor.athena.agiledata.domain.sceneTrigger.SceneTrigger;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ScreenConfig;
import com.drarenor.athena.agiledata.domain.sceneTrigger.ShowData;
import com.drarenor.athena.agiledata.domain.screen.SectionConfig;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParams;
import com.drarenor.athena.agiledata.domain.standardParams.StandardParamsExcelVo;
import com.drarenor.athena.agiledata.domain.target.ErrorExcelVo;
import com.drarenor.athena.agiledata.dto.DeletePermissionReqDto;
import com.drarenor.athena.agiledata.dto.Recommend;
import com.drarenor.athena.agiledata.dto.RecommendFieldDto;
import com.drarenor.athena.agiledata.dto.RecommendReq;
import com.drarenor.athena.agiledata.dto.SceneTrigger.DataFlowBriefing;
import com.drarenor.athena.agiledata.dto.SceneTrigger.ExportSceneAllDetail;
import com.drarenor.athena.agiledata.dto.SceneTrigger.QuerySceneAllInfoRequest;
import com.drarenor.athena.agiledata.dto.SceneTrigger.QuerySceneAllInfoResponse;
import com.drarenor.athena.agiledata.dto.SceneTrigger.SceneBriefing;
import com.drarenor.athena.agiledata.dto.dataFlow.FilterConditionDto;
import com.drarenor.athena.agiledata.dto.sectionConfig.SectionConfigBriefing;
import com.drarenor.athena.agiledata.enums.LockStatusEnum;
import com.drarenor.athena.agiledata.http.BmdServiceApiHelper;
import com.drarenor.athena.agiledata.http.IamApiHelper;
import com.drarenor.athena.agiledata.http.ScrumbiApiHelper;
import com.drarenor.athena.agiledata.service.AgileApplicationService;
import com.drarenor.athena.agiledata.service.ClassificationService;
import com.drarenor.athena.agiledata.synonym.dao.ErrorSynonymDao;
import com.drarenor.athena.agiledata.synonym.dao.SynonymDao;
import com.drarenor.athena.agiledata.synonym.domain.Synonym;
import com.drarenor.athena.agiledata.synonym.domain.SystemEntityType;
import com.drarenor.athena.agiledata.synonym.domain.po.CallableReturn;
import com.drarenor.athena.agiledata.synonym.domain.po.SynonymExcelVo;
import com.drarenor.athena.agiledata.synonym.excelConfig.ExcelListener;
import com.drarenor.athena.agiledata.synonym.service.EntityTypeService;
import com.drarenor.athena.agiledata.synonym.service.impl.ExcelUtil;
import com.drarenor.athena.agiledata.synonym.thread.SaveAndInsertThread;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.agiledata.utils.CodeUniqueCheck;
import com.drarenor.athena.agiledata.utils.TypeCastUtil;
import com.drarenor.athena.agiledata.utils.check.CheckUtil;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ActionFieldRelationMongoDao;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.AppBranchMapper;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DownloadUtils;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.github.benmanes.caffeine.cache.Cache;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Singleton Spring service. The only instance state it uses is the injected collaborators and
 * configuration values; the per-import maps are created inside each call and passed explicitly
 * between the helper methods.
 */
@Slf4j
@Service
public class AgileApplicationServiceImpl implements AgileApplicationService {
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Resource
    private DataFlowDao dataFlowDao;
    @Resource
    private SceneTriggerDao sceneTriggerDao;
    @Autowired
    private CodeUniqueCheck codeUniqueCheck;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private RedisService redisService;
    @Autowired
    private AppBranchMapper appBranchMapper;
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private ApplicationMapper applicationMapper;
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;
    /**
     * Local cache of application branches. cleanAppData clears it entirely with invalidateAll, so
     * entries for every application are dropped, not just the deleted one.
     */
    @Autowired
    private Cache appBranchCaffeineCache;
    @Resource
    private ClassificationService classificationService;
    @Resource
    private ClassificationDao classificationDao;
    @Autowired
    private TranslateService translateService;
    @Autowired
    private StandardParamsDao standardParamsDao;

    /**
     * Upper bound on the number of standard params one application may hold after an Excel upload.
     * uploadParamsData compares existing plus uploaded rows against it. Spring injects the
     * property after construction, which replaces the 1000 initializer.
     */
    @Value("${agile.params-limit}")
    private Integer paramsLimit = 1000;
    @Autowired
    private ErrorSynonymDao errorSynonymDao;
    @Autowired
    private SynonymDao synonymDao;
    @Resource
    private BusinessVariablesDao businessVariablesDao;
    @Resource
    private BusinessTypeDao businessTypeDao;
    @Autowired
    private SceneTemplateConfigDao sceneTemplateConfigDao;
    @Autowired
    private EntityTypeService entityTypeService;
    @Autowired
    private ActionFieldRelationMongoDao actionFieldRelationMongoDao;
    @Autowired
    private BmdServiceApiHelper bmdServiceApiHelper;
    @Autowired
    private DmcService dmcService;
    @Autowired
    private SectionConfigDao sectionConfigDao;
    @Autowired
    private ExcelUtil synonymUtil;
    /**
     * Endpoint handed to SaveAndInsertThread, which saves synonyms and pushes them through
     * restTemplate in the background.
     */
    @Value("${rest-url.scrumbi}")
    private String pushSynonymUrl;
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private ScrumbiApiHelper scrumbiApiHelper;
    /**
     * Injected from configuration; the methods in this class do not read it.
     */
    @Value("${rest-url.appToken}")
    private String appToken;
    /**
     * TTL passed to every redisService.hSet that records import progress, so a task's entry
     * disappears 3600 units after its last write. Once the entry is gone, queryImportProcess
     * reports progress 0 for it.
     */
    private static final long expireTime = 60*60L;
    /**
     * Marker value of a filter condition's or rule's type meaning that its right-hand value is a
     * business variable code. querySceneAllInfo compares against the same literal written inline.
     */
    private static final String BUSINESS_VARIABLE_TYPE = "commonvar";
    /**
     * Maps spreadsheet type labels to internal data types. checkParamsOnList consults only the
     * values, so an uploaded data_type passes only when it is exactly "string", "numeric", "date"
     * or "boolean".
     */
    private static final Map<String, String> dataTypeMap;
    /**
     * Node types whose input custom params, INPUT data name and output dataset fields dealDataFlow
     * collects as standard-param names.
     */
    private static final List<String> nodeTypeList;
    @Autowired
    private ActionMetaDataDao actionMetaDataDao;
    @Autowired
    private IamApiHelper iamApiHelper;
    static {
        // Fills both static lookups once, when the class loads; neither is modified afterwards.
        dataTypeMap = new HashMap<>();
        dataTypeMap.put("文本", "string");
        dataTypeMap.put("数值", "numeric");
        dataTypeMap.put("日期时间", "date");
        dataTypeMap.put("布尔", "boolean");
        nodeTypeList = new ArrayList<>();
        nodeTypeList.add("BMD_GENERAL");
        nodeTypeList.add("INPUT");
        nodeTypeList.add("BIZ_PARAM");
        nodeTypeList.add("FORMULAC");
        nodeTypeList.add("API");
        nodeTypeList.add("SQL");
    }

    /**
     * Stores import progress as the fraction importStepNo / totalStepNum, held in a JSON object
     * under the task id in the application's Redis hash. The import uses a scale of ten: 1 after
     * upload, 2 when the worker starts, 3 before dataCopy, rising per scene, 9 after flows, and 10
     * when done.
     */
    private void setProcess(String id,String application,BigDecimal importStepNo,BigDecimal totalStepNum){
        // Rounding mode 3 is ROUND_FLOOR at 2 decimals, so 9/10 stores 0.90 and 4.66/10 stores
        // 0.46. A zero totalStepNum would throw ArithmeticException, but every caller passes 10.
        BigDecimal progress = importStepNo.divide(totalStepNum,2,3);
        JSONObject value = new JSONObject();
        value.put("progress", progress);
        // Each call overwrites the previous value for this task and renews the TTL. The failure
        // paths write their own object, with progress -1 and a message, under the same key.
        redisService.hSet("AGILE_APP_IMPORT_"+application, id, value, expireTime);
    }

    /**
     * Copies one package's assets into newAppCode and fills flowIdMap, sceneCodeMap and
     * sectionCodeMap with old-to-new codes. The caller relies on these maps to undo the work on
     * failure. Order matters: model codes are remapped first, then simple assets are upserted,
     * then standalone flows are copied (filling nodeIdMap and flowIdMap), then sections, then all
     * triggers. The triggers' JSON is rewritten with the maps built so far. Action metadata and
     * relations come last, because they need the complete node and flow maps.
     */
    private void dataCopy(Map<String, Object> appData, Map<String, String> flowIdMap, Map<String, String> sceneCodeMap,
                          String newAppCode, String tenantId, String id,List<Synonym> existSynonyms,
                          UserPO currentUser, String token,String oldAppCode,Map<String, String> sectionCodeMap) {
        // The unchecked casts rely on appAssetsImport putting a non-null list under every key read
        // here. The addAll calls on sceneTriggers below depend on bigScreens and metrics being
        // present.
        List<Synonym> synonyms = (List<Synonym>) appData.get("synonyms");
        List<SceneTrigger> bigScreens = (List<SceneTrigger>) appData.get("bigScreens");
        List<SectionConfig> sectionConfigs = (List<SectionConfig>) appData.get("sections");
        List<SceneTrigger> metrics = (List<SceneTrigger>) appData.get("metrics");
        List<BusinessVariables> businessVariables = (List<BusinessVariables>) appData.get("businessVariables");
        List<BusinessType> businessTypes = (List<BusinessType>) appData.get("businessTypes");
        List<Classification> classifications = (List<Classification>) appData.get("classifications");
        List<StandardParams> standardParams = (List<StandardParams>) appData.get("standardParams");
        List<SceneTemplateConfig> targets = (List<SceneTemplateConfig>) appData.get("targets");
        List<SceneTrigger> sceneTriggers = (List<SceneTrigger>) appData.get("sceneTriggers");
        List<DataFlow> flowList = (List<DataFlow>) appData.get("dataFlowList");
        List<ActionMetaData> actionMetaDatas = (List<ActionMetaData>) appData.get("actionMetaDatas");
        List<ActionFieldRelation> actionFieldRelations = (List<ActionFieldRelation>) appData.get("actionFieldRelations");
        List<SceneBriefing> baseMetrics = (List<SceneBriefing>) appData.get("baseMetrics");
        // Accumulates old node id to new node id across every flow copied in this call, metric
        // flows included. It is applied to the action metadata and relation JSON at the end.
        Map<String,String> nodeIdMap = new HashMap<>();
        // Old metric code to its new code, plus codes of referenced metrics to the code of the
        // same-named metric in the target app. These entries are applied to the action metadata
        // JSON after the node and flow maps.
        Map<String, String> actionMetaDataReplaceMap = new HashMap<>();
        List<SceneTrigger> newTriggers = new ArrayList<>();
        // Audit name written to every copied record, formatted as nickname(name). For example,
        // nickname Ann and name ann01 give "Ann(ann01)".
        String userName = currentUser.getNickName() + "(" + currentUser.getName() + ")";
        Date date = new Date();
        // Standalone flows get their BMD model codes remapped before they are copied, so the
        // copies reference the models valid for this token.
        List<DataFlow> dataFlowList = modelIdChange(flowList, token);
        //修改指标引用的流程中的模型编码
        if (!CollectionUtils.isEmpty(metrics)) {
            // Indexes metrics by the code of their embedded flow, so each remapped flow can be put
            // back on its owner. A later metric sharing a flow code replaces the earlier entry.
            Map<String, SceneTrigger> map = new HashMap<>();
            for (SceneTrigger trigger : metrics) {
                map.put(trigger.getMetric().getDataFlow().getCode(), trigger);
            }
            List<DataFlow> metricFlows = new ArrayList<>();
            metrics.forEach(e -> metricFlows.add(e.getMetric().getDataFlow()));
            List<DataFlow> dataFlows = modelIdChange(metricFlows, token);
            // modelIdChange may return freshly parsed objects rather than the originals, so each
            // returned flow must be set back onto its metric or the remapped model codes would be
            // lost.
            for (DataFlow flow : dataFlows) {
                SceneTrigger metric = map.get(flow.getCode());
                metric.getMetric().setDataFlow(flow);
            }
        }
        // From here on, sceneTriggers holds scenes, big screens and metrics together, and one loop
        // below copies all three kinds. Metrics joined only after their flows were remapped.
        sceneTriggers.addAll(bigScreens);
        sceneTriggers.addAll(metrics);
        if (!CollectionUtils.isEmpty(synonyms)) {
            synonyms.forEach(synonym->{
                synonym.setObjectId(null);
                synonym.setAppCode(newAppCode);
                synonym.setTenantId(tenantId);
                synonym.setEditBy(userName);
                synonym.setEditDate(date);
                synonym.setCreateBy(userName);
                synonym.setCreateDate(date);
            });
            // Loaded only when there are synonyms to import, because batchUpdateOrCreate needs the
            // entity types only to validate and group them.
            List<SystemEntityType> entityTypes = entityTypeService.getAllSystemEntityType();
            if(CollectionUtils.isEmpty(existSynonyms)){
                existSynonyms = new ArrayList<>();
            }
            // existSynonyms is the target app's snapshot taken by appAssetsImport. When it is
            // empty, batchUpdateOrCreate saves everything directly; otherwise it merges in the
            // background.
            batchUpdateOrCreate(synonyms, tenantId, existSynonyms, entityTypes, newAppCode);
        }
        if (!CollectionUtils.isEmpty(standardParams)) {
            standardParams.forEach(param->{
                param.setObjectId(null);
                param.setApplication(newAppCode);
                param.setEditBy(userName);
                param.setEditDate(date);
                param.setCreateBy(userName);
                param.setCreateDate(date);
                // The objectId was cleared above, so what upsert matches on is decided inside
                // StandardParamsDao. Standard params receive no tenant id here, unlike the other
                // asset kinds.
                standardParamsDao.upsert(param);
            });
        }
        if(!CollectionUtils.isEmpty(classifications)){
            classifications.forEach(param->{
                param.setObjectId(null);
                param.setAppCode(newAppCode);
                param.setTenantId(tenantId);
                param.setEditBy(userName);
                param.setEditDate(date);
                param.setCreateBy(userName);
                param.setCreateDate(date);
                // Relation counts are zeroed here and recalculated by
                // classificationService.dealRelCount once all triggers have been inserted.
                param.setRelSceneCount(0);
                param.setRelMetricCount(0);
                classificationDao.upsert(param);
            });
        }
        if(!CollectionUtils.isEmpty(businessVariables)){
            businessVariables.forEach(param->{
                param.setId(null);
                param.setAppCode(newAppCode);
                // Rebrands codes that embed the source app code; with old APP1 and new APP2, code
                // "APP1_rate" becomes "APP2_rate". replaceAll treats oldAppCode as a regular
                // expression.
                param.setCode(param.getCode().replaceAll(oldAppCode,newAppCode));
                param.setTenantId(tenantId);
                param.setEditBy(userName);
                param.setEditDate(date);
                param.setCreateBy(userName);
                param.setCreateDate(date);
                businessVariablesDao.upsert(param);
            });
        }
        if(!CollectionUtils.isEmpty(businessTypes)){
            businessTypes.forEach(param->{
                param.setObjectId(null);
                param.setAppCode(newAppCode);
                param.setTenantId(tenantId);
                param.setEditBy(userName);
                param.setEditDate(date);
                param.setCreateBy(userName);
                param.setCreateDate(date);
                businessTypeDao.upsert(param);
            });
        }
        if(!CollectionUtils.isEmpty(targets)){
            targets.forEach(target->{
                target.setObjectId(null);
                target.setApplication(newAppCode);
                target.setEditBy(userName);
                target.setEditDate(date);
                target.setCreateBy(userName);
                target.setCreateDate(date);
                sceneTemplateConfigDao.upsert(target);
            });
        }
        // Flows are inserted under new codes before triggers are copied, because the trigger loop
        // rewrites old flow codes using flowIdMap. Cleanup on failure deletes exactly the new
        // codes recorded here.
        if (!CollectionUtils.isEmpty(dataFlowList)) {
            dataFlowList.forEach(flow->{
                String newFlowCode = copyDataFlows(flow, newAppCode, date, userName, tenantId, nodeIdMap,oldAppCode);
                flowIdMap.put(flow.getCode(),newFlowCode);
            });
            // Reports 0.90 once flows are done. The scene loop then writes values starting from 3
            // out of 10, so the stored progress can fall again until the end of the import sets
            // 1.00.
            setProcess(id,newAppCode,new BigDecimal(9),new BigDecimal(10));
        }
        if(CollUtil.isNotEmpty(sectionConfigs)){
            for(SectionConfig sec:sectionConfigs){
                // A JSON round trip deep-copies the section, so the original list entry stays
                // untouched while code, app and audit fields change.
                SectionConfig copy = JSONObject.parseObject(JSON.toJSONString(sec), SectionConfig.class);
                String oldCode = copy.getCode();
                // The generated SEC_ code is checked against sectionConfigDao and regenerated by
                // codeUniqueCheck if it is already taken.
                String newCode = CodeGenerateUtil.generateCode("SEC_");
                newCode = codeUniqueCheck.codeUniqueCheck("SEC_", newCode, sectionConfigDao);
                // The mapping is added before the replacement loop, so the section's own old code
                // and the codes of sections copied earlier are rewritten. Codes of sections later
                // in the list are not yet in the map at this point.
                sectionCodeMap.put(oldCode,newCode);
                copy.setObjectId(null);
                copy.setApplication(newAppCode);
                copy.setCreateBy(userName);
                copy.setEditBy(userName);
                copy.setCreateDate(new Date());
                copy.setEditDate(new Date());
                String secStr = JSON.toJSONString(copy);
                // Plain text replacement over the whole serialized section, so any occurrence of
                // an old code inside nested fields changes too. sectionCodeMap is later applied to
                // the trigger JSON as well.
                for(Map.Entry<String,String> entry:sectionCodeMap.entrySet()){
                    secStr = secStr.replaceAll(entry.getKey(),entry.getValue());
                }
                SectionConfig config2 = JSON.parseObject(secStr,SectionConfig.class);
                sectionConfigDao.insert(config2);
            }
        }
        // Classification codes are taken from the source triggers before copying. dealRelCount
        // then recalculates the counts for those codes in the new app.
        List<String> dealClassificationCods = new ArrayList<>();
        if (!CollectionUtils.isEmpty(sceneTriggers)) {
            dealClassificationCods = sceneTriggers.stream().map(x->{
                if(null!=x.getClassification()){
                    return x.getClassification().getCode();
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            BigDecimal bigDecimal = new BigDecimal(3);
            // The scene loop spreads 5 of the 10 progress steps evenly, floored to 2 decimals.
            // With 3 triggers, step is 1.66 and progress is stored as 0.46, 0.63 and 0.79 after
            // each one.
            BigDecimal step = new BigDecimal(5).divide(new BigDecimal(sceneTriggers.size()),2, BigDecimal.ROUND_FLOOR);
            for (SceneTrigger sceneTrigger : sceneTriggers) {
                // Deep copy, so the source trigger keeps its old code. The recommend-scene pass
                // and the sceneCodeMap key below depend on that.
                SceneTrigger copy = JSONObject.parseObject(JSON.toJSONString(sceneTrigger), SceneTrigger.class);
                // Big screens get new codes prefixed "BS"; scenes and metrics get "S", though
                // metrics may replace theirs below.
                String first = StringUtils.equals(ViewTypeEnum.BIG_SCREEN.getType(), sceneTrigger.getViewType()) ? "BS" : "S";
                // The generated code is checked against sceneTriggerDao, and codeUniqueCheck
                // regenerates it if the code is already in use.
                String newCode = codeUniqueCheck.codeUniqueCheck(first, CodeGenerateUtil.generateCode(first), sceneTriggerDao);

                if (StringUtils.equals(ViewTypeEnum.METRIC.getType(), copy.getViewType())) {
                    // Metric flows are embedded in the trigger rather than stored as flows, so
                    // they are copied without insert. Their old-to-new code still goes into
                    // flowIdMap for the string rewrite and for cleanup.
                    String oldFlowCode = copy.getMetric().getDataFlow().getCode();
                    DataFlow df = copyDataFlowsWithOutInsert(copy.getMetric().getDataFlow(), newAppCode, date, userName, nodeIdMap,oldAppCode);
                    flowIdMap.put(oldFlowCode,df.getCode());
                    copy.getMetric().setDataFlow(df);

                    List<DataFlowNode> nodes = df.getDataFlowConfig().getNodes();
                    // A metric whose copied flow has a node id containing "DATA_PULLING" takes
                    // that node id as its new code instead of the generated one. The flow is
                    // already copied, so the id is the new one from nodeIdMap.
                    DataFlowNode firstNode = nodes.stream().filter(x -> {
                        return x.getNodeId().contains("DATA_PULLING");
                    }).findFirst().orElse(null);
                    if (firstNode != null) {
                        newCode = firstNode.getNodeId();
                    }
                    // Keyed by the source metric's code, so action metadata that referred to the
                    // old metric code is rewritten to the new one.
                    actionMetaDataReplaceMap.put(sceneTrigger.getCode(), newCode);
                    //如果该指标有关联的指标，则需要将关联的指标的节点数据也修改
                    List<SceneBriefing> collect = baseMetrics.stream().filter(e -> e.getCode().equals(sceneTrigger.getCode())).collect(Collectors.toList());
                    // appAssetsImport keeps only metrics whose code appears in baseMetrics, so the
                    // filtered list holds at least this metric's briefing when get(0) reads it.
                    SceneBriefing sceneBriefing = collect.get(0);
                    //{"ETA230401144000297":"其他风控系列_test_铜钱数"}
                    Map<String, String> relateMetrics = sceneBriefing.getRelateMetrics();
                    // Only METRIC nodes reference other metrics; each one is remapped to the
                    // target app's metric of the same name and view type.
                    List<DataFlowNode> metric = nodes.stream().filter(e -> e.getNodeType().equals("METRIC")).collect(Collectors.toList());
                    List<String> newQuotes = new ArrayList<>();
                    if (!CollectionUtils.isEmpty(metric)) {
                        for (DataFlowNode node : metric) {
                            // No match found leaves the metric code unchanged, and that code is
                            // left out of the new quote list.
                            MetricNodeConfig metricConfig = node.getNodeConfig().getMetricConfig();
                            String metricCode = metricConfig.getMetricCode();
                            //根据code获取name
                            String name = relateMetrics.get(metricCode);
                            //根据name相同、appCode、viewType获取复制到当前应用的指标
                            List<SceneTrigger> sceneTriggers1 = sceneTriggerDao.find(new Query(Criteria.where("application").is(newAppCode).and("name").is(name).and("viewType").is(copy.getViewType())));
                            //将引用的指标编码替换为当前应用中同名指标的编码
                            if (!CollectionUtils.isEmpty(sceneTriggers1)) {
                                // The lookup above finds a referenced metric only if it already
                                // exists in the target app, or was inserted earlier in this loop.
                                // A referenced metric copied later in the same loop is not found
                                // yet.
                                String oldCode = metricConfig.getMetricCode();
                                SceneTrigger trigger = sceneTriggers1.get(0);
                                metricConfig.setMetricCode(trigger.getCode());
                                newQuotes.add(trigger.getCode());
                                actionMetaDataReplaceMap.put(oldCode, trigger.getCode());
                            }
                        }
                    }
                    // Replaces the quote list with just the codes resolved in the target app. With
                    // no METRIC nodes, the list becomes empty.
                    copy.getMetric().setQuoteCodes(newQuotes);
                }
                // copy still carries the old code at this point, so the map goes from old code to
                // new code. It serves both the recommend-scene fix-up and cleanup.
                sceneCodeMap.put(copy.getCode(), newCode);
                copy.setObjectId(null);
                copy.setCode(newCode);
                copy.setApplication(newAppCode);
                copy.setTenantId(tenantId);
                // Looks for an existing trigger in the target app with the same name and view
                // type. If one exists, the copy's name and its three language names get a
                // 5-character random suffix, so "Sales" becomes something like "Sales_k3f9q".
                List<SceneTrigger> sceneTriggers1 = sceneTriggerDao.selectByApplicationAndNameAndViewTypeAndCode(newCode,newAppCode, copy.getName(),copy.getViewType());
                if(!sceneTriggers1.isEmpty()){
                    String random = CodeGenerateUtil.createRandomCharData(5);
                    copy.setName(copy.getName() + "_" + random);
                    // Assumes the "name" entry of the lang map is a MultiLanguageDTO; the suffix
                    // is appended to each language.
                    MultiLanguageDTO multiLanguageDTO = (MultiLanguageDTO) copy.getLang().get("name");
                    multiLanguageDTO.setZh_CN(multiLanguageDTO.getZh_CN() + "_" + random);
                    multiLanguageDTO.setZh_TW(multiLanguageDTO.getZh_TW() + "_" + random);
                    multiLanguageDTO.setEn_US(multiLanguageDTO.getEn_US() + "_" + random);
                    copy.getLang().put("name", multiLanguageDTO);
                }
                // The trigger is serialized once and rewritten textually: old flow codes first,
                // then the source app code, then old section codes. This rebinds every nested
                // reference without walking the object tree.
                String sceneTriggerString = JSONObject.toJSONString(copy);
                // flowIdMap holds standalone flows and every metric flow copied so far, including
                // this metric's own.
                Set<Map.Entry<String, String>> entries = flowIdMap.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    sceneTriggerString = sceneTriggerString.replaceAll(entry.getKey(), entry.getValue());
                }
                if(StringUtils.isNotEmpty(oldAppCode)){
                    sceneTriggerString = sceneTriggerString.replaceAll(oldAppCode, newAppCode);
                }
                if(CollUtil.isNotEmpty(sectionCodeMap)){
                    for(Map.Entry<String,String> entry:sectionCodeMap.entrySet()){
                        sceneTriggerString = sceneTriggerString.replaceAll(entry.getKey(), entry.getValue());
                    }
                }
                // Parsing the rewritten JSON yields a new object, so everything set after this
                // line, including audit fields and lock status, is not subject to the
                // replacements.
                copy = JSONObject.parseObject(sceneTriggerString, SceneTrigger.class);
                List<ShowData> showData = copy.getShowData();
                if (CollUtil.isNotEmpty(showData)) {
                    for (ShowData data : showData) {
                        DefaultConfig defaultConfig = data.getDefaultConfig();
                        // Fills in missing calculation expressions from calcType and fields, so
                        // imported scenes carry an expression string even if the package had none.
                        generateExpression(defaultConfig);
                    }
                }
                copy.setEditBy(userName);
                copy.setEditDate(date);
                copy.setCreateBy(userName);
                copy.setCreateDate(date);
                // Copies always start unlocked, whatever lock state the source had.
                copy.setLockStatus(LockStatusEnum.UNLOCK.getCode());
                // Inserted immediately so that later metrics in this loop can find it by name when
                // resolving their references.
                sceneTriggerDao.insert(copy);
                // Collected for the second pass, which can only fix recommend-scene codes once
                // sceneCodeMap holds every copied trigger.
                newTriggers.add(copy);
                // Progress advances by step; the value passed is out of 10, as in setProcess.
                bigDecimal = bigDecimal.add(step);
                setProcess(id,newAppCode,bigDecimal,new BigDecimal(10));
            }

            //将addRecommend中的sceneCode也修改一下
            newTriggers.forEach(trigger -> {
                // Recommended scene codes are remapped only after the loop, because a scene may
                // recommend one copied later. Codes not in sceneCodeMap become null, because
                // Map.get returns null.
                List<RecommendScene> recommendScenes = trigger.getRecommendScene();
                if (!CollectionUtils.isEmpty(recommendScenes)) {
                    for (RecommendScene recommendScene : recommendScenes) {
                        recommendScene.setSceneCode(sceneCodeMap.get(recommendScene.getSceneCode()));
                    }
                }
                // Saves the already inserted trigger again with the remapped recommend-scene
                // codes.
                sceneTriggerDao.save(trigger);
            });
        }
        // Recomputes relation counts for the classifications used by the source triggers, which
        // were zeroed when upserted.
        classificationService.dealRelCount(newAppCode,dealClassificationCods);
        if (!CollectionUtils.isEmpty(actionMetaDatas)) {
            // The whole action list is serialized once, and node ids, flow codes and metric codes
            // are replaced in that order. The metric map comes last, so its entries apply to text
            // already rewritten by the other two.
            String actionStr = JSON.toJSONString(actionMetaDatas);
            for(Map.Entry<String,String> entry:nodeIdMap.entrySet()){
                actionStr = actionStr.replaceAll(entry.getKey(),entry.getValue());
            }
            for(Map.Entry<String,String> entry:flowIdMap.entrySet()){
                actionStr = actionStr.replaceAll(entry.getKey(),entry.getValue());
            }
            for (Map.Entry<String, String> entry : actionMetaDataReplaceMap.entrySet()) {
                actionStr = actionStr.replaceAll(entry.getKey(), entry.getValue());
            }
            // Holds only actions that belong to a node copied in this import; all others are
            // dropped.
            List<ActionMetaData> dataList = new ArrayList<>();
            JSONArray actionArr = JSONObject.parseArray(actionStr);
            for (int i = 0; i < actionArr.size(); i++) {
                ActionMetaData data = JSONObject.parseObject(JSON.toJSONString(actionArr.get(i)),ActionMetaData.class);
                // An action is kept only if its rewritten actionId is one of the new node ids;
                // that check needs nodeIdMap to be complete.
                if(nodeIdMap.values().contains(data.getActionId())){
                    // microTrans text embedding the source app code is rebranded; actions without
                    // it, or imports without a source app code, are left as is.
                    if(StringUtils.isNotEmpty(data.getMicroTrans()) && StringUtils.isNotEmpty(oldAppCode)){
                        data.setMicroTrans(data.getMicroTrans().replaceAll(oldAppCode,newAppCode));
                    }
                    data.setObjectId(null);
                    data.setApplication(newAppCode);
                    data.setEditBy(userName);
                    data.setEditDate(date);
                    data.setCreateBy(userName);
                    data.setCreateDate(date);
                    dataList.add(data);
                }
            }
            // Inserted through the multi-version decorator; cleanAppAssetsData removes them by
            // dataFlowCode and application.
            mongoMultiVersionsRepositoryDecorator.insertAll(dataList);
        }
        if(!CollectionUtils.isEmpty(actionFieldRelations)){
            // Relations get the same node and flow rewrites as actions but not the metric map.
            // Every relation is kept, with no actionId filter.
            String relationStr = JSON.toJSONString(actionFieldRelations);
            for(Map.Entry<String,String> entry:nodeIdMap.entrySet()){
                relationStr = relationStr.replaceAll(entry.getKey(),entry.getValue());
            }
            for(Map.Entry<String,String> entry:flowIdMap.entrySet()){
                relationStr = relationStr.replaceAll(entry.getKey(),entry.getValue());
            }
            List<ActionFieldRelation> relationList = new ArrayList<>();
            JSONArray relationArr = JSONObject.parseArray(relationStr);
            for (int i=0;i<relationArr.size();i++){
                ActionFieldRelation relation = JSONObject.parseObject(JSON.toJSONString(relationArr.get(i)),ActionFieldRelation.class);
                relation.setObjectId(null);
                relation.setApplication(newAppCode);
                relation.setEditBy(userName);
                relation.setEditDate(date);
                relation.setCreateBy(userName);
                relation.setCreateDate(date);
                relationList.add(relation);
            }
            mongoMultiVersionsRepositoryDecorator.insertAll(relationList);
        }
    }


    /**
     * @param  sourceList
     * @param  tenantId
     * @return void
     * @description 批量新增或更新同义词
     */
    private void batchUpdateOrCreate(List<Synonym> sourceList, String tenantId,List<Synonym> list,List<SystemEntityType> entityTypes,String appCode){
        // With no existing synonyms in the app, each one gets an id from ExcelUtil.getId and the
        // whole list is saved synchronously. There is then nothing to merge with.
        if(CollectionUtils.isEmpty(list)){
            for (Synonym synonym:sourceList){
                synonym.setObjectId(ExcelUtil.getId(synonym));
            }
            synonymDao.saveAll(sourceList);
            return ;
        }
        // Existing synonyms are indexed by synonymUtil.getMap, so groupSynonym can tell, for each
        // incoming one, whether to update or insert.
        Map<String, Synonym> oldMap = synonymUtil.getMap(list);
        // groupSynonym validates against the system entity types and splits the list. The split is
        // read back under map key "1" for inserts and key "2" for updates.
        CallableReturn callableReturn = synonymUtil.groupSynonym(sourceList, oldMap, tenantId, entityTypes, appCode);
        ErrorExcelVo<SynonymExcelVo> errorSynonym = callableReturn.getErrorSynonym();
        // A null error object means every synonym passed validation; otherwise the whole import is
        // aborted below.
        if(errorSynonym == null){
            Map<String, List<Synonym>> map = callableReturn.getMap();
            if (map == null){
                return;
            }
            List<Synonym> updateList = map.get("2");
            List<Synonym> insertList = map.get("1");
            // The save and push run on a new thread, so this method returns before synonyms are
            // stored. Cleanup after a later failure restores the snapshot regardless of how far
            // that thread got.
            SaveAndInsertThread saveAndInsertThread =
                    new SaveAndInsertThread(synonymDao, restTemplate, updateList, insertList, pushSynonymUrl);
            new Thread(saveAndInsertThread).start();
        }else {
            throw new BusinessException("存在未通过校验的同义词数据！");
        }

    }

    /**
     * @param  defaultConfig
     * @return void
     * @description 组装calculation中的expression
     */
    private void generateExpression(DefaultConfig defaultConfig) {
        // Builds calculation expressions only where none is set and calcType is present; configs
        // that already have an expression keep it. For example, Add with fieldA "qty" and fieldB
        // "price" gives "$(qty) + $(price)".
        if (Objects.nonNull(defaultConfig)) {
            List<CalculateConfig> calculation = defaultConfig.getCalculation();
            if (!CollectionUtils.isEmpty(calculation)) {
                for (CalculateConfig config:calculation) {
                    // `!isNotEmpty` means the expression is null or empty; that, together with a
                    // non-empty calcType, selects the config for generation.
                    if(!StringUtils.isNotEmpty(config.getExpression())&&StringUtils.isNotEmpty(config.getCalcType())){
                        switch (config.getCalcType()){
                            case "Add":
                                config.setExpression("$("+ config.getFieldA()+") + $(" + config.getFieldB()+")" );
                                break;
                            case "Minus":
                                config.setExpression("$("+ config.getFieldA()+") - $(" + config.getFieldB()+")" );
                                break;
                            case "Multiply":
                                config.setExpression("$("+ config.getFieldA()+") * $(" + config.getFieldB()+")" );
                                break;
                            case "Divide":
                                config.setExpression("$("+ config.getFieldA()+") / $(" + config.getFieldB()+")" );
                                break;
                            case "Abs":
                                // Abs wraps a single field in bars: fieldA "delta" gives
                                // "|$(delta)|".
                                config.setExpression("|$("+ config.getFieldA()+")|" );
                                break;
                            case "FormatDate":
                                // FormatDate passes formatA unwrapped: fieldA "d" and formatA
                                // "yyyy-MM-dd" give "FormatDate($(d),yyyy-MM-dd)".
                                config.setExpression("FormatDate($("+ config.getFieldA()+")," + config.getFormatA()+")" );
                                break;
                            case "Precision":
                                // Precision wraps formatA, not fieldA, in $(), followed by
                                // precisionType and precision as bare arguments.
                                config.setExpression("Precision($(" + config.getFormatA() +")," + config.getPrecisionType()+","+ config.getPrecision()+")" );
                                break;
                            case "DateDiffInDays":
                                // fieldB appears twice, once as a field reference and once as the
                                // bare fourth argument. So fieldA "a", fieldB "b" and formatA "f"
                                // give "DateDiffInDays($(a),$(b),f,b)".
                                config.setExpression("DateDiffInDays($"+"(" + config.getFieldA() +")," + "$"+"(" + config.getFieldB()+ ")," + config.getFormatA()+","+config.getFieldB()+")" );
                                break;
                            case "DateDiffWithNowInDays":
                                // Same shape as DateDiffInDays, with only the function name
                                // changed.
                                config.setExpression("DateDiffWithNowInDays($"+"(" + config.getFieldA() +")," + "$"+"(" + config.getFieldB()+ ")," + config.getFormatA()+","+config.getFieldB()+")" );
                                break;
                            default:
                                // Any other calcType aborts the surrounding import, since dataCopy
                                // calls this while copying triggers.
                                throw new BusinessException("计算类型不正确");
                        }
                    }
                }
            }
        }
    }

    /**
     * @param  dataFlowList
     * @param  token
     * @return List<DataFlow>
     * @description 调用接口获取新的模型编码，替换流程中的modelCode值
     */
    @Override
    public  List<DataFlow> modelIdChange(List<DataFlow> dataFlowList,String token){
        // Null or empty input is returned as is, with no remote call.
        if (CollectionUtils.isEmpty(dataFlowList)) {
            return dataFlowList;
        }
        // Gathers the modelCode of every BMD_GENERAL node across all flows; flows without such
        // nodes are skipped.
        List<String> modelIds = new ArrayList<>();
        for(DataFlow flow:dataFlowList){
            DataFlowConfig dataFlowConfig = flow.getDataFlowConfig();
            List<DataFlowNode> bmdNodes = dataFlowConfig.getNodes().stream().filter(e -> StringUtils.equals(e.getNodeType(), "BMD_GENERAL")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(bmdNodes)){
                continue;
            }
            for(DataFlowNode bmdNode:bmdNodes){
                modelIds.add(bmdNode.getNodeConfig().getDataSourceConfig().getModelCode());
            }
        }
        if(CollectionUtils.isEmpty(modelIds)){
            return dataFlowList;
        }
        // Duplicates are removed, so each model code is sent to the BMD service once per call.
        List<String> ids = modelIds.stream().distinct().collect(Collectors.toList());
        // The BMD helper returns a JSON object of old model code to new model code for the given
        // token. It is converted to a plain map below.
        JSONObject jsonObject = bmdServiceApiHelper.changeModelIds(ids,token);
        Map<String,String> result = JSONObject.parseObject(JSON.toJSONString(jsonObject),Map.class);
        // No mapping means the input list is returned unchanged, still the same objects.
        if(CollectionUtils.isEmpty(result)){
            return dataFlowList;
        }
        // All flows are serialized into one string, so a single pass of replacements covers every
        // node of every flow.
        String flowStr = JSON.toJSONString(dataFlowList);
        Set<Map.Entry<String, String>> entries = result.entrySet();
        for(Map.Entry<String, String> entry: entries){
            // Pairs where the code stays the same are skipped, because replacing them would change
            // nothing.
            if(StringUtils.equals(entry.getKey(), entry.getValue())){
                continue;
            }
            // String.replace is literal substring replacement, unlike the regex replaceAll used
            // elsewhere. It changes every occurrence of the old code anywhere in the flow JSON.
            flowStr = flowStr.replace(entry.getKey(), entry.getValue());
        }
        // Returns newly parsed DataFlow objects, so callers must use the returned list rather than
        // the ones they passed in.
        return JSON.parseArray(flowStr).toJavaList(DataFlow.class);
    }
    /**
     * Revokes IAM permissions for the application's metrics and scenes whose status is 0 or 1,
     * within the tenant. Each trigger's view type is sent as module id and its code as action id.
     * Two requests go out: one with each permission marked self, one without the flag. Returns
     * true when there is nothing to delete or both calls succeed; any failure is logged and
     * rethrown as BusinessException.
     */
    @Override
    public Boolean iamBatchDeletePermissions(String serviceId, String tenantId, String applicationId) {
        // 1. 构建 mongoTemplate Query：查询该租户+应用下 status 为 0/1 的 metric 和 scene
        Query query = new Query();
        // 基础条件：租户ID + 应用ID
        Criteria baseCriteria = Criteria.where("tenantId").is(tenantId).and("application").is(applicationId);
        // metric 条件（viewType=metric + metric.status=0/1）
        Criteria metricCriteria = Criteria.where("viewType").is("metric")
                .and("metric.status")
                .in(0, 1);
        // scene 条件（viewType=scene + basicInfo.status=0/1）
        Criteria sceneCriteria = Criteria.where("viewType").is("scene")
                .and("basicInfo.status")
                .in(0, 1);
        // 组合条件
        query.addCriteria(baseCriteria.andOperator(
                 new Criteria().orOperator(metricCriteria, sceneCriteria)
        ));
        //2. 查询并封装为 DeletePermissionReqDto 入参
        List<SceneTrigger> sceneTriggers = sceneTriggerDao.findList(query);
        // With no matching triggers, IAM is not called at all.
        if (CollectionUtils.isEmpty(sceneTriggers)) {
            log.info("无匹配权限可删除，tenantId={}, sysId={}", tenantId, applicationId);
            return true;
        }
        try {
            // 封装自己的权限
            DeletePermissionReqDto selfTrueDto = buildDeletePermissionReq(tenantId, applicationId, sceneTriggers, true);
            iamApiHelper.iamBatchDeletePermissions(serviceId, tenantId, selfTrueDto);
            // 封装非自己的权限
            DeletePermissionReqDto selfFalseDto = buildDeletePermissionReq(tenantId, applicationId, sceneTriggers, false);
            iamApiHelper.iamBatchDeletePermissions(serviceId, tenantId, selfFalseDto);
            return true;
        } catch (Exception e) {
            log.error("调用 IAM 权限删除接口失败，tenantId={}, sysId={}, error={}", tenantId, applicationId, e.getMessage(), e);
            // Failures from either IAM call surface as BusinessException, with the original
            // message appended.
            throw new BusinessException("权限删除失败：" + e.getMessage());
        }
    }

    /**
     * 组装IAM权限删除请求，includeSelf为true时每条权限标记self
     */
    private DeletePermissionReqDto buildDeletePermissionReq(String tenantId, String applicationId, List<SceneTrigger> triggers, boolean includeSelf) {
        // Builds one permission entry per trigger from viewType and code, tagged with the tenant.
        // With includeSelf false, self is not set, so the DTO's default applies.
        DeletePermissionReqDto dto = new DeletePermissionReqDto();
        dto.setSysId(applicationId);
        dto.setTenantId(tenantId);
        // Preserves trigger order; duplicates in the input produce duplicate permission entries.
        List<DeletePermissionReqDto.PermissionInfo> permissionList = triggers.stream().map(trigger -> {
            DeletePermissionReqDto.PermissionInfo info = new DeletePermissionReqDto.PermissionInfo();
            info.setModuleId(trigger.getViewType());
            info.setActionId(trigger.getCode());
            info.setTenantId(tenantId);
            if (includeSelf) {
                info.setSelf(true);
            }
            return info;
        }).collect(Collectors.toList());
        dto.setActions(permissionList);
        return dto;
    }

    /**
     * 清理应用数据
     */
    private void cleanAppData(String newAppCode,String iamToken){
        //删除应用数据
        //全景功能流程
        sceneTriggerDao.deleteAppData(newAppCode);
        //数据流程
        dataFlowDao.deleteAppData(newAppCode);
        //动作元数据及字段关系
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("application").is(newAppCode)), ActionMetaData.class);
        // Removes all data of an application: its Mongo agile assets, every registered
        // collection's documents keyed to the app, its IAM data, its MySQL application and branch
        // rows, and the branch cache. This line drops the field relations, matched only by
        // application, across versions.
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("application").is(newAppCode)), ActionFieldRelation.class);
        //业务对象模板
        sceneTemplateConfigDao.remove(new Query(Criteria.where("application").is(newAppCode)));
        //标准参数
        standardParamsDao.remove(new Query(Criteria.where("application").is(newAppCode)));
        //同义词
        synonymDao.remove(new Query(Criteria.where("appCode").is(newAppCode)));
        // Branches are read before the MySQL branch rows are deleted below, because
        // removeByCollection needs them to locate the versioned documents.
        List<AppBranchPO> appBranchPOList = appBranchMapper.selectList(new QueryWrapper<AppBranchPO>().eq("application", newAppCode));
        // Each CollectionPKPO row with abandon 0 names a collection and the field holding the
        // application code. For each one, documents whose field equals the app code are removed.
        List<CollectionPKPO> collectionPKPOS = collectionPKMapper.selectList(new QueryWrapper<CollectionPKPO>().eq("abandon",0));
        if(!CollectionUtils.isEmpty(collectionPKPOS)){
            collectionPKPOS.forEach(collectionPKPO -> {
                Query query = new Query(Criteria.where(collectionPKPO.getApplicationKey()).is(newAppCode));
                mongoMultiVersionsRepositoryDecorator.removeByCollection(appBranchPOList,collectionPKPO.getCollection(), query);
            });
        }
        //删除应用关联的iam数据
        iamServiceApiHelper.deleteAppRelaIamInfo(newAppCode,iamToken);
        //删除mysql应用以及分支数据
        applicationMapper.delete((Wrapper) new QueryWrapper().eq("code",newAppCode));
        appBranchMapper.delete(new QueryWrapper<AppBranchPO>().eq("application",newAppCode));
        //清除本地缓存
        appBranchCaffeineCache.invalidateAll();
    }
    @Override
    public Object queryImportProcess(String taskId,String application){
        // Reads the value setProcess or a failure path stored for this task; it is null if the
        // task is unknown or its entry expired.
        Object process = redisService.hGet("AGILE_APP_IMPORT_"+application, taskId);
        JSONObject value = new JSONObject();
        // A missing entry is reported as progress 0 rather than as an error.
        if(process == null){
            process = BigDecimal.ZERO;
            value.put("progress", process);
        } else if (process instanceof JSONObject) {
            // setProcess and the failure paths store JSON objects: a progress fraction, or -1 with
            // a message.
            value = (JSONObject)process;
        }else {
            // Any other stored value is treated as the bare progress.
            value.put("progress", process);
        }
        // The caller always gets application and taskId echoed back alongside the progress.
        value.put("application", application);
        value.put("taskId", taskId);
        return value;
    }

    @Override
    public List<String> getModelListByAppCode(String application) {
        // Standalone flows and metric/dataset triggers are both loaded, because metrics embed
        // their own flow and may use models too.
        List<DataFlow> dataFlows = dataFlowDao.queryAppData(application);
        List<SceneTrigger> metrics = sceneTriggerDao.findList(new Query(Criteria.where("application").is(application).and("viewType").in("metric", "dataset")));
        // A set, so a model used by several flows is listed once; the order of the returned list
        // is unspecified.
        Set<String> modelList = new HashSet<>();
        // Returns an empty list early when the app has neither flows nor metrics.
        if (CollectionUtils.isEmpty(dataFlows) && CollectionUtils.isEmpty(metrics)) {
            return new ArrayList<>();
        }
        List<DataFlow> metricFlows = new ArrayList<>();
        if (!CollectionUtils.isEmpty(metrics)) {
            for (SceneTrigger trigger : metrics) {
                // Triggers whose metric status is 2 are left out, so their flows do not contribute
                // model codes.
                if (trigger.getMetric().getStatus() == 2) {
                    continue;
                }
                metricFlows.add(trigger.getMetric().getDataFlow());
            }
        }
        //组装所有数据
        if (!CollectionUtils.isEmpty(dataFlows)) {
            // Standalone flows are appended to the metric flows, so one loop scans both.
            metricFlows.addAll(dataFlows);
        }
        //收集所有流程以及全景所使用的modelCode
        for (DataFlow dataFlow : metricFlows) {
            DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
            // Flows without config, nodes, node config or data source config are skipped, not
            // treated as errors.
            if(dataFlowConfig == null){
                continue;
            }
            List<DataFlowNode> nodes = dataFlowConfig.getNodes();
            if(CollectionUtils.isEmpty(nodes)){
                continue;
            }
            for (DataFlowNode node : nodes) {
                String nodeType = node.getNodeType();
                // Only BMD_GENERAL nodes carry a model code; other node types are ignored.
                if ("BMD_GENERAL".equals(nodeType)) {
                    NodeConfig nodeConfig = node.getNodeConfig();
                    if(nodeConfig == null){
                        continue;
                    }
                    DataSourceConfig dataSourceConfig = nodeConfig.getDataSourceConfig();
                    if(dataSourceConfig == null){
                        continue;
                    }
                    String modelCode = dataSourceConfig.getModelCode();
                    modelList.add(modelCode);
                }
            }
        }
        return new ArrayList<>(modelList);
    }

    /**
     * Streams an empty workbook laid out by the chosen VO class as "导入模板.xlsx". Only
     * "standardParams" and "intention" are accepted; any other target throws.
     */
    @Override
    public void downloadTemplate(HttpServletResponse response, String target) {
        switch (target){
            case "standardParams":
                List<StandardParamsExcelVo> excelVos = new ArrayList<>();
                // With an empty list, the workbook holds no data rows.
                ExcelUtil.downloadExcel(excelVos, response,"导入模板.xlsx",StandardParamsExcelVo.class);
                break;
            case "intention":
                List<InstructionSetExcelVo>  intentionVos = new ArrayList<>();
                ExcelUtil.downloadExcel(intentionVos, response,"导入模板.xlsx",InstructionSetExcelVo.class);
                break;
            default:
                throw new BusinessException("target类型错误");
        }
    }

    /**
     * Entry point for spreadsheet uploads; response and request are not used here.
     */
    @Override
    public Object uploadData(MultipartFile file, HttpServletResponse response, HttpServletRequest request,String appCode,String target) {
        JSONObject jsonObject = new JSONObject();
        long size = file.getSize();
        // Empty uploads get code 1 with a message instead of an exception.
        if(size == 0){
            jsonObject.put("code", 1);
            jsonObject.put("msg", "文件大小为空");
            return jsonObject;
        }
        // Only "standardParams" is handled. Its result is null on success, or a JSON object with
        // code 1 and the error file id when validation fails.
        switch (target){
            case "standardParams":
                jsonObject = uploadParamsData(file,appCode);
                return jsonObject;
            default:
                throw new BusinessException("target类型不正确");
        }
    }

    /**
     * @param  file
     * @param  appCode
     * @return JSONObject
     * @description 上传标准参数
     */
    private JSONObject uploadParamsData(MultipartFile file,String appCode){
        // Validates the first sheet against the app's existing standard params and inserts it.
        // Returns null on success or on an empty sheet, and a JSON error object when any row
        // fails.
        try {
            // Existing params feed both the size limit check and the duplicate checks in
            // checkParamsOnList.
            List<StandardParams> params = standardParamsDao.find(new Query(Criteria.where("application").is(appCode)));
            if(CollectionUtils.isEmpty(params)){
                params = new ArrayList<>();
            }
            // The listener collects every row parsed from the sheet; its list is read after doRead
            // returns.
            ExcelListener<StandardParamsExcelVo> listener = new ExcelListener<>();
            // 这里默认读取第一个sheet;
            EasyExcel.read(file.getInputStream(), StandardParamsExcelVo.class, listener).sheet().doRead();
            List<StandardParamsExcelVo> list = listener.getList();
            // An empty sheet is a no-op and returns null, the same value as success.
            if(CollectionUtils.isEmpty(list)){
                return null;
            }
            // Counts existing plus uploaded rows: with a limit of 1000, 990 existing plus 20 rows
            // gives 1010 and the upload is rejected. Nothing is inserted in that case.
            if((params.size()+list.size())>paramsLimit){
                throw new BusinessException("标准参数超过最大限制:"+paramsLimit);
            }
            // Runs validation, translation and insertion; a non-null result carries the error file
            // id.
            JSONObject result = mapStandardParams(list,params,appCode);
            // Returns result as is; null and non-null both pass through.
            if(!Objects.nonNull(result)){
                return null;
            }
            return result;
        } catch (IOException e) {
            // IO failures reading the upload are wrapped in BusinessException.
            throw new BusinessException(e);
        }
    }
    /**
     * Streams back the rows that failed validation. For most targets it rebuilds them from the
     * ErrorExcelVo stored under fileName; for "intention" it downloads the file named fileName
     * from DMC.
     */
    @Override
    public void downErrorData(HttpServletResponse response, String fileName,String target) throws IOException {
        // fileName is the id returned by an upload that failed validation, so it cannot be blank.
        if(StringUtils.isEmpty(fileName)){
            throw new BusinessException("错误文件标识为空");
        }
        List list = new ArrayList<>();
        // The error record is fetched for every target except "intention", including unknown ones,
        // before the switch rejects them.
        if(!"intention".equals(target)){
            // Looks up the record mapStandardParams stored under its UUID id.
            ErrorExcelVo one = errorSynonymDao.getOne(fileName);
            list = one.getExcelVos();
        }
        switch (target) {
            case "standardParams":
                List<StandardParamsExcelVo> excelVos = new ArrayList<>();
                for (Object map : list) {
                    // Stored rows come back as generic objects, so each one is converted to the VO
                    // through a JSON round trip.
                    StandardParamsExcelVo vo = JSONObject.parseObject(JSON.toJSONString(map), StandardParamsExcelVo.class);
                    excelVos.add(vo);
                }
                ExcelUtil.downloadExcel(excelVos, response, "错误文件模板.xlsx", StandardParamsExcelVo.class);
                break;
            case "intention":
                // intention error files live in DMC and are sent back as fileName + ".xls".
                InputStream inputStream = dmcService.download(fileName);
                DownloadUtils.download(response, inputStream, fileName + ".xls");
                break;
            default:
                throw new BusinessException("target类型不正确");
        }
    }

    /**
     * Pushes the given standards to every application whose appType is 6, inserting one document
     * per standard per app. Three such apps and four standards give 12 inserts. Each call inserts
     * new documents rather than updating existing ones.
     */
    @Override
    public void addStandards(JSONObject req){
        JSONArray standards = req.getJSONArray("standards");
        // Applications are read from the primary Mongo repository, not the versioned one.
        List<Application> apps = mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("appType").is(6)), Application.class);
        List<String> appCodes = apps.stream().map(Application::getCode).collect(Collectors.toList());
        for (String code:appCodes){
            // Each element of "standards" must be a JSON object carrying data_name, name,
            // data_type and lang.
            for(int i=0;i<standards.size();i++){
                StandardParams standardParams = new StandardParams();
                JSONObject param = (JSONObject) standards.get(i);
                standardParams.setApplication(code);
                standardParams.setData_name(param.getString("data_name"));
                standardParams.setName(param.getString("name"));
                standardParams.setData_type(param.getString("data_type"));
                // lang is copied through a JSON round trip into a plain Map.
                standardParams.setLang(JSONObject.parseObject(JSON.toJSONString(param.getJSONObject("lang")),Map.class));
                standardParamsDao.insertOne(standardParams);
            }
            log.info("标准参数添加成功appCode:{}",code);
        }
    }

    /**
     * Builds the export preview of one app's selected scenes, big screens and metrics, together
     * with everything they depend on. Dependency codes are gathered into sets while walking the
     * triggers, and each kind is then resolved with a single batch query. Returns null when all
     * three id lists are empty.
     */
    @Override
    public QuerySceneAllInfoResponse querySceneAllInfo(QuerySceneAllInfoRequest querySceneAllInfoRequest) {
        // 基础数据
        List<String> sceneIds = querySceneAllInfoRequest.getSceneIds();
        List<String> bigScreenIds = querySceneAllInfoRequest.getBigScreenIds();
        List<String> metricIds = querySceneAllInfoRequest.getMetricIds();
        // 需要进行判空
        if (CollectionUtils.isEmpty(sceneIds) && CollectionUtils.isEmpty(bigScreenIds) && CollectionUtils.isEmpty(metricIds)) {
            // Null is returned, not an empty response, when nothing was selected.
            return null;
        }
        // Response fields stay unset for kinds that have nothing to report.
        QuerySceneAllInfoResponse querySceneAllInfoResponse = new QuerySceneAllInfoResponse();
        List<DataFlowBriefing> dataFlowBriefings = new ArrayList<>();
        //组装数据
        List<BusinessVariables> businessVariables = new ArrayList<>();
        // The scene branch assigns sceneTemplateConfigs and synonyms outright and the metric
        // branch appends to them. Scenes must therefore be processed first, or the metric results
        // would be overwritten.
        List<BusinessType> businessTypes = new ArrayList<>();
        List<Classification> classifications = new ArrayList<>();
        List<SceneTemplateConfig> sceneTemplateConfigs = new ArrayList<>();
        List<Synonym> synonyms = new ArrayList<>();

        // Sets deduplicate codes collected from scenes, big screens, metrics and flows before the
        // batch lookups.
        Set<String> dataFlowCodes = new HashSet<>();
        Set<String> businessVariableCodes = new HashSet<>();
        Set<String> businessTypeCodes = new HashSet<>();
        Set<String> classificationCodes = new HashSet<>();
        // Collects data names of standard params used by flows; it is filled by dealDataFlow.
        Set<String> paramsStr = new HashSet<>();

        // Every lookup below is scoped to this app code.
        String appCode = querySceneAllInfoRequest.getAppCode();
        //场景数据
        if (CollUtil.isNotEmpty(sceneIds)) {
            // Full scene documents are loaded so that their show data, filters and templates can
            // be inspected.
            List<SceneTrigger> sceneTriggers = sceneTriggerDao.getList(sceneIds);
            if (!CollectionUtils.isEmpty(sceneTriggers)) {
                List<SceneBriefing> sceneBriefings = new ArrayList<>();
                Set<String> targetCodes = new HashSet<>();
                Set<String> synonymStrs = new HashSet<>();
                // Scenes without show data are skipped entirely, so they get no briefing and
                // contribute no dependencies.
                for (SceneTrigger sceneTrigger : sceneTriggers) {
                    // The briefing is the lightweight summary shown in the preview and also
                    // written into the export as baseTriggers.
                    SceneBriefing sceneBriefing = TypeCastUtil.getSceneBriefing(sceneTrigger);
                    List<ShowData> showDatas = sceneTrigger.getShowData();
                    SceneTemp sceneTemp = sceneTrigger.getSceneTemp();
                    // Once this continue is taken, sceneTemp and classification of such a scene
                    // are not collected either.
                    if (CollectionUtils.isEmpty(showDatas)) {
                        continue;
                    }
                    //获取其中的流程
                    for (ShowData showData : showDatas) {
                        // Each show data section names the flow it reads from; those codes drive
                        // the flow lookup later.
                        BasicConfig basicConfig = showData.getBasicConfig();
                        if (basicConfig != null) {
                            // The related flow name is overwritten for each show data, so the
                            // briefing keeps the last one's name.
                            dataFlowCodes.add(basicConfig.getDataFlowCode());
                            sceneBriefing.setRelatedDataFlowName(basicConfig.getDataFlowName());
                            // Multi-dimension configs contribute every dimension name as a synonym
                            // key; single ones contribute their one dimension.
                            if (basicConfig.isMultiFlag()) {
                                List<BaseFieldInfo> dimensions = basicConfig.getDimensions();
                                if (!CollectionUtils.isEmpty(dimensions)) {
                                    for (BaseFieldInfo baseFieldInfo : dimensions) {
                                        synonymStrs.add(baseFieldInfo.getName());
                                    }
                                }
                            } else {
                                BaseFieldInfo dimension = basicConfig.getDimension();
                                if (dimension != null) {
                                    synonymStrs.add(dimension.getName());
                                }
                            }
                        }
                        // Default config supplies business variable codes from filters and
                        // business type codes from column fields.
                        DefaultConfig defaultConfig = showData.getDefaultConfig();
                        if (defaultConfig != null) {
                            if (defaultConfig.getFilter() != null) {
                                // Only the second level of filter items is inspected here, unlike
                                // getBusinessVariables, which recurses through all levels.
                                defaultConfig.getFilter().getItems().forEach(
                                        item -> {
                                    if (CollUtil.isNotEmpty(item.getItems())) {
                                        item.getItems().forEach(
                                                i -> {
                                                    if ("commonvar".equals(i.getType())) {
                                                        businessVariableCodes.add((String) i.getRight());
                                                    }
                                                }
                                        );
                                        }
                                }
                                );
                            }
                            // Each column field's business type code is collected for the business
                            // type lookup.
                            if (null != defaultConfig.getColumnConf() && CollUtil.isNotEmpty(defaultConfig.getColumnConf().getFieldInfos())) {
                                for (ColumnFieldInfoNew field : defaultConfig.getColumnConf().getFieldInfos()) {
                                    businessTypeCodes.add(field.getBusinessType());
                                }
                            }
                        }
                    }
                    // The scene's target template id selects target templates; its target name is
                    // also used as a synonym key.
                    if(sceneTemp!=null){
                        targetCodes.add(sceneTemp.getTargetId());
                        synonymStrs.add(sceneTemp.getTargetName());
                        sceneBriefing.setTargetName(sceneTemp.getTargetName());
                        sceneBriefing.setTemplateName(sceneTemp.getTemplateName());
                    }
                    // Classification codes are resolved through classificationService at the end.
                    Classification classification = sceneTrigger.getClassification();
                    if(null!=classification){
                        classificationCodes.add(classification.getCode());
                    }
                    // getTriggerLang supplies the multilingual flow, template and target names
                    // shown in the preview.
                    sceneBriefing.setLang(getTriggerLang(sceneTrigger));
                    sceneBriefings.add(sceneBriefing);
                }
                // After the briefings are set, target templates are fetched by template code and
                // synonyms by the collected names, both in this app.
                querySceneAllInfoResponse.setTriggers(sceneBriefings);
                //获取目标对象模板数据
                sceneTemplateConfigs = sceneTemplateConfigDao.findByCodesAndApp(appCode, new ArrayList<>(targetCodes));
                //获取同义词数据
                synonyms = synonymDao.getSynonymList(appCode, new ArrayList(synonymStrs));
            }
        }
        // 大屏
        if (CollUtil.isNotEmpty(bigScreenIds)) {
            // Big screens are loaded by their ids the same way as scenes.
            List<SceneTrigger> bigScreens = sceneTriggerDao.getList(bigScreenIds);
            if (!CollectionUtils.isEmpty(bigScreens)) {
                List<SceneBriefing> sceneBriefings = new ArrayList<>();
                for (SceneTrigger bigScreen : bigScreens) {
                    // Audit fields are converted with toString, so both must be non-null for every
                    // big screen.
                    SceneBriefing sceneBriefing = TypeCastUtil.getSceneBriefing(bigScreen);
                    sceneBriefing.setCreateBy(bigScreen.getCreateBy().toString());
                    sceneBriefing.setEditBy(bigScreen.getEditBy().toString());
                    ScreenConfig bigScreenConfig = bigScreen.getBigScreen();
                    // Big screen sections may nest; dealDataFlowCode walks them recursively for
                    // flow and business variable codes.
                    if (bigScreenConfig != null && !CollectionUtils.isEmpty(bigScreenConfig.getSectionConfigs())) {
                        // Adds to the shared sets, so big screen flows join the same flow lookup
                        // as scene flows.
                        dealDataFlowCode(bigScreenConfig.getSectionConfigs(), dataFlowCodes,businessVariableCodes);
                        //组装流程信息
                        sceneBriefing.setRelatedDataFlowName(bigScreenConfig.getSectionConfigs().get(0).getFlowCode());
                    }
                    // A second pass over top-level sections only; the business variable set
                    // absorbs codes already added by the recursive walk.
                    if (CollUtil.isNotEmpty(bigScreen.getBigScreen().getSectionConfigs())) {
                        for (SectionConfig sectionConfig : bigScreen.getBigScreen().getSectionConfigs()) {
                            // Sections without a dataset filter or without filter items are
                            // skipped.
                            if (null != sectionConfig.getDataSetConfig() && null != sectionConfig.getDataSetConfig().getFilter() && CollUtil.isNotEmpty(sectionConfig.getDataSetConfig().getFilter().getItems())) {
                                List<FilterConditions> items = sectionConfig.getDataSetConfig().getFilter().getItems();
                                items.forEach(
                                        item -> {
                                            if (CollUtil.isNotEmpty(item.getItems())) {
                                                item.getItems().forEach(
                                                        i -> {
                                                            if ("commonvar".equals(i.getType())) {
                                                                businessVariableCodes.add((String) i.getRight());
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                );
                            }
                        }
                    }

                    // Big screens use their own lang map; getTriggerLang is not applied to them.
                    sceneBriefing.setLang(bigScreen.getLang());
                    sceneBriefings.add(sceneBriefing);
                }
                // Only set when at least one big screen was found.
                querySceneAllInfoResponse.setBigScreens(sceneBriefings);
            }
        }
        //指标
        if (CollUtil.isNotEmpty(metricIds)) {
            // Metrics are loaded with their embedded flow, which dealDataFlow then scans for
            // params and variables.
            List<SceneTrigger> metrics = sceneTriggerDao.getMetricsWithDataFlow(metricIds);
            if (!CollectionUtils.isEmpty(metrics)) {
                List<SceneBriefing> sceneBriefings = new ArrayList<>();
                for(SceneTrigger metric:metrics){
                    // Audit fields are converted with toString, as for big screens.
                    SceneBriefing sceneBriefing = TypeCastUtil.getSceneBriefing(metric);
                    sceneBriefing.setCreateBy(metric.getCreateBy().toString());
                    sceneBriefing.setEditBy(metric.getEditBy().toString());
                    sceneBriefing.setLang(metric.getLang());
                    // Referenced metric codes are turned into a code-to-name map. At import,
                    // dataCopy and repeatabilityCheck match references by name, because codes
                    // differ between apps.
                    List<String> quoteCodes = metric.getMetric().getQuoteCodes();
                    if(!CollectionUtils.isEmpty(quoteCodes)){
                        Map<String, String> relateMetric = new HashMap<>();
                        // One query per metric that has references; the map only holds referenced
                        // metrics that still exist.
                        List<SceneTrigger> sceneTriggers = sceneTriggerDao.getList(quoteCodes);
                        sceneTriggers.forEach(e->{
                            relateMetric.put(e.getCode(), e.getName());
                        });
                        sceneBriefing.setRelateMetrics(relateMetric);
                    }
                    sceneBriefings.add(sceneBriefing);
                    // Metrics without an embedded flow contribute no params or variables.
                    if (null != metric.getMetric().getDataFlow()) {
                        dealDataFlow(metric.getMetric().getDataFlow(),paramsStr,businessVariableCodes);
                    }
                    // A metric's business type goes into the same lookup as scene column business
                    // types.
                    if (null !=metric.getMetric().getBusinessType()) {
                        businessTypeCodes.add(metric.getMetric().getBusinessType().getCode());
                    }
                    Classification classification = metric.getClassification();
                    if(null!=classification){
                        classificationCodes.add(classification.getCode());
                    }
                }
                querySceneAllInfoResponse.setMetrics(sceneBriefings);
                // Metric names double as target template names and synonym keys, so related
                // templates and synonyms are exported with them.
                List<String> targetNames = metrics.stream().map(SceneTrigger::getName).collect(Collectors.toList());
                // Appended, so templates found for scenes stay in the list.
                sceneTemplateConfigs.addAll(sceneTemplateConfigDao.findByNamesAndApp(appCode, targetNames));
                // Appended to the synonyms already found for scenes.
                synonyms.addAll(synonymDao.getSynonymList(appCode, new ArrayList(targetNames)));
            }
        }



        // 数据的组装
        if (CollUtil.isNotEmpty(synonyms)) {
            // Synonyms pass through CheckUtil.removeSynonym before they are set.
            querySceneAllInfoResponse.setSynonyms(CheckUtil.removeSynonym(synonyms));
        }
        // Flow codes come from scenes and big screens; metric flows were already scanned above.
        if (!CollectionUtils.isEmpty(dataFlowCodes)) {
            // Loads the flows for the collected codes; each one yields a briefing and more param
            // and variable names.
            List<DataFlow> dbDataFlows = dataFlowDao.getDataFlowsByNodeIds(new ArrayList<>(dataFlowCodes));
            if (!CollectionUtils.isEmpty(dbDataFlows)) {
                for (DataFlow dataFlow : dbDataFlows) {
                    DataFlowBriefing dataFlowBriefing = TypeCastUtil.getDataFlowBriefing(dataFlow);
                    dataFlowBriefings.add(dataFlowBriefing);
                    // Adds to paramsStr and businessVariableCodes, so the lookups below include
                    // flow dependencies.
                    dealDataFlow(dataFlow,paramsStr,businessVariableCodes);
                }
                // Only set when at least one flow was found.
                querySceneAllInfoResponse.setDataFlows(dataFlowBriefings);
                //提取出流程相关联的标准参数
                List<StandardParams> byAppAndDataNames = standardParamsDao.findByAppAndDataNames(appCode, new ArrayList<>(paramsStr));
                // The standard params may be set again below from the same, unchanged paramsStr.
                querySceneAllInfoResponse.setStandardParams(byAppAndDataNames);
            }
        }
        //目标对象
        if(CollUtil.isNotEmpty(sceneTemplateConfigs)){
            // Target templates pass through CheckUtil.removeTargetData before they are set.
            querySceneAllInfoResponse.setTargetDatas(CheckUtil.removeTargetData(sceneTemplateConfigs));
        }
        // Classification lookup combines codes from scenes and metrics.
        if(CollUtil.isNotEmpty(classificationCodes)){
            classifications = classificationService.getList(appCode, new ArrayList(classificationCodes));
            querySceneAllInfoResponse.setClassifications(classifications);
        }
        if(CollUtil.isNotEmpty(paramsStr)){
            // Runs whenever any standard-param name was collected, including names found only in
            // metric flows when there were no scene flows.
            List<StandardParams> byAppAndDataNames = standardParamsDao.findByAppAndDataNames(appCode, new ArrayList<>(paramsStr));
            querySceneAllInfoResponse.setStandardParams(byAppAndDataNames);
        }
        if(CollUtil.isNotEmpty(businessVariableCodes)){
            // Looked up by data name or code within the app.
            businessVariables = businessVariablesDao.findByDataNameOrCodes(new ArrayList<>(businessVariableCodes), appCode);
            querySceneAllInfoResponse.setBusinessVariables(businessVariables);
        }
        if(CollUtil.isNotEmpty(businessTypeCodes)){
            // Looked up by code within the app.
            businessTypes = businessTypeDao.findByCodes(new ArrayList<>(businessTypeCodes), appCode);
            querySceneAllInfoResponse.setBusinessTypes(businessTypes);
        }
        return querySceneAllInfoResponse;
    }

    /**
     * Asks the scrumbi helper for recommended questions about a dataset described by its fields,
     * then attaches translations to each question. Throws when no fields are given; returned
     * questions keep the helper's order.
     */
    @Override
    public List<Recommend> recommend(RecommendReq req){
        // Each field supplies name, type, title and a description; desc wins over description when
        // both are set.
        List<RecommendFieldDto> fields = req.getFields();
        if(CollectionUtils.isEmpty(fields)){
            throw new BusinessException("字段不能为空");
        }
        List<FieldSchema> fieldSchemas = new ArrayList<>();
        for(RecommendFieldDto recommendFieldDto:fields){
            FieldSchema fieldSchema = new FieldSchema();
            fieldSchema.setName(recommendFieldDto.getData_name());
            fieldSchema.setDataType(recommendFieldDto.getData_type());
            // An empty desc falls back to description, which may itself be null.
            fieldSchema.setDescription(StringUtils.isNotEmpty(recommendFieldDto.getDesc())?recommendFieldDto.getDesc():recommendFieldDto.getDescription());
            fieldSchema.setTitle(recommendFieldDto.getName());
            fieldSchemas.add(fieldSchema);
        }
        // The request carries the dataset name, its description, the field schema and any existing
        // question texts.
        JSONObject scrumbiReq = new JSONObject();
        scrumbiReq.put("datasetName",req.getDatasetName());
        scrumbiReq.put("description",req.getDescription());
        scrumbiReq.put("fieldSchema",fieldSchemas);
        // Only the "question" string of each existing question is forwarded; other keys are
        // ignored.
        List<JSONObject> questions = req.getQuestions();
        List<String> recommendationQuestions = new ArrayList<>();
        if(!CollectionUtils.isEmpty(questions)){
            questions.forEach(e->{
                recommendationQuestions.add(e.getString("question"));
            });
        }
        scrumbiReq.put("recommendationQuestions",recommendationQuestions);
        // The response is read as an array of question strings.
        JSONArray recommended = scrumbiApiHelper.recommended(scrumbiReq);
        // Questions are sent for translation keyed by their own text; duplicate questions collapse
        // to a single key.
        Map<String, String> content = new HashMap<>();
        for(int i=0;i<recommended.size();i++){
            String question = recommended.getString(i);
            content.put(question,question);
        }
        // The "question" argument names the field under which translateBatch returns each
        // translation.
        Map<String, Map<String, MultiLanguageDTO>> questionLang = translateService.translateBatch(content,"question");
        List<Recommend> recommendList = new ArrayList<>();
        for(int i=0;i<recommended.size();i++){
            Recommend recommend = new Recommend();
            recommend.setQuestion(recommended.getString(i));
            // Translations are looked up by question text, so duplicate questions in the list
            // share one translation.
            recommend.setLang(questionLang.get(recommend.getQuestion()));
            recommendList.add(recommend);
        }
        return recommendList;
    }

    /**
     * 获取流程中使用到的标准参数、业务变量
     * @param dataFlow
     * @param paramsStr
     * @param businessVariableCodes
     */
    private void dealDataFlow(DataFlow dataFlow,Set<String> paramsStr, Set<String>  businessVariableCodes){
        // Walks one flow's nodes and adds standard-param names to paramsStr and business variable
        // codes to businessVariableCodes. Flows without config or nodes add nothing.
        DataFlowConfig dataFlowConfig = dataFlow.getDataFlowConfig();
        // Both sets are shared with the caller and only ever grow here.
        if (dataFlowConfig != null) {
            List<DataFlowNode> nodes = dataFlowConfig.getNodes();
            if (CollectionUtils.isEmpty(nodes)) {
                return;
            }

            for (DataFlowNode node : nodes) {
                // The first matching branch wins. BIZ_PARAM is also in nodeTypeList but is caught
                // here first, so its input and output fields are never collected.
                if ("DATA_PULLING".equals(node.getNodeType())) {
                    //标准参数
                    List<FilterConditionDto> mappingConfig = node.getMappingConfig();
                    // Only the first mapping config's fields are read for DATA_PULLING nodes.
                    if (!CollectionUtils.isEmpty(mappingConfig)) {
                        FilterConditionDto filterConditionDto = mappingConfig.get(0);
                        if (filterConditionDto != null) {
                            List<ApiDataFieldMetadataDTO> field = filterConditionDto.getField();
                            if (!CollectionUtils.isEmpty(field)) {
                                for (ApiDataFieldMetadataDTO fieldDto : field) {
                                    String dataName = fieldDto.getData_name();
                                    paramsStr.add(dataName);
                                }
                            }
                        }
                    }
                } else if ("BIZ_PARAM".equals(node.getNodeType())) {
                    //标准参数
                    paramsStr.add(node.getNodeConfig().getBusinessVariablesConfig().getData_name());
                } else if ("MICRO_TRANS".equals(node.getNodeType())) {
                    //标准参数
                    if (null != node.getNodeConfig().getOperationConfig() && null != node.getNodeConfig().getOperationConfig().getAccSumConfig()) {
                        // MICRO_TRANS nodes contribute the accumulated-sum data name, and only
                        // when that config exists.
                        paramsStr.add(node.getNodeConfig().getOperationConfig().getAccSumConfig().getData_name());
                    }
                } else if (nodeTypeList.contains(node.getNodeType())) {
                    // 输入参数
                    InputConfig inputConfig = node.getInputConfig();
                    // Custom input params of the listed node types count as standard params.
                    if (inputConfig != null && CollUtil.isNotEmpty(inputConfig.getCustomParams())) {
                        List<ApiDataFieldMetadataDTO> customParams = inputConfig.getCustomParams();
                        for (ApiDataFieldMetadataDTO customParam : customParams) {
                            String dataName = customParam.getData_name();
                            paramsStr.add(dataName);
                        }
                    }
                    // INPUT nodes additionally contribute the data name of their own input config.
                    if ("INPUT".equals(node.getNodeType()) && node.getNodeConfig() != null && node.getNodeConfig().getInputConfig() != null) {
                        String dataName = node.getNodeConfig().getInputConfig().getData_name();
                        paramsStr.add(dataName);
                    }
                    // 输出参数
                    OutputConfig outputConfig = node.getOutputConfig();
                    // Output dataset fields also count as standard params, so fields a node
                    // produces are exported with it.
                    if (outputConfig != null && outputConfig.getDataSet() != null && CollUtil.isNotEmpty(outputConfig.getDataSet().getField())) {
                        List<ApiDataFieldMetadataDTO> fields = outputConfig.getDataSet().getField();
                        for (ApiDataFieldMetadataDTO field : fields) {
                            String dataName = field.getData_name();
                            paramsStr.add(dataName);
                        }
                    }
                }
                // This part runs for every node, regardless of which branch matched above.
                OperationConfig operationConfig = node.getNodeConfig().getOperationConfig();
                // Number-range rules can hold business variables both as their own value and
                // inside their conditions.
                if (operationConfig != null && operationConfig.getNumberRange() != null && CollUtil.isNotEmpty(operationConfig.getNumberRange().getRule())) {
                    operationConfig.getNumberRange().getRule().forEach(
                            rule -> {
                                // A rule whose value type is the business-variable marker holds a
                                // variable code as its value.
                                if (BUSINESS_VARIABLE_TYPE.equals(rule.getValueType())) {
                                    businessVariableCodes.add(rule.getValue());
                                }
                                // The conditions list of each rule is iterated directly.
                                rule.getConditions().forEach(
                                        condition -> {
                                            if (BUSINESS_VARIABLE_TYPE.equals(condition.getType())) {
                                                businessVariableCodes.add(condition.getRight());
                                            }
                                        }
                                );
                            }
                    );
                }
                // Filter items are walked recursively, unlike the two-level scan used for scene
                // filters.
                if (operationConfig != null && operationConfig.getFilter() != null && CollUtil.isNotEmpty(operationConfig.getFilter().getItems())) {
                    getBusinessVariables(operationConfig.getFilter().getItems(), businessVariableCodes);
                }
                // A node's business-variable config contributes its variable's data_name as a
                // code.
                if (null != node.getNodeConfig().getBusinessVariablesConfig()) {
                    //流程节点中配置的公共变量编码
                    businessVariableCodes.add(node.getNodeConfig().getBusinessVariablesConfig().getBusinessVariable().getData_name());
                }
            }
        }
    }
    /**
     * Depth-first walk of nested filter conditions that adds the right-hand value of every
     * business-variable condition, at any depth. Null or empty input ends a branch.
     */
    private void getBusinessVariables(List<FilterConditions> items,Set<String>  businessVariableCodes) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (FilterConditions item : items) {
            if (BUSINESS_VARIABLE_TYPE.equals(item.getType())) {
                businessVariableCodes.add((String) item.getRight());
            }
            // Recurses into each item's children after checking the item itself.
            getBusinessVariables(item.getItems(), businessVariableCodes);
        }
    }

    /**
     * 递归提取章节及其子章节中的流程编码和业务变量
     * @param subSections
     * @param dataFlowCodes
     */
    private void dealDataFlowCode(List<SectionConfig> subSections, Set<String> dataFlowCodes, Set<String> businessVariableCodes) {
        // Adds every section's flow code and its dataset filter's business variables, then
        // recurses into subsections. Null or empty lists end the recursion.
        if (CollectionUtils.isEmpty(subSections)) {
            return;
        }
        for (SectionConfig sectionConfig : subSections) {
            // A section without a flow code adds null to the set.
            dataFlowCodes.add(sectionConfig.getFlowCode());
            // As in querySceneAllInfo, only the second level of filter items is inspected.
            if (sectionConfig.getDataSetConfig() != null && sectionConfig.getDataSetConfig().getFilter() != null && CollUtil.isNotEmpty(sectionConfig.getDataSetConfig().getFilter().getItems())) {
                sectionConfig.getDataSetConfig().getFilter().getItems().forEach(item -> {
                    if (CollUtil.isNotEmpty(item.getItems())) {
                        item.getItems().forEach(
                                i -> {
                                    if (BUSINESS_VARIABLE_TYPE.equals(i.getType())) {
                                        businessVariableCodes.add((String) i.getRight());
                                    }
                                }
                        );
                    }
                });
            }
            // Subsections are processed with the same sets, so nested flows join the same lookup.
            dealDataFlowCode(sectionConfig.getSubSections(), dataFlowCodes, businessVariableCodes);
        }
    }

    /**
     * 递归获取与其相关的所有指标
     */
    private void dealRelatedMetrics(SceneTrigger metric, Map<String,List<String>> relationMap, Set<String> relationCodes, List<SceneTrigger> allMetrics){
        // Adds metric and, recursively, every metric reachable through relationMap, gathering
        // codes into relationCodes. Codes are added on entry, so the starting metric is always
        // included.
        relationCodes.add(metric.getCode());
        List<String> relatedMetricList = relationMap.get(metric.getCode());
        if(CollectionUtils.isEmpty(relatedMetricList)){
            return ;
        }
        // Only related codes that resolve to a metric in allMetrics are followed further.
        List<SceneTrigger> relatedMetrics = allMetrics.stream().filter(x -> relatedMetricList.contains(x.getCode())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(relatedMetrics)){
            return ;
        }
        // The whole related list is added, including codes not found in allMetrics, as long as at
        // least one of them was found.
        relationCodes.addAll(relatedMetricList);
        //继续递归
        relatedMetrics.forEach(x->{
            dealRelatedMetrics(x,relationMap,relationCodes,allMetrics);
        });
    }


    /**
     * Sets isRepeat on incoming package items that collide with data already in the target
     * application, and records which referenced metrics are missing there. The input objects are
     * mutated in place, so the caller's lists carry the flags.
     */
    public void repeatabilityCheck(List<SceneBriefing> baseMetrics,List<Classification> classifications, List<StandardParams> standardParams, List<SceneTemplateConfig> targetDatas, List<BusinessVariables> businessVariables, List<BusinessType> businessTypes,String application){
        List<String> repeatStandardParams = new ArrayList<>();
        List<String> repeatMetrics = new ArrayList<>();
        List<String> repeatTargetDataCodes = new ArrayList<>();
        List<String>  repeatTargetDataValues = new ArrayList<>();
        List<String> repeatBusinessVariableDataNames = new ArrayList<>();
        List<String> repeatBusinessVariableNames = new ArrayList<>();
        List<String> repeatBusinessTypeCodes = new ArrayList<>();
        List<String> repeatClassificationCodes = new ArrayList<>();
        //基础指标
        if(CollUtil.isNotEmpty(baseMetrics)){
            // Metric collisions are judged by name alone within the target app's metrics.
            List<String> names = baseMetrics.stream().map(SceneBriefing::getName).collect(Collectors.toList());
            // One query covers all incoming metric names.
            List<SceneTrigger> metrics = sceneTriggerDao.getListByNames(ViewTypeEnum.METRIC.getType(), names, application);
            if(CollUtil.isNotEmpty(metrics)){
                repeatMetrics = metrics.stream().map(SceneTrigger::getName).collect(Collectors.toList());
            }
            // The flag is set on the briefing itself, which parseDataFromZip returns to the
            // client.
            for(SceneBriefing sb:baseMetrics){
                if(repeatMetrics.contains(sb.getName())){
                    sb.setIsRepeat(true);
                }

                // Referenced metrics are checked by name, because dataCopy later resolves
                // references by name in the target app.
                Map<String, String> relateMetrics = sb.getRelateMetrics();
                if(!CollectionUtils.isEmpty(relateMetrics)){
                    // Names of referenced metrics, taken from the code-to-name map built at
                    // export.
                    List<String> mNames = relateMetrics.entrySet().stream().map(e->e.getValue()).collect(Collectors.toList());
                    // One query per briefing that has references.
                    List<SceneTrigger> exist = sceneTriggerDao.getListByNames(ViewTypeEnum.METRIC.getType(), mNames, application);
                    List<String> existNames = exist.stream().map(SceneTrigger::getName).collect(Collectors.toList());
                    //过滤出不存在的指标名称
                    mNames.removeAll(existNames);
                    // Records each referenced name missing from the target as false. With
                    // references {"C1":"Revenue","C2":"Cost"} and only "Revenue" present, existMap
                    // becomes {"Cost":false}.
                    if(!CollectionUtils.isEmpty(relateMetrics)){
                        // When every referenced metric exists, an empty map is set.
                        Map<String,Boolean> existMap = new HashMap<>();
                        mNames.forEach(e->{
                            existMap.put(e,false);
                        });
                        // The briefing carries the map of referenced names missing from the
                        // target.
                        sb.setExistMap(existMap);
                    }
                }
            }
        }

        //标准参数
        if(!CollectionUtils.isEmpty(standardParams)){
            // Existing params are matched by data_name or name within the app.
            List<String> dataNames = standardParams.stream().map(StandardParams::getData_name).collect(Collectors.toList());
            List<String> names = standardParams.stream().map(StandardParams::getName).collect(Collectors.toList());
            // orOperator requires a match on either data_name or name, in addition to the
            // application match.
            List<StandardParams> params = standardParamsDao.find(new Query(Criteria.where("application").is(application).orOperator(Criteria.where("data_name").in(dataNames), Criteria.where("name").in(names))));
            if(!CollectionUtils.isEmpty(params)){
                // Only data names of the matches are kept. An incoming param is flagged when its
                // data_name is among them, so a match on name alone flags nothing unless the data
                // names also coincide.
                repeatStandardParams = params.stream().map(StandardParams::getData_name).collect(Collectors.toList());
            }
            for(StandardParams param:standardParams){
                // Flags are set on the incoming objects.
                if(repeatStandardParams.contains(param.getData_name())){
                    param.setIsRepeat(true);
                }
            }
        }

        //业务变量
        if(!CollectionUtils.isEmpty(businessVariables)){
            // Business variables are queried by data names and names together.
            List<String> names = businessVariables.stream().map(BusinessVariables::getName).collect(Collectors.toList());
            List<String> dataNames = businessVariables.stream().map(BusinessVariables::getData_name).collect(Collectors.toList());
            // The DAO decides how the two lists combine in its query.
            List<BusinessVariables> dbBusinessVariables = businessVariablesDao.findByNames(dataNames,names,application);
            if(!CollectionUtils.isEmpty(dbBusinessVariables)){
                repeatBusinessVariableDataNames = dbBusinessVariables.stream().map(BusinessVariables::getData_name).collect(Collectors.toList());
                repeatBusinessVariableNames = dbBusinessVariables.stream().map(BusinessVariables::getName).collect(Collectors.toList());
            }
            for(BusinessVariables businessVariable:businessVariables){
                // A variable is flagged if either its data_name or its name already exists in the
                // target.
                if(repeatBusinessVariableDataNames.contains(businessVariable.getData_name())){
                    businessVariable.setIsRepeat(true);
                }
                // Name match, checked independently of the data_name match.
                if(repeatBusinessVariableNames.contains(businessVariable.getName())){
                    businessVariable.setIsRepeat(true);
                }
            }
        }

        //重复分类
        if(CollUtil.isNotEmpty(classifications)){
            // Queried by codes and names, but flagged below only by code.
            List<String> codes = classifications.stream().map(Classification::getCode).collect(Collectors.toList());
            List<String> names = classifications.stream().map(Classification::getName).collect(Collectors.toList());
            // The service decides how codes and names combine in its query.
            List<Classification> dbClassifications = classificationService.getList(application,codes,names);
            if(CollUtil.isNotEmpty(dbClassifications)){
                repeatClassificationCodes = dbClassifications.stream().map(Classification::getCode).collect(Collectors.toList());
                for(Classification classification:classifications){
                    // Only code collisions set the flag.
                    if(repeatClassificationCodes.contains(classification.getCode())){
                        classification.setIsRepeat(true);
                    }
                }
            }
        }
        //业务分类
        if(!CollectionUtils.isEmpty(businessTypes)){
            // Business types are matched by code only.
            List<String> codes = businessTypes.stream().map(BusinessType::getCode).collect(Collectors.toList());
            // Codes looked up within the target app.
            List<BusinessType> dbBusinessTypes = businessTypeDao.findByCodes(codes, application);
            if(!CollectionUtils.isEmpty(dbBusinessTypes)){
                repeatBusinessTypeCodes = dbBusinessTypes.stream().map(BusinessType::getCode).collect(Collectors.toList());
            }
            for(BusinessType businessType:businessTypes){
                if(repeatBusinessTypeCodes.contains(businessType.getCode())){
                    businessType.setIsRepeat(true);
                }
            }
        }

        // 目标对象
        if(!CollectionUtils.isEmpty(targetDatas)){
            // Target templates are matched by code or value within the app.
            List<String> codes = targetDatas.stream().map(SceneTemplateConfig::getCode).collect(Collectors.toList());
            List<String> values = targetDatas.stream().map(SceneTemplateConfig::getValue).collect(Collectors.toList());
            // orOperator requires a match on either code or value, in addition to the application
            // match.
            List<SceneTemplateConfig> configs = sceneTemplateConfigDao.find(new Query(Criteria.where("application").is(application).orOperator(Criteria.where("code").in(codes), Criteria.where("value").in(values))));
            if(!CollectionUtils.isEmpty(configs)){
                repeatTargetDataCodes = configs.stream().map(SceneTemplateConfig::getCode).collect(Collectors.toList());
                repeatTargetDataValues = configs.stream().map(SceneTemplateConfig::getValue).collect(Collectors.toList());
            }
            for(SceneTemplateConfig target:targetDatas){
                // Code match flags the template.
                if(repeatTargetDataCodes.contains(target.getCode())){
                    target.setIsRepeat(true);
                }
                // Value match flags it too, even when the codes differ.
                if(repeatTargetDataValues.contains(target.getValue())){
                    target.setIsRepeat(true);
                }
            }
        }
    }

    /**
     * Reads an uploaded export package and returns its preview with duplicate flags, without
     * writing anything. The upload is copied to a temporary file, because ZipFile needs a file;
     * that file is deleted in finally. The archive may hold at most one entry. With zero entries
     * an empty object is returned.
     */
    @Override
    public JSONObject parseZipData(MultipartFile file,String application){
        JSONObject jsonObject;
        File zipFile = null;
        OutputStream os=null;
        InputStream inputStream=null;
        JSONObject parseInfo = new JSONObject();
        try {
             // The stream is closed in finally, whether the copy succeeds or fails.
             inputStream = file.getInputStream();
            String originalFilename = file.getOriginalFilename();
            if (StringUtils.isEmpty(originalFilename)) {
                throw new BusinessException("Please select a file,or file name can not be null");
            }
            // Creates the temp file from the uploaded name through SafeFileUtils.
            zipFile = SafeFileUtils.createFile(originalFilename);
            os = Files.newOutputStream(zipFile.toPath());
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            // The GBK charset governs how entry names in the archive are decoded; entry contents
            // are read separately below.
            try (ZipFile zip = new ZipFile(zipFile, Charset.forName("GBK"))) {
                long count = zip.stream().count();
                // More than one entry is rejected; getExportSceneAllDetail and exportScenes
                // produce a single JSON entry.
                if(count>1){
                    throw new BusinessException("一次只能解析一个zip包");
                }
                // The loop body ends with break, so at most one entry is read.
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    StringBuilder sb;
                    try {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        // InputStreamReader without a charset decodes the JSON with the platform
                        // default.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
                        sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are rejoined with "\n", so the text parsed below matches the
                            // file apart from line-ending style.
                            sb.append(line + "\n"); // 加入换行符
                        }
                        reader.close();
                    } catch (IOException e) {
                        log.error("read from zip failed");
                        throw new RuntimeException(e);
                    }
                    // The entry must hold a single JSON object, the shape exportScenes writes.
                    jsonObject = JSON.parseObject(sb.toString(), JSONObject.class);
                    // Reads the briefing lists and full asset lists, then flags duplicates against
                    // the given application.
                    parseInfo = parseDataFromZip(jsonObject,application);
                    break;
                }
            }
        } catch (IOException e) {
            throw new BusinessException(e.getMessage());
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
                if (null != inputStream) {
                    inputStream.close();
                }
            }catch (IOException exception){
                log.error("关闭工作流失败：{}", exception.getMessage());
            }
            // Deleted even when parsing fails; FileUtil.del accepts a null file.
            FileUtil.del(zipFile);
        }
        return parseInfo;
    }


    /**
     * Starts an asynchronous import of one package into application and returns {taskId,
     * application} at once. The client polls queryImportProcess with that task id. req is the JSON
     * selection built from parseZipData's preview. The entry is read on the calling thread; only
     * the copy runs on the executor.
     */
    @Override
    public Object importAppAssets(MultipartFile file,String req,String application) {
        // Parsed before the upload is touched, so malformed selection JSON fails before any file
        // is created.
        JSONObject request = JSONObject.parseObject(req);
        // Token and tenant are read here, on the calling thread, and passed into the task.
        String token = CurThreadInfoUtils.getIamToken();
        // Every record the import creates is tagged with this tenant.
        String tenantId = tenantService.getTenantByToken(token);
        File zipFile = null;
        OutputStream os = null;
        InputStream inputStream = null;
        JSONObject taskInfo = new JSONObject();
        try {
            inputStream = file.getInputStream();
            String originalFilename = file.getOriginalFilename();
            if (StringUtils.isEmpty(originalFilename)) {
                throw new BusinessException("Please select a file,or file name can not be null");
            }
            if (StringUtils.isEmpty(originalFilename)) {
                throw new BusinessException("Please select a file,or file name can not be null");
            }
            // Temp file for the copy of the upload; deleted in finally once the entry has been
            // read into memory.
            zipFile = SafeFileUtils.createFile(originalFilename);
            os = Files.newOutputStream(zipFile.toPath());
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            // A new pool of ten threads is created per call; each call submits at most one task to
            // it.
            ExecutorService executor = Executors.newFixedThreadPool(10);
            // The GBK charset governs how entry names are decoded, as in parseZipData.
            try (ZipFile zip = new ZipFile(zipFile, Charset.forName("GBK"))) {
                long count = zip.stream().count();
                // More than one entry is rejected with a BusinessException, which the catch below
                // rewraps with its message.
                if(count>1){
                    throw new BusinessException("一次只能导入一个应用");
                }
                // The copy streams are closed after the entry count check, and again in
                // finally if anything fails.
                os.close();
                // The existing comment covers why these are closed; IoUtil.close in finally
                // tolerates the second close.
                inputStream.close();
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    // Task id "task_" plus 8 random characters; it keys this import's progress in
                    // the app's Redis hash.
                    String id = "task_" + CodeGenerateUtil.createRandomCharData(8);
                    taskInfo.put("taskId", id);
                    taskInfo.put("application", application);
                    StringBuilder sb;
                    try {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        // The entry is decoded with the platform default charset and read fully
                        // into memory before the task is queued.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
                        sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n"); // 加入换行符
                        }
                        reader.close();
                    } catch (IOException e) {
                        log.error("read from zip failed");
                        JSONObject value = new JSONObject();
                        // Read failures are recorded as progress -1 with the message, so a poller
                        // sees the failure.
                        value.put("progress", -1);
                        value.put("message", e.getMessage());
                        redisService.hSet("AGILE_APP_IMPORT_" + application, id, value, expireTime);
                        throw new BusinessException(e);
                    }
                    // Parsed on the calling thread, so malformed JSON fails the request instead of
                    // the task.
                    JSONObject jsonObject = JSON.parseObject(sb.toString(), JSONObject.class);
                    // Progress 0.10 is stored before the task is queued, so an immediate poll
                    // finds the entry.
                    setProcess(id,application,new BigDecimal(1),new BigDecimal(10));
                    // User and IAM token are read here and captured by the task, which uses them
                    // for audit names and the BMD call.
                    UserPO currentUser = UserHelper.getCurrentUser();
                    String currentIamToken = UserHelper.getCurrentIamToken();
                    // The task runs appAssetsImport; its own failures are recorded in Redis rather
                    // than returned here.
                    executor.execute(()->{
                        appAssetsImport(jsonObject,id,tenantId,request,application,currentUser,currentIamToken);
                    });
                }
                // shutdown lets the queued task finish and stops the pool from taking new ones.
                executor.shutdown();
            }catch (Exception e){
                executor.shutdown();
                // Any failure, including the entry-count check, is rethrown carrying only its
                // message.
                throw new BusinessException(e.getMessage());
            }
        } catch (IOException e) {
            throw new BusinessException(e.getMessage());
        } finally {
            // IoUtil.close ignores null and streams that are already closed.
            IoUtil.close(os);
            IoUtil.close(inputStream);
            // The temp file can be deleted while the task runs, because the task only holds the
            // in-memory JSON.
            FileUtil.del(zipFile);
        }
        // taskInfo stays empty if the archive had no entries.
        return taskInfo;
    }


    /**
     * Runs on the executor thread. It rebuilds typed asset lists from the package JSON, keeps what
     * the request selected, and hands them to dataCopy. On any exception it records progress -1,
     * deletes what was created and restores the synonym snapshot, then rethrows. The old-to-new
     * maps are declared outside the try, so the catch can pass what dataCopy managed to fill to
     * cleanAppAssetsData.
     */
    private void appAssetsImport(JSONObject jsonObject,String id,String tenantId,JSONObject request,String targetApp,UserPO currentUser,String token){
        log.info("appAssetsImport start");
        // Snapshot of the target app's synonyms before import; cleanAppAssetsData reinserts it
        // after a failure.
        List<Synonym> existSynonyms = synonymDao.findList(new ArrayList<>(), targetApp);
        //导入过程中生成的数据记录:数据流
        Map<String,String> flowIdMap = new HashMap<>();
        //节点id
        Map<String,String> nodeIdMap = new HashMap<>();
        //场景编码
        Map<String,String> sceneCodeMap = new HashMap<>();
        //章节编码
        Map<String,String> sectionCodeMap = new HashMap<>();
        //数据导入成功前的标准参数数据
        List<StandardParams> baseStandardParams = new ArrayList<>();
        //数据导入成功前的业务变量数据
        List<BusinessVariables> baseBusinessVariables = new ArrayList<>();
        // Filled from the selection but not used by the cleanup.
        List<BusinessType> baseBusinessTypes = new ArrayList<>();
        //数据导入成功前的分类数据
        List<Classification> baseClassifications = new ArrayList<>();
        //数据导入成功前的目标对象数据
        List<SceneTemplateConfig> baseTargets = new ArrayList<>();
        // Everything from progress 0.20 to 1.00 happens inside this try.
        try{
            // 2 of 10, stored as 0.20.
            setProcess(id,targetApp,new BigDecimal(2),new BigDecimal(10));
            List<SceneTrigger> sceneTriggers = new ArrayList<>();
            List<SceneTrigger> bigScreens = new ArrayList<>();
            List<SectionConfig> sectionConfigs = new ArrayList<>();
            List<SceneTrigger> metrics = new ArrayList<>();
            List<DataFlow> dataFlowList = new ArrayList<>();
            List<Synonym> synonyms = new ArrayList<>();
            List<StandardParams> standardParams = new ArrayList<>();
            List<BusinessVariables> businessVariables = new ArrayList<>();
            List<BusinessType> businessTypes = new ArrayList<>();
            List<Classification> classifications = new ArrayList<>();
            List<SceneTemplateConfig> targets = new ArrayList<>();
            List<ActionMetaData> actionMetaDatas = new ArrayList<>();
            List<ActionFieldRelation> actionFieldRelations = new ArrayList<>();

            //基础数据
            String sourceAppCode = jsonObject.getString("appCode");
            // The package JSON holds full documents under the keys written by
            // getExportSceneAllDetail; a missing key leaves the empty list.
            JSONArray triggers = jsonObject.getJSONArray("triggers");
            if (!CollectionUtils.isEmpty(triggers)) {
                sceneTriggers = triggers.toJavaList(SceneTrigger.class);
            }
            JSONArray screens = jsonObject.getJSONArray("bigScreens");
            if(!CollectionUtils.isEmpty(screens)){
                bigScreens = screens.toJavaList(SceneTrigger.class);
            }
            JSONArray sections = jsonObject.getJSONArray("sectionConfigs");
            if(!CollectionUtils.isEmpty(sections)){
                sectionConfigs = sections.toJavaList(SectionConfig.class);
            }
            JSONArray metricJson = jsonObject.getJSONArray("metrics");
            if(!CollectionUtils.isEmpty(metricJson)){
                metrics = metricJson.toJavaList(SceneTrigger.class);
            }
            JSONArray dataFlows = jsonObject.getJSONArray("dataFlows");
            if(!CollectionUtils.isEmpty(dataFlows)){
                dataFlowList = dataFlows.toJavaList(DataFlow.class);
            }
            JSONArray synonymList = jsonObject.getJSONArray("synonyms");
            if(!CollectionUtils.isEmpty(synonymList)){
                synonyms = synonymList.toJavaList(Synonym.class);
            }
            JSONArray standardParamList = jsonObject.getJSONArray("standardParams");
            if(!CollectionUtils.isEmpty(standardParamList)){
                standardParams = standardParamList.toJavaList(StandardParams.class);
            }
            JSONArray classificationList = jsonObject.getJSONArray("classifications");
            if(!CollectionUtils.isEmpty(classificationList)){
                classifications = classificationList.toJavaList(Classification.class);
            }
            JSONArray businessVariableList = jsonObject.getJSONArray("businessVariables");
            if(!CollectionUtils.isEmpty(businessVariableList)){
                businessVariables = businessVariableList.toJavaList(BusinessVariables.class);
            }
            JSONArray businessTypeList = jsonObject.getJSONArray("businessTypes");
            if(!CollectionUtils.isEmpty(businessTypeList)){
                businessTypes = businessTypeList.toJavaList(BusinessType.class);
            }
            JSONArray targetDatas = jsonObject.getJSONArray("targetDatas");
            if(!CollectionUtils.isEmpty(targetDatas)){
                targets = targetDatas.toJavaList(SceneTemplateConfig.class);
            }
            JSONArray actions = jsonObject.getJSONArray("actionMetaDatas");
            if(!CollectionUtils.isEmpty(actions)){
                actionMetaDatas = actions.toJavaList(ActionMetaData.class);
            }
            JSONArray relations = jsonObject.getJSONArray("actionFieldRelations");
            if(!CollectionUtils.isEmpty(relations)){
                actionFieldRelations = relations.toJavaList(ActionFieldRelation.class);
            }
            //选中需要导入的数据
            JSONArray selectedTriggers = request.getJSONArray("triggers");
            // selectedDataFlows is read but never applied, so every flow in the package is copied.
            JSONArray selectedBigScreens = request.getJSONArray("bigScreens");
            // Sections are selected under the request key "sections", while parseDataFromZip
            // returns them as "baseSections".
            com.alibaba.fastjson.JSONArray selectedSections = request.getJSONArray("sections");
            JSONArray selectedMetrics = request.getJSONArray("metrics");
            JSONArray selectedDataFlows = request.getJSONArray("dataFlows");
            JSONArray selectedTargetDatas = request.getJSONArray("targetDatas");
            JSONArray selectedSynonyms = request.getJSONArray("synonyms");
            JSONArray selectedStandardParams = request.getJSONArray("standardParams");
            JSONArray selectedBusinessVariables = request.getJSONArray("businessVariables");
            JSONArray selectedClassifications = request.getJSONArray("classifications");
            JSONArray selectedBusinessTypes = request.getJSONArray("businessTypes");

            // 选中的全景
            List<SceneBriefing> baseTriggers = new ArrayList<>();
            // 选中的大屏
            List<SceneBriefing> baseBigScreens = new ArrayList<>();
            // 选中的指标
            List<SceneBriefing> baseMetrics = new ArrayList<>();
            // 选中的流程
            List<DataFlowBriefing> baseDataFlows = new ArrayList<>();
            // 选中的同义词
            List<Synonym> baseSynonyms = new ArrayList<>();
            // 选中的章节
            List<SectionConfigBriefing> baseSections = new ArrayList<>();
            // Selection semantics differ by kind. Scenes, big screens and sections are filtered
            // only when a selection is given and are kept whole otherwise. Metrics, synonyms,
            // params, variables, classifications, business types and targets are dropped entirely
            // when nothing of that kind is selected.
            if (!CollectionUtils.isEmpty(selectedTriggers)) {
                baseTriggers = selectedTriggers.toJavaList(SceneBriefing.class);
                List<String> codes = baseTriggers.stream().map(SceneBriefing::getCode).collect(Collectors.toList());
                // Keeps only package triggers whose code appears among the selected briefings.
                sceneTriggers.removeIf(e -> !codes.contains(e.getCode()));
            }
            if(!CollectionUtils.isEmpty(selectedBigScreens)){
                baseBigScreens = selectedBigScreens.toJavaList(SceneBriefing.class);
                List<String> codes = baseBigScreens.stream().map(SceneBriefing::getCode).collect(Collectors.toList());
                bigScreens.removeIf(e->!codes.contains(e.getCode()));
            }
            if(!CollectionUtils.isEmpty(selectedSections)){
                baseSections = selectedSections.toJavaList(SectionConfigBriefing.class);
                List<String> codes = baseSections.stream().map(SectionConfigBriefing::getCode).collect(Collectors.toList());
                sectionConfigs.removeIf(e->!codes.contains(e.getCode()));
            }
            // Metrics are matched by code, and the selected briefings are kept as baseMetrics for
            // dataCopy's reference lookup.
            if (!CollectionUtils.isEmpty(selectedMetrics)) {
                baseMetrics = selectedMetrics.toJavaList(SceneBriefing.class);
                List<String> codes = baseMetrics.stream().map(SceneBriefing::getCode).collect(Collectors.toList());
                metrics.removeIf(e->!codes.contains(e.getCode()));
            }else{
                // Without a metric selection no metrics are imported, and baseMetrics stays empty.
                metrics = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(selectedSynonyms)) {
                baseSynonyms = selectedSynonyms.toJavaList(Synonym.class);
                List<String> properNoun = baseSynonyms.stream().map(Synonym::getProperNoun).collect(Collectors.toList());
                List<String> entityTypeName = baseSynonyms.stream().map(Synonym::getEntityTypeName).collect(Collectors.toList());
                // A synonym is kept when its proper noun is among the selected ones and its entity
                // type name is too. The two are checked independently, not as a pair.
                synonyms.removeIf(e->!properNoun.contains(e.getProperNoun())||!entityTypeName.contains(e.getEntityTypeName()));
            }else{
                synonyms = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(selectedStandardParams)) {
                baseStandardParams = selectedStandardParams.toJavaList(StandardParams.class);
                List<String> dataNames = baseStandardParams.stream().map(StandardParams::getData_name).collect(Collectors.toList());
                // Standard params are matched by data_name. baseStandardParams keeps the selection
                // for cleanup.
                standardParams.removeIf(e->!dataNames.contains(e.getData_name()));
            }else{
                standardParams = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(selectedBusinessVariables)) {
                baseBusinessVariables = selectedBusinessVariables.toJavaList(BusinessVariables.class);
                List<String> dataNames = baseBusinessVariables.stream().map(BusinessVariables::getData_name).collect(Collectors.toList());
                businessVariables.removeIf(e->!dataNames.contains(e.getData_name()));
            }else{
                businessVariables = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(selectedClassifications)) {
                baseClassifications = selectedClassifications.toJavaList(Classification.class);
                List<String> codes = baseClassifications.stream().map(Classification::getCode).collect(Collectors.toList());
                classifications.removeIf(e->!codes.contains(e.getCode()));
            }else{
                classifications = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(selectedBusinessTypes)) {
                baseBusinessTypes = selectedBusinessTypes.toJavaList(BusinessType.class);
                // Business types are matched by name, though repeatabilityCheck and export use
                // codes.
                List<String> dataNames = baseBusinessTypes.stream().map(BusinessType::getName).collect(Collectors.toList());
                businessTypes.removeIf(e->!dataNames.contains(e.getName()));
            }else{
                businessTypes = new ArrayList<>();
            }
            if(!CollectionUtils.isEmpty(selectedTargetDatas)){
                baseTargets = selectedTargetDatas.toJavaList(SceneTemplateConfig.class);
                List<String> codes = baseTargets.stream().map(SceneTemplateConfig::getCode).collect(Collectors.toList());
                // Targets are matched by code. baseTargets keeps the selection for cleanup.
                targets.removeIf(e->!codes.contains(e.getCode()));
            }else{
                targets = new ArrayList<>();
            }


            // The keys must match the ones dataCopy reads, and each value must be a list for its
            // unchecked casts.
            Map<String, Object> appData = new HashMap<>();

            appData.put("sceneTriggers", sceneTriggers);
            appData.put("bigScreens",bigScreens);
            appData.put("sections", sectionConfigs);
            appData.put("metrics", metrics);
            appData.put("dataFlowList", dataFlowList);
            appData.put("synonyms", synonyms);
            appData.put("standardParams", standardParams);
            appData.put("businessVariables",businessVariables);
            appData.put("classifications",classifications);
            appData.put("businessTypes",businessTypes);
            appData.put("targets", targets);
            appData.put("actionMetaDatas", actionMetaDatas);
            appData.put("actionFieldRelations", actionFieldRelations);
            // The selected metric briefings carry the reference name maps dataCopy needs to remap
            // METRIC nodes.
            appData.put("baseMetrics", baseMetrics);

            // 3 of 10, stored as 0.30; the scene loop advances from here.
            setProcess(id,targetApp,new BigDecimal(3),new BigDecimal(10));
            //开始导入数据
            dataCopy(appData, flowIdMap, sceneCodeMap,targetApp,tenantId,id,existSynonyms,currentUser,token,sourceAppCode,sectionCodeMap);
            // 10 of 10, stored as 1.00, marks completion for pollers.
            setProcess(id,targetApp,new BigDecimal(10),new BigDecimal(10));
            log.info("应用资产导入成功");
        }catch (Exception e){
            // Failure is recorded as progress -1 with the exception text, under the same key as
            // the task's progress.
            JSONObject value = new JSONObject();
            value.put("progress", new BigDecimal(-1));
            value.put("message",String.valueOf(e));
            redisService.hSet("AGILE_APP_IMPORT_" + targetApp, id, value, expireTime);
            // Undoes what the maps recorded before the rethrow; the caller has already returned,
            // so the rethrow only ends the task.
            cleanAppAssetsData(flowIdMap,sceneCodeMap,sectionCodeMap,existSynonyms,baseStandardParams,baseTargets,targetApp);
            throw new BusinessException(e);
        }
    }

    /**
     * Reverses a failed import using the maps dataCopy filled. It deletes new flows with their
     * actions and relations, new triggers and new sections. It resets the target's synonyms to the
     * snapshot and removes selected standard params and targets by data name and code.
     */
    private void cleanAppAssetsData(Map<String, String> flowIdMap, Map<String,String> sceneCodeMap, Map<String,String> sectionCodeMap, List<Synonym> existSynonyms,List<StandardParams> baseStandardParams,List<SceneTemplateConfig> baseTargets,String targetApp){
        // Deletes the flows, and the action metadata and relations under the same flow codes, for
        // the values of flowIdMap, which are the new flow codes.
        if(!CollectionUtils.isEmpty(flowIdMap)){
            // A set, so a flow code recorded twice is deleted once.
            Set<String> flowCodes = new HashSet<>(flowIdMap.values());
            for(String code:flowCodes){
                if(StringUtils.isEmpty(code)){
                    continue;
                }
                // Flows are deleted by new code; action metadata and relations are matched by the
                // same code in their dataFlowCode field.
                dataFlowDao.delete(code);
                mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("dataFlowCode").is(code).and("application").is(targetApp)), ActionMetaData.class);
                mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("dataFlowCode").is(code).and("application").is(targetApp)),ActionFieldRelation.class);
            }
        }

        // Values are the new trigger codes, covering scenes, big screens and metrics inserted so
        // far.
        if(!CollectionUtils.isEmpty(sceneCodeMap)){
            for(String code:sceneCodeMap.values()){
                sceneTriggerDao.delete(code);
            }
        }
        // The values are the newly created section codes.
        if(!CollectionUtils.isEmpty(sectionCodeMap)){
            // Sections are removed through the multi-version decorator, matched by code and
            // application.
            mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("code").in(sectionCodeMap.values()).and("application").is(targetApp)), SectionConfig.class);
        }
        // The snapshot's objectIds are cleared, so its synonyms are inserted as new documents
        // after all of the app's synonyms are removed.
        if(!CollectionUtils.isEmpty(existSynonyms)){
            existSynonyms.forEach(e->{
                e.setObjectId(null);
            });
            // Removes every synonym of the target app, including any inserted by this import.
            synonymDao.remove(new Query(Criteria.where("appCode").is(targetApp)));
            synonymDao.insertAll(existSynonyms);
        }
        // Removes params of the target app whose data_name was among the selected ones, whether or
        // not this import created them.
        if(!CollectionUtils.isEmpty(baseStandardParams)){
            List<String> dataNames = baseStandardParams.stream().map(StandardParams::getData_name).collect(Collectors.toList());
            // Scoped to targetApp.
            standardParamsDao.remove(new Query(Criteria.where("application").is(targetApp).and("data_name").in(dataNames)));
        }
        // Same approach for targets, matched by selected code.
        if(!CollectionUtils.isEmpty(baseTargets)){
            List<String> codes = baseTargets.stream().map(SceneTemplateConfig::getCode).collect(Collectors.toList());
            sceneTemplateConfigDao.remove(new Query(Criteria.where("application").is(targetApp).and("code").in(codes)));
        }
    }

    /**
     * 从zip包中解析数据
     * @param jsonObject
     * @param appCode
     * @return
     */
    private JSONObject parseDataFromZip(JSONObject jsonObject,String appCode){
        // 选中的全景
        List<SceneBriefing> baseTriggers = new ArrayList<>();
        // 选中的大屏
        List<SceneBriefing> baseBigScreens = new ArrayList<>();
        // 选中的指标
        List<SceneBriefing> baseMetrics = new ArrayList<>();
        // 选中的流程
        List<DataFlowBriefing> baseDataFlows = new ArrayList<>();
        // 选中的标准参数
        List<StandardParams>  standardParams = new ArrayList<>();
        // 选中的业务变量
        List<BusinessVariables> businessVariables = new ArrayList<>();
        // 选中的业务类型
        List<BusinessType> businessTypes = new ArrayList<>();
        //选中的目标对象
        List<SceneTemplateConfig> targets = new ArrayList<>();
        //选中的分类
        List<Classification> classifications = new ArrayList<>();
        //选中的章节
        List<SectionConfigBriefing> baseSections = new ArrayList<>();
        // Reads the briefing lists under the "base" keys, plus the full lists of params,
        // variables, types, targets and classifications. Those full objects are what
        // repeatabilityCheck flags.
        JSONArray sections = jsonObject.getJSONArray("baseSections");
        if (!CollectionUtils.isEmpty(sections)) {
            baseSections = sections.toJavaList(SectionConfigBriefing.class);
        }
        // Scene and big-screen briefings are returned without duplicate checks.
        JSONArray triggers = jsonObject.getJSONArray("baseTriggers");
        if (!CollectionUtils.isEmpty(triggers)) {
            baseTriggers = triggers.toJavaList(SceneBriefing.class);
        }
        JSONArray bigScreens = jsonObject.getJSONArray("baseBigScreens");
        if(!CollectionUtils.isEmpty(bigScreens)){
            baseBigScreens = bigScreens.toJavaList(SceneBriefing.class);
        }
        JSONArray metrics = jsonObject.getJSONArray("baseMetrics");
        if(!CollectionUtils.isEmpty(metrics)){
            baseMetrics = metrics.toJavaList(SceneBriefing.class);
        }
        JSONArray dataFlows = jsonObject.getJSONArray("baseDataFlows");
        if(!CollectionUtils.isEmpty(dataFlows)){
            baseDataFlows = dataFlows.toJavaList(DataFlowBriefing.class);
        }
        // Classifications come from the full documents, so the repeat flag is set on them
        // directly.
        JSONArray classificationList = jsonObject.getJSONArray("classifications");
        if(!CollectionUtils.isEmpty(classificationList)){
            classifications = classificationList.toJavaList(Classification.class);
        }
        JSONArray standardParamList = jsonObject.getJSONArray("standardParams");
        if(!CollectionUtils.isEmpty(standardParamList)){
            standardParams = standardParamList.toJavaList(StandardParams.class);
        }
        JSONArray businessVariableList = jsonObject.getJSONArray("businessVariables");
        if(!CollectionUtils.isEmpty(businessVariableList)){
            businessVariables = businessVariableList.toJavaList(BusinessVariables.class);
        }
        JSONArray businessTypeList = jsonObject.getJSONArray("businessTypes");
        if(!CollectionUtils.isEmpty(businessTypeList)){
            businessTypes = businessTypeList.toJavaList(BusinessType.class);
        }
        JSONArray targetDatas = jsonObject.getJSONArray("targetDatas");
        if(!CollectionUtils.isEmpty(targetDatas)){
            targets = targetDatas.toJavaList(SceneTemplateConfig.class);
        }
        //检查重复性
        repeatabilityCheck(baseMetrics,classifications,standardParams,targets,businessVariables,businessTypes,appCode);
        // repeatabilityCheck has already set isRepeat flags and existMaps on these objects in
        // place.
        JSONObject result = new JSONObject();
        result.put("triggers",baseTriggers);
        result.put("bigScreens",baseBigScreens);
        result.put("metrics",baseMetrics);
        result.put("dataFlows",baseDataFlows);
        result.put("targetDatas",targets);
        result.put("standardParams",standardParams);
        result.put("businessVariables",businessVariables);
        result.put("businessTypes",businessTypes);
        result.put("classifications",classifications);
        // Synonyms are returned as raw JSON, with no duplicate check.
        result.put("synonyms",jsonObject.getJSONArray("synonyms"));
        // Sections are returned under "baseSections", unlike the other kinds, which use their
        // import request key.
        result.put("baseSections",baseSections);
        return result;
    }

    /**
     * 导入标准参数
     */
    private JSONObject mapStandardParams(List<StandardParamsExcelVo> list,List<StandardParams> params, String appCode){
        // Validates every row first; any failing row blocks the whole upload, and nothing is
        // inserted.
        ErrorExcelVo<StandardParamsExcelVo> errorParams = checkParamsOnList(list,params);
        if (errorParams != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("msg", "上传标准参数内容未通过校验，请检查");
            // fileName is the UUID id of the stored error record, which downErrorData later
            // fetches.
            jsonObject.put("fileName", errorParams.getId());
            errorSynonymDao.insert(errorParams);
            return jsonObject;
        }
        // Translations are fetched in one batch before the loop, keyed by data_name.
        Map<String, Map<String,MultiLanguageDTO>> transResult = null;
        // Data name to display name; a data name repeated in the sheet keeps only its last name.
        Map<String,String> transReq = new HashMap<>();
        list.forEach(e->{
            transReq.put(e.getData_name(),e.getName());
        });
        transResult = translateService.translateBatch(transReq,"name");
        List<StandardParams> configList = new ArrayList<>();

        // The creator is read from the current user, so this must run on the request thread.
        String name =UserHelper.getCurrentUser().getName();
        for (StandardParamsExcelVo vo : list) {
            StandardParams config = new StandardParams();
            config.setData_name(vo.getData_name());
            config.setName(vo.getName());
            config.setData_type(vo.getData_type());
            config.setApplication(appCode);
            config.setCreateBy(name);
            config.setCreateDate(new Date());
            config.setEditDate(new Date());
            config.setEditBy(name);
            // Without translations, lang stays unset.
            if(!CollectionUtils.isEmpty(transResult)){
                config.setLang(transResult.get(vo.getData_name()));
            }
            configList.add(config);
        }
        // All rows are inserted in one batch.
        standardParamsDao.insertAllAgileData(configList);
        // Null signals success to uploadParamsData and uploadData.
        return null;
    }

    /**
     * Checks each uploaded row and returns the failing rows, with the reason appended to the
     * offending cell text, or null if all pass. Rules: data_name must be non-empty, new to the
     * app, at most 30 characters and only letters, digits and underscores. name must be non-empty,
     * new, and at most 50 characters. data_type must be one of dataTypeMap's values.
     */
    private ErrorExcelVo<StandardParamsExcelVo> checkParamsOnList(List<StandardParamsExcelVo> list,List<StandardParams> params) {
        List<String> dataNames = params.stream().map(StandardParams::getData_name).collect(Collectors.toList());
        List<String> names = params.stream().map(StandardParams::getName).collect(Collectors.toList());
        List<StandardParamsExcelVo> errVos = new ArrayList<>();
        for (StandardParamsExcelVo vo : list){
            // flag marks the row as failing once any rule fails; later rules still run and append
            // their own notes.
            boolean flag = false;
            if(StringUtils.isEmpty(vo.getData_name())){
                vo.setData_name("字段不能为空");
                flag = true;
            }else {
                // Later checks run on the annotated text. An existing "order_id" gets the suffix
                // appended, and the suffix's characters then fail the pattern check too, so the
                // row carries both notes.
                if (dataNames.contains(vo.getData_name())) {
                    vo.setData_name(vo.getData_name() + "(该字段已存在)");
                    flag = true;
                }
                // Length is measured on the text as it stands after any earlier annotation.
                if(vo.getData_name().length()>30){
                    vo.setData_name(vo.getData_name() + "(字段长度超限)");
                    flag = true;
                }
                // * allows the empty string, but empty data names were already handled in the
                // branch above.
                Pattern pattern1 = Pattern.compile("[a-zA-Z0-9_]*");
                Matcher matcher = pattern1.matcher(vo.getData_name());
                if(!matcher.matches()){
                    vo.setData_name(vo.getData_name() + "(字段只能包含英文字母数字下划线)");
                    flag = true;
                }
            }
            if(StringUtils.isEmpty(vo.getName())){
                vo.setName("字段说明不能为空");
                flag = true;
            }else {
                // Duplicate names are checked against the app's existing params only.
                if (names.contains(vo.getName())) {
                    vo.setName(vo.getName() + "(该字段说明已存在)");
                    flag = true;
                }
                // Length is checked after the duplicate note, if any, was appended.
                if(vo.getName().length()>50){
                    vo.setName(vo.getName() + "(字段说明长度超限)");
                    flag = true;
                }
            }
            if (StringUtils.isEmpty(vo.getData_type())) {
                vo.setData_type("字段类型不能为空");
                flag = true;
            }else{
                // Only the internal codes are accepted, so a label-form data_type fails here.
                if(!dataTypeMap.containsValue(vo.getData_type())){
                    vo.setData_type("字段类型不支持");
                    flag = true;
                }
            }
            // Failing rows are collected; passing rows are not returned.
            if (flag) {
                errVos.add(vo);
            }
        }
        // No errors returns null, which mapStandardParams treats as passing.
        if (CollectionUtils.isEmpty(errVos)) {
            return null;
        }
        ErrorExcelVo<StandardParamsExcelVo> vo = new ErrorExcelVo<>();
        vo.setExcelVos(errVos);
        // A random UUID becomes the error record id handed back to the client as fileName.
        vo.setId(UUID.randomUUID().toString());
        return vo;
    }


    /**
     * @param  response
     * @param  fileName
     * @return void
     * @description 设置文件下载的响应头
     */
    private void setResponseHeader (HttpServletResponse response, String fileName) {
        // Sets download headers for a zip attachment; any exception is printed and swallowed, so
        // the download still proceeds.
        try {
            try {
                // Encodes with the platform default and decodes as UTF-8; when the default charset
                // is UTF-8, the name comes back unchanged.
                fileName = new String(fileName.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Exposes Content-Disposition so browser clients on other origins can read the file
            // name.
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            response.setContentType("application/octet-stream;charset=UTF-8");
            // The file name is also repeated in a custom fileName header below.
            response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
            response.addHeader("Pargam", "no-cache");
            response.addHeader("Cache-Control", "no-cache");
            response.addHeader("fileName", fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param  flow
     * @param  newAppCode
     * @param  date
     * @param  userName
     * @param  tenantId
     * @return String 新流程编码
     * @description 复制流程
     */
    private String copyDataFlows(DataFlow flow, String newAppCode, Date date, String userName, String tenantId,Map<String,String> nodeIdMap,String oldAppCode) {
        // Copies with new codes, unlocks, inserts, and returns the new flow code that dataCopy
        // stores in flowIdMap.
        DataFlow result = copyDataFlowsWithOutInsert(flow,newAppCode,date,userName,nodeIdMap,oldAppCode);
        // Standalone flow copies start unlocked, like copied triggers.
        result.setLockStatus(LockStatusEnum.UNLOCK.getCode());
        dataFlowDao.insert(result);
        return result.getCode();
    }

    /**
     * Returns an uninserted copy of flow with a new D code, new node ids, the app code replaced
     * and fresh audit fields. The node-id mappings are added to the shared nodeIdMap for later use
     * on triggers' actions and relations.
     */
    private DataFlow copyDataFlowsWithOutInsert(DataFlow flow, String newAppCode, Date date, String userName,Map<String,String> nodeIdMap,String oldAppCode) {
        //开始拷贝流程
        DataFlow flowCopy = JSONObject.parseObject(JSON.toJSONString(flow), DataFlow.class);
        // Clearing objectId makes the later insert create a new document.
        flowCopy.setObjectId(null);
        flowCopy.setApplication(newAppCode);
        // The new code is set before serialization, so it is not touched by node-id replacement.
        String newFlowCode = codeUniqueCheck.codeUniqueCheck("D", CodeGenerateUtil.generateCode("D"), dataFlowDao);
        flowCopy.setCode(newFlowCode);
        //将节点id先一一对应取出
        for (DataFlowNode node:flow.getDataFlowConfig().getNodes()){
            // Node ids are taken from the source flow; the copy has identical ones at this point.
            String oldNodeId = node.getNodeId();
            // getNewNodeId derives the new id from the node type and the old id.
            String newNodeId = CodeGenerateUtil.getNewNodeId(node.getNodeType(), oldNodeId);
            // Mappings accumulate across all flows of the import, so replacement below applies
            // every pair collected so far.
            nodeIdMap.put(oldNodeId, newNodeId);
            //处理micro_trans的情况
            if(StringUtils.equals(node.getNodeType(),"DATA_JOIN")){
                // A DATA_JOIN node's paired MICRO_TRANS id is mapped too. If old "DATA_JOIN_1"
                // becomes "DATA_JOIN_2", then "MICRO_TRANS_1" becomes "MICRO_TRANS_2".
                nodeIdMap.put(oldNodeId.replace("DATA_JOIN","MICRO_TRANS"),newNodeId.replace("DATA_JOIN","MICRO_TRANS"));
            }
        }
        // Textual replacement over the serialized copy rewrites node ids wherever they appear,
        // including edges and references.
        String flowStr = JSON.toJSONString(flowCopy);
        for(Map.Entry<String,String> entry:nodeIdMap.entrySet()){
            flowStr = flowStr.replaceAll(entry.getKey(),entry.getValue());
        }
        // Then the source app code is replaced, if one is known.
        if(StringUtils.isNotEmpty(oldAppCode)){
            flowStr = flowStr.replaceAll(oldAppCode,newAppCode);
        }
        // Parsed afresh; audit fields are set after this, so they are not subject to the
        // replacements.
        DataFlow result = JSON.parseObject(flowStr,DataFlow.class);
        result.setEditBy(userName);
        result.setCreateBy(userName);
        result.setEditDate(date);
        result.setCreateDate(date);
        return result;
    }

    /**
     * Builds the export package, writes it as one JSON file, zips it and streams the zip as an
     * attachment with a random name. Both temporary files are deleted afterwards. IO errors are
     * logged, not thrown.
     */
    @Override
    public void exportScenes(QuerySceneAllInfoRequest request, HttpServletResponse response) {
        // Collects full documents, briefings and related action data for the requested ids.
        ExportSceneAllDetail exportSceneAllDetail = getExportSceneAllDetail(request);

        String appCode = request.getAppCode();
        // Stored so that importing can replace this app code with the target's code.
        exportSceneAllDetail.setAppCode(appCode);
        // A round trip into a JSONObject before writing.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(exportSceneAllDetail));
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
        // as $ref references, so the importer sees plain copies.
        File file = FileUtil.writeString(JSON.toJSONString(jsonObject, SerializerFeature.DisableCircularReferenceDetect), UUID.randomUUID()+"_export.json", "utf-8");
        // ZipUtil.zip creates the zip next to the JSON file; both are removed in finally.
        File zipFile = ZipUtil.zip(file);
        try (FileInputStream inputStream = new FileInputStream(zipFile); OutputStream toClient = response.getOutputStream();) {
            // available() is used as the content length of the zip file stream.
            int len = inputStream.available();
            response.setContentLength(len);
            // 12 random characters with ".zip" appended form the download name.
            String fileName = CodeGenerateUtil.createRandomCharData(12);
            // Headers are set before the first byte is written.
            setResponseHeader(response, fileName + ".zip");
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // 写入输出流
                toClient.write(buffer, 0, bytesRead);
            }
            // Flushed before try-with-resources closes the response stream.
            toClient.flush();
        } catch (IOException e) {
            // Failures are only logged; the client may receive a truncated file.
            log.info("导出zip文件异常");
        }finally {
            //删除文件
            FileUtil.del(file);
            // Both temp files are removed whether or not streaming succeeded.
            FileUtil.del(zipFile);
        }
        return;
    }


    /**
     * Gathers everything the export needs from explicit id lists, with no dependency discovery.
     * Full documents go to the import; briefings ("base" lists) go to the preview for triggers,
     * big screens, sections, metrics and flows. Action metadata and relations are selected by the
     * flow codes of selected metrics and selected flows.
     */
    @Override
    public ExportSceneAllDetail getExportSceneAllDetail(QuerySceneAllInfoRequest request){
        // Kinds with no ids, or with no matches, stay unset in the result.
        ExportSceneAllDetail exportSceneAllDetail = new ExportSceneAllDetail();
        String appCode = request.getAppCode();
        //场景 ids
        List<String> sceneIds = request.getSceneIds();
        //大屏
        List<String> bigScreenIds = request.getBigScreenIds();
        //指标ids
        List<String> metricIds = request.getMetricIds();
        //流程ids
        List<String> dataFlowIds = request.getDataFlowIds();
        //同义词ids
        List<String> synonymIds = request.getSynonymIds();
        //目标对象ids
        List<String> targetDataIds = request.getTargetDataIds();
        //标准参数ids
        List<String> standardParamsIds = request.getStandardParamsIds();
        //业务参数ids
        List<String> businessVariableIds = request.getBusinessVariableIds();
        //业务类型ids
        List<String> businessTypeIds = request.getBusinessTypeIds();
        //分类codes
        List<String> classificationCodes = request.getClassificationCodes();
        //章节
        List<String> sectionIds = request.getSectionIds();

        // Scenes come with briefings from dealSceneBriefing, which leaves out scenes without show
        // data.
        if (CollUtil.isNotEmpty(sceneIds)) {
            List<SceneTrigger> sceneTriggers = sceneTriggerDao.getList(sceneIds);
            if (!CollectionUtils.isEmpty(sceneTriggers)) {
                exportSceneAllDetail.setTriggers(sceneTriggers);
                // Scene briefings include multilingual flow names via getTriggerLang.
                exportSceneAllDetail.setBaseTriggers(dealSceneBriefing(sceneTriggers));
            }
        }
        if(CollUtil.isNotEmpty(bigScreenIds)){
            List<SceneTrigger> bigScreens = sceneTriggerDao.getList(bigScreenIds);
            if(!CollectionUtils.isEmpty(bigScreens)){
                exportSceneAllDetail.setBigScreens(bigScreens);
                exportSceneAllDetail.setBaseBigScreens(dealScreenBriefing(bigScreens));
            }
        }
        // Section ids are matched against section codes.
        if(CollUtil.isNotEmpty(sectionIds)){
            // Found sections are exported in full alongside their briefings.
            List<SectionConfig> sectionConfigs = sectionConfigDao.find(new Query(Criteria.where("code").in(sectionIds)));
            if(CollUtil.isNotEmpty(sectionConfigs)){
                exportSceneAllDetail.setSectionConfigs(sectionConfigs);
                exportSceneAllDetail.setBaseSections(dealSectionBriefing(sectionConfigs));
            }
        }
        // Collects flow codes of metric flows and selected flows; action metadata and relations
        // are selected by it.
        List<String> dataFlowCodes = new ArrayList<>();
        if (CollUtil.isNotEmpty(metricIds)) {
            List<SceneTrigger> metrics = sceneTriggerDao.getMetricsWithDataFlow(metricIds);
            if (!CollectionUtils.isEmpty(metrics)) {
                exportSceneAllDetail.setMetrics(metrics);
                exportSceneAllDetail.setBaseMetrics(dealMetricBriefing(metrics));
                for(SceneTrigger metric:metrics){
                    // Each metric's embedded flow code is collected, so its actions and relations
                    // are exported too.
                    dataFlowCodes.add(metric.getMetric().getDataFlow().getCode());
                }
            }
        }

        // Called whether or not dataFlowIds has entries.
        List<DataFlow> dataFlows = dataFlowDao.getByIds(dataFlowIds);
        if (!CollectionUtils.isEmpty(dataFlows)) {
            exportSceneAllDetail.setDataFlows(dataFlows);
            List<DataFlowBriefing> dataFlowBriefings = new ArrayList<>();
            for (DataFlow dataFlow : dataFlows) {
                DataFlowBriefing dataFlowBriefing = TypeCastUtil.getDataFlowBriefing(dataFlow);
                if (dataFlowBriefing != null) {
                    dataFlowBriefings.add(dataFlowBriefing);
                }
                // Added even when no briefing was built for the flow.
                dataFlowCodes.add(dataFlow.getCode());
            }
            exportSceneAllDetail.setBaseDataFlows(dataFlowBriefings);
        }
        if(!CollectionUtils.isEmpty(targetDataIds)){
            // Target templates are loaded by id.
            List<SceneTemplateConfig> sceneTemplateConfigs = sceneTemplateConfigDao.findByIds(targetDataIds);
            if(!CollectionUtils.isEmpty(sceneTemplateConfigs)){
                exportSceneAllDetail.setTargetDatas(sceneTemplateConfigs);
            }
        }
        if(!CollectionUtils.isEmpty(synonymIds)){
            // Synonyms are loaded by id within the app.
            List<Synonym> synonyms = synonymDao.findList(synonymIds, appCode);
            if(!CollectionUtils.isEmpty(synonyms)){
                exportSceneAllDetail.setSynonyms(synonyms);
            }
        }
        if(CollUtil.isNotEmpty(classificationCodes)){
            // Classifications are loaded by code within the app.
            List<Classification> classifications = classificationService.getList(appCode, classificationCodes);
            if(CollUtil.isNotEmpty(classifications)){
                exportSceneAllDetail.setClassifications(classifications);
            }
        }
        if(!CollectionUtils.isEmpty(standardParamsIds)){
            List<StandardParams> standardParams = standardParamsDao.findByIds(standardParamsIds);
            if(!CollectionUtils.isEmpty(standardParams)){
                exportSceneAllDetail.setStandardParams(standardParams);
            }
        }
        if(!CollectionUtils.isEmpty(businessVariableIds)){
            List<BusinessVariables> businessVariables = businessVariablesDao.findByIds(businessVariableIds);
            if(!CollectionUtils.isEmpty(businessVariables)){
                exportSceneAllDetail.setBusinessVariables(businessVariables);
            }
        }
        if(!CollectionUtils.isEmpty(businessTypeIds)){
            // Business type ids are used as codes.
            List<BusinessType> businessTypes = businessTypeDao.findByCodes(businessTypeIds, appCode);
            if(!CollectionUtils.isEmpty(businessTypes)){
                exportSceneAllDetail.setBusinessTypes(businessTypes);
            }
        }
        // Action metadata for every collected flow code.
        List<ActionMetaData> actionMetaDataList = actionMetaDataDao.getActionMetaDataListByDataFlowCodes(dataFlowCodes);
        if(!CollectionUtils.isEmpty(actionMetaDataList)){
            exportSceneAllDetail.setActionMetaDatas(actionMetaDataList);
        }
        // Field relations for the same flow codes.
        List<ActionFieldRelation> actionFieldRelations = actionFieldRelationMongoDao.getListByDataFlowCodes(dataFlowCodes);
        if(!CollectionUtils.isEmpty(actionFieldRelations)){
            exportSceneAllDetail.setActionFieldRelations(actionFieldRelations);
        }
        return exportSceneAllDetail;
    }

    /**
     * One briefing per section via TypeCastUtil; empty input returns an empty list.
     */
    private List<SectionConfigBriefing> dealSectionBriefing(List<SectionConfig> sectionConfigs){
        if(CollectionUtils.isEmpty(sectionConfigs)){
            return new ArrayList<>();
        }
        List<SectionConfigBriefing> sectionBriefings = new ArrayList<>();
        for(SectionConfig sectionConfig:sectionConfigs){
            sectionBriefings.add(TypeCastUtil.getSectionBriefings(sectionConfig));
        }
        return sectionBriefings;
    }
    /**
     * Scene briefings with the last show data's flow name, the target name and multilingual names.
     * Scenes without show data are skipped and get no briefing.
     */
    private List<SceneBriefing> dealSceneBriefing(List<SceneTrigger> sceneTriggers) {
        if (CollectionUtils.isEmpty(sceneTriggers)) {
            return new ArrayList<>();
        }
        List<SceneBriefing> sceneBriefings = new ArrayList<>();
        for (SceneTrigger sceneTrigger : sceneTriggers) {
            SceneBriefing sceneBriefing = TypeCastUtil.getSceneBriefing(sceneTrigger);
            List<ShowData> showDatas = sceneTrigger.getShowData();
            SceneTemp sceneTemp = sceneTrigger.getSceneTemp();
            // Skipping here drops the scene from the returned list.
            if (CollectionUtils.isEmpty(showDatas)) {
                continue;
            }
            //获取其中的流程
            for (ShowData showData : showDatas) {
                BasicConfig basicConfig = showData.getBasicConfig();
                if (basicConfig != null) {
                    // Overwritten for each show data, so the last one's flow name is kept.
                    sceneBriefing.setRelatedDataFlowName(basicConfig.getDataFlowName());
                }
            }
            if(sceneTemp!=null){
                sceneBriefing.setTargetName(sceneTemp.getTargetName());
            }
            sceneBriefing.setLang(getTriggerLang(sceneTrigger));
            sceneBriefings.add(sceneBriefing);
        }
        return sceneBriefings;
    }

    /**
     * Big-screen briefings with audit fields and lang. The related flow field holds the last
     * top-level section's flow code, whereas querySceneAllInfo uses the first.
     */
    private List<SceneBriefing> dealScreenBriefing(List<SceneTrigger> sceneTriggers) {
        if (CollectionUtils.isEmpty(sceneTriggers)) {
            return new ArrayList<>();
        }
        List<SceneBriefing> sceneBriefings = new ArrayList<>();
        for (SceneTrigger sceneTrigger : sceneTriggers) {
            SceneBriefing sceneBriefing = TypeCastUtil.getSceneBriefing(sceneTrigger);
            sceneBriefing.setCreateBy(sceneTrigger.getCreateBy().toString());
            sceneBriefing.setEditBy(sceneTrigger.getEditBy().toString());
            if (sceneTrigger.getBigScreen() != null && !CollectionUtils.isEmpty(sceneTrigger.getBigScreen().getSectionConfigs())) {
                List<SectionConfig> sectionConfigs = sceneTrigger.getBigScreen().getSectionConfigs();
                for(SectionConfig sectionConfig :sectionConfigs){
                    // Overwritten for each section; only the last flow code remains.
                    sceneBriefing.setRelatedDataFlowName(sectionConfig.getFlowCode());
                }
            }
            sceneBriefing.setLang(sceneTrigger.getLang());
            sceneBriefings.add(sceneBriefing);
        }
        return sceneBriefings;
    }

    /**
     * Metric briefings with audit fields, lang and a code-to-name map of referenced metrics.
     * dataCopy uses that map to find the same-named metrics in the target app.
     */
    private List<SceneBriefing> dealMetricBriefing(List<SceneTrigger> sceneTriggers) {
        if(CollectionUtils.isEmpty(sceneTriggers)){
            return new ArrayList<>();
        }
        List<SceneBriefing> sceneBriefings = new ArrayList<>();
        for(SceneTrigger sceneTrigger : sceneTriggers){
            SceneBriefing sceneBriefing = TypeCastUtil.getSceneBriefing(sceneTrigger);
            sceneBriefing.setCreateBy(sceneTrigger.getCreateBy().toString());
            sceneBriefing.setEditBy(sceneTrigger.getEditBy().toString());
            sceneBriefing.setLang(sceneTrigger.getLang());
            sceneBriefings.add(sceneBriefing);
            // Each metric with references costs one extra query.
            List<String> quoteCodes = sceneTrigger.getMetric().getQuoteCodes();
            if(!CollectionUtils.isEmpty(quoteCodes)){
                // Codes that no longer resolve are left out of the map.
                List<SceneTrigger> quotes = sceneTriggerDao.getList(quoteCodes);
                Map<String,String> metricMap = new HashMap<>();
                quotes.forEach(e->{
                    metricMap.put(e.getCode(),e.getName());
                });
                // The map is only set when the metric has references.
                sceneBriefing.setRelateMetrics(metricMap);
            }
        }
        return sceneBriefings;
    }

    /**
     * Builds the multilingual names shown for a scene. relatedDataFlowName joins all show data
     * flow names with commas in zh_CN, and the zh_TW names where present. templateName and
     * targetName are taken from the scene template's lang or, if that is empty, translated on the
     * fly. Names "A" and "B" give zh_CN "A,B".
     */
    private Map<String, MultiLanguageDTO> getTriggerLang(SceneTrigger trigger){
        List<ShowData> showDatas = trigger.getShowData();
        StringBuilder dataFlowNames = new StringBuilder();
        StringBuilder dataFlowNamesTw = new StringBuilder();
        if(!CollectionUtils.isEmpty(showDatas)){
            for(int i=0;i<showDatas.size();i++){
                // Every show data is expected to carry a basic config with a lang map.
                String dataFlowName = showDatas.get(i).getBasicConfig().getDataFlowName();
                // The zh_TW name is read from the basic config's lang entry "dataFlowName".
                MultiLanguageDTO multiLanguageDTO = (MultiLanguageDTO) showDatas.get(i).getBasicConfig().getLang().get("dataFlowName");
                // The last element gets no trailing comma.
                if(i==showDatas.size()-1){
                    dataFlowNames.append(dataFlowName);
                    if(Objects.nonNull(multiLanguageDTO)){
                        dataFlowNamesTw.append(multiLanguageDTO.getZh_TW());
                    }
                }else{
                    dataFlowNames.append(dataFlowName).append(",");
                    if(Objects.nonNull(multiLanguageDTO)){
                        dataFlowNamesTw.append(multiLanguageDTO.getZh_TW()).append(",");
                    }

                }
            }
        }

        // en_US is not filled for the joined flow names.
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN(dataFlowNames.toString());
        multiLanguageDTO.setZh_TW(dataFlowNamesTw.toString());
        // The joined names are stored under "relatedDataFlowName".
        lang.put("relatedDataFlowName",multiLanguageDTO);
        // Without a scene template, or without a lang map on it, only the flow names are returned.
        if(null!=trigger.getSceneTemp()&&null!=trigger.getSceneTemp().getLang()){
            Map<String, MultiLanguageDTO> tempLang = trigger.getSceneTemp().getLang();
            // Stored template and target translations are reused when the lang map is non-empty.
            if(!CollectionUtils.isEmpty(tempLang)){
                lang.put("templateName",tempLang.get("templateName"));
                lang.put("targetName",tempLang.get("targetName"));
            }else{
                // Translation request keyed by field name, one entry each for template and target
                // name.
                Map<String, String> translateReq = new HashMap<>();
                translateReq.put("templateName",trigger.getSceneTemp().getTemplateName());
                translateReq.put("targetName",trigger.getSceneTemp().getTargetName());
                // The result is keyed by the request keys, each holding a map read under "name".
                Map<String, Map<String, MultiLanguageDTO>> name = translateService.translateBatch(translateReq, "name");
                if(!CollectionUtils.isEmpty(name)){
                    Map<String, MultiLanguageDTO> templateName = name.get("templateName");
                    Map<String, MultiLanguageDTO> targetName = name.get("targetName");
                    // Each translated name is taken from the nested "name" entry.
                    lang.put("templateName",templateName.get("name"));
                    lang.put("targetName",targetName.get("name"));
                }
            }
            // Both paths return the same map object.
            return lang;
        }
        return lang;
    }
}
