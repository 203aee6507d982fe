package com.drarenor.athena.service.pagedesign.impl;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.compile.PageDesignCompileService;
import com.drarenor.athena.compile.impl.ApplicationCompile;
import com.drarenor.athena.config.enums.IdTypeRnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDslRelationDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.form.DeleteFormSchemaParam;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.FieldDescription;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.appCustomConfig.event.CustomControlEventManager;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.dataEntry.DataEntryServiceV2;
import com.drarenor.athena.service.dataEntry.DslHelper;
import com.drarenor.athena.service.pageDesigner.copySubPage.PageDesignSubPageHandler;
import com.drarenor.athena.service.pagedesign.PageDesignSecondService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tag.TagService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.DslResolveUtils;
import com.drarenor.athena.utils.GenerateUUID;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SinglePublishHelper;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Page design service backed by Mongo. Writes queue a git commit entry and an operation record
 * entry, and page designs that ask for a status column also get a data description and data
 * states.
 */
@Slf4j
@Service
public class DapPageDesignServiceImpl implements PageDesignService {

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    @Autowired
    private PageDesignCompileService pageDesignCompileService;

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    @Autowired
    private ApplicationCompile applicationCompile;

    @Autowired
    private DataService dataService;

    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    protected MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;


    @Value("${git-clone-path}")
    private String gitClonePathPrefix;

    @Autowired
    private SinglePublishHelper singlePublishHelper;

    @Autowired
    private PresetDataService presetDataService;

    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;

    @Autowired
    private TranslateService translateService;

    @Autowired
    private DataEntryServiceV2 dataEntryServiceV2;

    @Lazy
    @Autowired
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private DataEntryConverter dataEntryConverter;

    @Autowired
    private DslHelper dslHelper;

    @Autowired
    private RuleService ruleService;

    @Autowired
    TagService tagService;

    @Autowired
    private BusinessDirPublisher businessDirPublisher;

    @Resource
    private DataViewMongoDao dataViewMongoDao;

    @Autowired
    private BusinessMongoDao businessMongoDao;

    @Autowired
    private PageDesignModelDslRelationDao pageDesignModelDslRelationDao;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    private PageDesignDao pageDesignDao;

    @Autowired
    private CustomControlEventManager customControlEventManager;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private ApiService apiService;

    @Autowired
    private PageUIElementDao pageUIElementDao;

    @Autowired
    private ApplicationRelationService applicationRelationService;

    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Resource
    private DslResolveUtils dslResolveUtils;

    @Autowired
    private PageDesignSubPageHandler pageDesignSubPageHandler;

    @Autowired
    private PageDesignSecondService pageDesignSecondService;

    private static final List<String> COMPENT_TYPE = Arrays.asList(new String[]{"SELECT","RADIO_GROUP"});

    // 基础数据范本 单表
    public static final String BASIC_DATA_SINGLE = "BASIC-DATA_SINGLE";

    // 基础数据范本 主表浏览表
    public static final String BASIC_DATA_DOUBLE_BROWSE = "BASIC-DATA_DOUBLE_BROWSE";
    // 基础数据范本 主表编辑表
    public static final String BASIC_DATA_DOUBLE_EDIE = "BASIC-DATA_DOUBLE_EDIE";

    private static final String GENERATE_DSL = "dsl";


    @Override
    @GitLabCommit
    @OperationRecordCommit
    public String add(PageDesign pageDesign) {
        // Any incoming code is discarded. Each new page design gets a 32-character hex UUID
        // without dashes, and that code is returned.
        pageDesign.setCode(IdUtil.fastSimpleUUID());

        // The insert must come before generateDdAndAs, because addPageDesignLayoutFields reloads
        // this page design by code. Without the insert, that lookup returns null.
        mongoUserRepositoryDecorator.insert("pageDesign", pageDesign);

        //页面设计UI如果配置需要状态列。需生成默认的dd和as
        generateDdAndAs(pageDesign);

        // push to git
        CommitLocal.add(new CommitWrapper(JSON.parseObject(JSON.toJSONString(pageDesign)),
                pageDesign.getApplication(), "pageDesign", DBType.MONGO, ActionType.CREATE, "code"));
        // push to record
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));

        return pageDesign.getCode();
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void update(PageDesign pageDesign, Boolean justModifyBaseInfo) {

        String code = pageDesign.getCode();

        if (StrUtil.isBlank(code)) {
            throw new BusinessException("code required!");
        }

        Lists.newArrayList(pageDesign.getPageDsl().getDataSourceNames(), pageDesign.getDetailDsl().getDataSourceNames());

        // Both pageDsl and detailDsl must be non-null at this point. Only their name lists may be
        // null or empty.
        Multiset<String> multiset = HashMultiset.create();
        if (!CollectionUtils.isEmpty(pageDesign.getPageDsl().getDataSourceNames())) {
            multiset.addAll(pageDesign.getPageDsl().getDataSourceNames());
        }

        if (!CollectionUtils.isEmpty(pageDesign.getDetailDsl().getDataSourceNames())) {
            multiset.addAll(pageDesign.getDetailDsl().getDataSourceNames());
        }

        // find out duplicate elements
        Set<String> duplicates = multiset.elementSet().stream().filter(e -> multiset.count(e) > 1).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(duplicates)) {
            throw new BusinessException(String.format("DataSourceName %s duplicate!", duplicates));
        }

        // The stored page design must exist, otherwise the next line throws. Its object id and
        // creation fields are copied over, so the save below targets the stored document and keeps
        // its original creator and date.
        PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        pageDesign.setObjectId(pgDb.getObjectId());
        pageDesign.setCreateBy(pgDb.getCreateBy());
        pageDesign.setCreateDate(pgDb.getCreateDate());
        // The flag is reset on every update so that it is true only when the current DSL still
        // holds custom components.
        pageDesign.setCustomComponentContainsFlag(false);

        // 如果有自定义控件-标含自定义组件
        List<CustomComponent> customComponent4Dsl = dslResolveUtils.getCustomComponent4Dsl(pageDesign.getName(), "DATA_ENTRY", pageDesign.getPageUIElement(), pageDesign);
        if(CollectionUtil.isNotEmpty(customComponent4Dsl)){
            pageDesign.setCustomComponentContainsFlag(true);
            pageDesign.setCustomComponents(customComponent4Dsl);
        }

        mongoUserRepositoryDecorator.save(pageDesign);

        List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
        // UI elements are replaced only when the new list is non-empty. A null or empty list
        // leaves the stored elements as they are.
        if (CollectionUtil.isNotEmpty(pageUIElement)) {
            // 先删除再保存
            pageUIElementDao.deleteByActivityId(pageDesign.getCode());
            pageUIElementDao.batchSavePageUIElement(pageUIElement, pageDesign.getApplication());
        }

        // The commit and record snapshots are taken before any DSL generation, and they are queued
        // even for base-info-only updates.
        CommitLocal.add(new CommitWrapper(JSON.parseObject(JSON.toJSONString(pageDesign)),
                pageDesign.getApplication(), "pageDesign", DBType.MONGO, ActionType.UPDATE, "code"));
        // push to record
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));

        // 仅仅修改活动基本信息，不做下面dsl生成的逻辑
        if (justModifyBaseInfo) {
            return;
        }

        if("MODEL_DRIVEN".equals(pageDesign.getSourceType())){
            // Only an explicit false skips generation, and null counts as generate. This early
            // return also skips the custom control notification.
            if (pageDesign.getGenerateDslAction() != null && !pageDesign.getGenerateDslAction()) {
                return;
            }
            if (ObjectUtils.isEmpty(pageDesign.getPageDsl()) && ObjectUtils.isEmpty(pageDesign.getDetailDsl())) {
                generateDslAction(pageDesign);
            }
        }else{
            //页面设计UI如果配置需要状态列。需生成默认的dd和as
            generateDdAndAs(pageDesign);
        }

        // Listeners receive the UI element list captured before DSL generation, not whatever
        // generation left on the object.
        pageDesign.setPageUIElement(pageUIElement);
        customControlEventManager.notify(CustomControlEventManager.EvenType.DATA_ENTRY, pageDesign);
    }


    @Override
    public void updateBaseInfoInModelDriven(ActivityDto activityDto) {
        // Precondition: activityDto's name and lang map must be non-null, because both are
        // dereferenced below.
        PageDesign pageDesign = queryByCode(activityDto.getCode(), "model");
        pageDesign.setDependOnGroundEnd(activityDto.getDependOnGroundEnd());
        pageDesign.setAuthorityPrefix(activityDto.getAuthorityPrefix());
        if ("api".equals(activityDto.getWorkType())) {
            pageDesign.setSimpleModelCode(activityDto.getSimpleModelCode());
        }
        if (!activityDto.getName().equals(pageDesign.getName())) {
            // 修改活动名称
            String newName = activityDto.getName();
            pageDesign.setName(newName);
            //修改多语
            Map<String, MultiLanguageDTO> pageDesignLang = pageDesign.getLang();
            // The page design's lang map must already exist. The name entry is replaced in place.
            if (activityDto.getLang().get("name") != null) {
                pageDesignLang.put("name", JSONObject.parseObject(JSON.toJSONString(activityDto.getLang().get("name")), MultiLanguageDTO.class));
                pageDesign.setLang(pageDesignLang);
            }
            // 修改pageDesignModel model
            Model model = pageDesign.getModel();
            if (null != model) {
                model.setComment(newName);
                Map<String, Map<String, String>> lang = model.getLang();
                // The comment entry is written even when the DTO has no name translations, in
                // which case it stores null.
                lang.put("comment", activityDto.getLang().get("name"));

                // 双表 子表comment置为 主表名+子表
                if ("DOUBLE-DOCUMENT".equals(activityDto.getCategory())) {
                    // Only the first child marked as system is renamed, and a child with a null
                    // isSystem throws on unboxing. For example, a new name "Order" gives the
                    // comment "Order子表".
                    Model childModel = model.getChildren().stream()
                            .filter(Model::getIsSystem)
                            .findFirst()
                            .orElse(null);

                    if (null != childModel) {
                        String childrenComment = newName + "子表";
                        childModel.setComment(childrenComment);
                        childModel.setLang(translateService.getTranslateLang(childrenComment, "comment"));
                    }
                }
            }

        }

        // Passing true saves and queues commits but skips DSL and dd/as generation.
        this.update(pageDesign, true);

        //通知目录树
        String businessCode = pageDesign.getBusinessCode();
        if (StringUtils.isEmpty(businessCode)) {
            return;
        }
        BusinessDirEvent businessDirEvent = new BusinessDirEvent();
        businessDirEvent.setBusinessCode(businessCode);
        // The event carries the DTO name even when the name did not change.
        businessDirEvent.setName(activityDto.getName());
        businessDirEvent.setCode(pageDesign.getCode());
        businessDirEvent.setType(BusinessDirEnum.PAGE_DESIGN.getType());
        businessDirEvent.setOperationType("edit");
        Map<String, Map<String, String>> langMap = activityDto.getLang();
        // Unlike the earlier null check, this assumes a "name" entry exists. A missing entry
        // throws below.
        Map<String, String> name = langMap.get("name");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN(name.get("zh_CN"));
        multiLanguageDTO.setZh_TW(name.get("zh_TW"));
        multiLanguageDTO.setEn_US(name.get("en_US"));
        lang.put("name", multiLanguageDTO);
        businessDirEvent.setLang(lang);
        businessDirPublisher.businessDirPublish(businessDirEvent);
    }

    /**
     * Runs only when extended fields are present and a status column is needed. The form and its
     * form name must then be non-null.
     */
    private void generateDdAndAs(PageDesign pageDesign) {
        StateManagement stateManagement = pageDesign.getExtendedFields();
        if(stateManagement==null || !stateManagement.getNeedStatusColumn()){
            return;
        }
        Form form = pageDesign.getForm();
        MultiLanguageDTO formName = form.getFormName();

        //生成page设计对应的dd
        DataDescription dataDescription = new DataDescription();
        // The data description shares the page design's code, which gives a one-to-one link, and
        // it uses "id" as its unique key.
        dataDescription.setCode(pageDesign.getCode());
        dataDescription.setName(formName.getZh_CN() == null? null : (String) formName.getZh_CN());
        dataDescription.setUniKeys(Arrays.asList("id"));
        dataDescription.setApplication(pageDesign.getApplication());
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("name", formName);
        dataDescription.setLang(lang);
        // This reads the page design from the store, so it must already be persisted.
        this.addPageDesignLayoutFields(dataDescription);

        dataService.saveDataDescription(dataDescription);

        //生成page设计对应的as
        List<Map<String, Object>> stateConfigList = stateManagement.getStateConfig();

        if (CollectionUtils.isEmpty(stateConfigList)) {
            return;
        }
        // One data state is created per config that has a title, named "<dd name>-<title>", for
        // example "Order-Approved". A null dd name yields "null-<title>".
        for (Map<String, Object> stateConfig : stateConfigList) {
            Object title = stateConfig.get("title");
            if (ObjectUtils.isEmpty(title)) {
                continue;
            }

            List<DataState> dsList = mongoUserRepositoryDecorator.find(QueryUtils.findByApplicationAndDataCodeAndName(dataDescription.getApplication(), dataDescription.getCode(), dataDescription.getName() + "-" + title), DataState.class);
            // An existing state with the same name is reused, so repeated calls add no duplicates.
            // A renamed title creates a new state and leaves the old one in place.
            if (!CollectionUtils.isEmpty(dsList)) {
                continue;
            }
            DataState ds = new DataState();
            // States are created under the fixed tenant "SYSTEM".
            ds.setTenantId("SYSTEM");
            ds.setApplication(dataDescription.getApplication());
            ds.setDataCode(dataDescription.getCode());
            ds.setGroupCode(dataService.getDataGroupByApplication(dataDescription.getApplication()));
            ds.setCode(GenerateUUID.generatorID(IdTypeRnum.DATAID.getType()));
            ds.setName(dataDescription.getName()+"-"+title);

            mongoUserRepositoryDecorator.save(ds);
        }

    }

    /**
     * Builds the data struct as an OBJECT field "change_data". Its first child is always id
     * (STRING), followed by every schema field except manage_status. The stored page design must
     * exist.
     */
    private void addPageDesignLayoutFields(DataDescription dataDescription){
        String code = dataDescription.getCode();
        PageDesign pg = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);

        //生成默认的字段
        FieldDescription parentField = new FieldDescription();
        parentField.setDataType("OBJECT");
        parentField.setKey("change_data");
        parentField.setName("change_data");

        FieldDescription idField = new FieldDescription();
        idField.setName("id");
        idField.setKey("id");
        idField.setDataType("STRING");
        Form form = pg.getForm();
        if(form==null || form.getFormSchema()==null){
            parentField.setFields(Arrays.asList(idField));
            dataDescription.setDataStruct(parentField);
            return;
        }

        List<FieldDescription> childFields = new ArrayList<>();
        childFields.add(idField);
        // The form schema's field list must be non-null when the schema exists.
        form.getFormSchema().getFields().forEach(field -> {
               if(!"manage_status".equals(field.getFieldId())){
                   FieldDescription fd = new FieldDescription();
                   fd.setName(field.getFieldName());
                   fd.setKey(field.getFieldId());
                   fd.setDataType(dataTypeMap(field.getFieldType()));
                   childFields.add(fd);
               }
        });

        parentField.setFields(childFields);
        dataDescription.setDataStruct(parentField);
    }

    /**
     * Matching is case-insensitive: DECIMAL→INTEGER, DATETIME→DATE, JSON→STRING. Any other type is
     * only upper-cased, for example "text"→"TEXT". A null type throws.
     */
    private String dataTypeMap(String type){
        String upperType = type.toUpperCase();
        if("DECIMAL".equals(upperType)){
            return "INTEGER";
        }else if("DATETIME".equals(upperType)){
            return "DATE";
        }else if("JSON".equals(upperType)){
            return "STRING";
        }
        return upperType;
    }

    @GitLabCommit
    @OperationRecordCommit
    @Override
    public void delete(String code, String token) {
        if (StrUtil.isBlank(code)) {
            throw new BusinessException("code required!");
        }

        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), "pageDesign", PageDesign.class);
        // Deleting a missing code only logs a warning, so repeated deletes are harmless.
        if (pageDesign == null) {
            log.warn("The pageDesign code:" + code + " data has been deleted!");
            return;
        }

        mongoUserRepositoryDecorator.remove(QueryUtils.findByCode(code), PageDesign.class);

        //通知目录树
        String businessCode = pageDesign.getBusinessCode();
        // The directory event is published for every source type, and before the branch below.
        if (!StringUtils.isEmpty(businessCode)) {
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();
            businessDirEvent.setBusinessCode(businessCode);
            businessDirEvent.setCode(code);
            businessDirEvent.setType(BusinessDirEnum.PAGE_DESIGN.getType());
            businessDirEvent.setOperationType("delete");
            businessDirPublisher.businessDirPublish(businessDirEvent);
        }

        // Model-driven designs drop their DSL relation and get only an operation record. They get
        // no git commit and no remote form schema deletion.
        if("MODEL_DRIVEN".equals(pageDesign.getSourceType())){
            pageDesignModelDslRelationDao.remove(code);
            // push to record
            RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "delete"));
            return;
        }

        CommitLocal.add(new CommitWrapper(JSON.parseObject(JSON.toJSONString(pageDesign)),
                pageDesign.getApplication(), "pageDesign", DBType.MONGO, ActionType.DELETE, "code"));
        // push to record
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "delete"));


        // The application is looked up in the primary repository by the page design's application
        // code. It must exist, and the page design's form must be non-null.
        Query query = new Query(Criteria.where("code").is(pageDesign.getApplication()));
        Application applicationPO = mongoPrimaryRepositoryDecorator.findOne(query, "application", Application.class);
        String appToken = applicationPO.getAppToken();

        Form form = pageDesign.getForm();
        DeleteFormSchemaParam deleteFormSchemaParam = new DeleteFormSchemaParam()
                .setFormId(form.getFormId())
                .setToken(token)
                .setAppToken(appToken);
        // The remote form schema deletion runs last, after the local removal and the queued commit
        // entries.
        deployServiceApiHelper.deleteFormSchema(deleteFormSchemaParam);

    }
}
