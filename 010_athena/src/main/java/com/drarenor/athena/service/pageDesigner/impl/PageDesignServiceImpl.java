/*
 * Assembles the data a page-preview renderer needs for one task page, hands it to the UI bot
 * service, and keeps a page design's mobile DSLs and stored UI element records aligned with its
 * desktop DSLs. For a preview, process calls request4Methods, which gathers locale-resolved action
 * metadata, a task definition, rule documents, field tags, the stored UI element and published
 * data views into one map. That map and the caller's IAM token go to uiBotServiceApiHelper, and
 * the key it returns goes back to the caller. Separate entry points read and write single Redis
 * values and rewrite one page design with its UI element records.
 */
package com.drarenor.athena.service.pageDesigner.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.compile.impl.DataViewCompile;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.activityConfigs.ActivityConfigsMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslMobile;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.PublishDataViewInfo;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.ActionRequestMetadataDTO;
import com.drarenor.athena.dto.action.ActionResponseMetadataDTO;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.FieldDataPrecision;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.ProdType;
import com.drarenor.athena.dto.action.fromKg.ActionMetadataDTO;
import com.drarenor.athena.dto.action.fromKg.ApiDataFieldLocaleMetadataDTO;
import com.drarenor.athena.dto.action.fromKg.EspActionMetadataDTO;
import com.drarenor.athena.dto.action.fromKg.GetActionLocaleResponseDTO;
import com.drarenor.athena.dto.pageDesigner.fromKg.ActivityKgDto;
import com.drarenor.athena.dto.pageDesigner.fromKg.req.PagePreviewReq;
import com.drarenor.athena.dto.pageDesigner.fromKg.req.TagQueryReq;
import com.drarenor.athena.dto.pageDesigner.fromKg.resp.TagDataResp;
import com.drarenor.athena.dto.pageDesigner.fromKg.resp.TagSimpleDataDto;
import com.drarenor.athena.http.UiBotServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.Field;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.pageDesigner.PageDesignService;
import com.drarenor.athena.service.pageDesigner.RulesMongoDBManager;
import com.drarenor.athena.service.pageDesigner.copySubPage.PageDesignSubPageHandler;
import com.drarenor.athena.service.tag.AdTagService;
import com.drarenor.athena.utils.CommonUtils;
import com.drarenor.athena.utils.ProcessConvertElementUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PageDesignServiceImpl implements PageDesignService {
    /**
     * Supplies the raw Mongo collections that getList reads rule documents from, created or
     * fetched with the index names getList passes.
     */
    @Autowired
    private RulesMongoDBManager rulesMongoDBManager;
    @Autowired
    private AdTagService adTagService;
    @Autowired
    private Neo4jActivityService neo4jActivityService;
    @Autowired
    private RedisService redisService;
    @Autowired
    private ModuleConfig moduleConfig;
    /**
     * Main store for tasks, page views, activity configs, page designs, action metadata, task
     * relations, UI elements and data views; most lookups in this class go through it by code or
     * by a criteria query.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    private UiBotServiceApiHelper uiBotServiceApiHelper;
    @Autowired
    private ActivityConfigsMongoDao activityConfigsMongoDao;
    @Autowired
    private PageDesignDao pageDesignDao;
    @Autowired
    private DataViewCompile dataViewCompile;
    /**
     * Filled by setActionService, whose qualifier selects the bean named actionServiceImpl; read
     * only by the two-argument actionMetadataProcess.
     */
    private ActionService actionService;

    @Autowired
    private ProcessMongoDao processMongoDao;

    @Autowired
    private PageDesignSubPageHandler pageDesignSubPageHandler;

    @Autowired
    private PageUIElementDao pageUIElementDao;

    @Autowired
    private ProcessConvertElementUtil processConvertElementUtil;

    @Autowired
    public void setActionService(@Qualifier("actionServiceImpl") ActionService actionService) {
        this.actionService = actionService;
    }

    /**
     * Appended to "get" by getTargetLang to form the reflective getter names getDescription and
     * getRemark on field metadata.
     */
    public static final String DESCRIPTION_FILED = "Description";

    public static final String REMARK_FILED = "Remark";

    public static final String CURRENT_BRANCH = "develop";

    /**
     * Returns code -98 when request4Methods gives an empty map, which is also what request4Methods
     * returns after any internal exception, so -98 covers both cases. Otherwise the map and the
     * current IAM token go to processReform, and its returned key is wrapped as a JSON object with
     * the single entry key. Any other exception becomes code -1 with the exception message
     * appended.
     */
    @Override
    public ResultBean process(PagePreviewReq param, String locale) {
        // Still null while request4Methods runs, so that call's log lines show a null key; it gets
        // a value only once processReform returns.
        String redisKey = null;
        try {
            //組裝requestBody
            Map<String, Object> result = request4Methods(param, locale, redisKey);
            if(MapUtils.isEmpty(result)){
                return ResultBean.fail(-98, "Origin 4 method exception.");
            }
            //拿到reform API 所需要的token
            String token = UserHelper.getCurrentIamToken();
            //request reform API
            redisKey = uiBotServiceApiHelper.processReform(result, token);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", redisKey);
            return ResultBean.success(jsonObject);
        } catch (Exception e) {
            log.error("redisKey={},e:{}", redisKey, e);
            return ResultBean.fail(-1, "System err." + "detail message: " + e.getMessage());
        }

    }

    /**
     * A missing key gives an empty string rather than null; otherwise the stored object's toString
     * is returned.
     */
    @Override
    public String redisValue(String key) {
        Object obj = redisService.get(key);
        if (Objects.isNull(obj)) {
            return "";
        }
        return obj.toString();
    }

    @Override
    public void redisData(String key, String token) {
        // Stores the value under the key through redisService.set with only these two arguments.
        redisService.set(key, token);
    }

    @Override
    public void pathModify(String application, String pageDesignCode) {
        Criteria criteria = Criteria.where("application").is(application);
        if (StringUtils.isNotBlank(pageDesignCode)) {
            criteria.and("pageDesignCode").is(pageDesignCode);
        }
        Query query = new Query(criteria);
        List<PageDesign> pageDesignList = mongoMultiVersionsRepositoryDecorator.find("pageDesign", query, PageDesign.class);


    }

    private String httpRemoteServer(String redisKey, String locale) {
        try {
            String url = moduleConfig.getUibot().getDomain() + "/api/ai/v1/bot/designer/page/preview/show" + "?key=" + redisKey;
            String response = HttpUtil.createGet(url)
                    .header("Content-Type", "application/json")
                    .header("locale", locale)
                    .execute()
                    .body();
            return response;
        } catch (Exception e) {
            log.error("redisKey={},httpRemoteServer exception:{}", redisKey, e);
            return null;
        }
    }

    /*
      做4個動作的查詢
     */
    @Override
    public Map<String, Object> request4Methods(PagePreviewReq param, String locale, String redisKey) {
        return request4Methods(param, locale, redisKey, null);
    }

    /*
     做4個動作的查詢
    */
    @Override
    public Map<String, Object> request4Methods(PagePreviewReq param, String locale, String redisKey, String productName) {
        // Result keys are pageCode, metadata, taskDefinition, rules and tags, plus
        // pageUIElementMap and dataViewMap when found. An exception from any step outside
        // putDataViewMap aborts the build and returns the shared immutable empty map, which
        // process reports as failure; putDataViewMap catches and logs its own errors, so a data
        // view problem only drops that key.
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("pageCode", param.getPageCode());
            Object metadata = getActionMetadata(param.getActionId(), locale, productName);
            result.put("metadata", metadata);
            log.info("redisKey={},getActionMetadata success.metadata={}", redisKey, JSONObject.toJSONString(metadata));
            // Passes the request's tttFlag, processId and node through, so the definition can come
            // from a process node instead of a stored task or activity.
            Object taskDefinition = getTaskDefinition(param.getTaskCode(), param.getPageCode(), param.getTttFlag(), param.getProcessId(), param.getNode());
            result.put("taskDefinition", taskDefinition);
            log.info("redisKey={},getTaskDefinition success.taskDefinition={}", redisKey, JSONObject.toJSONString(taskDefinition));
            // A null count becomes -1, which getList treats as no limit. getRuleQueryData returns
            // a map whose only key is rules, so only that list goes into the result.
            Map<String, List> ruleData = (Map<String, List>) getRuleQueryData(param.getTaskCode(), Objects.isNull(param.getCount()) ? -1 : param.getCount(), locale, param.getDomain());
            result.put("rules", ruleData.get("rules"));
            log.info("redisKey={},getRuleQueryData success.ruleData={}", redisKey, JSONObject.toJSONString(ruleData));
            // getTagQueryData reads the relation ids by position: index 0 is the action type used
            // as a filter, index 1 is the task code used to find the task relation.
            Object tagData = getTagQueryData(new TagQueryReq(param.getActionId(), Arrays.asList(param.getType(), param.getTaskCode())));
            result.put("tags", tagData);
            log.info("redisKey={},getTagQueryData success.tagData={}", redisKey, JSONObject.toJSONString(tagData));
            // 查詢 UI構建 狀態下的動作設定
            putPageUIElementMap(param, result);
            // 添加dataView相关数据
            putDataViewMap(param.getTaskCode(), result);
            return result;
        } catch (Exception e) {
            log.error("redisKey={},request4Methods exception:{}", redisKey, e);
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Wraps the element found for this page and task in a one-entry map keyed by the element's own
     * code; with no element, or an element without a code, the key is left out of the result.
     */
    private void putPageUIElementMap(PagePreviewReq param, Map<String, Object> result) {
        //用于查询pageUIElement动作信息
        PageUIElement pageUIElement = queryPageUIElement(param.getPageCode(), param.getTaskCode());
        if (pageUIElement != null && pageUIElement.getCode() != null) {
            Map<String, Object> map = new HashMap<>();
            map.put(pageUIElement.getCode(), pageUIElement);
            result.put("pageUIElementMap", map);
        }
    }

    @Override
    public Object getTaskDefinition(String taskCode, String pageCode, boolean tttFlag, String processId, ProcessConfigNode node) {
        // Resolves a JSON task definition from one of four sources: with tttFlag, a process node
        // converted into a task; otherwise a Task with the PageView named by its pageCode; with no
        // Task, a graph-store activity that is either model-driven, read from the PageDesign DSL,
        // or backed by an ActivityConfig copied into a PageView. All except the model-driven path
        // end in the shared tail that copies PageView settings.
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(taskCode), Task.class);
        ActivityKgDto activity = new ActivityKgDto();
        PageView pageView = new PageView();
        boolean isModelDriven = false;
        String pattern = "";
        String category = "";
        String application = "";
        JSONObject taskDefinition = null;
        // Process-node path: only a non-null processId plus a node whose id equals taskCode
        // produces a definition. Otherwise taskDefinition stays null and is replaced by an empty
        // object below, and pageView stays the fresh empty instance, so the tail adds only the
        // identity keys.
        if (tttFlag) {
            com.drarenor.athena.mongodb.domain.process.Process process;
            if (processId != null) {
                process = processMongoDao.findByProcessId(processId);
                if (node != null && taskCode.equals(node.getId())) {
                    //传入节点转为task
                    log.info("process node type is:{}", node.get_nodeType());
                    String content = processConvertElementUtil.getContent();
                    taskDefinition = processConvertElementUtil.getNodeToTask(content, node, process);
                    // Checked only when JVM assertions are enabled; otherwise a null from
                    // getNodeToTask fails on the next line with a NullPointerException.
                    assert taskDefinition != null;
                    pattern = taskDefinition.getString("pattern");
                    category = taskDefinition.getString("category");
                    application = taskDefinition.getString("application");
                    // The node's name is copied to activityName here because the shared tail
                    // writes activityName only when tttFlag is false.
                    taskDefinition.put("activityName", taskDefinition.getString("name"));
                    pageView = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(taskCode), PageView.class);
                }
            }
        } else {
            // No Task document exists for the code, so the graph-store activity is used instead;
            // when neither exists the call fails with BusinessException code -1.
            if (task == null) {
                Neo4jActivity ac = neo4jActivityService.findNeo4jActivityByCode(taskCode);
                if (ac == null) {
                    throw new BusinessException(-1, "Task not found:" + taskCode);
                }
                application = ac.getNameSpace();
                pattern = ac.getPattern();
                category = ac.getCategory();
                // Model-driven activities skip the ActivityConfig copy: the activity DTO stays
                // empty and their pages and data sources come from the PageDesign in the
                // isModelDriven block.
                if ("MODEL_DRIVEN".equals(ac.getSourceType())) {
                    isModelDriven = true;
                } else {
                    BeanUtils.copyProperties(ac, activity);
                    // Keeps the activity's lang in lang2 as well; the tail falls back to lang2
                    // when getLang on the DTO is null after the property copy.
                    activity.setLang2(ac.getLang());
                    ActivityConfig activityConfig = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(taskCode), ActivityConfig.class);
                    // ActivityConfig properties are copied onto the PageView so the shared tail
                    // can read pages, data sources and the other settings from one type for both
                    // activity-backed and task-backed definitions.
                    BeanUtils.copyProperties(activityConfig, pageView);
                    Map<String, Object> attachment = activityConfig.getAttachment();
                    if (attachment != null) {
                        pageView.setAttachment(new JSONObject(attachment));
                    }
                }
                taskDefinition = JSONObject.parseObject(JSON.toJSONString(activity));
            } else {
                pattern = task.getPattern();
                category = task.getCategory();
                BeanUtils.copyProperties(task, activity);
                String pageViewCode = task.getPageCode();
                pageView = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(pageViewCode), PageView.class);
                application = pageView.getApplication();
                taskDefinition = JSONObject.parseObject(JSON.toJSONString(activity));
            }
        }
        // Ensures a mutable object for the puts below even when the process-node path produced
        // nothing.
        if (taskDefinition == null) {
            taskDefinition = new JSONObject();
        }
        // Set on every definition; it stays an empty string when no source supplied an
        // application.
        taskDefinition.put("application", application);


        // Model-driven output uses the PageDesign DSL as pages and returns early, so none of the
        // PageView settings in the shared tail apply and no lang entry is added.
        if (isModelDriven) {
            PageDesign pageDesign = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(taskCode), PageDesign.class);
            Dsl dsl;
            // The page code edit-page selects the detail DSL; any other page code selects the page
            // DSL. The same check later decides whether extendedFields are added.
            if ("edit-page".equals(pageCode)) {
                dsl = pageDesign.getDetailDsl();
            } else {
                dsl = pageDesign.getPageDsl();
            }
            if (dsl != null) {
                Map<String, TmQueryAction> dataSourceMap = dsl.getDataSources();
                // Fills a default data source selection from the map's first key, whose order
                // depends on the map implementation. Example: sources {a, b} with no name and no
                // names give name a and names [a]; with names [b, a] already present, the name
                // becomes b even if another name was stored. These changes are made on the loaded
                // object and are not saved here.
                if (dataSourceMap != null && !dataSourceMap.isEmpty()) {
                    String firstKey = dataSourceMap.keySet().iterator().next();
                    if (dsl.getDataSourceName() == null){
                        dsl.setDataSourceName(firstKey);
                    }
                    if (CollectionUtils.isEmpty(dsl.getDataSourceNames())) {
                        List<String> list = new ArrayList<>();
                        list.add(firstKey);
                        dsl.setDataSourceNames(list);
                    } else {
                        dsl.setDataSourceName(dsl.getDataSourceNames().get(0));
                    }
                }
            }
            JSONObject dslJson = dsl == null ? new JSONObject() : JSONObject.parseObject(JSON.toJSONString(dsl));
            if (!"edit-page".equals(pageCode)){
                dslJson.put("extendedFields", pageDesign.getExtendedFields());
            }
            // 设置是否主档从dataSource取，默认false
            dslJson.put("masterFromDataSourceName", pageDesign.getMasterFromDataSourceName() == null ? false
                    : pageDesign.getMasterFromDataSourceName());
            taskDefinition.put("pages", dslJson);
            Map<String, TmQueryAction> dataSources = dsl == null ? null : dsl.getDataSources();
            if(dataSources != null){
                taskDefinition.put("dataSources", dataSources);
            }
            taskDefinition.put("activityId", taskCode);
            taskDefinition.put("activityName", activity.getName());
            taskDefinition.put("pattern", pattern);
            taskDefinition.put("category", category);
            return taskDefinition;
        }
        // Shared tail: copies the entry for pageCode from the PageView's pages plus each optional
        // PageView setting onto the definition, each only when non-null, so absent settings leave
        // no key rather than a null value.
        if (null != pageView.getPages()) {
            Object pages = pageView.getPages().get(pageCode);
            JSONObject pagesJo = JSONObject.parseObject(JSONObject.toJSONString(pages));
            // 设置是否主档从dataSource取，默认false
            pagesJo.put("masterFromDataSourceName", pageView.getMasterFromDataSourceName() == null ? false
                    : pageView.getMasterFromDataSourceName());
            taskDefinition.put("pages", pagesJo);
        }
        if (null != pageView.getDataSources()) {
            taskDefinition.put("dataSources", pageView.getDataSources());
        }
        if (null != pageView.getDataProcessors()) {
            taskDefinition.put("dataProcessors", pageView.getDataProcessors());
        }
        if (null != pageView.getDataFilters()) {
            taskDefinition.put("dataFilters", pageView.getDataFilters());
        }
        if (null != pageView.getDataSources()) {
        }
        if (null != pageView.getAssistant()) {
            taskDefinition.put("assistant", pageView.getAssistant());
        }
        if (null != pageView.getAttachment()) {
            taskDefinition.put("attachment", pageView.getAttachment());
        }
        if (null != pageView.getStartApproveActivityName()) {
            taskDefinition.put("startApproveActivityName", pageView.getStartApproveActivityName());
        }
        if (null != pageView.getGroupDispatchType()) {
            taskDefinition.put("groupDispatchType", pageView.getGroupDispatchType());
        }
        if (null != pageView.getStartApproveActivity()) {
            taskDefinition.put("startApproveActivity", pageView.getStartApproveActivity());
        }
        if (null != pageView.getApproveType()) {
            taskDefinition.put("approveType", pageView.getApproveType());
        }
        if (null != pageView.getPageType()) {
            taskDefinition.put("pageType", pageView.getPageType());
        }
        if (null != pageView.getGroupSetting()) {
            taskDefinition.put("groupSetting", pageView.getGroupSetting());
        }
        // Identity keys are written after the PageView settings, so they always reflect taskCode
        // and the pattern and category resolved above.
        taskDefinition.put("activityId", taskCode);
        if (!tttFlag) {
            taskDefinition.put("activityName", activity.getName());
        }
        taskDefinition.put("pattern", pattern);
        taskDefinition.put("category", category);
        // Adds an activityName entry mirroring the name entry to the lang map in place, so the
        // language data carries the same label under both keys.
        if (activity.getLang() != null) {
            activity.getLang().put("activityName", activity.getLang().get("name"));
            taskDefinition.put("lang", activity.getLang());
        } else if (Objects.nonNull(activity.getLang2())) {
            activity.getLang2().put("activityName", activity.getLang2().get("name"));
            taskDefinition.put("lang", activity.getLang2());
        }
        return taskDefinition;
    }

    /**
     * Matches both activityId and pageCode and returns the single matching element, or null when
     * none exists.
     */
    private PageUIElement queryPageUIElement(String pageCode, String taskCode) {
        Criteria criteria = Criteria.where("activityId").is(taskCode)
                .and("pageCode").is(pageCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, PageUIElement.class);
    }

    @Override
    public Object getActionMetadata(String actionId, String locale, String productName) {
        // Builds two parallel DTOs: metadataDTO keeps the multi-language source fields, and
        // localeResponseDTO is a JSON copy with single-language slots. translateField then fills
        // those slots from metadataDTO by matching list positions, so both must come from the same
        // build.
        EspActionMetadataDTO metadataDTO = new EspActionMetadataDTO();
        GetActionLocaleResponseDTO localeResponseDTO = actionMetadataProcess(actionId, metadataDTO);
        translateField(localeResponseDTO, metadataDTO, locale, productName);
        return localeResponseDTO;
    }

    @Override
    public Object getActionMetadata(String actionId, String locale) {
        // Without a product name no precision is set on any field.
        return getActionMetadata(actionId, locale, null);

    }

    @Override
    public GetActionLocaleResponseDTO actionMetadataProcess(String actionId, EspActionMetadataDTO metadataDTO) {
        // Loads the metadata through actionService and throws BusinessException code -1 when it is
        // missing. Request parameters and the response object are re-parsed through JSON into
        // ApiDataFieldMetadataDTO, and the caller's metadataDTO is filled in place so it can serve
        // as the translation source afterwards.
        ActionMetaData actionMetaData = actionService.getActionMetaData(actionId);
        if (actionMetaData == null) {
            throw new BusinessException(-1, "Action not found:" + actionId);
        }
        metadataDTO.setActionId(actionId);
        metadataDTO.setServiceName(actionMetaData.getServiceName());
        metadataDTO.setActionName(actionMetaData.getActionName());
        ActionRequestMetadataDTO requestMetadataDTO = new ActionRequestMetadataDTO();
        requestMetadataDTO.setParameters(JSON.parseArray(JSONObject.toJSONString(actionMetaData.getRequest_parameters()), ApiDataFieldMetadataDTO.class));
        ActionResponseMetadataDTO responseMetadataDTO = new ActionResponseMetadataDTO();
        responseMetadataDTO.setData(JSON.parseObject(JSONObject.toJSONString(actionMetaData.getResponse_object()), ApiDataFieldMetadataDTO.class));
        metadataDTO.setRequest(requestMetadataDTO);
        metadataDTO.setResponse(responseMetadataDTO);
        // The JSON round trip maps the multi-language DTO onto the locale DTO through their shared
        // property names.
        GetActionLocaleResponseDTO localeResponseDTO = JSON.parseObject(JSON.toJSONString(metadataDTO), GetActionLocaleResponseDTO.class);

        return localeResponseDTO;
    }

    @Override
    public GetActionLocaleResponseDTO actionMetadataProcess(String actionId, EspActionMetadataDTO metadataDTO, String locale) {
        // Same build as the two-argument form, but reads ActionMetaData straight from the store by
        // actionId and picks the action name by locale: zh_TW gives the _tw name, while any other
        // locale or a null locale gives the default name.
        Query query = new Query(Criteria.where("actionId").is(actionId));
        ActionMetaData actionMetaData = mongoMultiVersionsRepositoryDecorator.findOne(query, ActionMetaData.class);
        if (actionMetaData == null) {
            throw new BusinessException(-1, "Action not found:" + actionId);
        }
        metadataDTO.setActionId(actionId);
        metadataDTO.setServiceName(actionMetaData.getServiceName());
        metadataDTO.setActionName(null == locale ? actionMetaData.getActionName() : "zh_TW".equals(locale) ? actionMetaData.getActionName_tw() : actionMetaData.getActionName());
        ActionRequestMetadataDTO requestMetadataDTO = new ActionRequestMetadataDTO();
        requestMetadataDTO.setParameters(JSON.parseArray(JSONObject.toJSONString(actionMetaData.getRequest_parameters()), ApiDataFieldMetadataDTO.class));
        ActionResponseMetadataDTO responseMetadataDTO = new ActionResponseMetadataDTO();
        responseMetadataDTO.setData(JSON.parseObject(JSONObject.toJSONString(actionMetaData.getResponse_object()), ApiDataFieldMetadataDTO.class));
        metadataDTO.setRequest(requestMetadataDTO);
        metadataDTO.setResponse(responseMetadataDTO);
        GetActionLocaleResponseDTO localeResponseDTO = JSON.parseObject(JSON.toJSONString(metadataDTO), GetActionLocaleResponseDTO.class);
        return localeResponseDTO;
    }

    @Override
    public Object getRuleQueryData(String activityId, int count, String locale, String domain) throws Exception {
        // Rejects a null or empty activity id with BusinessException before any query is made.
        if (activityId == null || activityId.isEmpty()) {
            throw new BusinessException("activityId can't be empty");
        }
        Map<String, Object> con = new HashMap<>();
        con.put("domain", domain);
        // Only the part before the first hyphen is used as domainId; for example abc-01 queries
        // domainId abc, and an id without a hyphen is used whole.
        if (activityId.contains("-")) {
            activityId = activityId.substring(0, activityId.indexOf("-"));
        }
        con.put("domainId", activityId);
        // Matches domain and domainId exactly, newest createDate first, up to count documents,
        // where count of zero or less reads all. A null domain becomes an equality on null, which
        // in MongoDB also matches documents lacking the field.
        Map<String, Object>[] re = (Map<String, Object>[]) getList("rules", con, count, "key", "version");
        List<Map<String, Object>> rules = new ArrayList<>();
        // Each rule is reduced to its key and content. Content first has language entries resolved
        // for the locale by dealLangRecusive, then gets a name entry, preferring the document's
        // top-level name and using the name inside content only when the top-level one is empty.
        if (re.length > 0) {
            for (Map<String, Object> r : re) {
                Map<String, Object> tmp = new HashMap<>();
                tmp.put("key", r.get("key"));
                try {
                    Object obj = r.get("content");
                    CommonUtils.dealLangRecusive(obj, locale);

                    if(!Objects.isNull(obj)){
                        JSONObject jsonObj = JSONObject.parseObject(JSONObject.toJSONString(obj));
                        String name = (String) r.get("name");
                        if(StringUtils.isEmpty(name)){
                            name = jsonObj.getString("name");
                        }
                        jsonObj.put("name", name);
                        obj = JSONObject.parse(jsonObj.toJSONString());
                    }

                    tmp.put("content", obj);
                } catch (Exception e) {
                    tmp.put("content", r.get("content"));
                    System.err.println(e.getMessage());
                }

                rules.add(tmp);
            }
        }
        Map<String, List> result = new HashMap<>();
        result.put("rules", rules);
        return result;
    }

    @Override
    public Object getTagQueryData(TagQueryReq param) {
        // Returns one TagDataResp per visible request or response field of the task actions
        // matching the action id and either the requested type or general. An unknown task
        // relation yields an empty list. Both kinds use the resourceContent key response, with the
        // path actionId.request.attr or actionId.response.attr.
        List<TagDataResp> tagDataList = new ArrayList<>();

        String actionId = param.getResourceId();
        List<String> relationIds = param.getRelationIds();
        String type = relationIds.get(0);
        String taskCode = relationIds.get(1);
        Query query = new Query(Criteria.where("taskCode").is(taskCode));
        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(query, TaskRelation.class);
        if (taskRelation == null) {
            return tagDataList;
        }
        List<TaskAction> actions = taskRelation.getActions();
        //过滤出标签信息
        actions = actions.stream().filter(ac -> (ac.getType().equals(type) || "general".equals(ac.getType())) && ac.getActionId().equals(actionId)).collect(Collectors.toList());
        for (TaskAction action : actions) {

            List<Field> request = action.getRequest();
            if (CollectionUtils.isNotEmpty(request)) {
                // Order numbers restart at 0 for each action's request list and again for its
                // response list, and grow only for visible fields, because the counter is advanced
                // after the visibility check.
                Long requestOrder = 0L;
                for (Field field : request) {
                    //跳过不可见的字段
                    if (!field.getVisible()) {
                        continue;
                    }
                    TagDataResp tdr = new TagDataResp();
                    Map<String, String> resourceContent = new HashMap<>();
                    resourceContent.put("response", actionId + ".request." + field.getAttr());
                    tdr.setResourceContent(resourceContent);
                    List<TagSimpleDataDto> requestData = composeTagData(field, requestOrder++);
                    tdr.setTags(requestData);
                    tagDataList.add(tdr);
                }
            }

            List<Field> response = action.getResponse();
            if (CollectionUtils.isNotEmpty(response)) {
                Long responseOrder = 0L;
                for (Field field : response) {
                    //跳过不可见的字段
                    if (!field.getVisible()) {
                        continue;
                    }
                    TagDataResp tdr = new TagDataResp();
                    Map<String, String> resourceContent = new HashMap<>();
                    resourceContent.put("response", actionId + ".response." + field.getAttr());
                    tdr.setResourceContent(resourceContent);
                    List<TagSimpleDataDto> requestData = composeTagData(field, responseOrder++);
                    tdr.setTags(requestData);
                    tagDataList.add(tdr);
                }
            }
        }
        return tagDataList;
    }

    private List<TagSimpleDataDto> composeTagData(Field field, Long order) {

        // Tags for one field: an order tag chosen by templateOrTable bits, an uneditable tag when
        // editable is not true, then each stored tag id resolved through adTagService. Example
        // with order 2: templateOrTable null or 3 gives ORDER_2, since bit 1 is tested first; 2
        // gives TEMPLATE_ORDER_2; 0 or 4 gives no order tag.
        List<TagSimpleDataDto> result = new ArrayList<>();
        Integer templateOrTable = field.getTemplateOrTable();
        if (templateOrTable == null || ((templateOrTable & 1) == 1)) {
            TagSimpleDataDto orderTempData = TagSimpleDataDto.builder()
                    .name("顺序标签_" + order)
                    .id(order)
                    .category("ORDER")
                    .code("ORDER_" + order)
                    .build();
            result.add(orderTempData);
        } else if ((templateOrTable & 2) == 2) {
            TagSimpleDataDto orderTempData = TagSimpleDataDto.builder()
                    .name("顺序标签_" + order)
                    .id(order)
                    .category("ORDER")
                    .code("TEMPLATE_ORDER_" + order)
                    .build();
            result.add(orderTempData);
        }

        // Equivalent to editable not being true: both null and false add the UNEDITABLE tag with
        // id 0.
        if ((Objects.nonNull(field.getEditable()) && !field.getEditable()) || Objects.isNull(field.getEditable())) {
            TagSimpleDataDto displayTempData = TagSimpleDataDto.builder()
                    .name("不可编辑标签")
                    .id(0L)
                    .category("DISPLAY")
                    .code("UNEDITABLE")
                    .build();
            result.add(displayTempData);
        }

        // Tag ids that adTagService cannot find are skipped. For a found tag, the first ext info
        // entry whose tagId equals the id by value supplies extendedInfo. The set is read without
        // a null check, so fields are expected to carry one.
        Set<Long> tags = field.getTags();
        tags.forEach(
                id -> {
                    AdTag tag = adTagService.findByTagId(id);
                    if (Objects.isNull(tag)) {
                        return;
                    }
                    TagSimpleDataDto tempData = TagSimpleDataDto.builder()
                            .name(tag.getName())
                            .id(tag.getId())
                            .category(tag.getCategory())
                            .code(tag.getCode())
                            .build();

                    List<TagExtInfo> extInfoList = field.getExtInfoList();
                    if (CollectionUtil.isNotEmpty(extInfoList)) {
                        for (TagExtInfo tagExtInfo : extInfoList) {
                            if (id.compareTo(tagExtInfo.getTagId()) == 0) {
                                tempData.setExtendedInfo(tagExtInfo.getExtendedInfo());
                                break;
                            }
                        }
                    }
                    result.add(tempData);
                }
        );

        return result;
    }

    /**
     * 处理数据精度
     */
    private void processDataPrecision(String productName, ApiDataFieldLocaleMetadataDTO apiDataField, ApiDataFieldMetadataDTO apiDataFieldMetadataDTO) {
        // Blank product names leave precision untouched. Otherwise the first prod_type entry's
        // precision is the default and the first entry whose prod_name equals productName
        // overrides it; for example entries (A, 2) and (B, 4) give 4 for product B and 2 for
        // product C.
        if (StringUtils.isBlank(productName)) {
            return;
        }

        FieldDataPrecision dataPrecision = apiDataFieldMetadataDTO.getData_precision();
        if (dataPrecision != null) {
            List<ProdType> prodTypeList = dataPrecision.getProd_type();
            if (CollectionUtils.isNotEmpty(prodTypeList)) {
                apiDataField.setPrecision(prodTypeList.get(0).getPrecision());
                for (ProdType prodType : prodTypeList) {
                    if (productName.equals(prodType.getProd_name())) {
                        apiDataField.setPrecision(prodType.getPrecision());
                        break;
                    }
                }

            }

        }
    }


    /**
     * Builds the MultiLanguageDTO getter name from the locale by upper-casing its first character:
     * zh_TW gives getZh_TW, and en_US is mapped to getEn. localeStr must be non-null and
     * non-empty. Locale and source entries are paired by index, so the locale DTO must mirror the
     * source lists in length and order.
     */
    private void translateField(GetActionLocaleResponseDTO localeResponseDTO, ActionMetadataDTO responseDTO, String localeStr, String productName) {
        List<ApiDataFieldLocaleMetadataDTO> reqApiDataFieldLocaleMetadataDTOS = localeResponseDTO.getRequest().getParameters();
        String getLang = "get" + localeStr.substring(0, 1).toUpperCase() + localeStr.substring(1);
        if (getLang.equals("getEn_US")) {
            getLang = "getEn";
        }
        if (null != reqApiDataFieldLocaleMetadataDTOS) {
            for (int i = 0; i < reqApiDataFieldLocaleMetadataDTOS.size(); i++) {
                ApiDataFieldMetadataDTO requestParams = responseDTO.getRequest().getParameters().get(i);
                reqApiDataFieldLocaleMetadataDTOS.get(i).setDescription(this.getTargetLang(getLang, requestParams, requestParams.getClass(), DESCRIPTION_FILED));
                reqApiDataFieldLocaleMetadataDTOS.get(i).setRemark(this.getTargetLang(getLang, requestParams, requestParams.getClass(), REMARK_FILED));
                List<ApiDataFieldLocaleMetadataDTO> field = reqApiDataFieldLocaleMetadataDTOS.get(i).getField();
                // Nested request fields are translated only under object-typed parameters and with
                // no product name, so request fields never receive precision.
                if (reqApiDataFieldLocaleMetadataDTOS.get(i).getData_type().equals("object") && CollectionUtils.isNotEmpty(field)) {
                    this.translateRecursively(field, requestParams.getField(), getLang, null);
                }
            }
        }
        ApiDataFieldLocaleMetadataDTO resApiDataFieldLocaleMetadataDTO = localeResponseDTO.getResponse().getData();
        ApiDataFieldMetadataDTO resFieldMetadata = responseDTO.getResponse().getData();
        // The response root gets description, remark and precision itself, then each direct child
        // field in turn, paired with the source children by index.
        if (resApiDataFieldLocaleMetadataDTO != null) {
            resApiDataFieldLocaleMetadataDTO.setDescription(this.getTargetLang(getLang, resFieldMetadata, resFieldMetadata.getClass(), DESCRIPTION_FILED));
            resApiDataFieldLocaleMetadataDTO.setRemark(this.getTargetLang(getLang, resFieldMetadata, resFieldMetadata.getClass(), REMARK_FILED));
            processDataPrecision(productName, resApiDataFieldLocaleMetadataDTO, resFieldMetadata);
            List<ApiDataFieldLocaleMetadataDTO> responseField = resApiDataFieldLocaleMetadataDTO.getField();
            if (!CollectionUtils.isEmpty(responseField)) {
                for (int j = 0; j < responseField.size(); j++) {
                    responseField.get(j).setDescription(this.getTargetLang(getLang, resFieldMetadata.getField().get(j), resFieldMetadata.getField().get(j).getClass(), DESCRIPTION_FILED));
                    responseField.get(j).setRemark(this.getTargetLang(getLang, resFieldMetadata.getField().get(j), resFieldMetadata.getField().get(j).getClass(), REMARK_FILED));
                    processDataPrecision(productName, responseField.get(j), resFieldMetadata.getField().get(j));
                    if (responseField.get(j).getData_type().equals("object")) {

                        translateRecursively(responseField, resFieldMetadata.getField(), getLang, productName);
                    }
                }
            }

        }

    }

    /**
     * Walks target and source in parallel by index to any depth, setting description, remark and
     * precision on each node; an object-typed node needs a non-null field list on both sides for
     * the recursion.
     */
    private void translateRecursively(List<ApiDataFieldLocaleMetadataDTO> target, List<ApiDataFieldMetadataDTO> source, String getLang, String productName) {

        for (int i = 0; i < target.size(); i++) {
            target.get(i).setDescription(this.getTargetLang(getLang, source.get(i), source.get(i).getClass(), DESCRIPTION_FILED));
            target.get(i).setRemark(this.getTargetLang(getLang, source.get(i), source.get(i).getClass(), REMARK_FILED));
            // 处理数据精度
            processDataPrecision(productName, target.get(i), source.get(i));
            if ("object".equals(target.get(i).getData_type())) {
                translateRecursively(target.get(i).getField(), source.get(i).getField(), getLang, productName);
            }
        }

    }

    //反射用於解析多語言
    private String getTargetLang(String getLang, Object langTarget, Class langTargetClazz, String fieldCamel) {
        // Calls getDescription or getRemark on the field metadata to get a MultiLanguageDTO, then
        // the locale getter on that, for example getRemark followed by getZh_TW. A null target, a
        // null language object, a getter missing for an unsupported locale or any other reflection
        // failure yields an empty string instead of an exception.
        if (langTarget == null) {
            return "";
        }
        String getMethodStr = "get" + fieldCamel;
        try {
            // The locale getter is looked up before the field getter, so an unknown locale fails
            // before the field metadata is touched.
            Method langMethod = MultiLanguageDTO.class.getMethod(getLang);
            Method targetMethod = langTargetClazz.getMethod(getMethodStr);
            MultiLanguageDTO languageDTO = (MultiLanguageDTO) targetMethod.invoke(langTarget);
            if (languageDTO == null) {
                return "";
            }
            return (String) langMethod.invoke(languageDTO);
        } catch (Exception e) {
            log.warn("error parse locale:{}", e);
            return "";
        }
    }

    /**
     * Reads documents from a raw collection fetched with the given index names, without _id,
     * newest createDate first. All conditions are ANDed as equality filters, no conditions reads
     * the whole collection, and a limit of zero or less applies no limit. The cursor is closed
     * even if iteration fails, and the result is always an array of maps that getRuleQueryData
     * casts back.
     */
    public Object getList(String name, Map<String, Object> conditions, int limit, String... indexes) throws Exception {
        ArrayList<Map> re = new ArrayList();
        BasicDBObject sortObj = new BasicDBObject();
        sortObj.put("createDate", -1);
        MongoCollection<Document> col = rulesMongoDBManager.getCollection(name, indexes);
        MongoCursor cursor;
        if (conditions == null || conditions.size() == 0) {
            if (limit > 0) {
                cursor = col.find().projection(Projections.excludeId()).sort(sortObj).limit(limit).iterator();
            } else {
                cursor = col.find().projection(Projections.excludeId()).sort(sortObj).iterator();
            }
        } else {
            ArrayList<Bson> con = new ArrayList<>();
            Iterator iterator = conditions.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry) iterator.next();
                con.add(Filters.eq(entry.getKey(), entry.getValue()));
            }

            if (limit > 0) {
                cursor = col.find(Filters.and(con.toArray(new Bson[0]))).projection(Projections.excludeId()).sort(sortObj).limit(limit).iterator();
            } else {
                cursor = col.find(Filters.and(con.toArray(new Bson[0]))).projection(Projections.excludeId()).sort(sortObj).iterator();
            }
        }

        try {
            while (cursor.hasNext()) {
                Map<String, Object> o = (Map) cursor.next();
                re.add(o);
            }
        } finally {
            cursor.close();
        }

        return (Map<String, Object>[]) re.toArray(new Map[0]);
    }

    /**
     * Collects published data views referenced by the open-window operations of the first
     * edit-page UI element, keyed by view code, under dataViewMap. A missing page design leaves
     * the key out; a design without an edit-page element stores an empty map. Errors are logged
     * and swallowed so the rest of the preview still builds.
     */
    public void putDataViewMap(String taskCode, Map<String, Object> result) {
        try {
            Map<String, Object> dataViewMap = new HashMap<>();
            // 查询PageDesign
            PageDesign pageDesign = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(taskCode), PageDesign.class);
            if (pageDesign == null) {
                log.info("未查询到作业信息, 当前作业code: {}", taskCode);
                return;
            }
            // 解析pageDesign中ui构建数据
            List<PageUIElement> pageUIElementList = pageDesign.getPageUIElement();
            Optional<PageUIElement> optionalPageUIElement = pageUIElementList.stream().filter(element -> "edit-page".equals(element.getPageCode())).findFirst();
            optionalPageUIElement.ifPresent(pageUIElement -> processPageUIElement(pageUIElement, dataViewMap));
            result.put("dataViewMap", dataViewMap);
        } catch (Exception e) {
            log.error("DSL 开窗视图预览异常, 当前作业code: {}, error: {}", taskCode, e.getMessage(), e);
        }
    }

    /**
     * Operations are untyped objects; each one goes to processOperation and may add one entry to
     * the shared map.
     */
    private void processPageUIElement(PageUIElement pageUIElement, Map<String, Object> map) {
        // UI构建操作区域集合
        List<Object> operations = pageUIElement.getElements().getOperations();
        if (CollectionUtils.isEmpty(operations)) {
            log.info("pageUIElement[].elements.operations[]为空");
            return;
        }
        operations.forEach(obj -> processOperation(obj, map));
    }

    private void processOperation(Object obj, Map<String, Object> map) {
        // Follows openWindowDefine, then allAction, then viewCode, stopping with a warning at the
        // first missing step. Only the dataView member of the published info is stored, under the
        // view code, so a later operation naming the same view overwrites the earlier entry.
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(obj));
        JSONObject openWindowDefine = jsonObject.getJSONObject("openWindowDefine");
        if (openWindowDefine == null) {
            log.warn("openWindowDefine 为空，无法获取 allAction。");
            return;
        }
        JSONObject allAction = openWindowDefine.getJSONObject("allAction");
        if (allAction == null) {
            log.warn("allAction 为空，无法获取视图 code。");
            return;
        }
        String viewCode = allAction.getString("viewCode");
        if (StringUtils.isBlank(viewCode)) {
            log.warn("视图 code 为空，无法查询视图信息。");
            return;
        }
        log.warn("query viewCode is: {}", viewCode);
        // 根据视图code查询 DataView
        DataView dataView = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(viewCode), DataView.class);
        PublishDataViewInfo publishDataViewInfo = dataViewCompile.getPublishDataViewInfo(dataView);
        // When the compile helper returns no publish info for the view, the operation adds
        // nothing.
        if (Objects.isNull(publishDataViewInfo)) {
            return;
        }
        JSONObject jo = JSONObject.parseObject(JSONObject.toJSONString(publishDataViewInfo));
        if (jo.containsKey("dataView")) {
            JSONObject view = jo.getJSONObject("dataView");
            map.put(viewCode, view);
        }
    }

    @Override
    public void modifyPageDesign(String pageDesignCode) {
        // Order matters: both update helpers change codes on the design's UI element list, and
        // updatePageDslMobile replaces that list with a reordered one before the save.
        // deletePageUiElement then reads the final list to rebuild the separate UI element
        // records. Any failure is rethrown wrapped in a RuntimeException.
        try {
            //1.通过Code找Page Design
            PageDesign pageDesign = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(pageDesignCode), PageDesign.class);
            // An unknown code returns quietly without saving or touching UI element records.
            if (pageDesign == null) {
                return;
            }
            //2.获取 pageUIElement
            List<PageUIElement> pageUIElements = pageDesign.getPageUIElement();
            //3.同步 DetailDsl 数据源到 DetailDslMobile
            updateDetailDslMobile(pageDesign, pageUIElements);
            //4.同步 PageDsl 数据源到 PageDslMobile
            updatePageDslMobile(pageDesign, pageUIElements);
            //5.更新数据
            mongoMultiVersionsRepositoryDecorator.save(pageDesign);
            //6.删除并重新写入PageUiElement
            deletePageUiElement(pageDesign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void updateDetailDslMobile(PageDesign pageDesign, List<PageUIElement> pageUIElements) {
        // Runs only when both the detail DSL and its mobile form exist. For each data source with
        // a dataViewQuery, every edit-page-mobile element gets that query's code, so when several
        // sources have one the last visited wins. The mobile DSL then receives the detail DSL's
        // data sources and name list.
        if (pageDesign.getDetailDslMobile() == null || pageDesign.getDetailDsl() == null) {
            return;
        }
        Dsl detailDsl = pageDesign.getDetailDsl();
        Map<String, TmQueryAction> dataSources = detailDsl.getDataSources();
        dataSources.forEach((k, v) -> {
            JSONObject dataViewQuery = v.getDataViewQuery();
            if (dataViewQuery != null) {
                String code = dataViewQuery.getString("code");
                updatePageUIElements(pageUIElements, code);
            }
        });
        DslMobile detailDslMobile = pageDesign.getDetailDslMobile();
        detailDslMobile.setDataSources(detailDsl.getDataSources());
        detailDslMobile.setDataSourceNames(detailDsl.getDataSourceNames());
    }

    private void updatePageDslMobile(PageDesign pageDesign, List<PageUIElement> pageUIElements) {
        // For each data source with a dataViewQuery, the first browse-page-mobile element still in
        // the list takes that code and is moved to a new list; the remaining elements are appended
        // after it. Example: [edit, browse] with one such source becomes [browse, edit]. A second
        // such source finds no element to move when only one browse-page-mobile element exists.
        if (pageDesign.getPageDslMobile() == null || pageDesign.getPageDsl() == null) {
            return;
        }
        Dsl pageDsl = pageDesign.getPageDsl();
        DslMobile pageDslMobile = pageDesign.getPageDslMobile();
        Map<String, TmQueryAction> dataSources = pageDsl.getDataSources();
        List<PageUIElement> pageUIElementList = new ArrayList<>();
        dataSources.forEach((k, v) -> {
            JSONObject dataViewQuery = v.getDataViewQuery();
            if (dataViewQuery != null) {
                String code = dataViewQuery.getString("code");
                updatePageUIElementsOfPage(pageUIElements, code, pageUIElementList);
            }
        });
        pageUIElementList.addAll(pageUIElements);
        pageDslMobile.setDataSourceNames(pageDsl.getDataSourceNames());
        pageDslMobile.setDataSources(pageDsl.getDataSources());
        pageDesign.setPageUIElement(pageUIElementList);
    }

    /**
     * Sets the code on every edit-page-mobile element; pageCode must be non-null on all elements
     * because equals is called on it.
     */
    private void updatePageUIElements(List<PageUIElement> pageUIElements, String code) {
        if (CollectionUtils.isNotEmpty(pageUIElements)) {
            for (PageUIElement pageUIElement : pageUIElements) {
                if (pageUIElement.getPageCode().equals("edit-page-mobile")) {
                    pageUIElement.setCode(code);
                }
            }
        }
    }

    /**
     * Moves at most one browse-page-mobile element per call, removing it through the iterator so
     * iteration stays valid; the source list must therefore support removal.
     */
    private void updatePageUIElementsOfPage(List<PageUIElement> pageUIElements, String code, List<PageUIElement> pageUIElementList) {
        if (CollectionUtils.isNotEmpty(pageUIElements)) {
            for (Iterator<PageUIElement> iterator = pageUIElements.iterator(); iterator.hasNext(); ) {
                PageUIElement pageUIElement = iterator.next();
                if (pageUIElement.getPageCode().equals("browse-page-mobile")) {
                    pageUIElement.setCode(code);
                    pageUIElementList.add(pageUIElement);
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private void deletePageUiElement(PageDesign pageDesign) {
        // Deletes all UI element records stored under the design's code, then inserts each element
        // of the design's current list one at a time; an empty or null list leaves no records.
        pageUIElementDao.deleteByActivityId(pageDesign.getCode());
        List<PageUIElement> pageUIElements = pageDesign.getPageUIElement();
        if (CollectionUtils.isNotEmpty(pageUIElements)) {
            pageUIElements.forEach(data -> {
                pageUIElementDao.insertPageUIElement(data);
            });
        }
    }

}
