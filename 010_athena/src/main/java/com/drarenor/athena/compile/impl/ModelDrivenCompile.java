/*
 * Turns the application's stored page design models into JSON parameter files under the clone's
 * compiled directory. doCompile parses each model and skips any that lacks a model or a model
 * name. It asks getPublishModelDrivenParamV1 for either publish or delete parameters, depending on
 * the abandon flag, and writes the result to disk. Building those parameters normalises field and
 * bound-API types in the model tree. It also walks that tree recursively to collect the action
 * metadata to register or remove. The injected tenant, action, Mongo and conversion services are
 * shared by all these steps.
 */
package com.drarenor.athena.compile.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.DesignerDataCompile;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.event.EventMongoDao;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.event.Event;
import com.drarenor.athena.domain.modeldesign.DeleteApiMetaDataInfo;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.model.ModelEventMapping;
import com.drarenor.athena.domain.pagedesign.ActionMetaDataToApimgmtInfo;
import com.drarenor.athena.domain.pagedesign.ApiMgmtModel;
import com.drarenor.athena.domain.pagedesign.GenerateModelDrivenDealInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PublishModelDrivenInfo;
import com.drarenor.athena.domain.pagedesign.PublishModelDrivenParam;
import com.drarenor.athena.domain.pagedesign.PublishModelDto;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.BeanConvertUtil;
import com.drarenor.athena.utils.ModelUtils;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ModelDrivenCompile extends AbstractDataCompile implements DesignerDataCompile {


    /**
     * Resolves the tenant id from the caller's token and lists the user's tenants, which are used
     * to find the team id.
     */
    @Autowired
    private TenantService tenantService;
    /**
     * Builds the service name for each model operation; the qualifier picks the actionServiceImpl
     * bean.
     */
    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;

    /**
     * Converts a found ActionMetaData into the ApiMgmtModel carried in the publish entries.
     */
    @Autowired
    private BeanConvertUtil beanConvertUtil;

    /**
     * Queries the actionMetadata collection by service name and loads DeleteApiMetaDataInfo
     * records.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Loads the Application whose code and appToken go into the event query and the output
     * parameters.
     */
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Reads the stored standard events of a model before its event mappings are attached.
     */
    @Resource
    private EventMongoDao eventMongoDao;


    /**
     * Flag value written to both the publish DTO and its schema when the model does not ask for
     * new APIs.
     */
    private static final String USE_EXISTED_TABLE = "1";

    /**
     * 传递ActionMetaDataToApimgmtInfo list递归生成publishActionToApimgmtList
     */
    private List<ActionMetaDataToApimgmtInfo> generatePublishApimgmtList(List<ActionMetaDataToApimgmtInfo> actionMetaDataToApimgmtInfos,
                                                                         String serviceCode,Model model,
                                                                         List<GenerateModelDrivenDealInfo> dealInfoList,
                                                                         String teamId,
                                                                         String application, String modelComeFrom) {
        // targetProd stays the empty string when the model has no custom properties; if the map
        // exists but lacks the key, Map.get makes it null.
        String targetProd = "";
        Map<String, String> customProperties = model.getCustomProperties();
        if(MapUtils.isNotEmpty(customProperties)){
            targetProd = customProperties.get("targetProd");
        }
        // Each operation/table pair is turned into a service name and looked up. One entry is
        // appended to the shared accumulator only when metadata exists. Worked count for a root
        // with two childless children, all found: the root adds 7, and each child adds 1, for 9.
        for (GenerateModelDrivenDealInfo dealInfo : dealInfoList) {
            String serviceName = actionService.generateActionIdForCompile(serviceCode, model, dealInfo.getOperateType(),dealInfo.getTableType(),targetProd);
            // A blank name cannot match a stored action, so the pair is logged and skipped rather
            // than queried.
            if(StringUtils.isBlank(serviceName)){
                // 如果为空，则跳过这个
                log.info("servicename is blank,serviceCode ="+ serviceCode);
               continue;
            }
            // Only a stored action produces an entry; a missing one is skipped silently and does
            // not trigger the child recursion below.
            ActionMetaData actionMetaData = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("serviceName").is(serviceName)), "actionMetadata", ActionMetaData.class);
            if (actionMetaData != null) {
                // The converted model supplies the API name, version and tenant id, and the whole
                // model is kept as the save payload.
                ApiMgmtModel apiMgmtModel = beanConvertUtil.actionMetaDataToApiMgmtModelUtil(serviceCode,actionMetaData,teamId,dealInfo,application);
                ActionMetaDataToApimgmtInfo actionMetaDataToApimgmtInfo = new ActionMetaDataToApimgmtInfo()
                        .setApiName(apiMgmtModel.getApiName())
                        .setApiVersion(apiMgmtModel.getApiVersion())
                        .setTenantId(apiMgmtModel.getTenantId());
                actionMetaDataToApimgmtInfo.setApiMgmtModelSave(apiMgmtModel);
                actionMetaDataToApimgmtInfo.setModelComeFrom(modelComeFrom);
                actionMetaDataToApimgmtInfos.add(actionMetaDataToApimgmtInfo);
                // Only the main-table list query of a model with children descends into the
                // children. Each child gets a one-element list holding just that query, so a child
                // contributes at most its own list action plus those of its descendants.
                if (CollectionUtils.isNotEmpty(model.getChildren()) && dealInfo.getOperateType().equals(OperationEnum.GETLIST) && dealInfo.getTableType().equals("mainTable") ) {
                    List<GenerateModelDrivenDealInfo> dealInfoChildrenList = new ArrayList<>();
                    dealInfoChildrenList.add(dealInfo);
                    for (Model child : model.getChildren()) {
                        generatePublishApimgmtList(actionMetaDataToApimgmtInfos,serviceCode,child,dealInfoChildrenList,teamId,application, modelComeFrom);
                    }
                }

            }

        }
        // Returns the same list that was passed in, now extended, so callers may use either
        // reference.
        return actionMetaDataToApimgmtInfos;
    }


    /**
     * 传递ActionMetaDataToApimgmtInfo list递归生成deleteActionToApimgmtList
     */
    private List<ActionMetaDataToApimgmtInfo> generatePublishApimgmtDelList(List<ActionMetaDataToApimgmtInfo> actionMetaDataToApiMgmtInfos,
                                                                         String serviceCode,Model model,
                                                                            List<GenerateModelDrivenDealInfo> dealInfoList){
        // Reads targetProd per model, as in the publish variant, so each child uses its own custom
        // properties.
        String targetProd = "";
        Map<String, String> customProperties = model.getCustomProperties();
        if(MapUtils.isNotEmpty(customProperties)){
            targetProd = customProperties.get("targetProd");
        }
        for (GenerateModelDrivenDealInfo dealInfo : dealInfoList) {
            // No blank check here; whatever name comes back is used directly in the query.
            String serviceName = actionService.generateActionIdForCompile(serviceCode, model, dealInfo.getOperateType(),dealInfo.getTableType(),targetProd);
            ActionMetaData actionMetaData = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("serviceName").is(serviceName)), "actionMetadata", ActionMetaData.class);
            if (actionMetaData != null) {
                // Delete entries carry only the name, version and tenant id, with no conversion to
                // ApiMgmtModel.
                ActionMetaDataToApimgmtInfo adt = new ActionMetaDataToApimgmtInfo().setApiName(serviceName)
                        .setApiVersion(actionMetaData.getServiceVersion())
                        .setTenantId(actionMetaData.getTenantId());
                actionMetaDataToApiMgmtInfos.add(adt);
                // The recursion passes the full dealInfoList to each child. With all actions
                // found, a root with two childless children yields 7 + 2 × 7 = 21 entries.
                if (CollectionUtils.isNotEmpty(model.getChildren()) && dealInfo.getOperateType().equals(OperationEnum.GETLIST) && dealInfo.getTableType().equals("mainTable")) {
                    for (Model child : model.getChildren()) {
                        generatePublishApimgmtDelList(actionMetaDataToApiMgmtInfos,serviceCode,child,dealInfoList);
                    }
                }
            }
        }

        // The accumulator list is returned after being appended to in place through all recursion
        // levels.
        return actionMetaDataToApiMgmtInfos;


    }
    /**
     * 获取资料维护处理相关的接口list信息
     */
    private List<GenerateModelDrivenDealInfo> getDoubleDealInfoList() {
        // Builds a fresh list of seven operation/table pairs on each call. The first pair, GETLIST
        // on mainTable, is the only one whose match triggers recursion into child models in the
        // two generators above.
        List<GenerateModelDrivenDealInfo> dealInfoDoubleList = new ArrayList<>();
        GenerateModelDrivenDealInfo dealInfoGet = new GenerateModelDrivenDealInfo();
        dealInfoGet.setOperateType(OperationEnum.GETLIST);
        dealInfoGet.setTableType("mainTable");
        GenerateModelDrivenDealInfo dealInfoChildGet = new GenerateModelDrivenDealInfo();
        dealInfoChildGet.setOperateType(OperationEnum.GET);
        dealInfoChildGet.setTableType("childTable");
        GenerateModelDrivenDealInfo dealInfoChildCreate = new GenerateModelDrivenDealInfo();
        dealInfoChildCreate.setOperateType(OperationEnum.CREATE);
        dealInfoChildCreate.setTableType("childTable");
        GenerateModelDrivenDealInfo dealInfoChildUpdate = new GenerateModelDrivenDealInfo();
        dealInfoChildUpdate.setOperateType(OperationEnum.UPDATE);
        dealInfoChildUpdate.setTableType("childTable");
        GenerateModelDrivenDealInfo dealInfoChildDelete = new GenerateModelDrivenDealInfo();
        dealInfoChildDelete.setOperateType(OperationEnum.DELETE);
        dealInfoChildDelete.setTableType("mainTable");
        GenerateModelDrivenDealInfo dealInfoValid = new GenerateModelDrivenDealInfo();
        dealInfoValid.setOperateType(OperationEnum.VALID);
        dealInfoValid.setTableType("mainTable");
        GenerateModelDrivenDealInfo dealInfoInvalid = new GenerateModelDrivenDealInfo();
        dealInfoInvalid.setOperateType(OperationEnum.INVALID);
        dealInfoInvalid.setTableType("mainTable");
        // Insertion order is the order in which actions are looked up and appended to the result
        // lists.
        dealInfoDoubleList.add(dealInfoGet);
        dealInfoDoubleList.add(dealInfoChildGet);
        dealInfoDoubleList.add(dealInfoChildCreate);
        dealInfoDoubleList.add(dealInfoChildUpdate);
        dealInfoDoubleList.add(dealInfoChildDelete);
        dealInfoDoubleList.add(dealInfoValid);
        dealInfoDoubleList.add(dealInfoInvalid);
        return dealInfoDoubleList;
    }



    /**
     * 遍历pageDesignModel，包装发布或删除模型所需的参数，并写入compiled目录下的JSON文件
     *
     * @param compileDto 编译参数
     */
    @Override
    public void doCompile(CompileDto compileDto) {
        // The compiled output directory sits directly under the git clone path.
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        String compiledFilePath = gitFilePath + File.separator + "compiled";

        //解析pageDesignModel的JSON数据
        List<JSONObject> pdList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "athenadesigner", "pageDesignModel");
        // Each parsed JSONObject is serialised and parsed again to bind it to PageDesignModel.
        List<PageDesignModel> pageDesignModelList = pdList.stream()
                .map(jsonObject -> JSON.parseObject(JSON.toJSONString(jsonObject), PageDesignModel.class))
                .collect(Collectors.toList());

        // Each page design model is handled independently, and each one that passes the checks
        // writes its own file.
        for(PageDesignModel pageDesignModel:pageDesignModelList){
            //每个model为一个资料维护
            Model model = pageDesignModel.getModel();
            String  simpleModelCode = pageDesignModel.getCode();
            // A record with no model is skipped whether or not it has a code, and so is one whose
            // model has a blank name, because the model name becomes the published code.
            if(model==null && StringUtils.isBlank(simpleModelCode)){
                //既没有模型，也没有编码
                log.info("model and simpleModelCode all null");
                continue;
            }else if(pageDesignModel.getModel() == null || StringUtils.isBlank(pageDesignModel.getModel().getName())){
                //不符合条件的数据直接提示，不用进行其他的处理
                log.info("model or model name is null");
                continue;
            }
            //已废弃的模型生成删除参数，其余生成发布参数
            PublishModelDrivenParam publishModelDrivenParam;
            // abandon equal to 1 selects delete parameters (isPublish false). Null or any other
            // value selects publish parameters.
            if(null!=pageDesignModel.getAbandon() && 1 == pageDesignModel.getAbandon()){
                publishModelDrivenParam = this.getPublishModelDrivenParamV1(pageDesignModel,compileDto.getToken(),false);
            }else{
                publishModelDrivenParam = this.getPublishModelDrivenParamV1(pageDesignModel,compileDto.getToken(),true);

            }
            // The file name joins service code and model code with a hyphen, for example "svc" and
            // "m1" give "svc-m1".
            super.writeJSON(publishModelDrivenParam, compiledFilePath,applicationCode,"mongo","designer","modelDriven",pageDesignModel.getServiceCode()+ "-" + pageDesignModel.getCode());

        }
    }

    private PublishModelDrivenParam getPublishModelDrivenParamV1(PageDesignModel pageDesignModel, String token,boolean isPublish) {
        Application applicationPO = applicationMongoDao.getApplication(pageDesignModel.getApplication());
        // The tenant id comes from the token and becomes the single target tenant and the key for
        // the team id lookup.
        String tenantId = tenantService.getTenantByToken(token);

        Map<String, String> appInfo = new HashMap<>();
        String serviceCode = pageDesignModel.getServiceCode();
        // appInfo "prod" is the service code, or the application code when that is blank. Custom
        // properties are copied afterwards, so a "prod" key among them overrides it.
        if (StringUtils.isNotBlank(serviceCode)) {
            appInfo.put("prod", serviceCode);
        } else {
            appInfo.put("prod", pageDesignModel.getApplication());
        }
        if (MapUtil.isNotEmpty(pageDesignModel.getCustomProperties())) {
            appInfo.putAll(pageDesignModel.getCustomProperties());
        }
        Model model = pageDesignModel.getModel();

        // Only standard events stored for this application, model code and service code are read.
        Criteria criteria = Criteria.where("application").is(applicationPO.getCode()).and("modelId").is(pageDesignModel.getCode())
                .and("serviceCode").is(pageDesignModel.getServiceCode()).and("eventType").is("standard");
        List<Event> events = eventMongoDao.find(new Query(criteria));
        // Mappings are derived from the model type and codes. They are combined with the stored
        // events by ModelUtils.handleEventEnable and then attached to the model that is published
        // as the schema.
        List<ModelEventMapping> modelEventMappings = ModelUtils.getModelEventMappings(pageDesignModel.getModelType(),pageDesignModel.getCode(),
                pageDesignModel.getServiceCode(), applicationPO.getCode());
        ModelUtils.handleEventEnable(events, modelEventMappings);
        model.setEventMappings(modelEventMappings);
        List<PublishModelDto> publishModelDtos = new ArrayList<>();
        // Copying switchCfg and customProperties onto the model must happen before
        // generatePublishApimgmtList runs, because that method reads targetProd from the model's
        // own custom properties.
        pageDesignModel.getModel().setSwitchCfg(pageDesignModel.getSwitchCfg());
        pageDesignModel.getModel().setCustomProperties(pageDesignModel.getCustomProperties());

        String application = pageDesignModel.getApplication();
        Boolean needCreateApi = pageDesignModel.getNeedCreateApi();
        // The published code is the model name, not the page design code; the description is the
        // page design name.
        PublishModelDto publishModel = new PublishModelDto().setCode(pageDesignModel.getModel().getName())
                .setDescription(pageDesignModel.getName())
                .setAppInfo(appInfo)
                .setModelComeFrom(pageDesignModel.getModelComeFrom())
                .setSchema(generateApiConfig(pageDesignModel.getModel()));
        // Without new APIs, the DTO and the schema, which is the model itself, are both marked to
        // use an existing table.
        if (!needCreateApi) {
            publishModel.setUseExistedTable(USE_EXISTED_TABLE);
            publishModel.getSchema().setUseExistedTable(USE_EXISTED_TABLE);
        }
        publishModelDtos.add(publishModel);
        PublishModelDrivenInfo publishModelDrivenInfo = new PublishModelDrivenInfo()
                .setTargetTenantIds(Collections.singletonList(tenantId))
                .setPublishModels(publishModelDtos)
                .setServiceCode(serviceCode);
        // Stays an empty info object unless the model is abandoned. Only the delete branch below
        // reads it, and doCompile chooses that branch for abandoned models.
        PublishModelDrivenInfo deleteModelDrivenInfo = new PublishModelDrivenInfo();
        if (pageDesignModel.getAbandon() != null && pageDesignModel.getAbandon() == 1) {
            List<PublishModelDto> deleteModelDtos = new ArrayList<>();
            PublishModelDto deleteModel = new PublishModelDto()
                    .setCode(pageDesignModel.getModel().getName())
                    .setAppInfo(appInfo);
            deleteModelDtos.add(deleteModel);
            deleteModelDrivenInfo = new PublishModelDrivenInfo()
                    .setTargetTenantIds(Collections.singletonList(tenantId))
                    .setPublishModels(deleteModelDtos)
                    .setServiceCode(serviceCode);
        }
        List<ActionMetaDataToApimgmtInfo> publishActionToApimgmtInfos = new ArrayList<>();

        // The team id stays empty when none of the user's tenants has an id equal to the token's
        // tenant id.
        String teamId = "";

       //查询用户的租户列表，取当前租户的teamId
        List<JSONObject> tenantObjects = tenantService.queryUserTenants(token);

        // The first tenant whose id matches supplies teamId, and the loop stops there.
        for (JSONObject jsonObjectTemp : tenantObjects) {
            String id = jsonObjectTemp.getString("id");
            if (tenantId.equals(id)) {
                teamId = jsonObjectTemp.getString("teamId");
                break;
            }
        }
        log.info("get teamId is ={}", teamId);
        List<GenerateModelDrivenDealInfo> doubleDealInfoList = getDoubleDealInfoList();
        //获取新增调用的接口
        List<ActionMetaDataToApimgmtInfo> actionMetaDataToApimgmtInfos = new ArrayList<>();
        // Action metadata is collected only when the model asks for API creation; otherwise the
        // publish action list stays empty.
        if(pageDesignModel.getNeedCreateApi()){
            actionMetaDataToApimgmtInfos  = generatePublishApimgmtList(actionMetaDataToApimgmtInfos,serviceCode,model,doubleDealInfoList,teamId,application, pageDesignModel.getModelComeFrom());
        }

        if(actionMetaDataToApimgmtInfos.size()>0) publishActionToApimgmtInfos.addAll(actionMetaDataToApimgmtInfos);
        //获取删除的接口
        ActionMetaDataToApimgmtInfo deleteActionToApimgmtInfos = new ActionMetaDataToApimgmtInfo();
        // The delete holder always carries a non-null apiList, so it is empty rather than null
        // when nothing is found.
        deleteActionToApimgmtInfos.setApiList(new ArrayList<>());
        // Delete actions are gathered only for abandoned models, using a fresh copy of the same
        // seven operations.
        if(pageDesignModel.getAbandon()!=null && 1 == pageDesignModel.getAbandon()){
            List<GenerateModelDrivenDealInfo> doubleDealInfoDelList = getDoubleDealInfoList();
            List<ActionMetaDataToApimgmtInfo> actionMetaDataToApiMgmtInfos = new ArrayList<>();
            actionMetaDataToApiMgmtInfos = generatePublishApimgmtDelList(actionMetaDataToApiMgmtInfos,serviceCode,model,doubleDealInfoDelList);
            if(actionMetaDataToApiMgmtInfos.size()>0) deleteActionToApimgmtInfos.getApiList().addAll(actionMetaDataToApiMgmtInfos);
        }
        // Pending delete records for this page design code (isDeleteFlag false) are attached in
        // both publish and delete output.
        List<DeleteApiMetaDataInfo> deleteApiMetaDataInfos = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("pageDesignModelCode").is(pageDesignModel.getCode()).and("isDeleteFlag").is(Boolean.FALSE)), DeleteApiMetaDataInfo.class);

        //发布时只填发布信息，废弃时只填删除信息
        PublishModelDrivenParam publishModelDrivenParam =new PublishModelDrivenParam();
        // Exactly one of the publish or delete halves is filled, and the other is set to null
        // explicitly. The code, delete-API records and both tokens are always present.
        if(isPublish){
            publishModelDrivenParam
                    .setCode(pageDesignModel.getCode())
                    .setPublishModelDrivenInfo(publishModelDrivenInfo)
                    .setDeleteModelDrivenInfo(null)
                    .setPublishActionMetaDataInfo(publishActionToApimgmtInfos)
                    .setDeleteActionMetaDataInfo(null)
                    .setDeleteApiMetaDataInfos(deleteApiMetaDataInfos)
                    .setAppToken(applicationPO.getAppToken())
                    .setToken(token);

        }else{
            publishModelDrivenParam
                    .setCode(pageDesignModel.getCode())
                    .setPublishModelDrivenInfo(null)
                    .setDeleteModelDrivenInfo(deleteModelDrivenInfo)
                    .setPublishActionMetaDataInfo(null)
                    .setDeleteActionMetaDataInfo(deleteActionToApimgmtInfos)
                    .setDeleteApiMetaDataInfos(deleteApiMetaDataInfos)
                    .setAppToken(applicationPO.getAppToken())
                    .setToken(token);
        }
        return publishModelDrivenParam;
    }

    /**
     * Normalises the model tree for publishing. Bound API configs and children are handled first,
     * then this model's own FILE and MULTIPLE fields are rewritten to the JSON type code.
     */
    private Model generateApiConfig(Model model) {
        if (CollectionUtils.isNotEmpty(model.getBindApiListConfig())) {
            generateBindApiListConfig(model.getBindApiListConfig());
        }
        if (CollectionUtils.isNotEmpty(model.getChildren())) {
            generateApiConfigChildren(model.getChildren());
        }
        List<ModelField> fields = model.getFields();
        if (CollUtil.isNotEmpty(fields)) {
            // For example, a field whose type equals MysqlDataTypeEnum.FILE's code leaves with
            // MysqlDataTypeEnum.JSON's code; other types are untouched.
            fields.stream()
                    .filter(field -> MysqlDataTypeEnum.FILE.getCode().equals(field.getFieldType()) ||
                            MysqlDataTypeEnum.MULTIPLE.getCode().equals(field.getFieldType()))
                    .forEach(field -> field.setFieldType(MysqlDataTypeEnum.JSON.getCode()));
        }
        return model;
    }

    /**
     * Applies the same field rewrite and bound-API normalisation to each child, then recurses into
     * its children, so every level below the root is covered.
     */
    private void generateApiConfigChildren(List<Model> childrenList) {
        for (Model child : childrenList) {
            List<ModelField> fields = child.getFields();
            if (CollUtil.isNotEmpty(fields)) {
                fields.stream()
                        .filter(field -> MysqlDataTypeEnum.FILE.getCode().equals(field.getFieldType()) ||
                                MysqlDataTypeEnum.MULTIPLE.getCode().equals(field.getFieldType()))
                        .forEach(field -> field.setFieldType(MysqlDataTypeEnum.JSON.getCode()));
            }
            if (CollectionUtils.isNotEmpty(child.getBindApiListConfig())) {
                generateBindApiListConfig(child.getBindApiListConfig());
            }
            if (CollectionUtils.isNotEmpty(child.getChildren())) {
                generateApiConfigChildren(child.getChildren());
            }
        }
    }

    /**
     * For each bound API, copies the config's service name into apiName. It then changes data_type
     * "multiple" to "string" in the request parameters and response object.
     */
    private void generateBindApiListConfig(List<RelevanceApiInfo> bindApiListConfig) {
        for (RelevanceApiInfo relevanceApiInfo : bindApiListConfig) {
            RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
            relevanceApiInfo.setApiName(apiConfig.getServiceName());
            List<RelevanceApiInfo.ApiDataField> requestParameters = apiConfig.getRequest_parameters();
            // Only the entries of these two lists are examined, and an empty or null list is
            // skipped.
            if (CollUtil.isNotEmpty(requestParameters)) {
                for (RelevanceApiInfo.ApiDataField requestParameter : requestParameters) {
                    String dataType = requestParameter.getData_type();
                    if ("multiple".equals(dataType)) {
                        requestParameter.setData_type("string");
                    }
                }
            }
            List<RelevanceApiInfo.ApiDataField> responseObject = apiConfig.getResponse_object();
            if (CollUtil.isNotEmpty(responseObject)) {
                for (RelevanceApiInfo.ApiDataField apiDataField : responseObject) {
                    String dataType = apiDataField.getData_type();
                    if ("multiple".equals(dataType)) {
                        apiDataField.setData_type("string");
                    }
                }
            }
        }
    }

    /**
     * Returns a new, empty list on every call, so this compile produces no compile detail records.
     */
    @Override
    public List<CompileDetail> generateCompileDetailList(CompileDto compileDto) {
        //不生成编译明细，返回空列表
        return new ArrayList<>();
    }

    /**
     * Likewise returns a new empty list whatever compileType or relationId is passed.
     */
    @Override
    public List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, Object relationId) {
        //不生成关联明细，返回空列表
        return new ArrayList<>();
    }
}
