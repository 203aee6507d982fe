/*
 * Serves activities, meaning report, data-entry and Excel-function pages, whose data is spread
 * over several stores and joined by activity code: an activity node read and written through
 * Neo4jActivityService and Neo4jActivityMongoDao, an ActivityConfig document, an
 * ApplicationRelation link of type activity, rules, tags and task relations. Query methods load
 * activity nodes by pattern and application, join configs and relations into ActivityDto objects,
 * then keep only those tied to the requested application. Write methods create, modify, copy or
 * delete all of these records together and call remote report services when a report's pattern and
 * category mark it as TBB or ABI. Most writes also queue entries into CommitLocal and
 * RecordCommitLocal. Publishing compiles one activity into a temporary directory, reads the result
 * back and sends it to the deploy service.
 */
package com.drarenor.athena.service.activity.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.compile.impl.ActivityConfigsCompile;
import com.drarenor.athena.compile.impl.ActivityNeo4jCompile;
import com.drarenor.athena.compile.impl.ApplicationRelationCompile;
import com.drarenor.athena.compile.impl.RuleCompile;
import com.drarenor.athena.compile.impl.TagDataCompile;
import com.drarenor.athena.config.enums.TreeNodeTypeEnum;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.constant.StatementConstant;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.Neo4jActivityMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDslRelationDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.dao.mongodao.activityConfigs.ActivityConfigsMongoDao;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.FormSchema;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.activity.ABIStatementPrintModifyRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddResponse;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignData;
import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.domain.pageview.ParamMapping;
import com.drarenor.athena.domain.pageview.design.FieldContainer;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.activity.ActivityConfigsDto;
import com.drarenor.athena.dto.activity.ActivityConfigsResp;
import com.drarenor.athena.dto.activity.ActivityCopyVo;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.activity.DataEntryCopyReq;
import com.drarenor.athena.dto.activity.PageDesignFieldConfig;
import com.drarenor.athena.dto.activity.QueryActivityReqDto;
import com.drarenor.athena.dto.task.RuleVo;
import com.drarenor.athena.http.CacServiceApiHelper;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.StatementServiceApiHelper;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.listener.paradigmComponent.ComponentPublisher;
import com.drarenor.athena.mongodb.domain.ButtonConfigData;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.action.SysActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.ApplicationGroup;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.ApplicationMapper;
import com.drarenor.athena.neo4j.domain.tag.TagInfoV2;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.activity.ApplicationGroupService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.appCustomConfig.ApplicationCustomConfigService;
import com.drarenor.athena.service.appCustomConfig.CustomControlRelationService;
import com.drarenor.athena.service.appCustomConfig.event.CustomControlEventManager;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.button.DataEnterButtonService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.extendField.ExtendFieldService;
import com.drarenor.athena.service.pageDesigner.copySubPage.AbstractSubPageHandler;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.pageview.design.PageViewDesignServiceV2;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.tag.AdTagService;
import com.drarenor.athena.service.tag.TagService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SinglePublishHelper;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.collect.Lists;
import com.mongodb.client.result.DeleteResult;

import io.jsonwebtoken.lang.Assert;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Slf4j
@Service
public class ActivityConfigsServiceImpl extends BaseServiceImpl implements ActivityConfigsService {

    @Autowired
    private Neo4jActivityService neo4jActivityService;
    @Autowired
    ExtendFieldService extendFieldService;
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    @Autowired
    protected MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    @Autowired
    StatementServiceApiHelper statementServiceApiHelper;
    @Autowired
    RuleService ruleService;
    @Autowired
    DeployServiceApiHelper deployServiceApiHelper;
    @Autowired
    TagService tagService;
    @Autowired
    private AdTagService adTagService;
    @Autowired
    ActivityConfigsCompile activityConfigsCompile;
    @Autowired
    RuleCompile ruleCompile;
    @Autowired
    ApplicationRelationCompile applicationRelationCompile;
    @Autowired
    TagDataCompile tagDataCompile;
    @Autowired
    ActivityNeo4jCompile activityNeo4jCompile;
    @Autowired
    private ApplicationMapper applicationMapper;
    @Autowired
    TenantService tenantService;
    @Autowired
    private PageDesignModelDslRelationDao pageDesignModelDslRelationDao;
    @Autowired
    private BusinessDirPublisher businessDirPublisher;
    /**
     * Root directory under which getKmData creates a fresh subdirectory for each publish call.
     */
    @Value("${git-clone-path}")
    private String gitClonePathPrefix;
    @Autowired
    IamServiceApiHelper iamServiceApiHelper;
    @Autowired
    private CacServiceApiHelper cacServiceApiHelper;
    /**
     * Sent with every TipBiuBI permission check made through cacServiceApiHelper.
     */
    @Value("${rest-url.appToken}")
    private String appToken;
    @Autowired
    private PageViewDesignServiceV2 pageViewDesignServiceV2;

    @Autowired
    private SinglePublishHelper singlePublishHelper;

    @Autowired
    private PageDesignService pageDesignService;

    /**
     * A second PageDesignService from a different package. Here it is only used to load action
     * metadata in getSignDataEntryMetaData.
     */
    @Autowired
    private com.drarenor.athena.service.pageDesigner.PageDesignService pageDesignService1;

    /**
     * Injected as a lazy proxy, so the real DAO bean is looked up on first use and not when this
     * service is created.
     */
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private ApplicationGroupService applicationGroupService;

    @Autowired
    ComponentPublisher componentPublisher;

    @Autowired
    private ApplicationRelationService applicationRelationService;
    @Autowired
    private CustomControlEventManager customControlEventManager;
    @Autowired
    private CustomControlRelationService customControlRelationService;
    @Autowired
    private BusinessMongoDao businessMongoDao;
    @Autowired
    private PageUIElementDao pageUIElementDao;
    @Autowired
    private BusinessDirOtherServiceImpl businessDirOtherService;
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;
    @Autowired
    private ApiService apiService;
    @Autowired
    private ActivityConfigsMongoDao activityConfigsMongoDao;

    @Autowired
    private ApplicationCustomConfigService applicationCustomConfigService;
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * The qualifier picks the bean named actionServiceImpl when more than one ActionService
     * implementation exists. getActionParams uses it to read action request and response metadata.
     */
    @Autowired
    @Qualifier("actionServiceImpl")
    ActionService actionService;

    /**
     * Setter injection fills the field declared further down. getActivityList reads system action
     * names through it.
     */
    @Autowired
    public void setSysActionMetaDataMongoDao(SysActionMetaDataMongoDao sysActionMetaDataMongoDao) {
        this.sysActionMetaDataMongoDao = sysActionMetaDataMongoDao;
    }

    /**
     * Setter injection for the DAO that does direct code, application and pattern lookups of
     * activity nodes, bypassing Neo4jActivityService.
     */
    @Autowired
    public void setNeo4jActivityMongoDao(Neo4jActivityMongoDao neo4jActivityMongoDao) {
        this.neo4jActivityMongoDao = neo4jActivityMongoDao;
    }


    /**
     * Both fields are set only by the setters above, so they stay null if this class is built
     * without Spring.
     */
    private Neo4jActivityMongoDao neo4jActivityMongoDao;
    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;

    /**
     * Used by deleteByCode to remove the sub pages of a model-driven page.
     */
    @Autowired
    private AbstractSubPageHandler<PageDesign> abstractSubPageHandler;


    private static final String REPROT_PREFIX = "Report_";

    /**
     * 合并源类型
     */
    protected static final List<String> MERGE_DATASOURCE_TYPES = Arrays.asList("MIX_LEFT_MERGE", "MIX_MERGE");

    /**
     * Maps a page category to the last segment of the page-design path that addByPattern returns.
     * Example: SIGN-DOCUMENT gives design and DOUBLE-DOCUMENT gives browse. The map is filled once
     * in the static block below and is never changed afterwards.
     */
    protected static final Map<String,String> MAP_PATH = new HashMap();

    /**
     * Supplies the button definitions for a pattern and category. Both config readers reverse this
     * list before returning it.
     */
    @Autowired
    DataEnterButtonService dataEnterButtonService;

    static {
        // Only these four categories have a path segment. For any other category the lookup
        // returns null, and string concatenation turns that into the text null.
        MAP_PATH.put("SIGN-DOCUMENT", "design");
        MAP_PATH.put("DOUBLE-DOCUMENT-FORM", "browse");
        MAP_PATH.put("DOUBLE-DOCUMENT", "browse");
        MAP_PATH.put("DOUBLE-DOCUMENT-MULTI", "browse");
    }

    /**
     * 按pattern查询neo4j中的activity并按app分组返回
     *
     * @param pattern
     * @return
     */
    @Override
    public List getActivityListByPattern(String pattern) {
        // STATEMENT is widened to also include MOBI-STATEMENT. Every other pattern is queried as
        // given, with no application filter.
        List<Neo4jActivity> activities;
        if ("STATEMENT".equals(pattern)) {
            activities = neo4jActivityService.getActivityListByPattern(ListUtil.toList("STATEMENT","MOBI-STATEMENT"), null);
        } else {
            activities = neo4jActivityService.getActivityListByPattern(ListUtil.toList(pattern), null);
        }
        // Returns the shared immutable empty list, so callers must not add to the result.
        if (CollectionUtils.isEmpty(activities)) {
            return Collections.EMPTY_LIST;
        }

        //neo4j的根据pattern查activity列表 转换成mongoaActivityDto 并根据application分组
        List<ActivityDto> activityDtos = new ArrayList<>();
        // Each node is shallow-copied into a DTO by matching property names. The application
        // fields stay empty until relations are applied below.
        activities.forEach(item -> {
            ActivityDto activityDto = new ActivityDto();
            BeanUtils.copyProperties(item, activityDto);
            activityDtos.add(activityDto);
        });

        //根据application_relation 查activity对应的app
        List<String> activityCodes = activities.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());
        // Relations of type activity map each activity code to its owning application code and
        // name.
        List<ApplicationRelation> relations = mongoUserRepositoryDecorator.find(Query.query(Criteria.where("type").is("activity")
                .and("code").in(activityCodes)), ApplicationRelation.class);
        // Collectors.toMap without a merge function throws IllegalStateException if two activity
        // nodes share a code.
        Map<String, ActivityDto> activityDtoMap = activityDtos.stream().collect(Collectors.toMap(ActivityDto::getCode, ActivityDto -> ActivityDto));
        // With no relations at all, every DTO gets the placeholder NULL as application and
        // application name.
        if (CollectionUtils.isEmpty(relations)) {
            log.error("activities对应的应用配置不存在:{}", activityCodes);
            activityDtos.forEach(item->{
                item.setApplication("NULL");
                item.setApplicationName("NULL");
            });
        }
        // Each relation whose code matches a DTO copies its appCode and appName onto that DTO.
        relations.forEach(item -> {
                ActivityDto activityDto = activityDtoMap.get(item.getCode());
                if (activityDtoMap.containsKey(item.getCode())) {
                    activityDto.setApplication(item.getAppCode());
                    activityDto.setApplicationName(item.getAppName());
                } else {
                    activityDto.setApplication("NULL");
                    activityDto.setApplicationName("NULL");
                }
        });
        // Any DTO still without an application gets the NULL placeholder. groupingBy throws
        // NullPointerException on a null key, so this step must run before the grouping.
        activityDtos.forEach(item->{
            if(StringUtils.isEmpty(item.getApplication())){
                item.setApplication("NULL");
                item.setApplicationName("NULL");
            }
        });

        // Groups the DTOs by application. Example: DTOs a1 and a2 in app A and a3 with no relation
        // give two groups, A with [a1, a2] and NULL with [a3]. groupingBy builds a HashMap, so the
        // order of the groups is not the order of the input.
        Map<String, List<ActivityDto>> dtoMap = activityDtos.stream().collect(Collectors.groupingBy(ActivityDto::getApplication, Collectors.toList()));
        List<Map> groupedDtoList = new LinkedList<>();
        dtoMap.forEach((k, v) -> {
            Map<String, Object> groupedDto = new HashMap<>();
            groupedDto.put("application", k);
            // The group's display name is taken from its first member. All members came from
            // relations with the same appCode, so they are expected to carry the same name.
            groupedDto.put("applicationName", v.get(0).getApplicationName());
            groupedDto.put("activities", v);
            groupedDtoList.add(groupedDto);
        });
        return groupedDtoList;
    }


    /**
     * 根据pattern和application查询报表activity基础信息
     *
     * @param pattern
     * @param application
     * @return
     */
    @Override
    public List<ActivityDto> getReportActivityListByPatternAndApplication(String pattern, String application) {
        // The pattern argument is ignored. This always queries both STATEMENT and MOBI-STATEMENT
        // nodes that belong to the given application.
        List<Neo4jActivity> activities = neo4jActivityService.getActivityListByPattern(Arrays.asList("STATEMENT","MOBI-STATEMENT"), application);
        List<ActivityDto> activityDTOList = new ArrayList<>();
        if (!activities.isEmpty()) {
            List<String> activityCodes = activities.stream().map(activity -> activity.getCode()).collect(Collectors.toList());
            // One query loads the configs for all the codes. The joined map is passed to
            // ActivityDto.createActivityDto for each node.
            List<ActivityConfig> activityConfigList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(activityCodes)), ActivityConfig.class);

            // A config code that appears twice makes toMap throw IllegalStateException. The
            // patterns-and-applications variant below keeps the first config instead.
            Map<String, ActivityConfig> codeMapActivityConfig = activityConfigList.stream().collect(Collectors.toMap(ActivityConfig::getCode, ActivityConfig -> ActivityConfig));
            // A TBB report stored without a resCode gets its own code as resCode. This changes the
            // node object in memory only and is not saved.
            for (Neo4jActivity activity : activities) {
                //tbb报表resCode为空时使用code
                if(isTbbStatement(activity.getPattern(),activity.getCategory()) && StringUtils.isEmpty(activity.getResCode())) {
                    activity.setResCode(activity.getCode());
                }
                activityDTOList.add(ActivityDto.createActivityDto(codeMapActivityConfig, activity));
            }
            // Fills application code and name from the relations. The filter on the next step
            // depends on this.
            activityDtoFillApplicationInfo(activityDTOList, activityCodes);
        }
        // Keeps only DTOs whose relation points to the requested application. Calling equals on
        // application means a null application throws NullPointerException.
        List<ActivityDto> activityCollect = activityDTOList.stream().filter(t -> application.equals(t.getApplication())).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(activityCollect)) {
            // Collects the non-empty action ids so that all action metadata can be fetched in one
            // DAO call.
            List<String> actionIds = new ArrayList<>();
            for (ActivityDto activityDto : activityCollect) {
                if (!StringUtils.isEmpty(activityDto.getActionId())) {
                    actionIds.add(activityDto.getActionId());
                }
            }
            if (!CollectionUtils.isEmpty(actionIds)) {
                List<ActionMetaData> list = actionMetadataMongoDao.findList(actionIds);
                // Only locally defined action metadata is read here. getActivityList also merges
                // in system actions.
                fillActionName(list, activityCollect);
            }
        }
        return activityCollect;
    }


    @Override
    public List<ActivityDto> getActivityListByPatternsAndApplications(List<String> patterns, List<String> applications) {
        // Loads nodes that match any of the patterns and any of the applications in one call.
        List<Neo4jActivity> neo4jActivities = neo4jActivityService.getActivityListByPatternsAndApplications(patterns, applications);
        List<ActivityDto> activities = new ArrayList<>();
        if (!neo4jActivities.isEmpty()) {
            List<String> activityCodes = neo4jActivities.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());
            List<ActivityConfig> activityConfigs = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(activityCodes)), ActivityConfig.class);
            Map<String, ActivityConfig> codeMap = new HashMap<>();

            for (ActivityConfig activityConfig : activityConfigs) {
                if (codeMap.containsKey(activityConfig.getCode())) {
                    System.out.println(JSONObject.toJSONString(activityConfig));
                    System.out.println(JSONObject.toJSONString(codeMap.get(activityConfig.getCode())));
                } else {
                    codeMap.put(activityConfig.getCode(), activityConfig);
                }
            }
            // 同一code存在多条配置时保留第一条
            Map<String, ActivityConfig> codeActivityConfigMap = activityConfigs.stream().collect(Collectors.toMap(ActivityConfig::getCode, Function.identity(), (first, second) -> first));
            // Same resCode fallback as the report listing. A TBB node with an empty resCode reuses
            // its code.
            for (Neo4jActivity activity : neo4jActivities) {
                //tbb报表resCode为空时使用code
                if(isTbbStatement(activity.getPattern(),activity.getCategory()) && StringUtils.isEmpty(activity.getResCode())) {
                    activity.setResCode(activity.getCode());
                }
                activities.add(ActivityDto.createActivityDto(codeActivityConfigMap, activity));
            }
            activityDtoFillApplicationInfo(activities, activityCodes);
        }
        // Keeps DTOs whose application, filled from relations, is one of the requested codes. A
        // DTO with no relation has no application and is dropped.
        return activities.stream().filter(activity -> applications.contains(activity.getApplication())).collect(Collectors.toList());
    }

    /**
     * Copies action names into DTOs by action id. Example: a DTO with actionId act1, and metadata
     * act1 with names N and N_tw, ends up with actionName N and lang.actionName {zh_CN: N, zh_TW:
     * N_tw}. DTOs without an action id, or with no matching metadata, are left unchanged.
     */
    private static void fillActionName(List<ActionMetaData> actionMetaDataList, List<ActivityDto> activityCollect) {
        Map<String, ActionMetaData> actionMetaDataMap = new HashMap<>();
        // If two entries share an action id, the later one wins. getActivityList relies on this
        // when it appends system actions after local ones.
        for(ActionMetaData actionMetaData : actionMetaDataList){
            actionMetaDataMap.put(actionMetaData.getActionId(),actionMetaData);
        }
        for(ActivityDto activityDto : activityCollect){
            if(!StringUtils.isEmpty(activityDto.getActionId())) {
                ActionMetaData actionMetaData = actionMetaDataMap.get(activityDto.getActionId());
                if(actionMetaData == null){
                    continue;
                }
                activityDto.setActionName(actionMetaData.getActionName());
                Map<String, Map<String, String>> lang = activityDto.getLang();
                // Creates a lang map when the DTO has none and sets it back on the DTO. Any other
                // keys already in the map are kept.
                if(MapUtils.isEmpty(lang)){
                    lang = new HashMap<>();
                }
                Map<String,String> actionName = new HashMap<>();
                actionName.put("zh_CN",actionMetaData.getActionName());
                actionName.put("zh_TW",actionMetaData.getActionName_tw());
                lang.put("actionName",actionName);
                activityDto.setLang(lang);
            }
        }
    }

    /**
     * 根据pattern和application查询activity基础信息
     *
     * @param pattern
     * @param application
     * @return
     */
    @Override
    public List<ActivityDto> getBaseInfoActivityListByPatternAndApplication(String pattern, String application) {
        // Only the single given pattern is queried, limited to the application.
        List<Neo4jActivity> activities = neo4jActivityService.getActivityListByPattern(ListUtil.toList(pattern), application);
        List<ActivityDto> activityDTOList = new ArrayList<>();
        if (!activities.isEmpty()) {
            List<String> activityCodes = activities.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());
            List<ActivityConfig> activityConfigList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(activityCodes)), ActivityConfig.class);

            // toMap with no merge function. A duplicate config code throws IllegalStateException.
            Map<String, ActivityConfig> codeMapActivityConfig = activityConfigList.stream().collect(Collectors.toMap(ActivityConfig::getCode, ActivityConfig -> ActivityConfig));
            activities.forEach(activity -> {
                activityDTOList.add(ActivityDto.createActivityDto(codeMapActivityConfig, activity));
            });
            activityDtoFillApplicationInfo(activityDTOList, activityCodes);
        }

        // 获取模型设计页面的code
        Set<String> modelDrivenCodes = activityDTOList.stream()
                .filter(item -> "MODEL_DRIVEN".equals(item.getSourceType()))
                .map(ActivityDto::getCode)
                .collect(Collectors.toSet());


        // MODEL_DRIVEN DTOs take extra details from the PageDesign with the same code in the same
        // application. The other DTOs keep what came from their config.
        if (!CollectionUtils.isEmpty(modelDrivenCodes)) {
            Query query = new Query(Criteria.where("code").in(modelDrivenCodes).and("application").is(application));
            List<PageDesign> pageDesigns = mongoUserRepositoryDecorator.find(query, PageDesign.class);

            // toMap with no merge function. Two page designs sharing a code in this application
            // throw IllegalStateException.
            Map<String, PageDesign> pageDesignMap = pageDesigns.stream()
                    .collect(Collectors.toMap(PageDesign::getCode, PageDesign -> PageDesign));

            // 根据查询结果填充 ActivityDto
            activityDTOList.forEach(item -> {
                if (pageDesignMap.containsKey(item.getCode())) {
                    item.fillInfoByPageDesign(pageDesignMap.get(item.getCode()));
                }
            });
        }
        // Drops DTOs whose relation names another application. This happens before the data-entry
        // page designs are appended, so those are not filtered here.
        List<ActivityDto> list = activityDTOList.stream().filter(t -> {
            return application.equals(t.getApplication());
        }).collect(Collectors.toList());

        // For DATA_ENTRY, page designs of this application that are not model-driven are appended
        // as extra DTOs built by PageDesign.createActivityDtoOfDateEntry.
        if ("DATA_ENTRY".equals(pattern)) {
            List<PageDesign> pageDesignList = pageDesignService.queryListExcludeModelDriven(application);
            list.addAll(pageDesignList.stream().map(PageDesign::createActivityDtoOfDateEntry).collect(Collectors.toList()));
        }

        //当前拼接simpleModelId
        Map<String, PageDesignModel> mapTables = new HashMap<>();
        // The tenant id is resolved from the caller's IAM token, so the model list below depends
        // on who makes the request.
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryAssignmentByApplication(application, tenantId);
        if (CollUtil.isNotEmpty(pageDesignModels)) {
            for (PageDesignModel pageDesignModel : pageDesignModels) {
                String serviceCode = pageDesignModel.getServiceCode();
                String modelCode = pageDesignModel.getCode();
                // Key is model code and service code joined by a hyphen. Example: model order with
                // service svc gives order-svc, which matches a DTO whose simple or navigate model
                // code and service code are order and svc.
                mapTables.put(modelCode + "-" + serviceCode, pageDesignModel);
            }
        }
        // Resolves the simple and navigate model ids for each DTO. A DTO gets an id only when both
        // of its codes are non-empty and a matching model was found.
        for (ActivityDto activityDto : list) {
            String simpleModelCode = activityDto.getSimpleModelCode();
            String simpleModelServiceCode = activityDto.getSimpleModelServiceCode();
            if (!StringUtils.isEmpty(simpleModelCode) && !StringUtils.isEmpty(simpleModelServiceCode)) {
                PageDesignModel pageDesignModel = mapTables.get(simpleModelCode + "-" + simpleModelServiceCode);
                if (pageDesignModel != null) {
                    activityDto.setSimpleModelId(pageDesignModel.getId());
                }
            }
            //navigate
            String navigateModelCode = activityDto.getNavigateModelCode();
            String navigateModelServiceCode = activityDto.getNavigateModelServiceCode();
            if (!StringUtils.isEmpty(navigateModelCode) && !StringUtils.isEmpty(navigateModelServiceCode)) {
                PageDesignModel pageDesignModel = mapTables.get(navigateModelCode + "-" + navigateModelServiceCode);
                if (pageDesignModel != null) {
                    activityDto.setNavigateModelId(pageDesignModel.getId());
                }
            }
        }


        return list;
    }

    /**
     * Writes the DTO's tenant id into every record linked to the code, in this order: the activity
     * node, the application relation, the PageDesign, the ActivityConfig and the rules. The node
     * must exist, because it is dereferenced at once. The PageDesign and config are updated only
     * when present. Rules are found by the node's nameSpace, the domain type derived from its
     * pattern, and its code.
     */
    @Override
    public void updateTenantId(ActivityDto activityDto) {
        // 更新neo4j中activity数据中的租户ID
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityDto.getCode());
        activity.setTenantId(activityDto.getTenantId());
        neo4jActivityService.upsert(activity);
        // 更新APP与组件关系表中的租户ID
        applicationRelationService.updateTenantId(activityDto.getCode(), TreeNodeTypeEnum.ACTIVITY, activityDto.getTenantId());
        // 更新页面配置表中的租户ID
        Query query = new Query(Criteria.where("code").is(activity.getCode()));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, PageDesign.class);
        if (pageDesign != null) {
            pageDesign.setTenantId(activityDto.getTenantId());
            mongoUserRepositoryDecorator.save(pageDesign);
        }
        // 更新页面展示信息表中的租户ID
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(activityDto.getCode())), ActivityConfig.class);
        if (activityConfig != null) {
            activityConfig.setTenantId(activityDto.getTenantId());
            mongoUserRepositoryDecorator.save(activityConfig);
        }
        // 更新规则表中的租户ID
        List<Rule> rules = mongoUserRepositoryDecorator.find(QueryUtils.findByApplicationAndDomainAndCode(activity.getNameSpace(), DomainTypeEnum.getTypeByDomain(activity.getPattern()),  activity.getCode()), Rule.class);
        ruleService.updateTenantId(rules, activityDto.getTenantId());
    }

    @Override
    public ActivityConfig getByCode(String code) {
        return activityConfigsMongoDao.selectByCode(code);
    }

    /**
     * Loads the relations for all the codes in one query, then lets each DTO copy application data
     * from its relation. A DTO with no relation receives null in fillInfoByApplicationRelation.
     * Duplicate relation codes make toMap throw IllegalStateException.
     */
    private void activityDtoFillApplicationInfo(List<ActivityDto> activityDTOList, List<String> activityCodes) {
        //activity对应的application信息
        List<ApplicationRelation> relations = mongoUserRepositoryDecorator.find(Query.query(Criteria.where("type").is("activity")
                .and("code").in(activityCodes)), ApplicationRelation.class);
        Map<String, ApplicationRelation> codeMapApplicationRelation = relations.stream().collect(Collectors.toMap(ApplicationRelation::getCode, ApplicationRelation -> ApplicationRelation));
        for (ActivityDto activityDto : activityDTOList) {
            activityDto.fillInfoByApplicationRelation(codeMapApplicationRelation.get(activityDto.getCode()));
        }
    }


    /**
     * 根据pattern和application查询activity基础信息
     *
     * @param pattern
     * @param application
     * @param queryActions 暂保留未使用
     * @return
     */
    @Override
    public List<ActivityDto> getActivityListByPatternAndApplication(String pattern, String application, Boolean queryActions) {
        // Any pattern other than the three handled here returns the shared immutable empty list.
        List<ActivityDto> res = ListUtils.EMPTY_LIST;
        if ("STATEMENT".equals(pattern)) {
            res = getReportActivityListByPatternAndApplication(pattern, application);
        } else if ("DATA_ENTRY".equals(pattern)) {
            res = getBaseInfoActivityListByPatternAndApplication(pattern, application);
        } else if ("EXCEL_FUNCTION".equals(pattern)){
            res = getExcelFunctionActivityListByPatternAndApplication(pattern,application);
        }
        return res;
    }

    /**
     * @param queryActivityReqDto
     * @return
     */
    @Override
    public List<ActivityDto> getActivityList(QueryActivityReqDto queryActivityReqDto) {
        // STATEMENT also pulls MOBI-STATEMENT nodes. Unknown patterns get a new empty mutable
        // list.
        List<ActivityDto> res = new ArrayList<>();
        if ("STATEMENT".equals(queryActivityReqDto.getPattern())) {
            res = getActivityList(queryActivityReqDto, Arrays.asList("STATEMENT", "MOBI-STATEMENT"));
        } else if ("DATA_ENTRY".equals(queryActivityReqDto.getPattern())) {
            res = getActivityList(queryActivityReqDto, Arrays.asList("DATA_ENTRY"));
        }
        return res;
    }

    /**
     * 查询作业claas的基础信息
     * @param codes
     * @return
     */
    @Override
    public List<Neo4jActivity> getActivityBasicInfo(List<String> codes) {
        // Looks the codes up in the current database first. In individual-case mode, codes not
        // found there are searched in the standard database on the develop branch. Example: for
        // codes [A, B, C] where only A exists locally, B and C are fetched from the standard store
        // and appended after A.
        List<Neo4jActivity> neo4jActivities = neo4jActivityMongoDao.selectByCodes(codes);
        if (CurThreadInfoUtils.getIndividualCase()) {
            // codes 减去 neo4jActivities里的code剩下的再去标准版里查询
            Set<String> excludeCodes = neo4jActivities.stream().map(Neo4jActivity::getCode).collect(Collectors.toSet());
            List<String> remainingCodes = codes.stream().filter(c -> !excludeCodes.contains(c)).collect(Collectors.toList());
            if (!remainingCodes.isEmpty()) {
                // The branch switch wraps the standard-database switch, so the lookup runs against
                // the standard store of the develop branch.
                List<Neo4jActivity> standardNas = SwitchDatabaseUtils.switchBranchDatabase("develop",
                        () -> SwitchDatabaseUtils.switchStandardDatabase(() ->
                            neo4jActivityMongoDao.selectByCodes(remainingCodes)
                        ));
                neo4jActivities.addAll(standardNas);
            }
        }
        return neo4jActivities;
    }

    /**
     * Lists activity nodes of the application, or of the application it was derived from, together
     * with their action names. The application must exist, otherwise Assert.notNull throws
     * IllegalArgumentException with the code and the message suffix.
     */
    private List<ActivityDto> getActivityList(QueryActivityReqDto queryActivityReqDto, List<String> patterns) {
        Application application = applicationMongoDao.selectByCode(queryActivityReqDto.getApplication());
        Assert.notNull(application, queryActivityReqDto.getApplication() + "不存在");
        List<Neo4jActivity> neo4jActivities = new ArrayList<>();
        // appShare means reading activities shared from the source application. Only individual
        // applications have one, so a non-individual application returns an empty list.
        if ("appShare".equals(queryActivityReqDto.getType())) {
            List<String> appCodes = new ArrayList<>();
            if (application.isIndividual()) {
                appCodes.add(application.getSourceApplicationCode());
            }
            if (appCodes.isEmpty()) {
                return new ArrayList<>();
            }
            // In individual-case mode the source application's nodes are read from the standard
            // develop store. Codes already present in the individual application are excluded, so
            // local copies are not listed twice.
            if (CurThreadInfoUtils.getIndividualCase()) {
                // 个案时排除个案中已存在的code，再到标准版中查询
                List<Neo4jActivity> individualNeo4jActivities = neo4jActivityMongoDao.selectByApplicationAndPattern(Arrays.asList(application.getCode()), patterns);
                List<String> individualCodes = individualNeo4jActivities.stream().map(Neo4jActivity::getCode).collect(Collectors.toList());
                neo4jActivities = SwitchDatabaseUtils.switchBranchDatabase("develop",
                        () -> SwitchDatabaseUtils.switchStandardDatabase(() ->
                            neo4jActivityMongoDao.selectByApplicationAndPattern(appCodes, patterns, individualCodes)
                        ));
            } else {
                neo4jActivities = neo4jActivityMongoDao.selectByApplicationAndPattern(appCodes, patterns);
            }
        } else {
            neo4jActivities = neo4jActivityMongoDao.selectByApplicationAndPattern(Arrays.asList(application.getCode()), patterns);
        }
        // The DTOs here are built from nodes only, with no config or relation join.
        List<ActivityDto> res = neo4jActivities.stream().map(ActivityDto::createActivityDto).collect(Collectors.toList());
        List<String> actionIds = res.stream().map(ActivityDto::getActionId).collect(Collectors.toList());
        if (!actionIds.isEmpty()){
            //系统动作
            List<SysActionMetaData> sysActionMetaData = sysActionMetaDataMongoDao.selectBasicInfoPlatformApiByActionIds(actionIds);
            // 本地动作
            List<ActionMetaData> actionMetaData = actionMetadataMongoDao.selectBasicInfoByActionIds(actionIds);
            // System actions are appended after local ones, so in fillActionName a system entry
            // replaces a local one with the same action id.
            actionMetaData.addAll(sysActionMetaData);
            fillActionName(actionMetaData,res);
        }
        return res;
    }

    /**
     * Returns the action metadata of the first data source in the given locale. The ActivityConfig
     * is checked first. The PageDesign is used only when no config exists, and then only for a
     * data source of type ESP. Returns null when neither record applies.
     */
    @Override
    public Object getSignDataEntryMetaData(String code, String locale) {
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), PageDesign.class);
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        Map dataSources = null;
        if(null != activityConfig ){
            dataSources = activityConfig.getDataSources();
            // Which data source counts as first depends on the map's iteration order. An empty map
            // makes getFirstEntry throw NoSuchElementException.
            if(null !=  dataSources && null != getFirstEntry(dataSources).getValue()){
                // Config data sources are raw maps, so the action id is read by key. PageDesign
                // data sources below are typed TmQueryAction objects.
                Map<String, Object> dataSource = (Map<String, Object>) getFirstEntry(dataSources).getValue();
                String actionId = (String) dataSource.get("actionId");
                return pageDesignService1.getActionMetadata(actionId, locale);
            }
        }else if( null != pageDesign){
            dataSources = pageDesign.getPageDsl().getDataSources();
            if(null !=  dataSources && null != getFirstEntry(dataSources).getValue()){
                TmQueryAction dataSource = (TmQueryAction) getFirstEntry(dataSources).getValue();
                if("ESP".equalsIgnoreCase(dataSource.getType())){
                    String actionId = dataSource.getActionId();
                    return pageDesignService1.getActionMetadata(actionId, locale);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry in the map's iteration order. It throws NoSuchElementException for
     * an empty map and NullPointerException for a null one.
     */
    public static <K, V> Map.Entry<K, V> getFirstEntry(Map<K, V> map) {
        return map.entrySet().iterator().next();
    }

    /**
     * Same node, config and relation join as the base-info listing, but without the model-driven
     * or data-entry extras.
     */
    private List<ActivityDto> getExcelFunctionActivityListByPatternAndApplication(String pattern, String application) {
        List<Neo4jActivity> activities = neo4jActivityService.getActivityListByPattern(ListUtil.toList(pattern), application);
        List<ActivityDto> activityDTOList = new ArrayList<>();
        if (!activities.isEmpty()) {
            List<String> activityCodes = activities.stream().map(activity -> activity.getCode()).collect(Collectors.toList());
            List<ActivityConfig> activityConfigList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(activityCodes)), ActivityConfig.class);

            Map<String, ActivityConfig> codeMapActivityConfig = activityConfigList.stream().collect(Collectors.toMap(ActivityConfig::getCode, ActivityConfig -> ActivityConfig));
            activities.forEach(activity -> {
                activityDTOList.add(ActivityDto.createActivityDto(codeMapActivityConfig, activity));
            });
            activityDtoFillApplicationInfo(activityDTOList, activityCodes);
        }
        return activityDTOList.stream()
                .filter(t -> application.equals(t.getApplication()))
                .collect(Collectors.toList());
    }


    /**
     * 查询基础数据列表
     *
     * @param application
     * @param queryActions 暂保留未使用
     * @return
     */
    @Override
    public List getDataEntryByApplication(String application, Boolean queryActions) {
        // Builds flat DTOs for the application's DATA_ENTRY nodes. The only extra data is
        // authorityPrefix and dependOnGroundEnd from the first config with the same code.
        // Application fields are not filled.
        List<Neo4jActivity> activities = neo4jActivityService.getDataEntryByApplicationAndPattern("DATA_ENTRY", application);
        if (CollectionUtils.isEmpty(activities)) {
            return Collections.EMPTY_LIST;
        }
        List<ActivityDto> activityDtos = new ArrayList<>();
        List<String> activityCodes = activities.stream().map(activity1 -> activity1.getCode()).collect(Collectors.toList());
        List<ActivityConfig> activityConfigList = mongoUserRepositoryDecorator.find(new Query(Criteria.where("code").in(activityCodes)), ActivityConfig.class);

        for (Neo4jActivity activity : activities) {
            ActivityDto activityDto = new ActivityDto();
            BeanUtils.copyProperties(activity, activityDto);
            // Linear search through all configs for each node. Costs grow with nodes times
            // configs, and the first match wins.
            for (ActivityConfig activityConfig : activityConfigList) {
                if (activity.getCode().equals(activityConfig.getCode())) {
                    activityDto.setAuthorityPrefix(activityConfig.getAuthorityPrefix());
                    activityDto.setDependOnGroundEnd(activityConfig.getDependOnGroundEnd());
                    break;
                }
            }
            activityDtos.add(activityDto);
        }
        return activityDtos;
    }

    /**
     * 查询基础数据使用到的表
     *
     * @param code
     * @return
     */
    @Override
    public String getDataEntryTableName(String code) {
        // Returns the main table name followed by the child table names, joined with commas.
        // Example: main t_order with children t_line and t_memo gives t_order,t_line,t_memo.
        // Returns null when the page design, its form or its schema is missing.
        StringBuilder userTableName = new StringBuilder();
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), PageDesign.class);
        if (pageDesign == null) {
            return null;
        }
        Form form = pageDesign.getForm();
        if (form == null) {
            return null;
        }
        FormSchema formSchema = form.getFormSchema();
        if (formSchema == null) {
            return null;
        }
        String mainUserTableName = formSchema.getUserTableName();
        userTableName.append(mainUserTableName);
        List<FormSchema> formSchemas = formSchema.getChildren();
        if (!CollectionUtils.isEmpty(formSchemas)) {
            for (FormSchema childFormSchema : formSchemas) {
                String childUserTableName = childFormSchema.getUserTableName();
                // Children with an empty table name are skipped, so no empty segment appears
                // between commas.
                if (!StringUtils.isEmpty(childUserTableName)) {
                    userTableName.append(",").append(childUserTableName);
                }
            }
        }
        return userTableName.toString();
    }

    /**
     * 根据code查询activity相关信息
     *
     * @param pattern
     * @param application
     * @param code
     * @return
     */
    @Override
    public ActivityDto getActivityListByPatternAndApplicationByCode(String pattern, String application, String code) {
        // Only the code is used to find data. pattern and application do not take part in any
        // query. Returns null when no node has the code.
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
        if (activity == null) {
            return null;
        }

        ActivityDto activityDto = new ActivityDto();
        BeanUtils.copyProperties(activity, activityDto);

        //查询task对应的动作
        Query query = new Query();
        query.addCriteria(Criteria.where("taskCode").is(activity.getCode()));
        // The actions come from the TaskRelation whose taskCode is the activity code. If there is
        // none, actions stay as copied from the node.
        TaskRelation taskRelation = mongoUserRepositoryDecorator.findOne(query, TaskRelation.class);
        if (taskRelation != null) {
            activityDto.setActions(taskRelation.getActions());
        }

        //查询task拥有的授权前缀
        ActivityConfig ac = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(activityDto.getCode()), ActivityConfig.class);
        if (ac != null) {
            activityDto.setAuthorityPrefix(ac.getAuthorityPrefix());
            activityDto.setDependOnGroundEnd(ac.getDependOnGroundEnd());
        }

        //查询activity对应的app信息
        String activityCode = activity.getCode();
        ApplicationRelation relation = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("type").is("activity").and("code").is(activityCode)), ApplicationRelation.class);
        // A missing relation is logged and replaced by the NULL placeholder, the same convention
        // the list methods use.
        if (relation == null) {
            log.error("activities对应的应用配置不存在:{}", activityCode);
            activityDto.setApplication("NULL");
            activityDto.setApplicationName("NULL");
        } else {
            activityDto.setApplication(relation.getAppCode());
            activityDto.setApplicationName(relation.getAppName());
        }
        return activityDto;
    }

    /**
     * 根据code查询ActivityConfigs详情
     *
     * @param code
     * @return
     */
    @Override
    public ActivityConfigsDto getActivityConfigByCode(String code) {
        // Always returns a DTO. It is empty when no config exists. A non-empty pagesSaved replaces
        // pages in the result, because that is the copy last saved through saveConfigs or
        // addByPattern.
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        ActivityConfigsDto acd = new ActivityConfigsDto();
        if (activityConfig != null) {
            BeanUtils.copyProperties(activityConfig, acd);
            if (activityConfig.getPagesSaved() != null && !activityConfig.getPagesSaved().isEmpty()) {
                acd.setPages(activityConfig.getPagesSaved());
            }
        }
        return acd;
    }

    @Override
    public Map<String, Object> getPageViewByCode(String code) {
        // Prefers pagesSaved and falls back to pages when pagesSaved is null or empty. With no
        // config, returns a new empty mutable map.
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        if (activityConfig != null) {
            Map<String, Object> map = activityConfig.getPagesSaved();
            if (!CollectionUtils.isEmpty(map)) {
                return map;
            } else {
                return activityConfig.getPages();
            }
        }
        return new HashMap<>();
    }

    /**
     * 新增报表、基础数据、EXCEL、手机报表等类型的activity的基础信息
     *
     * @param activityDto
     * @return
     */
    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public JSONObject addByPattern(ActivityDto activityDto, String locale, String token) {
        // Creates an activity in steps: choose and check the code, optionally build model-driven
        // models, save the node, publish the component, link it to the application, write the
        // ActivityConfig and post a business-directory event. The JSON returned gathers values the
        // caller needs, such as resCode, code, resid, isvCode or businessAddResponse, depending on
        // the branch taken. The current user supplies the branch stored on the node.
        String category = activityDto.getCategory();
        String pattern = activityDto.getPattern();
        //获取用户
        UserPO userPO = UserHelper.getCurrentUser();
        JSONObject responseJson = new JSONObject();

        // For reports, the category decides how the code is made and which remote service creates
        // the report first.
        if (isStatement(pattern)) {
            if (isTbbStatement(pattern,category)) {
                // TBB报表先调接口创建tbb报表
                Application application = applicationMongoDao.selectByCode(activityDto.getApplication());
                // The generated SR code is sent to the TBB service, and the resCode it returns
                // later becomes the activity code.
                String code = buildGeneratorCodeUtil.createStandardCode(activityDto.getApplication(), "SR");
                String resCode = statementServiceApiHelper.createStatementTbb(activityDto, application, token,code);
                activityDto.setResCode(resCode);
                responseJson.put("resCode", resCode);
            } else if (isAbiStatement(pattern,category)) {
                String categoryAbi = activityDto.getCategoryAbi();
                // prpttpl templates get a PR code. Any other ABI category gets ER.
                String type = "prpttpl".equals(categoryAbi) ? "PR" : "ER";
                String standardizationCode = buildGeneratorCodeUtil.createStandardCode(activityDto.getApplication(), type);
                activityDto.setCode(standardizationCode);
                activityDto.set_pageModel("new");
                // ABI报表调用ABI创建
                JSONObject tenantInfo = getIsvCodeAndTenantId(token);
                String isvCode = tenantInfo.getString("isvCode");
                String tenantId = tenantInfo.getString("tenantId");
                JSONObject jsonObject = statementServiceApiHelper.createStatementAbi(activityDto, token, isvCode, locale, tenantId);
                // A status other than 200 aborts with the remote message before anything is saved
                // locally.
                if (jsonObject.getInteger("status") != 200) {
                    log.error("创建abi报表失败" + jsonObject.toJSONString());
                    throw new BusinessException("创建abi报表失败,报错信息:" + jsonObject.getString("message"));
                }
                // The new resid is returned to the caller and later stored in the config under a
                // locale-specific key.
                String resid = jsonObject.getJSONObject("data").getString("resid");

                responseJson.put("code", standardizationCode);
                responseJson.put("resid", resid);
                responseJson.put("isvCode", isvCode);
            } else if (isCustomStatement(pattern,category)){
                String standardizationCode = buildGeneratorCodeUtil.createStandardCode(activityDto.getApplication(), "CR");
                activityDto.setCode(standardizationCode);
                // Custom reports make no remote call, so the only guard is the uniqueness of the
                // generated CR code.
                Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(standardizationCode);
                if(null != activity){
                    throw new BusinessException("An activity with the same code already exists");
                }
            } else {
                // A report pattern with a category that is not TBB, ABI or custom is rejected
                // before any write.
                throw new BusinessException("Please pass in the correct category");
            }
            // tbb的code使用返回的id
            if (!StringUtils.isEmpty(activityDto.getResCode())) {
                activityDto.setCode(activityDto.getResCode());
            }

            //判断应该新增报表时是否勾选了共享功能是，对页面的授权前缀字段做统一格式处理
            Application application = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(activityDto.getApplication()), Application.class);
            Boolean commonApp = application.getCommonApp();
            // For shared applications a non-empty prefix is rewritten to application:code.
            // Example: application A1 with code CR001 gives A1:CR001. An empty prefix is left
            // empty.
            if ((commonApp != null && commonApp) && StrUtil.isNotEmpty(activityDto.getAuthorityPrefix())) {
                activityDto.setAuthorityPrefix(activityDto.getApplication() + ":" + activityDto.getCode());
            }
        }else {
            if ("DATA_ENTRY".equals(pattern)) {
                // A caller-supplied pageDesignCode becomes the code. Without one, a DE code is
                // generated.
                if(activityDto.getPageDesignCode() != null){
                    activityDto.setCode(activityDto.getPageDesignCode());
                    responseJson.put("code",activityDto.getPageDesignCode());
                } else {
                    String standardizationCode = buildGeneratorCodeUtil.createStandardCode(activityDto.getApplication(), "DE");
                    activityDto.setCode(standardizationCode);
                    responseJson.put("code",standardizationCode);
                }
            } else if ("EXCEL_FUNCTION".equals(pattern)){
                // Patterns other than DATA_ENTRY and EXCEL_FUNCTION keep the code the caller sent.
                activityDto.setCode(buildGeneratorCodeUtil.createStandardCode(activityDto.getApplication(),"FR"));
            }
            log.info("开始创建作业，作业的code={}", activityDto.getCode());
            // The code must be unused by page designs, activity nodes and tasks. Each check throws
            // BusinessException with its own message.
            if (!pageDesignService.assignNameCheckForActivity(activityDto.getCode())) {
                throw new BusinessException("The code is the same as the code of the existing pageDesign. Please modify it and try again!");
            }

            Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityDto.getCode());
            if (null != activity) {
                throw new BusinessException("An activity with the same code already exists");
            }

            Task task = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(activityDto.getCode()), Task.class);
            if (null != task) {
                throw new BusinessException("The code is the same as the code of the existing task. Please modify it and try again!");
            }
        }

        boolean fromModelDriven = "MODEL_DRIVEN".equals(activityDto.getSourceType());
        if (fromModelDriven) {
            // resource_perspective类型时 如果没有业务目录编码，则需要在创建模型时生成默认的业务目录编码
            if("resource_perspective".equals(activityDto.getAddSourceType())){
                String bizCode = activityDto.getBusinessCode();
                if (StringUtils.isEmpty(bizCode)) {
                    bizCode = businessDirOtherService.returnBusinessCode(activityDto.getAddSourceType(), activityDto.getApplication());
                    activityDto.setBusinessCode(bizCode);
                }
            }
            //生成业务模型，model 和 dsl
            pageDesignService.generateModelAndDsl(activityDto);

            // API-based pages keep no model relations. Otherwise the simple model, and the
            // navigate model when navigation is enabled, are linked to this page code under the
            // simple model's service code.
            if(!"api".equals(activityDto.getWorkType())) {
                List<String> modelList = new ArrayList<>();
                modelList.add(activityDto.getSimpleModelCode());
                if (activityDto.getSupportNavigateFlag()
                        && !StringUtils.isEmpty(activityDto.getNavigateModelCode())) {
                    modelList.add(activityDto.getNavigateModelCode());
                }
                pageDesignModelDslRelationDao.saveRelations(
                        modelList,
                        activityDto.getCode(),
                        activityDto.getSimpleModelServiceCode(),
                        activityDto.getApplication()
                );
            }
        }

        //neo4j数据库创建activity
        Neo4jActivity activity = new Neo4jActivity();
        // Every DTO property with a matching name is copied. nameSpace and branch are then set
        // explicitly, because the DTO carries them under other names or not at all.
        BeanUtils.copyProperties(activityDto, activity);
        activity.setNameSpace(activityDto.getApplication());
        activity.setBranch(userPO.getCurrentBranch());
        activity.setLabels(ListUtil.toList("Activity"));
        // CUSTOM-STATEMENT-DETAIL nodes are marked with the new page model, the same value ABI
        // reports get.
        if("CUSTOM-STATEMENT-DETAIL".equals(activity.getCategory())){
            activity.set_pageModel("new");
        }
        List<ParamMapping> actionParams = new ArrayList<>();
        //添加通用打印参数
        if ("generalPrint".equals(activityDto.getAdpType())){
            actionParams = getActionParams(activityDto.getActionId());
            activity.setActionParams(actionParams);
        }
        Neo4jActivity save = neo4jActivityService.upsert(activity);

        /** 发布组件 **/
        if("DATA_ENTRY".equals(pattern)) {
            componentPublisher.componentPublish(activity.getNameSpace(), activity.getCode(), activity.getName(), "BaseDataEntry", "create");
        } else if(("STATEMENT".equals(pattern)) || ("MOBI-STATEMENT".equals(pattern))) {
            componentPublisher.componentPublish(activity.getNameSpace(), activity.getCode(), activity.getName(), "Report", "create");
        }

        // The saved node, not the input DTO, is queued, so the commit entry contains what the
        // store returned.
        CommitLocal.add(new CommitWrapper(save, save.getNameSpace(), "activity", DBType.NEO4J, ActionType.CREATE));
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(save.getNameSpace(),"neo4jActivity",JSON.parseObject(JSON.toJSONString(save)),"create"));

        //创建自己的对应的应用关系
        ApplicationRelation applicationRelation = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("type").is("activity").and("code").is(activityDto.getCode())), ApplicationRelation.class);
        if (null == applicationRelation) {
            Application application = mongoPrimaryRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(activityDto.getApplication())), Application.class);
            if (null == application) {
                throw new BusinessException("The selected application does not exist");
            }
            applicationRelation = new ApplicationRelation();
            applicationRelation.setAppCode(application.getCode());
            applicationRelation.setAppName(application.getName());
            applicationRelation.setType("activity");
            applicationRelation.setCode(activity.getCode());
            applicationRelation.setName(activity.getName());
            applicationRelation = mongoUserRepositoryDecorator.insert(applicationRelation);
            log.info("application save result:{}", applicationRelation);

            CommitLocal.add(new CommitWrapper(applicationRelation, applicationRelation.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.CREATE));
            //操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(applicationRelation)),"create"));
        }

        //模型驱动的代码生成器，不需要插入到mongo
        if (!fromModelDriven) {
            //mongo的ActivityConfigs 表需要保存活动
            ActivityConfig newAc = new ActivityConfig();
            newAc.setCode(activityDto.getCode());
            newAc.setName(activityDto.getName());
            newAc.setApplication(activityDto.getApplication());
            newAc.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
            newAc.setAuthorityPrefix(activityDto.getAuthorityPrefix());
            newAc.setPageFlag(activityDto.getPageFlag());
            // For ABI categories, pages.condition-detail.extendedFields stores the resid under a
            // locale key. Example: locale zh_CN and resid r1 give STATEMENT__resid_zh_CN = r1.
            // getResidByCode reads this layout later.
            if (StatementConstant.getCATEGORY_ABI().contains(category)) {
                // 使用condition-detail的extendedFields存放此次生成的resid
                String key = "STATEMENT__resid_" + locale;
                Map<String, String> residMap = new HashMap<>();
                residMap.put(key, responseJson.getString("resid"));
                Map<String, Object> extendedFields = new HashMap<>();
                extendedFields.put("extendedFields", residMap);
                //通用打印
                if (!StringUtils.isEmpty(activityDto.getAdpType()) && activityDto.getAdpType().equals("generalPrint")){
                    List<Map<String, Object>> submitActions = new ArrayList();
                    Map<String, Object> actionMap = new HashMap<String, Object>();
                    actionMap.put("id", UUID.randomUUID().toString());
                    actionMap.put("sequence", "0");
                    actionMap.put("defaultAction",true);
                    actionMap.put("actionId",activityDto.getActionId());
                    actionMap.put("actionParams",actionParams);
                    actionMap.put("title", "查询");
                    actionMap.put("type","ESP");

                    actionMap.put("serviceName",activityDto.getActionId().replace("esp_",""));
                    HashMap<Object, Object> titleLang = new HashMap<>();
                    MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
                    multiLanguageDTO.setZh_CN("查询");
                    multiLanguageDTO.setZh_TW("查詢");
                    multiLanguageDTO.setEn_US("Search");
                    titleLang.put("title",multiLanguageDTO);
                    actionMap.put("lang",titleLang);
                    submitActions.add(actionMap);
                    extendedFields.put("submitActions", submitActions);
                }
                Map<String, Object> conditionDetail = new HashMap<>();
                conditionDetail.put("condition-detail", extendedFields);
                newAc.setPages(conditionDetail);
                // pagesSaved becomes a map snapshot of the whole config as serialized at this
                // point. pagesSaved itself is still null then.
                newAc.setPagesSaved((Map<String, Object>)JSON.parseObject(JSON.toJSONString(newAc), Map.class));
            }
            // 创建作业增加自定义报表pages为conditionDetail
            if ("CUSTOM-STATEMENT-DETAIL".equals(activity.getCategory())){
                Map<String, Object> conditionDetail = new HashMap<>();
                conditionDetail.put("condition-detail", new HashMap<>());
                newAc.setPages(conditionDetail);
                newAc.setPagesSaved((Map<String, Object>)JSON.parseObject(JSON.toJSONString(newAc), Map.class));
            }
            mongoUserRepositoryDecorator.insert(newAc);

            CommitLocal.add(new CommitWrapper(newAc, newAc.getApplication(), "activityConfigs", DBType.MONGO, ActionType.CREATE));
            //操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(newAc.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(newAc)), "create"));
        }

        //插入业务创建目录的数据
        String businessCode = activityDto.getBusinessCode();
        // With a business code, a create event is posted for the business directory, and the
        // response gets the page-design path. The DTO's lang must contain a name map, because the
        // name values are read from it without a null check.
        if (!StringUtils.isEmpty(businessCode)) {
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();
            businessDirEvent.setBusinessCode(businessCode);
            businessDirEvent.setType(BusinessDirEnum.PAGE_DESIGN.getType());
            businessDirEvent.setOperationType("create");
            businessDirEvent.setCode(activityDto.getCode());
            businessDirEvent.setName(activityDto.getName());
            businessDirEvent.setCategory(activityDto.getCategory());
            Map<String, Map<String, String>> lang1 = activityDto.getLang();
            Map<String, String> name = lang1.get("name");
            Map<String, MultiLanguageDTO> lang = new HashMap<>();
            MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
            multiLanguageDTO.setZh_CN(name.get("zh_CN"));
            multiLanguageDTO.setZh_TW(name.get("zh_TW"));
            multiLanguageDTO.setEn_US(name.get("en_US"));
            lang.put("name", multiLanguageDTO);
            businessDirEvent.setLang(lang);
            businessDirEvent.setWorkType(activityDto.getWorkType());
            businessDirPublisher.businessDirPublish(businessDirEvent);
            BusinessAddResponse businessAddResponse = new BusinessAddResponse();
            businessMongoDao.findByCode(businessCode);
            // Path is the PAGE_DESIGN base path, then businessCode, code and the category's
            // segment. Example: B1, DE001 and SIGN-DOCUMENT give the base followed by
            // B1/DE001/design.
            businessAddResponse.setPageDesignPath(BusinessDirEnum.PAGE_DESIGN.getPath() + businessCode + "/" + activityDto.getCode() + "/" + MAP_PATH.get(activityDto.getCategory()));
            responseJson.put("businessAddResponse", businessAddResponse);
        }
        return responseJson;
    }

    /**
     * 获取通用打印的参数
     * @param actionId
     * @return
     */
    private List<ParamMapping> getActionParams(String actionId) {
        // Derives print parameters from the action's metadata. It finds the request parameter
        // whose name equals the response data name and whose type is object, takes the first such
        // match, and maps each of its fields to a GET_ACTION_RESPONSE parameter. Example: response
        // data name data and an object parameter data with fields a.x and a.y give two mappings,
        // with name and value a.x and a.y. Returns an empty list when the action or any piece is
        // missing.
        List<ParamMapping> actionParams = new ArrayList<>();
        CommonActionVo commonActionVo = actionService.findActionByActionId(actionId,null);
        if (Objects.nonNull(commonActionVo)) {
            ApiDataFieldMetadataDTO response_object = commonActionVo.getResponse_object();
            if (Objects.nonNull(response_object)) {
                String dataName = response_object.getData_name();
                List<ApiDataFieldMetadataDTO> request_parameters = commonActionVo.getRequest_parameters();
                if (CollectionUtil.isNotEmpty(request_parameters)) {
                    List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = request_parameters.stream().filter(e -> (dataName.equals(e.getData_name()) && "object".equals(e.getData_type()))).collect(Collectors.toList());
                    if (CollectionUtil.isNotEmpty(apiDataFieldMetadataDTOS)) {
                        ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = apiDataFieldMetadataDTOS.get(0);
                        List<ApiDataFieldMetadataDTO> fields = apiDataFieldMetadataDTO.getField();
                        if (CollectionUtil.isNotEmpty(fields)) {
                            for (ApiDataFieldMetadataDTO field : fields) {
                                ParamMapping paramMapping = new ParamMapping();
                                paramMapping.setName(field.getFullPath());
                                paramMapping.setType("GET_ACTION_RESPONSE");
                                paramMapping.setTypeConverter("");
                                paramMapping.setValue(field.getFullPath());

                                actionParams.add(paramMapping);
                            }
                        }

                    }

                }

            }
        }

        return actionParams;
    }

    /**
     * 修改基础信息
     *
     * @param activityDto
     */
    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void modifyBaseInfo(ActivityDto activityDto, String token) {
        // Updates an existing activity. A TBB or ABI report is first updated remotely, then the
        // node is overwritten from the DTO and the config is updated or created. The node must
        // already exist.
        UserPO userPO = UserHelper.getCurrentUser();
        //检查数据是否存在
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityDto.getCode());
        if (null == activity) {
            throw new BusinessException("The activity of this code does not exist");
        }

        if (isTbbStatement(activityDto.getPattern(),activityDto.getCategory())) {
            // TBB报表调用接口更新报表
            JSONObject jsonObject = statementServiceApiHelper.updateStatementTbb(activityDto, token);
            // Success requires status 200 and response.success true. Any other result throws
            // before local changes are made.
            if (!(jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response").getBoolean("success"))) {
                log.error("修改tbb报表失败:" + jsonObject.toJSONString());
                throw new BusinessException("Failed to modify the tbb report:" + jsonObject.getString("message"));
            }
        } else if (isAbiStatement(activityDto.getPattern(),activityDto.getCategory())) {
            JSONObject tenantInfo = getIsvCodeAndTenantId(token);
            String isvCode = tenantInfo.getString("isvCode");
            String tenantId = tenantInfo.getString("tenantId");
            List<String> resids = new ArrayList<>();
            Map<String, String> residMap = getResidByCode(activityDto.getCode(), activityDto.getApplication(), token);
            // Only keys starting with STATEMENT__resid are kept, which drops the isvCode entry
            // that getResidByCode adds.
            for (String key : residMap.keySet()) {
                if(!key.startsWith("STATEMENT__resid")) {
                    continue;
                }
                resids.add(residMap.get(key));
            }
            // ABI报表调用ABI更新
            JSONObject jsonObject = statementServiceApiHelper.updateStatementAbi(activityDto, token, isvCode, resids, tenantId);
            if (jsonObject.getInteger("status") != 200) {
                log.error("修改abi报表失败:" + jsonObject.toJSONString());
                throw new BusinessException("Failed to modify the ABI report:" + jsonObject.getString("message"));
            }
        }

        // Same shared-application prefix rewrite as addByPattern, so prefixes stay as
        // application:code after edits.
        if(isStatement(activityDto.getPattern())) {
            //判断应该新增报表时是否勾选了共（commonApp）享功能是，对页面的授权前缀字段做统一格式处理
            Application application = mongoPrimaryRepositoryDecorator.findOne(QueryUtils.findByCode(activityDto.getApplication()), Application.class);
            Boolean commonApp = application.getCommonApp();
            if ((commonApp != null && commonApp) && StrUtil.isNotEmpty(activityDto.getAuthorityPrefix())) {
                activityDto.setAuthorityPrefix(activityDto.getApplication() + ":" + activityDto.getCode());
            }
        }

        // Spring BeanUtils also copies null values, so node fields the request leaves null are
        // overwritten with null.
        BeanUtils.copyProperties(activityDto, activity);
        activity.setNameSpace(activityDto.getApplication());

        // Group sort order is updated only when the request names a source type.
        if (!StringUtils.isEmpty(activityDto.getSourceType())) {
            applicationGroupService.modifySort(activityDto);
        }

        Neo4jActivity activity1 = neo4jActivityService.upsert(activity);

        /** 发布组件 **/
        if("DATA_ENTRY".equals(activity.getPattern())) {
            componentPublisher.componentPublish(activity.getNameSpace(), activity.getCode(), activity.getName(), "BaseDataEntry", "update");
        }
        else if(("STATEMENT".equals(activity.getPattern())) || ("MOBI-STATEMENT".equals(activity.getPattern()))) {
            componentPublisher.componentPublish(activity.getNameSpace(), activity.getCode(), activity.getName(), "Report", "update");
        }

        CommitLocal.add(new CommitWrapper(activity1, activity1.getNameSpace(), "activity", DBType.NEO4J, ActionType.UPDATE));
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(activity1.getNameSpace(),"neo4jActivity",JSON.parseObject(JSON.toJSONString(activity1)),"update"));

        //mongo的ActivityConfigs 表需要保存活动
        if (!"MODEL_DRIVEN".equals(activityDto.getSourceType())) {
            ActivityConfig ac = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(activityDto.getCode()), ActivityConfig.class);

            if (ac != null) {
                ac.setName(activity.getName());
                ac.setAuthorityPrefix(activityDto.getAuthorityPrefix());
                ac.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
                ac.setPageFlag(activityDto.getPageFlag());
                mongoUserRepositoryDecorator.save(ac);
                CommitLocal.add(new CommitWrapper(ac, ac.getApplication(), "activityConfigs", DBType.MONGO, ActionType.UPDATE));
                //操作记录
                RecordCommitLocal.add(new OperationRecordWrapper(ac.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(ac)), "update"));
            } else {
                //作业配置表没有对应数据时新增一条数据
                ActivityConfig newAc = new ActivityConfig();
                newAc.setCode(activityDto.getCode());
                newAc.setName(activityDto.getName());
                newAc.setApplication(activityDto.getApplication());
                newAc.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
                newAc.setAuthorityPrefix(activityDto.getAuthorityPrefix());
                mongoUserRepositoryDecorator.insert(newAc);
                CommitLocal.add(new CommitWrapper(newAc, newAc.getApplication(), "activityConfigs", DBType.MONGO, ActionType.CREATE));
                //操作记录
                RecordCommitLocal.add(new OperationRecordWrapper(newAc.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(newAc)), "create"));
            }
        }
    }

    /**
     * 复制报表
     *
     * @param activityCopyVo
     * @return
     */
    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public JSONObject copyStatement(ActivityCopyVo activityCopyVo) {
        // A caller-supplied new code is checked first. copyNeo4jActivity may then replace it with
        // a generated code. The steps run in order: node, rules, task relation, config. Each later
        // step reads the new code that the node step fixes on activityCopyVo.
        if(!StringUtils.isEmpty(activityCopyVo.getNewCode())) {
            Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityCopyVo.getNewCode());
            if(activity != null) {
                throw new BusinessException("The copied report code already exists");
            }
        }

        JSONObject responseJson = new JSONObject();
        Map<String, String> extendedFields = copyNeo4jActivity(activityCopyVo, responseJson);

        copyRules(activityCopyVo);

        copyTaskRelation(activityCopyVo);
        copyActivityConfig(activityCopyVo, extendedFields);

        return responseJson;
    }

    /**
     * Clones the source config under the new code through formatNew and inserts it as a new
     * document. The source config must exist, because it is dereferenced at once.
     */
    private void copyActivityConfig(ActivityCopyVo activityCopyVo, Map<String, String> extendedFields) {
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(activityCopyVo.getCode())), ActivityConfig.class);
        activityConfig.formatNew(activityCopyVo);
        // For ABI reports, condition-detail is created when missing, and its extendedFields is
        // replaced by the resids made for the copy, so the copy does not point at the source's ABI
        // resources. pagesSaved is then refreshed as a snapshot.
        if (StatementConstant.getCATEGORY_ABI().contains(activityCopyVo.getCategory())) {
            Map<String, Object> conditionDetail = CollectionUtils.isEmpty(activityConfig.getPages()) ? new HashMap<>() : activityConfig.getPages();
            activityConfig.setPages(conditionDetail);
            Map<String, Object> map = conditionDetail.containsKey("condition-detail") ? (Map<String, Object>)conditionDetail.get("condition-detail") : new HashMap<>();
            conditionDetail.put("condition-detail", map);
            map.put("extendedFields", extendedFields);
            activityConfig.setPagesSaved((Map<String, Object>)JSON.parseObject(JSON.toJSONString(activityConfig), Map.class));
        }
        mongoUserRepositoryDecorator.insert(activityConfig);
        //操作记录
        CommitLocal.add(new CommitWrapper(activityConfig, activityConfig.getApplication(), "activityConfigs", DBType.MONGO, ActionType.CREATE));
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(activityConfig.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(activityConfig)), "create"));
    }

    /**
     * Copies the relation data tied to the source code: private performer tags, the application
     * relation and the TaskRelation. All of it is skipped when the source activity is not found.
     */
    private void copyTaskRelation(ActivityCopyVo activityCopyVo) {
        //查询源活动
        ActivityDto dbTaskRelation = getActivityListByPatternAndApplicationByCode("STATEMENT", activityCopyVo.getApplication(), activityCopyVo.getCode());
        if (dbTaskRelation != null) {

            List<AdTag> privateTag = adTagService.findPrivate(activityCopyVo.getCode(), "performer", false);
            Map<Long,Long> tagMapping = new HashMap<>();
            // Each tag is reinserted with a null id so that a new record is created. The
            // old-to-new id map, for example {11: 42}, lets createNewTaskRelation repoint tag
            // references.
            for(AdTag adTag : privateTag){
                Long keyId = adTag.getId();
                adTag.setId(null);
                adTag.setTaskCode(activityCopyVo.getNewCode());
                AdTag newTag = adTagService.insert(adTag);
                tagMapping.put(keyId,newTag.getId());
            }

            //新增application对应关系
            ApplicationRelation applicationRelation = ApplicationRelation.createApplicationRelationByActivity(activityCopyVo,dbTaskRelation);
            applicationRelation = mongoUserRepositoryDecorator.insert(applicationRelation);
            log.info("application save result:{}", applicationRelation);
            CommitLocal.add(new CommitWrapper(applicationRelation, applicationRelation.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.CREATE));
            //操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(applicationRelation.getAppCode(),"applicationRelation",JSON.parseObject(JSON.toJSONString(applicationRelation)),"create"));

            //复制taskRelation
            Query query = new Query(Criteria.where("taskCode").is(activityCopyVo.getCode()));
            TaskRelation sourceTaskRelation = mongoUserRepositoryDecorator.findOne(query, TaskRelation.class);
            if (sourceTaskRelation != null) {
                TaskRelation taskRelation = sourceTaskRelation.createNewTaskRelation(activityCopyVo,tagMapping);
                mongoUserRepositoryDecorator.save(taskRelation);
                //操作记录
                CommitLocal.add(new CommitWrapper(taskRelation, activityCopyVo.getApplication(), "taskRelation", DBType.MONGO, ActionType.CREATE));
                //操作记录
                RecordCommitLocal.add(new OperationRecordWrapper(activityCopyVo.getApplication(), "taskRelation",JSON.parseObject(JSON.toJSONString(taskRelation)),"create"));
            }
        }
    }

    /**
     * Copies every rule of the source report under the Statement domain, each rewritten by
     * createNewRule for the new code.
     */
    private void copyRules(ActivityCopyVo activityCopyVo) {
        //复制规则
        List<RuleVo> rules = ruleService.getRulesByCode(activityCopyVo.getApplication(), "Statement", activityCopyVo.getCode());
        if (!CollectionUtils.isEmpty(rules)) {
            rules.forEach(item -> {
                ruleService.saveRule(item.createNewRule(activityCopyVo));
            });
        }
    }

    /**
     * Copies the source node under the new code and returns the extendedFields that
     * copyActivityConfig stores. The map is filled only for ABI reports. A missing source throws
     * BusinessException.
     */
    private Map<String, String> copyNeo4jActivity(ActivityCopyVo activityCopyVo, JSONObject responseJson) {
        Map<String, String> extendedFields = new HashMap<>();
        //复制neo4jActivity
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityCopyVo.getCode());
        if (activity == null) {
            throw new BusinessException(String.format("Original report code:%s does not exist", activityCopyVo.getCode()));
        }
        // The pattern always comes from the stored node. The category comes from the request and
        // selects the copy path.
        activityCopyVo.setPattern(activity.getPattern());
        if (isTbbStatement(activity.getPattern(),activityCopyVo.getCategory())) {
            copyStatementTbb(activityCopyVo, responseJson);
        } else if (isAbiStatement(activity.getPattern(), activityCopyVo.getCategory())) {
            copyStatementAbi(activityCopyVo, extendedFields, activity.getCategoryAbi());
        } else if(StatementConstant.getCATEGORY_CUSTOM().contains(activityCopyVo.getCategory())) {
            // A source code starting with UC_ gets an individual-case CR code, and any other gets
            // a standard one. For custom reports the caller's new code is always replaced.
            if(activityCopyVo.getCode() != null && activityCopyVo.getCode().startsWith("UC_")) {
                //个案报表编码
                String standardizationCode = buildGeneratorCodeUtil.individualCase(activityCopyVo.getApplication(), "CR");
                activityCopyVo.setNewCode(standardizationCode);
            }
            else {
                //标准报表编码
                String standardizationCode = buildGeneratorCodeUtil.createStandardCode(activityCopyVo.getApplication(), "CR");
                activityCopyVo.setNewCode(standardizationCode);
            }
        }

        Neo4jActivity newActivity = activityCopyVo.createReportNeo4jActivity(activity);
        Neo4jActivity save = neo4jActivityService.upsert(newActivity);

        /** 发布组件 **/
        componentPublisher.componentPublish(save.getNameSpace(), save.getCode(), save.getName(), "Report", "create");

        CommitLocal.add(new CommitWrapper(save, save.getNameSpace(), "activity", DBType.NEO4J, ActionType.CREATE));
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(save.getNameSpace(),"neo4jActivity",JSON.parseObject(JSON.toJSONString(save)),"create"));
        return extendedFields;
    }

    private void copyStatementAbi(ActivityCopyVo activityCopyVo, Map<String, String> extendedFields, String categoryAbi) {
        // A new code is generated only when the caller gave none. A source code starting with UC_
        // selects an individual-case code.
        if(StringUtils.isEmpty(activityCopyVo.getNewCode())) {
            String type = "prpttpl".equals(categoryAbi) ? "PR" : "ER";
            if (activityCopyVo.getCode() != null && activityCopyVo.getCode().startsWith("UC_")) {
                //个案报表编码
                String standardizationCode = buildGeneratorCodeUtil.individualCase(activityCopyVo.getApplication(), type);
                activityCopyVo.setNewCode(standardizationCode);
            } else {
                //标准报表编码
                String standardizationCode = buildGeneratorCodeUtil.createStandardCode(activityCopyVo.getApplication(),type);
                activityCopyVo.setNewCode(standardizationCode);
            }
        }
        //复制报表在ABI的资源
        JSONObject tenantInfo = getIsvCodeAndTenantId(CurThreadInfoUtils.getIamToken());
        String isvCode = tenantInfo.getString("isvCode");
        String tenantId = tenantInfo.getString("tenantId");
        Map<String, String> resIdMap = getResidByCode(activityCopyVo.getCode(), activityCopyVo.getApplication(), CurThreadInfoUtils.getIamToken());
        // Keys that are not resids, such as isvCode, are copied unchanged. Each locale resid is
        // copied remotely. The locale is the last five characters, so STATEMENT__resid_zh_CN gives
        // zh_CN. Legacy keys were already split into locales by getResidByCode.
        for(String key : resIdMap.keySet()) {
            if(!key.startsWith("STATEMENT__resid_")) {
                extendedFields.put(key, resIdMap.get(key));
                continue;
            }

            String locale = key.substring(key.length() - 5);
            String resId = resIdMap.get(key);
            JSONObject jsonObject = statementServiceApiHelper.copyStatementAbi(activityCopyVo, CurThreadInfoUtils.getIamToken(), isvCode, resId, locale, tenantId);
            // A failed copy for any locale aborts the whole report copy with the remote message.
            if(jsonObject.getInteger("status") != 200) {
                log.error("复制abi报表失败:" + jsonObject.toJSONString());
                throw new BusinessException("Failed to copy abi report:" + jsonObject.getString("message"));
            }

            String newResid = jsonObject.getJSONObject("data").getString("resid");
            extendedFields.put("STATEMENT__resid_" + locale, newResid);
        }
    }

    /**
     * Copies the report in the TBB service and stores the id it returns as the new resCode. The
     * new code is always generated here. Whether it is individual-case depends on the requested
     * new code starting with UC_.
     */
    private void copyStatementTbb( ActivityCopyVo activityCopyVo, JSONObject responseJson) {
        // 复制tbb报表
        String token = CurThreadInfoUtils.getIamToken();
        String tenantId = tenantService.getTenantByToken(token);
        UserPO userPO = UserHelper.getCurrentUser();
        List<Neo4jActivity> tbbReportsByNamespace = neo4jActivityService.findByApplicationAndPattern(activityCopyVo.getApplication(), ListUtil.toList("STATEMENT","MOBI-STATEMENT"));
        // 有报表先判断当前用户是否拥有tipbiubi权限
        if(!CollectionUtils.isEmpty(tbbReportsByNamespace)) {
            Boolean auth = cacServiceApiHelper.hasGoodAuth("TipBiuBI", userPO.getName(), token, tenantId, appToken);
            if (!auth) {
                throw new BusinessException("The application to be copied contains TBB reports. The current user does not have permissions for TBB applications. Please add permissions before copying!");
            }
        }
        String tbbCode = null;
        if(activityCopyVo.getNewCode() != null && activityCopyVo.getNewCode().startsWith("UC_")) {
            //个案报表编码
            tbbCode = buildGeneratorCodeUtil.individualCase(activityCopyVo.getApplication(), "SR");
        }
        else {
            //标准报表编码
            tbbCode = buildGeneratorCodeUtil.createStandardCode(activityCopyVo.getApplication(), "SR");
        }
        activityCopyVo.setNewCode(tbbCode);
        //兼容个案场景
        String application = activityCopyVo.getApplication();
        Application app = applicationMongoDao.selectByCode(application);
        // For an individual application, the remote copy runs against its source application. The
        // original application is restored right after the call, so the rules, relations and
        // config copies still use the individual application.
        if (null != app && Boolean.TRUE.equals(app.getIndividual())) {
            activityCopyVo.setApplication(app.getSourceApplicationCode());
        }

        JSONObject jsonObject = statementServiceApiHelper.copyStatementTbb(activityCopyVo, token);
        activityCopyVo.setApplication(application);
        if (!(jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response").getBoolean("success"))) {
            log.error("复制tbb报表失败:" + jsonObject.toJSONString());
            throw new BusinessException("Failed to copy the tbb report:" + jsonObject.getString("message"));
        }
        // The new report id is read from response.data.id.
        String newResCode = jsonObject.getJSONObject("response").getJSONObject("data").getString("id");
        responseJson.put("resCode", newResCode);
        activityCopyVo.setNewResCode(newResCode);
    }

    /**
     * 发布活动及相关网络
     * @param jsonObject
     * @param token
     * @return
     */
    @Override
    public JSONObject publishStatement(JSONObject jsonObject, String token) {
        // Publishes a report to the tenants listed in the request. It compiles the report's data
        // and sends it to the knowledge store, publishes the report in TBB or ABI, and, when the
        // config has an authority prefix, registers IAM resources, user grants and policies.
        // Returns the remote publish response, or an empty object for other categories.
        String code = jsonObject.getString("code");
        String application = jsonObject.getString("appCode");
        List<TenantInfo> targetTenantInfos = jsonObject.getJSONArray("tenants").toJavaList(TenantInfo.class);
        List<String> tenantIds = targetTenantInfos.stream().map(tenantInfo -> tenantInfo.getTenantId()).collect(Collectors.toList());
        Application app = mongoPrimaryRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(application)), Application.class);
        //获取相关数据，再发布到k-m库
        List<PageDesignData> kmDataList = getKmData(app, code);

        // The activities returned by the deploy service are reused below as input for the IAM and
        // policy calls.
        JSONObject activityJson = deployServiceApiHelper.pageDesignKmPublish(kmDataList,app,tenantIds);
        List<JSONObject> activityList = activityJson.getJSONArray("data").toJavaList(JSONObject.class);

        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
        JSONObject publishJson = new JSONObject();
        ActivityDto activityDto = new ActivityDto();
        BeanUtils.copyProperties(activity, activityDto);
        activityDto.setApplication(activity.getNameSpace());

        // TBB publishing needs the same TipBiuBI permission check as copying and deleting.
        if(isTbbStatement(activityDto.getPattern(), activityDto.getCategory())) {
            String tenantId = tenantService.getTenantByToken(token);
            List<Neo4jActivity> tbbReportsByNamespace = neo4jActivityService.findByApplicationAndPattern(application, ListUtil.toList("STATEMENT", "MOBI-STATEMENT"));
            // TBB报表先判断当前用户是否拥有tipbiubi权限
            if(!CollectionUtils.isEmpty(tbbReportsByNamespace)) {
                Boolean auth = cacServiceApiHelper.hasGoodAuth("TipBiuBI", UserHelper.getCurrentUser().getName(), token, tenantId, appToken);
                if (!auth) {
                    throw new BusinessException("The current user does not have permission to apply TBB. Please add permission before performing the copy operation!");
                }
            }

            publishJson = statementServiceApiHelper.publishStatementTbb(activityDto, token, tenantIds);
        }

        if(isAbiStatement(activityDto.getPattern(), activityDto.getCategory())) {
            String tenantId = tenantService.getTenantByToken(token);
            String isvCode = jsonObject.getString("isvCode");
            String locale = jsonObject.getString("locale");
            // The ABI publish uses the resid for the requested locale. getResidByCodeAndLocale
            // creates and stores one if that locale has none yet.
            JSONObject residJson = getResidByCodeAndLocale(code, application, token, locale);
            String resid = residJson.getString("resid");

            publishJson = statementServiceApiHelper.publishStatementAbi(activityDto, token, isvCode, resid, tenantId);
        }

        //发布authorityPrefix对应的权限
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        // The config must exist, because its prefix is read directly. With an empty prefix, no IAM
        // resources or policies are published.
        String authorityPrefix = activityConfig.getAuthorityPrefix();
        if (!StringUtils.isEmpty(authorityPrefix)) {
            Application applicationInfo = mongoPrimaryRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(app.getCode())), Application.class);
            ApplicationPO applicationPO = new ApplicationPO();
            BeanUtils.copyProperties(applicationInfo, applicationPO);

            // IAM resource publishing takes tenant sids, while user grants take tenant ids. Both
            // lists come from the same tenant entries.
            List<Long> tenantSids = targetTenantInfos.stream().map(tenantInfo -> tenantInfo.getTenantSid()).collect(Collectors.toList());
            JSONObject param = JSON.parseObject(JSON.toJSONString(applicationPO));
            param.put("name",app.getName());
            deployServiceApiHelper.pageDesignIamPublish(token, param, tenantSids,activityList, "report");
            deployServiceApiHelper.pageDesignIamAuthUser(token, applicationPO, tenantIds);
            deployServiceApiHelper.pageDesignPolicyAdd(token, applicationPO, targetTenantInfos, activityList, "report");
        }
        return publishJson;
    }

    /**
     * Compiles one activity's config, node, relation, rules, tags and task relation into a fresh
     * directory. It then reads back the collections listed in initMongoList plus the Neo4j data
     * for the application and returns them as one list.
     */
    private List<PageDesignData> getKmData(Application application, String code) {
        // Each entry names a database and the collections of it to read back after compiling. The
        // three entries match the config, relation, rule and tag compile steps below.
        List<HashMap<String, Object>> initMongoList = new ArrayList<>();
        HashMap<String, Object> param1 = new HashMap<>();
        param1.put("dbName", "knowledgegraphSystem");
        param1.put("collectionName", ListUtil.toList("activityConfigs", "applicationRelation"));
        initMongoList.add(param1);

        HashMap<String, Object> param2 = new HashMap<>();
        param2.put("dbName", "preset");
        param2.put("collectionName", ListUtil.toList("rules"));
        initMongoList.add(param2);

        HashMap<String, Object> param3 = new HashMap<>();
        param3.put("dbName", "tagSystem");
        param3.put("collectionName", ListUtil.toList("taggingData"));
        initMongoList.add(param3);


        // Each call compiles into its own random directory under git-clone-path, so parallel
        // publishes do not read each other's output. The directory is deleted once the data is read,
        // or after a failure.
        String uuidPath = IdUtil.fastSimpleUUID();
        String gitClonePath = gitClonePathPrefix + File.separator + uuidPath + File.separator;
        String currentBranch = UserHelper.getCurrentUser().getCurrentBranch();
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        // The node must exist. It is given the Activity label before compiling, as addByPattern
        // does when it creates one.
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
        activity.setLabels(Lists.newArrayList("Activity"));

        ApplicationRelation applicationRelation = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("type").is("activity").and("code").is(code)), ApplicationRelation.class);
        List<Rule> rules = ruleService.findByDomainId(code);
        List<AdTag> tags = adTagService.findPrivate(code, "performer", false);
        Query query = new Query(Criteria.where("taskCode").is(code));
        TaskRelation taskRelation = mongoUserRepositoryDecorator.findOne(query, TaskRelation.class);

        // do mongo compile
        CompileDto compileDto = CompileDto.builder().application(application.getCode()).branch(currentBranch).gitClonePath(gitClonePath).build();


        List<PageDesignData> pageDesignDataList = new ArrayList<>();
        // All compile steps must write into gitClonePath before getMongoData and getNeo4jData read
        // it. The finally block removes the directory even when a step fails.
        try {
            activityConfigsCompile.doCompileSingle(compileDto, activityConfig);
            activityNeo4jCompile.doCompileSingle(compileDto, activity);
            applicationRelationCompile.doCompileSingle(compileDto, applicationRelation);
            ruleCompile.doCompileSingle(compileDto, rules);
            tagDataCompile.doCompileSingle(compileDto, tags, taskRelation);

            List<PageDesignData> mongoData = singlePublishHelper.getMongoData(gitClonePath, initMongoList);
            pageDesignDataList.addAll(mongoData);
            List<PageDesignData> neo4jData = singlePublishHelper.getNeo4jData(gitClonePath, application.getCode());

            pageDesignDataList.addAll(neo4jData);
        } finally {
            singlePublishHelper.deleteClonePath(gitClonePath);
        }

        return pageDesignDataList;
    }

    /**
     * 根据code获取resid
     * @param code
     * @param application
     * @param token
     * @return
     */
    @Override
    public Map<String,String> getResidByCode(String code, String application, String token) {
        //检查是否是abi报表
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
        String category = activity.getCategory();
        if (!StatementConstant.getCATEGORY_ABI().contains(category)) {
            throw new BusinessException("Non ABI reports do not need to obtain a resid");
        }
        // 从数据库获取resid
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        Map<String, String> extendedFields = new HashMap<>();

        if (activityConfig == null) {
            return extendedFields;
        }
        Map<String, Object> pages = activityConfig.getPages();
        if (!ObjectUtils.isEmpty(pages) && !ObjectUtils.isEmpty(pages.get("condition-detail"))) {
            Map<String, Object> condition_detail = (Map<String, Object>)pages.get("condition-detail");
            if (!ObjectUtils.isEmpty(condition_detail)) {
                extendedFields = (Map<String, String>) condition_detail.get("extendedFields");
                // A legacy single STATEMENT__resid is removed and fills any missing locale key.
                // Example: {STATEMENT__resid: r1, STATEMENT__resid_zh_CN: r2} becomes zh_CN r2
                // with en_US r1 and zh_TW r1.
                if (extendedFields.containsKey("STATEMENT__resid")) {
                    String defaultResid = extendedFields.get("STATEMENT__resid");
                    extendedFields.remove("STATEMENT__resid");

                    if (!extendedFields.containsKey("STATEMENT__resid_en_US")) {
                        extendedFields.put("STATEMENT__resid_en_US", defaultResid);
                    }
                    if (!extendedFields.containsKey("STATEMENT__resid_zh_CN")) {
                        extendedFields.put("STATEMENT__resid_zh_CN", defaultResid);
                    }
                    if (!extendedFields.containsKey("STATEMENT__resid_zh_TW")) {
                        extendedFields.put("STATEMENT__resid_zh_TW", defaultResid);
                    }
                }
            }
        }

        JSONObject tenantInfo = getIsvCodeAndTenantId(token);
        String isvCode = tenantInfo.getString("isvCode");
        // isvCode is added to the same map. Callers that loop over resids must skip it, either by
        // prefix or by key.
        extendedFields.put("isvCode", isvCode);

        return extendedFields;
    }

    /**
     * 根据地区获取resid
     * @param code
     * @param application
     * @param token
     * @param locale
     * @return
     */
    @Override
    public JSONObject getResidByCodeAndLocale(String code, String application, String token, String locale) {
        // Looks up the resid for one locale. If the locale has none, a new ABI report is created
        // for it and its resid is written back through abiUpdateResid, so the next call finds it.
        Map<String, String> extendedFields = getResidByCode(code, application, token);
        String resid = extendedFields.get("STATEMENT__resid_" + locale);
        String isvCode = extendedFields.get("isvCode");
        if(StringUtils.isEmpty(resid)) {
            // 没有对应语言的resid时重新创建
            Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
            ActivityDto activityDto = new ActivityDto();
            BeanUtils.copyProperties(activity, activityDto);
            activityDto.setApplication(activity.getNameSpace());
            String tenantId = tenantService.getTenantByToken(token);
            JSONObject residJson = statementServiceApiHelper.createStatementAbi(activityDto, token, isvCode, locale, tenantId);
            if (residJson.getInteger("status") != 200) {
                throw new BusinessException("创建abi报表失败，错误信息:" + residJson.getString("message"));
            }
            resid = residJson.getJSONObject("data").getString("resid");
            // 更新resid至数据库
            abiUpdateResid(code, locale, resid);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isvCode", isvCode);
        jsonObject.put("resid", resid);

        return jsonObject;
    }

    /**
     * 获取租户信息
     * @param token
     * @return
     */
    @Override
    public JSONObject getIsvCodeAndTenantId(String token) {
        // isvCode is the tenant's customerId and tenantId is the tenant's id, both from the IAM
        // customer lookup.
        JSONObject returnJson = new JSONObject();
        JSONObject reponseJson = iamServiceApiHelper.getCustomId(token);
        returnJson.put("isvCode", reponseJson.getJSONObject("tenant").getString("customerId"));
        returnJson.put("tenantId", reponseJson.getJSONObject("tenant").getString("id"));

        return returnJson;
    }

    @Override
    public ActivityConfigsResp getActivityConfigsAllPropertyByCode(String code) {
        ActivityConfigsResp resp = new ActivityConfigsResp();

        UserHelper.getCurrentUser();


        // The config must exist, because its code is read directly to find the node.
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), ActivityConfig.class);
        //判断activity是否存在
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityConfig.getCode());
        if (activity == null) {
            throw new BusinessException("There is an error in the query data. There is no activity node data in the current application branch");
        }
        List<ButtonConfigData> buttons = dataEnterButtonService.selectData(activity.getPattern(), activity.getCategory(), false);
        // Buttons are returned in reverse of the order selectData gives.
        if (!CollectionUtils.isEmpty(buttons)) {
            // 按钮列表反序
            Collections.reverse(buttons);
            resp.setButtons(buttons);
        }

        String category = activity.getCategory();
        // pagesSaved is cleared only on the returned object. Nothing is saved here.
        activityConfig.setPagesSaved(null);
        if ("DOUBLE-DOCUMENT".equals(category)) {
            resp.setActivityConfig(transferOldPagesData(activityConfig));
        } else {
            resp.setActivityConfig(activityConfig);
        }
        // These page changes act on the same config object already set on the response, so the
        // response shows them.
        Map<String, Object> pages = activityConfig.getPages();
        handleSubmitAll(pages);

        // 处理各页面submitActions的type
        handleSubmitType(pages);

        // Builds the field containers for each designer page from the task's actions. If there is
        // no TaskRelation, no field config is returned.
        PageDesignFieldConfig pdfc = new PageDesignFieldConfig();
        //查找任务对应的动作
        TaskRelation taskRelation = mongoUserRepositoryDecorator.findOne(QueryUtils.findByTaskCode(activityConfig.getCode()), TaskRelation.class);
        if (taskRelation != null) {
            List<TaskAction> actions = taskRelation.getActions();
            if ("SIGN-DOCUMENT".equals(category)) {
                // 设计页面 按钮变成了数组  暂时仅支持第0个
                Iterator<String> signDocumentActionIds = getActionIdFromConfigs(activityConfig, activity.getCategory(), activity.getPattern()).iterator();
                if(signDocumentActionIds.hasNext()) {
                    List<FieldContainer> fieldContainers = pageViewDesignServiceV2.transformFieldContainers(actions, "performer", JSONObject.parseObject(JSON.toJSONString(activityConfig)), "SIGN-DOCUMENT", signDocumentActionIds.next());
                    pdfc.setDesignFieldContainer(fieldContainers);
                }
            }
            if ("DOUBLE-DOCUMENT".equals(category)) {
                // 设计页面 按钮变成了数组  暂时仅支持第0个
                Iterator<String> doubleDocumentBrowserActionIds = getActionIdFromConfigs(activityConfig, "DOUBLE-DOCUMENT-BROWSER", "DOCUMENT").iterator();
                if(doubleDocumentBrowserActionIds.hasNext()) {
                    List<FieldContainer> fieldContainers1 = pageViewDesignServiceV2.transformFieldContainers(actions, "performer", JSONObject.parseObject(JSON.toJSONString(activityConfig)), "DOUBLE-DOCUMENT-BROWSER", doubleDocumentBrowserActionIds.next());
                    pdfc.setBrowseFieldContainer(fieldContainers1);
                }
                // 设计页面 按钮变成了数组  暂时仅支持第0个
                Iterator<String> doubleDocumentEditActionIds = getActionIdFromConfigs(activityConfig, "DOUBLE-DOCUMENT-EDIT", "DOCUMENT").iterator();
                if(doubleDocumentEditActionIds.hasNext()) {
                    List<FieldContainer> fieldContainers2 = pageViewDesignServiceV2.transformFieldContainers(actions, "performer", JSONObject.parseObject(JSON.toJSONString(activityConfig)), "DOUBLE-DOCUMENT-EDIT", doubleDocumentEditActionIds.next());
                    pdfc.setEditFieldContainer(fieldContainers2);
                }
            }
            if (StatementConstant.getCATEGORY_ABI().contains(category)) {
                // 设计页面 按钮变成了数组  暂时仅支持第0个
                Iterator<String> abiActionIds = getActionIdFromConfigs(activityConfig, activity.getCategory(), activity.getPattern()).iterator();
                if(abiActionIds.hasNext()) {
                    List<FieldContainer> fieldContainers = pageViewDesignServiceV2.transformFieldContainers(actions, "performer", JSONObject.parseObject(JSON.toJSONString(activityConfig)), "ABI-STATEMENT", abiActionIds.next());
                    pdfc.setStatementFieldContainer(fieldContainers);
                }
            }
            resp.setFieldConfig(pdfc);
        }
        return resp;
    }

    /**
     * Converts a legacy DOUBLE-DOCUMENT layout in place. A non-empty basic-data page with no
     * browse-page becomes browse-page, with dataSourceName set to the first data-source key.
     * Example: data sources {ds1: ...} give browse-page.dataSourceName ds1, and basic-data is
     * removed.
     */
    private ActivityConfig transferOldPagesData(ActivityConfig activityConfig) {
        Map<String, Object> pages = activityConfig.getPages();
        if(pages != null && !ObjectUtils.isEmpty(pages.get("basic-data")) && ObjectUtils.isEmpty(pages.get("browse-page"))) {
            Object basicDataObj = pages.get("basic-data");

            JSONObject basicDataJsonObject = JSON.parseObject(JSON.toJSONString(basicDataObj));
            Map<String, Object> dataSources = activityConfig.getDataSources();
            Object dataSourceName = dataSources.keySet().toArray()[0];
            basicDataJsonObject.put("dataSourceName",dataSourceName);
            pages.put("browse-page", basicDataJsonObject);
            pages.remove("basic-data");
            return activityConfig;
        }
        return activityConfig;
    }

    /**
     * Copies the page-level submitType.submitAll flag of condition-detail into each submit action
     * that lacks one. Example: submitAll true and actions [{}, {submitAll: false}] become
     * [{submitAll: true}, {submitAll: false}]. A non-Boolean flag would fail the cast.
     */
    private void handleSubmitAll(Map<String, Object> pages) {
        if(pages == null || !pages.containsKey("condition-detail")) {
            return;
        }
        Map<String, Object> conditionDetail = (Map<String, Object>)pages.get("condition-detail");
        Map<String, Object> submitType = (Map<String, Object>)conditionDetail.get("submitType");
        List<Map<String, Object>> submitActions = (List<Map<String, Object>>)conditionDetail.get("submitActions");
        if(submitType != null && submitType.containsKey("submitAll") && submitActions != null) {
            boolean submitAll = (Boolean)submitType.get("submitAll");
            for (int j = 0; j < submitActions.size(); j++) {
                Map<String, Object> submitAction = submitActions.get(j);
                if (!submitAction.containsKey("submitAll")) {
                    submitAction.put("submitAll", submitAll);
                }
            }
        }
    }

    /**
     * Applies handleSubmitTypeData to whichever of basic-data, browse-page and edit-page are
     * present.
     */
    private void handleSubmitType(Map<String, Object> pages) {
        if(pages == null ) {
            return;
        }
        if (pages.containsKey("basic-data") && pages.get("basic-data") != null) {
            Map<String, Object> basicData = (Map<String, Object>)pages.get("basic-data");
            handleSubmitTypeData(basicData);
        }

        if (pages.containsKey("browse-page")) {
            Map<String, Object> browsePage = (Map<String, Object>)pages.get("browse-page");
            handleSubmitTypeData(browsePage);
        }
        if (pages.containsKey("edit-page")) {
            Map<String, Object> editPage = (Map<String, Object>)pages.get("edit-page");
            handleSubmitTypeData(editPage);
        }
    }

    /**
     * Reverses the page's submit actions in place. Each action that has a non-empty combineActions
     * list and no type gets type COMBINE. Actions that already have a type keep it.
     */
    private void handleSubmitTypeData(Map<String, Object> map) {
        if(map.containsKey("submitActions")) {
            List<Map<String, Object>> submitActions = (List<Map<String, Object>>)map.get("submitActions");
            Collections.reverse(submitActions);
            for(Map<String, Object> submitAction : submitActions) {
                if(!(submitAction.containsKey("combineActions") && !CollectionUtils.isEmpty((List<TmQueryAction>) submitAction.get("combineActions")))) {
                    continue;
                }

                if(submitAction.containsKey("type") && !StringUtils.isEmpty((String) submitAction.get("type"))) {
                    continue;
                }

                submitAction.put("type","COMBINE");
            }
        }
    }

    /**
     * Saves a designer config and its tag actions. Tags for the old action ids are removed first,
     * then the config is inserted or replaced, then tags are saved for each page's containers, and
     * finally custom open-page control is refreshed. The node must exist when an old config exists
     * or all containers are empty, because its category is read directly.
     */
    @Override
    @OperationRecordCommit
    public void saveActivityConfigsAllProperty(ActivityConfigsResp activityConfigsResp) {
        // 1.保存activityConfig
        ActivityConfig activityConfig = activityConfigsResp.getActivityConfig();
        if (activityConfig.getApplication() == null) {
            throw new BusinessException("The application field must be included in the ActivityConfigs data");
        }
        if (activityConfig.getCode() == null) {
            throw new BusinessException("Code field must be included in ActivityConfigs data");
        }

        // 2.根据properties保存标签页面动作
        String appCode = activityConfig.getApplication();
        String code = activityConfig.getCode();


        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
        ActivityConfig oldActivityConfig = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(activityConfig.getCode()), ActivityConfig.class);

        boolean isAddAc = true;
        //作业标签数据
        Map<String, TaskAction> map = new HashMap<>();
        Set<String> oldActionIds = null;
        if(oldActivityConfig != null) {
            isAddAc = false;
            activityConfig.setId(oldActivityConfig.getId());
            // Old action ids are worked out from the stored config, not the incoming one, so the
            // tags removed are those of the previous layout.
            oldActionIds = getActionIdFromConfigs(oldActivityConfig, activity.getCategory(), activity.getPattern());
            //局部删除 根据旧的actionId查询作业拥有的标签，删除这里面的旧数据
            Set<String> finalOldActionIds = oldActionIds;
            finalOldActionIds.forEach(actionId -> {
                tagService.removeAction(code, actionId, false, "performer",map);
            });
        }
        if(isAddAc) {
            activityConfig = mongoUserRepositoryDecorator.insert(activityConfig);
        }
        else {
            // Replacing the document would otherwise lose the original creator and creation date,
            // so both are copied from the old config.
            activityConfig.setCreateBy(oldActivityConfig.getCreateBy());
            activityConfig.setCreateDate(oldActivityConfig.getCreateDate());
            activityConfig = mongoUserRepositoryDecorator.save(activityConfig);
        }
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(activityConfig.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(activityConfig)), isAddAc ? "create" : "update"));

        //按不同来源保存标签动作
        PageDesignFieldConfig pageDesignFieldConfig = activityConfigsResp.getFieldConfig();
        // The design and browse containers are always processed. The browse container is saved
        // with the edit container as its other list, and the reverse for edit.
        handleDiffSourceTagData(pageDesignFieldConfig.getDesignFieldContainer(), appCode, code, DomainTypeEnum.BASE_DATA.getType(), null, map);
        handleDiffSourceTagData(pageDesignFieldConfig.getBrowseFieldContainer(), appCode, code, DomainTypeEnum.BASE_DATA.getType(), pageDesignFieldConfig.getEditFieldContainer(), map);
        // 编辑页面是另起的自定义页面时不处理编辑页面的标签
        if(!CollectionUtils.isEmpty(pageDesignFieldConfig.getBrowseFieldContainer()) && !isEditCustom(pageDesignFieldConfig.getBrowseFieldContainer())) {
            handleDiffSourceTagData(pageDesignFieldConfig.getEditFieldContainer(), appCode, code, DomainTypeEnum.BASE_DATA.getType(), pageDesignFieldConfig.getBrowseFieldContainer(), map);
        }
        handleDiffSourceTagData(pageDesignFieldConfig.getStatementFieldContainer(), appCode, code, DomainTypeEnum.STATEMENT.getType(), null, map);

        //全部删除 所有容器都为空时，删除配置中所有动作的标签数据
        if(CollectionUtils.isEmpty(pageDesignFieldConfig.getDesignFieldContainer()) &&
                CollectionUtils.isEmpty(pageDesignFieldConfig.getBrowseFieldContainer()) &&
                CollectionUtils.isEmpty(pageDesignFieldConfig.getEditFieldContainer()) &&
                CollectionUtils.isEmpty(pageDesignFieldConfig.getStatementFieldContainer())
        ) {
            Set<String> actionIds = getActionIdFromConfigs(activityConfig, activity.getCategory(), activity.getPattern());
            actionIds.forEach(actionId -> {
                tagService.removeAction(code, actionId, false, "performer",map);
            });
        }

        //按照最新标签进行自定义打开页面控制
        customControlEventManager.notify(CustomControlEventManager.EvenType.REPORT,activityConfig);
    }

    /**
     * Returns the action ids a config's data sources point to, chosen by category. Merge types
     * MIX_LEFT_MERGE and MIX_MERGE contribute left.actionId. Example: {ds1: {type: MIX_LEFT_MERGE,
     * left: {actionId: a1}}} gives {a1}. Categories not handled below return an empty set.
     */
    private Set<String> getActionIdFromConfigs(ActivityConfig activityConfig, String category, String pattern) {
        Set<String> actionIds = new HashSet<>();
        if(!"SIGN-DOCUMENT".equals(category)&& !"TREEDATA-SINGLE-DOCUMENT".equals(category)) {
            // Both the browse and edit pages resolve their dataSourceName. The set removes the
            // duplicate when both use the same action.
            if("DOUBLE-DOCUMENT".equals(category) || "TREEDATA-DOUBLE-DOCUMENT".equals(category)) {
                Map<String, Object> pages = activityConfig.getPages();
                if(pages != null) {
                    Map<String, Object> dataSources = activityConfig.getDataSources();
                    Object browsePageObj = pages.get("browse-page");
                    Object editPageObj = pages.get("edit-page");

                    if (browsePageObj != null) {
                        String dataSourceName = JSON.parseObject(JSON.toJSONString(browsePageObj)).getString("dataSourceName");
                        Object obj = dataSources.get(dataSourceName);
                        if (Objects.nonNull(obj)) {
                            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
                            if (MERGE_DATASOURCE_TYPES.contains(jsonObject.getString("type"))) {
                                actionIds.add(jsonObject.getJSONObject("left").getString("actionId"));
                            } else {
                                actionIds.add(jsonObject.getString("actionId"));
                            }
                        }
                    }

                    if (editPageObj != null) {
                        String dataSourceName = JSON.parseObject(JSON.toJSONString(editPageObj)).getString("dataSourceName");
                        Object obj = dataSources.get(dataSourceName);
                        if (Objects.nonNull(obj)) {
                            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
                            if (MERGE_DATASOURCE_TYPES.contains(jsonObject.getString("type"))) {
                                actionIds.add(jsonObject.getJSONObject("left").getString("actionId"));
                            } else {
                                actionIds.add(jsonObject.getString("actionId"));
                            }
                        }
                    }
                }
            }
            else if("DOUBLE-DOCUMENT-BROWSER".equals(category)){
                Map<String, Object> pages = activityConfig.getPages();
                if(pages != null) {
                    Map<String, Object> dataSources = activityConfig.getDataSources();
                    Object browsePageObj = pages.get("browse-page");

                    if (browsePageObj != null) {
                        String dataSourceName = JSON.parseObject(JSON.toJSONString(browsePageObj)).getString("dataSourceName");
                        // A browse page without a dataSourceName falls back to the first data
                        // source in the map's iteration order.
                        if(dataSourceName != null){
                            Object obj = dataSources.get(dataSourceName);
                            if (Objects.nonNull(obj)) {
                                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
                                if(MERGE_DATASOURCE_TYPES.contains(jsonObject.getString("type"))) {
                                    actionIds.add(jsonObject.getJSONObject("left").getString("actionId"));
                                }
                                else {
                                    actionIds.add(jsonObject.getString("actionId"));
                                }
                            }
                        }
                        else {
                            actionIds.add(JSON.parseObject(JSON.toJSONString(dataSources.values().toArray()[0])).getString("actionId"));
                        }

                    }
                }
            }
            else if("DOUBLE-DOCUMENT-EDIT".equals(category)){
                Map<String, Object> pages = activityConfig.getPages();
                if(pages != null) {
                    Map<String, Object> dataSources = activityConfig.getDataSources();
                    Object editPageObj = pages.get("edit-page");

                    if (editPageObj != null) {
                        String dataSourceName = JSON.parseObject(JSON.toJSONString(editPageObj)).getString("dataSourceName");
                        Object obj = dataSources.get(dataSourceName);
                        if(Objects.nonNull(obj)) {
                            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
                            if (MERGE_DATASOURCE_TYPES.contains(jsonObject.getString("type"))) {
                                actionIds.add(jsonObject.getJSONObject("left").getString("actionId"));
                            } else {
                                actionIds.add(jsonObject.getString("actionId"));
                            }
                        }
                    }
                }
            }
            else if (StatementConstant.getCATEGORY_ABI().contains(category) && StatementConstant.getPATTERN_ABI().contains(pattern)){
                Map<String, Object> pages = activityConfig.getPages();
                if(pages != null) {
                    Object conditionDetailObj = pages.get("condition-detail");

                    if (conditionDetailObj != null) {
                        JSONArray submitActions = JSON.parseObject(JSON.toJSONString(conditionDetailObj)).getJSONArray("submitActions");
                        if(CollUtil.isNotEmpty(submitActions)) {
                            actionIds.add(submitActions.getJSONObject(0).getString("actionId"));
                        }
                    }
                }
            }
        }
        else {
            // Single-document categories use the first data source in the map's iteration order.
            Map<String, Object> dataSources = activityConfig.getDataSources();
            if(MapUtil.isNotEmpty(dataSources)){
                Object obj = dataSources.values().toArray()[0];
                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
                if(MERGE_DATASOURCE_TYPES.contains(jsonObject.getString("type"))) {
                    actionIds.add(jsonObject.getJSONObject("left").getString("actionId"));
                }
                else {
                    actionIds.add(jsonObject.getString("actionId"));
                }
            }
        }
        return actionIds;
    }

    /**
     * Saves tag actions for one page's containers. Empty or null containers do nothing.
     * performerTagInfos is passed to getTagInfoList and then to saveTagV2, together with the tags
     * built from the other page's containers.
     */
    private void handleDiffSourceTagData(List<FieldContainer> fieldContainers, String appCode, String code, String category, List<FieldContainer> otherFieldContainers, Map<String, TaskAction> map) {
        if(CollUtil.isNotEmpty(fieldContainers)) {
            //更新标签动作
            List<TagInfoV2> performerTagInfos = new ArrayList<>();
            List<TagInfoV2> tagInfoList = pageViewDesignServiceV2.getTagInfoList(performerTagInfos, fieldContainers);

            String actionId = null;
            for(TagInfoV2 tagInfoV2 : tagInfoList){
                if(StrUtil.isNotBlank(tagInfoV2.getActionId())) {
                    actionId = tagInfoV2.getActionId();
                    break;
                }
            }

            List<TagInfoV2> otherPerformerTagInfos = new ArrayList<>();
            List<TagInfoV2> otherTagInfoList = pageViewDesignServiceV2.getTagInfoList(otherPerformerTagInfos, otherFieldContainers);

            tagService.saveTagV2(appCode, code, new JSONObject(), "performer", performerTagInfos, category, otherTagInfoList, map);
        }
    }

    /**
     * Returns true as soon as any operation is an openpage whose openWindowDefine.isCustomize is
     * true. Operations without openWindowDefine are skipped.
     */
    private Boolean isEditCustom(List<FieldContainer> fieldContainers) {
        for(FieldContainer fieldContainer : fieldContainers) {
            List<JSONObject> operations = fieldContainer.getOperations();
            if(CollectionUtils.isEmpty(operations)) {
                continue;
            }
            for(JSONObject operation : operations) {
                String type = operation.getString("type");
                JSONObject openWindowDefine = operation.getJSONObject("openWindowDefine");
                if(openWindowDefine == null) {
                    continue;
                }
                Boolean isCustomize = openWindowDefine.getBoolean("isCustomize");
                if("openpage".equals(type) && Boolean.TRUE.equals(isCustomize)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 更新abi报表对应语言的resid
     * @param code
     * @param locale
     * @param resid
     */
    @Override
    @OperationRecordCommit
    public void abiUpdateResid(String code, String locale, String resid) {
        // Sets STATEMENT__resid_<locale> in the stored extendedFields and saves the config. The
        // config, condition-detail and extendedFields must all exist, because each is dereferenced
        // directly.
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        Map<String, Object> pages = activityConfig.getPages();

        Map<String, Object> condition_detail = (Map<String, Object>)pages.get("condition-detail");
        Map<String, String> extendedFields = (Map<String, String>) condition_detail.get("extendedFields");
        extendedFields.put("STATEMENT__resid_" + locale, resid);

        mongoUserRepositoryDecorator.save(activityConfig);
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(activityConfig.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(activityConfig)), "update"));
    }

    /**
     * 保存activityconfigs表的配置参数
     * pages内容按ActivityConfig格式解析后保存
     *
     * @param activityConfigsDto
     */
    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void saveConfigs(ActivityConfigsDto activityConfigsDto) {
        // Replaces a config with one parsed from the JSON the user edited. The node must exist and
        // pages must be non-empty. Code, application, prefix and ground-end flag come from the
        // DTO. pagesSaved keeps the raw JSON.
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityConfigsDto.getCode());
        if (null == activity) {
            throw new BusinessException("The corresponding activity entity does not exist in Neo4j");
        }
        if (activityConfigsDto.getPages().isEmpty()) {
            throw new BusinessException("Please fill in the configuration information in the json box");
        }
        ActivityConfig activityConfigSave = new ActivityConfig();
        //检查配置页面的字段值格式
        try {
            // Parse failures become a BusinessException that wraps the cause.
            activityConfigSave = JSONObject.parseObject(JSONObject.toJSONString(activityConfigsDto.getPages()), ActivityConfig.class);
        } catch (Exception e) {
            throw new BusinessException("The configuration information format in the json box is incorrect!", e);
        }
        activityConfigSave.setCode(activityConfigsDto.getCode());
        activityConfigSave.setApplication(activityConfigsDto.getApplication());
        activityConfigSave.setAuthorityPrefix(activityConfigsDto.getAuthorityPrefix());
        activityConfigSave.setDependOnGroundEnd(activityConfigsDto.getDependOnGroundEnd());
        activityConfigSave.setPagesSaved(activityConfigsDto.getPages());

        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(activityConfigsDto.getCode())), ActivityConfig.class);

        ActivityConfig activityConfigNew = new ActivityConfig();
        BeanUtils.copyProperties(activityConfigSave, activityConfigNew);

        // An existing document's id is reused, so the save replaces the whole document and fields
        // missing from the JSON are not kept.
        if (null != activityConfig) {
            activityConfigNew.setId(activityConfig.getId());
            ActivityConfig ac = mongoUserRepositoryDecorator.save(activityConfigNew);
            //操作记录
            CommitLocal.add(new CommitWrapper(ac, ac.getApplication(), "activityConfigs", DBType.MONGO, ActionType.UPDATE));
            //操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(ac.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(ac)), "update"));
        } else {
            ActivityConfig ac = mongoUserRepositoryDecorator.insert(activityConfigNew);
            //操作记录
            CommitLocal.add(new CommitWrapper(ac, ac.getApplication(), "activityConfigs", DBType.MONGO, ActionType.CREATE));
            //操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(ac.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(ac)), "create"));
        }

    }

    /**
     * Deletes an activity and everything tied to its code. Remote TBB or ABI resources go first,
     * then the config, relation, node, extend fields, rules, tag relations, custom-control
     * relations and UI element configs. The node must exist, because its source type is read at
     * once. TBB and ABI reports also need a config, because its application is read directly.
     */
    @Override
    @Transactional
    @GitLabCommit
    @OperationRecordCommit
    public void deleteByCode(String code, String pattern, String token, String resCode) {
        UserPO userPO = UserHelper.getCurrentUser();
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("code").is(code));
        ActivityConfig ac = mongoUserRepositoryDecorator.findOne(query1, ActivityConfig.class);

        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
        // Model-driven pages first delete their page design and every sub page under this code.
        if("MODEL_DRIVEN".equals(activity.getSourceType())){
            pageDesignService.delete(activity.getCode(),token);

            // 删除子页面
            abstractSubPageHandler.deleteSubpageByParentCode(code);
        }
        String category = activity.getCategory();
        if (isTbbStatement(pattern, category)) {
            String tenantId = tenantService.getTenantByToken(token);
            List<Neo4jActivity> tbbReportsByNamespace = neo4jActivityService.findByApplicationAndPattern(ac.getApplication(), ListUtil.toList("STATEMENT","MOBI-STATEMENT"));
            // TBB报表先判断当前用户是否拥有tipbiubi权限
            if(!CollectionUtils.isEmpty(tbbReportsByNamespace)) {
                Boolean auth = cacServiceApiHelper.hasGoodAuth("TipBiuBI", userPO.getName(), token, tenantId, appToken);
                if (!auth) {
                    throw new BusinessException("The current user does not have permission to apply TBB. Please add permission before proceeding!");
                }
            }
            // tbb删除之前调用接口
            JSONObject jsonObject = statementServiceApiHelper.deleteStatementTbb(resCode, token);
            // A failed TBB delete, by status or by response.success, throws before any local
            // record is removed.
            if(jsonObject.getInteger("status") != 200) {
                log.error("删除tbb报表失败:" + jsonObject.toJSONString());
                throw new BusinessException("Failed to delete the tbb report:" + jsonObject.getString("message"));
            }
            if(!jsonObject.getJSONObject("response").getBoolean("success")) {
                throw new BusinessException("Failed to delete the tbb report:" + jsonObject.getJSONObject("response").getString("message"));
            }
        }
        else if (isAbiStatement(pattern, category)) {
            JSONObject tenantInfo = getIsvCodeAndTenantId(token);
            String isvCode = tenantInfo.getString("isvCode");
            String tenantId = tenantInfo.getString("tenantId");
            List<String> resids = new ArrayList<>();
            Map<String, String> residMap = getResidByCode(code, ac.getApplication(), token);
            // Every entry except isvCode is a resid, and all are deleted remotely.
            for (String key : residMap.keySet()) {
                if("isvCode".equals(key)) {
                    continue;
                }
                resids.add(residMap.get(key));
            }
            // 删除abi报表资源
            JSONObject jsonObject = statementServiceApiHelper.deleteStatementAbi(code, token, isvCode, resids, ac.getApplication(), tenantId);
            // A failed ABI delete is only logged, and the local records are still removed.
            if (jsonObject.getInteger("status") != 200) {
                log.error("删除abi报表失败:" + jsonObject.toJSONString());
            }
        }
        // 删除mongo中作业的配置信息
        DeleteResult activityDeleteResult = mongoUserRepositoryDecorator.delete(Query.query(Criteria.where("code").is(code)), ActivityConfig.class);
        if (ac != null) {
            CommitLocal.add(new CommitWrapper(ac, ac.getApplication(), "activityConfigs", DBType.MONGO, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(ac.getApplication(), "activityConfigs",JSON.parseObject(JSON.toJSONString(ac)),"delete"));
        }
        log.info("activityDeleteResult:{}", activityDeleteResult);

        //查询并删除mongo中作业关联的app配置信息
        Query query2 = new Query();
        query2.addCriteria(Criteria.where("code").is(code).and("type").is("activity"));
        // The relation is read before deletion so that the removed document can be recorded.
        ApplicationRelation ar = mongoUserRepositoryDecorator.findOne(query2, ApplicationRelation.class);

        DeleteResult applicationRelationDeleteResult = mongoUserRepositoryDecorator.delete(Query.query(Criteria.where("code").is(code).and("type").is("activity")), ApplicationRelation.class);
        if (ar != null) {
            CommitLocal.add(new CommitWrapper(ar, ar.getAppCode(), "applicationRelation", DBType.MONGO, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(ar.getAppCode(), "applicationRelation",JSON.parseObject(JSON.toJSONString(ar)),"delete"));
        }
        log.info("applicationRelationDeleteResult:{}", applicationRelationDeleteResult);

        // 删除Neo4j中作业数据
        if(null != activity) {
            /** 删除组件 **/
            if ("DATA_ENTRY".equals(pattern)) {
                componentPublisher.componentPublish(activity.getNameSpace(), activity.getCode(), activity.getName(), "BaseDataEntry", "delete");
            } else if (("STATEMENT".equals(pattern)) || ("MOBI-STATEMENT".equals(pattern))) {
                componentPublisher.componentPublish(activity.getNameSpace(), activity.getCode(), activity.getName(), "Report", "delete");
            }

            neo4jActivityService.deleteByCode(activity.getCode());
            CommitLocal.add(new CommitWrapper(activity, activity.getNameSpace(), "activity", DBType.NEO4J, ActionType.DELETE));
            RecordCommitLocal.add(new OperationRecordWrapper(activity.getNameSpace(), "neo4jActivity",JSON.parseObject(JSON.toJSONString(activity)),"delete"));
        }

        // 删除扩展字段
        extendFieldService.deleteExtendFieldByPkAndSc(code, SceneCodeEnum.KGSYSACTIVITYCONFIGS.getValue());

        // 删除规则
        ruleService.deleteByDomainIdAndDomainAndAppCode(code,DomainTypeEnum.getTypeByDomain(pattern),activity.getNameSpace());

        // 删除标签动作数据
        tagService.deleteTaskRelation(code);

        //删除自定义页面管控关联
        customControlRelationService.deleteByTargetCode(code);

        //删除页面标签设计配置
        pageUIElementDao.deleteByActivityId(code);
    }

    /**
     * Both the category and the pattern must be in the TBB lists. A TBB category under another
     * pattern does not match.
     */
    private boolean isTbbStatement(String pattern, String category) {
        return StatementConstant.getCATEGORY_TBB().contains(category) && StatementConstant.getPATTERN_TBB().contains(pattern);
    }

    private boolean isAbiStatement(String pattern, String category) {
        return StatementConstant.getCATEGORY_ABI().contains(category) && StatementConstant.getPATTERN_ABI().contains(pattern);
    }

    private boolean isCustomStatement(String pattern, String category) {
        return StatementConstant.getCATEGORY_CUSTOM().contains(category) && StatementConstant.getPATTERN_CUSTOM().contains(pattern);
    }

    /**
     * True only for STATEMENT and MOBI-STATEMENT, the two report patterns.
     */
    private boolean isStatement(String pattern) {
        List<String> patternList = Arrays.asList("STATEMENT", "MOBI-STATEMENT");
        return patternList.contains(pattern);
    }


    /**
     * 复制基础数据作业
     *
     * @param dataEntryCopyReq
     */
    @Override
    @OperationRecordCommit
    public void copyUibotDataEntry(DataEntryCopyReq dataEntryCopyReq) {
        // Copies a non-designer data-entry page under a caller-chosen code and name. The node,
        // relation, config or model, rules and tags are all copied. The source node must exist.
        String code = dataEntryCopyReq.getCode();
        String customCode = dataEntryCopyReq.getCustomCode();
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(code);
        String sourceType = activity.getSourceType();
        // Model-driven copies need the DataEntry_ prefix. Example: X1 becomes DataEntry_X1, while
        // DataEntry_X1 stays as it is.
        if("MODEL_DRIVEN".equals(sourceType) && !customCode.startsWith("DataEntry_")) {
            customCode = "DataEntry_" + customCode;
        }
        Neo4jActivity ac = neo4jActivityService.findNeo4jActivityByCode(customCode);
        if(ac != null) {
            throw new BusinessException("Code already exists, please modify!");
        }
        // The loaded source node object is given the new code and name, and that object is
        // upserted as the copy.
        activity.setCode(customCode);
        MultiLanguageDTO customName = dataEntryCopyReq.getCustomName();
        activity.setName(customName.getZh_CN() == null ? null : (String)customName.getZh_CN());
        Map<String, Map<String, String>> lang = activity.getLang();
        if(CollectionUtils.isEmpty(lang)) {
            lang = new HashMap<>();
        }
        lang.put("name", customName.toMap(customName));
        activity.setLang(lang);

        Neo4jActivity activitySaved = neo4jActivityService.upsert(activity);
        /** 发布组件 **/
        componentPublisher.componentPublish(activitySaved.getNameSpace(), activitySaved.getCode(), activitySaved.getName(), "BaseDataEntry", "create");

        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(activitySaved.getNameSpace(),"neo4jActivity",JSON.parseObject(JSON.toJSONString(activitySaved)),"create"));

        ApplicationRelation ar = mongoUserRepositoryDecorator.findOne(QueryUtils.findByAppCodeAndCodeAndType(activity.getNameSpace(), code, "activity"), ApplicationRelation.class);
        // objectId is cleared so that the save does not reuse the source relation's id.
        ar.setObjectId(null);
        ar.setCode(customCode);
        ar.setName(activity.getName());
        ApplicationRelation arSaved = mongoUserRepositoryDecorator.save(ar);
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(arSaved.getAppCode(), "applicationRelation", JSON.parseObject(JSON.toJSONString(arSaved)), "create"));

        // Model-driven pages copy their page design model. The others copy the ActivityConfig, or
        // a new empty one with only the application set.
        if("MODEL_DRIVEN".equals(sourceType)) {
            dataEntryCopyReq.setTargetAppCode(activity.getNameSpace());
            dataEntryCopyReq.setCustomCode(customCode);
            pageDesignService.copyPageDesignModel(dataEntryCopyReq);
        }
        else {
            ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), ActivityConfig.class);
            if (activityConfig == null) {
                activityConfig = new ActivityConfig();
                activityConfig.setApplication(activity.getNameSpace());
            }
            activityConfig.setId(null);
            activityConfig.setCode(customCode);
            activityConfig.setName(customName.getZh_CN() == null ? null : (String)customName.getZh_CN());
            Map<String, Map<String, String>> agLang = activityConfig.getLang();
            if (agLang == null) {
                agLang = new HashMap<>();
                agLang.put("name", customName.toMap(customName));
                activityConfig.setLang(agLang);
            } else {
                agLang.put("name", customName.toMap(customName));
            }
            // The saved snapshot also gets the new code, name and lang, so it matches the copied
            // config.
            if (activityConfig.getPagesSaved() != null) {
                Map<String, Object> pagesSaved = activityConfig.getPagesSaved();
                pagesSaved.put("code", customCode);
                pagesSaved.put("name", customName.getZh_CN());
                pagesSaved.put("lang", activityConfig.getLang());
            }

            ActivityConfig acSaved = mongoUserRepositoryDecorator.save(activityConfig);
            //操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(acSaved.getApplication(), "activityConfigs", JSON.parseObject(JSON.toJSONString(acSaved)), "create"));
        }

        // 拷贝规则及标签动作
        ruleService.copy(activity.getNameSpace(), code, DomainTypeEnum.BASE_DATA.getType(), customCode, "SYSTEM");
        tagService.copy(activity.getNameSpace(), code,DomainTypeEnum.BASE_DATA.getType(), customCode, customName.getZh_CN() == null ? null : (String)customName.getZh_CN());
    }

    /**
     * 查询应用下所有的组件
     *
     * @param application
     * @return
     */
    @Override
    public List getActivityListByApplication(String application) {
        // 根据code查询application的名字
        Application app = applicationMongoDao.selectByCode(application);
        String applicationName = app.getName();

        // 查询应用下所有的activity
        List<Neo4jActivity> neo4jActivities = neo4jActivityService.getByApplication(application);
        List<Neo4jActivity> tbbList = neo4jActivities.stream().filter(t -> "STATEMENT".equals(t.getCategory())).collect(Collectors.toList());
        List<Neo4jActivity> dataEntryList = neo4jActivities.stream().filter(t -> "DATA_ENTRY".equals(t.getPattern())).collect(Collectors.toList());

        List<ApplicationGroup> applicationGroups = applicationGroupService.getGroupByApplication(application);

        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryByApplication(application, null, false, false);
        // 查询activityconfig是为了获取dependOnGroundEnd和authorityPrefix字段，先查询，再逐个填充进ActivityDto
        Map<String, ActivityConfig> tbbActivityConfigMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(tbbList)) {
            Set<String> tbbCodes = tbbList.stream().map(Neo4jActivity::getCode).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(tbbCodes)) {
                Query query = new Query(Criteria.where("code").in(tbbCodes).and("application").is(application));
                List<ActivityConfig> activityConfigs = mongoUserRepositoryDecorator.find(query, ActivityConfig.class);
                // toMap with no merge function. Duplicate config codes in the application throw
                // IllegalStateException.
                tbbActivityConfigMap = activityConfigs.stream().collect(Collectors.toMap(ActivityConfig::getCode, ActivityConfig -> ActivityConfig));
            }
        }
        Map<String, PageDesign> dataEntryActivityConfigMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(dataEntryList)) {
            Set<String> dataEntryCodes = dataEntryList.stream().map(Neo4jActivity::getCode).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(dataEntryCodes)) {
                Query query = new Query(Criteria.where("code").in(dataEntryCodes).and("application").is(application));
                List<PageDesign> pageDesigns = mongoUserRepositoryDecorator.find(query, PageDesign.class);
                dataEntryActivityConfigMap = pageDesigns.stream().collect(Collectors.toMap(PageDesign::getCode, PageDesign -> PageDesign));
            }
        }

        List<ActivityDto> activityDtos = new ArrayList<>();
        List<ActivityDto> groupActivityDtos = new ArrayList<>();
        for(ApplicationGroup applicationGroup : applicationGroups){
            ActivityDto activityDto = new ActivityDto();
            BeanUtils.copyProperties(applicationGroup, activityDto);
            activityDto.setName(applicationGroup.getGroupName());
            activityDto.setCode(applicationGroup.getGroupCode());
            activityDto.setChildren(new ArrayList<>());
            activityDto.setSourceType("GROUP");
            activityDto.setApplication(application);
            activityDto.setApplicationName(applicationName);
            groupActivityDtos.add(activityDto);
        }

        for(Neo4jActivity neo4jActivity : dataEntryList) {
            ActivityDto activityDto = new ActivityDto();
            BeanUtils.copyProperties(neo4jActivity, activityDto);
            activityDto.setSourceType("MODEL_DRIVEN");
            activityDto.setApplication(application);
            activityDto.setApplicationName(applicationName);
            PageDesign pageDesign = dataEntryActivityConfigMap.get(activityDto.getCode());
            if(pageDesign != null) {
                activityDto.setSimpleModelCode(pageDesign.getSimpleModelCode());
                activityDto.setSupportNavigateFlag(pageDesign.getSupportNavigateFlag());
                activityDto.setNavigateModelCode(pageDesign.getNavigateModelCode());
                activityDto.setDependOnGroundEnd(pageDesign.getDependOnGroundEnd());
                activityDto.setAuthorityPrefix(pageDesign.getAuthorityPrefix());
            }

            // inGroup adds the item to the matching group's children. Only items with no matching
            // group are added to the top-level list.
            if(!inGroup(activityDto,groupActivityDtos)) {
                activityDtos.add(activityDto);
            }
        }
        for(Neo4jActivity neo4jActivity : tbbList) {
            ActivityDto activityDto = new ActivityDto();
            BeanUtils.copyProperties(neo4jActivity, activityDto);
            activityDto.setSourceType("DATA_ANALYSIS");
            activityDto.setApplication(application);
            activityDto.setApplicationName(applicationName);
            ActivityConfig activityConfig = tbbActivityConfigMap.get(activityDto.getCode());
            if(activityConfig != null) {
                activityDto.setDependOnGroundEnd(activityConfig.getDependOnGroundEnd());
                activityDto.setAuthorityPrefix(activityConfig.getAuthorityPrefix());
            }
            if(!inGroup(activityDto,groupActivityDtos)) {
                activityDtos.add(activityDto);
            }
        }

        if(CollUtil.isNotEmpty(pageDesignModels)){
            for(PageDesignModel pageDesignModel : pageDesignModels){
                ActivityDto activityDto = new ActivityDto();
                BeanUtils.copyProperties(pageDesignModel, activityDto);
                activityDto.setSourceType("MODEL_DESIGN");
                activityDto.setApplication(application);
                activityDto.setApplicationName(applicationName);
                if(!inGroup(activityDto,groupActivityDtos)) {
                    activityDtos.add(activityDto);
                }
            }
        }
        // Groups are appended last. applicationGroupService.sort then orders the whole list for
        // the application.
        activityDtos.addAll(groupActivityDtos);

        // 全量排序
        return applicationGroupService.sort(activityDtos, application);
    }

    /**
     * 根据code获得dsl
     * @param code
     * @return
     */
    @Override
    public ActivityConfigsResp getByDsl(String code) {
        // Returns the config with its buttons, in reverse order, without the page rework done by
        // getActivityConfigsAllPropertyByCode. The config must exist.
        ActivityConfigsResp activityConfigsResp = new ActivityConfigsResp();
        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), ActivityConfig.class);

        //判断activity是否存在
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityConfig.getCode());
        if (activity == null) {
            throw new BusinessException("There is an error in the query data. There is no activity node data in the current application branch");
        }
        List<ButtonConfigData> buttons = dataEnterButtonService.selectData(activity.getPattern(), activity.getCategory(), false);
        if (!CollectionUtils.isEmpty(buttons)) {
            // 按钮列表反序
            Collections.reverse(buttons);
            activityConfigsResp.setButtons(buttons);
        }
        activityConfigsResp.setActivityConfig(activityConfig);
        return activityConfigsResp;
    }

    @Override
    public void upsertActivityConfigsByDsl(ActivityConfig activityConfig) {
        // Reuses the stored id when the code exists, so the save replaces that document.
        // Custom-control relations are then refreshed from the new config.
        String code = activityConfig.getCode();
        ActivityConfig activityConfigDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), ActivityConfig.class);
        if (activityConfigDb != null) {
            activityConfig.setId(activityConfigDb.getId());
        }
        mongoUserRepositoryDecorator.save(activityConfig);

        //按照最新标签进行自定义打开页面控制
        customControlEventManager.notify(CustomControlEventManager.EvenType.REPORT,activityConfig);
    }

    /**
     * Adds the item to the first group with the same groupCode and returns true. Returns false
     * when there are no groups, the item has no groupCode, or nothing matches. Example: an item
     * with groupCode G1 and groups [G1, G2] is added to G1's children.
     */
    private boolean inGroup(ActivityDto activityDto, List<ActivityDto> applicationGroups) {
        if(CollectionUtils.isEmpty(applicationGroups)) {
            return false;
        }

        String groupCode = activityDto.getGroupCode();
        if(StringUtils.isEmpty(groupCode)) {
            return false;
        }

        for(ActivityDto applicationGroup : applicationGroups) {
            if(groupCode.equals(applicationGroup.getGroupCode())) {
                List<ActivityDto> children = applicationGroup.getChildren();
                if(CollectionUtils.isEmpty(children)) {
                    children = new ArrayList<>();
                }

                children.add(activityDto);
                applicationGroup.setChildren(children);
                return true;
            }
        }

        return false;
    }



    /**
     * Individual-case version of copyNeo4jActivity. Custom and ABI codes are always
     * individual-case. The source node is dereferenced without a null check.
     */
    private Map<String, String> copyNeo4jActivityOfUc(ActivityCopyVo activityCopyVo, JSONObject responseJson) {
        Map<String, String> extendedFields = new HashMap<>();
        //复制neo4jActivity
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityCopyVo.getCode());
        activityCopyVo.setPattern(activity.getPattern());
        if (isTbbStatement(activity.getPattern(),activityCopyVo.getCategory())) {
            copyStatementTbbOfUc(activityCopyVo, responseJson);
        } else if (isAbiStatement(activity.getPattern(), activityCopyVo.getCategory())) {
            copyStatementAbiOfUc(activityCopyVo, extendedFields, activity.getCategoryAbi());
        } else if(StatementConstant.getCATEGORY_CUSTOM().contains(activityCopyVo.getCategory())) {
            //个案报表编码
            String standardizationCode = buildGeneratorCodeUtil.individualCase(activityCopyVo.getApplication(), "CR");
            activityCopyVo.setNewCode(standardizationCode);
        }

        Neo4jActivity newActivity = activityCopyVo.createReportNeo4jActivity(activity);
        Neo4jActivity save = neo4jActivityService.upsert(newActivity);

        /** 发布组件 **/
        componentPublisher.componentPublish(save.getNameSpace(), save.getCode(), save.getName(), "Report", "create");

        CommitLocal.add(new CommitWrapper(save, save.getNameSpace(), "activity", DBType.NEO4J, ActionType.CREATE));
        //操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(save.getNameSpace(),"neo4jActivity",JSON.parseObject(JSON.toJSONString(save)),"create"));
        return extendedFields;
    }

    /**
     * Same per-locale ABI copy as copyStatementAbi, but a generated code is always
     * individual-case.
     */
    private void copyStatementAbiOfUc(ActivityCopyVo activityCopyVo, Map<String, String> extendedFields, String categoryAbi) {
        if(StringUtils.isEmpty(activityCopyVo.getNewCode())) {
            String type = "prpttpl".equals(categoryAbi) ? "PR" : "ER";
            //个案报表编码
            String standardizationCode = buildGeneratorCodeUtil.individualCase(activityCopyVo.getApplication(), type);
            activityCopyVo.setNewCode(standardizationCode);
        }
        //复制报表在ABI的资源
        JSONObject tenantInfo = getIsvCodeAndTenantId(CurThreadInfoUtils.getIamToken());
        String isvCode = tenantInfo.getString("isvCode");
        String tenantId = tenantInfo.getString("tenantId");
        Map<String, String> resIdMap = getResidByCode(activityCopyVo.getCode(), activityCopyVo.getApplication(), CurThreadInfoUtils.getIamToken());
        for(String key : resIdMap.keySet()) {
            if(!key.startsWith("STATEMENT__resid_")) {
                extendedFields.put(key, resIdMap.get(key));
                continue;
            }

            String locale = key.substring(key.length() - 5);
            String resId = resIdMap.get(key);
            JSONObject jsonObject = statementServiceApiHelper.copyStatementAbi(activityCopyVo, CurThreadInfoUtils.getIamToken(), isvCode, resId, locale, tenantId);
            if(jsonObject.getInteger("status") != 200) {
                log.error("复制abi报表失败:" + jsonObject.toJSONString());
                throw new BusinessException("Failed to copy abi report:" + jsonObject.getString("message"));
            }

            String newResid = jsonObject.getJSONObject("data").getString("resid");
            extendedFields.put("STATEMENT__resid_" + locale, newResid);
        }
    }

    /**
     * Individual-case TBB copy. The code is always individual-case, the copy is flagged with
     * isUcTbb, and the application is not switched to a source application.
     */
    private void copyStatementTbbOfUc(ActivityCopyVo activityCopyVo, JSONObject responseJson) {
        // 复制tbb报表
        String token = CurThreadInfoUtils.getIamToken();
        String tenantId = tenantService.getTenantByToken(token);
        UserPO userPO = UserHelper.getCurrentUser();
        List<Neo4jActivity> tbbReportsByNamespace = neo4jActivityService.findByApplicationAndPattern(activityCopyVo.getApplication(), ListUtil.toList("STATEMENT", "MOBI-STATEMENT"));
        // 有报表先判断当前用户是否拥有tipbiubi权限
        if(!CollectionUtils.isEmpty(tbbReportsByNamespace)) {
            Boolean auth = cacServiceApiHelper.hasGoodAuth("TipBiuBI", userPO.getName(), token, tenantId, appToken);
            if (!auth) {
                throw new BusinessException("The application to be copied contains TBB reports. The current user does not have permissions for TBB applications. Please add permissions before copying!");
            }
        }
        //个案报表编码
        String tbbCode = buildGeneratorCodeUtil.individualCase(activityCopyVo.getApplication(), "SR");

        activityCopyVo.setNewCode(tbbCode);
        activityCopyVo.setIsUcTbb(true);
        JSONObject jsonObject = statementServiceApiHelper.copyStatementTbb(activityCopyVo, token);
        if (!(jsonObject.getInteger("status") == 200 && jsonObject.getJSONObject("response").getBoolean("success"))) {
            log.error("复制tbb报表失败:" + jsonObject.toJSONString());
            throw new BusinessException("Failed to copy the tbb report:" + jsonObject.getString("message"));
        }
        String newResCode = jsonObject.getJSONObject("response").getJSONObject("data").getString("id");
        responseJson.put("resCode", newResCode);
        activityCopyVo.setNewResCode(newResCode);
    }

    @Override
    public JSONObject copyStatementOfUc(ActivityCopyVo activityCopyVo) {
        if(!StringUtils.isEmpty(activityCopyVo.getNewCode())) {
            Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(activityCopyVo.getNewCode());
            if(activity != null) {
                throw new BusinessException("The copied report code already exists");
            }
        }

        JSONObject responseJson = new JSONObject();
        Map<String, String> extendedFields = copyNeo4jActivityOfUc(activityCopyVo, responseJson);

        copyRules(activityCopyVo);

        copyTaskRelation(activityCopyVo);
        copyActivityConfig(activityCopyVo, extendedFields);

        return responseJson;
    }

    /**
     * 修改打印信息
     * @param abiStatementPrintModifyRequest
     */
    @Override
    public void modifyPrintStatement(ABIStatementPrintModifyRequest abiStatementPrintModifyRequest) {
        // Updates the print action of a report on both the node and the config's condition-detail
        // submit actions. The node and the config must exist.
        Neo4jActivity activity = neo4jActivityService.findNeo4jActivityByCode(abiStatementPrintModifyRequest.getCode());
        activity.setActionId(abiStatementPrintModifyRequest.getActionId());
        String type = abiStatementPrintModifyRequest.getType();
        activity.setType(type);

        List<ParamMapping> actionParams = abiStatementPrintModifyRequest.getActionParams();
        activity.setActionParams(actionParams);

        //编辑保存时如果参数为空，则查询参数并赋值
        if ("generalPrint".equals(activity.getAdpType()) && (Objects.isNull(actionParams))){
            actionParams = getActionParams(activity.getActionId());
            activity.setActionParams(actionParams);
        }
        neo4jActivityService.upsert(activity);

        ActivityConfig activityConfig = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(abiStatementPrintModifyRequest.getCode()), ActivityConfig.class);
        String actionId = abiStatementPrintModifyRequest.getActionId();
        Map<String, Object> pages = activityConfig.getPages();
        if (MapUtils.isNotEmpty(pages) && pages.containsKey("condition-detail")) {
            Object conditionDetailObject = pages.get("condition-detail");
            if (conditionDetailObject != null) {
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(conditionDetailObject));
                JSONArray submitActions = jsonObject.getJSONArray("submitActions");
                if (!CollectionUtils.isEmpty(submitActions)) {
                    // Each submit action gets the request's actionParams and type. actionId and
                    // serviceName change only when an action id was sent.
                    for (int i = 0; i < submitActions.size(); i++) {
                        JSONObject action = submitActions.getJSONObject(i);
                        if (!StringUtils.isEmpty(actionId)) {
                            action.put("actionId", actionId);
                            action.put("serviceName", actionId.replace("esp_", ""));
                        }
                        action.put("actionParams",actionParams);
                        action.put("type",type);
                    }

                }
                // condition-detail is replaced by the changed JSON copy, because the edits above
                // were made on that copy.
                pages.put("condition-detail", jsonObject);
            }
        }
        mongoUserRepositoryDecorator.save(activityConfig);
    }

    @Override
    public void copyDataEntry(DataEntryCopyReq dataEntryCopyReq) {
        // Designer categories go to the page-design copy. DOUBLE-DOCUMENT, SIGN-DOCUMENT and
        // TREEDATA-SINGLE-DOCUMENT go to copyUibotDataEntry after their existence check. Other
        // categories do nothing.
        String category = dataEntryCopyReq.getCategory();
        if("DESIGNER-DOCUMENT".equals(category) || "DESIGNER-SIGN-DOCUMENT".equals(category)) {
            dataEntryCopyReq.lcdpCheckExist(dataEntryCopyReq, category);
            pageDesignService.copyLcdpDataEntry(dataEntryCopyReq);
        }
        else {
            if("DOUBLE-DOCUMENT".equals(category) || "SIGN-DOCUMENT".equals(category) || "TREEDATA-SINGLE-DOCUMENT".equals(category)) {
                dataEntryCopyReq.uibotCheckExist(dataEntryCopyReq);
                copyUibotDataEntry(dataEntryCopyReq);
            }
        }
    }

    /**
     * 新增报表、基础数据、EXCEL、手机报表等类型的activity的基础信息
     *
     * @param activityDto
     * @param token
     * @return
     */
    @Override
    public JSONObject addByPatternV2(ActivityDto activityDto, String zhCn, String token) {
        String category = activityDto.getCategory();
        String pattern = activityDto.getPattern();
        // Reports need a category, because addByPattern chooses the code and remote service from
        // it. Every activity needs an application.
        if(("STATEMENT".equals(pattern) || "MOBI-STATEMENT".equals(pattern)) && org.apache.commons.lang3.StringUtils.isEmpty(category)) {
            throw new BusinessException("Category cannot be empty");
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(activityDto.getApplication())){
            throw new BusinessException("Application cannot be empty");
        }
        // An empty tenant id defaults to SYSTEM.
        if (org.apache.commons.lang3.StringUtils.isEmpty(activityDto.getTenantId())){
            activityDto.setTenantId("SYSTEM");
        }

        // API-based pages need a model with at least one unique index, which serves as the
        // business key.
        if ("api".equals(activityDto.getWorkType())){
            PageDesignModel pageDesignModel = apiService.createApiToPageDesignModel(activityDto.getActionId());
            List<ModelIndex> index = pageDesignModel.getModel().getIndex();
            if (Objects.isNull(index) || CollectionUtils.isEmpty(index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).collect(Collectors.toList()))) {
                throw new BusinessException("API缺少业务主键，请检查API信息！");
            }
        }
        //校验个案包编码
        applicationCustomConfigService.checkPackageCode(activityDto);
        return addByPattern(activityDto, zhCn, token);
    }

    /**
     * 恢复当前应用的tbb报表数据
     * @param code
     */
    @Override
    public void recoveryTbbReport(String code) {
        // Asks the TBB service to restore the reports of an application. The application code must
        // be non-empty and exist. The remote call is made only when the application has nodes with
        // category STATEMENT under the TBB patterns.
        log.info("开始恢复tbb报表数据,当前应用为:{}",code);
        if ( code == null || StringUtils.isEmpty(code)){
            throw  new BusinessException("应用code不能为空");
        }
        Application application = applicationMongoDao.getApplication(code);
        if ( application == null ){
            throw  new BusinessException("没有查询到当前应用信息:"+code);
        }
        //获取当前应用tbb报表
        List<Neo4jActivity> lists = neo4jActivityService.findByApplicationAndPatternAndCategory(code,StatementConstant.getPATTERN_TBB(),"STATEMENT");
        if (CollectionUtils.isEmpty(lists)){
            log.info("当前应用:{}没有tbb报表无需恢复",code);
            return;
        }
        String token = UserHelper.getCurrentIamToken();
        statementServiceApiHelper.recoveryTbbReportOfApp(application,token);
    }


}
