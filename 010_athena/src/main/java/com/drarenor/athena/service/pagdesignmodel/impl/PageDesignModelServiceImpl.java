/*
 * Turns stored page-design models into field trees for field pickers and variable lists, builds
 * and reconciles the API configurations bound to a model and its child tables, and copies a model
 * with its related records into another application. Field trees come from queryModelFields with
 * dealChildrenGroup, or from a page view's action-backed data sources through
 * queryPageViewDataSourceFields. API configs are generated fresh, aligned against the request's
 * and the stored configs by contrast, then adjusted by the show-propagation and LOGIC-to-SIMPLE
 * passes. Copying shares one ApplicationCopyMappingDto. queryPageDesignModelMappingByApplication
 * fills its mapping, and copyPageDesignModel then applies every entry as a regex replacement over
 * the Gson JSON of each record, so the mapping must be filled before the copy for any rename to
 * take effect.
 */
package com.drarenor.athena.service.pagdesignmodel.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.ActionFieldDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelChildDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDslRelationDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelRelationDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelChild;
import com.drarenor.athena.domain.modeldesign.PageDesignModelDslRelation;
import com.drarenor.athena.domain.modeldesign.PageDesignModelRelation;
import com.drarenor.athena.domain.modeldesign.model.DataDealFiledResponse;
import com.drarenor.athena.domain.modeldesign.model.ModelFieIdInfo;
import com.drarenor.athena.domain.modeldesign.model.ModelFieldInfoVo;
import com.drarenor.athena.domain.modeldesign.model.ModelFieldQuery;
import com.drarenor.athena.domain.modeldesign.model.ProcessVariable;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesignModelSpecifications;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.pageDesignModel.ApiDataFieldSimple;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.action.impl.GeneratePageDesignModelApiConfigImpl;
import com.drarenor.athena.service.pagdesignmodel.PageDesignModelService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.ApplicationDataManageUtil;
import com.drarenor.athena.utils.ModelUtils;
import com.drarenor.athena.utils.model.PageModelUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Stateless Spring service; every method reads through the injected DAOs and services, and only
 * the copy and generateApiConfig paths write anything back.
 */
@Service
@Slf4j
public class PageDesignModelServiceImpl implements PageDesignModelService {

    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;
    @Autowired
    private PresetDataService presetDataService;
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;
    @Autowired
    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;
    @Autowired
    private GeneratePageDesignModelApiConfigImpl generatePageDesignModelApiConfigService;
    @Autowired
    private PageDesignModelChildDao pageDesignModelChildDao;
    @Autowired
    private PageDesignModelDslRelationDao pageDesignModelDslRelationDao;
    @Autowired
    private PageDesignModelRelationDao pageDesignModelRelationDao;
    @Autowired
    private PageViewMongoDao pageViewMongoDao;
    @Qualifier("actionServiceImpl")
    @Autowired
    @Lazy
    private ActionService actionService;

    @Override
    public List<DataDealFiledResponse> queryByModelId(String modelId,String serviceCode) {
        List<DataDealFiledResponse> fieldList = new ArrayList<>();
        // The same lookup as queryModelFields; a missing model is an error here, whereas the other
        // query methods return an empty result instead.
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelId,serviceCode);
        if (Objects.isNull(pageDesignModel)) {
            throw new BusinessException("The record to query does not exist");
        }
        // 首先获取model的字段
        List<ModelField> modelFields = pageDesignModel.getModel().getFields();
        if (CollUtil.isNotEmpty(modelFields)) {
            // Keeps a field only if it is SIMPLE, not auto-increment and not a system field; a
            // null flag counts as false, so fields without the flags are kept.
            modelFields.stream().filter(x -> (null == x.getAutoIncrement() || !x.getAutoIncrement()) && x.getType().equals(FieldTypeEnum.SIMPLE.getCode()) && (null == x.getIsSystem() || !x.getIsSystem())).forEach(x -> {
                // The path is modelId plus fieldId, e.g. model "order" and field "amount" give
                // "order.amount"; the notNull flag is passed through here, while dealChildren
                // always passes false for nested fields.
                fieldList.add(new DataDealFiledResponse(x.getFieldId(), x.getFieldName(), x.getFieldType(), x.getNotNull(), modelId+"."+x.getFieldId(),x.getLang()));
            });
        }
        // 获取model下的children的字段
        dealChildren(modelId, pageDesignModel.getModel().getChildren(), fieldList);
        return fieldList;
    }

    @Override
    public Map<String, List<ModelFieldInfoVo>> queryByCode(String code, String serviceCode,String pageViewCode,Boolean isHasChildren,Boolean isModel) {
        Map<String,List<ModelFieldInfoVo>> map = new HashMap<>();
        // A model lookup needs both code and serviceCode; pageViewCode is only consulted when one
        // of them is blank.
        if(StringUtils.isNotBlank(code) && StringUtils.isNotBlank(serviceCode)) {
            // A null isHasChildren is treated as true here, so collection fields get expanded
            // unless the caller passes false explicitly; table association on, system fields kept.
            ModelFieldInfoVo modelFieldInfo = queryModelFields(code,serviceCode,null,true,false, null==isHasChildren || isHasChildren);
            if (CollUtil.isNotEmpty(modelFieldInfo.getModelFileInfos())) {
                List<ModelFieldInfoVo> modelFieldInfoVoList = new ArrayList<>();
                modelFieldInfoVoList.add(modelFieldInfo);
                map.put("modelVariable",modelFieldInfoVoList);
            }
        }else if(StringUtils.isNotBlank(pageViewCode)){
            // Each action-backed data source of the page view becomes its own entry in the list.
            List<ModelFieldInfoVo> modelFieldInfoVoList = queryPageViewDataSourceFields(pageViewCode,null==isHasChildren || isHasChildren);
            if (CollUtil.isNotEmpty(modelFieldInfoVoList)) {
                map.put("modelVariable",modelFieldInfoVoList);
            }
        }
        // Process variables are added unless isModel is exactly true; null behaves like false.
        if(null == isModel || !isModel){
            ModelFieldInfoVo modelFieldInfoVo = queryProcessVariable();
            if(CollUtil.isNotEmpty(modelFieldInfoVo.getModelFileInfos())){
                List<ModelFieldInfoVo> modelFieldInfoVoList = new ArrayList<>();
                modelFieldInfoVoList.add(modelFieldInfoVo);
                map.put("processVariable",modelFieldInfoVoList);
            }
        }
        return map;
    }

    @Override
    public List<ModelFieldQuery> queryFieldsGroupList(List<ModelFieldQuery> modelFieldQueries) {
        if (CollUtil.isEmpty(modelFieldQueries)) {
            return modelFieldQueries;
        }
        for (ModelFieldQuery modelFieldQuery : modelFieldQueries) {
            if (StringUtils.isNotBlank(modelFieldQuery.getModelCode()) && StringUtils.isNotBlank(modelFieldQuery.getServiceCode())) {
                // Unlike queryByCode, a null isHasChildren means false here, so collection fields
                // stay unexpanded unless the flag is true; the query's variableCode is stamped on
                // every produced entry.
                ModelFieldInfoVo modelFieldInfoVo = queryModelFields(modelFieldQuery.getModelCode(), modelFieldQuery.getServiceCode(),modelFieldQuery.getVariableCode(),true,false,null!=modelFieldQuery.getIsHasChildren() && modelFieldQuery.getIsHasChildren());
                modelFieldQuery.setModelFieldInfoVo(modelFieldInfoVo);
            } else {
                // A query without both codes gets an explicit null, clearing any field info it
                // carried in.
                modelFieldQuery.setModelFieldInfoVo(null);
            }
            // Action metadata is attached only when isVariableStruct is true and an actionId is
            // present; it is independent of the model lookup above.
            if (modelFieldQuery.getIsVariableStruct() != null && modelFieldQuery.getIsVariableStruct() && StringUtils.isNotBlank(modelFieldQuery.getActionId())) {
                ActionMetaData actionMetaData = actionService.getActionMetaData(modelFieldQuery.getActionId());
                modelFieldQuery.setActionMetaData(actionMetaData);
            }
        }
        return modelFieldQueries;
    }

    @Override
    public List<ModelFieldInfoVo> queryFieldsByCode(String code, String serviceCode, String pageViewCode) {
        List<ModelFieldInfoVo> fields=new ArrayList<>();
        if(StringUtils.isNotBlank(code) && StringUtils.isNotBlank(serviceCode)) {
            // With isSystem true, auto-increment fields, system fields and any type other than
            // SIMPLE or COLLECTION are skipped.
            ModelFieldInfoVo modelFieldInfo = queryModelFields(code,serviceCode,null,true,true,false);
            if (CollUtil.isNotEmpty(modelFieldInfo.getModelFileInfos())) {
                fields.add(modelFieldInfo);
            }
        }else if(StringUtils.isNotBlank(pageViewCode)){
            // This replaces the list created above, so the page-view route returns whatever
            // queryPageViewDataSourceFields built.
            fields = queryPageViewDataSourceFields(pageViewCode,false);
        }
        return fields;
    }

    @Override
    public List<ModelFieldInfoVo> queryFieldsByDataType(String type, String serviceCode, String modelCode,String nodeId) {
        if ("pageDesign".equals(type) || "Model".equals(type) || (StringUtils.isNotBlank(modelCode) && StringUtils.isNotBlank(serviceCode))) {
            List<ModelFieldInfoVo> fields = new ArrayList<>();
            // Reaching here by type alone with a blank code makes Preconditions throw
            // IllegalArgumentException rather than fall through to the page-view route.
            Preconditions.checkArgument(StringUtils.isNotBlank(modelCode), "modelCode must not be blank");
            Preconditions.checkArgument(StringUtils.isNotBlank(serviceCode), "serviceCode must not be blank");
            ModelFieldInfoVo modelFieldInfo = queryModelFieldsWithoutChildren(modelCode, serviceCode);
            if (CollUtil.isNotEmpty(modelFieldInfo.getModelFileInfos())) {
                fields.add(modelFieldInfo);
            }
            return fields;
        } else if (StringUtils.isNotBlank(nodeId)){
            // nodeId is handed over as the page-view code, and children are never expanded on this
            // route.
            return queryPageViewDataSourceFields(nodeId, false);
        }else{
            return Collections.emptyList();
        }
    }

    /**
     * Lists only the top-level non-collection fields of a model; the second parameter receives the
     * service code even though it is named tenant.
     */
    private ModelFieldInfoVo queryModelFieldsWithoutChildren(String modelCode,String tenant) {
        // Uses the WithAll lookup, unlike queryModelFields which uses queryModelByCodeNoNeedGroup,
        // so the two may see different field sets for the same model.
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(modelCode,tenant);
        ModelFieldInfoVo modelFieldInfoVo = new ModelFieldInfoVo();
        if (!Objects.isNull(pageDesignModel)) {
            modelFieldInfoVo.setComment(pageDesignModel.getModel().getComment());
            modelFieldInfoVo.setModelCode(pageDesignModel.getModel().getName());
            modelFieldInfoVo.setLang(pageDesignModel.getModel().getLang());
            // 首先获取model的字段，排除group以及对应的子集
            List<ModelField> modelFields = pageDesignModel.getModel().getFields();
            if (CollUtil.isNotEmpty(modelFields)) {
                List<ModelFieIdInfo> fieldList = new ArrayList<>();
                for (ModelField modelField : modelFields) {
                    // Collection fields and their child tables are skipped entirely, so the result
                    // is always flat.
                    if(modelField.getType().equals(FieldTypeEnum.COLLECTION.getCode())){
                        continue;
                    }
                    ModelFieIdInfo modelFileInfo = new ModelFieIdInfo();
                    modelFileInfo.setFieldName(modelField.getFieldName());
                    // key is built from the stored model's name while fullPath and
                    // search_table_path use the modelCode argument; the two match when the stored
                    // name equals the requested code.
                    modelFileInfo.setKey(pageDesignModel.getModel().getName()+"."+modelField.getFieldId());
                    modelFileInfo.setLang(modelField.getLang());
                    modelFileInfo.setData_name(modelField.getFieldId());
                    // Translates the model field type into the API data type that the API
                    // configuration side uses.
                    modelFileInfo.setData_type(ModelUtils.getApiTypeByModelType(modelField.getFieldType()));
                    modelFileInfo.setFullPath(modelCode +"."+modelField.getFieldId());
                    modelFileInfo.setSearch_table_path(modelCode);
                    modelFileInfo.setDescription(modelField.getFieldName());
                    fieldList.add(modelFileInfo);
                }
                modelFieldInfoVo.setModelFileInfos(fieldList);
            }
        }
        return modelFieldInfoVo;
    }

    @Override
    public ModelFieldInfoVo queryProcessVariable() {
        ModelFieldInfoVo modelFieldInfoVo = new ModelFieldInfoVo();
        PresetData presetData = presetDataService.getPresetDataObject("PROCESS_VARIABLE");
        if(Objects.isNull(presetData) || Objects.isNull(presetData.getObj())){
            return modelFieldInfoVo;
        }
        // The payload is serialized to JSON and parsed back, which converts whatever generic
        // structure it holds into typed ProcessVariable objects.
        List<ProcessVariable> processVariableList = JSON.parseArray(JSON.toJSONString(presetData.getObj()), ProcessVariable.class);
        if (CollUtil.isNotEmpty(processVariableList)) {
            modelFieldInfoVo.setComment("processVariable");
            List<ModelFieIdInfo> list = new ArrayList<>();
            processVariableList.forEach(x->{
                ModelFieIdInfo modelFieldInfo = new ModelFieIdInfo();
                // key holds the variable rule and fieldCategory the variable type, while fieldType
                // is fixed to "processVariable" so callers can tell these apart from model fields.
                modelFieldInfo.setKey(x.getVariableRule());
                modelFieldInfo.setFieldName(x.getVariableName());
                modelFieldInfo.setFieldType("processVariable");
                modelFieldInfo.setFieldCategory(x.getVariableType());
                modelFieldInfo.setLang(x.getLang());
                list.add(modelFieldInfo);
            });
            modelFieldInfoVo.setModelFileInfos(list);
        }
        return modelFieldInfoVo;
    }

    @Override
    public List<RelevanceApiInfo> queryBindApiListConfig(PageDesignModelSpecifications pg) {
        List<RelevanceApiInfo> list = new ArrayList<>();
        List<RelevanceApiInfo> newBindApiListConfig = new ArrayList<>();
        // 解析当前所有字段
        if (null != pg.getModel() && CollUtil.isNotEmpty(pg.getModel().getFields())) {
            newBindApiListConfig = pg.getModel().getBindApiListConfig();
            // A model whose name equals modelCode is the main table; any other name marks a child
            // table inside it.
            if(pg.getModelCode().equals(pg.getModel().getName())){
                List<ModelField> modelFields = pg.getModel().getFields();
                // A field with id "manage_status" selects a different operation list from
                // OperationEnum.getOperationEnumList.
                boolean isManageStatus = modelFields.stream().anyMatch(x -> "manage_status".equals(x.getFieldId()));
                PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(pg.getModelCode(), pg.getServiceCode());
                // The main-table branch needs the stored model to exist and returns null, not an
                // empty list, when it is missing; the child-table branch does not check this.
                if(null == pageDesignModel){
                    return null;
                }
                if (isManageStatus) {
                    for (OperationEnum operationEnum : OperationEnum.getOperationEnumList(true)) {
                        list.add(generatePageDesignModelApiConfigService.initGeneratePageDesignModelApiConfig(pg.getModel(), pg.getServiceCode(), pg.getCustomProperties(), operationEnum,true));
                    }
                } else {
                    for (OperationEnum operationEnum : OperationEnum.getOperationEnumList(false)) {
                        list.add(generatePageDesignModelApiConfigService.initGeneratePageDesignModelApiConfig(pg.getModel(),pg.getServiceCode(), pg.getCustomProperties(), operationEnum,true));
                    }
                }
            }else{
                // A child table gets a single GETLIST config, generated with the last flag false
                // where the main-table configs pass true.
                list.add(generatePageDesignModelApiConfigService.initGeneratePageDesignModelApiConfig(pg.getModel(),pg.getServiceCode(), pg.getCustomProperties(), OperationEnum.GETLIST,false));
            }
        }
        List<RelevanceApiInfo> oldBindApiListConfig = new ArrayList<>();
        // 根据变更前的数据获取对应的主表的绑定的api Code
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(pg.getModelCode(), pg.getServiceCode());
        if (null != pageDesignModel && null != pg.getModel()) {
            String modelName = pg.getModel().getName();
            if (modelName.equals(pg.getModelCode())) {
                // For the main table the stored model's own bindApiListConfig is taken as-is; it
                // is the same list object the stored model holds, not a copy.
                oldBindApiListConfig = pageDesignModel.getModel().getBindApiListConfig();
            } else {
                List<Model> children = pageDesignModel.getModel().getChildren();
                // For a child table the matching child is found by name in the stored tree and its
                // configs are appended to the empty list created above.
                queryModelByCode(children, modelName, oldBindApiListConfig);
            }
        }
        // Flags on generated fields are taken first from the incoming configs, falling back to the
        // stored ones, for each API marked custom.
        List<RelevanceApiInfo> relevanceApiInfos = contrast(list, newBindApiListConfig, oldBindApiListConfig);
        // 创建过程中可能存在前端隐藏但是后端返回了所有字段，导致前台并没有勾选显示，所以并不显示，此处若子集中存在show=true的字段，则其父级也需要设置为show=true
        for (RelevanceApiInfo relevanceApiInfo : relevanceApiInfos) {
            RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
            if(null != apiConfig){
                List<RelevanceApiInfo.ApiDataField> request = apiConfig.getRequest_parameters();
                if (CollUtil.isNotEmpty(request)) {
                    for (RelevanceApiInfo.ApiDataField apiDataField : request) {
                        setHiddenRecursively(apiDataField);
                    }
                }
                List<RelevanceApiInfo.ApiDataField> response = apiConfig.getResponse_object();
                if(CollUtil.isNotEmpty(response)){
                    for (RelevanceApiInfo.ApiDataField apiDataField : response) {
                        setHiddenRecursively(apiDataField);
                    }
                }
            }
        }
        // Second pass: LOGIC fields become SIMPLE and shown; an OBJECT field with no model field
        // type is descended into through dealChildrenLogic so nested LOGIC fields are converted as
        // well.
        if(CollectionUtils.isNotEmpty(relevanceApiInfos)){
            for (RelevanceApiInfo relevanceApiInfo : relevanceApiInfos) {
                RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
                List<RelevanceApiInfo.ApiDataField> responseObject = apiConfig.getResponse_object();
                if(CollectionUtils.isNotEmpty(responseObject)){
                    for (RelevanceApiInfo.ApiDataField apiResponseField : responseObject) {
                        // The blank-type check comes first, so an OBJECT field that also carries a
                        // model field type is treated only by the second branch and is not
                        // descended into.
                        if(StringUtils.isBlank(apiResponseField.getModelFieldType()) && apiResponseField.getData_type().equals(ActionFieldDataTypeEnum.OBJECT.getCode())){
                            dealChildrenLogic(apiResponseField.getField());
                        }else if(StringUtils.isNotBlank(apiResponseField.getModelFieldType()) && apiResponseField.getModelFieldType().equals(FieldTypeEnum.LOGIC.getCode())){
                            apiResponseField.setModelFieldType(FieldTypeEnum.SIMPLE.getCode());
                            apiResponseField.setShow(Boolean.TRUE);
                        }
                    }
                }
                List<RelevanceApiInfo.ApiDataField> requestParameters = apiConfig.getRequest_parameters();
                if(CollectionUtils.isNotEmpty(requestParameters)){
                    for (RelevanceApiInfo.ApiDataField apiRequestField : requestParameters) {
                        if(StringUtils.isBlank(apiRequestField.getModelFieldType()) && apiRequestField.getData_type().equals(ActionFieldDataTypeEnum.OBJECT.getCode())){
                            dealChildrenLogic(apiRequestField.getField());
                        }else if(StringUtils.isNotBlank(apiRequestField.getModelFieldType()) && apiRequestField.getModelFieldType().equals(FieldTypeEnum.LOGIC.getCode())){
                            apiRequestField.setModelFieldType(FieldTypeEnum.SIMPLE.getCode());
                            apiRequestField.setShow(Boolean.TRUE);
                        }
                    }
                }
            }
        }
        return relevanceApiInfos;
    }

    @Override
    public List<RelevanceApiInfo> queryBmdBindApiListConfig(PageDesignModelSpecifications pg) {
        List<RelevanceApiInfo> list = new ArrayList<>();
        Map<String, String> customProperties = pg.getCustomProperties();
        if(MapUtils.isNotEmpty(customProperties)){
            String targetProd = customProperties.get("targetProd");
            // StringUtils.isNoneBlank with one argument behaves like isNotBlank.
            if (StringUtils.isNoneBlank(targetProd)) {
                // Configs already stored on the model win: they are returned unchanged and nothing
                // is generated.
                if(CollUtil.isNotEmpty(pg.getModel().getBmdApiListConfig())){
                    return pg.getModel().getBmdApiListConfig();
                }
                // The main table gets one config per data operation; a child table only a DATA_GET
                // config, both tied to the request's generateApiScriptId.
                if(pg.getModelCode().equals(pg.getModel().getName())){
                    for (OperationEnum dataOperationEnum : OperationEnum.getDataOperations()) {
                        list.add(generatePageDesignModelApiConfigService.initGeneratePageDesignModelBmdApiConfig(pg.getModel(),pg.getServiceCode(), dataOperationEnum,targetProd,pg.getGenerateApiScriptId()));
                    }
                }else{
                    list.add(generatePageDesignModelApiConfigService.initGeneratePageDesignModelBmdApiConfig(pg.getModel(),pg.getServiceCode(), OperationEnum.DATA_GET,targetProd,pg.getGenerateApiScriptId()));
                }
            }
        }
        return list;
    }

    /**
     * 处理当返回数据类型为object时的处理
     * @param field 响应字段
     */
    private void dealChildrenLogic(List<RelevanceApiInfo.ApiDataField> field) {
        // Same two branches as the loops in queryBindApiListConfig, applied at every depth: OBJECT
        // fields without a model field type are descended into, and LOGIC fields become SIMPLE and
        // shown.
        if(CollectionUtils.isNotEmpty(field)){
            for (RelevanceApiInfo.ApiDataField apiDataField : field) {
                if(StringUtils.isBlank(apiDataField.getModelFieldType()) && apiDataField.getData_type().equals(ActionFieldDataTypeEnum.OBJECT.getCode())){
                    List<RelevanceApiInfo.ApiDataField> fields = apiDataField.getField();
                    dealChildrenLogic(fields);
                }else if(StringUtils.isNotBlank(apiDataField.getModelFieldType()) && apiDataField.getModelFieldType().equals(FieldTypeEnum.LOGIC.getCode())){
                    apiDataField.setModelFieldType(FieldTypeEnum.SIMPLE.getCode());
                    apiDataField.setShow(Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void copyPageDesignModel(ApplicationCopyMappingDto applicationCopyMappingDto) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(applicationCopyMappingDto.getModelCode(), applicationCopyMappingDto.getServiceCode());
        if(null != pageDesignModel){
            // Clearing the id and audit fields lets the insert below create a new document instead
            // of reusing the source record's identity.
            pageDesignModel.setObjectId(null);
            pageDesignModel.setCreateBy(null);
            pageDesignModel.setCreateDate(null);
            pageDesignModel.setEditBy(null);
            pageDesignModel.setEditDate(null);
            // Each mapping entry is applied to the whole JSON text with String.replaceAll, so keys
            // are regular expressions and a later entry can rewrite the output of an earlier one,
            // in the map's iteration order.
            String pageDesignModelValue = applicationCopyMappingDto.getGson().toJson(pageDesignModel);
            for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                pageDesignModelValue = pageDesignModelValue.replaceAll(entry.getKey(),entry.getValue());
            }
            // Parsing the rewritten JSON yields a detached copy; a replacement that breaks the
            // JSON structure would fail here before anything is inserted.
            pageDesignModel = applicationCopyMappingDto.getGson().fromJson(pageDesignModelValue,PageDesignModel.class);
            pageDesignModelDao.insert(pageDesignModel);
            // Relations are looked up by the source model and service codes from the DTO, then
            // rewritten and inserted with the same mapping.
            transPageDesignModelDslRelation(applicationCopyMappingDto);
            transPageDesignModelRelation(applicationCopyMappingDto);
        }
    }

    @Override
    public void queryPageDesignModelMappingByApplication(ApplicationCopyMappingDto applicationCopyMappingDto) {
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryModelByApplication(applicationCopyMappingDto.getSourceAppCode());
        if(CollUtil.isNotEmpty(pageDesignModels)){
            for (PageDesignModel pageDesignModel : pageDesignModels) {
                // Ids are mapped as strings, so every occurrence of the id text in later JSON
                // rewrites is replaced by the random id.
                applicationCopyMappingDto.getMapping().put(String.valueOf(pageDesignModel.getId()),String.valueOf(PageModelUtils.getRandomId()));
                queryMainAndSubMapping(pageDesignModel,applicationCopyMappingDto);
            }
        }
    }

    /**
     * 根据modelCode和serviceCode生成对应的bindApiListConfig
     * @param jsonObject
     */
    @Override
    public void generateApiConfig(JSONObject jsonObject) {
        // Rebuilds and stores bindApiListConfig either for the one model named by modelCode and
        // serviceCode or, if either is blank, for every model the DAO reports through
        // queryModelByApiConfigIsNull.
        log.info("初始化bindApiListConfig开始！");
        String modelCode = jsonObject.getString("modelCode");
        String serviceCode = jsonObject.getString("serviceCode");
        // Both codes must be present for the single-model route; supplying only one of them falls
        // into the all-models branch.
        if (StringUtils.isNotBlank(modelCode) && StringUtils.isNotBlank(serviceCode)) {
            // 获取生成后的bindApiListConfig
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(modelCode, serviceCode);
            if(null != pageDesignModel){
                log.info(String.format("初始化bindApiListConfig,modelCode:%s,serviceCode:%s",modelCode,serviceCode));
                pageDesignModelDao.updateBindApiList(bindApiListConfig(pageDesignModel), modelCode,serviceCode);
            }
        }else{
            //先找到所有需要处理的表
            List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryModelByApiConfigIsNull();
            // Each candidate is re-read with the WithAll lookup before generation, and candidates
            // that no longer resolve are skipped.
            for (PageDesignModel pageDesignModel : pageDesignModels) {
                PageDesignModel model = pageDesignModelDao.queryModelByCodeAndServiceCodeWithAll(pageDesignModel.getCode(), pageDesignModel.getServiceCode());
                if(null != model){
                    log.info(String.format("初始化bindApiListConfig,modelCode:%s,serviceCode:%s",pageDesignModel.getCode(),pageDesignModel.getServiceCode()));
                    pageDesignModelDao.updateBindApiList(bindApiListConfig(model), pageDesignModel.getCode(), pageDesignModel.getServiceCode());
                }
            }
        }
        log.info("初始化bindApiListConfig结束！");
    }

    /**
     * Wraps a stored model into the specification shape queryBindApiListConfig expects, so stored
     * and incoming models share one generation path; the null result of that method for a missing
     * model is passed on.
     */
    private List<RelevanceApiInfo> bindApiListConfig(PageDesignModel pageDesignModel) {
        Map<String, String> customProperties = pageDesignModel.getCustomProperties();
        PageDesignModelSpecifications pageDesignModelSpecifications = new PageDesignModelSpecifications();
        pageDesignModelSpecifications.setModel(pageDesignModel.getModel());
        pageDesignModelSpecifications.setModelCode(pageDesignModel.getCode());
        pageDesignModelSpecifications.setServiceCode(pageDesignModel.getServiceCode());
        pageDesignModelSpecifications.setCustomProperties(customProperties);
        return queryBindApiListConfig(pageDesignModelSpecifications);
    }

    /**
     * Copies the model's relation records, rewriting each through the mapping as in
     * copyPageDesignModel before inserting it.
     */
    private void transPageDesignModelRelation(ApplicationCopyMappingDto applicationCopyMappingDto) {
        List<PageDesignModelRelation> pageDesignModelRelationList = pageDesignModelRelationDao.findByModelCode(applicationCopyMappingDto.getModelCode(), applicationCopyMappingDto.getServiceCode());
        if(CollUtil.isNotEmpty(pageDesignModelRelationList)){
            pageDesignModelRelationList.forEach(x->{
                // Dropping the object id makes each insert a new record rather than the source
                // relation.
                x.setObjectId(null);
                String value = applicationCopyMappingDto.getGson().toJson(x);
                for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                    value = value.replaceAll(entry.getKey(), entry.getValue());
                }
                x = applicationCopyMappingDto.getGson().fromJson(value,PageDesignModelRelation.class);
                pageDesignModelRelationDao.insertRelations(x);
            });
        }
    }
    /**
     * Copies the model's DSL relation records in the same way as transPageDesignModelRelation.
     */
    private void transPageDesignModelDslRelation(ApplicationCopyMappingDto applicationCopyMappingDto) {
        List<PageDesignModelDslRelation> pageDesignModelDslRelations =  pageDesignModelDslRelationDao.findByModelCode(applicationCopyMappingDto.getModelCode(), applicationCopyMappingDto.getServiceCode());
        if(CollUtil.isNotEmpty(pageDesignModelDslRelations)){
            pageDesignModelDslRelations.forEach(x->{
                x.setObjectId(null);
                String value = applicationCopyMappingDto.getGson().toJson(x);
                for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                    value = value.replaceAll(entry.getKey(), entry.getValue());
                }
                x = applicationCopyMappingDto.getGson().fromJson(value,PageDesignModelDslRelation.class);
                pageDesignModelDslRelationDao.insertRelations(x);
            });
        }
    }

    /**
     * Renames a model tree in place using the mapping: name, primary key, index members, field
     * ids, joins, aliases, bound API configs, then each child model recursively.
     */
    private void setModel(Model model, Map<String, String> mapping, Map<String, String> apiCodeMapping) {
        // Map.get is used directly, so a name absent from mapping is set to null; the same applies
        // to apiName and serviceName below with apiCodeMapping.
        model.setName(mapping.get(model.getName()));
        model.setEditDate(null);
        model.setCreateDate(null);
        if(StringUtils.isNotBlank(model.getPk())){
            model.setPk(mapping.get(model.getPk()));
        }
        if(CollUtil.isNotEmpty(model.getIndex())){
            for (ModelIndex modelIndex : model.getIndex()) {
                List<String> members = modelIndex.getMember();
                // Index members are replaced by position in the existing list, keeping their
                // order.
                for (int i = 0; i < members.size(); i++) {
                    members.set(i,ApplicationDataManageUtil.transFieldId(members.get(i),mapping));
                }
            }
        }
        if(CollUtil.isNotEmpty(model.getFields())){
            for (ModelField modelField : model.getFields()) {
                String fileId = modelField.getFieldId();
                String type = modelField.getType();
                // SIMPLE and both quote types are renamed as field ids, while COLLECTION ids are
                // treated as model paths; any other type keeps its id.
                if(type.equals(FieldTypeEnum.SIMPLE.getCode()) || type.equals(FieldTypeEnum.QUOTE_QUERY.getCode())
                        || type.equals(FieldTypeEnum.QUOTE.getCode())){
                    modelField.setFieldId(ApplicationDataManageUtil.transFieldId(fileId, mapping));
                }
                if(type.equals(FieldTypeEnum.COLLECTION.getCode())){
                    modelField.setFieldId(ApplicationDataManageUtil.transFullPathByModel(fileId,mapping));
                }
                // Every field's single associated info, alias fieldId and associated-info list are
                // rewritten whatever the field's type.
                transJoinField(modelField.getAssociatedInfo(),mapping);
                JSONObject jsonObject = modelField.getAlias();
                if(null != jsonObject){
                    String value = jsonObject.getString("fieldId");
                    jsonObject.put("fieldId",ApplicationDataManageUtil.transFieldId(value, mapping));
                }
                List<AssociatedInfo> associatedInfoList = modelField.getAssociatedInfoList();
                if(CollUtil.isNotEmpty(associatedInfoList)){
                    associatedInfoList.forEach(x->transJoinField(x,mapping));
                }
            }
        }
        if(CollUtil.isNotEmpty(model.getBindApiListConfig())){
            for (RelevanceApiInfo relevanceApiInfo : model.getBindApiListConfig()) {
                String apiName = relevanceApiInfo.getApiName();
                // The API name and the config's service name go through apiCodeMapping, while the
                // table name and field paths use the general mapping.
                relevanceApiInfo.setApiName(apiCodeMapping.get(apiName));
                String tableName = relevanceApiInfo.getTableName();
                relevanceApiInfo.setTableName(ApplicationDataManageUtil.transFullPathByModel(tableName,mapping));
                RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
                String serviceName = apiConfig.getServiceName();
                apiConfig.setServiceName(apiCodeMapping.get(serviceName));
                transRelevanceApiInfo(apiConfig.getResponse_object(),mapping);
                transRelevanceApiInfo(apiConfig.getRequest_parameters(),mapping);
            }
        }
        // Children are processed after the parent's own parts, so the whole subtree is renamed by
        // the time this returns.
        if(CollUtil.isNotEmpty(model.getChildren())){
            for (Model child : model.getChildren()) {
                setModel(child,mapping,apiCodeMapping);
            }
        }
    }

    /**
     * Rewrites one join description: its table name as a model path, its join field id, and the id
     * and alias fieldId of each non-null associated field.
     */
    private void transJoinField(AssociatedInfo associatedInfo, Map<String, String> mapping) {
        if(null != associatedInfo){
            associatedInfo.setTableName(ApplicationDataManageUtil.transFullPathByModel(associatedInfo.getTableName(),mapping));
            ModelField joinField = associatedInfo.getJoinField();
            if(null != joinField){
                joinField.setFieldId(ApplicationDataManageUtil.transFieldId(joinField.getFieldId(),mapping));
            }
            List<ModelField> associatedFields = associatedInfo.getAssociatedFields();
            if(CollUtil.isNotEmpty(associatedFields)){
                associatedFields.forEach(x->{
                    if(null != x){
                        x.setFieldId(ApplicationDataManageUtil.transFieldId(x.getFieldId(),mapping));
                        JSONObject jsonObject = x.getAlias();
                        if(null != jsonObject){
                            String value = jsonObject.getString("fieldId");
                            jsonObject.put("fieldId",ApplicationDataManageUtil.transFieldId(value, mapping));
                        }
                    }
                });
            }
        }
    }

    /**
     * Walks an API field tree, renaming data_name, fullPath and members at each level before
     * descending into child fields.
     */
    private void transRelevanceApiInfo(List<RelevanceApiInfo.ApiDataField> parameters, Map<String, String> mappings) {
        if(CollUtil.isNotEmpty(parameters)){
            for (RelevanceApiInfo.ApiDataField apiDataField : parameters) {
                String data_name = apiDataField.getData_name();
                // For a field with children, the value set here is replaced on the next line:
                // data_name is then converted from its original value as a model path rather than
                // as a field id.
                apiDataField.setData_name(ApplicationDataManageUtil.transFieldId(data_name,mappings));
                if(CollUtil.isNotEmpty(apiDataField.getField())){
                    apiDataField.setData_name(ApplicationDataManageUtil.transFullPathByModel(data_name,mappings));
                }
                String fullPath = apiDataField.getFullPath();
                // fullPath always goes through the model-path conversion, whether or not the field
                // has children.
                apiDataField.setFullPath(ApplicationDataManageUtil.transFullPathByModel(fullPath,mappings));
                List<String> members = apiDataField.getMembers();
                if(CollUtil.isNotEmpty(members)){
                    for (int i = 0; i < members.size(); i++) {
                        members.set(i,ApplicationDataManageUtil.transFieldId(members.get(i),mappings));
                    }
                }
                transRelevanceApiInfo(apiDataField.getField(),mappings);
            }
        }
    }

    /**
     * Adds mapping entries for a model and each of its child tables, copies the child-table
     * records, and copies the action metadata of the model and of every child.
     */
    private void queryMainAndSubMapping(PageDesignModel pageDesignModel, ApplicationCopyMappingDto applicationCopyMappingDto) {
        String sourceModeId = pageDesignModel.getCode();
        // The target code is derived from the source code with the DTO's target and source
        // prefixes.
        String targetModelId = ApplicationDataManageUtil.handleNewCode(sourceModeId, applicationCopyMappingDto.getPrefix(), applicationCopyMappingDto.getSourcePrefix());
        // A new entry is added only if no existing key is a prefix of the code; e.g. with key
        // "abc" already present, "abc_item" gets no entry of its own.
        if(!isContainsKey(applicationCopyMappingDto.getMapping(),sourceModeId)){
            applicationCopyMappingDto.getMapping().put(sourceModeId,targetModelId);
            if (sourceModeId.contains("_")){
                // Adds a dotted form as a regex: "a_b" becomes the key "a\.b", matching the
                // literal text "a.b", and the replacement "x\.y" writes "x.y", so dotted
                // references are renamed too.
                applicationCopyMappingDto.getMapping().put(sourceModeId.replaceAll("_", "\\\\."),targetModelId.replaceAll("_", "\\\\."));
            }
        }
        // 获取当前模型下所有子表
        List<PageDesignModelChild> pageDesignModelChildList = pageDesignModelChildDao.queryChildrenTables(pageDesignModel.getCode(), pageDesignModel.getServiceCode());
        if(CollUtil.isNotEmpty(pageDesignModelChildList)){
            pageDesignModelChildList.forEach(x->{
                String childModelId = x.getChildModelId();
                String targetChildModelId = ApplicationDataManageUtil.handleNewCode(childModelId, applicationCopyMappingDto.getPrefix(), applicationCopyMappingDto.getSourcePrefix());
                if(!isContainsKey(applicationCopyMappingDto.getMapping(),childModelId)){
                    applicationCopyMappingDto.getMapping().put(childModelId,targetChildModelId);
                    if (childModelId.contains("_")){
                        applicationCopyMappingDto.getMapping().put(childModelId.replaceAll("_", "\\\\."),targetChildModelId.replaceAll("_", "\\\\."));
                    }
                }
                // Each child-table record is rewritten through the mapping as it stands at this
                // point, including the entries just added, and inserted as a new record.
                x.setObjectId(null);
                String value = applicationCopyMappingDto.getGson().toJson(x);
                for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                    value = value.replaceAll(entry.getKey(), entry.getValue());
                }
                x = applicationCopyMappingDto.getGson().fromJson(value,PageDesignModelChild.class);
                pageDesignModelChildDao.insert(x);
            });
        }
        // Action metadata is copied for the main model first and then for each child code, all
        // under the main model's service code and custom properties.
        transActionIdAndServiceName(pageDesignModel.getCode(),pageDesignModel.getServiceCode(), applicationCopyMappingDto, pageDesignModel.getCustomProperties());
        if(CollUtil.isNotEmpty(pageDesignModelChildList)){
            pageDesignModelChildList.forEach(x->{
                transActionIdAndServiceName(x.getChildModelId(), pageDesignModel.getServiceCode(), applicationCopyMappingDto, pageDesignModel.getCustomProperties());
            });
        }
    }

    /**
     * 判断当前key是否存在
     * @param mapping 映射map
     * @param valueKey key的值
     * @return true-当前key存在 false-当前key不存在
     */
    private Boolean isContainsKey(Map<String, String> mapping, String valueKey) {
        // Prefix test over all keys, not an exact lookup; with an empty map it is always false.
        for (String key : mapping.keySet()) {
            if(valueKey.startsWith(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the action metadata of each standard operation of a model, looking the actions up by
     * an id derived from the codes.
     */
    private void transActionIdAndServiceName(String modelCode, String serviceCode, ApplicationCopyMappingDto applicationCopyMappingDto, Map<String,String> customProperties) {
        // The id joins the parts with dots: serviceCode "Demo-Svc", modelCode "order_item",
        // non-empty custom properties and operation code C give "esp_demo.svc.order.item.std.C".
        String modelCodeD = StringUtils.replace(modelCode, "_", ".");
        String serviceCodeD = StringUtils.replace(serviceCode.toLowerCase(), "-", ".");
        String std = "";
        if(MapUtils.isNotEmpty(customProperties)){
            std = ".std";
        }
        for (OperationEnum operationEnum : OperationEnum.getOperations()) {
            String actionId = "esp_" +serviceCodeD+"."+modelCodeD+std+"."+operationEnum.getCode();
            ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
            if(null != actionMetaData){
                // Ids and audit fields are cleared so the rewritten metadata is inserted as a new
                // record; operations without stored metadata are skipped.
                actionMetaData.setObjectId(null);
                actionMetaData.setCreateBy(null);
                actionMetaData.setCreateDate(null);
                actionMetaData.setEditDate(null);
                actionMetaData.setEditBy(null);
                String value = applicationCopyMappingDto.getGson().toJson(actionMetaData);
                for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                    value = value.replaceAll(entry.getKey(), entry.getValue());
                }
                actionMetaData = applicationCopyMappingDto.getGson().fromJson(value,ActionMetaData.class);
                actionMetadataMongoDao.insert(actionMetaData);
            }
        }

    }

    /**
     * 校准和生成的api配置信息，将具有相同的字段进行对齐
     * @param mainList 需要返回的Api配置信息
     * @param newList 根据新数据生成的api配置信息
     * @param oldList 根据旧数据生成的api配置信息
     */
    private List<RelevanceApiInfo> contrast(List<RelevanceApiInfo> mainList, List<RelevanceApiInfo> newList, List<RelevanceApiInfo> oldList) {
        // Aligns each generated config against the incoming (new) and stored (old) configs, keyed
        // by apiName; an empty mainList is returned as is.
        if(CollUtil.isNotEmpty(mainList)){
            // 对齐新生成的api配置与旧的api配置
            // 首先处理旧api配置
            Map<String,Map<String,List<ApiDataFieldSimple>>> oldSimple = tileProcessing(oldList);
            // Both sides are flattened into apiName+".response" and apiName+".request" maps of
            // data_name to leaf fields, so lookups below need no tree walk.
            Map<String,Map<String,List<ApiDataFieldSimple>>> newSimple = tileProcessing(newList);
            Map<String, Boolean> newCustoms = new HashMap<>();
            if(CollUtil.isNotEmpty(newList)){
                // A repeated apiName keeps the last entry; a null isCustom flag is stored as null.
                for (RelevanceApiInfo newInfo : newList) {
                    newCustoms.put(newInfo.getApiName(), newInfo.getIsCustom());
                }
            }
            for (RelevanceApiInfo relevanceApiInfo : mainList) {
                // isCustom becomes true only when the incoming config with the same apiName has
                // isCustom true; a missing or null flag yields false and overwrites the generated
                // value.
                Boolean newCustom = null != newCustoms.get(relevanceApiInfo.getApiName()) && newCustoms.get(relevanceApiInfo.getApiName());
                relevanceApiInfo.setIsCustom(newCustom);
                // Non-custom APIs keep the flags the generator produced; only custom ones inherit
                // required, show and state-transfer settings.
                if(newCustom){
                    RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
                    if(null != apiConfig){
                        List<RelevanceApiInfo.ApiDataField> response_object = apiConfig.getResponse_object();
                        // A side that has no config for this apiName contributes null, which
                        // contrast3Data treats as no data.
                        contrast3Data(response_object,newSimple.get(relevanceApiInfo.getApiName()+".response"),oldSimple.get(relevanceApiInfo.getApiName()+".response"));
                        List<RelevanceApiInfo.ApiDataField> request_parameters = apiConfig.getRequest_parameters();
                        contrast3Data(request_parameters,newSimple.get(relevanceApiInfo.getApiName()+".request"),oldSimple.get(relevanceApiInfo.getApiName()+".request"));
                    }
                }
            }
        }
        return mainList;
    }

    /**
     * For each top-level field, finds the leaf lists for its data_name on the new and old side and
     * copies required, show and stateTransferConfig from the first leaf with the same fullPath,
     * preferring the new side.
     */
    private void contrast3Data(List<RelevanceApiInfo.ApiDataField> apiDataFieldList, Map<String,List<ApiDataFieldSimple>> newApiDataFieldList, Map<String, List<ApiDataFieldSimple>> oldApiDataFieldList) {
        if (CollUtil.isNotEmpty(apiDataFieldList)) {
            for (RelevanceApiInfo.ApiDataField apiDataField : apiDataFieldList) {
                boolean isNew = false;
                List<ApiDataFieldSimple> newSimple = new ArrayList<>();
                List<ApiDataFieldSimple> oldSimple = new ArrayList<>();
                if (MapUtils.isNotEmpty(newApiDataFieldList)) {
                    // When the data_name is absent or maps to an empty list, the "success_info"
                    // entry is used; a top-level field without children always maps to an empty
                    // list, so such fields fall back too.
                    newSimple = newApiDataFieldList.get(apiDataField.getData_name());
                    if(CollectionUtils.isEmpty(newSimple)){
                        newSimple = newApiDataFieldList.get("success_info");
                    }
                }
                if(MapUtils.isNotEmpty(oldApiDataFieldList)){
                    oldSimple = oldApiDataFieldList.get(apiDataField.getData_name());
                    if(CollectionUtils.isEmpty(oldSimple)){
                        oldSimple = oldApiDataFieldList.get("success_info");
                    }
                }
                // Matching is by exact fullPath; the first new-side match wins and stops the
                // search.
                if(CollUtil.isNotEmpty(newSimple)){
                    for (ApiDataFieldSimple apiDataFieldSimple : newSimple) {
                        if(apiDataField.getFullPath().equals(apiDataFieldSimple.getFullPath())){
                            isNew = true;
                            apiDataField.setRequired(apiDataFieldSimple.getRequired());
                            apiDataField.setShow(apiDataFieldSimple.getShow());
                            apiDataField.setStateTransferConfig(apiDataFieldSimple.getStateTransferConfig());
                            break;
                        }
                    }
                }
                // The old side is consulted only when nothing matched on the new side, so new
                // values always override old ones.
                if(!isNew && CollUtil.isNotEmpty(oldSimple)){
                    for (ApiDataFieldSimple apiDataFieldSimple : oldSimple) {
                        if(apiDataField.getFullPath().equals(apiDataFieldSimple.getFullPath())){
                            apiDataField.setRequired(apiDataFieldSimple.getRequired());
                            apiDataField.setShow(apiDataFieldSimple.getShow());
                            apiDataField.setStateTransferConfig(apiDataFieldSimple.getStateTransferConfig());
                            break;
                        }
                    }
                }
                // Nested fields are matched against the same two leaf lists chosen for their
                // top-level field.
                if(CollUtil.isNotEmpty(apiDataField.getField())){
                    contrast3DataChildren(apiDataField.getField(),newSimple,oldSimple);
                }
            }
        }
    }

    /**
     * Recursive counterpart of contrast3Data for nested fields: same new-over-old,
     * first-fullPath-match rule, with the leaf lists fixed by the top-level field.
     */
    private void contrast3DataChildren(List<RelevanceApiInfo.ApiDataField> apiDataFieldList, List<ApiDataFieldSimple> newSimple, List<ApiDataFieldSimple> oldSimple) {
        if(CollUtil.isNotEmpty(apiDataFieldList)){
            for (RelevanceApiInfo.ApiDataField apiDataField : apiDataFieldList) {
                boolean isNew = false;
                if(CollUtil.isNotEmpty(newSimple)){
                    for (ApiDataFieldSimple apiDataFieldSimple : newSimple) {
                        if(apiDataField.getFullPath().equals(apiDataFieldSimple.getFullPath())){
                            isNew = true;
                            apiDataField.setRequired(apiDataFieldSimple.getRequired());
                            apiDataField.setShow(apiDataFieldSimple.getShow());
                            apiDataField.setStateTransferConfig(apiDataFieldSimple.getStateTransferConfig());
                            break;
                        }
                    }
                }
                if(!isNew && CollUtil.isNotEmpty(oldSimple)){
                    for (ApiDataFieldSimple apiDataFieldSimple : oldSimple) {
                        if(apiDataField.getFullPath().equals(apiDataFieldSimple.getFullPath())){
                            apiDataField.setRequired(apiDataFieldSimple.getRequired());
                            apiDataField.setShow(apiDataFieldSimple.getShow());
                            apiDataField.setStateTransferConfig(apiDataFieldSimple.getStateTransferConfig());
                            break;
                        }
                    }
                }
                if(CollUtil.isNotEmpty(apiDataField.getField())){
                    contrast3DataChildren(apiDataField.getField(),newSimple,oldSimple);
                }
            }
        }
    }

    /**
     * Builds the lookup used by contrast; an API without a config is left out, and a repeated
     * apiName keeps its last config.
     */
    private Map<String,Map<String,List<ApiDataFieldSimple>>> tileProcessing(List<RelevanceApiInfo> relevanceApiInfos) {
        Map<String,Map<String,List<ApiDataFieldSimple>>> map = new HashMap<>();
        if(CollUtil.isNotEmpty(relevanceApiInfos)){
            for (RelevanceApiInfo relevanceApiInfo : relevanceApiInfos) {
                RelevanceApiInfo.ApiConfig apiConfig = relevanceApiInfo.getApiConfig();
                if(null != apiConfig){
                    List<RelevanceApiInfo.ApiDataField> response_object = apiConfig.getResponse_object();
                    // A null response or request list still creates its key, mapped to an empty
                    // inner map.
                    map.put(relevanceApiInfo.getApiName()+".response",tileProcessingApiDataField(response_object));
                    List<RelevanceApiInfo.ApiDataField> request_parameters = apiConfig.getRequest_parameters();
                    map.put(relevanceApiInfo.getApiName()+".request",tileProcessingApiDataField(request_parameters));
                }
            }
        }
        return map;
    }


    /**
     * Maps each top-level field's data_name to the flattened leaves beneath it; a field without
     * children maps to an empty list, and duplicate data_names keep the last one.
     */
    private Map<String,List<ApiDataFieldSimple>> tileProcessingApiDataField(List<RelevanceApiInfo.ApiDataField> apiDataFieldList) {
        Map<String,List<ApiDataFieldSimple>> dataFieldMap = new HashMap<>();
        if(CollUtil.isNotEmpty(apiDataFieldList)){
            for (RelevanceApiInfo.ApiDataField apiDataField : apiDataFieldList) {
                List<ApiDataFieldSimple> dataFieldSimples = new ArrayList<>();
                if(CollUtil.isNotEmpty(apiDataField.getField())){
                    tileProcessingApiDataFieldChildren(apiDataField.getField(),dataFieldSimples);
                }
                // Only leaves are collected, so a top-level field's own flags never take part in
                // matching.
                dataFieldMap.put(apiDataField.getData_name(),dataFieldSimples);
            }
        }
        return dataFieldMap;
    }

    /**
     * Depth-first collection: fields with children are descended into and never added themselves,
     * so only the bottom level ends up in the list.
     */
    private void tileProcessingApiDataFieldChildren(List<RelevanceApiInfo.ApiDataField> apiDataFieldList, List<ApiDataFieldSimple> dataFieldList) {
        for (RelevanceApiInfo.ApiDataField apiDataField : apiDataFieldList) {
            if(CollUtil.isNotEmpty(apiDataField.getField())){
                tileProcessingApiDataFieldChildren(apiDataField.getField(),dataFieldList);
            }else{
                ApiDataFieldSimple apiDataFieldSimple = new ApiDataFieldSimple();
                // Spring BeanUtils copies the properties whose names and types match between the
                // two classes.
                BeanUtils.copyProperties(apiDataField,apiDataFieldSimple);
                dataFieldList.add(apiDataFieldSimple);
            }
        }
    }

    /**
     * Depth-first search of the child tree by model name, appending the first matching model's
     * configs to the given list; the break ends only the scan at the current level.
     */
    private void queryModelByCode(List<Model> children, String modelCode, List<RelevanceApiInfo> relevanceApiInfoList) {
        for (Model model : children) {
            if(model.getName().equals(modelCode)){
                // addAll appends the matched model's configs into the caller's list, which starts
                // out empty in queryBindApiListConfig.
                relevanceApiInfoList.addAll(model.getBindApiListConfig());
                break;
            }else{
                queryModelByCode(model.getChildren(),modelCode,relevanceApiInfoList);
            }
        }
    }

    /**
     * Returns true when the field or any descendant is shown, marking every ancestor of a shown
     * field as shown on the way up; e.g. hidden A with hidden B and shown C sets A shown. A shown
     * field returns at once, so its children are not visited.
     */
    public boolean setHiddenRecursively(RelevanceApiInfo.ApiDataField apiDataField) {
        boolean hasHiddenChild = false;

        // If the node is shown, return true immediately
        if (apiDataField.getShow() != null && apiDataField.getShow()) {
            return true;
        }

        // Recursive call to process all child nodes, return whether there is a shown node among the child nodes
        List<RelevanceApiInfo.ApiDataField> fields = apiDataField.getField();
        if (fields != null) {
            for (RelevanceApiInfo.ApiDataField field : fields) {
                if (setHiddenRecursively(field)) {
                    hasHiddenChild = true;
                }
            }
        }

        // If there is a shown node among the child nodes, the current node will also be marked as shown
        if (hasHiddenChild) {
            apiDataField.setShow(true);
        }

        return hasHiddenChild;
    }

    /**
     * Builds one entry per page-view data source that names an action with stored metadata; each
     * entry lists that action's top-level response fields, nested only when isHasChildren is true.
     */
    private List<ModelFieldInfoVo> queryPageViewDataSourceFields(String pageViewCode,boolean isHasChildren) {
        PageView pageView = pageViewMongoDao.selectByCode(pageViewCode);
        List<ModelFieldInfoVo> modelFieldInfoList = new ArrayList<>();
        if(null != pageView){
            if(MapUtils.isNotEmpty(pageView.getDataSources())){
                pageView.getDataSources().forEach((k,v)->{
                    try{
                        // Each data source value is expected to be a Map; any cast or lookup
                        // failure for one source is caught below, so the others are still
                        // processed.
                        Map map = (Map) v;
                        if(null != map.get("actionId")){
                            ModelFieldInfoVo modelFieldInfoVo = new ModelFieldInfoVo();
                            String actionId = (String)map.get("actionId");
                            ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
                            if(null != actionMetaData){
                                ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
                                MultiLanguageDTO description = responseObject.getDescription();
                                // Comment prefers the non-blank zh_CN description and otherwise
                                // falls back to the response's data_name, including when there is
                                // no description at all.
                                modelFieldInfoVo.setComment(null == description ? responseObject.getData_name() :StringUtils.isNotBlank((String) description.getZh_CN()) ? (String) description.getZh_CN() : responseObject.getData_name());
                                modelFieldInfoVo.setModelCode(responseObject.getData_name());
                                Map<String, Map<String,String>> lang = new HashMap<>();
                                // The description object is turned into a plain map by a JSON
                                // round trip and stored under "comment" in lang.
                                Map descriptionMap = JSONObject.parseObject(JSONObject.toJSONString(description), Map.class);
                                lang.put("comment",descriptionMap);
                                modelFieldInfoVo.setLang(lang);
                                // Every field here is created as a leaf, keyed by its full path
                                // and named by its data_name.
                                for (ApiDataFieldMetadataDTO field : responseObject.getField()) {
                                    ModelFieIdInfo modelFieIdInfo = new ModelFieIdInfo();
                                    modelFieIdInfo.setKey(field.getFullPath());
                                    modelFieIdInfo.setFieldName(field.getData_name());
                                    modelFieIdInfo.setIsLeaf(true);
                                    modelFieIdInfo.setFieldType(field.getData_type());
                                    Map<String, Map<String,String>> lang1 = new HashMap<>();
                                    Map<String,String> description1 = JSONObject.parseObject(JSONObject.toJSONString(field.getDescription()), Map.class);
                                    // Blank per-language descriptions are replaced by the field's
                                    // data_name; only existing values are replaced, so the map's
                                    // key set does not change during the iteration.
                                    description1.forEach((x,y)->{
                                        if(StringUtils.isBlank(y)){
                                            description1.put(x,field.getData_name());
                                        }
                                    });
                                    lang1.put("fieldName",description1);
                                    // Children are expanded only when asked for; otherwise the
                                    // field stays a leaf even if it has nested fields.
                                    if(isHasChildren && CollUtil.isNotEmpty(field.getField())){
                                        modelFieIdInfo.setIsLeaf(false);
                                        dealChildrenFields(field.getField(),modelFieIdInfo);
                                    }
                                    modelFieIdInfo.setLang(lang1);
                                    modelFieldInfoVo.getModelFileInfos().add(modelFieIdInfo);
                                }
                                modelFieldInfoList.add(modelFieldInfoVo);
                            }
                        }
                    }catch (Exception e){
                        // Errors are logged and that data source is skipped, so the result may
                        // hold fewer entries than the page view has data sources.
                        log.error(e.getMessage(), e);
                    }
                });
            }
        }
        return modelFieldInfoList;
    }

    /**
     * Appends each nested field under its parent as a leaf, turning it into a branch and recursing
     * when it has children of its own.
     */
    private void dealChildrenFields(List<ApiDataFieldMetadataDTO> field, ModelFieIdInfo modelFieIdInfoParent) {
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : field) {
            ModelFieIdInfo modelFieIdInfo = new ModelFieIdInfo();
            modelFieIdInfo.setKey(apiDataFieldMetadataDTO.getFullPath());
            modelFieIdInfo.setFieldName(apiDataFieldMetadataDTO.getData_name());
            modelFieIdInfo.setIsLeaf(true);
            modelFieIdInfo.setFieldType(apiDataFieldMetadataDTO.getData_type());
            Map<String, Map<String,String>> lang = new HashMap<>();
            // Unlike the top level, blank descriptions are kept here rather than replaced by the
            // data name.
            Map description = JSONObject.parseObject(JSONObject.toJSONString(apiDataFieldMetadataDTO.getDescription()), Map.class);
            lang.put("fieldName",description);
            modelFieIdInfo.setLang(lang);
            modelFieIdInfoParent.getChildren().add(modelFieIdInfo);
            if(CollUtil.isNotEmpty(apiDataFieldMetadataDTO.getField())){
                modelFieIdInfo.setIsLeaf(false);
                dealChildrenFields(apiDataFieldMetadataDTO.getField(),modelFieIdInfo);
            }
        }
    }

    /**
     * Builds a model's field tree: non-collection fields first as leaves, then collection fields,
     * which are expanded from the matching child models when isHasChildren is true; variableCode
     * is stamped on every entry.
     */
    private ModelFieldInfoVo queryModelFields(String modelCode, String serviceCode,String variableCode,boolean isTableAssociation,boolean isSystem,boolean isHasChildren) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode, serviceCode);
        ModelFieldInfoVo modelFieldInfoVo = new ModelFieldInfoVo();
        if (!Objects.isNull(pageDesignModel)) {
            modelFieldInfoVo.setComment(pageDesignModel.getModel().getComment());
            modelFieldInfoVo.setModelCode(pageDesignModel.getModel().getName());
            modelFieldInfoVo.setVariableCode(variableCode);
            modelFieldInfoVo.setLang(pageDesignModel.getModel().getLang());
            // 首先获取model的字段，group字段在其后单独处理
            List<ModelField> modelFields = pageDesignModel.getModel().getFields();
            if (CollUtil.isNotEmpty(modelFields)) {
                List<ModelFieIdInfo> fieldList = new ArrayList<>();
                List<ModelField> hasChildren = new ArrayList<>();
                for (ModelField modelField : modelFields) {
                    // With isSystem set, auto-increment and system fields are dropped, and so is
                    // any type other than COLLECTION or SIMPLE; without it every field passes.
                    if (isSystem && ((null != modelField.getAutoIncrement() && modelField.getAutoIncrement()) || (null != modelField.getIsSystem() && modelField.getIsSystem()) || (!modelField.getType().equals(FieldTypeEnum.COLLECTION.getCode()) && !modelField.getType().equals(FieldTypeEnum.SIMPLE.getCode())))) {
                        continue;
                    }
                    // Collection fields are held back so that all of them are listed after the
                    // plain fields, in their original order.
                    if(!modelField.getType().equals(FieldTypeEnum.COLLECTION.getCode())){
                        ModelFieIdInfo modelFileInfo = new ModelFieIdInfo();
                        modelFileInfo.setFieldName(modelField.getFieldName());
                        modelFileInfo.setKey(pageDesignModel.getModel().getName() + "." + modelField.getFieldId());
                        modelFileInfo.setLang(modelField.getLang());
                        modelFileInfo.setVariableCode(variableCode);
                        modelFileInfo.setData_name(modelField.getFieldId());
                        modelFileInfo.setData_type(ModelUtils.getApiTypeByModelType(modelField.getFieldType()));
                        modelFileInfo.setFullPath(modelCode + "." + modelField.getFieldId());
                        modelFileInfo.setSearch_table_path(modelCode);
                        modelFileInfo.setDescription(modelField.getFieldName());
                        fieldList.add(modelFileInfo);
                    }else{
                        hasChildren.add(modelField);
                        continue;
                    }
                }
                // Collection entries carry no data_name, data_type or fullPath, only name, key,
                // lang and variableCode.
                for (ModelField modelField : hasChildren) {
                    ModelFieIdInfo modelFileInfo = new ModelFieIdInfo();
                    modelFileInfo.setFieldName(modelField.getFieldName());
                    modelFileInfo.setKey(pageDesignModel.getModel().getName() + "." + modelField.getFieldId());
                    modelFileInfo.setLang(modelField.getLang());
                    modelFileInfo.setVariableCode(variableCode);
                    // Without expansion the collection entry gets no children and its isLeaf is
                    // not set here.
                    if(isHasChildren){
                        modelFileInfo.setIsLeaf(false);
                        String modelId = modelField.getFieldId();
                        dealChildrenGroup(pageDesignModel.getModel().getChildren(), modelFileInfo, modelId,isTableAssociation,isSystem);
                    }
                    fieldList.add(modelFileInfo);
                }
                modelFieldInfoVo.setModelFileInfos(fieldList);
            }
        }
        return modelFieldInfoVo;
    }

    /**
     * Recursive helper of queryByModelId: extends the dotted prefix with each child model's name,
     * e.g. "order" and child "items" give "order.items.sku" for field "sku".
     */
    private void dealChildren(String prefix, List<Model> childrenModels, List<DataDealFiledResponse> fieldList) {
        for (Model model : childrenModels) {
            String finalPrefix = prefix + "." + model.getName();
            model.getFields().stream().filter(x -> (null == x.getAutoIncrement() || !x.getAutoIncrement()) && x.getType().equals(FieldTypeEnum.SIMPLE.getCode()) && (null == x.getIsSystem() || !x.getIsSystem())).forEach(x -> {
                // Nested fields always report notNull as false, whatever the field's own setting.
                fieldList.add(new DataDealFiledResponse(x.getFieldId(), x.getFieldName(), x.getFieldType(), false, finalPrefix + "." + x.getFieldId(),x.getLang()));
            });
            if (CollUtil.isNotEmpty(model.getChildren())) {
                dealChildren(finalPrefix, model.getChildren(), fieldList);
            }
        }
    }

    /**
     * Fills modelFieldInfo's children from every child model named fieldId, applying the same
     * filtering and ordering as queryModelFields; nested collections recurse into that child's own
     * children.
     */
    private void dealChildrenGroup(List<Model> childrenModels, ModelFieIdInfo modelFieldInfo, String fieldId, boolean isTableAssociation, boolean isSystem) {
        for (Model model : childrenModels) {
            // Only models at this level are compared; a name that exists deeper in the tree is not
            // found unless reached through its parent collection.
            if (model.getName().equals(fieldId)) {
                List<ModelField> hasChildren = new ArrayList<>();
                for (ModelField modelField : model.getFields()) {
                    if (isSystem && ((null != modelField.getAutoIncrement() && modelField.getAutoIncrement()) || (null != modelField.getIsSystem() && modelField.getIsSystem()) || (!modelField.getType().equals(FieldTypeEnum.COLLECTION.getCode()) && !modelField.getType().equals(FieldTypeEnum.SIMPLE.getCode())))) {
                        continue;
                    }
                    if(!modelField.getType().equals(FieldTypeEnum.COLLECTION.getCode())){
                        ModelFieIdInfo modelFileInfo = new ModelFieIdInfo();
                        modelFileInfo.setFieldName(modelField.getFieldName());
                        // With table association, keys extend the parent's full key, e.g.
                        // "order.items" gives "order.items.sku"; without it they use only the
                        // collection's field id, giving "items.sku".
                        String prefix = isTableAssociation ? modelFieldInfo.getKey() : fieldId;
                        modelFileInfo.setKey(prefix + "." + modelField.getFieldId());
                        modelFileInfo.setLang(modelField.getLang());
                        modelFileInfo.setVariableCode(modelFieldInfo.getVariableCode());
                        modelFieldInfo.getChildren().add(modelFileInfo);
                    }else{
                        hasChildren.add(modelField);
                        continue;
                    }
                }
                // Nested collections are always expanded, unlike the top level where isHasChildren
                // decides.
                for (ModelField modelField : hasChildren) {
                    ModelFieIdInfo modelFileInfo = new ModelFieIdInfo();
                    modelFileInfo.setFieldName(modelField.getFieldName());
                    String prefix = isTableAssociation ? modelFieldInfo.getKey() : fieldId;
                    modelFileInfo.setKey(prefix + "." + modelField.getFieldId());
                    modelFileInfo.setLang(modelField.getLang());
                    modelFileInfo.setVariableCode(modelFieldInfo.getVariableCode());
                    modelFileInfo.setIsLeaf(false);
                    // The nested entry is filled before being attached to its parent, and the
                    // search continues in the matched model's own children.
                    dealChildrenGroup(model.getChildren(),modelFileInfo,modelField.getFieldId(),isTableAssociation,isSystem);
                    modelFieldInfo.getChildren().add(modelFileInfo);
                }
            }
        }
    }

}
