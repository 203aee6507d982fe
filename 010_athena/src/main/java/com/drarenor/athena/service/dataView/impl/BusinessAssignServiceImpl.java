package com.drarenor.athena.service.dataView.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ValidateException;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.AdTemplateMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.IntegrationAutomationMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.dao.mongodao.event.EventMongoDao;
import com.drarenor.athena.dao.mongodao.event.EventSubscribeMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.domain.modeldesign.IntegrationAutomationInfo;
import com.drarenor.athena.domain.modeldesign.ModelDesignAddParam;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelRelation;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddResponse;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessDeleteRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessPartRefreshRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessQueryRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessUpdateRequest;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.ActionIdAutoGenerationDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.http.EaiPlatformApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelateColumnInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.drarenor.athena.mongodb.domain.template.AdTemplate;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.businessData.AbstractBusinessDataHandle;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.dataView.BusinessAssignService;
import com.drarenor.athena.service.dataView.DataViewService;
import com.drarenor.athena.service.event.EventServcie;
import com.drarenor.athena.service.modelDesign.ModelDesignService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.process.ProcessService;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.task.MonitorRuleService;
import com.drarenor.athena.service.template.TemplateService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.ModelUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.TranslateUtil;
import com.drarenor.athena.utils.actionMetaData.ActionMetaDataUtils;
import com.drarenor.athena.utils.pageDesignModel.BusinessResourceTreeUtil;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.base.Throwables;

import jakarta.annotation.Resource;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service bean behind BusinessAssignService; most methods look up one directory document by
 * business code through businessMongoDao and either return a transformed copy or write the whole
 * document back.
 */
@Slf4j
@Service
public class BusinessAssignServiceImpl implements BusinessAssignService {

    @Autowired
    private ModelDesignService modelDesignService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private BusinessMongoDao businessMongoDao;

    @Autowired
    private IntegrationAutomationMongoDao integrationAutomationMongoDao;
    @Resource
    private EventSubscribeMongoDao eventSubscribeMongoDao;
    @Autowired
    private DataViewService dataViewService;

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Resource
    private DataViewMongoDao dataViewMongoDao;

    @Autowired
    private PageDesignService pageDesignService;

    @Autowired
    private TranslateService translateService;

    @Autowired
    private ProcessMongoDao processMongoDao;

    @Autowired
    private ProcessService processService;

    @Resource
    private EventMongoDao eventMongoDao;

    /**
     * Multi-version repository used to read monitor rules, templates, page designs and activities
     * by query, and to save the main model when custom properties change.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Resource
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Supplies the business code for the resource-perspective add path and builds the parent
     * folders that the refresh and rebuild methods append to a tree.
     */
    @Autowired
    private BusinessDirOtherServiceImpl businessDirOtherService;

    @Autowired
    private MonitorRuleService monitorRuleService;
    @Autowired
    private TemplateService templateService;

    /**
     * Generates the standard business code (with the "BN" kind) for new directories outside the
     * resource-perspective path.
     */
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    @Autowired
    private EventServcie eventServcie;

    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    @Autowired
    private ApiService apiService;

    @Autowired
    private ActionMetaDataUtils actionMetaDataUtils;

    @Autowired
    private EaiPlatformApiHelper eaiPlatformApiHelper;

    @Autowired
    private TranslateUtil translateUtil;

    @Autowired
    private AdTemplateMongoDao adTemplateMongoDao;

    @Autowired
    private PageDesignDao pageDesignDao;

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Qualified by bean name so the "actionServiceImpl" implementation is the one used for API
     * metadata lookups in createModel.
     */
    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;

    /**
     * Handler whose data operation collects, inserts and deletes a whole business object's data;
     * used for individual-case backups and for clearing backup copies.
     */
    @Resource(name = "businessObjectDataReplace")
    private AbstractBusinessDataHandle businessObjectDataReplace;

    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;

    @Autowired
    public void setSysActionMetaDataMongoDao(SysActionMetaDataMongoDao sysActionMetaDataMongoDao) {
        this.sysActionMetaDataMongoDao = sysActionMetaDataMongoDao;
    }

    /**
     * Adds a model and, outside the resource-perspective path, a new directory for it, returning
     * the model path with the service code appended. Checks run in order: business code uniqueness
     * (non-resource path only), model code uniqueness per service code, then application
     * registration for non-API models. Example: MODEL path prefix P, business code BN001, model
     * code orders, service svc gives "P" + "BN001/orders/svc". A duplicate business code on an API
     * reference-association request returns an empty response with no path instead of failing.
     */
    @Transactional
    @Override
    public BusinessAddResponse businessAssignAdd(BusinessAddRequest businessAddRequest, String token) {
        String businessCode;
        // The resource-perspective source takes its business code from businessDirOtherService and
        // skips both the duplicate check and directory creation below.
        if("resource_perspective".equals(businessAddRequest.getAddSourceType())){
            businessCode = businessDirOtherService.returnBusinessCode(businessAddRequest.getAddSourceType(),businessAddRequest.getApplication());
        }else {

            //1.1 获取二级业务代号
            businessCode = buildGeneratorCodeUtil.createStandardCode(businessAddRequest.getApplication(), "BN");
            //1. 业务目录
            BusinessDirModel businessDirModelQuery = businessMongoDao.findByBusinessCodeAndServiceCode(businessCode, businessAddRequest.getServiceCode());
            // A hit means the directory exists; only an API model flagged as reference association
            // tolerates it, which lets createModel add a related model that already has a
            // directory without aborting the whole creation.
            if (businessDirModelQuery != null) {
                if(StringUtils.equals(ModelTypeEnum.API.getType(),  businessAddRequest.getModelType())
                        && businessAddRequest.getIsReferenceAssociation()){
                    return new BusinessAddResponse();
                }
                throw new BusinessException("代号已存在，请重新输入");
            }
        }
        //1.2 模型判断是否已经存在
        if (pageDesignModelDao.exists(businessAddRequest.getCode(), businessAddRequest.getServiceCode())) {
            throw new BusinessException("模型已存在，请重新输入");
        }

        // 10. 非API模型需要校验应用的注册信息，未注册则报错
        if (!StringUtils.equals(ModelTypeEnum.API.getType(), businessAddRequest.getModelType())) {
            boolean checkRegisterResult = eaiPlatformApiHelper.queryApplicatonRegister(businessAddRequest.getServiceCode(), "", token);
            if (!checkRegisterResult) {
                throw new BusinessException("The current application " + businessAddRequest.getServiceCode() + " can not find register info, please check register info, and try later");
            }
        }

        //3.构建modelDesign
        //3.1处理AI模型的字段
        delAiModel(businessAddRequest);
        ModelDesignAddParam modelDesign = new ModelDesignAddParam();
        //3.1 构建code 业务表单name
        modelDesign.setCode(businessAddRequest.getCode());
        modelDesign.setName(businessAddRequest.getName());
        modelDesign.setServiceCode(businessAddRequest.getServiceCode());
        modelDesign.setSubTableCounts(businessAddRequest.getSubTableCounts());
        modelDesign.setNeedCreateApi(businessAddRequest.getNeedCreateApi());
        modelDesign.setApplication(businessAddRequest.getApplication());
        modelDesign.setModelType(businessAddRequest.getModelType());
        modelDesign.setRelateBusinessCode(businessCode);
        // fastjson's toJSON turns the Map into a JSONObject, which is what the add parameter
        // stores; a null lang map yields null here.
        Map<String, MultiLanguageDTO> langMap = businessAddRequest.getLang();
        JSONObject lang = (JSONObject) JSONObject.toJSON(langMap);
        modelDesign.setLang(lang);
        modelDesign.setModelFields(businessAddRequest.getModelFields());
        modelDesign.setBindApiList(businessAddRequest.getBindApiList());
        modelDesign.setApiName(businessAddRequest.getApiName());
        modelDesign.setApiType(businessAddRequest.getApiType());
        modelDesign.setModelFullPathList(businessAddRequest.getModelFullPathList());
        modelDesign.setCustomProperties(businessAddRequest.getCustomProperties());
        modelDesign.setIsReferenceAssociation(businessAddRequest.getIsReferenceAssociation());
        modelDesign.setAddSourceType(businessAddRequest.getAddSourceType());
        modelDesign.setCreateType(businessAddRequest.getCreateType());
        modelDesign.setAiModel(businessAddRequest.getAiModel());
        BusinessAddResponse businessAddResponse = new BusinessAddResponse();
        String modelPath;
        // Builds the same path initBusinessDir would return, but without writing a directory
        // document, since the resource perspective already has one.
        if("resource_perspective".equals(businessAddRequest.getAddSourceType())){
            modelPath = BusinessDirEnum.MODEL.getPath() + businessCode + "/" +
                    businessAddRequest.getCode();
        }else {
            //4. 初始化业务目录树
            modelPath = initBusinessDir(businessAddRequest, businessCode, token);
        }

        //5. 新增模型
        modelDesignService.add(modelDesign, token);
        // The stored directory path has no service code, so it is appended only in the response;
        // queryList and businessPartRefresh append it the same way when returning trees.
        String path = modelPath + "/" + businessAddRequest.getServiceCode();
        businessAddResponse.setModelPath(path);

        return businessAddResponse;
    }

    /**
     * ai场景下独立主表没有字段，需要动态生成
     * @param businessAddRequest
     */
    private void delAiModel(BusinessAddRequest businessAddRequest){
        // Each level (no AI model, no fields, no COLLECTION fields, no children) returns early and
        // leaves the request untouched at that point.
        Model aiModel = businessAddRequest.getAiModel();
        if(Objects.isNull(aiModel)){
            return;
        }
        List<ModelField> fields = aiModel.getFields();
        if(CollectionUtils.isEmpty(fields)){
            return;
        }
        // COLLECTION fields get an AssociatedInfo whose tableName is the field's own fieldId, so a
        // field "lines" points at a table named "lines".
        List<ModelField> collectionFields = fields.stream().filter(e-> Objects.equals("COLLECTION",e.getType())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(collectionFields)){
            return;
        }

        for (ModelField collectionField : collectionFields) {
            AssociatedInfo associatedInfo = new AssociatedInfo();
            associatedInfo.setTableName(collectionField.getFieldId());
            collectionField.setAssociatedInfo(associatedInfo);
        }

        // Children are only given the key field after the COLLECTION pass, so a model with
        // COLLECTION fields but no children still gets its associations.
        List<Model> children = aiModel.getChildren();
        if(CollectionUtils.isEmpty(children)){
            return;
        }
        String code = businessAddRequest.getCode();
        ModelField mainModelField = new ModelField();
        // Example: model code "order" yields fieldId "order_id", a BIGINT(20) not-null, non-unique
        // QUOTE field whose association tableName is "order", linking each child row to the main
        // table.
        mainModelField.setFieldId(code+"_id");
        mainModelField.setFieldName(code+"主键");
        mainModelField.setFieldType("BIGINT");
        mainModelField.setSize("20");
        mainModelField.setNotNull(true);
        mainModelField.setUnique(false);
        mainModelField.setAutoIncrement(false);
        Map<String, Map<String, String>> lang = new HashMap<>();
        Map<String,String> name = new HashMap<>();
        // Names are keyed by the three locale tags the rest of the code uses (zh_TW, en_US,
        // zh_CN), each built from the model code plus a fixed suffix.
        name.put("zh_TW", code+"主鍵");
        name.put("en_US", code+"主键");
        name.put("zh_CN", code+"主键");
        lang.put("name", name);
        mainModelField.setLang(lang);
        mainModelField.setType("QUOTE");
        mainModelField.setIsPk(false);
        mainModelField.setIsSystem(false);
        AssociatedInfo associatedInfo = new AssociatedInfo();
        associatedInfo.setTableName(code);
        mainModelField.setAssociatedInfo(associatedInfo);

        // The same ModelField instance goes into every child, so a later change to it through one
        // child shows in all of them.
        for (Model child : children) {
            List<ModelField> childFields = child.getFields();
            // Inserted at index 1, after each child's first field; the child list must be mutable
            // and hold at least one field, otherwise List.add throws.
            childFields.add(1,mainModelField);
        }
    }

    /**
     * Writes a new directory with two top-level folders: a model-design folder holding one node
     * for the requested model, and an empty event folder. Folder labels are translated in one
     * batch keyed by folder type, the tenant id comes from the token, and the document is inserted
     * (not upserted). Returns the model path without the service code; the caller appends it.
     */
    @Override
    public String initBusinessDir(BusinessAddRequest businessAddRequest, String businessCode, String token) {
        // 多语言返回
        Map<String,String> content = new HashMap<>();
        content.put(BusinessDirEnum.MODEL_DESIGN.getType(), BusinessDirEnum.MODEL_DESIGN.getName());
        content.put(BusinessDirEnum.EVENT.getType(), BusinessDirEnum.EVENT.getName());
        // Keys of the returned map are the same folder types put into content, so the lookups
        // below by MODEL_DESIGN and EVENT type find their translations.
        Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang = translateService.translateBatch(content, "businessSubName");

        List<BusinessDirTreeInfo> businessDirTree = new ArrayList<>();

        List<BusinessDirTreeInfo> businessDirModelList = new ArrayList<>();
        BusinessDirTreeInfo businessDirModelParent = new BusinessDirTreeInfo();
        businessDirModelParent.setType(BusinessDirEnum.MODEL_DESIGN.getType());
        businessDirModelParent.setBusinessSubName(BusinessDirEnum.MODEL_DESIGN.getName());
        businessDirModelParent.setBusinessCode(businessCode);
        businessDirModelParent.setServiceCode(businessAddRequest.getServiceCode());
        businessDirModelParent.setLang(businessSubNameLang.get(BusinessDirEnum.MODEL_DESIGN.getType()));

        // Example: MODEL path prefix P, business code BN001 and model code orders give "P" +
        // "BN001/orders".
        String modelPath = BusinessDirEnum.MODEL.getPath() + businessCode + "/" +
                businessAddRequest.getCode();
        BusinessDirTreeInfo businessDirModel = new BusinessDirTreeInfo();
        businessDirModel.setType(BusinessDirEnum.MODEL.getType());
        businessDirModel.setBusinessSubCode(businessAddRequest.getCode());
        businessDirModel.setBusinessSubName(businessAddRequest.getName());
        businessDirModel.setBusinessCode(businessCode);
        businessDirModel.setServiceCode(businessAddRequest.getServiceCode());
        businessDirModel.setPath(modelPath);
        // The request's lang map must be non-null; its "name" entry is re-keyed as
        // "businessSubName" so the tree node shows the model name in each language.
        MultiLanguageDTO nameLang = businessAddRequest.getLang().get("name");
        Map<String, MultiLanguageDTO> modelLang = new HashMap<>();
        modelLang.put("businessSubName", nameLang);
        businessDirModel.setLang(modelLang);
        businessDirModel.setModelType(businessAddRequest.getModelType());
        businessDirModelList.add(businessDirModel);
        businessDirModelParent.setBusinessDirTree(businessDirModelList);
        businessDirTree.add(businessDirModelParent);

        // 1. 初始化业务目录树，并设置默认值
        // 7格式化[事件]
        List<BusinessDirTreeInfo> businessDirEventList = new ArrayList<>();
        BusinessDirTreeInfo businessDirEvent = new BusinessDirTreeInfo();
        businessDirEvent.setType(BusinessDirEnum.EVENT.getType());
        businessDirEvent.setBusinessSubName(BusinessDirEnum.EVENT.getName());
        businessDirEvent.setBusinessCode(businessCode);
        businessDirEvent.setServiceCode(businessAddRequest.getServiceCode());
        // The event folder starts with an empty child list; businessDealEvents later fills it from
        // the event collection.
        businessDirEvent.setBusinessDirTree(businessDirEventList);
        businessDirEvent.setLang(businessSubNameLang.get(BusinessDirEnum.EVENT.getType()));
        businessDirTree.add(businessDirEvent);

        // 2. 根据第一级业务目录构建第二级业务目录，业务对象
        BusinessDirModel businessDirInfo = new BusinessDirModel();
        businessDirInfo.setBusinessDirTree(businessDirTree);
        businessDirInfo.setBusinessCode(businessCode);
        businessDirInfo.setBusinessName(businessAddRequest.getName());
        businessDirInfo.setName(businessAddRequest.getName());
        businessDirInfo.setType(BusinessDirEnum.BUSINESS.getType());
        businessDirInfo.setApplication(businessAddRequest.getApplication());
        businessDirInfo.setDescription(businessAddRequest.getDescription());
        businessDirInfo.setCustomProperties(businessAddRequest.getCustomProperties());
        // 根据token获取租户id
        String tenantId = tenantService.getTenantByToken(token);
        businessDirInfo.setAdpTenantId(tenantId);
        // 默认页面设计，模型代号
        businessDirInfo.setModelId(businessAddRequest.getCode());
        businessDirInfo.setServiceCode(businessAddRequest.getServiceCode());
        businessDirInfo.setNeedCreateApi(businessAddRequest.getNeedCreateApi());
        businessDirInfo.setPath(BusinessDirEnum.BUSINESS.getPath());
        businessDirInfo.setModelType(businessAddRequest.getModelType());
        businessDirInfo.setLang(businessAddRequest.getLang());
        businessDirInfo.setCreateDate(DateUtil.date());
        // Records how the model was produced: "manual" for any non-API type, the API type string
        // otherwise; businessDealDataView reads this value to decide whether to add a data-view
        // folder.
        businessDirInfo.setGenerateModelSource(!StringUtils.equals(ModelTypeEnum.API.getType(),businessAddRequest.getModelType())
                ? "manual" : ModelTypeEnum.API.getType());

        // 保存业务对象
        businessMongoDao.insert(businessDirInfo);
        return modelPath;
    }

    /**
     * Overwrites name (both businessName and name), description, lang and custom properties from
     * the request, so null request values clear the stored ones. Throws when no directory has the
     * code. Custom properties are then copied to the main model found by modelId and serviceCode;
     * a missing model is skipped without error.
     */
    @Override
    public void businessAssignUpdate(BusinessUpdateRequest businessUpdateRequest) {
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessUpdateRequest.getBusinessCode());
        if (businessDirModel == null) {
            throw new BusinessException("there is no business query by business code!");
        }
        // 数据更新
        businessDirModel.setBusinessName(businessUpdateRequest.getName());
        businessDirModel.setName(businessUpdateRequest.getName());
        businessDirModel.setDescription(businessUpdateRequest.getDescription());
        businessDirModel.setLang(businessUpdateRequest.getLang());
        businessDirModel.setCustomProperties(businessUpdateRequest.getCustomProperties());

        //更新业务目录
        businessMongoDao.updateById(businessDirModel);

        // 同步到主模型
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(businessDirModel.getModelId(), businessDirModel.getServiceCode());
        if (null != pageDesignModel) {
            pageDesignModel.setCustomProperties(businessUpdateRequest.getCustomProperties());
            // Goes through the multi-version repository rather than the model DAO, so the change
            // is saved the same way other versioned documents are.
            mongoMultiVersionsRepositoryDecorator.save(pageDesignModel);
        }
    }

    /**
     * Returns an application's directories for display: regular ones newest first, then the
     * "other" directory last if any of its folders has children. Along the way it fills default
     * labels for service folders, copies event names into businessSubName, drops folders with no
     * children and appends the service code to model-design child paths. All changes apply to the
     * loaded objects only; nothing here is written back.
     */
    @Override
    public List<BusinessDirModel> queryList(String application, String businessCode) {
        // 取对应应用下的业务对象
        Criteria criteria = Criteria.where("application").is(application)
                .and("isOther").ne(true);
        if (StringUtils.isNotBlank(businessCode)) {
            criteria.and("businessCode").is(businessCode);
        }
        Query query = new Query(criteria);

        List<BusinessDirModel> businessDirModels = businessMongoDao.find(query);
        if (CollUtil.isNotEmpty(businessDirModels)) {
            for (BusinessDirModel model : businessDirModels) {
                List<BusinessDirTreeInfo> businessDirTrees = model.getBusinessDirTree();
                if (CollUtil.isEmpty(businessDirTrees)) {
                    continue;
                }
                // Collectors.groupingBy throws on a null key, so every top-level folder in a
                // returned directory needs a type.
                Map<String, List<BusinessDirTreeInfo>> map = businessDirTrees.stream().collect(Collectors.groupingBy(BusinessDirTreeInfo::getType));
                // 处理 服务 层级的多语言
                List<BusinessDirTreeInfo> serviceTrees = map.get(BusinessDirEnum.SERVICE.getType());
                if (CollUtil.isNotEmpty(serviceTrees)) {
                    for (BusinessDirTreeInfo businessDirTreeInfo : serviceTrees) {
                        // Only folders lacking any lang get the fixed service label; existing
                        // translations are kept.
                        if (null == businessDirTreeInfo.getLang()) {
                            Map<String, MultiLanguageDTO> lang = new HashMap<>();
                            MultiLanguageDTO dto = new MultiLanguageDTO();
                            dto.setZh_CN("服务");
                            dto.setEn_US("服务");
                            dto.setZh_TW("服務");
                            lang.put("businessSubName", dto);
                            businessDirTreeInfo.setLang(lang);
                        }
                    }
                }
                // 处理 事件流 层级的多语言
                List<BusinessDirTreeInfo> eventCodeTrees = map.get("event");
                if (CollUtil.isEmpty(eventCodeTrees)) {
                    continue;
                }
                for (BusinessDirTreeInfo businessDirTreeInfo : eventCodeTrees) {
                    List<BusinessDirTreeInfo> nestedTrees = businessDirTreeInfo.getBusinessDirTree();
                    if (CollUtil.isNotEmpty(nestedTrees)) {
                        for (BusinessDirTreeInfo bu : nestedTrees) {
                            Map<String, MultiLanguageDTO> lang = bu.getLang();
                            if (lang != null) {
                                // If "eventName" is absent, "businessSubName" is set to null in
                                // the same map.
                                lang.put("businessSubName", lang.get("eventName"));
                                bu.setLang(lang);
                            }
                        }
                    }
                }
            }
        }

        // 通过时间倒序排列
        businessDirModels.sort(Comparator.comparing(MongoBaseDto::getCreateDate).reversed());

         //做个个案查询兼容, 把other租户放在最后一个
        Criteria cri = Criteria.where("application").is(application).and("isOther").is(true);
        if (StringUtils.isNotBlank(businessCode)) {
            cri.and("businessCode").is(businessCode);
        }
        Query queryOther = new Query(cri);
        BusinessDirModel otherDirModel = businessMongoDao.findOne(queryOther);
        if (Objects.nonNull(otherDirModel)){
            // 判断other租户是否有数据 有数据放到最后 没有数据不放
            List<BusinessDirTreeInfo> businessDirTrees = otherDirModel.getBusinessDirTree();
            // True only when at least one top-level folder has a non-empty child list; e.g.
            // folders [event(0 children), service(2)] qualify, [event(0)] does not.
            boolean hasNonEmptySubTree = CollUtil.isNotEmpty(businessDirTrees) &&
                    businessDirTrees.stream()
                            .anyMatch(tree -> tree.getBusinessDirTree() != null &&
                                    !tree.getBusinessDirTree().isEmpty());
            if (hasNonEmptySubTree){
                businessDirModels.add(otherDirModel);
            }
        }

        if (CollUtil.isNotEmpty(businessDirModels)) {
            // 过滤掉空的子目录，并对业务对象下的子目录进行排序
            for (BusinessDirModel model : businessDirModels) {
                List<BusinessDirTreeInfo> businessDirTrees = model.getBusinessDirTree();
                if (CollUtil.isNotEmpty(businessDirTrees)) {
                    // Folders with no children are removed; if every folder is empty the filtered
                    // list is empty and the original tree is left as it was. Example:
                    // [modelDesign(1), event(0)] becomes [modelDesign], while [event(0)] stays
                    // [event(0)].
                    List<BusinessDirTreeInfo> businessDirTree = businessDirTrees.stream().filter(data -> CollUtil.isNotEmpty(data.getBusinessDirTree())).collect(Collectors.toList());
                    if (CollUtil.isNotEmpty(businessDirTree)) {
                        // Sorting is delegated to BusinessResourceTreeUtil and applied only to the
                        // filtered list before it replaces the tree.
                        BusinessResourceTreeUtil.sortBusinessDirTree(businessDirTree);
                        model.setBusinessDirTree(businessDirTree);
                    }
                }
            }
        }
        //再次处理 模型设计的路径
        if (CollUtil.isNotEmpty(businessDirModels)) {
            // Only the first model-design folder per directory is touched; each child path gets
            // "/serviceCode", so "P" + "BN001/orders" becomes "P" + "BN001/orders/svc", matching
            // the path businessAssignAdd returns.
            businessDirModels.forEach(model -> {
            List<BusinessDirTreeInfo> businessDirTrees = model.getBusinessDirTree();
            if (CollUtil.isNotEmpty(businessDirTrees)) {
                businessDirTrees.stream()
                        .filter(businessDirTreeInfo -> businessDirTreeInfo != null && businessDirTreeInfo.getType().equals(BusinessDirEnum.MODEL_DESIGN.getType()))
                        .findFirst()
                        .ifPresent(businessDirTreeInfo -> {
                            List<BusinessDirTreeInfo> businessDirTree = businessDirTreeInfo.getBusinessDirTree();
                            if (CollUtil.isNotEmpty(businessDirTree)) {
                                businessDirTree.forEach(info -> {
                                    String path = info.getPath();
                                    String serviceCode = info.getServiceCode();
                                    info.setPath(path+"/"+serviceCode);
                                });
                            }
                        });
            }
            });
        }
        return businessDirModels;
    }

    /**
     * Rebuilds the data-view folder of one directory from the data-view collection and saves the
     * whole directory. Views are ordered oldest first, the folder is created if absent, and its
     * existing children are replaced, not merged. A missing directory is logged and skipped.
     */
    @Override
    public void businessDealDataView(String businessCode) {
        Criteria criteria = Criteria.where("businessCode").is(businessCode);
        Query query = new Query(criteria);

        List<DataView> dataViews = dataViewMongoDao.find(query);

        // 通过时间正序排列
        dataViews.sort(Comparator.comparing(MongoBaseDto::getCreateDate));
        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("query businessDir is null");
            return;
        }
        // A null tree is replaced by an empty list and set back on the model so additions below
        // reach the saved document.
        List<BusinessDirTreeInfo> businessDirTree = Optional.ofNullable(businessDirModel.getBusinessDirTree()).orElseGet(ArrayList::new);
        businessDirModel.setBusinessDirTree(businessDirTree);
        // API-generated directories get a data-view folder with translated labels here; the
        // generic check below then finds it and adds nothing more.
        if(ModelTypeEnum.API.getType().equals(businessDirModel.getGenerateModelSource())){
            //如果是api生成，判断下树节点中是否有视图节点
            List<BusinessDirTreeInfo> collect = businessDirTree.stream().filter(e -> e.getType().equals(BusinessDirEnum.DATA_VIEW.getType())).collect(Collectors.toList());
            if(CollectionUtil.isEmpty(collect)){
                // 多语言返回
                Map<String,String> content = new HashMap<>();
                content.put(BusinessDirEnum.DATA_VIEW.getType(), BusinessDirEnum.DATA_VIEW.getName());
                Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang = translateService.translateBatch(content, "businessSubName");

                BusinessDirTreeInfo businessDirDataView = new BusinessDirTreeInfo();
                businessDirDataView.setType(BusinessDirEnum.DATA_VIEW.getType());
                businessDirDataView.setBusinessSubName(BusinessDirEnum.DATA_VIEW.getName());
                businessDirDataView.setBusinessCode(businessCode);
                businessDirDataView.setServiceCode(businessDirModel.getServiceCode());
                businessDirDataView.setLang(businessSubNameLang.get(BusinessDirEnum.DATA_VIEW.getType()));
                businessDirTree.add(businessDirDataView);
            }
        }
        // 业务树中没有数据视图父级菜单时补上
        if (CollUtil.isEmpty(businessDirTree) || businessDirTree
                .stream()
                .noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.DATA_VIEW.getType()))) {
            BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessCode, businessDirModel, BusinessDirEnum.DATA_VIEW.getName(), BusinessDirEnum.DATA_VIEW.getType());
            parentFolder.setServiceCode(businessDirModel.getServiceCode());
            businessDirTree.add(parentFolder);
            businessDirModel.setBusinessDirTree(businessDirTree);
        }
        // Each data-view folder, normally one, gets a fresh child list, so deleted views disappear
        // from the tree.
        for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTree) {
            if (businessDirTreeInfo.getType().equals(BusinessDirEnum.DATA_VIEW.getType())) {
                List<BusinessDirTreeInfo> businessDirDataViews = new ArrayList<>();
                for (DataView dataView : dataViews) {
                    BusinessDirTreeInfo businessDateView = new BusinessDirTreeInfo();
                    businessDateView.setAutoGenerateFlag(false);
                    businessDateView.setDefaultView(dataView.getIsDefault());
                    businessDateView.setBusinessSubCode(dataView.getCode());
                    businessDateView.setBusinessSubName(dataView.getName());
                    // The node's service code comes from the view's product code, not from the
                    // directory.
                    businessDateView.setServiceCode(dataView.getProductCode());
                    businessDateView.setBusinessCode(businessCode);
                    // 默认页面设计，模型代号
                    businessDateView.setModelId(dataView.getModelId());
                    businessDateView.setLang(dataView.getLang());
                    businessDateView.setViewType(dataView.getViewType());
                    businessDateView.setCreateDate(dataView.getCreateDate());
                    businessDateView.setActionType(dataView.getActionType());
                    // 用name多语言补上businessSubName多语言
                    Map<String, MultiLanguageDTO> lang = dataView.getLang();
                    // Putting "businessSubName" mutates the data view's own lang map, which the
                    // node already references, so the alias is visible either way; the view itself
                    // is not saved here.
                    if (lang != null && (lang.get("name") != null)){
                        MultiLanguageDTO name = lang.get("name");
                        lang.put("businessSubName",name);
                        businessDateView.setLang(lang);
                    }
                    // Child nodes use the data-view sub path as their type; path example:
                    // DATA_VIEW path D, BN001, view v1 give "D" + "BN001/v1".
                    businessDateView.setType(BusinessDirEnum.DATA_VIEW.getSubPath());
                    businessDateView.setPath(BusinessDirEnum.DATA_VIEW.getPath() + businessCode + "/" + dataView.getCode());
                    businessDirDataViews.add(businessDateView);
                }
                businessDirTreeInfo.setBusinessDirTree(businessDirDataViews);
            }
        }
        // 更新业务对象
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * Dispatches on the event's operation type; values other than create, edit and delete are
     * ignored, and a null type throws on equals.
     */
    @Override
    public void businessDealPageDesign(BusinessDirEvent businessDirEvent) {
        String operationType = businessDirEvent.getOperationType();
        if (operationType.equals("create")) {
            addPageDesign(businessDirEvent);
        } else if (operationType.equals("edit")) {
            updatePageDesign(businessDirEvent);
        } else if (operationType.equals("delete")) {
            deletePageDesign(businessDirEvent);
        }
    }

    /**
     * Deletes a directory and everything it lists. Steps: refuse when another main model
     * references this model or its child tables, refuse when an event is subscribed by a process
     * outside this directory, delete jobs, page designs and events, then processes and data views,
     * then monitor rules and templates, then the model, then the directory. A missing directory,
     * or one with an empty tree, returns without deleting anything.
     */
    @Override
    public void businessDelete(BusinessDeleteRequest businessDeleteRequest) {
        String businessCode = businessDeleteRequest.getBusinessCode();
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            return;
        }

        // Returns null when the main model is missing; CollectionUtils.isNotEmpty treats null as
        // empty, so that case falls through to deletion.
        List<PageDesignModelRelation> quoteTableIds = getMainQuoteTableIds(businessDirModel.getModelId(),businessDirModel.getServiceCode());
        //先判断是否被其他模型引用
        if(CollectionUtils.isNotEmpty(quoteTableIds)){
            List<String> mainModels = new ArrayList<>();
            StringBuilder stringBuffer = new StringBuilder();
            for(PageDesignModelRelation pageDesignModelRelation : quoteTableIds){
                String application = pageDesignModelRelation.getApplication();
                String mainModelId = pageDesignModelRelation.getMainModelId();
                // Relations whose main model is this directory's own model come from its own child
                // tables and do not block deletion; mainModelId must be non-null here.
                if(mainModelId.equals(businessDirModel.getModelId())){
                    continue;
                }
                // Pairs are de-duplicated as "application_mainModelId"; e.g. two relations from
                // app1's main model "bill" add "app1_bill" once and one message entry.
                String result = application + "_" + mainModelId;
                if(mainModels.contains(result)){
                    continue;
                }
                mainModels.add(result);
                stringBuffer.append("应用code:").append(application);
                stringBuffer.append(",主模型code:").append(mainModelId).append(".  ");
            }
            if(CollectionUtils.isNotEmpty(mainModels)){
                throw new BusinessException("模型被引用:" + stringBuffer.toString());
            }
        }

        List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
        if (CollUtil.isEmpty(businessDirTree)) {
            return;
        }
        // Start empty so a tree without event or process folders still passes valid lists to the
        // check; if several folders share a type, the last one wins.
        List<BusinessDirTreeInfo> businessDirEvents = new ArrayList<>();
        List<BusinessDirTreeInfo> businessDirProcess = new ArrayList<>();
        for (BusinessDirTreeInfo businessDirTemp : businessDirTree) {
            String type = businessDirTemp.getType();
            // A switch on a String throws on null, so every top-level folder needs a type.
            switch (type) {
                case "event":
                    businessDirEvents = businessDirTemp.getBusinessDirTree();
                    break;
                case "businessProcess":
                    businessDirProcess = businessDirTemp.getBusinessDirTree();
                    break;
                case "homeWork":
                case "pageDesign":
                case "model":
                case "service":
                default:
                    break;
            }
        }

        //判断事件是否被流程引用
        checkEventIsRelated(businessDirEvents, businessDirProcess);

        //先删除作业、页面设计和事件
        for (BusinessDirTreeInfo businessDirTemp : businessDirTree) {
            // Job children are page designs; each is deleted as a DATA_ENTRY activity using the
            // current IAM token.
            if (businessDirTemp.getType().equals("homeWork")) {
                List<BusinessDirTreeInfo> dirJobs = businessDirTemp.getBusinessDirTree();
                if (CollUtil.isNotEmpty(dirJobs)) {
                    for (BusinessDirTreeInfo event : dirJobs) {
                        String pageDesignCode = event.getBusinessSubCode();
                        activityConfigsService.deleteByCode(pageDesignCode, "DATA_ENTRY", CurThreadInfoUtils.getIamToken(), null);
                    }
                }
            }
            if (businessDirTemp.getType().equals("pageDesign")) {
                String pageDesignCode = businessDirTemp.getBusinessSubCode();
                activityConfigsService.deleteByCode(pageDesignCode, "DATA_ENTRY", CurThreadInfoUtils.getIamToken(), null);
            }
            if (businessDirTemp.getType().equals("event")) {
                List<BusinessDirTreeInfo> dirEvents = businessDirTemp.getBusinessDirTree();
                if (CollUtil.isNotEmpty(dirEvents)) {
                    for (BusinessDirTreeInfo event : dirEvents) {
                        // Events are removed by their tree sub code, which businessDealEvents sets
                        // to the event's object id.
                        eventServcie.eventDeleteOfObjTree(event.getBusinessSubCode());
                    }
                }
            }
        }

        //先删除所有流程
        for (BusinessDirTreeInfo businessDirTemp : businessDirTree) {
            if (businessDirTemp.getType().equals("businessProcess")) {
                List<BusinessDirTreeInfo> businessDirProcesses = businessDirTemp.getBusinessDirTree();
                if (CollUtil.isNotEmpty(businessDirProcesses)) {
                    for (BusinessDirTreeInfo process : businessDirProcesses) {
                        processService.removeProcess(process.getBusinessSubCode());
                    }
                }
            }
            if (businessDirTemp.getType().equals("dataView")) {
                // 获取所有数据结构对象，然后删除数据结构对象
                List<BusinessDirTreeInfo> businessDirDataViews = businessDirTemp.getBusinessDirTree();
                if (CollUtil.isNotEmpty(businessDirDataViews)) {
                    for (BusinessDirTreeInfo dataView : businessDirDataViews) {
                        dataViewService.deleteDataView(dataView.getBusinessSubCode());
                    }
                }
            }
        }

        //监测规则和服务代号
        List<MonitorRule> monitors = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("businessCode", businessCode), MonitorRule.class);
        if (CollUtil.isNotEmpty(monitors)){
            for (MonitorRule monitor:monitors){
                monitorRuleService.deleteByCode(monitor.getCode());
            }
        }
        List<AdTemplate> adTemplates = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("businessCode", businessCode), AdTemplate.class);
        if (CollUtil.isNotEmpty(adTemplates)){
            for (AdTemplate adTemplate:adTemplates){
                templateService.delete(adTemplate.getObjectId());
            }
        }

        // 2. 删除系统的数据模型
        modelDesignService.delete(businessDirModel.getModelId(), businessDirModel.getServiceCode());

        // 3. 业务对象根据code删除
        businessMongoDao.deleteByBusinessCode(businessCode);
    }

    /**
     * Returns every relation pointing at the main model or any of its child tables, or null when
     * the main model does not exist. Example: main model "order" with child table "order_line"
     * queries ["order_line", "order"] within the service code.
     */
    public List<PageDesignModelRelation> getMainQuoteTableIds(String modelCode,String serviceCode){
        PageDesignModel pageDesignModelMain = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode,serviceCode);
        if(pageDesignModelMain == null){
            return null;
        }
        //获取该模型的子表code，并加上主表code
        List<String> childTableList = ModelUtils.getChildTableList(pageDesignModelMain.getModel());
        // A null or empty child list is replaced by a new list so the main code can still be
        // added.
        if(CollUtil.isNotEmpty(childTableList)){
            childTableList.add(pageDesignModelMain.getCode());
        }else {
            childTableList = new ArrayList<>();
            childTableList.add(pageDesignModelMain.getCode());
        }
        List<PageDesignModelRelation> pageDesignModelRelations = pageDesignModelDao.queryAllRelationTables(childTableList, serviceCode);
        return pageDesignModelRelations;
    }

    /**
     * Blocks deletion when any event in the directory is subscribed by a process that is not
     * itself in the directory. Tree sub codes are event document ids, so they are mapped to
     * eventId first; subscriptions from processes in the directory are excluded because those
     * processes are deleted too. No events means nothing to check.
     */
    private void checkEventIsRelated(List<BusinessDirTreeInfo> businessDirEvents, List<BusinessDirTreeInfo> businessDirProcess) {
        if (CollectionUtils.isEmpty(businessDirEvents)) {
            return;
        }
        List<String> ids = businessDirEvents.stream().map(BusinessDirTreeInfo::getBusinessSubCode).collect(Collectors.toList());
        List<Event> events = eventMongoDao.find(new Query(Criteria.where("_id").in(ids)));
        List<String> eventIds = events.stream().map(Event::getEventId).collect(Collectors.toList());
        Criteria criteria;
        // With no processes in the directory, any subscription to these events blocks deletion.
        if (CollectionUtils.isEmpty(businessDirProcess)) {
            criteria = Criteria.where("eventId").in(eventIds);
        } else {
            List<String> processIds = businessDirProcess.stream().map(BusinessDirTreeInfo::getBusinessSubCode).collect(Collectors.toList());
            // nin on processId excludes the directory's own processes, whose tree sub codes are
            // their process ids.
            criteria = Criteria.where("eventId").in(eventIds).and("processId").nin(processIds);
        }
        List<EventSubscribe> eventSubscribes = eventSubscribeMongoDao.find(new Query(criteria), EventSubscribe.class);
        if (!CollectionUtils.isEmpty(eventSubscribes)) {
            List<String> processIds = eventSubscribes.stream().map(EventSubscribe::getProcessId).collect(Collectors.toList());
            // The message lists every blocking subscription's process id, including repeats.
            throw new BusinessException("Event are related by these pocesses: " + processIds);
        }
    }

    /**
     * Same reference check as checkEventIsRelated but fed plain lists of event object ids and
     * process ids; a null event list returns at once and a null process list counts as no
     * processes.
     */
    private void checkEventIfRelated(List<String> eventCodes, List<String> processCodes) {
        if (CollectionUtils.isEmpty(eventCodes)) {
            return;
        }
        List<Event> events = eventMongoDao.find(new Query(Criteria.where("_id").in(eventCodes)));
        List<String> eventIds = events.stream().map(Event::getEventId).collect(Collectors.toList());
        Criteria criteria;
        if (CollectionUtils.isEmpty(processCodes)) {
            criteria = Criteria.where("eventId").in(eventIds);
        } else {
            criteria = Criteria.where("eventId").in(eventIds).and("processId").nin(processCodes);
        }
        List<EventSubscribe> eventSubscribes = eventSubscribeMongoDao.find(new Query(criteria), EventSubscribe.class);
        if (!CollectionUtils.isEmpty(eventSubscribes)) {
            List<String> processIds = eventSubscribes.stream().map(EventSubscribe::getProcessId).collect(Collectors.toList());
            throw new BusinessException("Event are related by these pocesses: " + processIds);
        }
    }


    /**
     * Returns the first top-level folder of the requested type from the stored directory, or null
     * when the directory or a matching folder is missing. For the model-design type, each child
     * path gets "/serviceCode" appended in memory, as in queryList; the directory's tree and that
     * folder's child list must be non-null.
     */
    @Override
    public BusinessDirTreeInfo businessPartRefresh(BusinessPartRefreshRequest businessPartRefreshRequest) {
        String businessCode = businessPartRefreshRequest.getBusinessCode();
        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            return null;
        }
        String type = businessPartRefreshRequest.getType();
        List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
        // The loop returns on the first match, so later folders of the same type are never
        // returned.
        for (BusinessDirTreeInfo businessTemp : businessDirTree) {
            if (StringUtils.isNotBlank(businessTemp.getType()) && businessTemp.getType().equals(type)) {
                //添加service代号
                if(type.equals(BusinessDirEnum.MODEL_DESIGN.getType())){
                    List<BusinessDirTreeInfo> trees = businessTemp.getBusinessDirTree();
                    for(BusinessDirTreeInfo info : trees){
                        String path = info.getPath();
                        String serviceCode = info.getServiceCode();
                        info.setPath(path+"/"+serviceCode);
                    }
                }
                return businessTemp;
            }
        }
        return null;
    }


    /**
     * Returns a new directory object holding only the top-level folders typed as page design, with
     * the business code and page-design type set; a missing directory or empty tree yields an
     * empty BusinessDirModel rather than null.
     */
    @Override
    public BusinessDirModel queryPageDesign(BusinessQueryRequest businessQueryRequest) {
        String businessCode = businessQueryRequest.getBusinessCode();
        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null || CollUtil.isEmpty(businessDirModel.getBusinessDirTree())) {
            log.info("query businessDir is null");
            return new BusinessDirModel();
        }
        BusinessDirModel businessDirModelResult = new BusinessDirModel();
        businessDirModelResult.setBusinessCode(businessCode);
        businessDirModelResult.setType(BusinessDirEnum.PAGE_DESIGN.getType());
        List<BusinessDirTreeInfo> resultList = new ArrayList<>();
        for (BusinessDirTreeInfo businessTemp : businessDirModel.getBusinessDirTree()) {
            if (StringUtils.isNotBlank(businessTemp.getType()) && businessTemp.getType().equals(BusinessDirEnum.PAGE_DESIGN.getType())) {
                resultList.add(businessTemp);
            }
        }
        businessDirModelResult.setBusinessDirTree(resultList);
        return businessDirModelResult;
    }

    /**
     * Rebuilds the process folder from the process collection, oldest first, creating the folder
     * if absent and replacing its children, then saves the whole directory. A missing directory is
     * logged and skipped.
     */
    @Override
    public void businessDealProcess(String businessCode) {
        // 查询业务流程
        List<com.drarenor.athena.mongodb.domain.process.Process> processList = processMongoDao.findByBusinessCode(businessCode);

        // 通过时间正序排列
        processList.sort(Comparator.comparing(MongoBaseDto::getCreateDate));

        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("query businessDir is null");
            return;
        }
        Optional<List<BusinessDirTreeInfo>> optionalBusinessDirTree = Optional.ofNullable(businessDirModel.getBusinessDirTree());
        // A null tree becomes an empty list; it is set back on the model only when a folder is
        // added, which is the only case where it matters.
        List<BusinessDirTreeInfo> businessDirTree = optionalBusinessDirTree.orElseGet(ArrayList::new);
        // 业务树中没有业务流程父级菜单时补上
        if (CollUtil.isEmpty(businessDirTree) || businessDirTree
        .stream()
        .noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.BUSINESS_PROCESS.getType()))) {
            BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessCode, businessDirModel, BusinessDirEnum.BUSINESS_PROCESS.getName(), BusinessDirEnum.BUSINESS_PROCESS.getType());
            parentFolder.setServiceCode(businessDirModel.getServiceCode());
            businessDirTree.add(parentFolder);
            businessDirModel.setBusinessDirTree(businessDirTree);
        }

        // Folders with a blank type are skipped here, unlike businessDealDataView, which
        // dereferences every type.
        for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTree) {
            if (StringUtils.isNotBlank(businessDirTreeInfo.getType()) && businessDirTreeInfo.getType().equals(BusinessDirEnum.BUSINESS_PROCESS.getType())) {
                List<BusinessDirTreeInfo> businessDirDataViews = new ArrayList<>();
                for (com.drarenor.athena.mongodb.domain.process.Process process : processList) {
                    BusinessDirTreeInfo businessDateView = new BusinessDirTreeInfo();
                    businessDateView.setAutoGenerateFlag(false);
                    // Tree sub codes are process ids, which checkEventIsRelated relies on when
                    // excluding the directory's own processes.
                    businessDateView.setBusinessSubCode(process.getProcessId());
                    businessDateView.setBusinessSubName(process.getProcessName());
                    businessDateView.setBusinessCode(businessCode);
                    businessDateView.setLang(process.getLang());
                    businessDateView.setTriggerType(process.getTriggerType());
                    // 用processName多语言补上businessSubName多语言
                    Map<String, MultiLanguageDTO> lang = process.getLang();
                    // The process's "processName" translation is re-keyed as "businessSubName" in
                    // the process's own lang map.
                    if (lang != null && (lang.get("processName") != null)){
                        MultiLanguageDTO name = lang.get("processName");
                        lang.put("businessSubName",name);
                        businessDateView.setLang(lang);
                    }
                    businessDateView.setType(BusinessDirEnum.BUSINESS_PROCESS.getSubPath());
                    businessDateView.setPath(BusinessDirEnum.BUSINESS_PROCESS.getPath() + businessCode + "/" + process.getProcessId());
                    businessDirDataViews.add(businessDateView);
                }
                businessDirTreeInfo.setBusinessDirTree(businessDirDataViews);
            }
        }
        // 更新业务对象
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * Refreshes data views and processes, then rebuilds each page design's job node: the activity
     * with the page design's code supplies the name translations, and the node is removed and
     * re-added. Events are not refreshed here. Each page design costs one delete and one add, each
     * loading and saving the directory.
     */
    @Override
    public void businessRefreshAll(String businessCode) {
        // 数据结构
        businessDealDataView(businessCode);
        // 业务流程
        businessDealProcess(businessCode);
        // 页面设计
        Query query = new Query(Criteria.where("businessCode").is(businessCode));
        List<PageDesign> pageDesigns = mongoMultiVersionsRepositoryDecorator.find(query, PageDesign.class);
        if (!CollectionUtils.isEmpty(pageDesigns)) {
            for (PageDesign pageDesign : pageDesigns) {
                //获取event名称
                Query byCode = QueryUtils.findByCode(pageDesign.getCode());
                // The activity must exist and its lang must contain a "name" map, otherwise the
                // lookups below throw.
                Neo4jActivity neo4jActivity = mongoMultiVersionsRepositoryDecorator.findOne(byCode, Neo4jActivity.class);
                BusinessDirEvent businessDirEvent = new BusinessDirEvent();
                businessDirEvent.setBusinessCode(businessCode);
                businessDirEvent.setCode(pageDesign.getCode());
                businessDirEvent.setName(pageDesign.getName());
                Map<String, Map<String, String>> lang = neo4jActivity.getLang();
                Map<String, String> name = lang.get("name");
                Map<String, MultiLanguageDTO> mulLang = new HashMap<>();
                MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
                // Converts the activity's plain locale map into a MultiLanguageDTO for the three
                // locales the tree uses.
                multiLanguageDTO.setZh_CN(name.get("zh_CN"));
                multiLanguageDTO.setZh_TW(name.get("zh_TW"));
                multiLanguageDTO.setEn_US(name.get("en_US"));
                mulLang.put("name",multiLanguageDTO);
                businessDirEvent.setLang(mulLang);
                businessDirEvent.setCategory(pageDesign.getCategory());
                // Delete runs first because addPageDesign appends without checking for an existing
                // node with the same code.
                deletePageDesign(businessDirEvent);
                addPageDesign(businessDirEvent);
            }
        }
    }

    /**
     * Rebuilds the event folder from events whose bizCode matches, oldest first, replacing its
     * children and saving the directory. Unlike the data-view and process refreshes, no folder is
     * created when missing and the tree must be non-null with a type on every folder.
     */
    @Override
    public void businessDealEvents(String businessCode) {
        // 查询事件
        Criteria criteria = Criteria.where("bizCode").is(businessCode);
        Query query = new Query(criteria);

        List<Event> eventList = eventMongoDao.find(query);

        // 通过时间正序排列
        eventList.sort(Comparator.comparing(MongoBaseDto::getCreateDate));

        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("query businessDir is null");
            return;
        }
        List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
        for (BusinessDirTreeInfo businessDirTreeInfo : businessDirTree) {
            if (businessDirTreeInfo.getType().equals(BusinessDirEnum.EVENT.getType())) {
                List<BusinessDirTreeInfo> businessDirEvents = new ArrayList<>();
                for (Event event : eventList) {
                    BusinessDirTreeInfo businessEvent = new BusinessDirTreeInfo();
                    businessEvent.setAutoGenerateFlag(event.getAutoGenerateFlag());
                    // Sub codes are event object ids, which the delete paths pass to
                    // eventDeleteOfObjTree and checkEventIsRelated matches against _id.
                    businessEvent.setBusinessSubCode(event.getObjectId());
                    businessEvent.setBusinessSubName(event.getEventName());
                    businessEvent.setBusinessCode(businessCode);
                    businessEvent.setEventType(event.getEventType());
                    businessEvent.setLang(event.getLang());
                    businessEvent.setType(BusinessDirEnum.EVENT.getSubPath());
                    businessEvent.setPath(BusinessDirEnum.EVENT.getPath() + businessCode + "/" + event.getObjectId());
                    businessDirEvents.add(businessEvent);
                }
                businessDirTreeInfo.setBusinessDirTree(businessDirEvents);
            }
        }
        // 更新业务对象
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * Upserts the integration-automation record keyed by application, current IAM user id, tenant
     * id and type. An existing record only gets its jsonObject replaced, with an empty JSONObject
     * when the input has none, and its edit date and editor stay unchanged. A new record gets
     * identity fields, creation and edit stamps and the payload if present.
     */
    @Override
    public void autoInfoUpdate(JSONObject jsonObject) {
        IntegrationAutomationInfo integrationAutomationInfo = autoInfoQuery(jsonObject);
        Date date = new Date();
        // Read before the branch and needed only by the insert path; a missing current user throws
        // here in both paths.
        String userName = UserHelper.getCurrentUser().getName();
        // 存在则进行更新，不存在则新增
        if (null != integrationAutomationInfo) {
            // 更新
            if (null != jsonObject.get("jsonObject")) {
                // 转换jsonobject
                integrationAutomationInfo.setJsonObject(jsonObject.getJSONObject("jsonObject"));
            } else {
                // 直接赋值空
                integrationAutomationInfo.setJsonObject(new JSONObject());
            }
            integrationAutomationMongoDao.updateById(integrationAutomationInfo);
        } else {
            // 存储操作人
            IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
            // Spring's Assert throws IllegalArgumentException with this message when no tenant
            // info comes back for the token.
            Assert.notNull(iamTenantInfo, "getIamUserInfo 未获取到租户信息");
            // 为空是新增
            integrationAutomationInfo = new IntegrationAutomationInfo();
            integrationAutomationInfo.setApplication(jsonObject.getString("application"));
            integrationAutomationInfo.setUserId(iamTenantInfo.getId());
            integrationAutomationInfo.setTenantId(iamTenantInfo.getTenantId());
            integrationAutomationInfo.setType(jsonObject.getString("type"));
            if (null != jsonObject.get("jsonObject")) {
                // 转换jsonobject
                integrationAutomationInfo.setJsonObject(jsonObject.getJSONObject("jsonObject"));
            }
            integrationAutomationInfo.setCreateDate(date);
            integrationAutomationInfo.setEditDate(date);
            integrationAutomationInfo.setCreateBy(userName);
            integrationAutomationInfo.setEditBy(userName);
            // 保存
            integrationAutomationMongoDao.insert(integrationAutomationInfo);
        }

    }

    /**
     * Finds at most one record for the request's application and type under the current IAM user
     * and tenant; values are taken raw from the JSON, so a missing key matches documents where
     * that field is null or absent.
     */
    @Override
    public IntegrationAutomationInfo autoInfoQuery(JSONObject jsonObject) {
        IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(CurThreadInfoUtils.getIamToken());
        Assert.notNull(iamTenantInfo, "getIamUserInfo 未获取到租户信息");
        Criteria criteria = Criteria.where("application").is(jsonObject.get("application"))
                .and("userId").is(iamTenantInfo.getId())
                .and("tenantId").is(iamTenantInfo.getTenantId())
                .and("type").is(jsonObject.get("type"));
        Query query = new Query(criteria);

        return integrationAutomationMongoDao.findOne(query);
    }

    /**
     * Renames every job child whose sub code equals the event code and, when the event carries a
     * "name" translation, sets its lang with that translation re-keyed as "businessSubName". The
     * directory is saved even when nothing matched.
     */
    private void updatePageDesign(BusinessDirEvent businessDirEvent) {
        String businessCode = businessDirEvent.getBusinessCode();
        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("query businessDir is null");
            return;
        }
        List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
        if (CollUtil.isEmpty(businessDirTree)) {
            return;
        }
        for (BusinessDirTreeInfo businessDirPageDesign : businessDirTree) {
            // Only children of job folders are searched; page-design nodes stored elsewhere are
            // not renamed.
            if (BusinessDirEnum.JOB.getType().equals(businessDirPageDesign.getType())) {
                List<BusinessDirTreeInfo> businessDirTreeJobs = businessDirPageDesign.getBusinessDirTree();
                if (CollectionUtils.isNotEmpty(businessDirTreeJobs)) {
                    for (BusinessDirTreeInfo businessDirTreeJob : businessDirTreeJobs) {
                        if (StringUtils.isNotBlank(businessDirTreeJob.getBusinessSubCode()) && businessDirTreeJob.getBusinessSubCode().equals(businessDirEvent.getCode())) {
                            businessDirTreeJob.setBusinessSubName(businessDirEvent.getName());
                            Map<String, MultiLanguageDTO> lang = businessDirEvent.getLang();
                            if (lang != null && (lang.get("name") != null)){
                                MultiLanguageDTO name = lang.get("name");
                                lang.put("businessSubName",name);
                                businessDirTreeJob.setLang(lang);
                            }
                        }
                    }
                }
            }
        }
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * Removes every job child whose sub code equals the event code, across all job folders, and
     * saves the directory whether or not anything was removed.
     */
    private void deletePageDesign(BusinessDirEvent businessDirEvent) {
        String businessCode = businessDirEvent.getBusinessCode();
        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("query businessDir is null");
            return;
        }
        List<BusinessDirTreeInfo> businessDirTree = businessDirModel.getBusinessDirTree();
        if (CollUtil.isEmpty(businessDirTree)) {
            return;
        }
        for (BusinessDirTreeInfo businessDirTreeTemp : businessDirTree) {
            if (BusinessDirEnum.JOB.getType().equals(businessDirTreeTemp.getType())) {
                List<BusinessDirTreeInfo> businessDirTreeJobs = businessDirTreeTemp.getBusinessDirTree();
                if (CollectionUtils.isNotEmpty(businessDirTreeJobs)) {
                    businessDirTreeJobs.removeIf(businessDirTreeJob -> StringUtils.isNotBlank(businessDirTreeJob.getBusinessSubCode()) && businessDirTreeJob.getBusinessSubCode().equals(businessDirEvent.getCode()));
                }
            }
        }
        businessMongoDao.updateById(businessDirModel);
    }

    /**
     * Appends a page-design node under each job folder, creating the folder first if absent, then
     * saves the directory and calls pageDesignService.queryByCode with the code and "rule". Child
     * nodes depend on the event's category: single-document categories get one design node,
     * double-document categories get browse and edit nodes, any other category gets none. No check
     * is made for an existing node with the same code.
     */
    private void addPageDesign(BusinessDirEvent businessDirEvent) {
        String businessCode = businessDirEvent.getBusinessCode();
        // 查询业务对象
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.info("query businessDir is null");
            return;
        }
        List<BusinessDirTreeInfo> businessDirTree = Optional.ofNullable(businessDirModel.getBusinessDirTree()).orElseGet(ArrayList::new);
        // 将工作列入到业务目录树
        if (CollUtil.isEmpty(businessDirTree) || businessDirTree
                .stream()
                .noneMatch(info -> Objects.equals(info.getType(), BusinessDirEnum.JOB.getType()))) {
            // Unlike the data-view and process refreshes, the created job folder gets no service
            // code here.
            BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(), businessDirModel, BusinessDirEnum.JOB.getName(), BusinessDirEnum.JOB.getType());
            businessDirTree.add(parentFolder);
            businessDirModel.setBusinessDirTree(businessDirTree);
        }
        if (CollUtil.isNotEmpty(businessDirTree)) {
            for (BusinessDirTreeInfo businessDirTreeTemp : businessDirTree) {
                if (BusinessDirEnum.JOB.getType().equals(businessDirTreeTemp.getType())) {
                    // 三层
                    BusinessDirTreeInfo businessDirPageDesign = new BusinessDirTreeInfo();
                    businessDirPageDesign.setBusinessCode(businessCode);
                    businessDirPageDesign.setBusinessSubCode(businessDirEvent.getCode());
                    businessDirPageDesign.setBusinessSubName(businessDirEvent.getName());
                    businessDirPageDesign.setType(BusinessDirEnum.PAGE_DESIGN.getType());
                    businessDirPageDesign.setLang(businessDirEvent.getLang());
                    // 用name多语言补上businessSubName多语言
                    Map<String, MultiLanguageDTO> lang = businessDirEvent.getLang();
                    if (lang != null && (lang.get("name") != null)){
                        MultiLanguageDTO name = lang.get("name");
                        lang.put("businessSubName",name);
                        businessDirPageDesign.setLang(lang);
                    }
                    businessDirPageDesign.setModelId(businessDirModel.getModelId());
                    businessDirPageDesign.setServiceCode(businessDirModel.getServiceCode());
                    String category = businessDirEvent.getCategory();
                    businessDirPageDesign.setCategory(category);

                    // 多语言返回
                    Map<String,String> content = new HashMap<>();
                    content.put(BusinessDirEnum.DATA_ENTRY_DESIGN.getType(), BusinessDirEnum.DATA_ENTRY_DESIGN.getName());
                    content.put(BusinessDirEnum.DATA_ENTRY_BROWSE.getType(), BusinessDirEnum.DATA_ENTRY_BROWSE.getName());
                    content.put(BusinessDirEnum.DATA_ENTRY_EDIT.getType(), BusinessDirEnum.DATA_ENTRY_EDIT.getName());
                    content.put(BusinessDirEnum.DATA_ENTRY_RULE.getType(), BusinessDirEnum.DATA_ENTRY_RULE.getName());
                    // Labels are translated inside the loop, once per job folder.
                    Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang = translateService.translateBatch(content, "businessSubName");

                    List<BusinessDirTreeInfo> businessPageDesigns = new ArrayList<>();
                    // A switch on a String throws on null, so the event must carry a category.
                    switch (category) {
                        case "SIGN-DOCUMENT":
                        case "TREEDATA-SINGLE-DOCUMENT":
                            BusinessDirTreeInfo duoLanBusinessPageDesign = getDuoLanBusinessPageDesign(businessDirEvent.getCode(), businessCode, businessSubNameLang);
                            businessPageDesigns.add(duoLanBusinessPageDesign);
                            break;
                        case "DOUBLE-DOCUMENT-FORM":
                        case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                        case "DOUBLE-DOCUMENT":
                        case "DOUBLE-DOCUMENT-MULTI":
                        case "TREEDATA-DOUBLE-DOCUMENT":
                        case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                            BusinessDirTreeInfo brownBusinessPageDesign = getBrownBusinessPageDesign(businessDirEvent.getCode(), businessCode, businessSubNameLang);
                            BusinessDirTreeInfo editBusinessPageDesign = getEditBusinessPageDesign(businessDirEvent.getCode(), businessCode, businessSubNameLang);
                            businessPageDesigns.add(brownBusinessPageDesign);
                            businessPageDesigns.add(editBusinessPageDesign);
                            break;
                        default:
                            break;
                    }
                    businessDirPageDesign.setBusinessDirTree(businessPageDesigns);
                    // Appends to the job folder's existing child list, which must be non-null.
                    businessDirTreeTemp.getBusinessDirTree().add(businessDirPageDesign);
                    // 更新业务对象，然后调用页面设计查询
                    businessMongoDao.updateById(businessDirModel);
                    pageDesignService.queryByCode(businessDirEvent.getCode(), "rule");
                }
            }
        }
    }

    /**
     * Builds a rule node whose action id comes from the model's "targetProd" custom property
     * (empty string when custom properties are empty) and its "generateApiScriptId" extension
     * property (null when extension properties are empty). The model must exist for the code and
     * service code. Path example: PAGE_DESIGN path G, BN001, page p1, rule sub path R give "G" +
     * "BN001/p1" + "R".
     */
    private BusinessDirTreeInfo getRuleBusinessPageDesign(String pageDesignCode, String businessCode, String modelId, String serviceCode, Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang) {
        BusinessDirTreeInfo businessPageDesign = new BusinessDirTreeInfo();
        businessPageDesign.setBusinessSubCode(pageDesignCode);
        businessPageDesign.setBusinessSubName(BusinessDirEnum.DATA_ENTRY_RULE.getName());
        businessPageDesign.setLang(businessSubNameLang.get(BusinessDirEnum.DATA_ENTRY_RULE.getType()));
        businessPageDesign.setType(BusinessDirEnum.DATA_ENTRY_RULE.getType());
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelId, serviceCode);
        String targetProd = "";
        String scriptId = null;
        Map<String, String> customProperties = pageDesignModel.getCustomProperties();
        if(MapUtils.isNotEmpty(customProperties)){
            targetProd = customProperties.get("targetProd");
        }
        if(MapUtils.isNotEmpty(pageDesignModel.getExtProperties())){
            scriptId = (String) pageDesignModel.getExtProperties().get("generateApiScriptId");
        }
        Model model = pageDesignModel.getModel();
        ActionIdAutoGenerationDto actionIdAutoGenerationDto = new ActionIdAutoGenerationDto(serviceCode, modelId,
                OperationEnum.GET, "actionId","tableType",targetProd,scriptId);
        String actionId = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGenerationDto, model);
        businessPageDesign.setActionId(actionId);
        businessPageDesign.setPath(BusinessDirEnum.PAGE_DESIGN.getPath() + businessCode + "/" + pageDesignCode + BusinessDirEnum.DATA_ENTRY_RULE.getSubPath());
        return businessPageDesign;
    }

    /**
     * Builds the single design node for a single-document page; e.g. G, BN001, p1 and the design
     * sub path S give "G" + "BN001/p1" + "S".
     */
    private BusinessDirTreeInfo getDuoLanBusinessPageDesign(String pageDesignCode, String businessCode, Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang) {
        BusinessDirTreeInfo businessPageDesign = new BusinessDirTreeInfo();
        businessPageDesign.setBusinessSubCode(pageDesignCode);
        businessPageDesign.setBusinessSubName(BusinessDirEnum.DATA_ENTRY_DESIGN.getName());
        businessPageDesign.setLang(businessSubNameLang.get(BusinessDirEnum.DATA_ENTRY_DESIGN.getType()));
        businessPageDesign.setType(BusinessDirEnum.DATA_ENTRY_DESIGN.getType());
        businessPageDesign.setPath(BusinessDirEnum.PAGE_DESIGN.getPath() + businessCode + "/" + pageDesignCode + BusinessDirEnum.DATA_ENTRY_DESIGN.getSubPath());
        return businessPageDesign;
    }

    /**
     * Builds the browse node for double-document pages, with the browse label, translation and sub
     * path.
     */
    private BusinessDirTreeInfo getBrownBusinessPageDesign(String pageDesignCode, String businessCode, Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang) {
        BusinessDirTreeInfo businessPageDesign = new BusinessDirTreeInfo();
        businessPageDesign.setBusinessSubCode(pageDesignCode);
        businessPageDesign.setBusinessSubName(BusinessDirEnum.DATA_ENTRY_BROWSE.getName());
        businessPageDesign.setLang(businessSubNameLang.get(BusinessDirEnum.DATA_ENTRY_BROWSE.getType()));
        businessPageDesign.setType(BusinessDirEnum.DATA_ENTRY_BROWSE.getType());
        businessPageDesign.setPath(BusinessDirEnum.PAGE_DESIGN.getPath() + businessCode + "/" + pageDesignCode + BusinessDirEnum.DATA_ENTRY_BROWSE.getSubPath());
        return businessPageDesign;
    }

    /**
     * Same as the browse node except the path ends with the API browse sub path; type, name and
     * lang stay those of the ordinary browse node.
     */
    private BusinessDirTreeInfo getBrownBusinessPageDesign4ApiModel(String pageDesignCode, String businessCode, Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang) {
        BusinessDirTreeInfo businessPageDesign = new BusinessDirTreeInfo();
        businessPageDesign.setBusinessSubCode(pageDesignCode);
        businessPageDesign.setBusinessSubName(BusinessDirEnum.DATA_ENTRY_BROWSE.getName());
        businessPageDesign.setLang(businessSubNameLang.get(BusinessDirEnum.DATA_ENTRY_BROWSE.getType()));
        businessPageDesign.setType(BusinessDirEnum.DATA_ENTRY_BROWSE.getType());
        businessPageDesign.setPath(BusinessDirEnum.PAGE_DESIGN.getPath() + businessCode + "/" + pageDesignCode + BusinessDirEnum.DATA_ENTRY_BROWSE_FOR_API.getSubPath());
        return businessPageDesign;
    }

    /**
     * Builds the edit node paired with the browse node for double-document pages.
     */
    private BusinessDirTreeInfo getEditBusinessPageDesign(String pageDesignCode, String businessCode, Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang) {
        BusinessDirTreeInfo businessPageDesign = new BusinessDirTreeInfo();
        businessPageDesign.setBusinessSubCode(pageDesignCode);
        businessPageDesign.setBusinessSubName(BusinessDirEnum.DATA_ENTRY_EDIT.getName());
        businessPageDesign.setLang(businessSubNameLang.get(BusinessDirEnum.DATA_ENTRY_EDIT.getType()));
        businessPageDesign.setType(BusinessDirEnum.DATA_ENTRY_EDIT.getType());
        businessPageDesign.setPath(BusinessDirEnum.PAGE_DESIGN.getPath() + businessCode + "/" + pageDesignCode + BusinessDirEnum.DATA_ENTRY_EDIT.getSubPath());
        return businessPageDesign;
    }

    /**
     * Creates an API-typed model and its directory, then one model per distinct related API in the
     * relate columns. Main model fields come from the bound API's response object when its
     * metadata is found; no API is created for any of them. Related models are flagged as
     * reference associations, so an existing directory for them returns an empty response instead
     * of failing. Only the main model's response is returned.
     */
    @Override
    public BusinessAddResponse createModel(ApiModelInfo apiModelInfo, String token) {
        // 初始化模型信息
        BusinessAddRequest businessAddRequest = new BusinessAddRequest();
        businessAddRequest.setApplication(apiModelInfo.getApplication());
        businessAddRequest.setModelType(ModelTypeEnum.API.getType());
        businessAddRequest.setServiceCode(apiModelInfo.getServiceCode());
        businessAddRequest.setCode(apiModelInfo.getApiModelCode());

        // 校验模型存在，删除旧模型并且构建新模型
        List<ApiModelInfo.ChangeModelInfo> changeModelInfos = apiService.checkModelCodeExist(apiModelInfo, businessAddRequest);
        // 根据绑定的API查询
        ActionMetaData actionMetaData = actionService.getActionMetaData(apiModelInfo.getApiName());
        if (ObjectUtils.isNotEmpty(actionMetaData)) {
            businessAddRequest.setModelFields(
                    apiService.generateFieldsByApi(actionMetaData.getResponse_object(), apiModelInfo.getRelateColumnList(), apiModelInfo.getServiceCode(), apiModelInfo.getChangeModelCodeList()));
        }
        // 不需要创建API
        businessAddRequest.setNeedCreateApi(false);
        businessAddRequest.setName(apiModelInfo.getApiModelName());
        Map<String, MultiLanguageDTO> mainLang = new HashMap<>();
        // apiModelInfo's lang map must be non-null; its "apiModelName" entry serves as both name
        // and description translation.
        mainLang.put("name", apiModelInfo.getLang().get("apiModelName"));
        mainLang.put("description", apiModelInfo.getLang().get("apiModelName"));
        businessAddRequest.setLang(mainLang);
        businessAddRequest.setBindApiList(apiModelInfo.getBindApiList());
        businessAddRequest.setApiName(apiModelInfo.getApiName());
        businessAddRequest.setApiType(apiModelInfo.getApiType());
        businessAddRequest.setAddSourceType(apiModelInfo.getAddSourceType());

        // 组装模型引用关系
        apiService.assemblyPath4ApiBindAciton(apiModelInfo, businessAddRequest, changeModelInfos, actionMetaData);

        // 创建主模型目录
        BusinessAddResponse businessAddResponse = businessAssignAdd(businessAddRequest, token);

        // 根据API-RESPONSE的关联表格创建关联模型
        List<RelateColumnInfo> relateColumnList = apiModelInfo.getRelateColumnList();
        if (CollUtil.isNotEmpty(relateColumnList)) {
            Map<String, String> uniqueReferences = new HashMap<>();
            for (RelateColumnInfo relateColumnInfo : relateColumnList) {
                // Only API-typed columns are used, once per relate id; e.g. two columns both
                // relating "api.x" create one model.
                if (StringUtils.equals(ModelTypeEnum.API.getType(), relateColumnInfo.getRelatedType()) && !uniqueReferences.containsKey(relateColumnInfo.getRelate())) {
                    BusinessAddRequest relateBusinessAddRequest = new BusinessAddRequest();
                    relateBusinessAddRequest.setApplication(apiModelInfo.getApplication());
                    relateBusinessAddRequest.setModelType(ModelTypeEnum.API.getType());

                    relateBusinessAddRequest.setServiceCode(apiModelInfo.getServiceCode());
                    // The relate id is used as an action id; when no metadata is found the column
                    // is skipped and the id is not recorded, so a later column with the same id
                    // looks it up again.
                    ActionMetaData relateActionMetaData = actionMetadataMongoDao.findByActionId(relateColumnInfo.getRelate());
                    if (ObjectUtils.isNotEmpty(relateActionMetaData)) {
                        relateBusinessAddRequest.setModelFields(
                                apiService.generateFieldsByApi(relateActionMetaData.getResponse_object(), null, null, apiModelInfo.getChangeModelCodeList()));
                        // 不需要创建API
                        relateBusinessAddRequest.setNeedCreateApi(false);
                        // 根据response_object生成code和name
                        relateBusinessAddRequest.setCode(relateActionMetaData.getResponse_object().getData_name());
                        MultiLanguageDTO description = relateActionMetaData.getResponse_object().getDescription();
                        relateBusinessAddRequest.setName((String) description.getZh_CN());
                        // 将模型用API名称保存到模型示例
                        relateBusinessAddRequest.setApiName(relateColumnInfo.getRelate());
                        relateBusinessAddRequest.setApiType(relateColumnInfo.getRelatedApiType());
                        // Getting lang from actionMetadata response_object description
                        Map<String, MultiLanguageDTO> relateLang = new HashMap<>();
                        relateLang.put("name", description);
                        relateLang.put("description", description);
                        relateBusinessAddRequest.setLang(relateLang);
                    } else {
                        continue;
                    }
                    // 关联的模型需要添加绑定关系，进行指纹注册
                    relateBusinessAddRequest.setBindApiList(relateColumnInfo.getBindApiList());
                    // 做一个标记，关联的模型只关联到数据绑定模型上
                    relateBusinessAddRequest.setIsReferenceAssociation(true);
                    // 创建关联表模型目录
                    businessAssignAdd(relateBusinessAddRequest, token);
                    // Recorded after the add, mapping the relate id to the model code created for
                    // it.
                    uniqueReferences.put(relateColumnInfo.getRelate(), relateBusinessAddRequest.getCode());
                }
            }
        }
        return businessAddResponse;
    }

    /**
     * Rebuilds the trees of all directories of an application, including the "other" one, from
     * seven source collections loaded once for all business codes. Folders appear in a fixed order
     * (model design, data view, job, event, process, monitor, service) and only when they have
     * items. Directories with no items are deleted from the database, even though this is a query.
     * The rest are returned with "other" last and the others newest first; in individual-case
     * requests each also gets canRollBack.
     */
    @Override
    public List<BusinessDirModel> queryBusinessList(String application, String businessCode) {

        List<BusinessDirModel> result = new ArrayList<>();
        Criteria criteria = Criteria.where("application").is(application);
        if(StringUtils.isNotBlank(businessCode)) {
            criteria.and("businessCode").is(businessCode);
        }
        Query query = new Query(criteria);
        List<BusinessDirModel> businessDirModels = businessMongoDao.find(query);
        if(CollectionUtils.isEmpty(businessDirModels)) {
            return result;
        }

        List<String> businessCodeList = businessDirModels.stream().map(BusinessDirModel::getBusinessCode).collect(Collectors.toList());

        //为了减少mongo查询次数，业务对象分别都一次性查询对应的数据返回，比如page_design_model
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCodes(businessCodeList);
        // groupingBy throws on a null key, so each returned item must carry its business code
        // field.
        Map<String, List<PageDesignModel>> businessCodePageDesignModelsMap = CollectionUtils.isEmpty(pageDesignModels) ?
                new HashMap<>() : pageDesignModels.stream().collect(Collectors.groupingBy(PageDesignModel::getRelateBusinessCode));
        List<DataView> dataViews = dataViewMongoDao.findByBusinessCodes(businessCodeList);
        Map<String, List<DataView>> businessCodeDataViewsMap = CollectionUtils.isEmpty(dataViews) ?
                new HashMap<>() : dataViews.stream().collect(Collectors.groupingBy(DataView::getBusinessCode));
        List<PageDesign> pageDesigns = pageDesignDao.findByBusinessCodes(businessCodeList);
        Map<String, List<PageDesign>> businessCodePageDesignsMap = CollectionUtils.isEmpty(pageDesigns) ?
                new HashMap<>() : pageDesigns.stream().collect(Collectors.groupingBy(PageDesign::getBusinessCode));
        List<Event> events = eventMongoDao.findByBusinessCodes(businessCodeList);
        Map<String, List<Event>> businessCodeEventsMap = CollectionUtils.isEmpty(events) ?
                new HashMap<>() : events.stream().collect(Collectors.groupingBy(Event::getBizCode));
        List<com.drarenor.athena.mongodb.domain.process.Process> processes = processMongoDao.findByBusinessCodes(businessCodeList);
        Map<String, List<com.drarenor.athena.mongodb.domain.process.Process>> businessCodeProcessesMap = CollectionUtils.isEmpty(processes) ?
                new HashMap<>() : processes.stream().collect(Collectors.groupingBy(com.drarenor.athena.mongodb.domain.process.Process::getBusinessCode));
        Criteria monitorRuleCriteria = Criteria.where("businessCode").in(businessCodeList);
        List<MonitorRule> monitorRules = mongoMultiVersionsRepositoryDecorator.find(Query.query(monitorRuleCriteria), MonitorRule.class);
        Map<String, List<MonitorRule>> businessCodeMonitorRulesMap = CollectionUtils.isEmpty(monitorRules) ?
                new HashMap<>() : monitorRules.stream().collect(Collectors.groupingBy(MonitorRule::getBusinessCode));
        List<AdTemplate> adTemplates = adTemplateMongoDao.findByBusinessCodes(businessCodeList);
        Map<String, List<AdTemplate>> businessCodeAdTemplatesMap = CollectionUtils.isEmpty(adTemplates) ?
                new HashMap<>() : adTemplates.stream().collect(Collectors.groupingBy(AdTemplate::getBusinessCode));

        for(BusinessDirModel businessDirModel : businessDirModels) {
            // The stored tree is discarded and rebuilt in memory; apart from the deletion below,
            // nothing built here is saved.
            businessDirModel.setBusinessDirTree(new ArrayList<>());
            //modelDesign
            this.handleModelDesign(businessDirModel, businessCodePageDesignModelsMap.get(businessDirModel.getBusinessCode()));

            //dataView
            this.handleDataView(businessDirModel,businessCodeDataViewsMap.get(businessDirModel.getBusinessCode()));

            //handleHomeWork
            this.handleHomeWork(businessDirModel,businessCodePageDesignsMap.get(businessDirModel.getBusinessCode()));

            //handleEvent
            this.handleEvent(businessDirModel,businessCodeEventsMap.get(businessDirModel.getBusinessCode()));

            //handleBusinessProcess
            this.handleBusinessProcess(businessDirModel,businessCodeProcessesMap.get(businessDirModel.getBusinessCode()));

            //handleDetect
            this.handleDetect(businessDirModel,businessCodeMonitorRulesMap.get(businessDirModel.getBusinessCode()));

            //handleService
            this.handleService(businessDirModel, businessCodeAdTemplatesMap.get(businessDirModel.getBusinessCode()));

        }
        // Directories that ended with an empty tree have no model, view, page, event, process,
        // rule or template left, so their documents are removed.
        List<BusinessDirModel> businessDirModelWithoutContent = businessDirModels.stream().filter(b -> CollectionUtils.isEmpty(b.getBusinessDirTree())).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(businessDirModelWithoutContent)) {
            businessDirModelWithoutContent.forEach(b -> businessMongoDao.deleteByBusinessCode(b.getBusinessCode()));
        }
        // "Other" directories sort after everything else; remaining ones are ordered by createDate
        // descending, which must be non-null.
        result = businessDirModels.stream().filter(b -> CollectionUtils.isNotEmpty(b.getBusinessDirTree()))
                .sorted((b1,b2) -> {
                    // other业务对象排在最后，其余按创建时间倒序
                    if (Boolean.TRUE.equals(b1.getIsOther())) return 1;
                    if (Boolean.TRUE.equals(b2.getIsOther())) return -1;
                    return b2.getCreateDate().compareTo(b1.getCreateDate());
                }).collect(Collectors.toList());

        // In an individual-case request, each directory is flagged as rollback-capable when a copy
        // with the same code exists in the "<branch>_bak" database, e.g. "develop" checks
        // "develop_bak".
        if(Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase()) && CollectionUtils.isNotEmpty(result)) {
            List<String> businessCodes = result.stream().map(BusinessDirModel::getBusinessCode).collect(Collectors.toList());
            String branch = CurThreadInfoUtils.getBranchKey();
            // 查询back库下的业务对象
            String bakBranch = branch + "_bak";
            List<BusinessDirModel> businessDirModelList = SwitchDatabaseUtils.switchBranchDatabase(bakBranch, () -> businessMongoDao.findByCodes(businessCodes));
            Map<String, BusinessDirModel> bakBusinessCodeBusinessDirModelMap = CollectionUtils.isEmpty(businessDirModelList) ? new HashMap<>()
                    : businessDirModelList.stream().collect(Collectors.toMap(BusinessDirModel::getBusinessCode, Function.identity()));
            result.forEach(b -> b.setCanRollBack(Objects.nonNull(bakBusinessCodeBusinessDirModelMap.get(b.getBusinessCode()))));
        }
        return result;
    }

    /**
     * 处理模型设计逻辑
     * @param businessDirModel
     * @param pageDesignModels
     */
    private void handleModelDesign(BusinessDirModel businessDirModel,
                                   List<PageDesignModel> pageDesignModels){
        // An empty list adds no folder, which keeps empty folder types out of the rebuilt tree.
        if(CollectionUtils.isEmpty(pageDesignModels)) {
            return;
        }
        BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(),
                businessDirModel, BusinessDirEnum.MODEL_DESIGN.getName(), BusinessDirEnum.MODEL_DESIGN.getType());
        businessDirModel.getBusinessDirTree().add(parentFolder);
        // Oldest first; items with a null createDate are treated as the epoch and come first.
        // Paths include the service code, e.g. "P" + "BN001/orders/svc".
        parentFolder.setBusinessDirTree(pageDesignModels.stream()
                .sorted(Comparator.comparing(p -> null == p.getCreateDate() ? Date.from(Instant.EPOCH) : p.getCreateDate()))
            .map(model -> {
            BusinessDirTreeInfo modelInfo = new BusinessDirTreeInfo().setBusinessSubCode(model.getCode())
                    .setBusinessSubName(model.getName())
                    .setLang(BusinessResourceTreeUtil.handleModelMultiLang(model.getLang()))
                    .setBusinessCode(model.getRelateBusinessCode())
                    .setServiceCode(model.getServiceCode())
                    .setType(BusinessDirEnum.MODEL.getType())
                    .setPath( BusinessDirEnum.MODEL.getPath() + businessDirModel.getBusinessCode() +
                            "/" + model.getCode() + "/" + model.getServiceCode());
            return modelInfo;
        }).collect(Collectors.toList()));

    }


    /**
     * 处理数据structure
     * @param businessDirModel
     * @param dataViews
     */
    private void handleDataView(BusinessDirModel businessDirModel,
                                List<DataView> dataViews){
        // Same node mapping as businessDealDataView, but built in memory for the rebuilt tree;
        // null createDates sort first as the epoch.
        if(CollectionUtils.isEmpty(dataViews)) {
            return;
        }
        BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(),
                businessDirModel, BusinessDirEnum.DATA_VIEW.getName(), BusinessDirEnum.DATA_VIEW.getType());
        businessDirModel.getBusinessDirTree().add(parentFolder);
        parentFolder.setBusinessDirTree(dataViews.stream()
                .sorted(Comparator.comparing(p -> null == p.getCreateDate() ? Date.from(Instant.EPOCH) : p.getCreateDate()))
                .map(dataView -> {
            BusinessDirTreeInfo dataViewInfo = new BusinessDirTreeInfo();
            dataViewInfo.setAutoGenerateFlag(false);
            dataViewInfo.setDefaultView(dataView.getIsDefault());
            dataViewInfo.setBusinessSubCode(dataView.getCode());
            dataViewInfo.setBusinessSubName(dataView.getName());
            dataViewInfo.setServiceCode(dataView.getProductCode());
            dataViewInfo.setBusinessCode(businessDirModel.getBusinessCode());
            // 默认页面设计，模型代号
            dataViewInfo.setModelId(dataView.getModelId());
            dataViewInfo.setLang(dataView.getLang());
            dataViewInfo.setViewType(dataView.getViewType());
            dataViewInfo.setCreateDate(dataView.getCreateDate());
            dataViewInfo.setActionType(dataView.getActionType());
            // 用name多语言补上businessSubName多语言
            Map<String, MultiLanguageDTO> lang = dataView.getLang();
            if (lang != null && (lang.get("name") != null)){
                MultiLanguageDTO name = lang.get("name");
                // Mutates the data view's own lang map to add the "businessSubName" alias.
                lang.put("businessSubName",name);
                dataViewInfo.setLang(lang);
            }
            dataViewInfo.setType(BusinessDirEnum.DATA_VIEW.getSubPath());
            dataViewInfo.setPath(BusinessDirEnum.DATA_VIEW.getPath() + businessDirModel.getBusinessCode() + "/" + dataView.getCode());
            return dataViewInfo;
        }).collect(Collectors.toList()));
    }

    /**
     * 处理homeWork
     * @param businessDirModel
     * @param pageDesigns
     */
    private void handleHomeWork(BusinessDirModel businessDirModel, List<PageDesign> pageDesigns) {
        // Builds the job folder with one page-design node per page design, oldest first, each
        // carrying the directory's model id and service code. Children follow the category rule of
        // addPageDesign: one design node for single-document categories, browse and edit nodes for
        // double-document ones, none otherwise.
        if(CollectionUtils.isEmpty(pageDesigns)) {
            return;
        }
        BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(), businessDirModel, BusinessDirEnum.JOB.getName(), BusinessDirEnum.JOB.getType());
        businessDirModel.getBusinessDirTree().add(parentFolder);

        // 多语言返回
        Map<String,String> content = new HashMap<>();
        content.put(BusinessDirEnum.DATA_ENTRY_DESIGN.getType(), BusinessDirEnum.DATA_ENTRY_DESIGN.getName());
        content.put(BusinessDirEnum.DATA_ENTRY_BROWSE.getType(), BusinessDirEnum.DATA_ENTRY_BROWSE.getName());
        content.put(BusinessDirEnum.DATA_ENTRY_EDIT.getType(), BusinessDirEnum.DATA_ENTRY_EDIT.getName());
        // Translated once per call and shared by every page-design node below.
        Map<String, Map<String, MultiLanguageDTO>> businessSubNameLang = translateService.translateBatch(content, "businessSubName");

        parentFolder.setBusinessDirTree(pageDesigns.stream()
                .sorted(Comparator.comparing(p -> null == p.getCreateDate() ? Date.from(Instant.EPOCH) : p.getCreateDate()))
            .map(pageDesign -> {
                BusinessDirTreeInfo pageDesignInfo = new BusinessDirTreeInfo();
                pageDesignInfo.setBusinessCode(businessDirModel.getBusinessCode());
                pageDesignInfo.setBusinessSubCode(pageDesign.getCode());
                pageDesignInfo.setBusinessSubName(pageDesign.getName());
                pageDesignInfo.setType(BusinessDirEnum.PAGE_DESIGN.getType());
                pageDesignInfo.setLang(pageDesign.getLang());
                pageDesignInfo.setModelId(businessDirModel.getModelId());
                pageDesignInfo.setServiceCode(businessDirModel.getServiceCode());
                pageDesignInfo.setCategory(pageDesign.getCategory());

                List<BusinessDirTreeInfo> businessPageDesigns = new ArrayList<>();
                // A switch on a String throws on null, so every page design needs a category.
                switch (pageDesign.getCategory()) {
                    case "SIGN-DOCUMENT":
                    case "TREEDATA-SINGLE-DOCUMENT":
                        BusinessDirTreeInfo duoLanBusinessPageDesign = getDuoLanBusinessPageDesign(pageDesign.getCode(), businessDirModel.getBusinessCode(), businessSubNameLang);
                        businessPageDesigns.add(duoLanBusinessPageDesign);
                        break;
                    case "DOUBLE-DOCUMENT-FORM":
                    case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                    case "DOUBLE-DOCUMENT":
                    case "DOUBLE-DOCUMENT-MULTI":
                    case "TREEDATA-DOUBLE-DOCUMENT":
                    case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                        BusinessDirTreeInfo brownBusinessPageDesign = getBrownBusinessPageDesign(pageDesign.getCode(), businessDirModel.getBusinessCode(), businessSubNameLang);
                        BusinessDirTreeInfo editBusinessPageDesign = getEditBusinessPageDesign(pageDesign.getCode(), businessDirModel.getBusinessCode(), businessSubNameLang);
                        businessPageDesigns.add(brownBusinessPageDesign);
                        businessPageDesigns.add(editBusinessPageDesign);
                        break;
                    default:
                        break;
                }

                pageDesignInfo.setBusinessDirTree(businessPageDesigns);
                return pageDesignInfo;
            }).collect(Collectors.toList()));
    }

    /**
     * 处理事件总线
     * @param businessDirModel
     * @param events
     */
    private void handleEvent(BusinessDirModel businessDirModel, List<Event> events) {
        // Event nodes mirror businessDealEvents: the sub code is the event's object id and the
        // path is the event path plus business code and object id; null createDates sort first.
        if(CollectionUtils.isEmpty(events)) {
            return;
        }
        BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(), businessDirModel, BusinessDirEnum.EVENT.getName(), BusinessDirEnum.EVENT.getType());
        businessDirModel.getBusinessDirTree().add(parentFolder);
        parentFolder.setBusinessDirTree(events.stream()
                .sorted(Comparator.comparing(p -> null == p.getCreateDate() ? Date.from(Instant.EPOCH) : p.getCreateDate()))
            .map(event -> {
            BusinessDirTreeInfo eventInfo = new BusinessDirTreeInfo();
            eventInfo.setAutoGenerateFlag(event.getAutoGenerateFlag());
            eventInfo.setBusinessSubCode(event.getObjectId());
            eventInfo.setBusinessSubName(event.getEventName());
            eventInfo.setBusinessCode(businessDirModel.getBusinessCode());
            eventInfo.setEventType(event.getEventType());
            eventInfo.setLang(event.getLang());
            eventInfo.setType(BusinessDirEnum.EVENT.getSubPath());
            eventInfo.setPath(BusinessDirEnum.EVENT.getPath() + businessDirModel.getBusinessCode() + "/" + event.getObjectId());
            return eventInfo;
        }).collect(Collectors.toList()));
    }

    /**
     * 处理流程
     * @param businessDirModel
     * @param processes
     */
    private void handleBusinessProcess(BusinessDirModel businessDirModel, List<com.drarenor.athena.mongodb.domain.process.Process> processes) {
        // Process nodes mirror businessDealProcess, including the "processName" to
        // "businessSubName" alias in the process's own lang map.
        if(CollectionUtils.isEmpty(processes)) {
            return;
        }
        BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(), businessDirModel, BusinessDirEnum.BUSINESS_PROCESS.getName(), BusinessDirEnum.BUSINESS_PROCESS.getType());
        businessDirModel.getBusinessDirTree().add(parentFolder);

        parentFolder.setBusinessDirTree(processes.stream()
                .sorted(Comparator.comparing(p -> null == p.getCreateDate() ? Date.from(Instant.EPOCH) : p.getCreateDate()))
                .map(process -> {
                    BusinessDirTreeInfo processInfo = new BusinessDirTreeInfo();
                    processInfo.setAutoGenerateFlag(false);
                    processInfo.setBusinessSubCode(process.getProcessId());
                    processInfo.setBusinessSubName(process.getProcessName());
                    processInfo.setBusinessCode(businessDirModel.getBusinessCode());
                    processInfo.setLang(process.getLang());
                    processInfo.setTriggerType(process.getTriggerType());
                    // 用processName多语言补上businessSubName多语言
                    Map<String, MultiLanguageDTO> lang = process.getLang();
                    if (lang != null && (lang.get("processName") != null)){
                        MultiLanguageDTO name = lang.get("processName");
                        lang.put("businessSubName",name);
                        processInfo.setLang(lang);
                    }
                    processInfo.setType(BusinessDirEnum.BUSINESS_PROCESS.getSubPath());
                    processInfo.setPath(BusinessDirEnum.BUSINESS_PROCESS.getPath() + businessDirModel.getBusinessCode() + "/" + process.getProcessId());
                    return processInfo;
                }).collect(Collectors.toList()));
    }

    /**
     * 处理检视规则
     * @param businessDirModel
     * @param monitorRules
     */
    private void handleDetect(BusinessDirModel businessDirModel, List<MonitorRule> monitorRules) {
        // Monitor-rule nodes use the rule's own business code in the path, which matches the
        // directory here because rules are grouped or queried by that code.
        if(CollectionUtils.isEmpty(monitorRules)) {
            return;
        }
        BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(),
                businessDirModel, BusinessDirEnum.MONITOR.getName(), BusinessDirEnum.MONITOR.getType());
        businessDirModel.getBusinessDirTree().add(parentFolder);

        parentFolder.setBusinessDirTree(monitorRules.stream().sorted(Comparator.comparing(p -> null == p.getCreateDate() ? Date.from(Instant.EPOCH) : p.getCreateDate()))
                .map(monitorRule -> {
                    BusinessDirTreeInfo monitorInfo = new BusinessDirTreeInfo().setBusinessSubCode(monitorRule.getCode())
                            .setBusinessSubName(monitorRule.getName())
                            .setBusinessCode(monitorRule.getBusinessCode())
                            .setLang(monitorRule.getLang())
                            .setType(BusinessDirEnum.MONITOR.getSubPath())
                            .setPath( BusinessDirEnum.MONITOR.getPath() + monitorRule.getBusinessCode()
                                    + "/" + monitorRule.getCode());
                    // The lang set in the chain above is replaced by the map translateUtil builds
                    // from the rule's lang with the "name" and "businessSubName" keys and the rule
                    // name.
                    Map<String, MultiLanguageDTO> multiLangByMulti = translateUtil.getMultiLangByMulti(monitorRule.getLang(),
                            "name",
                            "businessSubName",
                            monitorRule.getName());
                    monitorInfo.setLang(multiLangByMulti);
                    return monitorInfo;
                }).collect(Collectors.toList()));
    }

    /**
     * 处理服务树
     * @param businessDirModel
     * @param adTemplates
     */
    private void handleService(BusinessDirModel businessDirModel, List<AdTemplate> adTemplates) {
        // Template nodes use the template's object id as sub code, the same id the delete paths
        // pass to templateService.delete.
        if(CollectionUtils.isEmpty(adTemplates)) {
            return;
        }
        BusinessDirTreeInfo parentFolder = businessDirOtherService.createParentFolder(businessDirModel.getBusinessCode(),
                businessDirModel, BusinessDirEnum.SERVICE.getName(), BusinessDirEnum.SERVICE.getType());
        businessDirModel.getBusinessDirTree().add(parentFolder);

        parentFolder.setBusinessDirTree(adTemplates.stream().sorted(Comparator.comparing(p -> null == p.getCreateDate() ? Date.from(Instant.EPOCH) : p.getCreateDate()))
                .map(ad -> {
                    BusinessDirTreeInfo templateInfo = new BusinessDirTreeInfo().setBusinessSubCode(ad.getObjectId())
                            .setBusinessSubName(ad.getName())
                            .setBusinessCode(ad.getBusinessCode())
                            .setLang(ad.getLang())
                            .setType(BusinessDirEnum.SERVICE.getSubPath())
                            .setPath( BusinessDirEnum.SERVICE.getPath() + businessDirModel.getBusinessCode()
                                    + "/" + ad.getObjectId());
                    return templateInfo;
                }).collect(Collectors.toList()));
    }

    /**
     * Rebuilds the single folder named by type from its source collection and returns it, or null
     * when the type is unknown or the source is empty. Both business code and type are required,
     * and the directory must exist. Independently of type, the directory document is deleted when
     * all seven source collections are empty for the code; the rebuilt tree itself is not saved.
     */
    @Override
    public BusinessDirTreeInfo businessTreePartRefresh(BusinessPartRefreshRequest businessPartRefreshRequest) {
        String businessCode = businessPartRefreshRequest.getBusinessCode();
        String type = businessPartRefreshRequest.getType();
        if(StringUtils.isAnyBlank(businessCode, type)) {
            throw new ValidateException("Businesscode and type is mandatory!");
        }
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if(null == businessDirModel) {
            throw new ValidateException("No such business!");
        }
        // The tree is reset so the folder built below is the only one, which is why index 0 is
        // returned.
        businessDirModel.setBusinessDirTree(new ArrayList<>());
        switch (type) {
            case "modelDesign":
                List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCode(businessCode);
                this.handleModelDesign(businessDirModel, pageDesignModels);
                break;
            case "dataView":
                List<DataView> dataViews = dataViewMongoDao.findByBusinessCode(businessCode);
                this.handleDataView(businessDirModel, dataViews);
                break;
            case "homeWork":
                List<PageDesign> pageDesigns = pageDesignDao.findByBusinessCode(businessCode);
                this.handleHomeWork(businessDirModel, pageDesigns);
                break;
            case "event":
                List<Event> events = eventMongoDao.findByBusinessCode(businessCode);
                this.handleEvent(businessDirModel, events);
                break;
            case "businessProcess":
                List<com.drarenor.athena.mongodb.domain.process.Process> processes = processMongoDao.findByBusinessCode(businessCode);
                this.handleBusinessProcess(businessDirModel, processes);
                break;
            case "detect":
                Criteria monitorRuleCriteria = Criteria.where("businessCode").is(businessCode);
                List<MonitorRule> monitorRules = mongoMultiVersionsRepositoryDecorator.find(Query.query(monitorRuleCriteria), MonitorRule.class);
                this.handleDetect(businessDirModel, monitorRules);
                break;
            case "service":
                List<AdTemplate> adTemplates = adTemplateMongoDao.findByBusinessCode(businessCode);
                this.handleService(businessDirModel, adTemplates);
                break;
            default:
                break;
        }

        // The emptiness check queries the database again for all seven sources, not just the
        // requested type.
        if(this.judgeBusinessDirEmpty(businessCode)) {
            businessMongoDao.deleteByBusinessCode(businessCode);
        }
        BusinessDirTreeInfo parentFolder = CollectionUtils.isEmpty(businessDirModel.getBusinessDirTree()) ? null : businessDirModel.getBusinessDirTree().get(0);
        return parentFolder;
    }

    /**
     * Deletes a directory and its dependents by loading them from their collections rather than
     * from the tree. Outside an individual case it first refuses when the directory exists in an
     * individual application derived from the current branch. Then: reference check, event check,
     * backup into "<branch>_bak" in individual-case requests, deletion of page designs, events,
     * processes, data views, rules and templates, the model, backup copies in individual databases
     * (non-individual requests only), and finally the directory.
     */
    @Override
    public void businessObjectDelete(BusinessDeleteRequest businessDeleteRequest) {
        String businessCode = businessDeleteRequest.getBusinessCode();
        if(StringUtils.isBlank(businessCode)) {
            throw new BusinessException("The businessCode is mandatory!");
        }

        //是不是个案业务对象判断
        if(!Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase())) {
            String branch = CurThreadInfoUtils.getBranchKey();
            // 数据库切换到develop库
            Boolean existFlag = SwitchDatabaseUtils.switchBranchDatabase("develop", () -> {
                // 切换到个案库
                return SwitchDatabaseUtils.switchIndividualDatabase(() -> {
                    // 根据业务目录code查询业务目录
                    BusinessDirModel businessDir = businessMongoDao.findByCode(businessDeleteRequest.getBusinessCode());
                    if(null != businessDir && !StringUtils.isBlank(businessDir.getApplication()))  {
                        // 根据code查询应用
                        Application indApplication = applicationMongoDao.selectByCode(businessDir.getApplication());
                        // 个案应用来源分支与当前分支相同, 个案业务对象存在即不可删除
                        if (null != indApplication && StringUtils.equals(branch, indApplication.getIndividualComeFromBranch())) {
                            return Boolean.TRUE;
                        }
                    }
                    //否则不存在对应的个案应用
                    return Boolean.FALSE;
                });
            });
            if(Boolean.TRUE.equals(existFlag)) {
                throw new ValidateException("在个案应用中存在，禁止删除");
            }
        }
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null ) {
            return;
        }

        //先判断是否被其他模型引用
        List<PageDesignModelRelation> quoteTableIds = getMainQuoteTableIds(businessDirModel.getModelId(),businessDirModel.getServiceCode());
        if(CollectionUtils.isNotEmpty(quoteTableIds)){
            List<String> mainModels = new ArrayList<>();
            StringBuilder stringBuffer = new StringBuilder();
            for(PageDesignModelRelation pageDesignModelRelation : quoteTableIds){
                String application = pageDesignModelRelation.getApplication();
                String mainModelId = pageDesignModelRelation.getMainModelId();
                if(mainModelId.equals(businessDirModel.getModelId())){
                    continue;
                }
                String result = application + "_" + mainModelId;
                if(mainModels.contains(result)){
                    continue;
                }
                mainModels.add(result);
                stringBuffer.append("应用code:").append(application);
                stringBuffer.append(",主模型code:").append(mainModelId).append(".  ");
            }
            if(CollectionUtils.isNotEmpty(mainModels)){
                throw new BusinessException("模型被引用:" + stringBuffer.toString());
            }
        }

        // 1.查询业务对象下的事件和流程
        List<Event> events = eventMongoDao.findByBusinessCode(businessCode);
        List<com.drarenor.athena.mongodb.domain.process.Process> processes = processMongoDao.findByBusinessCode(businessCode);
        // Null lists mean "none" to checkEventIfRelated: no events skips the check, no processes
        // lets any subscription block.
        List<String> eventCodes = CollectionUtils.isEmpty(events) ? null : events.stream().map(Event::getObjectId).collect(Collectors.toList());
        List<String> processCodes = CollectionUtils.isEmpty(processes) ? null : processes.stream().map(com.drarenor.athena.mongodb.domain.process.Process::getProcessId).collect(Collectors.toList());

        // 判断事件是否被流程引用
        checkEventIfRelated(eventCodes, processCodes);

        // 备份个案业务对象数据
        if(Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase())) {
            String application = businessDirModel.getApplication();
            Application app = applicationMongoDao.selectByCode(application);
            // The application must exist for this code; its individual-all flag is set on the
            // request before the backup so the data handler sees it.
            Boolean individualAll = app.getIndividualAll();
            CurThreadInfoUtils.setIndividualAll(individualAll);
            String branch = CurThreadInfoUtils.getBranchKey();
            String bakBranch = branch + "_bak";
            log.info("个案业务对象删除-开始备份-application:{}, businessCode:{}, 备份库的branch:{}", application , businessCode , bakBranch);
            // A backup failure is logged with the stack trace and rethrown, so nothing has been
            // deleted when it fails.
            try{
                // 备份个案业务对象数据
                this.businessObjectDataBak(businessCode, branch, bakBranch, application);
            }catch (Exception e) {
                log.error("个案业务对象删除-备份个案业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                throw e;
            }

        }

        //2.删除业务对象下的端上节点
        // 首页工作删除
        List<PageDesign> pageDesigns = pageDesignDao.findByBusinessCode(businessCode);
        // Deletions start only after the backup, so the backup holds the directory's full data.
        if (CollectionUtils.isNotEmpty(pageDesigns)) {
            pageDesigns.forEach(p -> activityConfigsService.deleteByCode(p.getCode(), "DATA_ENTRY", CurThreadInfoUtils.getIamToken(), null));
        }
        // 流程删除规则（事件）
        List<Event> eventList = eventMongoDao.findByBusinessCode(businessCode);
        if (CollectionUtils.isNotEmpty(eventList)) {
            eventList.forEach(e -> {
                eventServcie.eventDeleteOfObjTree(e.getObjectId());
            });
        }
        // 业务流程删除
        List<com.drarenor.athena.mongodb.domain.process.Process> processList = processMongoDao.findByBusinessCode(businessCode);
        if (CollectionUtils.isNotEmpty(processList)) {
            processList.forEach(p -> processService.removeProcess(p.getProcessId()));
        }
        // 数据结构删除
        List<DataView> dataViews = dataViewMongoDao.findByBusinessCode(businessCode);
        if (CollectionUtils.isNotEmpty(dataViews)) {
            dataViews.forEach(d -> dataViewService.deleteDataView(d.getCode()));
        }


        //监测规则和服务代号处理
        List<MonitorRule> monitors = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("businessCode", businessCode), MonitorRule.class);
        if (CollUtil.isNotEmpty(monitors)){
            for (MonitorRule monitor:monitors){
                monitorRuleService.deleteByCode(monitor.getCode());
            }
        }
        List<AdTemplate> adTemplates = mongoMultiVersionsRepositoryDecorator.find(BusinessResourceTreeUtil.buildQuery("businessCode", businessCode), AdTemplate.class);
        if (CollUtil.isNotEmpty(adTemplates)){
            for (AdTemplate adTemplate:adTemplates){
                templateService.delete(adTemplate.getObjectId());
            }
        }

        //3.删除模型
        modelDesignService.delete(businessDirModel.getModelId(), businessDirModel.getServiceCode());

        //4.删除个案备份库中的个案业务对象
        if(!Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase())) {
            try {
                deleteIndBakBusiness(businessDirModel.getApplication(), businessDirModel.getBusinessCode());
            }catch (Exception e) {
                log.error("删除个案备份库中的业务对象异常, 标准应用code:{}, 业务对象code:{}, 异常:{}", businessDirModel.getApplication(), businessDirModel.getBusinessCode(), Throwables.getStackTraceAsString(e));
            }
        }

        businessMongoDao.deleteByBusinessCode(businessCode);

    }

    /**
     * 删除个案备份库中的个案对象
     * @param standardAppCode
     * @param businessCode
     */
    private void deleteIndBakBusiness(String standardAppCode, String businessCode) {
        // Removes this business object from the four individual backup branch databases of every
        // individual application derived from the given standard application on the current
        // branch. With two such applications that is eight lookups, each deleting only when a copy
        // is found.
        String branch = CurThreadInfoUtils.getBranchKey();
        // 查询个案应用
        List<Application> individualApps = applicationMongoDao.selectBySourceAppCodeAndSourceBranchAndIndividual(standardAppCode, branch);
        if(CollectionUtils.isEmpty(individualApps)) {
            return;
        }

        // 切换到个案备份库，根据业务对象code和应用code删除个案备份库中的业务对象
        SwitchDatabaseUtils.switchIndividualDatabase(() -> {
            // 个案备份库
            List<String> indBakBranchs = Arrays.asList("develop_bak", "test_bak", "master_bak", "bak_bak");

            for (Application individualApp : individualApps) {
                try {
                    // 设置当前个案
                    CurThreadInfoUtils.setIndividualAll(individualApp.getIndividualAll());
                    for (String indBakBranch : indBakBranchs) {
                        // 切换到各个个案分支库
                        SwitchDatabaseUtils.switchBranchDatabase(indBakBranch, () -> {
                            // 个案分支库中根据业务对象code和应用code查询业务对象
                            BusinessDataDto businessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, individualApp.getCode());
                            if(null != businessObjectDataDto) {
                                // 删除个案分支库中的业务对象
                                businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(businessObjectDataDto);
                            }
                        });
                    }
                } finally {
                    // 移除个案标识
                    CurThreadInfoUtils.removeIndividualAll();
                }

            }
        });
    }

    /**
     * True only when none of the seven source collections (models, data views, page designs,
     * events, processes, monitor rules, templates) has an entry for the business code; each is
     * queried even after one is found non-empty.
     */
    @Override
    public boolean judgeBusinessDirEmpty(String businessCode) {
        boolean isBusinessDirEmpty = false;
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCode(businessCode);
        List<DataView> dataViews = dataViewMongoDao.findByBusinessCode(businessCode);
        List<PageDesign> pageDesigns = pageDesignDao.findByBusinessCode(businessCode);
        List<Event> events = eventMongoDao.findByBusinessCode(businessCode);
        List<com.drarenor.athena.mongodb.domain.process.Process> processes = processMongoDao.findByBusinessCode(businessCode);
        Criteria monitorRuleCriteria = Criteria.where("businessCode").is(businessCode);
        List<MonitorRule> monitorRules = mongoMultiVersionsRepositoryDecorator.find(Query.query(monitorRuleCriteria), MonitorRule.class);
        List<AdTemplate> adTemplates = adTemplateMongoDao.findByBusinessCode(businessCode);
        isBusinessDirEmpty = CollectionUtils.isEmpty(pageDesignModels)
                && CollectionUtils.isEmpty(dataViews)
                && CollectionUtils.isEmpty(pageDesigns)
                && CollectionUtils.isEmpty(events)
                && CollectionUtils.isEmpty(processes)
                && CollectionUtils.isEmpty(monitorRules)
                && CollectionUtils.isEmpty(adTemplates);
        return isBusinessDirEmpty;
    }

    /**
     * Copies one business object's data from the source branch database to the target branch
     * database. Any existing copy in the target is deleted first, so repeated backups leave a
     * single copy. If the source has no data, the target ends up with no copy at all.
     */
    private void businessObjectDataBak(String businessCode, String sourceBranch, String targetBranch, String application) {
        SwitchDatabaseUtils.switchBranchDatabase(targetBranch,() -> {
            BusinessDataDto bakBusinessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application);
            if(Objects.nonNull(bakBusinessObjectDataDto)) {
                // 如果备份库中已存在该业务对象，先删除
                businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(bakBusinessObjectDataDto);
            }
        });
        // 获取当前个案的静态业务对象数据
        BusinessDataDto businessObjectDataDto = SwitchDatabaseUtils.switchBranchDatabase(sourceBranch, () -> businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application));
        if(Objects.nonNull(businessObjectDataDto)) {
            // 存入备份库
            SwitchDatabaseUtils.switchBranchDatabase(targetBranch, () -> {
                businessObjectDataReplace.getAbstractBusinessDataOperate().insertBusinessData(businessObjectDataDto);
            });
        }
    }
}
