/*
 * Creates, edits, lists and deletes page-design models, where each model is a main table with
 * nested child tables, fields and indexes, keyed by code plus serviceCode. add builds a default
 * structure with createModel, createModelByAI or createModelByApiFields and inserts it. It then
 * passes that structure to modelUpdate, the shared save path. modelUpdate checks child-table
 * names, rebuilds indexes, can sync field dictionaries into the standard dictionary table,
 * regenerates actions, writes the record and publishes directory and individual-version events.
 * Deletion marks a published model abandoned and removes an unpublished one. Most write paths
 * queue an OperationRecordWrapper through RecordCommitLocal.
 */
package com.drarenor.athena.service.modelDesign.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.auth.service.AuthService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.base.ResultCode;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationConfigMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationServiceCodeMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDslRelationDao;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.DeleteAbandonModelsRequest;
import com.drarenor.athena.domain.modeldesign.GetModelDefaultCustomPropertiesRequest;
import com.drarenor.athena.domain.modeldesign.GetModelsByAppsAndServiceCodeRequest;
import com.drarenor.athena.domain.modeldesign.ModeUpdateParam;
import com.drarenor.athena.domain.modeldesign.ModelDesignAddParam;
import com.drarenor.athena.domain.modeldesign.ModelDesignModifyParam;
import com.drarenor.athena.domain.modeldesign.ModelLangVo;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelChild;
import com.drarenor.athena.domain.modeldesign.PageDesignModelDslRelation;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.model.BatchQueryModelDetailsRequest;
import com.drarenor.athena.domain.modeldesign.model.BatchQueryModifyListRequest;
import com.drarenor.athena.domain.modeldesign.model.ModelSimpleInfo;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.CheckTableRelatedReq;
import com.drarenor.athena.domain.pagedesign.ESPExistBaseInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.pageDesign.QueryModelReqDto;
import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.enums.SimpleFieldIdEnum;
import com.drarenor.athena.http.EaiPlatformApiHelper;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.iam.dto.IamTenantInfo;
import com.drarenor.athena.listener.IndividualListener.IndividualEvent;
import com.drarenor.athena.listener.IndividualListener.IndividualPublisher;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.listener.businessListener.BusinessDirPublisher;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.serverSource.BackendServiceMongoDao;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.model.ModelRelationPO;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.activity.ApplicationGroupService;
import com.drarenor.athena.service.application.impl.GroovyExecuteService;
import com.drarenor.athena.service.dataView.DataViewService;
import com.drarenor.athena.service.dictionary.DictionaryService;
import com.drarenor.athena.service.event.EventServcie;
import com.drarenor.athena.service.modelDesign.ModelDesignBusinessService;
import com.drarenor.athena.service.modelDesign.ModelDesignService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.sourceTree.BusinessDirOtherServiceImpl;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.ModelUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.StandardValeUtils;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.model.PageModelUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton built from injected collaborators. The only static state is lcdpMap, which is
 * filled once when the class loads and only read afterwards.
 */
@Slf4j
@Service
public class ModelDesignServiceImpl implements ModelDesignService {

    /**
     * Preset-data key for the workflow fields that transaction models receive. createModel and
     * createModelByAI load this set first, then the EOC set, then the auth set, and keep that
     * order in the field list.
     */
    private final String WORK_FLOW_FIELDS_CONFIG = "workFlowFieldsConfig";
    
    private final String EOC_FIELDS_CONFIG = "eocFieldsConfig";
    
    private final String AUTH_FIELDS_CONFIG = "authFieldsConfig";
    
    @Autowired
    private EaiPlatformApiHelper eaiPlatformApiHelper;
    
    @Autowired
    private PresetDataService presetDataService;

    @Autowired
    private TranslateService translateService;

    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;

    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private PageDesignModelDslRelationDao pageDesignModelDslRelationDao;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ApplicationGroupService applicationGroupService;

    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;

    @Resource
    private EventServcie eventServcie;

    /**
     * Deployment environment key. It is read only in queryForTargetList, where it selects an entry
     * of lcdpMap; an env with no entry adds a target whose name is null.
     */
    @Value("${env}")
    private String env;

    @Autowired
    private BusinessDirPublisher businessDirPublisher;

    @Autowired
    private IndividualPublisher individualPublisher;

    @Autowired
    private BusinessDirOtherServiceImpl businessDirOtherService;

    @Autowired
    private ApplicationServiceCodeMongoDao applicationServiceCodeMongoDao;

    @Resource
    private BackendServiceMongoDao backendServiceMongoDao;

    @Autowired
    private BusinessMongoDao businessMongoDao;

    @Autowired
    private ActivityConfigsService activityConfigsService;

    @Autowired
    protected MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private DataViewService dataViewService;

    @Autowired
    private PageDesignService pageDesignService;


    @Autowired
    private AuthService authService;

    @Autowired
    private ApplicationConfigMongoDao applicationConfigMongoDao;

    @Autowired
    private GroovyExecuteService groovyExecuteService;

    @Autowired
    private ModelDesignBusinessService modelDesignBusinessService;
    
    /**
     * Set through the setter below rather than by field injection. add, addModel and
     * getPageDesignModels use it to look up the Application behind a model.
     */
    private ApplicationMongoDao applicationMongoDao;
    
    @Autowired
    public void setApplicationMongoDao(ApplicationMongoDao applicationMongoDao) {
        this.applicationMongoDao = applicationMongoDao;
    }

    @Autowired
    private DictionaryService dictionaryService;

    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Preset-data key whose stored object getModelDefaultCustomProperties returns as is, without
     * any further processing.
     */
    private static final String MODEL_DEFAULT_CUSTOM_PROPERTIES = "modelDefaultCustomProperties";

    /**
     * modelUpdate writes this value into Model.modelType when ModelUtils.checkIsTreeFlag finds a
     * tree marker among the main-table fields. Otherwise it resets modelType to null on every
     * save.
     */
    private static final String TREE_FLAG = "tree";

    /**
     * Maps an env value to one extra target name for queryForTargetList. Only the three keys put
     * in the static block exist; any other env reads null.
     */
    private static final Map<String, String> lcdpMap = new HashMap();
    static{
        lcdpMap.put("AliTest-PAAS", "athena-lcdp-paas");
        lcdpMap.put("HuaweiTest-TEST", "athena-lcdp-test");
        lcdpMap.put("HuaweiProd-TEST", "athena-lcdp");
    }


    /**
     * Creates a model in two writes. It first inserts the PageDesignModel with the structure it
     * just built. It then calls modelUpdate with the same identity, so index rebuilding,
     * dictionary sync, action generation and events run through the one save path. modelUpdate
     * re-reads the record by code and serviceCode, so the insert must come first or it throws
     * DATA_NOT_EXIST. The returned object is the in-memory instance, not a fresh read.
     */
    @Override
    @OperationRecordCommit
    public PageDesignModel add(ModelDesignAddParam modelDesign, String token) {
        //这边需要判断是否之前给远程服务和微服务建立关联信息

        String code = modelDesign.getCode();
        // A blank code is replaced with a hutool simple UUID, which is 32 hex characters with no
        // dashes. From here on, the existence check, the "<code>_id" primary key and the
        // child-table ids always have a non-empty base.
        if(StringUtils.isEmpty(code)){
            modelDesign.setCode(IdUtil.fastSimpleUUID());
        }
        //非api类型的模型需要校验应用注册信息
        if (!StringUtils.equals(ModelTypeEnum.API.getType(),modelDesign.getModelType())) {
            // Only non-API models need their serviceCode registered on the EAI platform. The
            // helper gets an empty second argument and the caller's token. A false result aborts
            // before any record is written.
            boolean checkRegisterResult = eaiPlatformApiHelper.queryApplicatonRegister(modelDesign.getServiceCode(),"", token);
            if (!checkRegisterResult) {
                throw new BusinessException("The current application " + modelDesign.getServiceCode() + " can not find register info, please check register info, and try later");
            }
        }
        // Makes sure the application–serviceCode link and the tenant–backend-service record exist.
        // This runs before the duplicate check below, so a request later rejected as a duplicate
        // still leaves both link records in place.
        bindAppAndBankedServiceNewRelation(modelDesign);
        // For models added from the resource perspective, the business-directory code comes from
        // the application. It overwrites any relateBusinessCode the caller sent and is later used
        // in modelPath and in modelUpdate's directory event.
        if("resource_perspective".equals(modelDesign.getAddSourceType())){
            //资源视角新增，判断是哪个应用，对应的哪个业务目录,返回业务目录的code
            String businessCode = businessDirOtherService.returnBusinessCode(modelDesign.getAddSourceType(), modelDesign.getApplication());
            modelDesign.setRelateBusinessCode(businessCode);
        }

        // A duplicate means the same code under the same serviceCode. An API model added as a
        // reference association gets an empty PageDesignModel back instead of an error. Nothing is
        // inserted in that case, but the links from bindAppAndBankedServiceNewRelation already
        // exist.
        if (pageDesignModelDao.exists(modelDesign.getCode(), modelDesign.getServiceCode())) {
            if (StringUtils.equals(ModelTypeEnum.API.getType(), modelDesign.getModelType()) && modelDesign.getIsReferenceAssociation()) {
                return new PageDesignModel();
            }
            throw new BusinessException("模型已存在，请重新输入");
        }

        // Tenant is resolved from the caller's token. bindAppAndBankedServiceNewRelation resolves
        // it from the thread's IAM token instead.
        String tenantId = tenantService.getTenantByToken(token);

        // 根据应用编码 查询关联应用中的 appType编码  放入模型中
        Application application = applicationMongoDao.getApplication(modelDesign.getApplication());
        // The application must exist, because its appType selects the application config whose
        // Groovy pre-create hook result is stored in extProperties. generateModelSource is
        // "manual" for every non-API type, including a null modelType, and the API type string
        // otherwise. modelUpdate later checks that value to decide whether to rebuild indexes.
        PageDesignModel pageDesignModel = PageDesignModel.builder()
                .id(PageModelUtils.getRandomId())
                .code(modelDesign.getCode())
                .name(modelDesign.getName())
                .serviceCode(modelDesign.getServiceCode())
                .application(modelDesign.getApplication())
                .dependOnGroundEnd(modelDesign.isDependOnGroundEnd())
                .needCreateApi(modelDesign.isNeedCreateApi())
                .subTableCounts(modelDesign.getSubTableCounts())
                .lang(modelDesign.getLang())
                .groupCode(modelDesign.getGroupCode())
                .tenantId(tenantId)
                .modelType(modelDesign.getModelType())
                .customProperties(modelDesign.getCustomProperties())
                .relateBusinessCode(modelDesign.getRelateBusinessCode())
                .generateModelSource(!StringUtils.equals(ModelTypeEnum.API.getType(),modelDesign.getModelType()) ? "manual" : ModelTypeEnum.API.getType())
                .bindApiList(modelDesign.getBindApiList())
                .apiName(modelDesign.getApiName())
                .apiType(modelDesign.getApiType())
                .modelFullPathList(modelDesign.getModelFullPathList())
                .modelComeFrom(modelDesign.getModelComeFrom())
                .addSourceType(modelDesign.getAddSourceType()) //"'register_perspective': "'资源视角注册', 'resource_perspective': '资源视角自建'
                // 模型新增前置处理
                .extProperties(groovyExecuteService.getGroovyApiGenerateBeforeModelCreate(applicationConfigMongoDao.findByAppType(application.getAppType())))
                .build();

        // Non-API models start with both switches in switchCfg set to "N". API models get no
        // switchCfg here.
        if (!StringUtils.equals(ModelTypeEnum.API.getType(),modelDesign.getModelType()) ) {
            JSONObject switchCfg = initSwitchCfg();
            pageDesignModel.setSwitchCfg(switchCfg);
        }
        // An empty current-user name is recorded as "System" for both creator and editor below.
        // The same rule is used again in modify and modelUpdate.
        String userName = UserHelper.getCurrentUser().getName();
        // createType "ai" builds the structure from the caller's aiModel fields. Any other value,
        // including null, builds it from preset fields with createModel.
        if("ai".equals(modelDesign.getCreateType())){
            pageDesignModel.setModel(createModelByAI(modelDesign));
        }else{
            pageDesignModel.setModel(createModel(modelDesign));
        }

        pageDesignModel.setCreateBy(StringUtils.isEmpty(userName)?"System":userName);
        pageDesignModel.setCreateDate(new Date());
        pageDesignModel.setEditBy(StringUtils.isEmpty(userName)?"System":userName);
        pageDesignModel.setEditDate(new Date());
        // Inserted with the freshly built structure, including any indexes. The call to
        // modelUpdate below immediately replaces that structure in storage.
        pageDesignModelDao.insert(pageDesignModel);
        // The update parameter carries only the identity, the structure and bindApiList.
        // modelUpdate takes switchCfg from this parameter, which is not set here, so the stored
        // switchCfg is whatever the parameter holds by default.
        ModeUpdateParam param = new ModeUpdateParam();
        param.setApplication(pageDesignModel.getApplication());
        param.setCode(pageDesignModel.getCode());
        param.setServiceCode(pageDesignModel.getServiceCode());
        Model model = pageDesignModel.getModel();
        // Non-API structures lose their indexes on the main table and all descendants before
        // saving, because modelUpdate rebuilds them with PageModelUtils.indexProcess. API
        // structures keep the indexes built by createModelByApiFields.
        if (!StringUtils.equals(ModelTypeEnum.API.getType(),modelDesign.getModelType())) {
            model = removeIndex(pageDesignModel.getModel());
        }
        param.setModel(model);
        param.setBindApiList(pageDesignModel.getBindApiList());
        this.modelUpdate(param);
        // The returned object gets the index-stripped model instance that was passed to
        // modelUpdate. It is not re-read from storage, so it may differ from what modelUpdate
        // saved.
        pageDesignModel.setModel(model);
        // 拼装 modelPath
        pageDesignModel.setModelPath(BusinessDirEnum.MODEL.getPath()+pageDesignModel.getRelateBusinessCode()+"/"+pageDesignModel.getCode()+"/"+pageDesignModel.getServiceCode());
        // Queued as a "create" record for the OperationRecordCommit aspect. The JSON round trip
        // stores a separate JSONObject built from the current state of pageDesignModel.
        RecordCommitLocal.add(new OperationRecordWrapper(modelDesign.getApplication(), "pageDesignModel", JSON.parseObject(JSON.toJSONString(pageDesignModel)), "create"));
        return pageDesignModel;
    }

    /**
     * Builds a new object on each call, so callers can change it without affecting other models.
     */
    private JSONObject initSwitchCfg(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dataPermission", "N");
        jsonObject.put("triggerEvent", "N");
        return jsonObject;
    }

    /**
     * Clears indexes in place on this model and, recursively, on every child table, then returns
     * the same instance. Any holder of that instance, such as pageDesignModel.getModel() in add,
     * sees the change.
     */
    private Model removeIndex(Model model){
        model.setIndex(null);
        if(!CollectionUtils.isEmpty(model.getChildren())){
            for(Model sub:model.getChildren()){
                removeIndex(sub);
            }
        }
        return model;
    }

    /**
     * Creates two link records only when they are missing. An ApplicationServiceCode is inserted
     * if none matches application plus serviceCode. A BackendServicePO is inserted if none matches
     * tenant plus serviceCode. Calling it again for the same pair therefore writes nothing.
     */
    private void bindAppAndBankedServiceNewRelation(ModelDesignAddParam modelDesign) {
        ApplicationServiceCode applicationServiceCodeParm = new ApplicationServiceCode();
        applicationServiceCodeParm.setApplication(modelDesign.getApplication());
        applicationServiceCodeParm.setServiceCode(modelDesign.getServiceCode());
        ApplicationServiceCode applicationServiceCodeExist = applicationServiceCodeMongoDao.selectByApplicationCodeAndServiceCode(applicationServiceCodeParm);
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        if (Objects.isNull(applicationServiceCodeExist)) {
            // 如果不存在 则进行插入处理
            ApplicationServiceCode applicationServiceCodeAdd = new ApplicationServiceCode();
            applicationServiceCodeAdd.setApplication(modelDesign.getApplication());
            applicationServiceCodeAdd.setServiceCode(modelDesign.getServiceCode());
            applicationServiceCodeAdd.setAdpTenantId(tenantId);
            applicationServiceCodeMongoDao.insert(applicationServiceCodeAdd);
        }
        // 在后端服务也需要建立关联关系

        // 此处利用ServiceCodeSaveVo 类似于前端参数，方便convertBackendServicePO生成后端服务
        ServiceCodeSaveVo serviceCodeSaveVo = new ServiceCodeSaveVo();
        // ServiceCodeSaveVo is used only so convertBackendServicePO produces a BackendServicePO
        // with its usual defaults from just the serviceCode. The tenant is set afterwards because
        // the lookup below matches on it.
        serviceCodeSaveVo.setServiceCode(modelDesign.getServiceCode());
        BackendServicePO backendServicePO = serviceCodeSaveVo.convertBackendServicePO();
        backendServicePO.setAdpTenantId(tenantId);
        BackendServicePO oldBackendServicePO = backendServiceMongoDao.selectByAdpTenantIdAndServiceCode(backendServicePO);
        if (Objects.isNull(oldBackendServicePO)) {
            UserHelper.fillCreateInfo(backendServicePO);
            UserHelper.fillEditInfo(backendServicePO);
            backendServiceMongoDao.insert(backendServicePO);
        }

    }

    /**
     * Saves a complete model supplied by a caller. Teaching-demo applications (TYPE_TTT) are
     * handed entirely to modelDesignBusinessService. Otherwise add creates the record and its
     * generated skeleton, which runs modelUpdate once. modelUpdate then runs a second time here
     * with the caller's own structure, which replaces the skeleton. An unknown application code is
     * rejected before anything is written.
     */
    @Override
    public void addModel(PageDesignModel pageDesignModel, String token) {
        //保存模型的时候需要判断当前的应用是否存在
        Application application = applicationMongoDao.getApplication(new Query(Criteria.where("code").is(pageDesignModel.getApplication())));
        if(null == application){
            throw new BusinessException("App does not exist");
        }

        //如果是教学演示应用 先新增业务对象
        if(AppTypeEnum.TYPE_TTT.getAppType().equals(application.getAppType())){
            modelDesignBusinessService.addBusinessByBcModel(pageDesignModel, token);
            return;
        }
        /*而后新增模型 */
        ModelDesignAddParam modelDesign = new ModelDesignAddParam();
        modelDesign.setCode(pageDesignModel.getCode());
        modelDesign.setName(pageDesignModel.getName());
        modelDesign.setServiceCode(pageDesignModel.getServiceCode());
        modelDesign.setApplication(pageDesignModel.getApplication());
        modelDesign.setNeedCreateApi(pageDesignModel.getNeedCreateApi());
        modelDesign.setCustomProperties(pageDesignModel.getCustomProperties());
        //多语言保存
        String name = pageDesignModel.getName();
        // The name is required because it feeds both the translation call and the primary-key
        // field name that createModel builds.
        if(StringUtils.isBlank(name)){
            throw new BusinessException("Need model name!");
        }
        // The translation map is keyed by the requested key, "name", and each value maps locale to
        // text. Only zh_TW and zh_CN are copied into the DTO used by add, so that lang has no
        // en_US entry.
        Map<String, Map<String, String>> pkLang = translateService.getTranslateLang(name,"name");
        Map<String, String> langName = pkLang.get("name");
        MultiLanguageDTO<String> multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_TW(langName.get("zh_TW"));
        multiLanguageDTO.setZh_CN(langName.get("zh_CN"));
        JSONObject lang = new JSONObject();
        lang.put("name", multiLanguageDTO);
        modelDesign.setLang(lang);
        log.info("保存模型的作业");
        add(modelDesign, token);
        //拼装modeUpdateParam ，调用modelUpdate接口
        ModeUpdateParam modeUpdateParam = new ModeUpdateParam();
        modeUpdateParam.setCode(pageDesignModel.getCode());
        modeUpdateParam.setServiceCode(pageDesignModel.getServiceCode());
        modeUpdateParam.setApplication(pageDesignModel.getApplication());
        modeUpdateParam.setBindApiList(pageDesignModel.getBindApiList());
        //处理model 主表字段的多语言转换
        Model model = pageDesignModel.getModel();
        // The main table's name and comment lang both point to the same translated map.
        // modelUpdate later derives the model name from the comment entry's zh_CN.
        Map<String, Map<String, String>> langMap = new HashMap<>();
        langMap.put("name", langName);
        langMap.put("comment", langName);
        model.setLang(langMap);
        List<Model> children = model.getChildren();
        // With children, each table at every depth gets translated lang and a non-null children
        // list. Without children, an empty list is set so the saved main table never has null
        // children.
        if(CollUtil.isNotEmpty(children)){
            //处理子模型的多语言问题
            childAddLang(children);
            //添加children标识
            addChildArray(children);
        }else{
            model.setChildren(new ArrayList<>());
        }
        modeUpdateParam.setModel(model);
        log.info("保存模型");
        modelUpdate(modeUpdateParam);
    }

    /**
     * Walks the tree depth-first and runs dealModelField on every field of the main table and each
     * descendant. It changes the fields in place and returns the same root. Each table's field
     * list must be non-null. modelUpdate calls it only when the preset "ground" flag is "yes".
     */
    private Model dealModelStandard(Model model, String tenantId) {
        List<ModelField> fields = model.getFields();
        for(ModelField modelField:fields){
            dealModelField(modelField, tenantId);
        }
        List<Model> children = model.getChildren();
        if(CollUtil.isNotEmpty(children)){
            for(Model childrenModel:children){
                dealModelStandard(childrenModel,tenantId);
            }
        }
        return model;
    }

    /**
     * Upserts the dictionary behind one field into the standard dictionary table. A field with a
     * blank enumValue or blank dictionaryContent is returned unchanged. If no row has the
     * tenant-derived enum_key, a row is inserted and then read back by enum_key, which puts the
     * database-generated id into dictionaryId. If a row exists, only its values, editor and edit
     * time change, and the field's dictionaryId is left as it was.
     */
    private ModelField dealModelField(ModelField modelField,String tenantId) {
        String enumValue = modelField.getEnumValue();
        if(StringUtils.isBlank(enumValue)||StringUtils.isBlank(modelField.getDictionaryContent())){
            return modelField;
        }
        String dictionaryContent = modelField.getDictionaryContent();
        // The parsed list is used only when a row already exists. That path stores a re-serialized
        // JSON string, while the insert path stores dictionaryContent exactly as received.
        List<DictionaryValue> dictionaryValues = JSON.parseArray(dictionaryContent, DictionaryValue.class);
        //根据枚举值加上当前租户名变为搜索关键词
        String enumKey = StandardValeUtils.getEnumKeyByTenant(enumValue,tenantId);
        //如果是该租户 提取正确的key
        if(enumKey.startsWith("athenaDev-")){
            // String.replace removes every occurrence of the marker, not only the leading one, so
            // "athenaDev-x" becomes "x".
            enumKey = enumKey.replace("athenaDev-","");
        }
        //去数据库根据关键词搜索该字典是否存在
        StandardDictionaryPO standardDictionaryPO = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("enum_key",enumKey));
        if(standardDictionaryPO == null){
            //该字典不存在,向数据库插入该新字典
            //1.拼装数据
            StandardDictionaryPO standardDictionaryNew = new StandardDictionaryPO();
            standardDictionaryNew.setKey(enumValue);
            standardDictionaryNew.setValues(dictionaryContent);
            standardDictionaryNew.setStandard("Y");
            standardDictionaryNew.setApplication("common");
            standardDictionaryNew.setTenantId(tenantId);
            standardDictionaryNew.setTeamId("3");
            standardDictionaryNew.setEnumKey(enumKey);
            standardDictionaryNew.setCreateTime(DateUtil.date());
            standardDictionaryNew.setEditTime(DateUtil.date());
            standardDictionaryNew.setCreateBy("BMD");
            standardDictionaryNew.setEditBy("BMD");
            standardDictionaryNew.setAuditStatus("3");
            standardDictionaryNew.setDescription(modelField.getDictionaryName());
            // The dictionary's multi-language description is built from the field's
            // "dictionaryName" lang entry and stored under the key "description" as a JSON string.
            Map<String, MultiLanguageDTO> dictionaryNameLang = LanguageUtil.mapLangToMultiLanguageDTO(modelField.getLang(),
                    "dictionaryName","description");
            standardDictionaryNew.setLang(JSON.toJSONString(dictionaryNameLang));
            //插入
            standardDictionaryMapper.insert(standardDictionaryNew);

            //2.再重新查询生成出来的这条数据，取数据库生成的id
            StandardDictionaryPO standardDictionaryDB = standardDictionaryMapper.selectOne(new QueryWrapper<StandardDictionaryPO>().eq("enum_key", enumKey));
            //3.将该条数据的id保存到字段中
            modelField.setDictionaryId(standardDictionaryDB.getId());
        }else{
            //该字典存在,用本次保存的值更新
            standardDictionaryPO.setValues(JSONObject.toJSONString(dictionaryValues));
            standardDictionaryPO.setEditBy("BMD");
            standardDictionaryPO.setEditTime(DateUtil.date());
            //更新数据库
            standardDictionaryMapper.updateById(standardDictionaryPO);
        }

        return modelField;
    }

    /**
     * Recursively makes sure every leaf table has an empty, non-null children list. Tables that
     * already have children are only recursed into and are not otherwise changed.
     */
    private void addChildArray(List<Model> children) {
        for (Model model : children) {
            if (CollUtil.isNotEmpty(model.getChildren())) {
                addChildArray(model.getChildren());
            } else {
                model.setChildren(new ArrayList<>());
            }
        }
    }

    /**
     * Sets name and comment lang on each child table at every depth. A non-blank comment is
     * translated. A blank or null comment is copied as is into zh_CN, zh_TW and en_US, so the
     * three locale keys are always present.
     */
    private void childAddLang(List<Model> children) {
        for (Model model : children) {
            //对每一张子表进行处理(子层下面还有children子层)
            Map<String, Map<String, String>> langMap = new HashMap<>();
            /*获取多语言对象*/
            if (StringUtils.isNotBlank(model.getComment())) {
                Map<String, Map<String, String>> pkLang = translateService.getTranslateLang(model.getComment(), "comment");
                Map<String, String> langName = pkLang.get("comment");
                langMap.put("name", langName);
                langMap.put("comment", langName);
                model.setLang(langMap);
            } else {
                Map<String, String> langValues = new HashMap<>();
                langValues.put("zh_CN", model.getComment());
                langValues.put("zh_TW", model.getComment());
                langValues.put("en_US", model.getComment());
                langMap.put("name", langValues);
                langMap.put("comment", langValues);
                model.setLang(langMap);
            }
            if (CollUtil.isNotEmpty(model.getChildren())) {
                childAddLang(model.getChildren());
            }
        }
    }

    /**
     * Builds the default structure of a new model. For non-API types the main table lists the
     * primary key "<code>_id" first. Transaction models then get the workflow, EOC and auth preset
     * fields; every other type, including null, gets one generated manage_status field. The
     * remaining preset system fields come last. One collection field per child table is inserted
     * at positions 1..n. API types get only the API preset fields through createModelByApiFields.
     */
    private Model createModel(ModelDesignAddParam modelDesign) {
        //创建主表数据
        List<ModelField> systemFields = presetDataService.getModelDrivenFieldsConfig(modelDesign.getCode());
        // simple 主键需要被设置
        List<ModelField> id = systemFields.stream().filter(e -> StringUtils.equals(e.getFieldId(),
                modelDesign.getCode() + "_id")).collect(Collectors.toList());
        // The preset list for this code must contain a field with id "<code>_id", or get(0)
        // throws. That field stays the same object in id, so the renaming below is seen wherever
        // it is used, including the quote fields copied from it.
        ModelField modelField = id.get(0);
        //处理名称多语言
        modelField.setFieldName(modelDesign.getName() + "主键");
        Map<String, Map<String, String>> idLang = modelField.getLang();
        Map<String, String> fieldName = idLang.get("fieldName");
        JSONObject nameLang = modelDesign.getLang();
        JSONObject name = JSON.parseObject(JSON.toJSONString(nameLang.get("name")));
        // zh_CN is prefixed with the plain model name, while zh_TW and en_US take the model's
        // lang.name values. Each prefix goes before the preset's existing text for that locale. A
        // locale missing from lang.name is prefixed with the text "null".
        fieldName.put("zh_CN", modelDesign.getName() + fieldName.get("zh_CN"));
        fieldName.put("zh_TW", name.getString("zh_TW") + fieldName.get("zh_TW"));
        fieldName.put("en_US", name.getString("en_US") + fieldName.get("en_US"));
        // The primary key is removed from the remaining system fields, so it appears only once, at
        // index 0, through the id list.
        systemFields.removeIf(e -> StringUtils.equals
                (e.getFieldId() , modelDesign.getCode() + "_id"));
        if (!StringUtils.equals(ModelTypeEnum.API.getType(),modelDesign.getModelType())) {
            List<ModelField> mainTableFields = new ArrayList<>(id);
            if (StringUtils.isNotBlank(modelDesign.getModelType()) && ModelTypeEnum.TRANSACTION.getType().equals(modelDesign.getModelType())) {
                List<ModelField> flowFields = presetDataService.getPreSetFieldsConfig(WORK_FLOW_FIELDS_CONFIG);
                List<StandardDictionaryPO> approveStatus = dictionaryService.queryByDictKey("approve_all_status");
                List<StandardDictionaryPO> completeState = dictionaryService.queryByDictKey("process_complete_state");
                // The workflow fields are bound to dictionaries only when both dictionary keys
                // return rows; otherwise they keep their preset values. manage_status is bound to
                // the first approve_all_status row with default "N". complete_state is bound to
                // the first process_complete_state row with default "0".
                if (!CollectionUtils.isEmpty(approveStatus) && !CollectionUtils.isEmpty(completeState)){
                    StandardDictionaryPO approveStatusPO = approveStatus.get(0);
                    StandardDictionaryPO completeStatePO = completeState.get(0);
                    flowFields.forEach(e -> {
                        if (StringUtils.equals(e.getFieldId(),"manage_status")){
                            e.setDictionaryId(approveStatusPO.getId());
                            e.setEnumValue(approveStatusPO.getKey());
                            e.setDictionaryContent(approveStatusPO.getValues());
                            e.setDefaultValue("N");
                        }
                        if (StringUtils.equals(e.getFieldId(),"complete_state")){
                            e.setDictionaryId(completeStatePO.getId());
                            e.setEnumValue(completeStatePO.getKey());
                            e.setDictionaryContent(completeStatePO.getValues());
                            e.setDefaultValue("0");
                        }
                    });
                }
                mainTableFields.addAll(flowFields);
                List<ModelField> eocFields = presetDataService.getPreSetFieldsConfig(EOC_FIELDS_CONFIG);
                mainTableFields.addAll(eocFields);
                List<ModelField> authFields = presetDataService.getPreSetFieldsConfig(AUTH_FIELDS_CONFIG);
                mainTableFields.addAll(authFields);
            }
            // Every non-transaction type gets a generated manage_status. BASIC uses the
            // master_data_status dictionary with default "Y". Every other type, including null,
            // uses Birth_failure_status with default "N". If the dictionary has no rows, the field
            // stays unbound but is still added.
            if (!StringUtils.equals(modelDesign.getModelType(),ModelTypeEnum.TRANSACTION.getType())) {
                ModelField manageStatus = this.generateManageStatusField();
                String dictionary;
                if (StringUtils.equals(modelDesign.getModelType(), ModelTypeEnum.BASIC.getType())){
                    dictionary = "master_data_status";
                    manageStatus.setDefaultValue("Y");
                }else {
                    dictionary = "Birth_failure_status";
                    manageStatus.setDefaultValue("N");
                }
                List<StandardDictionaryPO> standardDictionaryPOs = dictionaryService.queryByDictKey(dictionary);
                if (!CollectionUtils.isEmpty(standardDictionaryPOs)) {
                    StandardDictionaryPO standardDictionaryPO = standardDictionaryPOs.get(0);
                    manageStatus.setDictionaryId(standardDictionaryPO.getId());
                    manageStatus.setEnumValue(standardDictionaryPO.getKey());
                    manageStatus.setDictionaryContent(standardDictionaryPO.getValues());
                }
                mainTableFields.add(manageStatus);
            }

            mainTableFields.addAll(systemFields);
            JSONObject lang = new JSONObject();
            // The main table's comment lang is the "name" entry of the caller's lang, so getLang()
            // must be non-null for non-API models.
            lang.put("comment", modelDesign.getLang().get("name"));
            List<ModelField> modelDrivenFields = new ArrayList<>(mainTableFields);
            List<Model> children = new ArrayList<>();
            //需要判断是否要创建子表
            List<String> tableIdList = new ArrayList<>();
            tableIdList.add(modelDesign.getCode());
            if (modelDesign.getSubTableCounts() > 0) {
                for (int i = 1; i <= modelDesign.getSubTableCounts(); i++) {
                    // Child ids are the code plus a letter: (char)(i + 96) is 'a' for 1 and 'b'
                    // for 2. For "order" with three children this gives "ordera", "orderb" and
                    // "orderc". A count above 26 yields characters outside the lowercase letters,
                    // such as '{' for 27.
                    String collectionFieldId = modelDesign.getCode() + (char) (i + 96);
                    tableIdList.add(collectionFieldId);
                    // Every child table gets the same comment, the model name plus "子表", so all
                    // children share identical translations.
                    String childrenComment = modelDesign.getName() + "子表";
                    Map<String, Map<String, String>> childrenCommentlang = translateService.getTranslateLang(childrenComment, "comment");
                    //创建引入字段
                    ModelField mainTableId = id.get(0);
                    ModelField quoteField = new ModelField();
                    // BeanUtils.copyProperties is shallow, so the quote field shares nested
                    // objects such as the lang map with the main primary key. It keeps fieldId
                    // "<code>_id" and becomes a nullable QUOTE field pointing at the main table by
                    // tableName.
                    BeanUtils.copyProperties(mainTableId,quoteField);
                    quoteField.setAutoIncrement(false);
                    quoteField.setType(FieldTypeEnum.QUOTE.getCode());
                    quoteField.setIsPk(false);
                    quoteField.setIsSystem(false);
                    quoteField.setNotNull(false);
                    //拼装关联信息
                    AssociatedInfo associated = new AssociatedInfo();
                    associated.setTableName(modelDesign.getCode());
                    quoteField.setAssociatedInfo(associated);
                    //拼装子表字段
                    List<ModelField> subFields = new ArrayList<>();
                    // Each child loads preset fields for its own id. The child's primary key is
                    // chosen by isPk, so the preset must mark exactly the field that get(0) should
                    // find.
                    List<ModelField> subSystemFields = presetDataService.getModelDrivenFieldsConfig(collectionFieldId);
                    //子表pk需要单独设置
                    ModelField subPk = subSystemFields.stream().filter(e -> Boolean.TRUE.equals(e.getIsPk())).collect(Collectors.toList()).get(0);
                    //处理多语言
                    String pkName = childrenComment + "主键";
                    Map<String, Map<String, String>> pkLang = translateService.getTranslateLang(pkName,"field_name");
                    subPk.setLang(pkLang);
                    subPk.setFieldName(pkName);
                    subFields.add(subPk);
                    subFields.add(quoteField);
                    // Child field order is fixed as primary key, then the quote field back to the
                    // main table, then the other presets. The sort values below are then set to 0,
                    // 1, 2 and so on in that order.
                    subSystemFields.removeIf(e -> Boolean.TRUE.equals(e.getIsPk()));
                    subFields.addAll(subSystemFields);
                    for (int j = 0; j < subFields.size(); j++) {
                        subFields.get(j).setSort((double) j);
                    }
                    // The child table's pk is named "<childId>_id". Its children list starts empty
                    // because generated children never nest further.
                    Model childModel = Model.builder().name(collectionFieldId).comment(childrenComment).
                            lang(childrenCommentlang).children(new ArrayList<>()).pk(collectionFieldId + "_id").fields(subFields).
                            isSystem(false).createDate(new Date()).build();
                    //子表要创建唯一索引
                    AssociatedInfo associatedInfo = new AssociatedInfo().setTableName(collectionFieldId);
                    // The child's index list starts with one entry of type "unique" and no
                    // members. PageModelUtils.indexProcess is then run on the child.
                    List<ModelIndex> bk = new ArrayList();
                    ModelIndex modelIndex = new ModelIndex();
                    modelIndex.setType("unique");
                    bk.add(modelIndex);
                    childModel.setIndex(bk);

                    ModelField collectionField = ModelField.builder().
                            fieldId(collectionFieldId).fieldName(collectionFieldId).type(FieldTypeEnum.COLLECTION.getCode()).
                            notNull(false).
                            isPk(false).autoIncrement(false).isSystem(false).unique(false).
                        associatedInfo(associatedInfo).
                                lang(new HashMap<>()).
                            build();

                    // Inserting at index i places the collection fields right after the primary
                    // key, in child order, and pushes the other fields down. With two children the
                    // list starts [pk, "<code>a", "<code>b", ...].
                    modelDrivenFields.add(i, collectionField);
                    //需要对该子表子结构建立索引
                    PageModelUtils.indexProcess(childModel);
                    children.add(childModel);

                }
                // Runs once after the loop, with the main code and every child id. It throws if
                // any id already exists as a model code or as a child table under this
                // serviceCode, so nothing has been written yet when it fails.
                CheckTableRelatedReq ctrReq = new CheckTableRelatedReq()
                        .setApplication(modelDesign.getApplication())
                        .setTableIdList(tableIdList)
                        .setServiceCode(modelDesign.getServiceCode());
                checkTableChildIdUnique(ctrReq);
            }
            // Only when needCreateApi is set are the main-table sort values reset to 0..n-1 in
            // list order. Otherwise the fields keep the sort values from the presets.
            if (modelDesign.isNeedCreateApi()) {
                CheckTableRelatedReq ctrReq = new CheckTableRelatedReq()
                        .setApplication(modelDesign.getApplication())
                        .setTableIdList(tableIdList)
                        .setServiceCode(modelDesign.getServiceCode())
                        .setCode(modelDesign.getCode());
                checkTableEspIdUnique(ctrReq);
                for (int i = 0; i < modelDrivenFields.size(); i++) {
                    modelDrivenFields.get(i).setSort((double) i);
                }
            }
            // The main table is marked system and unpublished, with pk "<code>_id". indexProcess
            // runs on the main table while its children list is still empty. Generated children
            // are attached afterwards, and each child's index was already processed in the loop.
            Model model = Model.builder().
                    name(modelDesign.getCode()).
                    comment(modelDesign.getName()).
                    lang(JSONObject.parseObject(JSON.toJSONString(lang), Map.class)).
                    pk(modelDesign.getCode() + "_id").
                    fields(modelDrivenFields).
                    children(new ArrayList<>()).
                    isSystem(true).
                    isPublished(false).
                    createDate(new Date()).
                    build();
            //为主表及子表创建唯一索引
            PageModelUtils.indexProcess(model);
            if (modelDesign.getSubTableCounts() > 0) {
                model.setChildren(children);
            }
            return model;
        }
        // API models skip the generated pk, status and child tables. They take their fields from
        // the caller through createModelByApiFields, merged with the API preset fields.
        List<ModelField> apiSystemFields = presetDataService.getApiModelDrivenFieldsConfig();
        return createModelByApiFields(modelDesign, apiSystemFields);
    }

    /**
     * Same primary-key handling as createModel, but without generating child tables. Fields from
     * aiModel, minus any "<code>_id", follow the primary key. For transaction models the workflow,
     * EOC and auth fields are inserted at index 1, giving [pk, workflow, EOC, auth, AI fields,
     * system fields]. Other types get manage_status after the AI fields, then the system fields.
     * An API model type returns an empty Model.
     */
    private Model createModelByAI(ModelDesignAddParam modelDesign) {
       //创建主表数据
       List<ModelField> systemFields = presetDataService.getModelDrivenFieldsConfig(modelDesign.getCode());
       // simple 主键需要被设置
       List<ModelField> id = systemFields.stream().filter(e -> StringUtils.equals(e.getFieldId(),
               modelDesign.getCode() + "_id")).collect(Collectors.toList());
       ModelField modelField = id.get(0);
       //处理名称多语言
       modelField.setFieldName(modelDesign.getName() + "主键");
       Map<String, Map<String, String>> idLang = modelField.getLang();
       Map<String, String> fieldName = idLang.get("fieldName");
       JSONObject nameLang = modelDesign.getLang();
       JSONObject name = JSON.parseObject(JSON.toJSONString(nameLang.get("name")));
       fieldName.put("zh_CN", modelDesign.getName() + fieldName.get("zh_CN"));
       fieldName.put("zh_TW", name.getString("zh_TW") + fieldName.get("zh_TW"));
       fieldName.put("en_US", name.getString("en_US") + fieldName.get("en_US"));
       //模家Ai 的字段
       if(Objects.nonNull(modelDesign.getAiModel()) && CollectionUtil.isNotEmpty(modelDesign.getAiModel().getFields())){
         // The AI list may carry its own "<code>_id"; it is removed so the preset primary key
         // stays the only one. This removal changes the caller's aiModel list.
         modelDesign.getAiModel().getFields().removeIf(e -> StringUtils.equals(e.getFieldId(), modelDesign.getCode() + "_id"));
         id.addAll(modelDesign.getAiModel().getFields());
       }
       
       systemFields.removeIf(e -> StringUtils.equals(e.getFieldId(), modelDesign.getCode() + "_id"));
       if (!StringUtils.equals(ModelTypeEnum.API.getType(), modelDesign.getModelType())) {
         List<ModelField> mainTableFields = new ArrayList<>(id);
         if (StringUtils.isNotBlank(modelDesign.getModelType()) && ModelTypeEnum.TRANSACTION.getType().equals(modelDesign.getModelType())) {
           List<ModelField> transactionFields = new ArrayList<>();
           List<ModelField> flowFields = presetDataService.getPreSetFieldsConfig(WORK_FLOW_FIELDS_CONFIG);
           List<StandardDictionaryPO> approveStatus = dictionaryService.queryByDictKey("approve_all_status");
           List<StandardDictionaryPO> completeState = dictionaryService.queryByDictKey("process_complete_state");
           if (!CollectionUtils.isEmpty(approveStatus) && !CollectionUtils.isEmpty(completeState)) {
             StandardDictionaryPO approveStatusPO = approveStatus.get(0);
             StandardDictionaryPO completeStatePO = completeState.get(0);
             flowFields.forEach(e -> {
               if (StringUtils.equals(e.getFieldId(), "manage_status")) {
                 e.setDictionaryId(approveStatusPO.getId());
                 e.setEnumValue(approveStatusPO.getKey());
                 e.setDictionaryContent(approveStatusPO.getValues());
                 e.setDefaultValue("N");
               }
               if (StringUtils.equals(e.getFieldId(), "complete_state")) {
                 e.setDictionaryId(completeStatePO.getId());
                 e.setEnumValue(completeStatePO.getKey());
                 e.setDictionaryContent(completeStatePO.getValues());
                 e.setDefaultValue("0");
               }
             });
           }
           transactionFields.addAll(flowFields);
           List<ModelField> eocFields = presetDataService.getPreSetFieldsConfig(EOC_FIELDS_CONFIG);
           transactionFields.addAll(eocFields);
           List<ModelField> authFields = presetDataService.getPreSetFieldsConfig(AUTH_FIELDS_CONFIG);
           transactionFields.addAll(authFields);
           // addAll at index 1 keeps the primary key first and places the preset transaction
           // fields before the AI-supplied fields.
           mainTableFields.addAll(1, transactionFields);
         }
         if (!StringUtils.equals(modelDesign.getModelType(), ModelTypeEnum.TRANSACTION.getType())) {
           ModelField manageStatus = this.generateManageStatusField();
           String dictionary;
           if (StringUtils.equals(modelDesign.getModelType(), ModelTypeEnum.BASIC.getType())) {
             dictionary = "master_data_status";
             manageStatus.setDefaultValue("Y");
           } else {
             dictionary = "Birth_failure_status";
             manageStatus.setDefaultValue("N");
           }
           List<StandardDictionaryPO> standardDictionaryPOs = dictionaryService.queryByDictKey(dictionary);
           if (!CollectionUtils.isEmpty(standardDictionaryPOs)) {
             StandardDictionaryPO standardDictionaryPO = standardDictionaryPOs.get(0);
             manageStatus.setDictionaryId(standardDictionaryPO.getId());
             manageStatus.setEnumValue(standardDictionaryPO.getKey());
             manageStatus.setDictionaryContent(standardDictionaryPO.getValues());
           }
           mainTableFields.add(manageStatus);
         }
         
         mainTableFields.addAll(systemFields);
         JSONObject lang = new JSONObject();
         lang.put("comment", modelDesign.getLang().get("name"));
         List<ModelField> modelDrivenFields = new ArrayList<>(mainTableFields);
         List<String> tableIdList = new ArrayList<>();
         tableIdList.add(modelDesign.getCode());
         if (modelDesign.isNeedCreateApi()) {
           CheckTableRelatedReq ctrReq = new CheckTableRelatedReq()
                   .setApplication(modelDesign.getApplication())
                   .setTableIdList(tableIdList)
                   .setServiceCode(modelDesign.getServiceCode())
                   .setCode(modelDesign.getCode());
           checkTableEspIdUnique(ctrReq);
           for (int i = 0; i < modelDrivenFields.size(); i++) {
             modelDrivenFields.get(i).setSort((double) i);
           }
         }
         // Children come directly from aiModel without letters, quote fields or uniqueness checks.
         // This builder needs aiModel to be non-null, while the field merge above accepted a null
         // aiModel.
         Model model = Model.builder().
                 name(modelDesign.getCode()).
                 comment(modelDesign.getName()).
                 lang(JSONObject.parseObject(JSON.toJSONString(lang), Map.class)).
                 pk(modelDesign.getCode() + "_id").
                 fields(modelDrivenFields).
                 children(modelDesign.getAiModel().getChildren()).
                 isSystem(true).
                 isPublished(false).
                 createDate(new Date()).
                 build();
         //为主表及子表创建唯一索引
         PageModelUtils.indexProcess(model);
         return model;
       }
       // API types produced through the AI path get a bare Model with no name, fields or children.
       return new  Model();
   }

    /**
     * 抽取系统字段-管理状态生成
     *
     * @return ModelField
     */
    public ModelField generateManageStatusField() {
        // Builds a fresh field on each call, so callers can change its default and dictionary
        // binding without affecting others. It is a VARCHAR(20) SIMPLE field that is nullable and
        // not a key, with default "N". Its lang has zh_CN "状态", zh_TW "狀態" and en_US set to the
        // field id.
        ModelField manageStatus = ModelField.builder().
                fieldId("manage_status").
                fieldName("状态").
                defaultValue("N").
                fieldType(MysqlDataTypeEnum.VARCHAR.getCode()).
                type(FieldTypeEnum.SIMPLE.getCode()).
                notNull(false).
                isPk(false).
                autoIncrement(false).
                isSystem(false).
                unique(false).
                associatedInfo(new AssociatedInfo()).
                lang(generateMultiLanguage(new HashMap<>(), "fieldName", "状态", "狀態", "manage_status")).
                size("20").
                build();
        return manageStatus;
    }

    /**
     * 生成多语言
     *
     * @param lang
     * @param key
     * @param cn
     * @param tw
     * @param en
     * @return
     */
    private Map<String, Map<String, String>> generateMultiLanguage(Map<String, Map<String, String>> lang, String key, String cn, String tw, String en) {
        // Adds the three locales under the given key and returns the same map it received, changed
        // in place.
        Map<String, String> multLang = new HashMap<>();
        multLang.put("zh_CN", cn);
        multLang.put("zh_TW", tw);
        multLang.put("en_US", en);
        lang.put(key, multLang);
        return lang;
    }

    /**
     * Builds an API model from the caller's modelFields. Indexes come from fields marked as
     * business keys plus the system fields that are notNull. Caller fields whose fieldId matches a
     * system field are dropped, and all system fields are appended. Fields with children become
     * child Models through the recursive createModel. A null or empty modelFields list returns a
     * bare Model with no name or fields.
     */
    private Model createModelByApiFields(ModelDesignAddParam modelDesign, List<ModelField> systemFields) {
        List<ModelField> modelFields = modelDesign.getModelFields();
        Model model = new Model();
        if (CollUtil.isNotEmpty(modelFields)) {
            //对筛选出来的字段进行建立默认索引
            List<String> modelFieldList = modelFields.stream().filter(x -> Boolean.TRUE.equals(x.getIsBusinessKey())).map(ModelField::getFieldId).collect(Collectors.toList());
            // getNotNull is used directly as a filter, so every system field must have a non-null
            // notNull value.
            List<String> systemFieldList = systemFields.stream().filter(ModelField::getNotNull).map(ModelField::getFieldId).collect(Collectors.toList());
            PageModelUtils.createIndexByModel(model, modelFieldList, systemFieldList);
            //如果模型中已有该字段,则排除该字段
            List<ModelField> modelFieldLists = new ArrayList<>();
            // Duplicates are found by fieldId with a nested scan. When a caller field and a system
            // field share an id, the system field's version is kept.
            for(ModelField modelField:modelFields){
                boolean isExits = false;
                for(ModelField systemField:systemFields){
                    if(systemField.getFieldId().equals(modelField.getFieldId())){
                        isExits = true;
                        break;
                    }
                }
                if(!isExits){
                    modelFieldLists.add(modelField);
                }
            }
            modelFieldLists.addAll(systemFields);

            JSONObject lang = new JSONObject();
            lang.put("comment", modelDesign.getLang().get("name"));
            model.setName(modelDesign.getCode());
            model.setComment(modelDesign.getName());
            model.setLang(JSONObject.parseObject(JSON.toJSONString(lang), Map.class));
            model.setIsSystem(false);
            model.setIsPublished(false);
            model.setCreateDate(new Date());

            // This loop runs over the original modelFields, including fields dropped as
            // duplicates, so any field with children produces a child table. The parent field's
            // fieldType is cleared.
            for (ModelField apiModelField : modelFields) {
                if (CollUtil.isNotEmpty(apiModelField.getChildren())) {
                    apiModelField.setFieldType(null);
                    createModel(model, apiModelField, systemFields);
                }
            }
            // children is cleared on every kept field, so the nested structure lives only in
            // model.children. The same system field objects are reused in every table, so this
            // also clears them where they appear in child tables.
            modelFieldLists.forEach(x -> x.setChildren(null));
            model.setFields(modelFieldLists);
        }
        return model;
    }

    /**
     * Recursive helper for API child tables. A table is named after the field's fieldId and its
     * comment is the field's fieldName. The comment lang is taken from the field's "fieldName"
     * lang entry, so that lang must be non-null. Fields are deduplicated against the system fields
     * in the same way as the top level. Each nested table is attached to its parent through
     * addChildren, in the order encountered.
     */
    private void createModel(Model parentModel, ModelField mainModelField, List<ModelField> systemFields) {
        List<ModelField> children = mainModelField.getChildren();
        Model subModel = new Model();
        //对筛选出来的字段进行建立默认索引
        List<String> modelFieldList = children.stream().filter(x -> null != x.getIsBusinessKey() && x.getIsBusinessKey()).map(ModelField::getFieldId).collect(Collectors.toList());
        List<String> systemFieldList = systemFields.stream().filter(ModelField::getNotNull).map(ModelField::getFieldId).collect(Collectors.toList());
        PageModelUtils.createIndexByModel(subModel, modelFieldList, systemFieldList);
        //如果模型中已有该字段,则排除该字段
        List<ModelField> modelFields = new ArrayList<>();
        for(ModelField modelField:children){
            boolean isExits = false;
            for(ModelField systemField:systemFields){
                if(systemField.getFieldId().equals(modelField.getFieldId())){
                    isExits = true;
                    break;
                }
            }
            if(!isExits){
                modelFields.add(modelField);
            }
        }
        modelFields.addAll(systemFields);
        
        JSONObject subLang = new JSONObject();
        subLang.put("comment", mainModelField.getLang().get("fieldName"));
        subModel.setName(mainModelField.getFieldId());
        subModel.setComment(mainModelField.getFieldName());
        subModel.setLang(JSONObject.parseObject(JSON.toJSONString(subLang), Map.class));
        subModel.setIsSystem(false);
        subModel.setCreateDate(new Date());

        for (ModelField modelField : children) {
            if (CollUtil.isNotEmpty(modelField.getChildren())) {
                modelField.setFieldType(null);
                createModel(subModel, modelField, systemFields);
            }
        }
        subModel.setFields(modelFields);
        parentModel.addChildren(subModel);
    }

    /**
     * Updates the name, lang and custom properties of a model that must exist. The caller needs
     * ":*" permission on the model's application. The lang comes from the request or is translated
     * from the new name. The old custom properties are copied before they are replaced and are
     * passed to the DAO together with the new ones. A targetProd value always regenerates BMD
     * actions, and also regenerates normal actions when needCreateApi is set. Finally the model's
     * group sort is updated.
     */
    @Override
    public void modify(ModelDesignModifyParam modelDesignModifyParam, String token) {

            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(modelDesignModifyParam.getCode(), modelDesignModifyParam.getServiceCode());
            authService.authVerificationSingleWithoutComb("application", pageDesignModel.getApplication(), new String[]{":*"});
            //获取到了pageDesignModel，替换有可能变化的字段
            pageDesignModel.setName(modelDesignModifyParam.getName());
            //多语言
            Map<String, Map<String, String>> lang;
            if (modelDesignModifyParam.getLang() == null) {
                lang = translateService.getTranslateLang(modelDesignModifyParam.getName(), "name");
            } else {
                lang = modelDesignModifyParam.getLang();
            }
            //lang的主要作用：前端在展示模型列表时，需要展示的是模型主表的多语言信息，前端展示的取值只取了name这个key，所以需要把comment换成name的value
            lang.put("comment", lang.get("name"));
            pageDesignModel.setLang(JSONObject.parseObject(JSONObject.toJSONString(lang), JSONObject.class));
            pageDesignModel.getModel().setComment(modelDesignModifyParam.getName());
            pageDesignModel.getModel().setLang(lang);
            pageDesignModel.setEditDate(new Date());
            Map<String, String> customPropertiesOld = null;
            // A copy is taken because the model's map is replaced below, and the DAO needs the
            // previous values for comparison.
            if (MapUtils.isNotEmpty(pageDesignModel.getModel().getCustomProperties())){
                customPropertiesOld = new HashMap<>(pageDesignModel.getModel().getCustomProperties());
            }
            //设置自定义属性
            if (MapUtils.isNotEmpty(modelDesignModifyParam.getCustomProperties())) {
                pageDesignModel.setCustomProperties(modelDesignModifyParam.getCustomProperties());
                Map<String, String> customPropertiesNew = new HashMap<>(modelDesignModifyParam.getCustomProperties());
                pageDesignModel.getModel().setCustomProperties(customPropertiesNew);
                //如果发布环境不为空
                if (StringUtils.isNotBlank(modelDesignModifyParam.getCustomProperties().get("targetProd"))) {
                    //生成bmd接口
                    actionService.generateBmdActionByModel(pageDesignModel);
                    if (pageDesignModel.getNeedCreateApi()) {
                        //生成普通接口
                        actionService.generateActionByModel(pageDesignModel, "");
                    }
                }
            }
            String userName = UserHelper.getCurrentUser().getName();
            pageDesignModel.setEditBy(StringUtils.isEmpty(userName)?"System":userName);
            pageDesignModelDao.update(pageDesignModel, customPropertiesOld, pageDesignModel.getModel().getChildren());
            ActivityDto activityDto = new ActivityDto();
            activityDto.setApplication(pageDesignModel.getApplication());
            activityDto.setCode(modelDesignModifyParam.getCode());
            activityDto.setGroupCode(modelDesignModifyParam.getGroupCode());
            applicationGroupService.modifySort(activityDto);

    }

    @Override
    public PageDesignModel queryModelByCode(String code, boolean needBtAndDic) {
        return null;
    }

    @Override
    public PageDesignModel queryModelByCodeAndServiceCode(String code, String serviceCode, String individualComeFromBranch) {
        // Reads through the DAO's MySQL-backed query; the branch argument is passed through
        // unchanged.
        return pageDesignModelDao.queryModelByCodeAndServiceCodeFromMysql(code, serviceCode,individualComeFromBranch);
    }

    /**
     * Lists an application's models. If navigateFlag is true, only models with all five navigation
     * fields are kept. In "association" mode only models with a non-null editDate are kept. Every
     * returned model has its structure cleared. Results are then deduplicated by code_serviceCode,
     * keeping the first occurrence, and sorted newest createDate first; createDate must be
     * non-null on each.
     */
    @Override
    public List<PageDesignModel> queryList(String application, Boolean navigateFlag, String queryType) {
        long begin = System.currentTimeMillis();
        log.info("begin:" + begin);
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryByApplicationSix(application, false, false,queryType);
        if (CollectionUtils.isEmpty(pageDesignModels)) {
            return pageDesignModels;
        }
        log.info("end:" + (System.currentTimeMillis() - begin));
        //过滤model对象
        List<String> navigateFields = Stream.of("node_id", "node_no", "node_name", "node_type", "parent_node_id").collect(Collectors.toList());
        // The navigation filter reads model fields, so it must run before the structure is cleared
        // below.
        if (Objects.nonNull(navigateFlag) && navigateFlag) {
            pageDesignModels = getNavigateModels(pageDesignModels, navigateFields);
        }
        if (StringUtils.isNotBlank(queryType) && "association".equals(queryType)) {
            pageDesignModels = pageDesignModels.stream().filter(pageDesignModel -> {
                if(Objects.nonNull(pageDesignModel.getEditDate())){
                    //不能返回结构信息
                    pageDesignModel.setModel(null);
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        } else {
            pageDesignModels.forEach(pageDesignModel -> pageDesignModel.setModel(null));
        }

        // Deduplication uses a list, so each check scans all keys kept so far. For each code and
        // serviceCode pair, the first model returned by the DAO wins.
        List<String> exist = new ArrayList<>();
        List<PageDesignModel> resultPageDesignModels = new ArrayList<>();
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            String code = pageDesignModel.getCode();
            String serviceCode = pageDesignModel.getServiceCode();
            String modelCompare = code + '_' + serviceCode;
            // pageDesignModels 通过 code 和 servicecode 关联
            if (exist.contains(modelCompare)) {
                continue;
            } else {
                resultPageDesignModels.add(pageDesignModel);
                exist.add(modelCompare);
            }
        }
        // Sorted in descending createDate order, so the newest model comes first.
        resultPageDesignModels.sort((o1, o2) -> o2.getCreateDate().compareTo(o1.getCreateDate()));
        return resultPageDesignModels;
    }


    /**
     * Lists models from the source chosen by getPageDesignModels. The navigation filter runs first
     * because it needs the structure. Each model's structure is then cleared, duplicates included,
     * and models are deduplicated by code_serviceCode with a HashSet. Unlike the other queryList,
     * no sorting is applied, so the DAO's order is kept.
     */
    @Override
    public List<PageDesignModel> queryList(QueryModelReqDto queryModelReqDto){

        List<PageDesignModel> pageDesignModels = this.getPageDesignModels(queryModelReqDto);
        //过滤model对象
        List<String> navigateFields = Stream.of("node_id", "node_no", "node_name", "node_type", "parent_node_id").collect(Collectors.toList());
        if (queryModelReqDto.getNavigateFlag()!=null&&queryModelReqDto.getNavigateFlag()) {
            pageDesignModels = getNavigateModels(pageDesignModels, navigateFields);
        }
        Set<String> exist = new HashSet<>();
        List<PageDesignModel> resultPageDesignModels = new ArrayList<>();
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            String code = pageDesignModel.getCode();
            String serviceCode = pageDesignModel.getServiceCode();
            String modelCompare = code+'_'+serviceCode;
            // pageDesignModels 通过 code 和 servicecode 关联 且不返回结构信息
            pageDesignModel.setModel(null);
            if(exist.contains(modelCompare)){
                continue;
            }
            resultPageDesignModels.add(pageDesignModel);
            exist.add(modelCompare);
        }
        return resultPageDesignModels;
    }

    /**
     * Chooses the data source from the request type. For "appShare" it queries all common
     * applications of the application's tenant, plus the source application when this one is an
     * individual version, on the develop branch in the standard base database. An individual TTT
     * application queries the individual database. Anything else queries the current database for
     * this application alone. The application must exist, or Assert throws
     * IllegalArgumentException.
     */
    private List<PageDesignModel> getPageDesignModels(QueryModelReqDto queryModelReqDto)  {
        Application application = applicationMongoDao.selectByCode(queryModelReqDto.getApplication());
        Assert.notNull(application, queryModelReqDto.getApplication()+"不存在");
        String tenantId = application.getTenantId();
        if ("appShare".equals(queryModelReqDto.getType())) {
            // 1.查询出租户下的所有公共应用
            List<Application> commonAppList = applicationMongoDao.selectCommonAppByTenantId(tenantId);
            List<String> applicationCodes = commonAppList.stream().map(Application::getCode).collect(Collectors.toList());
            if (application.isIndividual()) {
                applicationCodes.add(application.getSourceApplicationCode());
            }
            // Without any common or source applications the query is skipped. Otherwise the branch
            // switch wraps the standard-database switch, so the query runs with both in effect.
            if (applicationCodes.isEmpty()) {
                return new ArrayList<>();
            } else {
                // 切换到开发分支及标准基准库查询数据
                return SwitchDatabaseUtils.switchBranchDatabase("develop",
                        () -> SwitchDatabaseUtils.switchStandardDatabase(
                                () -> pageDesignModelDao.selectByApplicationCodesAndAbandon(applicationCodes, PageDesignModel.INVALID_ABANDON))
                );
            }
        } else { // 选择数据源.
            if (application.isIndividual() && Objects.equals(application.getAppType(), AppTypeEnum.TYPE_TTT.getAppType())) {
                // 个人版教学应用切换到个人版数据库查询数据
                return SwitchDatabaseUtils.switchIndividualDatabase(
                        () -> pageDesignModelDao.selectByApplicationCodesAndAbandon(Collections.singletonList(application.getCode()), PageDesignModel.INVALID_ABANDON)
                );
            } else {
                return pageDesignModelDao.selectByApplicationCodesAndAbandon(Arrays.asList(application.getCode()), PageDesignModel.INVALID_ABANDON);
            }
        }
    }

    /**
     * Same source and filters as queryList(String, ...), but without deduplication. It also clears
     * the structure only in association mode, so other calls return full models, sorted newest
     * createDate first.
     */
    @Override
    public List<PageDesignModel> workListQuery(String application, Boolean navigateFlag, String queryType) {
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryByApplicationSix(application, false, false,queryType);
        if (CollectionUtils.isEmpty(pageDesignModels)) {
            return pageDesignModels;
        }
        //过滤model对象
        List<String> navigateFields = Stream.of("node_id", "node_no", "node_name", "node_type", "parent_node_id").collect(Collectors.toList());
        if (Objects.nonNull(navigateFlag) && navigateFlag) {
            pageDesignModels = getNavigateModels(pageDesignModels, navigateFields);
        }
        if (StringUtils.isNotBlank(queryType) && "association".equals(queryType)) {
            pageDesignModels = pageDesignModels.stream().filter(pageDesignModel -> {
                if(Objects.nonNull(pageDesignModel.getEditDate())){
                    pageDesignModel.setModel(null);
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
        }
        pageDesignModels.sort((o1, o2) -> o2.getCreateDate().compareTo(o1.getCreateDate()));
        return pageDesignModels;
    }

    /**
     * Keeps a model when the number of matches between the given ids and its field ids is exactly
     * 5. With the five navigation ids that callers pass, a model whose fields contain each id once
     * gives 5 and is kept, while a model missing parent_node_id gives 4 and is dropped. Every
     * model and its field list must be non-null.
     */
    public List<PageDesignModel> getNavigateModels(List<PageDesignModel> pageDesignModels,List<String> navigateFields){
        Iterator<PageDesignModel> iterator = pageDesignModels.iterator();
        List<PageDesignModel> newList = new ArrayList<>();
        while (iterator.hasNext()) {
            PageDesignModel pageDesignModel = iterator.next();
            Model model = pageDesignModel.getModel();
            List<ModelField> fields = model.getFields();
            int count = 0;
            for (String navigateField : navigateFields) {
                for (ModelField modelField : fields) {
                    if (modelField.getFieldId().equals(navigateField)) {
                        count++;
                    }
                }
            }
            if (count == 5) {
                newList.add(pageDesignModel);
            }
        }
        return newList;
    }

    /**
     * Saves a full structure onto an existing model found by code and serviceCode. The steps run
     * in this order: existence check, child-name clash check, index rebuild, tree flag, carry-over
     * of stored customProperties and isPublished, optional dictionary sync, name and lang
     * derivation, then replacement of bindApiList and switchCfg. After that come action
     * generation, the write with the old custom properties, a re-read, directory and individual
     * events, standard event generation and the "update" operation record.
     */
    @Override
    @OperationRecordCommit
    public void modelUpdate(ModeUpdateParam modeUpdateParam) {
        String serviceCode = modeUpdateParam.getServiceCode();
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modeUpdateParam.getCode(), serviceCode);
        if (Objects.isNull(pageDesignModel)) {
            throw new BusinessException(ResultCode.DATA_NOT_EXIST.code(), ResultCode.DATA_NOT_EXIST.message());
        }
        //保存时添加修改子表及子表唯一约束校验，子表名称不可重复，和别的主表的子表名字不可重复
        //1.先获取页面传过来的所有子表信息
        //2.子表是主表的时候不校验，主表保持不变的时候不校验

        Map<String, String> customProperties = pageDesignModel.getModel().getCustomProperties();
        // Child table ids are collected from the incoming structure, not the stored one, so
        // renamed or added children are what gets checked.
        List<String> childTableList = ModelUtils.getChildTableList(modeUpdateParam.getModel());

        // API models skip this check. An id that already belongs as a child to a different main
        // model under the same serviceCode throws and names that owner. Entries with a blank
        // mainModelId, or owned by this model, are allowed, so resaving the same model does not
        // fail.
        if (CollUtil.isNotEmpty(childTableList) && !StringUtils.equals(ModelTypeEnum.API.getType(),pageDesignModel.getModelType())) {
            List<PageDesignModelChild> pageDesignModelChildren = pageDesignModelDao.queryChildrenMainTables(childTableList, serviceCode);
            if (CollUtil.isNotEmpty(pageDesignModelChildren)) {
                //理论上只会有一条数据。
                for (PageDesignModelChild pageDesignModelChild : pageDesignModelChildren) {
                    //这个数据本来就不在表中
                    if (StringUtils.isBlank(pageDesignModelChild.getMainModelId()) || pageDesignModelChild.getMainModelId().equals(modeUpdateParam.getCode())) {
                        continue;
                    } else {
                        //子表名重复
                        //定位从哪个左边哪里拿到重复的子表
                        String application = pageDesignModelChild.getApplication();
                        String modelId = pageDesignModelChild.getMainModelId();
                        throw new BusinessException("在服务：" + serviceCode + "，应用：" + application + "，主表：" + modelId + "下，已存在子表：" + pageDesignModelChild.getChildModelId() + "，如果已经被删除，请整体发版此应用后再创建");
                    }
                }
            }
        }
        // This tests generateModelSource, not modelType. Models created as API keep their indexes,
        // and all others have indexes rebuilt on every save.
        if(!StringUtils.equals(ModelTypeEnum.API.getType(),pageDesignModel.getGenerateModelSource())){
            PageModelUtils.indexProcess(modeUpdateParam.getModel());
        }
        Date editDate = new Date();
        Model model = modeUpdateParam.getModel();
        model.setEditDate(editDate);
        //模型中有树标识字段时，为树表
        boolean checkTreeFlagResult = ModelUtils.checkIsTreeFlag(model.getFields());
        // A tree marker field makes the model a tree; without one, modelType is reset to null, so
        // removing the marker field also removes the tree type.
        if (checkTreeFlagResult) {
            model.setModelType(TREE_FLAG);
        } else {
            model.setModelType(null);
        }
        // 给自定义字段赋值
        model.setCustomProperties(pageDesignModel.getCustomProperties());
        //将是否发布字段拷贝到model中
        model.setIsPublished(pageDesignModel.getModel().getIsPublished());
        //获取到下发到地标的配置
        PresetData presetData = presetDataService.getPresetDataObject("downToTheGroundDealStandard");
        // The preset "downToTheGroundDealStandard" must exist and hold a JSON object. Only
        // "ground" equal to "yes" triggers the dictionary sync. That sync uses the IAM tenant of
        // the current thread's token, not the model's tenantId.
        Map<String, String> dictionaryConfig = JSONObject.parseObject(presetData.getValue(), new TypeReference<Map<String, String>>() {
        });
        String ground = dictionaryConfig.get("ground");
        if ("yes".equals(ground)) {
            String currentIamToken = CurThreadInfoUtils.getIamToken();
            IamTenantInfo iamTenantInfo = iamServiceApiHelper.getIamTenantInfo(currentIamToken);
            model = dealModelStandard(model, iamTenantInfo.getTenantId());
        }

        // From here on, pageDesignModel.getModel() is the incoming structure, with its
        // customProperties and isPublished taken from the stored record.
        pageDesignModel.setModel(model);

        pageDesignModel.setEditDate(editDate);
        String userName = UserHelper.getCurrentUser().getName();
        pageDesignModel.setEditBy(StringUtils.isEmpty(userName)?"System":userName);
        // The model name comes from the comment lang's zh_CN. For example, comment {zh_CN: "订单",
        // zh_TW: "訂單"} sets both the model name and the table comment to "订单". With an empty
        // comment lang, both keep the incoming comment. The stored lang always holds the comment
        // map under "name".
        Map<String, Map<String, String>> commentLang = modeUpdateParam.getModel().getLang();
        Map<String, Map<String, String>> lang = new HashMap<>();
        lang.put("name", commentLang.get("comment"));
        if (CollectionUtils.isEmpty(commentLang)) {
            pageDesignModel.getModel().setComment(model.getComment());
            pageDesignModel.setName(model.getComment());
        } else {
            pageDesignModel.getModel().setComment(commentLang.get("comment").get("zh_CN"));
            pageDesignModel.setName(commentLang.get("comment").get("zh_CN"));
        }
        pageDesignModel.setLang(JSONObject.parseObject(JSON.toJSONString(lang), JSONObject.class));
        // switchCfg and bindApiList are taken from the parameter as is, so a parameter without
        // them replaces the stored values.
        pageDesignModel.setSwitchCfg(modeUpdateParam.getSwitchCfg());
        //更新bindApiList字段
        pageDesignModel.setBindApiList(modeUpdateParam.getBindApiList());
        //自动生成api
        Boolean needCreateApi = pageDesignModel.getNeedCreateApi();
        // When needCreateApi is set, bindApiList is cleared right after being assigned and actions
        // are regenerated. A bound API list therefore survives only on models that do not create
        // their own APIs.
        if (needCreateApi) {
            pageDesignModel.setBindApiList(null);
            actionService.generateActionByModel(pageDesignModel, "");
        }
        //生成bmd的Api
        if (MapUtils.isNotEmpty(pageDesignModel.getCustomProperties()) && StringUtils.isNotBlank(pageDesignModel.getCustomProperties().get("targetProd"))) {
            actionService.generateBmdActionByModel(pageDesignModel);
        }
        //需要传递自定义字段处理 将之前的自定义属性传递进去
        pageDesignModelDao.update(pageDesignModel, customProperties, pageDesignModel.getModel().getChildren());
        // Re-read after the write, so the events and the operation record below reflect what was
        // stored rather than the in-memory object.
        pageDesignModel= pageDesignModelDao.queryModelByCodeNoNeedGroup(modeUpdateParam.getCode(), serviceCode);

        String addSourceType = pageDesignModel.getAddSourceType();
        String relateBusinessCode = pageDesignModel.getRelateBusinessCode();
        //如果模型关联了业务目录，需要把这个模型更新回到业务目录里
        if (StringUtils.isNotBlank(relateBusinessCode)) {
            // Models tied to a business directory publish an "update" directory event so the
            // directory picks up the changed model.
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();
            businessDirEvent.setBusinessCode(pageDesignModel.getRelateBusinessCode());
            businessDirEvent.setType(BusinessDirEnum.MODEL.getType());
            businessDirEvent.setCode(pageDesignModel.getCode());//模型code
            businessDirEvent.setOperationType("update");
            //发布业务目录变化事件
            businessDirPublisher.businessDirPublish(businessDirEvent);
        }
        //发布个人版变更事件
        IndividualEvent individualEvent = new IndividualEvent();
        // The individual-version change event is published on every save, with the current
        // thread's branch key.
        individualEvent.setModelCode(pageDesignModel.getCode());
        individualEvent.setServiceCode(pageDesignModel.getServiceCode());
        individualEvent.setStdBranch(CurThreadInfoUtils.getBranchKey());
        individualPublisher.publish(individualEvent);

        //生成事件模版 如果是字典的数据 就不生成事件
        if(!ModelTypeEnum.DEFAULT.getType().equals(pageDesignModel.getModelType()) &&
                !"resource_perspective".equals(addSourceType) &&
                !ModelTypeEnum.API.getType().equals(pageDesignModel.getModelType())) {
            // Standard event templates are generated for every model except DEFAULT and API types
            // and models added from the resource perspective.
            eventServcie.generateStandardEvents(pageDesignModel);
        }
        RecordCommitLocal.add(new OperationRecordWrapper(modeUpdateParam.getApplication(), "pageDesignModel", JSON.parseObject(JSON.toJSONString(pageDesignModel)), "update"));
    }

    /**
     * Builds the target list in a fixed order. The application itself comes first. "DPBAS" comes
     * second unless the application is DPBAS. Next is the lcdpMap entry for env, with a null name
     * if env is unmapped. Last are ESP registrations named with "BM-" or "BMD-". "BMD-x" does not
     * start with "BM-", so each registration is added at most once. A BusinessException becomes a
     * 500 fail result; other exceptions propagate.
     */
    @Override
    public ResultBean queryForTargetList(String application, String iamUserToken) {
        try {
            List<ESPExistBaseInfo> espExistBaseInfos = eaiPlatformApiHelper.queryApplicatonRegisterInEsp(application, "1.0", iamUserToken);
            List<ESPExistBaseInfo> resultBaseInfos = new ArrayList<>();
            //当前应用保证存在。
            ESPExistBaseInfo firstBaseInfo = new ESPExistBaseInfo();
            firstBaseInfo.setName(application);
            //将当前业务对象放在第一个。
            resultBaseInfos.add(firstBaseInfo);
            if (!"DPBAS".equals(application)) {
                ESPExistBaseInfo firstBaseInfoTest = new ESPExistBaseInfo();
                firstBaseInfoTest.setName("DPBAS");
                resultBaseInfos.add(firstBaseInfoTest);
            }

            ESPExistBaseInfo twoBaseInfoTest = new ESPExistBaseInfo();
            twoBaseInfoTest.setName(lcdpMap.get(env));
            resultBaseInfos.add(twoBaseInfoTest);

            for (ESPExistBaseInfo temp : espExistBaseInfos) {
                //只保留BM-及BMD-开头的注册信息
                String name = temp.getName();
                if (name.startsWith("BM-")) {

                    resultBaseInfos.add(temp);
                }
                if (name.startsWith("BMD-")) {

                    resultBaseInfos.add(temp);
                }
            }
            return ResultBean.success(resultBaseInfos);

        } catch (BusinessException e) {
            return ResultBean.fail(500, e.getMessage());
        }

    }

    /**
     * Deletes a model unless a page design still references it. In that case it throws and lists
     * each referencing page-design code once. A published model is marked abandon=1 and updated;
     * an unpublished one is removed. Its actions are then deleted and a "delete" record is queued.
     * A directory delete event is published only for resource-perspective models that have a
     * business code. A missing model is only logged.
     */
    @Override
    @OperationRecordCommit
    public void delete(String code, String serviceCode) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(code, serviceCode);
        if (pageDesignModel == null) {
            log.warn("The modelCode:" + code + " data has been deleted!");
            return;
        }
        Map<String, String> customProperties = pageDesignModel.getModel().getCustomProperties();
        List<PageDesignModelDslRelation> pageDesignModelDslRelations = pageDesignModelDslRelationDao.findByModelCode(code, serviceCode);
        if(CollUtil.isNotEmpty(pageDesignModelDslRelations)){
            List<String> result = new ArrayList<>();
            StringBuffer stringBuffer = new StringBuffer();
            // Keeps the first occurrence of each code in order. Relations for P1, P2 and P1
            // produce "作业:P1.作业:P2.".
            for(PageDesignModelDslRelation pageDesign:pageDesignModelDslRelations){
                if(result.contains(pageDesign.getPageDesignCode())){
                    continue;
                }else{
                    stringBuffer.append("作业:"+pageDesign.getPageDesignCode() +".");
                    result.add(pageDesign.getPageDesignCode());
                }
            }
            throw new BusinessException("模型被作业引用:"+stringBuffer);
        }else {
            Model model = pageDesignModel.getModel();
            // A null isPublished counts as unpublished, so the record is removed instead of
            // abandoned.
            if (model.getIsPublished() != null && model.getIsPublished()) {
                pageDesignModel.setAbandon(1);
                pageDesignModel.setEditBy(UserHelper.getCurrentUser().getName());
                pageDesignModel.setEditDate(new Date());
                pageDesignModelDao.update(pageDesignModel,customProperties, null);
            } else {
                pageDesignModelDao.deleteModel(code, serviceCode);
            }
            actionService.deleteActionFromModelDriven(new PageDesign().setServiceCode(serviceCode).setModel(pageDesignModel.getModel()));
            RecordCommitLocal.add(new OperationRecordWrapper(pageDesignModel.getApplication(), "pageDesignModel", JSON.parseObject(JSON.toJSONString(pageDesignModel)), "delete"));


            String addSourceType = pageDesignModel.getAddSourceType();
            String relateBusinessCode = pageDesignModel.getRelateBusinessCode();
            //如果需要同步删除则删除，如果不需要同步，则跳过
            if("resource_perspective".equals(addSourceType) && StringUtils.isNotBlank(relateBusinessCode)){
                BusinessDirEvent businessDirEvent = new BusinessDirEvent();
                businessDirEvent.setBusinessCode(relateBusinessCode);
                businessDirEvent.setType(BusinessDirEnum.MODEL.getType());
                businessDirEvent.setCode(pageDesignModel.getCode());//模型code
                businessDirEvent.setOperationType("delete");
                //发布业务目录变化事件
                businessDirPublisher.businessDirPublish(businessDirEvent);
            }

        }
    }

    /**
     * Marks a model as published and keeps its children. After this, delete and deleteOfResource
     * abandon the model instead of removing it. A missing model is a silent no-op.
     */
    @Override
    @OperationRecordCommit
    public void updatePageDesignModelPulishState(String code, String serviceCode) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(code, serviceCode);
        if (pageDesignModel == null) {
            //如果找不到数据直接返回
            return;
        }
        Map<String, String> customProperties = pageDesignModel.getModel().getCustomProperties();
        pageDesignModel.getModel().setIsPublished(true);
        pageDesignModel.setEditDate(new Date());
        pageDesignModel.setEditBy(UserHelper.getCurrentUser().getName());
        pageDesignModelDao.update(pageDesignModel, customProperties, pageDesignModel.getModel().getChildren());
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesignModel.getApplication(), "pageDesignModel", JSON.parseObject(JSON.toJSONString(pageDesignModel)), "update"));
    }

    /**
     * Finds models in the same application and service that reference a navigation model's
     * business key. The key is the first member of the first index once the simple field ids are
     * removed. That removal changes the loaded index list, and the list must still hold at least
     * one member. A QUOTE field matches on tableName and fieldId; a QUOTE_QUERY field matches on
     * tableName and its joinField's id. Matches are returned once each, with structure cleared,
     * newest createDate first.
     */
    @Override
    public List<PageDesignModel> getModelsAssociateWithNavigateKey(String navigateCode, String serviceCode) {
        PageDesignModel navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(navigateCode,serviceCode);
        if(Objects.isNull(navigateModel)){
            throw new  BusinessException("The navigateModel to query does not exist");
        }
        String application = navigateModel.getApplication();
        List<ModelIndex> indexList = navigateModel.getModel().getIndex();
        ModelIndex index = indexList.get(0);
        //获取业务主键：单业务主键
        List<String> member = index.getMember();
        List<String> simpleFieldList = SimpleFieldIdEnum.getSimpleFieldList();
        member.removeAll(simpleFieldList);
        String businessKey = member.get(0);

        List<PageDesignModel> resultModels = new ArrayList<>();
        List<PageDesignModel> normalModels = pageDesignModelDao.queryByApplicationAndServiceCodeFromMysql(serviceCode, application,false,false);
        normalModels.forEach(pageDesignModel -> {
            pageDesignModel.getModel().getFields().forEach(modelField -> {
                if (FieldTypeEnum.QUOTE.getCode().equals(modelField.getType())) {
                    //关联字段
                    AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
                    if (Objects.nonNull(associatedInfo) && StringUtils.equals(navigateCode, associatedInfo.getTableName()) && StringUtils.equals(businessKey, modelField.getFieldId())) {
                        // setModel returns the same instance, so the structure is cleared before
                        // the contains check. The field iteration in progress continues, because
                        // its list was fetched before the model was cleared.
                        if (resultModels.contains(pageDesignModel.setModel(null))) return;
                        resultModels.add(pageDesignModel.setModel(null));
                    }
                }
                if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(modelField.getType())) {
                    //查找关联字段
                    AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
                    // A return inside the lambda skips only this field; the other fields of the
                    // same model are still checked.
                    if(Objects.isNull(associatedInfo)) return;
                    ModelField joinField = associatedInfo.getJoinField();
                    if (Objects.isNull(joinField)) return;
                    if (StringUtils.equals(navigateCode, associatedInfo.getTableName()) && StringUtils.equals(businessKey, joinField.getFieldId())) {
                        if (resultModels.contains(pageDesignModel.setModel(null))) return;
                        resultModels.add(pageDesignModel.setModel(null));
                    }
                }
            });
        });
        resultModels.sort((o1, o2) -> o2.getCreateDate().compareTo(o1.getCreateDate()));
        return resultModels;
    }

    @Override
    @Async("asyncExecutor")
    public void dataMigration(String code, String application) {
    }

    @Override
    public void deleteAbandonModel(DeleteAbandonModelsRequest request) {
        // Removes the listed abandoned models for the serviceCode directly through the DAO, with
        // no reference checks.
        pageDesignModelDao.deleteAbandonModels(request.getModelCodes(), request.getServiceCode());
    }

    @Override
    public void dataMigrationModelServiceCode(String application) {
    }

    @Override
    public List<ModelRelationPO> queryRelateModels(List<String> modelIds, String serviceCode) {
        // Delegates to the DAO; modelIds and serviceCode are passed through unchanged.
        return this.pageDesignModelDao.queryRelateModels(modelIds, serviceCode);
    }

    /**
     * Flattens each model and all of its descendant child tables into ModelLangVo rows, with each
     * model row followed by its children depth-first. Model rows use the model code and stored
     * lang. Child rows use the table name and wrap the table's comment lang under "name", matching
     * the shape modelUpdate stores for main models.
     */
    @Override
    public List<ModelLangVo> getModelsByAppsAndServiceCode(GetModelsByAppsAndServiceCodeRequest request) {
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.getModelsByAppsAndServiceCode(request);
        List<ModelLangVo> modelLangVos = new ArrayList<>();
        if(CollUtil.isNotEmpty(pageDesignModels)){
            for(PageDesignModel pageDesignModel:pageDesignModels){
                ModelLangVo modelLangVo = new ModelLangVo();
                modelLangVo.setModelId(pageDesignModel.getCode());
                modelLangVo.setLang(pageDesignModel.getLang());
                modelLangVo.setServiceCode(pageDesignModel.getServiceCode());
                modelLangVos.add(modelLangVo);
                //外部应用服务取子表多语言
                getChildModelLangVo(pageDesignModel.getModel().getChildren(),modelLangVos,pageDesignModel.getServiceCode());
            }
        }
        return modelLangVos;
    }

    /**
     * Each child table's lang must be non-null. A missing "comment" entry yields a row whose name
     * is null.
     */
    private  void getChildModelLangVo(List<Model> childModel,List<ModelLangVo> modelLangVos,String serviceCode){
        if(CollUtil.isNotEmpty(childModel)){
            for(Model model:childModel){
                ModelLangVo modelLangVo = new ModelLangVo();
                modelLangVo.setModelId(model.getName());
                modelLangVo.setServiceCode(serviceCode);
                Map<String, Map<String, String>> lang = model.getLang();
                Map<String, String> comment = lang.get("comment");
                JSONObject langVo = new JSONObject();
                langVo.put("name",comment);
                modelLangVo.setLang(langVo);
                modelLangVos.add(modelLangVo);
                if(CollUtil.isNotEmpty(model.getChildren())){
                    getChildModelLangVo(model.getChildren(),modelLangVos,serviceCode);
                }
            }
        }
    }

    @Override
    public Object getModelDefaultCustomProperties(GetModelDefaultCustomPropertiesRequest request) {
        // The preset under MODEL_DEFAULT_CUSTOM_PROPERTIES must exist; its object is returned for
        // every request.
        PresetData presetData = presetDataService.getPresetDataObject(MODEL_DEFAULT_CUSTOM_PROPERTIES);
        return presetData.getObj();
    }

    @Override
    public List<PageDesignModel> batchQueryModelDetails(BatchQueryModelDetailsRequest batchQueryModelDetailsRequest) {
        // Fetches the listed model codes under one serviceCode in a single DAO call.
        return pageDesignModelDao.queryModelList(batchQueryModelDetailsRequest.getModelCodes(),
                batchQueryModelDetailsRequest.getServiceCode());
    }

    /**
     * Checks the request in order: serviceCode or application must be present, both times must be
     * present, and end must not be before begin (equal times are accepted). Matching models are
     * then mapped to lightweight ModelSimpleInfo rows carrying code, name, service and audit
     * fields.
     */
    @Override
    public List<ModelSimpleInfo> batchQueryModifyList(BatchQueryModifyListRequest batchQueryModifyListRequest) {
        if (StringUtils.isBlank(batchQueryModifyListRequest.getServiceCode()) &&
                StringUtils.isBlank(batchQueryModifyListRequest.getApplication())){
            throw new BusinessException("serviceCode和application 不能都为空!");
        }
        if (batchQueryModifyListRequest.getBeginTime() == null ||
                batchQueryModifyListRequest.getEndTime() == null){
            throw new BusinessException("开始时间和结束时间不能为空!");
        }
        if (batchQueryModifyListRequest.getEndTime().compareTo(batchQueryModifyListRequest.getBeginTime()) < 0){
            throw new BusinessException("开始时间需要小于等于结束时间!");
        }
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryModifyListByDate(
                batchQueryModifyListRequest.getApplication(),
                batchQueryModifyListRequest.getServiceCode(),
                batchQueryModifyListRequest.getBeginTime(),
                batchQueryModifyListRequest.getEndTime());
        List<ModelSimpleInfo> modelSimpleInfos = new ArrayList<>();
        if(CollUtil.isNotEmpty(pageDesignModels)){
            for(PageDesignModel pageDesignModel:pageDesignModels){
                ModelSimpleInfo modelSimpleInfo = new ModelSimpleInfo();
                modelSimpleInfo.setModelCode(pageDesignModel.getCode());
                modelSimpleInfo.setModelName(pageDesignModel.getName());
                modelSimpleInfo.setServiceCode(pageDesignModel.getServiceCode());
                modelSimpleInfo.setCreateBy(pageDesignModel.getCreateBy());
                modelSimpleInfo.setCreateDate(pageDesignModel.getCreateDate());
                modelSimpleInfo.setEditBy(pageDesignModel.getEditBy());
                modelSimpleInfo.setEditDate(pageDesignModel.getEditDate());
                modelSimpleInfos.add(modelSimpleInfo);
            }
        }
        return modelSimpleInfos;
    }

    // 子表唯一校验，放在add里 ，不应放在model里，不应在提交修改时检验唯一性
    private void checkTableChildIdUnique(CheckTableRelatedReq checkTableRelatedReq) {
        Collection<String> tableIdList = checkTableRelatedReq.getTableIdList();
        if (CollectionUtils.isEmpty(tableIdList)) {
            return;
        }
        // Copies the Collection into a List because the DAO queries below take a List.
        List<String> modelCodes = new ArrayList<>();
        //根据表id，查询到子表的信息，父表的信息
        for (String table : tableIdList) {
            modelCodes.add(table);
        }
        String serviceCode = checkTableRelatedReq.getServiceCode();

        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryModelList(modelCodes, serviceCode);
        if (!CollectionUtils.isEmpty(pageDesignModels)) {
            throw new BusinessException("子模型名称不可重复，表名：" + pageDesignModels.get(0).getCode());
        }
        List<PageDesignModelChild> pageDesignModelChildren = pageDesignModelDao.queryChildrenMainTables(modelCodes, serviceCode);
        if (!CollectionUtils.isEmpty(pageDesignModelChildren)) {
            throw new BusinessException("子模型名称不可重复。和别的子表名重复，主表名：" + pageDesignModelChildren.get(0).getMainModelId());
        }
    }
    
    private void checkTableEspIdUnique(CheckTableRelatedReq checkTableRelatedReq) {
    }

    /**
     * 最小关系图删除接口: 兼容废弃模型
     */
    @Override
    public void deleteOfResource(String code, String serviceCode, String application) {
        log.warn("开始删除模型,当前应用code:{},当前模型code:{},当前服务code: {}", application, code, serviceCode);
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(code, serviceCode);
        if (pageDesignModel == null) {
            log.warn("The modelCode:" + code + " data has been deleted!");
            return;
        }
        // 判断是否有别的业务对象引用该模型
        String businessCode = pageDesignModel.getRelateBusinessCode();
        this.checkIsOtherBusinessDir(businessCode, code);
        // 模型是否被页面引用
        this.checkTableRelated(code, serviceCode, application);
        // 判断是否被其它作业引用: 兼容废弃模型
        this.preCheckCommonModel(code, serviceCode, pageDesignModel);
        // 删除
        this.deletePageDesign(code, serviceCode);
        this.deleteDataView(code, serviceCode);
        this.deleteEvent(code, serviceCode);
        // delete
        Map<String, String> customProperties = pageDesignModel.getModel().getCustomProperties();
        Model model = pageDesignModel.getModel();
        // Same rule as in delete: a published model becomes abandon=1 and unpublished ones are
        // removed.
        if (model.getIsPublished() != null && model.getIsPublished()) {
            pageDesignModel.setAbandon(1);
            pageDesignModel.setEditBy(UserHelper.getCurrentUser().getName());
            pageDesignModel.setEditDate(new Date());
            pageDesignModelDao.update(pageDesignModel,customProperties, null);
        } else {
            pageDesignModelDao.deleteModel(code, serviceCode);
        }
        actionService.deleteActionFromModelDriven(new PageDesign().setServiceCode(serviceCode).setModel(pageDesignModel.getModel()));
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesignModel.getApplication(), "pageDesignModel", JSON.parseObject(JSON.toJSONString(model)), "delete"));

        String relateBusinessCode = pageDesignModel.getRelateBusinessCode();
        //如果需要同步删除则删除，如果不需要同步，则跳过
        if(StringUtils.isNotBlank(relateBusinessCode)){
            BusinessDirEvent businessDirEvent = new BusinessDirEvent();
            businessDirEvent.setBusinessCode(relateBusinessCode);
            businessDirEvent.setType(BusinessDirEnum.MODEL.getType());
            businessDirEvent.setCode(pageDesignModel.getCode());//模型code
            businessDirEvent.setOperationType("delete");
            //发布业务目录变化事件
            businessDirPublisher.businessDirPublish(businessDirEvent);
        }
    }

    /**
     * 判断是否有别的业务对象引用该模型，即模型是否只是关联进来的，不是业务对象自己创建的不能删除
     *
     * @param businessCode
     * @param code
     */
    private void checkIsOtherBusinessDir(String businessCode, String code) {
        // A missing business directory is only logged, and deletion may proceed. A directory whose
        // isOther is false blocks the deletion with an exception.
        BusinessDirModel businessDirModel = businessMongoDao.findByCode(businessCode);
        if (businessDirModel == null) {
            log.warn("The modelCode:" + code + "businessDir data has been deleted!");
            return;
        }
        if (!businessDirModel.getIsOther()) {
            throw new BusinessException("关联了业务对象的模型不可以删除");
        }
    }

    /**
     * 模型是否被页面引用
     *
     * @param code
     * @param serviceCode
     * @param application
     */
    private void checkTableRelated(String code, String serviceCode, String application) {
        // Reference checking is left entirely to pageDesignService.checkTableRelated; this method
        // only builds its request.
        CheckTableRelatedReq checkTableRelatedReq = new CheckTableRelatedReq()
                .setCode(code)
                .setServiceCode(serviceCode)
                .setApplication(application);
        this.pageDesignService.checkTableRelated(checkTableRelatedReq);
    }

    /**
     * 模型下的页面删除
     *
     * @param code
     * @param serviceCode
     */
    private void deletePageDesign(String code, String serviceCode) {
        // Each page design built on this model has its DATA_ENTRY activity removed by page-design
        // code, using the current thread's IAM token.
        List<PageDesign> pageDesigns = mongoPrimaryRepositoryDecorator.find(QueryUtils.findBySimpleModelCodeAndServiceCode(code, serviceCode), PageDesign.class);
        pageDesigns.forEach(pageDesign -> {
            activityConfigsService.deleteByCode(pageDesign.getCode(), "DATA_ENTRY", CurThreadInfoUtils.getIamToken(),null);
        });
    }

    /**
     * 预删除标准基准库的模型:兼容废弃模型
     *
     * @param code
     * @param serviceCode
     * @param pageDesignModel
     */
    private void preCheckCommonModel(String code, String serviceCode, PageDesignModel pageDesignModel) {
        // Only models whose source is "commonApp" are checked here, and the check and message are
        // the same as in delete.
        if ("commonApp".equals(pageDesignModel.getSource())) {
            //将所有来自公共应用的模型都进行校验，校验是否被作业引用，被引用则抛出错误。
            List<PageDesignModelDslRelation> pageDesignModelDslRelations = pageDesignModelDslRelationDao.findByModelCode(code, serviceCode);
            if (CollUtil.isNotEmpty(pageDesignModelDslRelations)) {
                List<String> result = new ArrayList<>();
                StringBuffer stringBuffer = new StringBuffer();
                for (PageDesignModelDslRelation pageDesign : pageDesignModelDslRelations) {
                    if (result.contains(pageDesign.getPageDesignCode())) {
                        continue;
                    } else {
                        stringBuffer.append("作业:" + pageDesign.getPageDesignCode() + ".");
                        result.add(pageDesign.getPageDesignCode());
                    }
                }
                throw new BusinessException("模型被作业引用:" + stringBuffer);
            }
        }
    }

    /**
     *  模型下的数据视图删除
     *
     * @param code
     * @param serviceCode
     */
    private void deleteDataView(String code, String serviceCode) {
        // Data views are matched by model id and product code, and each is deleted by its own
        // code.
        List<DataView> dataViews = mongoPrimaryRepositoryDecorator.find(QueryUtils.findByModelIdAndProductCode(code, serviceCode), DataView.class);
        dataViews.forEach(dataView -> {
            dataViewService.deleteDataView(dataView.getCode());
        });
    }

    /**
     * 模型下的事件删除
     *
     * @param code
     * @param serviceCode
     */
    private void deleteEvent(String code, String serviceCode) {
        // Deletes the object tree of every event tied to the model. It then publishes one
        // directory delete event built from the first event's bizCode and eventId only. No events
        // means nothing is published.
        List<Event> eventTemplates = mongoPrimaryRepositoryDecorator.find(QueryUtils.findByModelIdAndServiceCode(code, serviceCode), Event.class);
        if(CollectionUtils.isEmpty(eventTemplates)){
            return;
        }
        eventTemplates.forEach(eventTemplateItem -> {
            eventServcie.eventDeleteOfObjTree(eventTemplateItem.getObjectId());
        });
        Event eventTemplate = eventTemplates.get(0);
        BusinessDirEvent businessDirEvent = new BusinessDirEvent();
        businessDirEvent.setBusinessCode(eventTemplate.getBizCode());
        businessDirEvent.setType(BusinessDirEnum.EVENT.getType());
        businessDirEvent.setCode(eventTemplate.getEventId());
        businessDirEvent.setOperationType("delete");
        businessDirPublisher.businessDirPublish(businessDirEvent);
    }

}
