/*
 * Persists mechanism capacity documents and builds the metadata views a mechanism designer reads:
 * part catalogues, task and page fields, data states, open-window operations, project views with
 * their activities, action request and response metadata, and application parameters and
 * variables. Most reads go through mongoMultiVersionsRepositoryDecorator, while a few go straight
 * to the dev-branch database through mongoRepository. Field lookups usually follow one chain: a
 * task or project code leads by pageCode to a PageView, one of its dataSources gives an actionId,
 * and that action's response metadata is loaded and its field names localized. Parameter and
 * variable queries combine ApplicationParam, VariableDefinition and ComponentStructuredList
 * records with values parsed from ExtendField documents. No state is kept between calls apart from
 * the injected collaborators, and several helpers change the lists or DTOs passed to them in
 * place.
 */
package com.drarenor.athena.service.mechanism.capacity.impl;

import static com.drarenor.athena.utils.QueryUtils.findByCode;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.resource.DWResourceBundleUtils;
import com.drarenor.athena.common.component.ComponentTypeEnum;
import com.drarenor.athena.common.component.bo.ComponentBO;
import com.drarenor.athena.common.component.bo.ComponentBaseInfoBO;
import com.drarenor.athena.common.component.bo.ComponentStructuredListBO;
import com.drarenor.athena.common.component.bo.ComponentStructuredListType;
import com.drarenor.athena.common.component.bo.StructuredComponentBO;
import com.drarenor.athena.config.BranchConfig;
import com.drarenor.athena.config.enums.MechanismParameterTypeEnum;
import com.drarenor.athena.constant.DataTypeEnum;
import com.drarenor.athena.constant.StatementConstant;
import com.drarenor.athena.dao.mongodao.ApplicationParamMongoDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.datamap.common.FieldDescription;
import com.drarenor.athena.datamap.domain.core.Task;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.mechanism.GenericRequest;
import com.drarenor.athena.domain.mechanism.MechanismReq;
import com.drarenor.athena.domain.mechanism.ViewRequest;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.DataStateWithFieldDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.MultiLanguageForMechanismDTO;
import com.drarenor.athena.dto.action.TaskPageMetaDataDto;
import com.drarenor.athena.dto.action.fromKg.ApiDataFieldLocaleMetadataDTO;
import com.drarenor.athena.dto.action.fromKg.EspActionMetadataDTO;
import com.drarenor.athena.dto.action.fromKg.GetActionLocaleResponseDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.dto.application.ParamApi;
import com.drarenor.athena.dto.task.OrderChainParam;
import com.drarenor.athena.dto.task.TaskWithChildrenVo;
import com.drarenor.athena.mechanism.bo.MechanismApiInfoBO;
import com.drarenor.athena.mechanism.common.MechanismEnum;
import com.drarenor.athena.mechanism.pre.MechanismMsgTemplate;
import com.drarenor.athena.mechanism.pre.MechanismPartDoc;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.application.VariableDefinition;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredList;
import com.drarenor.athena.mongodb.domain.component.ComponentStructuredListApp;
import com.drarenor.athena.mongodb.domain.component.StructuredComponent;
import com.drarenor.athena.mongodb.domain.extendField.ExtendConfig;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.MechanismCapacity;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.control.PhPMechanismApiCommonConfig;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.extra.LinkInfo;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.part.activityWidget.IMActivityWidget;
import com.drarenor.athena.mongodb.domain.mechanism.capacity.part.mechanismPart.ActionWarnMessagePart;
import com.drarenor.athena.mongodb.domain.paradigm.BaseDataEntryVo;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoRepository;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.mechanism.capacity.MechanismCapacityService;
import com.drarenor.athena.service.pageDesigner.PageDesignService;
import com.drarenor.athena.service.paradigm.ParadigmService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.utils.JsonUtil;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.ProcessConvertElementUtil;
import com.drarenor.athena.utils.QueryUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.jayway.jsonpath.JsonPath;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.minidev.json.JSONArray;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Spring service bean that also provides the public static reflection helpers mergeObjectToMap,
 * getFields, isContain and setFieldValue, which need no instance state.
 */
@Slf4j
@Service
public class MechanismCapacityServiceImpl implements MechanismCapacityService {

    public static final String FROM_USER = "user" ;
    /**
     * Prefix for capacity codes generated on insert: saveMechanismCapacity appends a random UUID
     * with its dashes removed, so a new code is "ud_c_" followed by 32 hex characters, 37
     * characters in all.
     */
    public static final String UD_CAPACITY_PREFIX = "ud_c_";
    @Autowired
    ObjectMapper objectMapper;

    /**
     * Raw repository that takes an explicit database and collection name; here it always targets
     * BranchConfig.DEV_BRANCH_NAME_DATABASE and bypasses the multi-version decorator (saveTest,
     * partInfo, initPartInfo, postTemplateSelectResult).
     */
    @Autowired
    @Qualifier("mongoDynamicRepository")
    private MongoRepository mongoRepository;

    /**
     * Main data access object; most queries pass either the entity class or an explicit collection
     * name and take the first match with findOne.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    private PageDesignService pageDesignService;

    @Autowired
    private ActivityConfigsService activityConfigsService;

    /**
     * Setter-injected collaborators; applicationParamMongoDao is read only by addForFromApiParams,
     * and taskService and processConvertElementUtil only while building project views.
     */
    private ApplicationParamMongoDao applicationParamMongoDao ;

    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao ;

    private TaskService taskService ;

    private ProcessConvertElementUtil processConvertElementUtil ;

    private ParadigmService paradigmService;

    /**
     * Source of action metadata for getActionMetaDataList; actionMetaDataDto instead reads
     * ActionMetaData straight from Mongo.
     */
    @Qualifier("actionServiceImpl")
    @Autowired
    private ActionService actionService;

    @Autowired
    public void setApplicationParamMongoDaoMongoDao(ApplicationParamMongoDao applicationParamMongoDao) {
        this.applicationParamMongoDao = applicationParamMongoDao;
    }

    @Autowired
    public void setSysActionMetaDataMongoDao(SysActionMetaDataMongoDao sysActionMetaDataMongoDao) {
        this.sysActionMetaDataMongoDao = sysActionMetaDataMongoDao;
    }

    @Autowired
    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    @Autowired
    public void setProcessConvertElementUtil(ProcessConvertElementUtil processConvertElementUtil) {
        this.processConvertElementUtil = processConvertElementUtil;
    }

    @Autowired
    public void setParadigmService(ParadigmService paradigmService) {
        this.paradigmService = paradigmService;
    }

    @Override
    public void saveMechanismCapacity(MechanismReq mechanismReq) throws DWBusinessException {

        // A null request or a null capacity payload is ignored without error, so callers cannot
        // tell a skipped save from a successful one.
        if (Objects.isNull(mechanismReq) ||
                Objects.isNull(mechanismReq.getCapacity())) {
            return ;
        }
        // The payload is usually a generic map from JSON; convertValue binds it to
        // MechanismCapacity, and handleLang then rebuilds the lang part.
        MechanismCapacity capacity = objectMapper.convertValue(mechanismReq.getCapacity(),MechanismCapacity.class);

        // mechanismCode and mechanismTheoryCode are mandatory, and an empty string counts as
        // missing.
        if (Objects.isNull(capacity) ||
                StringUtils.isEmpty(capacity.getMechanismCode()) ||
                StringUtils.isEmpty(capacity.getMechanismTheoryCode()) ) {
            throw new DWBusinessException("capacity invalid.");
        }

        // Must run after convertValue, because it overwrites whatever lang the conversion
        // produced.
        handleLang(mechanismReq,capacity);

        // Whether a code was supplied decides the write below: save for an existing code, insert
        // for a generated one.
        String code = capacity.getCode();
        boolean isUpdate = false ;
        if (StringUtils.isNotEmpty(code)) {
            isUpdate = true ;
        }
        if (StringUtils.isEmpty(code)) {
            code = UD_CAPACITY_PREFIX + UUID.randomUUID().toString().replace("-", "");
            capacity.setCode(code);
        }
        // A missing application is inherited from the mechanism found by mechanismCode; if that
        // mechanism does not exist the save fails before anything is written.
        if(StringUtils.isEmpty(capacity.getApplication())) {
            Mechanism mechanism = mongoMultiVersionsRepositoryDecorator
                    .findOne(Query.query(Criteria.where("code").is(capacity.getMechanismCode())),Mechanism.class);
            if (Objects.isNull(mechanism)) {
                throw new DWBusinessException("mechanism not found.");
            }
            capacity.setApplication(mechanism.getApplication());
        }
        // set status
        capacity.setStatus(Objects.isNull(capacity.getStatus()) ? 0 : capacity.getStatus());
        if(Objects.nonNull(mechanismReq.getStatus())){
            capacity.setStatus(mechanismReq.getStatus());
        }
        // set base info.
        capacity.setFrom("");
        capacity.setTenantId("SYSTEM");
        capacity.setCreatedByDevPlatform(true);

        // set activityWidget lang message
        setActivityWidgetMessage(capacity);

        // Delete-then-write keyed on code and application: a document with the same code under
        // another application is left alone, and for a freshly generated code the remove matches
        // nothing.
        Query query = Query.query(Criteria.where("code").is(code).and("application").is(capacity.getApplication()));
        mongoMultiVersionsRepositoryDecorator.remove(query, MechanismCapacity.class);
        if(isUpdate){
            mongoMultiVersionsRepositoryDecorator.save(capacity);
        }else{
            mongoMultiVersionsRepositoryDecorator.insert(capacity);
        }
    }

    /**
     * Only acts when the raw payload is a Map with a "lang" key whose value is also a Map; in
     * every other case the lang from convertValue is kept.
     */
    private void handleLang(MechanismReq mechanismReq, MechanismCapacity capacity) {


        if (!(mechanismReq.getCapacity() instanceof Map) ) {
            return;
        }

        if (!((Map) mechanismReq.getCapacity()).containsKey("lang")) {
            return;
        }

        if (!(((Map) mechanismReq.getCapacity()).get("lang") instanceof Map) ) {
            return;
        }

        // LinkedHashMap keeps the payload's key order, and each key is stringified so non-string
        // keys still produce a valid map.
        Map<String, MultiLanguageDTO> multiLanguageForMechanismDTOs = new LinkedHashMap<>();

        for (Map.Entry<Object, Object> entry : ((Map<Object, Object>)((Map) mechanismReq.getCapacity()).get("lang")).entrySet()) {
            // Each value is explicitly bound to MultiLanguageForMechanismDTO, so every lang entry
            // has that concrete type.
            multiLanguageForMechanismDTOs.put(entry.getKey().toString(),
                    objectMapper.convertValue(entry.getValue(), MultiLanguageForMechanismDTO.class));
        }

        capacity.setLang(multiLanguageForMechanismDTOs);

    }

    /**
     * For an action of type "im" (any case) the action is cast to ActionWarnMessagePart. Each
     * widget of type "im" whose msgType is "template" gets its message from the
     * MechanismMsgTemplate found by msgCode.
     */
    public void setActivityWidgetMessage(MechanismCapacity capacity) {
        if(null != capacity.getAction() && "im".equalsIgnoreCase(capacity.getAction().getType())) {
            ActionWarnMessagePart actionWarnMessagePart = (ActionWarnMessagePart) capacity.getAction();
            List<IMActivityWidget> imActivityWidgets = actionWarnMessagePart.getImWidget();
            // The locale comes from the request thread's LocaleContextHolder, so the resolved text
            // depends on who triggers the save.
            String currentLocale = LocaleContextHolder.getLocale().toString();
            for (IMActivityWidget imActivityWidget : imActivityWidgets) {
                if("im".equalsIgnoreCase(imActivityWidget.getType()) && "template".equalsIgnoreCase(imActivityWidget.getMsgType())) {
                    Query query = new Query();
                    query.addCriteria(Criteria.where("code").is(imActivityWidget.getMsgCode()));
                    MechanismMsgTemplate template = mongoMultiVersionsRepositoryDecorator.findOne(query,MechanismMsgTemplate.class);
                    // Text is picked from template.lang["content"][locale]; for example, with
                    // locale zh_TW the "zh_TW" entry is used, and if that entry is empty the
                    // template's plain content is used instead.
                    final String currentContent = template.getLang().get("content").get(currentLocale);
                    imActivityWidget.setMessage(StringUtils.isNotEmpty(currentContent) ? currentContent : template.getContent());
                }

            }

        }
    }

    @Override
    public void saveTest(MechanismReq mechanismReq) throws DWBusinessException {
        mongoRepository.insert(BranchConfig.DEV_BRANCH_NAME_DATABASE, "mechanismCapacity",
                mechanismReq.getCapacity());
    }

    @Override
    public MechanismCapacity detail(String code) {

        Query query = Query.query(Criteria.where("code").is(code));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, "mechanismCapacity", MechanismCapacity.class);
    }
    /**
     * 使用 反射 根据属性名称 获取属性的特定类型值
     *
     */
    private Object getFieldValue(Object obj, String fieldName) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * 使用 反射 根据属性名称 设置属性值
     *
     */
    public static void setFieldValue(Object obj, String fieldName, Object fieldValue) {
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, fieldValue);
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteMechanismCapacity(String capacityCode) {
        Query query = Query.query(Criteria.where("code").is(capacityCode));
        mongoMultiVersionsRepositoryDecorator.remove(query, MechanismCapacity.class);

    }

    @Override
    public Object mechanismCapacity(String capacityCode) throws Exception {
        Object obj = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(capacityCode)), "mechanismCapacity",Object.class);
        if(Objects.isNull(obj) ){
        	return null;
        }
        JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(obj)) ;
        json.remove("_id");
        MechanismCapacity capacity = new ObjectMapper().readValue(json.toJSONString(), MechanismCapacity.class);
        // Lang is rebuilt separately so each entry becomes a MultiLanguageForMechanismDTO,
        // matching what saveMechanismCapacity stores.
        handleLang(json,capacity);
        return capacity;
    }

    /**
     * Each lang entry is serialized back to JSON text and read into MultiLanguageForMechanismDTO;
     * a document without "lang" keeps whatever the main binding produced.
     */
    private static void handleLang(JSONObject json, MechanismCapacity capacity) throws JsonProcessingException {
        if (!json.containsKey("lang")) {
            return;
        }

        Map<String,MultiLanguageDTO> lang = new LinkedHashMap<>();

        for(Map.Entry<String,Object> entry : json.getJSONObject("lang").entrySet()) {
            MultiLanguageForMechanismDTO dto = new ObjectMapper().readValue(JSONObject.toJSONString(entry.getValue()), MultiLanguageForMechanismDTO.class);
            lang.put(entry.getKey(), dto);
        }


        capacity.setLang(lang);
    }

    @Override
    public List<MechanismPartDoc> partInfo(MechanismReq mechanismReq) {

        Query query = new Query();
        if (StringUtils.isNotEmpty(mechanismReq.getAppCode())) {
            Criteria criteria = new Criteria();
        	// For an appCode, a doc matches when its applications contain the code or when
        	// applications is null or missing, so docs without an applications list are shared by
        	// every application.
        	criteria.orOperator(Criteria.where("applications").in(mechanismReq.getAppCode()), Criteria.where("applications").is(null));
        	query.addCriteria(criteria);
        }

        // Ability and factor filters require membership in the doc's abilities or factors arrays;
        // they are added to the query only when given.
        if (StringUtils.isNotEmpty(mechanismReq.getAbility())) {
            query.addCriteria(Criteria.where("abilities").in(mechanismReq.getAbility()));
        }

        if (StringUtils.isNotEmpty(mechanismReq.getFactor())) {
            query.addCriteria(Criteria.where("factors").in(mechanismReq.getFactor()));
        }
        List<MechanismPartDoc> docs = mongoRepository.find(BranchConfig.DEV_BRANCH_NAME_DATABASE, "mechanismPartDoc", query,
            MechanismPartDoc.class);
        // ActionOpenWindowDecision is removed in memory, so although initPartInfo seeds it, this
        // method never returns it.
        return docs.stream().filter(doc -> !"ActionOpenWindowDecision".equals(doc.getCode())).collect(Collectors.toList());
    }

    @Override
    public void initPartInfo() {
        mongoRepository.remove(BranchConfig.DEV_BRANCH_NAME_DATABASE, "mechanismPartDoc", new Query());
        // Only CheckKeyProcessIntegrationRate carries an applications list; combined with the
        // filter in partInfo, it appears only for the application named there, while every other
        // entry appears for any appCode.
        List<String> configs = Arrays.asList(
        		"{\"abilities\":[\"MechanismControl\"],\"factors\":[\"source\"],\"code\":\"sourceSchedule\",\"version\":\"1.0\",\"name\":\"定时检验\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismControl\"],\"factors\":[\"check\"],\"code\":\"checkTaskOnTimeOver\",\"version\":\"1.0\",\"name\":\"按时完成\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismControl\"],\"factors\":[\"action\"],\"code\":\"actionWarnMessage\",\"version\":\"1.0\",\"name\":\"预警通知\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismControl\"],\"factors\":[\"check\"],\"code\":\"CheckKeyProcessIntegrationRate\",\"version\":\"1.0\",\"name\":\"关键制程齐套率\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\",\"applications\":[\"APC\"]}",
        		"{\"abilities\":[\"MechanismControl\"],\"factors\":[\"action\"],\"code\":\"actionStartTask\",\"version\":\"1.0\",\"name\":\"发起任务\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismDecision\"],\"factors\":[\"source\"],\"code\":\"sourceTaskDecision\",\"version\":\"1.0\",\"name\":\"任务打开时\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismDecision\"],\"factors\":[\"source\"],\"code\":\"sourceTaskDecisionObject\",\"version\":\"1.0\",\"name\":\"任务打开时\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
                "{\"abilities\":[\"MechanismDecision\"],\"factors\":[\"source\"],\"code\":\"SourceTaskDecisionForOpenWindow\",\"version\":\"1.0\",\"name\":\"任务修改时\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismDecision\"],\"factors\":[\"action\"],\"code\":\"ActionOpenWindowDecision\",\"version\":\"1.0\",\"name\":\"按外部来源api\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
                "{\"abilities\":[\"MechanismDecision\"],\"factors\":[\"action\"],\"code\":\"actionOptionDecision\",\"version\":\"1.0\",\"name\":\"按经验规则\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
                "{\"abilities\":[\"MechanismAssign\"],\"factors\":[\"source\"],\"code\":\"sourceAssign\",\"version\":\"1.0\",\"name\":\"指派的任务\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismAssign\"],\"factors\":[\"action\"],\"code\":\"assignDefinition\",\"version\":\"1.0\",\"name\":\"指派规则\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismLimit\"],\"factors\":[\"source\"],\"code\":\"sourceTaskInExecution\",\"version\":\"1.0\",\"name\":\"任务执行中\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismLimit\"],\"factors\":[\"check\"],\"code\":\"personnelCondition\",\"version\":\"1.0\",\"name\":\"人员条件\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismLimit\"],\"factors\":[\"check\"],\"code\":\"businessCondition\",\"version\":\"1.0\",\"name\":\"业务条件\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismLimit\"],\"factors\":[\"action\"],\"code\":\"reminder\",\"version\":\"1.0\",\"name\":\"欧博士提醒\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismLimit\"],\"factors\":[\"action\"],\"code\":\"limitAction\",\"version\":\"1.0\",\"name\":\"限制行动\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
        		"{\"abilities\":[\"MechanismLimit\"],\"factors\":[\"action\"],\"code\":\"autoProcess\",\"version\":\"1.0\",\"name\":\"自动处理\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}",
                "{\"abilities\":[\"MechanismAssign\"],\"factors\":[\"action\"],\"code\":\"advancedAssignDefinition\",\"version\":\"1.0\",\"name\":\"高级指派规则\",\"datamap\":\"2.0\",\"_class\":\"com.digiwin.athena.mechanism.pre.MechanismPartDoc\"}"
        		);
        // Each string is parsed into a JSONObject and inserted as a document, including its
        // "_class" value.
        configs.forEach(config -> {
            JSONObject obj = JSONObject.parseObject(config, JSONObject.class);
            mongoRepository.insert(BranchConfig.DEV_BRANCH_NAME_DATABASE, "mechanismPartDoc", obj);
        });
    }

    @Override
    public Map<String, Object> openWindows(String taskCode) {
        if(StringUtils.isEmpty(taskCode)) return Collections.EMPTY_MAP ;
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(taskCode), Task.class);
        if( Objects.isNull(task) || StringUtils.isEmpty(task.getPageCode()) ) return Collections.EMPTY_MAP ;
        PageView pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(task.getPageCode()), PageView.class);
        if(Objects.isNull(pageView)) return Collections.EMPTY_MAP ;

        Map<String, Object> view = new HashMap<>();
        view.put("code", pageView.getCode());
        try {
            List<Object> result = new ArrayList<>();
            // The PageView is converted to a fastjson map so JsonPath can walk it, and the matched
            // elements are fastjson JSONObjects, which makes the cast below valid.
            Map map = JSON.parseObject(JSON.toJSONString(pageView));
            // Collects the operations of all task-detail data states in one flat array.
            Object obj = JsonPath.read(map, "$.pages.task-detail.dataStates[*].operations[*]");
            if(Objects.nonNull(obj)  && obj instanceof JSONArray ) {
                for(Object element : (JSONArray)obj) {
                    JSONObject object = (JSONObject)element;
                    // An operation is kept only if operate is exactly "openwindow" and
                    // applyToField is non-empty; for example, {operate:"openwindow",
                    // applyToField:"item_no"} is kept, while {operate:"openwindow"} and
                    // {operate:"OpenWindow", applyToField:"x"} are not.
                    if(object.containsKey("operate")  && Objects.nonNull(object.get("operate")) && "openwindow".equals(object.get("operate").toString())
                    && object.containsKey("applyToField") && Objects.nonNull(object.get("applyToField")) && StringUtils.isNotEmpty(object.get("applyToField").toString()) )
                     {
                        result.add(element);
                    }
                }
            }
            view.put("operations", result);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return view ;
    }

    /**
     * Builds a new list of two operation entries (open and update) with zh_CN and zh_TW labels on
     * each call, so every project view gets its own entries.
     */
    private List<Object> assembleOperations() {
        List<Object> operations = new ArrayList<>();
        HashMap<Object,Object> openOperation = new HashMap<>();
        openOperation.put("value" , "open");
        openOperation.put("label","打开时");
        openOperation.put("lang",ImmutableMap.of("label",ImmutableMap.of("zh_CN","打开时","zh_TW","打開時")));
        operations.add(openOperation);
        HashMap<Object,Object> updateOperation = new HashMap<>();
        updateOperation.put("value" , "update");
        updateOperation.put("label","修改时");
        updateOperation.put("lang",ImmutableMap.of("label",ImmutableMap.of("zh_CN","修改时","zh_TW","修改時")));
        operations.add(updateOperation);
        return operations;
    }
    private List<Project> queryProjects(String application,String executeType) {
        // An empty application or executeType gives the immutable empty list without a query.
        if(StringUtils.isEmpty(application) || StringUtils.isEmpty(executeType)) return Collections.EMPTY_LIST ;
        Query query = new Query(Criteria.where("application").is(application).and("executeType").is(executeType));
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }
    @Override
    public Object projectList(ViewRequest viewRequest) {
        List<Object> views = new ArrayList<>();
        if(Objects.isNull(viewRequest) ||
           MapUtils.isEmpty(viewRequest.getQuery()) ||
           Objects.isNull(viewRequest.getQuery().get("application")) ||
           Objects.isNull(viewRequest.getQuery().get("executeType")))
        {
            return views ;
        }

        String application = viewRequest.getQuery().get("application").toString();
        String executeType = viewRequest.getQuery().get("executeType").toString();
        List<Project> projects = queryProjects(application, executeType);
        if(CollectionUtils.isEmpty(projects)) return views ;
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        // A DWException while converting one project is logged and only that project is left out;
        // the rest are still returned.
        projects.forEach(project -> {
            try {
                Map<String, Object> map = projectToView2(project,locale);
                map.put("operations",assembleOperations());
                views.add(map);
            } catch (DWException e) {
                log.error(e.toString());
            }
        });
        return views ;
    }

    @Override
    public Object taskPageMeta(ViewRequest viewRequest) {
        if(Objects.isNull(viewRequest) || StringUtils.isEmpty(viewRequest.getCode())) return null ;
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(viewRequest.getCode()), Task.class);
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        List<ApiDataFieldMetadataDTO> fields = new ArrayList<>() ;
        if(null == task) {
            PageView pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(viewRequest.getCode()), PageView.class);
            if (null != pageView) {
                fields.addAll(pageFields(pageView, locale)) ;
            }
        }else if(StringUtils.isNotEmpty(task.getPageCode())){
            PageView pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(task.getPageCode()), PageView.class);
            if(Objects.nonNull(pageView)) {
                fields.addAll(pageFields(pageView,locale)) ;
            }
        }
        return fields;
    }

    @Override
    public TaskPageMetaDataDto taskPageMetaWithDataStates(ViewRequest viewRequest, String locale) {
        TaskPageMetaDataDto result = new TaskPageMetaDataDto();
        if(Objects.isNull(viewRequest) || StringUtils.isEmpty(viewRequest.getCode())) return result ;
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(viewRequest.getCode()), Task.class);
        if(null == task) {
            PageView pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(viewRequest.getCode()), PageView.class);
            if (null != pageView) {
                result.setDataStates(getDataStates(pageView, locale)) ;
            }
        }else if(StringUtils.isNotEmpty(task.getPageCode())){
            PageView pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(task.getPageCode()), PageView.class);
            if(Objects.nonNull(pageView)) {
                result.setDataStates(getDataStates(pageView, locale)) ;
            }
        }
        return result;
    }

    private List<DataStateWithFieldDto> getDataStates(PageView pageView, String locale) {
        // fastjson JSONPath evaluates the path on the PageView bean itself; the bracket form is
        // needed because "task-detail" contains a dash.
        String dataStatesPath = "$.pages['task-detail'].dataStates";
        Object dataStates = JSONPath.eval(pageView, dataStatesPath);
        if (dataStates instanceof Collection && !((Collection<?>) dataStates).isEmpty()) {
            List<DataStateWithFieldDto> result = new ArrayList<>();
            // Entries that are not maps are skipped. Each kept entry must have a "code", because
            // code.toString() is called on it.
            for (Object dataState : (Collection<?>) dataStates) {
                if (dataState instanceof Map) {
                    Object code = ((Map<?, ?>) dataState).get("code") ;
                    String name = getDataStateName((Map<?, ?>) dataState, locale);
                    DataStateWithFieldDto dto = new DataStateWithFieldDto();
                    dto.setCode(code.toString());
                    dto.setName(name);
                    setDataSourceNameAndActionId(pageView, (Map<?, ?>) dataState, dto);
                    result.add(dto);
                }
            }
            // Response fields are attached for all data states in one batch after the list is
            // built, so the action metadata lookup runs once.
            addDataStateFields(result, locale);
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Only the first name in dataFilter.dataSourceNames is used. For example, dataSourceNames
     * ["ds1","ds2"] sets dataSourceName "ds1", and actionId is set only if
     * pageView.dataSources["ds1"] holds an "actionId".
     */
    private static void setDataSourceNameAndActionId(PageView pageView, Map<?, ?> dataState, DataStateWithFieldDto dto) {
        String dataSourceName = null;
        Object dataFilter = dataState.get("dataFilter");
        if (dataFilter instanceof Map) {
            Object dataSourceNames = ((Map<?, ?>) dataFilter).get("dataSourceNames");
            if (dataSourceNames instanceof Collection && !((Collection<?>) dataSourceNames).isEmpty()) {
                dataSourceName = ((Collection<?>) dataSourceNames).iterator().next().toString();
            }
        }
        if (null != dataSourceName && !dataSourceName.isEmpty()) {
            dto.setDataSourceName(dataSourceName);
            //取actionId
            if (pageView.getDataSources() != null && pageView.getDataSources().containsKey(dataSourceName)) {
                Map<?, ?> datasource = (Map<?, ?>) pageView.getDataSources().get(dataSourceName);
                if (datasource.containsKey("actionId")) {
                    String actionId = (String) datasource.get("actionId");
                    dto.setActionId(actionId);
                }
            }
        }
    }

    /**
     * Collects the distinct non-null actionIds, loads their metadata with one service call and
     * indexes it by actionId, keeping the first entry when an id repeats.
     */
    private void addDataStateFields(List<DataStateWithFieldDto> dtos, String locale) {
        Set<String> actionIds = dtos.stream().map(DataStateWithFieldDto::getActionId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (actionIds.isEmpty()) return;
        List<ActionMetaData> actionMetaDataList = getActionMetaDataList(actionIds);
        Map<String, ActionMetaData> actionMetaDataMap = actionMetaDataList.stream().collect(
                Collectors.toMap(ActionMetaData::getActionId, actionMetaData -> actionMetaData,
                        (v1, v2) -> v1));
        if (actionMetaDataMap.isEmpty()) return;
        for (DataStateWithFieldDto each : dtos) {
            if (each.getActionId() == null) continue;
            ActionMetaData actionMetaData = actionMetaDataMap.get(each.getActionId());
            if (Objects.isNull(actionMetaData)) continue;
            // The response_object is the metadata's own instance, renamed and localized in place;
            // data states sharing an actionId therefore get the same DTO object.
            ApiDataFieldMetadataDTO dto = actionMetaData.getResponse_object();
            dto.setName(actionMetaData.getActionName());
            apiFieldNameLocaleProcess(dto, locale);
            each.setField(dto);
        }
    }

    private List<ActionMetaData> getActionMetaDataList(Collection<String> actionIds) {
        // An empty id collection returns a new empty list without calling the action service.
        if (CollUtil.isEmpty(actionIds)) {
            return new ArrayList<>();
        }
        return actionService.getActionMetaDataList(new ArrayList<>(actionIds));
    }

    /**
     * The name is chosen in this order: dataFilter.lang.title[locale], then the state's own
     * "title", then "". For example, with locale en_US and lang.title {"zh_CN":"a"}, the en_US
     * lookup is null, so "title" is used if present.
     */
    private String getDataStateName(Map<?, ?> dataState, String locale) {
        if (dataState != null && dataState.get("dataFilter") instanceof Map) {
            Map<?, ?> dataFilter = (Map<?, ?>)dataState.get("dataFilter");
            Object langObj = dataFilter.get("lang");
            if (langObj instanceof Map) {
                Map<?, ?> langMap = (Map<?, ?>) langObj;
                Object titleObj = langMap.get("title");
                if (titleObj instanceof Map) {
                    Map<?, ?> titleMap = (Map<?, ?>) titleObj;
                    Object value = titleMap.get(locale);
                    if (value != null) {
                        return String.valueOf(value);
                    }
                }
            }
        }
        assert dataState != null;
        if (dataState.get("title") != null) {
            return dataState.get("title").toString();
        }
        return "";
    }

    @Override
    public Object getMetadata(ViewRequest viewRequest) {
        if(Objects.isNull(viewRequest) || StringUtils.isEmpty(viewRequest.getActionId())) return null ;
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        List<ApiDataFieldMetadataDTO> fields = new ArrayList<>() ;
        ApiDataFieldMetadataDTO dto = actionResponseDto(viewRequest.getActionId(),locale);
        if(Objects.nonNull(dto)){
            fields.add(dto);
        }
        return fields;
    }

    @Override
    public Object postDecisionObjectList(GenericRequest request) {
        if(Objects.isNull(request) || StringUtils.isEmpty(request.getCode())) return null ;
        List<ApiDataFieldMetadataDTO> fields = new ArrayList<>();
        //条件设置元数据条件
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(request.getCode()), Task.class);
        PageView pageView = null;
        if (Objects.isNull(task)) {
            pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(request.getCode()), PageView.class);
            if (pageView == null) return null;
        }
        List<String> openWindowFeildList = new ArrayList<>();
        // A task without a pageCode leaves pageView null and adds no fields, so the method returns
        // null even though the task exists.
        if (task != null && StringUtils.isNotEmpty(task.getPageCode())) {
            pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(task.getPageCode()), PageView.class);
            setFieldsAndOpenWindowFields(pageView, fields, openWindowFeildList);
            // Input variables are added only on the task path, after the page fields, each
            // converted by fd2ApiDataFieldMetadataDTO.
            for (FieldDescription variable : task.getInputVariables()) {
                ApiDataFieldMetadataDTO dto = fd2ApiDataFieldMetadataDTO(variable);
                fields.add(dto);
            }
        } else if (pageView != null) {
            setFieldsAndOpenWindowFields(pageView, fields, openWindowFeildList);
        }
        if (ObjectUtils.isEmpty(fields)) return null;
        // Only the direct children of each top-level DTO are marked. An enum_key makes a field a
        // SELECTOR and takes precedence; otherwise a data_name listed in openWindowFeildList makes
        // it OPEN_WINDOW.
        fields.stream().filter(v -> !ObjectUtils.isEmpty(v.getField())).forEach(v -> {
            v.getField().forEach(t -> {
                if (!ObjectUtils.isEmpty(t.getEnum_key())) {
                    t.setMetaFieldType(MechanismEnum.ComponentType.SELECTOR.getCode());
                } else if (!ObjectUtils.isEmpty(openWindowFeildList) && openWindowFeildList.contains(t.getData_name())) {
                    t.setMetaFieldType(MechanismEnum.ComponentType.OPEN_WINDOW.getCode());
                }
            });
        });

        return fields;
    }

    /**
     * Appends the page fields, using the LocaleContextHolder locale, and then the applyToField of
     * each task-detail operation. Unlike openWindows, it does not look at operate, and an
     * operation without applyToField adds null.
     */
    private void setFieldsAndOpenWindowFields(PageView pageView, List<ApiDataFieldMetadataDTO> fields, List<String> openWindowFeildList) {
        if (null == pageView) return;
        fields.addAll(pageFields(pageView, LocaleContextHolder.getLocale().toString()));
        Map map = JSON.parseObject(JSON.toJSONString(pageView));
        Object obj = JsonPath.read(map, "$.pages.task-detail.dataStates[*].operations[*]");
        com.alibaba.fastjson.JSONArray openWindowArray = JSON.parseArray(obj.toString());
        List<String> applyToFields = openWindowArray.stream().map(v -> {
            JSONObject jsonObject = (JSONObject) v;
            return jsonObject.getString("applyToField");
        }).collect(Collectors.toList());
        openWindowFeildList.addAll(applyToFields);
    }

    /**
     * Converts a FieldDescription tree into the API field DTO tree. A null input returns null, and
     * nested descriptions are converted recursively.
     */
    public static ApiDataFieldMetadataDTO fd2ApiDataFieldMetadataDTO(FieldDescription fd) {

        if(null == fd) return null ;

        ApiDataFieldMetadataDTO dto = new ApiDataFieldMetadataDTO();
        dto.setData_name(fd.getKey());
        dto.setName(fd.getName());
        // For an ARRAY field (any case) the element type comes from componentType. For example,
        // {dataType:"array", componentType:"object"} becomes data_type "object" with is_array
        // true.
        if("ARRAY".equalsIgnoreCase(fd.getDataType())) {
            dto.setData_type(fd.getComponentType()) ;
            dto.setIs_array(true);
        }else{
            dto.setData_type(fd.getDataType());
            dto.setIs_array(false);
        }

        // required is copied as its string form ("true" or "false") only when it is set.
        if (null != fd.getRequired()) {
            dto.setRequired(fd.getRequired().toString());
        }

        if(null != fd.getFields()) {
            dto.setField(new ArrayList<>()) ;
            for(FieldDescription fd2 : fd.getFields() ){
                ApiDataFieldMetadataDTO dto21 = fd2ApiDataFieldMetadataDTO(fd2);
                dto.getField().add(dto21);
            }
        }

        return dto ;
    }

    @Override
    public Object getMechanismApiInfo(String code,String metaFieldType) {
        Query query = new Query();
        query.addCriteria(Criteria.where("code").is(code));
        List<MechanismApiInfoBO> apiList = mongoMultiVersionsRepositoryDecorator.find(query, MechanismApiInfoBO.class);

        if("openWindow".equals(metaFieldType)) {
            return apiList.stream().filter(v -> v.getHasScheme()).collect(Collectors.toList());
        }else{
            return apiList;
        }
    }

    /**
     * True only when the category is in the TBB category set and the pattern is in the TBB pattern
     * set from StatementConstant.
     */
    private boolean isTbbStatement(String pattern, String category) {
        return StatementConstant.getCATEGORY_TBB().contains(category) && StatementConstant.getPATTERN_TBB().contains(pattern);
    }

    /**
     * Indexes activity configs by code. Collectors.toMap has no merge function here, so two
     * configs with the same code throw IllegalStateException.
     */
    private Map<String, ActivityConfig> getActivityConfigsMap(List<String> activityCodes) {
        if (CollectionUtils.isEmpty(activityCodes)) return Collections.EMPTY_MAP;
        List<ActivityConfig> activityConfigList = mongoMultiVersionsRepositoryDecorator.find(
                new Query(Criteria.where("code").in(activityCodes)), ActivityConfig.class);
        if (CollectionUtils.isEmpty(activityConfigList)) return Collections.EMPTY_MAP;
        return activityConfigList.stream().collect(Collectors.toMap(ActivityConfig::getCode, activityConfig -> activityConfig));
    }

    /**
     * Indexes task relations by taskCode; as with getActivityConfigsMap, a repeated taskCode
     * throws IllegalStateException.
     */
    private Map<String, TaskRelation> getTaskRelationMap(List<String> activityCodes) {
        if (CollectionUtils.isEmpty(activityCodes)) return Collections.EMPTY_MAP;
        List<TaskRelation> taskRelations = mongoMultiVersionsRepositoryDecorator.find(
                new Query(Criteria.where("taskCode").in(activityCodes)), TaskRelation.class);
        if (CollectionUtils.isEmpty(taskRelations)) return Collections.EMPTY_MAP;
        return taskRelations.stream().collect(Collectors.toMap(TaskRelation::getTaskCode, taskRelation -> taskRelation));
    }

    @Override
    public List<ActivityDto> getActivities(String pattern, String application) {

        List<ActivityDto> activityList = activityConfigsService.getActivityListByPatternAndApplication(pattern, application,null);

        if(CollectionUtils.isEmpty(activityList)) return Collections.EMPTY_LIST ;

        List<ActivityDto> result = new ArrayList<>();
        String locale = DWResourceBundleUtils.getCurrentLocale().toString();
        activityList.forEach(activity -> {
            ActivityDto activityDto1 = new ActivityDto();
            BeanUtils.copyProperties(activity,activityDto1);
            //自定义 ActionId
            if(!StringUtils.isEmpty(activityDto1.getActionId())) {
                result.add(activityDto1);
                return;
            }

            //万能表单获取 Actionid
            activityDto1.setName(LanguageUtil.processLocaleLanguageByMap(activityDto1.getLang(),locale,"name",
                    activityDto1.getName()));
            // abandon ne 1 also matches page designs that have no abandon field at all.
            Query query = new Query(Criteria.where("code").is(activityDto1.getCode()).and("abandon").ne(1));
            PageDesign pageDesign = mongoMultiVersionsRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
            if(null != pageDesign && null != pageDesign.getPageDsl() && null != pageDesign.getPageDsl().getDataSources()) {
                Map<String, TmQueryAction> dataSources = pageDesign.getPageDsl().getDataSources();
                // The data sources are serialized to JSON text, and whatever JsonUtil.getJsonValue
                // returns for the key "actionId" becomes the activity's actionId.
                Object actionId = JsonUtil.getJsonValue(JSON.toJSONString(dataSources),"actionId") ;
                if(null != actionId ) {
                    activityDto1.setActionId(actionId.toString());
                    result.add(activityDto1);
                }
            } else {
                // This fallback runs only when there is no page design or its DSL or data sources
                // are null; a page design whose data sources give no actionId does not fall back
                // here.
                ActivityConfig activityConfig = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").in(activityDto1.getCode())), ActivityConfig.class);
                if(Objects.nonNull(activityConfig) && Objects.nonNull(activityConfig.getDataSources())){
                    Map<String, Object> dataSources = activityConfig.getDataSources();
                    Object actionId = JsonUtil.getJsonValue(JSON.toJSONString(dataSources),"actionId") ;
                    if(null != actionId ) {
                        activityDto1.setActionId(actionId.toString());
                        result.add(activityDto1);
                    }
                }
            }
        });
        // Every activity gets new operation entries for open, update, add and delete, in that
        // order.
        for (ActivityDto activityDto : result) {
            //补充默认操作
            List<Object> operations = new ArrayList<>();
            addOperations("打开时","打開時", "open", operations) ;
            addOperations("修改时","修改時", "update", operations) ;
            addOperations("新增时","新增時", "add", operations) ;
            addOperations("删除时","刪除時", "delete", operations) ;
            activityDto.setOperations(operations);
        }

        return result ;
    }

    /**
     * Adds one operation map: value is op, label is the zh_CN text, and lang.label holds both
     * zh_CN and zh_TW texts.
     */
    private void addOperations(String labelCN, String labelTW, String op, List<Object> operations) {
        HashMap<Object,Object> operation = new HashMap<>();
        operation.put("value" , op);
        operation.put("label",labelCN);
        operation.put("lang",ImmutableMap.of("label",ImmutableMap.of("zh_CN",labelCN,"zh_TW",labelTW)));
        operations.add(operation);
    }

    @Override
    public Object getActionMetadata(String actionId) throws Exception {

        EspActionMetadataDTO metadataDTO = new EspActionMetadataDTO();
        GetActionLocaleResponseDTO result = pageDesignService.actionMetadataProcess(actionId, metadataDTO);

        if (Objects.nonNull(result)) {
            if (Objects.nonNull(result.getRequest()) && CollectionUtils.isNotEmpty(result.getRequest().getParameters())) {
                for(ApiDataFieldLocaleMetadataDTO dto : result.getRequest().getParameters()){
                    firstLevelDescriptionLang(dto);
                }
            }
            if (Objects.nonNull(result.getResponse()) && Objects.nonNull(result.getResponse().getData())) {
                firstLevelDescriptionLang(result.getResponse().getData());
            }
        }

        return result;
    }

    public GetActionLocaleResponseDTO getActionMetadata(String actionId,String locale) throws Exception {

        EspActionMetadataDTO metadataDTO = new EspActionMetadataDTO();
        GetActionLocaleResponseDTO result = pageDesignService.actionMetadataProcess(actionId, metadataDTO,locale);

        if (Objects.nonNull(result)) {
            if (Objects.nonNull(result.getRequest()) && CollectionUtils.isNotEmpty(result.getRequest().getParameters())) {
                for(ApiDataFieldLocaleMetadataDTO dto : result.getRequest().getParameters()){
                    firstLevelDescriptionLang(dto,locale);
                }
            }
            if (Objects.nonNull(result.getResponse()) && Objects.nonNull(result.getResponse().getData())) {
                firstLevelDescriptionLang(result.getResponse().getData());
            }
        }

        return result;
    }

    /**
     * Clears can_sort and remark, parses a non-empty description into descriptionLang, sets
     * description to null, then repeats this for every child field. A description that is not JSON
     * object text makes readValue throw, which aborts the whole metadata call.
     */
    private void firstLevelDescriptionLang(ApiDataFieldLocaleMetadataDTO apiDataFieldLocaleMetadataDTO) throws Exception {
        if (Objects.isNull(apiDataFieldLocaleMetadataDTO)) {
            return;
        }
        apiDataFieldLocaleMetadataDTO.setCan_sort(null);
        apiDataFieldLocaleMetadataDTO.setRemark(null);

        ObjectMapper mapper = new ObjectMapper();
        if (StringUtils.isNotEmpty(apiDataFieldLocaleMetadataDTO.getDescription())) {
            com.drarenor.athena.datamap.dto.MultiLanguageDTO multiLanguageDTO = mapper.readValue(apiDataFieldLocaleMetadataDTO.getDescription(), com.drarenor.athena.datamap.dto.MultiLanguageDTO.class);
            apiDataFieldLocaleMetadataDTO.setDescriptionLang(multiLanguageDTO);
            apiDataFieldLocaleMetadataDTO.setDescription(null);
        }

        if (CollectionUtils.isNotEmpty(apiDataFieldLocaleMetadataDTO.getField())) {
            for (ApiDataFieldLocaleMetadataDTO dto: apiDataFieldLocaleMetadataDTO.getField()) {
                firstLevelDescriptionLang(dto);
            }
        }

    }

    /**
     * Same as the variant without a locale, except that description is replaced by the text for
     * the locale. For example, '{"zh_CN":"a","en_US":"b"}' with locale en_US gives description
     * "b", and with a locale not in the JSON it gives null.
     */
    private void firstLevelDescriptionLang(ApiDataFieldLocaleMetadataDTO apiDataFieldLocaleMetadataDTO,String locale) throws Exception {
        if (Objects.isNull(apiDataFieldLocaleMetadataDTO)) {
            return;
        }
        apiDataFieldLocaleMetadataDTO.setCan_sort(null);
        apiDataFieldLocaleMetadataDTO.setRemark(null);

        ObjectMapper mapper = new ObjectMapper();
        if (StringUtils.isNotEmpty(apiDataFieldLocaleMetadataDTO.getDescription())) {
            Map<String,String> desMap = JSON.parseObject(apiDataFieldLocaleMetadataDTO.getDescription(), Map.class);
            com.drarenor.athena.datamap.dto.MultiLanguageDTO multiLanguageDTO = mapper.readValue(apiDataFieldLocaleMetadataDTO.getDescription(), com.drarenor.athena.datamap.dto.MultiLanguageDTO.class);
            apiDataFieldLocaleMetadataDTO.setDescriptionLang(multiLanguageDTO);
            apiDataFieldLocaleMetadataDTO.setDescription(desMap.get(locale));
        }

        if (CollectionUtils.isNotEmpty(apiDataFieldLocaleMetadataDTO.getField())) {
            for (ApiDataFieldLocaleMetadataDTO dto: apiDataFieldLocaleMetadataDTO.getField()) {
                firstLevelDescriptionLang(dto,locale);
            }
        }

    }

    /**
     * Returns a one-element list when pageField finds the page's primary data source. Otherwise it
     * returns one DTO per data source whose action has response metadata, each named after its
     * data source key.
     */
    private List<ApiDataFieldMetadataDTO> pageFields(PageView pageView, String locale) {
        ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = pageField(pageView, locale);
        if(Objects.nonNull(apiDataFieldMetadataDTO)){
            return Arrays.asList(apiDataFieldMetadataDTO);
        }
        List<ApiDataFieldMetadataDTO> fields = new ArrayList<>() ;
        if(Objects.nonNull(pageView) && MapUtils.isNotEmpty(pageView.getDataSources())) {
            pageView.getDataSources().forEach((k,v) -> {
                // A failure on one data source, such as a value that is not a map, is logged and
                // that entry is skipped.
                try {
                    Map map = (Map) v;
                    String actionId = (String) map.get("actionId");
                    ApiDataFieldMetadataDTO dto = actionResponseDto(actionId,locale);
                    if(Objects.nonNull(dto)){
                        dto.setData_name(k);
                        fields.add(dto);
                    }
                }catch(Exception e) {
                	log.error(e.getMessage(),e);
                }
            });
        }
        return fields;
    }

    /**
     * Returns the response metadata of the page's primary data source, renamed to that data
     * source. Returns null when the page has no data sources or the data source, its actionId or
     * its metadata is missing.
     */
    public ApiDataFieldMetadataDTO pageField(PageView pageView, String locale) {
        if(Objects.isNull(pageView) || MapUtils.isEmpty(pageView.getDataSources())) return null ;
        // The primary data source is the first name listed by the first task-detail data state's
        // filter.
        String newPath = "$.pages['task-detail'].dataStates[0].dataFilter.dataSourceNames[0]";
        Object dataSourceName = JSONPath.eval(pageView, newPath);

        if (Objects.isNull(dataSourceName)) {
            // Fallback: the first entry in dataFilters whose applyTo text contains "task-detail"
            // and that has dataSourceNames gives its first name. For example,
            // [{applyTo:"task-list"}, {applyTo:"task-detail", dataSourceNames:["ds2"]}] gives
            // "ds2".
            List<Map<String, Object>> list = pageView.getDataFilters();
            // 取作用于 task-detail 的第一个数据过滤的数据源名称
            if(CollectionUtils.isNotEmpty(list)) {
                for(Map<String, Object> map : list) {
                    if(Objects.nonNull(map.get("applyTo")) && map.get("applyTo").toString().contains("task-detail") && Objects.nonNull(map.get("dataSourceNames"))) {
                        ArrayList dataSourceNames = (ArrayList) map.get("dataSourceNames");
                        dataSourceName = dataSourceNames.get(0);
                        break;
                    }
                }
            }
        }

        if(Objects.isNull(dataSourceName)) return null ;
        Map datasource = (Map) pageView.getDataSources().get(dataSourceName);
        if(MapUtils.isEmpty(datasource)) return null ;
        String actionId = (String)datasource.get("actionId");
        ApiDataFieldMetadataDTO dto = actionResponseDto(actionId,locale);
        if(Objects.nonNull(dto)){
            dto.setData_name((String) dataSourceName);
            return dto ;
        }

        return null ;
    }


    /**
     * Takes the first metadata entry the action service returns for the id. The returned DTO is
     * that entry's own response_object, modified in place: its name is set to the action name and
     * the names of nested fields are localized.
     */
    public ApiDataFieldMetadataDTO actionResponseDto(String actionId,String locale) {
        if(StringUtils.isEmpty(actionId)) return null ;

        List<ActionMetaData> actionMetaDataList = getActionMetaDataList(Collections.singletonList(actionId));
        if(CollectionUtils.isEmpty(actionMetaDataList)) return null ;
        ActionMetaData action = actionMetaDataList.get(0);
        if(Objects.isNull(action.getResponse_object())) return null ;
        ApiDataFieldMetadataDTO dto = action.getResponse_object();
        dto.setName(action.getActionName());
        apiFieldNameLocaleProcess(dto,locale);
        return dto ;
    }

    /**
     * Reads the action metadata directly from Mongo, not through actionService, and returns the
     * first match or null.
     */
    public ActionMetaData actionMetaDataDto(String actionId) {
        if(StringUtils.isEmpty(actionId)) return null ;

        List<ActionMetaData> actionMetaDataList = mongoMultiVersionsRepositoryDecorator.find(new Query(
                        Criteria.where("actionId").is(actionId)),
                ActionMetaData.class);

        if(CollectionUtils.isEmpty(actionMetaDataList)) return null ;
        ActionMetaData action = actionMetaDataList.get(0);
        return action ;
    }

    /**
     * Fills only names that are null, using the description for the locale, and then walks all
     * nested fields. An empty locale falls back to zh_CN.
     */
    private void apiFieldNameLocaleProcess(ApiDataFieldMetadataDTO dto,String locale) {
        if(StringUtils.isEmpty(locale)) {
            locale = "zh_CN";
        }

        if(null == dto.getName() && null != dto.getDescription() ) {
            // The zh_CN text is set first and then replaced for zh_TW or en_US even when that
            // translation is null. For example, en_US with only zh_CN present gives a null name,
            // while a locale such as ja_JP keeps the zh_CN text.
            dto.setName(dto.getDescription().getZh_CN() == null ? null  : (String) dto.getDescription().getZh_CN());
            if ("zh_TW".equalsIgnoreCase(locale)) {
                dto.setName(dto.getDescription().getZh_TW() == null ? null  : (String) dto.getDescription().getZh_TW());
            } else if ("en_US".equalsIgnoreCase(locale)) {
                dto.setName(dto.getDescription().getEn_US() == null ? null  : (String) dto.getDescription().getEn_US());
            }
        }

        if(CollectionUtils.isNotEmpty(dto.getField())) {
            for(ApiDataFieldMetadataDTO d :dto.getField()){
                apiFieldNameLocaleProcess(d,locale);
            }
        }

    }
    /**
     * Builds one project view: the project's non-null fields, then the fields of its PageView,
     * then aliases, localized names, target info and a map of activities keyed by code. The later
     * steps change the project's lang maps.
     */
    private Map<String, Object> projectToView2(Project project,String locale) throws DWException {

        // Copies every non-null, non-static, non-final field of the project, including inherited
        // fields, into the map by reflection.
        Map<String, Object> viewMap = mergeObjectToMap(new HashMap<>(), project);
        viewMap.put("taskId",project.getCode());
        viewMap.put("chargePerson",project.getPersonInCharge());
        viewMap.put("presetVariables",project.getPresetVariables());
        if("BUSINESS".equalsIgnoreCase(project.getType())) {
            viewMap.put("completedReport",true);
        }
        if (StringUtils.isNotEmpty(project.getPageCode())) {
            PageView pageView = mongoMultiVersionsRepositoryDecorator.findOne(findByCode(project.getPageCode()), PageView.class);
            if(Objects.nonNull(pageView)){
                // The page name is set to null first because mergeObjectToMap skips null values,
                // so the project's name survives while the page's other fields overwrite
                // same-named project entries.
                pageView.setName(null);
                mergeObjectToMap(viewMap, pageView);
            }
        }

        if(Boolean.TRUE.equals(project.getManualAble())) {
            // Manually startable projects list their pages with pageType 1 under presetActivities.
            Query query = new Query(Criteria.where("project").is(project.getCode()).and("pageType").is(1));
            List<PageView> pageViewList = mongoMultiVersionsRepositoryDecorator.find(query,PageView.class);
            viewMap.put("presetActivities", pageViewList); // 指定启动活动设置Page
        }
        if (MapUtils.isNotEmpty(project.getLang())) {
            if(StringUtils.isNotEmpty(locale) && Objects.nonNull(project.getLang().get("name")) ) {
                // The view name becomes the text for the locale from lang.name, and it is null
                // when that locale is absent; the whole lang.name value is also exposed as
                // taskName.
                Map<String,String> map = project.getLang().get("name").toMap(project.getLang().get("name")) ;
                viewMap.put("name",map.get(locale));
            }
            viewMap.put("taskName", project.getLang().get("name"));
            viewMap.put("sourceName", project.getLang().get("sourceName"));
            viewMap.put("dueDateName", project.getLang().get("dueDateName"));
            // These keys are removed from the project's own lang map after being copied out as
            // separate view entries.
            project.getLang().remove("name");
            project.getLang().remove("sourceName");
            project.getLang().remove("dueDateName");
        }

        if(Objects.nonNull(project.getTarget())) {
        	viewMap.put("taskTargetId", project.getTarget().getCode());
        	viewMap.put("taskTargetName", project.getTarget().getName());
        	if (MapUtils.isNotEmpty(project.getTarget().getLang())) {
        	    // A non-empty target lang replaces taskTargetName with the target's lang.name
        	    // value, and that key is then removed from the target's lang.
        	    viewMap.put("taskTargetName", project.getTarget().getLang().get("name"));
                project.getTarget().getLang().remove("name");
            }
        }

        Set<String> taskCodes = new HashSet<>();

        // Task codes are collected from all phases and from the main-line tasks; the set removes
        // duplicates before the single "task" collection query.
        if (CollectionUtils.isNotEmpty(project.getPhases())) {
            project.getPhases().forEach(phase -> {
                if(Objects.nonNull(phase) && CollectionUtils.isNotEmpty(phase.getTaskCodes()))
                taskCodes.addAll(phase.getTaskCodes());
            });
        }
        if (CollectionUtils.isNotEmpty(project.getMainLineTasks())) {
            taskCodes.addAll(project.getMainLineTasks());
        }

        // Activities are keyed by task code and filled in three passes; a later pass replaces an
        // earlier entry with the same code, so process-derived tasks win over parent tasks with
        // children, which win over phase or main-line tasks.
        Map<String, TaskWithChildrenVo> activities = new HashMap<String, TaskWithChildrenVo>();
        if (CollectionUtils.isNotEmpty(taskCodes)) {
            List<com.drarenor.athena.mongodb.domain.task.Task> tasks = mongoMultiVersionsRepositoryDecorator.find("task"
                    , new Query(Criteria.where("code").in(taskCodes)), com.drarenor.athena.mongodb.domain.task.Task.class);
            for (com.drarenor.athena.mongodb.domain.task.Task task : tasks) {
                TaskWithChildrenVo taskWithChildrenVo = new TaskWithChildrenVo() ;
                BeanUtils.copyProperties(task,taskWithChildrenVo);
                activities.put(task.getCode(), taskWithChildrenVo);
                taskWithChildrenVo.setName(LanguageUtil.processLocaleLanguage(taskWithChildrenVo.getLang(),locale,"name",taskWithChildrenVo.getName()));
            }
        }
        List<TaskWithChildrenVo> taskWithChildrenVoList = getTaskWithChildrenVoList(project);
        if (CollectionUtils.isNotEmpty(taskWithChildrenVoList)) {
            taskWithChildrenVoList.forEach(taskWithChildrenVo -> {
                activities.put(taskWithChildrenVo.getCode(), taskWithChildrenVo);
                taskWithChildrenVo.setName(LanguageUtil.processLocaleLanguage(taskWithChildrenVo.getLang(),locale,"name",taskWithChildrenVo.getName()));
            });
        }
        if (project.getProcessId() != null) {
            com.drarenor.athena.mongodb.domain.process.Process processEntity = mongoMultiVersionsRepositoryDecorator.findOne(
                    QueryUtils.findByProcessId(project.getProcessId()), com.drarenor.athena.mongodb.domain.process.Process.class
            );
            if(processEntity!=null){
                // Tasks derived from the process are converted through JSON into
                // TaskWithChildrenVo and, unlike the two earlier passes, their names are not
                // localized.
                List<JSONObject> taskOfPhase = processConvertElementUtil.getTaskOfPhase(processEntity);
                List<TaskWithChildrenVo> newTasks = taskOfPhase.stream()
                        .map(json -> JSONObject.parseObject(JSONObject.toJSONString(json), TaskWithChildrenVo.class))
                        .collect(Collectors.toList());
                newTasks.forEach(taskWithChildrenVo -> {
                    activities.put(taskWithChildrenVo.getCode(), taskWithChildrenVo);
                });
            }
        }
        viewMap.put("activities", activities.values());

        return viewMap;
    }
    /**
     * Builds parent tasks with their child lists for the project's state chain. For example, if
     * the chain holds B and C, both with comeFromTaskCode A, the result is A with children [B, C].
     * Returns an empty list when init or end is missing or when no task names a parent.
     */
    private List<TaskWithChildrenVo> getTaskWithChildrenVoList(Project project) {
        if (project.getInit() == null || project.getEnd() == null) return Collections.emptyList();
        OrderChainParam orderChainParam = new OrderChainParam().setApplication(project.getApplication())
                .setGroupCode(project.getGroupCode()).setStartStateCode(project.getInit().getCode()).setEndStateCode(project.getEnd().getCode());
        List<com.drarenor.athena.mongodb.domain.task.Task> tasks = taskService.getTaskList(orderChainParam);
        Map<String, List<com.drarenor.athena.mongodb.domain.task.Task>> taskCodeToChildren = new HashMap<>();
        tasks.stream().filter(each -> each.getComeFromTaskCode() != null).collect(Collectors.toList()).forEach(each -> {
            taskCodeToChildren.computeIfAbsent(each.getComeFromTaskCode(), k -> new ArrayList<>()).add(each);
        });

        // This reads "taskCodeToChildren is empty": without any child task there is no parent to
        // load.
        if (!MapUtils.isNotEmpty(taskCodeToChildren)) return Collections.emptyList();

        List<com.drarenor.athena.mongodb.domain.task.Task> fatherTasks = mongoMultiVersionsRepositoryDecorator.find(
                new Query(Criteria.where("code").in(taskCodeToChildren.keySet())), com.drarenor.athena.mongodb.domain.task.Task.class);
        if (fatherTasks == null || fatherTasks.isEmpty()) return Collections.emptyList();

        List<TaskWithChildrenVo> result = new ArrayList<>();
        for (com.drarenor.athena.mongodb.domain.task.Task each : fatherTasks) {
            TaskWithChildrenVo taskWithChildrenVo = new TaskWithChildrenVo();
            BeanUtils.copyProperties(each, taskWithChildrenVo);
            taskWithChildrenVo.setChildren(taskCodeToChildren.get(each.getCode()));
            result.add(taskWithChildrenVo);
        }
        return result;
    }
    /**
     * Merges the arguments into init from left to right, so later values overwrite earlier ones.
     * Maps are copied whole, including null values; other objects contribute only non-null fields,
     * using the names from getFields. Null arguments are skipped.
     */
    public static Map<String, Object> mergeObjectToMap(Map<String, Object> init, Object... rest) {
        for (Object obj : rest) {
            if (obj != null) {
                if (obj instanceof Map) {
                    init.putAll((Map)obj);
                } else {
                    List<Field> fieldList = getFields(obj.getClass());
                    Iterator it = fieldList.iterator();

                    while(it.hasNext()) {
                        Field f = (Field)it.next();

                        try {
                            f.setAccessible(true);
                            Object value = f.get(obj);
                            if (null != value) {
                                init.put(f.getName(), value);
                            }
                        } catch (Exception e) {
                            // A field that cannot be read is logged and skipped, and the remaining
                            // fields are still copied.
                            log.error(e.toString());
                        }
                    }
                }
            }
        }

        return init;
    }

    /**
     * Walks from the class up to Object, collecting instance fields that are neither static nor
     * final. Because subclass fields are collected first, a subclass field hides a superclass
     * field with the same name.
     */
    public static List<Field> getFields(Class<?> clazz) {
        Class c = clazz;
        List<Field> fields = new ArrayList();

        do {
            Field[] declaredFields = c.getDeclaredFields();
            int length = declaredFields.length;

            for(int i = 0; i < length; ++i) {
                Field f = declaredFields[i];
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !isContain(fields, f)) {
                    fields.add(f);
                }
            }

            c = c.getSuperclass();
        } while(c != null);

        return fields;
    }

    /**
     * Linear scan comparing fields by name only, so a superclass field counts as already present
     * when any collected field has the same name.
     */
    public static boolean isContain(List<Field> fieldList, Field field) {
        Iterator iterator = fieldList.iterator();

        Field temp;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            temp = (Field)iterator.next();
        } while(!temp.getName().equals(field.getName()));

        return true;
    }

    @Override
    public List<ApplicationParam> getAppParamByAppCode(ApplicationParam appParam, String locale) {
        Map<String,String> componentMap = new HashMap<>() ;

        // When nothing matches, this returns an immutable empty list; the filters below return
        // early on an empty list, so it is never modified.
        List<ApplicationParam> applicationParams = queryParamNameLang(appParam.getAppCode(), appParam.getParamCatg(), appParam.getSceneCatg(), locale);
        filterDataTypeProcess(applicationParams);
        filterTypeProcess(appParam,applicationParams);
        mechanismValueFieldProcess(applicationParams);
        // For the APPLICATION scene with BASE or TABLE category, the result is either all fromApi
        // params or, if there are none, only params with a null type; params of any other type are
        // dropped in both cases.
        if("APPLICATION".equals(appParam.getSceneCatg()) && ("BASE".equals(appParam.getParamCatg()) || "TABLE".equals(appParam.getParamCatg()))) {
            List<ApplicationParam> fromApiParams = applicationParams.stream().filter(s -> "fromApi".equals(s.getType())).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(fromApiParams)) {
                return fromApiParams ;
            }
            List<ApplicationParam> otherParams = applicationParams.stream().filter(s -> s.getType() == null).collect(Collectors.toList());
            return otherParams ;
        }
        return applicationParams;
    }

    @Override
    public List<GetActionLocaleResponseDTO> getControlAbilityOutcomesApi(String appCode, String locale) {
        List<GetActionLocaleResponseDTO> result = new ArrayList<>();
        Query query = Query.query(Criteria.where("code").is(appCode));
        PhPMechanismApiCommonConfig phPMechanismApiCommonConfig = mongoMultiVersionsRepositoryDecorator.findOne(query, PhPMechanismApiCommonConfig.class);
        if (!Objects.isNull(phPMechanismApiCommonConfig) && !org.springframework.util.CollectionUtils.isEmpty(phPMechanismApiCommonConfig.getActionIds())) {
            phPMechanismApiCommonConfig.getActionIds().forEach(res -> {
                GetActionLocaleResponseDTO apiDataFieldMetadataDTO = null;
                try {
                    String actionId = null;
                    // With the prefix enabled, the id is joined to the prefix by a dot; for
                    // example, prefix "p" and id "x" give "p.x".
                    if (phPMechanismApiCommonConfig.isEnablePrefix()) {
                        actionId = phPMechanismApiCommonConfig.action_id_prefix + "." + res;
                    } else {
                        actionId = res;
                    }
                    apiDataFieldMetadataDTO = getActionMetadata(actionId, locale);
                    // A null metadata result is still added, while an exception is logged and only
                    // that id is skipped.
                    result.add(apiDataFieldMetadataDTO);
                } catch (Exception e) {
                    log.error("获取action getMetadata error:" + res, e);
                }
            });
        }
        return result;
    }

    @Override
    public List<VariableDefinition> getMechanismVariableFromExtendConfig(String appCode, String locale) {
        List<VariableDefinition> result = new ArrayList<>();
        result.addAll(getVariableByCondition(appCode,".*mongo/knowledgegraphSystem/variableDefinition.*",locale,this::parseExtendFieldForVariable));
        result.addAll(getVariableByCondition(appCode,".*mongo/knowledgegraphSystem/application.*",locale,this::parseExtendFieldForParamApi));

        return result;
    }

    /**
     * Loads the extend fields matching the pattern and concatenates whatever the parser yields for
     * each field, keeping their order.
     */
    private List<VariableDefinition> getVariableByCondition(String appCode, String condition, String locale,
                                                            BiFunction<ExtendField, String, List<VariableDefinition>> biFunction) {
        List<ExtendField> extendFields = getExtendFieldsByCondition(appCode, condition);
        List<VariableDefinition> result = new ArrayList<>();
        for (ExtendField each : extendFields) {
            result.addAll(biFunction.apply(each, locale));
        }
        return result;
    }

    /**
     * Finds the application's extend configs whose name or compiledDocmentPath matches the regex,
     * then their fields that are not abandoned (abandon != 1, which also matches a missing field).
     * No matching config gives an immutable empty list.
     */
    private List<ExtendField> getExtendFieldsByCondition(String appCode, String condition) {
        Query query = QueryUtils.findByApplication(appCode);
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where("name").regex(condition), Criteria.where("compiledDocmentPath").regex(condition));
        query.addCriteria(criteria);
        List<ExtendConfig> extendConfigs = mongoMultiVersionsRepositoryDecorator.find(query, ExtendConfig.class);
        if (CollectionUtils.isEmpty(extendConfigs))
            return Collections.emptyList();

        List<String> extendConfigCodes = extendConfigs.stream().map(ExtendConfig::getCode).collect(Collectors.toList());
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("configCode").in(extendConfigCodes).and("abandon").ne(1)), ExtendField.class);
    }

    /**
     * Only fields whose valueType maps to DataTypeEnum.MAP are parsed. A JSON array value yields
     * one VariableDefinition per element; any other value yields a single one.
     */
    private List<VariableDefinition> parseExtendFieldForVariable(ExtendField extendField, String locale) {
        List<VariableDefinition> result = new ArrayList<>();
        if (DataTypeEnum.getName(extendField.getValueType()) == DataTypeEnum.MAP) {
            Object o = JSON.parse(JSON.toJSONString(extendField.getValue()));
            if (o instanceof com.alibaba.fastjson.JSONArray) {
                com.alibaba.fastjson.JSONArray jsonArray = (com.alibaba.fastjson.JSONArray) o;
                for (Object obj : jsonArray) {
                    VariableDefinition variableDefinition = JSON.parseObject(JSON.toJSONString(obj), VariableDefinition.class);
                    result.add(variableDefinition);
                }
            } else {
                VariableDefinition variableDefinition = JSON.parseObject(JSON.toJSONString(extendField.getValue()), VariableDefinition.class);
                result.add(variableDefinition);
            }
        }
        return result;
    }

    private List<VariableDefinition> parseExtendFieldForParamApi(ExtendField extendField, String locale) {
        // Only fields at jsonPath "paramApi" are used; array and single values are handled as in
        // parseExtendFieldForVariable, but are parsed as ParamApi.
        if (!"paramApi".equals(extendField.getJsonPath())) {
            return Collections.emptyList();
        }
        List<VariableDefinition> result = new ArrayList<>();
        if (DataTypeEnum.getName(extendField.getValueType()) == DataTypeEnum.MAP) {
            Object o = JSON.parse(JSON.toJSONString(extendField.getValue()));
            if (o instanceof com.alibaba.fastjson.JSONArray) {
                com.alibaba.fastjson.JSONArray jsonArray = (com.alibaba.fastjson.JSONArray) o;
                for (Object obj : jsonArray) {
                    ParamApi paramApi = JSON.parseObject(JSON.toJSONString(obj), ParamApi.class);
                    doAddFromParamApi(locale, paramApi, result);
                }
            } else {
                ParamApi paramApi = JSON.parseObject(JSON.toJSONString(extendField.getValue()), ParamApi.class);
                doAddFromParamApi(locale, paramApi, result);
            }
        }
        return result;
    }

    /**
     * Each parameter description becomes a variable with the same code, default value, display
     * type, data type and lang. The name is lang.name[locale] when present, otherwise the plain
     * name; for example, locale zh_TW with lang.name {"zh_CN":"a"} keeps the plain name.
     */
    private static void doAddFromParamApi(String locale, ParamApi paramApi, List<VariableDefinition> result) {
        paramApi.getParamDescription().forEach(field -> {
            VariableDefinition variableDefinition = new VariableDefinition();
            variableDefinition.setCode(field.getKey());
            variableDefinition.setDefaultValue(field.getDefaultValue());
            variableDefinition.setDisplayType(field.getDisplayType());
            variableDefinition.setDataType(field.getDataType());
            if (locale != null && field.getLang() != null && field.getLang().containsKey("name")
                    && field.getLang().get("name") != null && ((Map) field.getLang().get("name")).containsKey(locale)) {
                variableDefinition.setName((String) ((Map) field.getLang().get("name")).get(locale));
            } else {
                variableDefinition.setName(field.getName());
            }
            variableDefinition.setLang(field.getLang());
            result.add(variableDefinition);
        });
    }

    @Override
    public List<ApplicationParam> getAllParamWithExtendConfig(ApplicationParam appParamVariable, String locale) {
        List<ApplicationParam> applicationParams = getAppParamByAppCode(appParamVariable, locale);
        List<VariableDefinition> variableDefinitions = getMechanismVariableFromExtendConfig(appParamVariable.getAppCode(), locale);

        Set<String> applicationParamCodes = applicationParams.stream().map(ApplicationParam::getParamCode).collect(Collectors.toSet());
        List<ApplicationParam> result = new LinkedList<>(applicationParams);
        for (VariableDefinition each : variableDefinitions) {
            // Set.add returns false for a code already seen, so the first occurrence wins, whether
            // it came from an application param or from an earlier extend variable.
            if (!applicationParamCodes.add(each.getCode()))
                continue;
            ApplicationParam applicationParam = new ApplicationParam();
            applicationParam.setParamName(each.getName());
            applicationParam.setParamCode(each.getCode());
            result.add(applicationParam);
        }
        return result;
    }

    @Override
    public List<BaseDataEntryVo> getBaseDataEntryBondToComponent(String application, String mechanismCode) {
        Mechanism mechanism = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code")
                .is(mechanismCode).and("application").is(application)), Mechanism.class);
        Preconditions.checkNotNull(mechanism);
        Query queryAll = new Query();
        queryAll.addCriteria(Criteria.where("application").is(application).and("type").is(ComponentStructuredListType.BaseFunction).and("paradigm").is(mechanism.getParadigm()));
        List<ComponentStructuredListApp> paradigmComponentVos = mongoMultiVersionsRepositoryDecorator.find(queryAll, ComponentStructuredListApp.class);
        Map<String, StructuredComponent> baseDataEntryMap = new HashMap<>();
        for (ComponentStructuredListApp each: paradigmComponentVos ) {
            if (each.getComponents() != null) {
                for (StructuredComponent component: each.getComponents()) {
                    if(ComponentTypeEnum.BaseDataEntry.name().equals(component.getType())) {
                        baseDataEntryMap.put(component.getCode(), component);
                    }
                }
            }
        }
        // Components from extend config are applied second, so one with the same code replaces the
        // stored component in the map.
        List<ExtendField> extendFields = getExtendFieldsByCondition(application, ".*mongo/knowledgegraphSystem/componentStructuredList.*");
        List<ComponentStructuredListApp> extendComponent = parseByClass(extendFields, ComponentStructuredListApp.class);
        if (!extendComponent.isEmpty()) {
             List<ComponentStructuredListApp> baseComponents = extendComponent.stream().filter(each -> ComponentStructuredListType.BaseFunction.equals(each.getType())
                     && mechanism.getParadigm().equals(each.getParadigm())).collect(Collectors.toList());
            for (ComponentStructuredListApp each: baseComponents ) {
                if (each.getComponents() != null) {
                    for (StructuredComponent component: each.getComponents()) {
                        if (ComponentTypeEnum.BaseDataEntry.name().equals(component.getType())) {
                            baseDataEntryMap.put(component.getCode(), component);
                        }
                    }
                }
            }
        }
        if (baseDataEntryMap.isEmpty()) {
            return Collections.emptyList();
        }

        Query query = new Query();
        // Only activities in the application's namespace with pattern DATA_ENTRY and a code among
        // the collected components are returned; components without such an activity do not
        // appear.
        query.addCriteria(Criteria.where("nameSpace").is(application).and("pattern").is("DATA_ENTRY"));
        query.addCriteria(Criteria.where("code").in(baseDataEntryMap.keySet()));
        List<Neo4jActivity> neo4jActivities = mongoMultiVersionsRepositoryDecorator.find(query, Neo4jActivity.class);
        List<BaseDataEntryVo> baseDataEntryVos = new ArrayList<>();
        for (Neo4jActivity neo4jActivity: neo4jActivities) {
            BaseDataEntryVo baseDataEntryVo = new BaseDataEntryVo();
            baseDataEntryVo.setCode(neo4jActivity.getCode());
            baseDataEntryVo.setName(neo4jActivity.getName());
            baseDataEntryVo.setLang(neo4jActivity.getLang());
            baseDataEntryVo.setApplication(neo4jActivity.getNameSpace());
            baseDataEntryVo.setCategory(neo4jActivity.getCategory());
            baseDataEntryVo.setType("BaseDataEntry");
            baseDataEntryVos.add(baseDataEntryVo);
        }
        return baseDataEntryVos;
    }

    @NotNull
    private static <T> List<T> parseByClass(List<ExtendField> extendFields, Class<T> tClass) {
        List<T> result = new ArrayList<>();
        for (ExtendField extendField : extendFields) {
            if (DataTypeEnum.getName(extendField.getValueType()) == DataTypeEnum.MAP) {
                Object o = JSON.parse(JSON.toJSONString(extendField.getValue()));
                if (o instanceof com.alibaba.fastjson.JSONArray) {
                    com.alibaba.fastjson.JSONArray jsonArray = (com.alibaba.fastjson.JSONArray) o;
                    for (Object obj : jsonArray) {
                        T parseObject = JSON.parseObject(JSON.toJSONString(obj), tClass);
                        result.add(parseObject);
                    }
                } else {
                    T componentStructuredListApp = JSON.parseObject(JSON.toJSONString(extendField.getValue()), tClass);
                    result.add(componentStructuredListApp);
                }
            }
        }
        return result;
    }

    /**
     * 根据参数编码获取所有的变量名称
     * @param appCode
     * @param paramCatg
     * @param sceneCatg
     * @param locale
     * @return java.util.List<com.drarenor.athena.mongodb.domain.application.ApplicationParam>
     */
    private List<ApplicationParam> queryParamNameLang(String appCode, String paramCatg, String sceneCatg, String locale){
        // The paramCatg condition is added only when it is non-empty, so an empty category matches
        // every category in the scene.
        Criteria criteria = Criteria.where("appCode").is(appCode)
                .and("sceneCatg").is(sceneCatg);
        if(StringUtils.isNotEmpty(paramCatg)){
            criteria.and("paramCatg").is(paramCatg);
        }
        List<ApplicationParam> applicationParams = mongoMultiVersionsRepositoryDecorator.find(new Query(criteria),ApplicationParam.class);
        if(CollectionUtils.isEmpty(applicationParams)) return Collections.EMPTY_LIST;

        List<ApplicationParam> applicationParamDtos = new ArrayList<>();
        for(ApplicationParam ap : applicationParams){
            ApplicationParam apd = new ApplicationParam();
            // Works on a shallow copy, so setting the copy's value or name does not change the
            // queried document object.
            BeanUtils.copyProperties(ap, apd);
            List<ApplicationParamConfigDto> value = apd.getValue();
            for(ApplicationParamConfigDto apcd : value){
                if("name".equals(apcd.getCode())){
                    // Only the first "name" entry with lang.value is used. The name for the locale is preferred,
                    // with the raw value as fallback. Parameters without a usable "name" entry keep their
                    // stored paramName.
                    if (null == apcd.getLang() || apcd.getLang().get("value") == null) continue;
                    String localeName = StringUtils.isEmpty(apcd.getLang().get("value").get(locale)) ? (String)apcd.getValue() : apcd.getLang().get("value").get(locale);
                    apd.setParamName(localeName);
                    break;
                }
            }
            // The value list is cleared on every returned parameter once the name has been taken
            // from it.
            apd.setValue(null);
            applicationParamDtos.add(apd);
        }
        return applicationParamDtos;
    }

    /**
     * 1、筛选出属->理论->变量
     * 2、筛选出->组件类型数据
     * @param appParam
     * @param applicationParams
     * @return void
     */
    private void filterTypeProcess(ApplicationParam appParam,List<ApplicationParam> applicationParams) {
        // Does nothing unless mechanismCode, theoryCode and filterType are all given and there are
        // params to filter.
        if(StringUtils.isEmpty(appParam.getMechanismCode()) || StringUtils.isEmpty(appParam.getTheoryCode()) ||
                CollectionUtils.isEmpty(appParam.getFilterType()) || CollectionUtils.isEmpty(applicationParams)) return ;

        List<String> variableCode = new ArrayList<>();
        // Uses the first structure found for the mechanism code, with no application condition.
        ComponentStructuredList structure = mongoMultiVersionsRepositoryDecorator
                .findOne(new Query(Criteria.where("mechanismCode").is(appParam.getMechanismCode())), ComponentStructuredList.class);

        if(Objects.isNull(structure)) return ;

        // Walks exactly three levels, principle (code equal to theoryCode), principle detail and
        // variable, collecting variable codes; components nested deeper are not visited.
        for(StructuredComponentBO principleComponent : structure.getComponents()) {
            if(ComponentTypeEnum.MechanismPrinciple.equals(principleComponent.getType())
                    && appParam.getTheoryCode().equals(principleComponent.getCode())
                    && !CollectionUtils.isEmpty(principleComponent.getSubComponents())) {
                for(StructuredComponentBO detail : principleComponent.getSubComponents()) {
                    if(ComponentTypeEnum.MechanismPrincipleDetail.equals(detail.getType()) && !CollectionUtils.isEmpty(detail.getSubComponents())) {
                        for(StructuredComponentBO variable : detail.getSubComponents()) {
                            if(ComponentTypeEnum.MechanismVariable.equals(variable.getType())) {
                                variableCode.add(variable.getCode());
                            }
                        }
                    }
                }
            }
        }

        // When the theory yields no variable codes the list is left unfiltered, not emptied.
        if(CollectionUtils.isEmpty(variableCode)) return ;

        List<ApplicationParam> result = new ArrayList<>();
        // A param is kept only if its code is among the theory's variables and its
        // VariableDefinition's dataType is in filterType; each param costs one query.
        for(ApplicationParam param : applicationParams) {
            VariableDefinition variableDefinition = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(param.getParamCode()))
            ,VariableDefinition.class);
            if(Objects.nonNull(variableDefinition) && variableCode.contains(param.getParamCode()) && appParam.getFilterType().contains(variableDefinition.getDataType())) {
                result.add(param);
            }
        }
        // The caller's list is replaced in place, because callers keep using the same reference.
        applicationParams.clear();
        applicationParams.addAll(result);
    }

    /**
     * 过滤参数：保留 fromApi 类型或存在变量定义的参数
     * @param applicationParams
     * @return void
     */
    private void filterDataTypeProcess(List<ApplicationParam> applicationParams) {
        // Keeps fromApi params without a lookup; any other param survives only if a
        // VariableDefinition with its code exists. The list is modified in place.
        if(CollectionUtils.isEmpty(applicationParams)) return;

        List<ApplicationParam> result = new ArrayList<>();
        for(ApplicationParam param : applicationParams) {
            if ("fromApi".equals(param.getType())) {
                result.add(param);
                continue;
            }
            VariableDefinition variableDefinition = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria .where("code").is(param.getParamCode())),
                    VariableDefinition.class );
            if (Objects.nonNull(variableDefinition)) {
                result.add(param);
            }
        }
        applicationParams.clear();
        applicationParams.addAll(result);

    }

    /**
     * 回显默认值
     * @param applicationParams
     * @return void
     */
    private void mechanismValueFieldProcess(List<ApplicationParam> applicationParams) {
        // Copies each param's VariableDefinition default into defaultValue, including a null
        // default; params without a definition keep their value.
        if(org.springframework.util.CollectionUtils.isEmpty(applicationParams)) return ;
        applicationParams.forEach(param -> {
            VariableDefinition variableDefinition = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code")
                    .is(param.getParamCode())), VariableDefinition.class);
            if(Objects.nonNull(variableDefinition)) {
                param.setDefaultValue(variableDefinition.getDefaultValue());
            }
        });
    }

    /**
     * 根据理论获取变量
     * @param req
     * @return java.util.List<com.drarenor.athena.mongodb.domain.application.VariableDefinition>
     */
    @Override
    public List<VariableDefinition> postMechanismVariableByPrinciple(MechanismReq req, String locale) throws Exception {
        ArrayList<String> keyList = new ArrayList<>();
        Query query = new Query();
        query.addCriteria(Criteria.where("mechanismCode").is(req.getCode()).and("application").is(req.getAppCode()));
        List<ComponentStructuredList> componentStructuredListBOS = mongoMultiVersionsRepositoryDecorator.find(query, ComponentStructuredList.class);
        List<ComponentTypeEnum> mechanismArrayList = new ArrayList<>();
        mechanismArrayList.add(ComponentTypeEnum.MechanismVariable);
        mechanismArrayList.add(ComponentTypeEnum.MechanismParam);
        // Collects MechanismVariable and MechanismParam components at any depth under the
        // principle whose code equals the theory code.
        List<ComponentBO> componentBOS = filterComponentByType(componentStructuredListBOS, mechanismArrayList, req.getTheoryCode());
        // 筛选理论下变量
        keyList.addAll(componentBOS.stream().map(ComponentBaseInfoBO::getCode).collect(Collectors.toList()));
        Query query1 = new Query();
        query1.addCriteria(Criteria.where("mechanismCode").is(req.getCode()).and("mechanismTheoryCode").is(req
                .getTheoryCode()));
        List<MechanismCapacity> mechanismCapacities = mongoMultiVersionsRepositoryDecorator.find(query1, MechanismCapacity.class);
        // Variable codes linked from any capacity of this mechanism and theory are appended;
        // keyList is not deduplicated.
        filterMechanismVariable(keyList, mechanismCapacities);

        Query query2 = new Query();
        // dataType and displayType are added as filters only when given.
        if(CollectionUtils.isNotEmpty(req.getFilterType())) {
            query2.addCriteria(Criteria.where("code").in(keyList).and("dataType")
                    .in(req.getFilterType()).and("application").is(req.getAppCode()));
        }else{
            query2.addCriteria(Criteria.where("code").in(keyList).and("application").is(req.getAppCode()));
        }
        if (CollectionUtils.isNotEmpty(req.getDisplayType())){
            query2.addCriteria(Criteria.where("displayType").in(req.getDisplayType()));
        }
        // Checked after the query is built but before it runs, so no codes means no Mongo call.
        if(keyList.isEmpty()) return Collections.emptyList();
        List<VariableDefinition> variableDefinitions;
        variableDefinitions = mongoMultiVersionsRepositoryDecorator.find(query2, VariableDefinition.class);
        List<VariableDefinition> result = new LinkedList<>(variableDefinitions);
        List<VariableDefinition> extendConfigVariableDefinitions = getMechanismVariableFromExtendConfig(req.getAppCode(), locale);
        if (CollectionUtils.isNotEmpty(req.getDisplayType())) {
            // Extend-config variables are matched by code and, if given, by displayType;
            // filterType is not applied to them, and they are not deduplicated against the Mongo
            // results.
            result.addAll(extendConfigVariableDefinitions.stream().filter(v->keyList.contains(v.getCode()) && req.getDisplayType().contains(v.getDisplayType())).collect(Collectors.toList()));
        } else {
            result.addAll(extendConfigVariableDefinitions.stream().filter(v->keyList.contains(v.getCode())).collect(Collectors.toList()));
        }
        addForFromApiParams(req, keyList, result, locale);
        // Defaults are applied only where value is null, and names are then localized from each
        // variable's lang.
        result.stream().filter(v->v.getValue() == null).forEach(v->v.setValue(v.getDefaultValue()));
        result.forEach(x-> x.setName(LanguageUtil.processLocaleLanguageByMap(x.getLang(),locale,"name",x.getName())));
        return result;
    }

    private void addForFromApiParams(MechanismReq req, ArrayList<String> keyList, List<VariableDefinition> result, String locale) {
        // Codes still without a definition are looked up as fromApi application params; every
        // entry already in result must have a non-null code for this comparison.
        List<String> possibleFromApiCodes = keyList.stream().filter(each -> result.stream().noneMatch(r -> r.getCode().equals(each))).collect(Collectors.toList());
        if (possibleFromApiCodes.isEmpty())
            return;
        applicationParamMongoDao.selectByAppCodeAndTypeAndCodes(req.getAppCode(), "fromApi", possibleFromApiCodes).forEach(each -> {
            VariableDefinition variableDefinition = new VariableDefinition();
            variableDefinition.setCode(each.getParamCode());
            variableDefinition.setDefaultValue(each.getDefaultValue());
            setParamNameAndLangByLocale(each, variableDefinition, locale);
            result.add(variableDefinition);
        });
    }

    /**
     * Uses the same name rule as queryParamNameLang: the first "name" entry with a lang.value map,
     * and its text for the locale or else its raw value. It also stores {"name": that lang.value
     * map} as the variable's lang. Without such an entry the name stays unset.
     */
    private static void setParamNameAndLangByLocale(ApplicationParam each, VariableDefinition variableDefinition, String locale) {
        List<ApplicationParamConfigDto> value = each.getValue();
        for(ApplicationParamConfigDto apcd : value) {
            if ("name".equals(apcd.getCode())) {
                if (null == apcd.getLang() || apcd.getLang().get("value") == null) continue;
                String localeName = StringUtils.isEmpty(apcd.getLang().get("value").get(locale)) ? (String)apcd.getValue() : apcd.getLang().get("value").get(locale);
                variableDefinition.setName(localeName);
                Map<String,Map<String,String>> langMap = new HashMap<>();
                langMap.put("name",apcd.getLang().get("value"));
                variableDefinition.setLang(langMap);
                break;
            }
        }
    }

    @Override
	public List<GetActionLocaleResponseDTO> getMechanismApiVariable(MechanismReq req, String locale) throws Exception {
        Query query0 = new Query();
        query0.addCriteria(Criteria.where("mechanismCode").is(req.getCode())
                .and("application").is(req.getAppCode()));
        List<ComponentStructuredList> componentStructuredListBOS = mongoMultiVersionsRepositoryDecorator.find(query0, ComponentStructuredList.class);
        List<ComponentTypeEnum> typeEnums = new ArrayList<>();
        typeEnums.add(ComponentTypeEnum.MechanismVariableApi);
        List<ComponentBO> componentBOS = filterComponentByType(componentStructuredListBOS, typeEnums, req.getTheoryCode());
        List<String> bindApiCodes = componentBOS.stream().map(ComponentBaseInfoBO::getCode).collect(Collectors.toList());
        if(bindApiCodes.isEmpty()) return Collections.emptyList();
            List<GetActionLocaleResponseDTO> result = new ArrayList<>();
            for (String bindApiCode : bindApiCodes) {
                GetActionLocaleResponseDTO apiDataFieldMetadataDTO = getActionMetadata(bindApiCode, locale);
                result.add(apiDataFieldMetadataDTO);
            }
            return result;
    }

    /**
     * For each structured list, takes the top-level principle components whose code equals
     * theoryCode and collects every component of a requested type beneath them, including the
     * principle itself if its type was requested.
     */
    public List<ComponentBO> filterComponentByType(List<ComponentStructuredList> componentStructuredList, List<ComponentTypeEnum> mechanismArrayList, String theoryCode) {
        ArrayList<ComponentBO> list = new ArrayList<>();
        for (ComponentStructuredListBO  componentStructuredListBO : componentStructuredList) {
            List<StructuredComponentBO> components = componentStructuredListBO.getComponents();
            // 找到类型为理论 -> 编码与需求一致的数据
            List<StructuredComponentBO> collect = components.stream().filter(v -> v.getType()
                    .equals(ComponentTypeEnum.MechanismPrinciple) && v.getCode().equals(theoryCode)).collect(Collectors.toList());
            recursion(collect, mechanismArrayList, list);
        }
        return list;
    }

    /**
     * 获取类型为mechanismArrayList的ActionComponent编码
     * @param components 组件
     * @param mechanismArrayList 类型集合
     * @param list 设置List集合 属性编码 action编码
     */
    private void recursion(List<StructuredComponentBO> components, List<ComponentTypeEnum> mechanismArrayList, ArrayList<ComponentBO> list) {
        if (CollectionUtils.isNotEmpty(components)){
            for (StructuredComponentBO component : components) {
                if (mechanismArrayList.contains(component.getType())) {
                    ((ArrayList) list).add(component);
                }
                if (CollectionUtils.isNotEmpty(component.getSubComponents())) {
                    recursion(component.getSubComponents(), mechanismArrayList, list);
                }
            }
        }
    }

    /**
     * 获取机制域关联关系中的变量
     * @param keyList
     * @param mechanismCapacities
     * @return
     */
    private void filterMechanismVariable(ArrayList<String> keyList, List<MechanismCapacity> mechanismCapacities) {
        if (CollectionUtils.isNotEmpty(mechanismCapacities)) {
            for (MechanismCapacity mechanismCapacity : mechanismCapacities) {
                if (mechanismCapacity != null && CollectionUtils.isNotEmpty(mechanismCapacity.getMechanismLink())) {
                    for (LinkInfo linkInfo : mechanismCapacity.getMechanismLink()) {
                        if (ComponentTypeEnum.MechanismVariable.toString().equals(linkInfo.getType())) {
                            keyList.add(linkInfo.getCode());
                        }
                    }
                }
            }
        }
    }





    /**
     * 获取机制参数字典
     * @param req
     * @param locale
     * @return
     */
    @Override
    public List<Map<String,Object>> postMechanismParameterDic(MechanismReq req, String locale) throws Exception {
        // Returns the full parameter type list, with the theory's variables attached under
        // "params" to the MECHANISM_PARAMETER entry only; the filtered entries are the same map
        // objects, so the change shows in the returned list.
        List<Map<String,Object>> list  = MechanismParameterTypeEnum.toList();
        Object o = postMechanismVariableByPrinciple(req, locale);
        List<Map<String,Object>> resulstList = list.stream().filter(res->res.get("value").equals(MechanismParameterTypeEnum.MECHANISM_PARAMETER.name()))
                .collect(Collectors.toList());
        for (Map<String, Object> map : resulstList) {
            map.put("params", o);
        }
        // Localizes the whole list, including the entries without params, before it is returned.
        LanguageUtil.processLocaleLanguage(list,locale);
        return list;
    }

    /**
     * 判断消息模版中是否存在模版
     * @param appCode
     * @return
     */
    @Override
    public boolean postTemplateSelectResult(String appCode) {
        // True when the dev-branch "mechanismMsgTemplate" collection holds at least one template
        // with this appCode.
        Query query = new Query();
        query.addCriteria(Criteria.where("appCode").is(appCode));
        return mongoRepository.exists(BranchConfig.DEV_BRANCH_NAME_DATABASE,query,MechanismMsgTemplate.class,"mechanismMsgTemplate");
    }
}
