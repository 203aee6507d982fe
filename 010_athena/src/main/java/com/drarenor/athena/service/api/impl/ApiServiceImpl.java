/*
 * Turns API action metadata stored in MongoDB into page-design models, preview trees and field
 * lists, and compares a saved model's fields with an API's response fields. A preview request goes
 * from getModelRelatePreviewInfo through generateFieldsByApi into a main PreviewModelInfo with
 * nested child models, and then referenced API or ordinary models plus "child" and "relate"
 * relationship records are added. The create methods run the same field generation, merge in
 * preset system fields and split nested fields into child Model objects. checkModelCodeExist
 * builds the list of source and target model codes that assemblyPath4ApiBindAciton and
 * generateFieldsByApi accept for renaming. The only fields are injected collaborators, so calls
 * share no mutable state.
 */
package com.drarenor.athena.service.api.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.ApiMappingMysqlTypeEnum;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.SysActionMetaDataMongoDao;
import com.drarenor.athena.domain.modeldesign.ModelDesignAddParam;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddRequest;
import com.drarenor.athena.domain.modeldesign.model.ModelFieIdInfo;
import com.drarenor.athena.domain.modeldesign.model.ModelTableQueryRequest;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.PreviewFieldInfo;
import com.drarenor.athena.mongodb.domain.api.PreviewModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelateColumnInfo;
import com.drarenor.athena.mongodb.domain.api.SyncApiDifference;
import com.drarenor.athena.mongodb.domain.api.request.ApiModelPreviewRequest;
import com.drarenor.athena.mongodb.domain.api.response.ApiModelPreviewResponse;
import com.drarenor.athena.mongodb.domain.api.response.SyncApiDifferenceResponse;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.dataEntry.DataEntryService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.model.PageModelUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApiServiceImpl implements ApiService {

    /**
     * Read directly for API lookups by actionId, both through Criteria queries and through
     * findByActionId.
     */
    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;

    /**
     * Injected lazily, so Spring supplies a proxy and resolves the real DAO on first use.
     */
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    /**
     * Supplies the live field schema of an ordinary model when a preview references it by table
     * name.
     */
    @Resource
    private DataEntryService dataEntryService;

    /**
     * Used only to translate a referenced API model's name into the three preview languages.
     */
    @Autowired
    private TranslateService translateService;

    private ActionService actionService;

    /**
     * Setter injection with this qualifier selects the bean named actionServiceImpl. The preview
     * and both create methods read action metadata through it.
     */
    @Autowired
    public void setActionService(@Qualifier("actionServiceImpl") ActionService actionService) {
        this.actionService = actionService;
    }

    private SysActionMetaDataMongoDao sysActionMetaDataMongoDao;

    @Autowired
    public void setSysActionMetaDataMongoDao(SysActionMetaDataMongoDao sysActionMetaDataMongoDao) {
        this.sysActionMetaDataMongoDao = sysActionMetaDataMongoDao;
    }

    /**
     * Provides the preset system fields that both create methods merge into every generated model
     * and child model.
     */
    @Autowired
    private PresetDataService presetDataService;

    /**
     * 根据传入参数进行组装
     *
     * @param request
     * @return
     */
    @Override
    public ApiModelPreviewResponse getModelRelatePreviewInfo(ApiModelPreviewRequest request) {
        // Both lists are attached to the response before they are filled, so an unknown API name
        // returns a response with empty lists rather than nulls. The helpers below append to these
        // same list objects.
        ApiModelPreviewResponse response = new ApiModelPreviewResponse();
        List<PreviewModelInfo> modelList = new ArrayList<>();
        List<PreviewModelInfo> relationships = new ArrayList<>();
        response.setRelationships(relationships);
        response.setModelList(modelList);
        //<editor-fold desc="生成基础数据:查询Api返回的数据字符库">
        ActionMetaData actionMetaData = actionService.getActionMetaData(request.getApiName());
        if (actionMetaData != null) {
            // Only the response object's field tree is used here. Passing null relate columns,
            // service code and rename list means no reference info is attached and no field is
            // renamed. An empty result aborts with a BusinessException naming the API.
            List<ModelField> modelFields = this.generateFieldsByApi(actionMetaData.getResponse_object(),null,null,null);
            if (!CollectionUtils.isNotEmpty(modelFields)) {
                throw new BusinessException("选择的API=[" + request.getApiName() + "]没有返回字段信息,请重新选择!");
            }
            //<editor-fold desc="生成主表的dto信息">
            generateMainChildFieldInfo(request, modelList, relationships, modelFields); //</editor-fold>
            //<editor-fold desc="生成引用关系">
            generateRelationShips(request, response, modelList, relationships); //</editor-fold>
        }
        return response;
    }

    /**
     * 生成主表和从表的relationship
     *
     * @param request
     * @param modelList
     * @param relationships
     * @param modelFields
     */
    private void generateMainChildFieldInfo(ApiModelPreviewRequest request, List<PreviewModelInfo> modelList, List<PreviewModelInfo> relationships, List<ModelField> modelFields) {
        //<editor-fold desc="生成模型主表">
        PreviewModelInfo mainPreviewModel = new PreviewModelInfo();
        // The main model is added to modelList before its children are built. Child models hang
        // off its children list, not modelList, so modelList ends up holding only the main model
        // plus the referenced models added later.
        modelList.add(mainPreviewModel);
        mainPreviewModel.setMainFlag(true);
        mainPreviewModel.setModelId(request.getApiModelCode());
        mainPreviewModel.setServiceCode(request.getServiceCode());
        mainPreviewModel.setModelName(request.getApiModelName());
        mainPreviewModel.setLang(request.getLang());
        // Top-level fields are copied flat, including the fields that have children; those nested
        // levels also become separate child models below.
        List<PreviewFieldInfo> mainModelFiled = getPreviewModelFiled(modelFields);
        mainPreviewModel.setFields(mainModelFiled);

        //</editor-fold>
        //<editor-fold desc="组装从表">
        List<PreviewModelInfo> childrenModel = new ArrayList<>();
        mainPreviewModel.setChildren(childrenModel);
        //来源:modelChild(外层包装),modelList(从mainModelFileid,初始化 modelFiled,之后根据childrenModel数据层级递归填入)
        for (ModelField modelField : modelFields) {
            // Each top-level field with children becomes one child model named after the field.
            // For example, a field "items" with children yields child model "items" and a "child"
            // relationship from the main model where the source field, target model and target
            // field are all "items".
            List<ModelField> childrenModels = modelField.getChildren();
            if (CollectionUtils.isEmpty(childrenModels)) {
                //无明细子表,跳过
                continue;
            }
            PreviewModelInfo mainchildPreviewModelInfo = new PreviewModelInfo();
            mainchildPreviewModelInfo.setMainFlag(false);
            mainchildPreviewModelInfo.setModelId(modelField.getFieldId());
            mainchildPreviewModelInfo.setModelName(modelField.getFieldName());
            Map<String, Map<String, String>> lang = modelField.getLang();
            // The child model's lang is taken from the field's "fieldName" translations and
            // re-keyed as "modelName"; it stays null when the field has none.
            Map<String, MultiLanguageDTO> modelNameLang = getStringMultiLanguageDTOMap(lang);
            mainchildPreviewModelInfo.setLang(modelNameLang);
            mainchildPreviewModelInfo.setServiceCode(mainPreviewModel.getServiceCode());
            mainchildPreviewModelInfo.setFields(getPreviewModelFiled(childrenModels));
            mainchildPreviewModelInfo.setChildren(new ArrayList<>());
            // Deeper levels are attached to this child's own children list, and their
            // relationships go into the same shared relationships list.
            delChildrenModel(mainchildPreviewModelInfo, childrenModels, relationships);
            childrenModel.add(mainchildPreviewModelInfo);
            PreviewModelInfo relateShipsModelInfo = new PreviewModelInfo();
            relateShipsModelInfo.setSourceModelId(mainPreviewModel.getModelId());
            relateShipsModelInfo.setRelationType("child");
            relateShipsModelInfo.setSourceFieldId(modelField.getFieldId());
            relateShipsModelInfo.setTargetModelId(modelField.getFieldId());
            relateShipsModelInfo.setTargetFieldId(modelField.getFieldId());
            relationships.add(relateShipsModelInfo);
        }
        //</editor-fold>
    }

    /**
     * Reads only the "fieldName" entry of a field's language map and re-keys its en_US, zh_CN and
     * zh_TW values as "modelName". It returns null, not an empty map, when the map or that entry
     * is missing.
     */
    private Map<String, MultiLanguageDTO> getStringMultiLanguageDTOMap(Map<String, Map<String, String>> lang) {
        if (MapUtils.isEmpty(lang)) {
            return null;
        }
        Map<String, String> fileNameLang = lang.get("fieldName");
        if (MapUtils.isEmpty(fileNameLang)) {
            return null;
        }
        Map<String, MultiLanguageDTO> modelNameLang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setEn_US(fileNameLang.get("en_US"));
        multiLanguageDTO.setZh_CN(fileNameLang.get("zh_CN"));
        multiLanguageDTO.setZh_TW(fileNameLang.get("zh_TW"));
        modelNameLang.put("modelName", multiLanguageDTO);
        return modelNameLang;
    }

    /**
     * @param parentPreview   父视图
     * @param childrenModels  递归参数:子视图字段
     * @param relationships   关系字段
     */
    private void delChildrenModel(PreviewModelInfo parentPreview, List<ModelField> childrenModels, List<PreviewModelInfo> relationships) {
        // Walks the tree depth-first. Every descendant field that itself has children becomes a
        // child model of parentPreview. Leaf fields are skipped because they already sit in the
        // parent's fields list. With the source set to the parent's id, a tree a→b→c yields
        // records main→a (built by the caller), a→b and b→c.
        if (CollectionUtils.isNotEmpty(childrenModels)) {
            for (ModelField childField : childrenModels) {
                if (CollectionUtils.isNotEmpty(childField.getChildren())) {
                    PreviewModelInfo mainPreviewModel = new PreviewModelInfo();
                    mainPreviewModel.setModelId(childField.getFieldId());
                    mainPreviewModel.setModelName(childField.getFieldName());
                    Map<String, MultiLanguageDTO> modelNameLang = getStringMultiLanguageDTOMap(childField.getLang());
                    mainPreviewModel.setLang(modelNameLang);
                    // The service code is inherited from the parent preview, which ultimately
                    // comes from the request.
                    mainPreviewModel.setServiceCode(parentPreview.getServiceCode());
                    mainPreviewModel.setFields(getPreviewModelFiled(childField.getChildren()));
                    mainPreviewModel.setChildren(new ArrayList<>());
                    parentPreview.getChildren().add(mainPreviewModel);
                    //生成子表的关联关系
                    PreviewModelInfo relateShipsModelInfo = new PreviewModelInfo();
                    relateShipsModelInfo.setSourceModelId(parentPreview.getModelId());
                    relateShipsModelInfo.setRelationType("child");
                    relateShipsModelInfo.setSourceFieldId(childField.getFieldId());
                    relateShipsModelInfo.setTargetModelId(childField.getFieldId());
                    relateShipsModelInfo.setTargetFieldId(childField.getFieldId());
                    relationships.add(relateShipsModelInfo);
                    //Childrens赋值
                    delChildrenModel(mainPreviewModel, childField.getChildren(), relationships);
                }
            }
        }
    }

    /**
     * 生成引用关系
     */
    private void generateRelationShips(ApiModelPreviewRequest request, ApiModelPreviewResponse response, List<PreviewModelInfo> modelList, List<PreviewModelInfo> relationships) {
        // Maps each relate value (an action id or a model code) to the model id created for it, so
        // a table referenced by several columns is previewed only once. The helpers write an entry
        // only after they succeed.
        Map<String, String> uniqueReferences = new HashMap<>();
        List<RelateColumnInfo> relateColumnList = request.getRelateColumnList();
        if (CollectionUtils.isNotEmpty(relateColumnList)) {
            for (RelateColumnInfo relate : relateColumnList) {
                // A relate already in the map is skipped. A relate whose API lookup found nothing
                // leaves no entry, so it is looked up again for the next column that names it.
                if(!uniqueReferences.containsKey(relate.getRelate())){
                    //不重复的生成relationship信息
                    switch (relate.getRelatedType()) {
                        case "api":
                            addRelatedApiModel(request, modelList, uniqueReferences, relate);
                            break;
                        case "model":
                            addRelatedOrdinaryModel(request, modelList, uniqueReferences, relate);
                            break;
                        default:
                            log.warn("generateRelationShips Unsupported related type: {}", relate.getRelatedType());
                            break;
                    }
                }
            }
            // Relationships are built for every column, duplicates included, and only after all
            // referenced models have been resolved.
            buildRelationshipsFromRequest(request, relationships, uniqueReferences, relateColumnList);
        }
    }

    /**
     * 生成关联关系
     * @param request
     * @param relationships
     * @param uniqueReferences
     * @param relateColumnList
     */
    private void buildRelationshipsFromRequest(ApiModelPreviewRequest request, List<PreviewModelInfo> relationships, Map<String, String> uniqueReferences, List<RelateColumnInfo> relateColumnList) {
        // Each relate column becomes one "relate" record from the API model's field to the
        // referenced model's field. For example, column {fieldId "cust_no", relate "customer",
        // relatedFieldId "no"} with "customer" mapped to "customer" gives apiModelCode.cust_no →
        // customer.no. The target model id is null when that reference produced no model.
        relateColumnList.forEach(relateColumnInfo -> {
                PreviewModelInfo previewModelInfo = new PreviewModelInfo();
                previewModelInfo.setSourceModelId(request.getApiModelCode());
                previewModelInfo.setSourceFieldId(relateColumnInfo.getFieldId());
                previewModelInfo.setRelationType("relate");
                previewModelInfo.setTargetModelId(uniqueReferences.get(relateColumnInfo.getRelate()));
                previewModelInfo.setTargetFieldId(relateColumnInfo.getRelatedFieldId());
                relationships.add(previewModelInfo);
        });
    }

    /**
     * 生成普通模型引用关系
     * @param request
     * @param modelList
     * @param deduplication
     * @param relate
     */
    private void addRelatedOrdinaryModel(ApiModelPreviewRequest request, List<PreviewModelInfo> modelList, Map<String, String> deduplication, RelateColumnInfo relate) {
        // The whole lookup sits inside one try block. Any failure, including the missing-model
        // BusinessException thrown just below, reaches the caller as a single "cannot query the
        // fields" BusinessException naming the table.
        try {
            /** 查询对应被关联的模型*/
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodePartMode(relate.getRelate(), request.getServiceCode(), false, false);
            if (Objects.isNull(pageDesignModel)) {
                throw new BusinessException("关联模型不存在,modelCode=[" + relate.getRelate() + "]!");
            }
            /* 查询模型的全量字段*/
            ModelTableQueryRequest modelTableQueryRequest = new ModelTableQueryRequest();
            modelTableQueryRequest.setTableName(relate.getRelate());
            modelTableQueryRequest.setAppCode(request.getApplication());
            modelTableQueryRequest.setServiceCode(request.getServiceCode());
            // Fields come from the data-entry schema query, keyed by table name, application and
            // service code and using the request's token and locale, rather than from the stored
            // design.
            List<ModelField> modelFields = dataEntryService.querySchemaByTableName(modelTableQueryRequest, request.getToken(), request.getLocale());
            //组装被引用的表
            PreviewModelInfo relatePreviewModelInfo = new PreviewModelInfo();
            relatePreviewModelInfo.setMainFlag(false);
            relatePreviewModelInfo.setModelId(pageDesignModel.getCode());
            relatePreviewModelInfo.setModelName(pageDesignModel.getName());
            // The model's lang uses the design's "name" translations re-keyed as "modelName", or
            // null when the design has none.
            Map<String, MultiLanguageDTO> stringMultiLanguageDTOMap = handleModelMutiLang(pageDesignModel.getLang());
            relatePreviewModelInfo.setLang(stringMultiLanguageDTOMap);
            relatePreviewModelInfo.setServiceCode(request.getServiceCode());
            relatePreviewModelInfo.setFields(getPreviewModelFiled(modelFields));
            modelList.add(relatePreviewModelInfo);
            // This entry is written last, so a failure anywhere above leaves the reference
            // unrecorded.
            deduplication.put(relate.getRelate(), pageDesignModel.getCode());
        } catch (Exception e) {
            // The cause is logged here because the rethrown BusinessException carries only the
            // table name.
            log.error("api模型生成引用关系 generateRelationShips addRelatedOrdinaryModel err={}", e);
            throw new BusinessException("无法查询到该关联表的字段，tableName=[" + relate.getRelate() + "]！");
        }
    }

    /**
     * 生成Api模型引用关系
     * @param request
     * @param modelList
     * @param deduplication
     * @param relate
     */
    private void addRelatedApiModel(ApiModelPreviewRequest request, List<PreviewModelInfo> modelList, Map<String, String> deduplication, RelateColumnInfo relate) {
        // Matches on actionId and uses only the first result. When nothing matches, the method
        // adds neither a model nor a map entry, and it does not throw.
        Query queryRlate = new Query(Criteria.where("actionId").is(relate.getRelate()));
        List<ActionMetaData> actionMetaDataRelate = actionMetadataMongoDao.find(queryRlate);
        if (CollUtil.isNotEmpty(actionMetaDataRelate)) {
            ApiDataFieldMetadataDTO response_object = actionMetaDataRelate.get(0).getResponse_object();
            List<ModelField> modelFields = generateFieldsByApi(response_object,null,null,null);
            if (!CollectionUtils.isNotEmpty(modelFields)) {
                throw new BusinessException("关联选择的API=[" + relate.getRelate() + "]没有返回字段信息,请重新选择!");
            }
            // The name defaults to zh_CN. Only a zh_TW locale, compared case-insensitively,
            // switches it to zh_TW, and only when that value is present.
            String modelInName = response_object.getDescription().getZh_CN();
            if ("zh_TW".equalsIgnoreCase(request.getLocale())) {
                if (Objects.nonNull(response_object.getDescription().getZh_TW())) {
                    modelInName = response_object.getDescription().getZh_TW();
                } else {
                    modelInName = response_object.getDescription().getZh_CN();
                }
            }
            PreviewModelInfo childPreviewModelInfo = new PreviewModelInfo();
            childPreviewModelInfo.setMainFlag(false);
            // The referenced API model is identified by the response object's fullPath. The same
            // path is recorded in the dedup map and becomes the target model id of its
            // relationships.
            childPreviewModelInfo.setModelId(response_object.getFullPath());
            childPreviewModelInfo.setModelName(modelInName);

            childPreviewModelInfo.setServiceCode(request.getServiceCode());
            childPreviewModelInfo.setFields(getPreviewModelFiled(modelFields));
            // A translation failure does not abort the preview. The fallback copies the chosen
            // name into all three languages.
            try {
                Map<String, String> content = new HashMap<>();
                content.put("modelName", modelInName);
                Map<String, MultiLanguageDTO> translateMultiLanguageDTO = translateService.getTranslateMultiLanguageDTO(content);
                childPreviewModelInfo.setLang(translateMultiLanguageDTO);
            } catch (Exception e) {
                log.error("getModelRelatePreviewInfo generateRelationShips translate fail={}", e);
                childPreviewModelInfo.setLang(geDefaultStringMultiLangMap(childPreviewModelInfo));
            }
            modelList.add(childPreviewModelInfo);
            deduplication.put(relate.getRelate(), response_object.getFullPath());
        }

    }

    /**
     * model查询的翻译调用失败,返回model名字的默认值多语言
     */
    @NotNull
    private Map<String, MultiLanguageDTO> geDefaultStringMultiLangMap(PreviewModelInfo childPreviewModelInfo) {
        // Returns a new map with a single "modelName" entry whose en_US, zh_TW and zh_CN values
        // all equal the preview's model name, so the lang is never null on the failure path.
        Map<String, MultiLanguageDTO> langMap = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setEn_US(childPreviewModelInfo.getModelName());
        multiLanguageDTO.setZh_TW(childPreviewModelInfo.getModelName());
        multiLanguageDTO.setZh_CN(childPreviewModelInfo.getModelName());
        langMap.put("modelName", multiLanguageDTO);
        return langMap;
    }

    /**
     * 取出模型多语言中name的多语言信息
     *
     * @param lang
     * @return
     */
    private Map<String, MultiLanguageDTO> handleModelMutiLang(JSONObject lang) {
        // Expects the design's lang JSON to hold a "name" object with zh_CN, zh_TW and en_US
        // strings. It returns null when lang or that object is absent; otherwise it re-keys the
        // object as "modelName" to match the preview format.
        if (Objects.isNull(lang) || lang.getJSONObject("name") == null) {
            return null;
        }
        JSONObject nameLang = lang.getJSONObject("name");
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN(nameLang.getString("zh_CN"));
        multiLanguageDTO.setZh_TW(nameLang.getString("zh_TW"));
        multiLanguageDTO.setEn_US(nameLang.getString("en_US"));
        Map<String, MultiLanguageDTO> langTableName = new HashMap<>();
        langTableName.put("modelName", multiLanguageDTO);
        return langTableName;
    }

    /**
     * 将模型字段转成PreviewFieldInfo列表
     *
     * @param modelFields
     * @return
     */
    private List<PreviewFieldInfo> getPreviewModelFiled(List<ModelField> modelFields) {
        // Copies the id, name, type and lang of each field, one level deep only. Children are
        // dropped because nested levels are previewed as separate models. Null or empty input
        // gives a new empty list.
        if (CollectionUtils.isEmpty(modelFields)) {
            return new ArrayList<>();
        }
        List<PreviewFieldInfo> fields = new ArrayList<>();
        modelFields.forEach(e -> {
            PreviewFieldInfo previewModelInfo = new PreviewFieldInfo();
            previewModelInfo.setFieldId(e.getFieldId());
            previewModelInfo.setFieldName(e.getFieldName());
            previewModelInfo.setFieldType(e.getFieldType());
            previewModelInfo.setLang(e.getLang());
            fields.add(previewModelInfo);
        });
        return fields;
    }

    @Override
    public void assemblyPath4ApiBindAciton(ApiModelInfo apiModelInfo, BusinessAddRequest businessAddRequest,
                                           List<ApiModelInfo.ChangeModelInfo> changeModelInfos, ActionMetaData actionMetaData) {
        //<editor-fold desc="初始化路径">
        List<ApiModelInfo.ModelPathInfo> modelFullPathList = apiModelInfo.getModelFullPathList();
        // dataName starts as the API model code, so when no rename applies, the replacement below
        // leaves every path unchanged.
        String dataName = apiModelInfo.getApiModelCode();
        //<editor-fold desc="变更的mainModelCode">
        for (ApiModelInfo.ChangeModelInfo changeModelInfo : changeModelInfos) {
            //只有mainModel进行修改
            if (changeModelInfo.getTargetModelCode().equals(apiModelInfo.getApiModelCode())) {
                if (Objects.nonNull(actionMetaData) && Objects.nonNull(actionMetaData.getResponse_object())) {
                    ApiDataFieldMetadataDTO response_object = actionMetaData.getResponse_object();
                    if ("object".equals(response_object.getData_type())) {
                        //主表mainModel改成api的dataName的字段名
                        ApiModelInfo.ModelPathInfo modelMainPathInfo = new ApiModelInfo.ModelPathInfo();
                        modelMainPathInfo.setModelCode(changeModelInfo.getTargetModelCode());
                        dataName = response_object.getData_name();
                        modelMainPathInfo.setFullPath(dataName);
                        modelFullPathList.add(modelMainPathInfo);
                    }
                }
            }
        }

        //</editor-fold>
        //<editor-fold desc="替换路径中变更后的模型代号">
        if (CollectionUtils.isNotEmpty(modelFullPathList)) {
            // Each path first takes the target code of the first change entry whose source equals
            // its model code. Every occurrence of the API model code in its fullPath is then
            // replaced by dataName. For example, with apiModelCode "orderApi" and data_name
            // "order", the path "orderApi.lines" becomes "order.lines". The entry appended above
            // also passes through this loop.
            Iterator<ApiModelInfo.ModelPathInfo> iterator = modelFullPathList.iterator();
            while (iterator.hasNext()) {
                ApiModelInfo.ModelPathInfo modelPathInfo = iterator.next();
                Optional<String> first = changeModelInfos.stream().filter(e -> e.getSourceModelCode().equals(modelPathInfo.getModelCode())).map(ApiModelInfo.ChangeModelInfo::getTargetModelCode).findFirst();
                if (first.isPresent()) {
                    modelPathInfo.setModelCode(first.get());
                }
                modelPathInfo.setFullPath(StringUtils.replace(modelPathInfo.getFullPath(), apiModelInfo.getApiModelCode(), dataName));
            }
        }
        //</editor-fold>
        //<editor-fold desc="对新增节点进行设置">
        businessAddRequest.setModelFullPathList(modelFullPathList);
        //</editor-fold>
    }

    @Override
    public List<ApiModelInfo.ChangeModelInfo> checkModelCodeExist(ApiModelInfo apiModelInfo, BusinessAddRequest businessAddRequest) {
        // The business code always comes first as a pair whose source equals its target, followed
        // by any user renames from apiModelInfo. The list is therefore never empty, and the main
        // code is always checked.
        List<ApiModelInfo.ChangeModelInfo> changeModelCodeList = new ArrayList<>();
        ApiModelInfo.ChangeModelInfo mainCode = new ApiModelInfo.ChangeModelInfo();
        mainCode.setSourceModelCode(businessAddRequest.getCode());
        mainCode.setTargetModelCode(businessAddRequest.getCode());
        changeModelCodeList.add(mainCode);
        if (CollectionUtils.isNotEmpty(apiModelInfo.getChangeModelCodeList())) {
            changeModelCodeList.addAll(apiModelInfo.getChangeModelCodeList());
        }
        if (CollectionUtils.isNotEmpty(changeModelCodeList)) {
            for (ApiModelInfo.ChangeModelInfo changeModelInfo : changeModelCodeList) {
                // The first target code that already exists in the service aborts with a
                // BusinessException. The message asks for a new API model code when the clash is
                // the main code, and for a new table name otherwise.
                boolean exists = pageDesignModelDao.exists(changeModelInfo.getTargetModelCode(), businessAddRequest.getServiceCode());
                if (exists) {
                    if (businessAddRequest.getCode().equals(changeModelInfo.getTargetModelCode())) {
                        throw new BusinessException("该表已存在, table =[" + changeModelInfo.getTargetModelCode() + "],请返回上一步,修改API模型代号！");
                    } else {
                        throw new BusinessException("该表已存在, table =[" + changeModelInfo.getTargetModelCode() + "],请修改表名！");
                    }
                }
            }
        }
        return changeModelCodeList;
    }

    @Override
    public List<ModelFieIdInfo> getFields(String apiName, String relatedType, String modelCode, String serviceCode) {
        // relatedType "api" lists the named action's top-level leaf fields, and "model" finds the
        // model by name within the service and lists its own fields. Any other value, including a
        // blank one, yields an empty list.
        if (StringUtils.isNotBlank(relatedType) && relatedType.equals("api")) {
            return getFieldByApi(apiName);
        }
        if (StringUtils.isNotBlank(relatedType) && relatedType.equals("model")) {
            return getFieldByModel(queryByTableName(modelCode, serviceCode));
        }
        return new ArrayList<>();
    }


    @Override
    public SyncApiDifferenceResponse modelSyncApiQuery(String modelCode, String serviceCode, String apiName) {
        // The model side is passed as the old data and the API side as the new data. Both are
        // flattened into lists keyed by fullPath, so the comparison works across nesting levels.
        List<SyncApiDifference> modelDifferences = getValueByModel(modelCode, serviceCode);
        List<SyncApiDifference> apiDifferences = getValueByApi(apiName);
        return contrastApiDifference(modelDifferences, apiDifferences);
    }

    private Model queryByTableName(String modelCode, String serviceCode) {
        if (StringUtils.isBlank(modelCode) || StringUtils.isBlank(serviceCode)) {
            throw new BusinessException("入参模型相关属性不正确");
        }
        // Loads every design model of the service and returns the first Model whose name equals
        // modelCode, checking each root and then that root's whole subtree before moving to the
        // next root. Returns null when nothing matches.
        List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryAllNoNeedGroup(serviceCode,serviceCode);
        if (CollectionUtils.isNotEmpty(pageDesignModels)) {
            for (PageDesignModel pageDesignModel : pageDesignModels) {
                if (Objects.nonNull(pageDesignModel) && Objects.nonNull(pageDesignModel.getModel())) {
                    if (modelCode.equals(pageDesignModel.getModel().getName())) {
                        return pageDesignModel.getModel();
                    } else {
                        if (CollectionUtils.isNotEmpty(pageDesignModel.getModel().getChildren())) {
                            Model childrenModel = getChildrenModel(pageDesignModel.getModel().getChildren(), modelCode);
                            if (childrenModel != null) {
                                return childrenModel;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search: a model is checked before its children, and the first match
     * at any depth wins.
     */
    private Model getChildrenModel(List<Model> models, String tableName) {
        for (Model model : models) {
            if (tableName.equals(model.getName())) {
                return model;
            } else {
                if (CollectionUtils.isNotEmpty(model.getChildren())) {
                    Model resultModel = getChildrenModel(model.getChildren(), tableName);
                    if (Objects.nonNull(resultModel)) {
                        return resultModel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Converts only the model's own fields into leaf entries keyed by fieldId; child models are
     * not included. A null model gives an empty list.
     */
    private List<ModelFieIdInfo> getFieldByModel(Model model) {
        List<ModelFieIdInfo> modelFieldInfoList = new ArrayList<>();
        if (Objects.nonNull(model)) {

            List<ModelField> modelFields = model.getFields();
            if (CollUtil.isNotEmpty(modelFields)) {
                for (ModelField modelField : modelFields) {
                    ModelFieIdInfo modelFileInfo = new ModelFieIdInfo();
                    modelFileInfo.setFieldName(modelField.getFieldName());
                    modelFileInfo.setKey(modelField.getFieldId());
                    modelFileInfo.setLang(modelField.getLang());
                    modelFileInfo.setIsLeaf(true);
                    modelFileInfo.setFieldType(modelField.getFieldType());
                    modelFieldInfoList.add(modelFileInfo);
                }
            }
        }
        return modelFieldInfoList;
    }

    /**
     * Same conversion as getFieldByModel, but it starts from the PageDesignModel wrapper and
     * returns an empty list when the wrapper or its model is null.
     */
    private List<ModelFieIdInfo> getFieldByCode(PageDesignModel pageDesignModel) {
        List<ModelFieIdInfo> modelFieldInfoList = new ArrayList<>();
        if (!Objects.isNull(pageDesignModel) && !Objects.isNull(pageDesignModel.getModel())) {

            List<ModelField> modelFields = pageDesignModel.getModel().getFields();
            if (CollUtil.isNotEmpty(modelFields)) {
                for (ModelField modelField : modelFields) {
                    ModelFieIdInfo modelFileInfo = new ModelFieIdInfo();
                    modelFileInfo.setFieldName(modelField.getFieldName());
                    modelFileInfo.setKey(modelField.getFieldId());
                    modelFileInfo.setLang(modelField.getLang());
                    modelFileInfo.setIsLeaf(true);
                    modelFileInfo.setFieldType(modelField.getFieldType());
                    modelFieldInfoList.add(modelFileInfo);
                }
            }
        }
        return modelFieldInfoList;
    }

    private List<ModelFieIdInfo> getFieldByApi(String apiName) {
        // A blank name throws before any lookup. A lookup that finds nothing yields an empty list
        // in the overload below.
        if (StringUtils.isBlank(apiName)) {
            throw new BusinessException("入参api名称不正确");
        }
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(apiName);
        return getFieldByApi(actionMetaData);
    }

    private List<ModelFieIdInfo> getFieldByApi(ActionMetaData actionMetaData) {
        List<ModelFieIdInfo> modelFieldInfoList = new ArrayList<>();
        // Only top-level response fields without sub-fields are listed; fields with children are
        // skipped entirely. The key is the API data_name, the name is the zh_CN description, and
        // the type goes through ApiMappingMysqlTypeEnum.
        if (ObjectUtils.isNotEmpty(actionMetaData)) {
            ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
            //获取api最外层字段
            if (null != responseObject && CollUtil.isNotEmpty(responseObject.getField())) {
                for (ApiDataFieldMetadataDTO field : responseObject.getField()) {
                    if (CollUtil.isEmpty(field.getField())) {
                        ModelFieIdInfo modelFieIdInfo = new ModelFieIdInfo();
                        modelFieIdInfo.setKey(field.getData_name());
                        modelFieIdInfo.setFieldName(field.getDescription().getZh_CN());
                        modelFieIdInfo.setIsLeaf(true);
                        //API字段类型转mysql字段类型
                        modelFieIdInfo.setFieldType(ApiMappingMysqlTypeEnum.getMappingByCode(field.getData_type()));
                        Map<String, Map<String, String>> lang = new HashMap<>();
                        // The description DTO is serialized to JSON and parsed back as a Map. Its
                        // language properties then become the "fieldName" entry of lang, the same
                        // shape that model fields use.
                        Map description = JSONObject.parseObject(JSONObject.toJSONString(field.getDescription()), Map.class);
                        lang.put("fieldName", description);
                        modelFieIdInfo.setLang(lang);
                        modelFieldInfoList.add(modelFieIdInfo);
                    }
                }
            }
        }
        return modelFieldInfoList;
    }

    private List<SyncApiDifference> getValueByModel(String modelCode, String serviceCode) {
        // Fields whose isSystem is true are left out of the comparison; a null flag counts as
        // false. Paths are built as modelCode plus the field id, for example "order.amount".
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(modelCode, serviceCode);
        List<SyncApiDifference> syncApiDifferences = new ArrayList<>();
        if (null != pageDesignModel && null != pageDesignModel.getModel()) {
            Model model = pageDesignModel.getModel();
            for (ModelField modelField : model.getFields()) {
                if (null != modelField.getIsSystem() && modelField.getIsSystem()) {
                    continue;
                }
                SyncApiDifference syncApiDifference = new SyncApiDifference();
                syncApiDifference.setFieldId(modelField.getFieldId());
                syncApiDifference.setFieldType(modelField.getFieldType());
                syncApiDifference.setNotNull(modelField.getNotNull());
                syncApiDifference.setFieldName(modelField.getFieldName());
                syncApiDifference.setUnique(modelField.getUnique());
                syncApiDifference.setFullPath(modelCode + "." + modelField.getFieldId());
                syncApiDifference.setLang(modelField.getLang());
                syncApiDifferences.add(syncApiDifference);
            }
            if (CollUtil.isNotEmpty(model.getChildren())) {
                // Child models extend the prefix with their own names. For example, child "lines"
                // with field "qty" becomes "order.lines.qty".
                dealChildren(modelCode, model.getChildren(), syncApiDifferences);
            }
        }
        return syncApiDifferences;
    }

    private void dealChildren(String prefix, List<Model> childrenModels, List<SyncApiDifference> syncApiDifferences) {
        for (Model model : childrenModels) {
            // The prefix grows by one model name per level, so each path matches the nesting of
            // the model tree.
            String childPrefix = prefix + "." + model.getName();
            for (ModelField modelField : model.getFields()) {
                if (null != modelField.getIsSystem() && modelField.getIsSystem()) {
                    continue;
                }
                SyncApiDifference syncApiDifference = new SyncApiDifference();
                syncApiDifference.setFieldId(modelField.getFieldId());
                syncApiDifference.setFieldType(modelField.getFieldType());
                syncApiDifference.setNotNull(modelField.getNotNull());
                syncApiDifference.setFieldName(modelField.getFieldName());
                syncApiDifference.setUnique(modelField.getUnique());
                syncApiDifference.setFullPath(childPrefix + "." + modelField.getFieldId());
                syncApiDifference.setLang(modelField.getLang());
                syncApiDifferences.add(syncApiDifference);
            }
            if (CollUtil.isNotEmpty(model.getChildren())) {
                dealChildren(childPrefix, model.getChildren(), syncApiDifferences);
            }
        }
    }

    private List<SyncApiDifference> getValueByApi(String apiName) {
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(apiName);
        List<SyncApiDifference> syncApiDifferences = new ArrayList<>();
        // Fields at every level are listed, parents with children included. fullPath is taken from
        // the metadata rather than built here, so matches with the model side depend on both using
        // the same dotted form.
        if (ObjectUtils.isNotEmpty(actionMetaData) && null != actionMetaData.getResponse_object() && CollUtil.isNotEmpty(actionMetaData.getResponse_object().getField())) {
            for (ApiDataFieldMetadataDTO field : actionMetaData.getResponse_object().getField()) {
                SyncApiDifference syncApiDifference = new SyncApiDifference();
                syncApiDifference.setFieldId(field.getData_name());
                syncApiDifference.setFieldType(ApiMappingMysqlTypeEnum.getMappingByCode(field.getData_type()));
                syncApiDifference.setNotNull(Boolean.valueOf(field.getRequired()));
                syncApiDifference.setFieldName(field.getDescription().getZh_CN());
                // unique is fixed to false for API entries. A model field with unique true and the
                // same path therefore always lands in the modified list.
                syncApiDifference.setUnique(false);
                syncApiDifference.setFullPath(field.getFullPath());
                Map<String, Map<String, String>> lang = new HashMap<>();
                Map description = JSONObject.parseObject(JSONObject.toJSONString(field.getDescription()), Map.class);
                lang.put("fieldName", description);
                syncApiDifference.setLang(lang);
                syncApiDifferences.add(syncApiDifference);
                if (CollUtil.isNotEmpty(field.getField())) {
                    dealChildrenFields(field.getField(), syncApiDifferences);
                }
            }
        }
        return syncApiDifferences;
    }

    /**
     * Flattens nested API fields into the same list, depth-first, with each parent written before
     * its children.
     */
    private void dealChildrenFields(List<ApiDataFieldMetadataDTO> field, List<SyncApiDifference> syncApiDifferences) {
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : field) {
            SyncApiDifference syncApiDifference = new SyncApiDifference();
            syncApiDifference.setFieldId(apiDataFieldMetadataDTO.getData_name());
            syncApiDifference.setFieldType(ApiMappingMysqlTypeEnum.getMappingByCode(apiDataFieldMetadataDTO.getData_type()));
            syncApiDifference.setNotNull(Boolean.valueOf(apiDataFieldMetadataDTO.getRequired()));
            syncApiDifference.setFieldName(apiDataFieldMetadataDTO.getDescription().getZh_CN());
            syncApiDifference.setUnique(false);
            Map<String, Map<String, String>> lang = new HashMap<>();
            syncApiDifference.setFullPath(apiDataFieldMetadataDTO.getFullPath());
            Map description = JSONObject.parseObject(JSONObject.toJSONString(apiDataFieldMetadataDTO.getDescription()), Map.class);
            lang.put("fieldName", description);
            syncApiDifference.setLang(lang);
            syncApiDifferences.add(syncApiDifference);
            if (CollUtil.isNotEmpty(apiDataFieldMetadataDTO.getField())) {
                dealChildrenFields(apiDataFieldMetadataDTO.getField(), syncApiDifferences);
            }
        }
    }

    /**
     * 对比api与model的 差异
     *
     * @param oldData model的字段信息
     * @param newData api的字段信息
     * @return
     */
    private SyncApiDifferenceResponse contrastApiDifference(List<SyncApiDifference> oldData, List<SyncApiDifference> newData) {
        // Entries are matched by fullPath only. An API entry with a model entry of the same path
        // is unchanged when lang, fieldType, notNull and unique are all equal, and modified
        // otherwise; with no such model entry it is added. A model entry whose path is missing
        // from the API list is deleted. For example, model [order.a, order.b] and API [order.a
        // with a new type, order.c] give modify [order.a], add [order.c], delete [order.b].
        SyncApiDifferenceResponse syncApiDifferenceResponse = new SyncApiDifferenceResponse();
        List<SyncApiDifference> addFields = new ArrayList<>();
        List<SyncApiDifference> modifyFields = new ArrayList<>();
        List<SyncApiDifference> deleteFields = new ArrayList<>();
        for (SyncApiDifference newDiff : newData) {
            boolean add = false;
            boolean modify = false;
            for (SyncApiDifference oldDiff : oldData) {
                if (newDiff.getFullPath().equals(oldDiff.getFullPath())) {
                    if (newDiff.getLang().equals(oldDiff.getLang()) &&
                            newDiff.getFieldType().equals(oldDiff.getFieldType()) &&
                            newDiff.getNotNull().equals(oldDiff.getNotNull()) &&
                            newDiff.getUnique().equals(oldDiff.getUnique())
                    ) {
                        // Here add marks an unchanged match. Its only effect is to keep the entry
                        // out of both the modify and add lists.
                        add = true;
                    } else {
                        modify = true;
                    }
                    break;
                }
            }
            if (modify) {
                modifyFields.add(newDiff);
            }
            if (!add && !modify) {
                addFields.add(newDiff);
            }
        }
        for (SyncApiDifference oldDiff : oldData) {
            boolean delete = false;
            for (SyncApiDifference newDiff : newData) {
                if (oldDiff.getFullPath().equals(newDiff.getFullPath())) {
                    // In this pass the flag means a match was found, so the model entry is kept
                    // out of the delete list.
                    delete = true;
                    break;
                }
            }
            if (!delete) {
                deleteFields.add(oldDiff);
            }
        }
        syncApiDifferenceResponse.setAddFields(addFields);
        syncApiDifferenceResponse.setModifyFields(modifyFields);
        syncApiDifferenceResponse.setDeleteFields(deleteFields);
        return syncApiDifferenceResponse;
    }


    /**
     * 根据api生成对应的field
     *
     * @param apiDataFieldMetadataDTO
     * @param relateColumnList
     * @param serviceCode
     * @param changeModelCodeList
     * @return
     */
    @Override
    public List<ModelField> generateFieldsByApi(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO,
                                                List<RelateColumnInfo> relateColumnList, String serviceCode, List<ApiModelInfo.ChangeModelInfo> changeModelCodeList) {
        // Builds one ModelField per top-level response field and recurses into sub-fields. Returns
        // an empty list for null metadata or a response without fields, which callers treat as an
        // API with no fields.
        List<ModelField> modelFields = new ArrayList<>();
        if (null != apiDataFieldMetadataDTO && CollUtil.isNotEmpty(apiDataFieldMetadataDTO.getField())) {
            for (ApiDataFieldMetadataDTO field : apiDataFieldMetadataDTO.getField()) {
                ModelField modelField = new ModelField();
                modelField.setFieldId(field.getData_name());
                //设置字段type类型
                modelField.setFieldType(ApiMappingMysqlTypeEnum.getMappingByCode(field.getData_type()));
                // The type starts as SIMPLE for a leaf and COLLECTION for a field with sub-fields.
                // A matching relate column may turn it into QUOTE_QUERY, and the data/row_data
                // shape below sets it back to SIMPLE.
                modelField.setType(CollUtil.isEmpty(field.getField()) ? FieldTypeEnum.SIMPLE.getCode() : FieldTypeEnum.COLLECTION.getCode());
                modelField.setIsSystem(false);
                // A field is a system field when its name is "id" or the response's data_name plus
                // "_id". With data_name "order", both "id" and "order_id" qualify.
                if ("id".equals(field.getData_name()) || (apiDataFieldMetadataDTO.getData_name() + "_id").equals(field.getData_name())) {
                    modelField.setIsSystem(true);
                }
                modelField.setNotNull(Boolean.valueOf(field.getRequired()));
                // A null business key becomes false. createModelByApiFields relies on this when it
                // unboxes getIsBusinessKey in its filter.
                modelField.setIsBusinessKey(field.getIs_businesskey() == null ? false : field.getIs_businesskey());
                modelField.setFieldName(Objects.nonNull(field.getDescription()) && Objects.nonNull(field.getDescription().getZh_CN()) ? field.getDescription().getZh_CN() : "");
                modelField.setSize(ApiMappingMysqlTypeEnum.getSizeByCode(field.getData_type()));
                modelField.setScale(ApiMappingMysqlTypeEnum.getScaleByCode(field.getData_type()));
                modelField.setChildren(new ArrayList<>());
                // lang stays an empty map when the description is null, so later lookups on it
                // return null instead of failing.
                Map<String, Map<String, String>> lang = new HashMap<>();
                if (Objects.nonNull(field.getDescription())) {
                    Map description = JSONObject.parseObject(JSONObject.toJSONString(field.getDescription()), Map.class);
                    lang.put("fieldName", description);
                }
                modelField.setLang(lang);
                modelField.setUnique(false);
                //<editor-fold desc="处理field的引用!">
                generateAssociatedInfo(relateColumnList, modelField, serviceCode);
                //</editor-fold>
                modelFields.add(modelField);
                //递归处理子字段
                List<ApiDataFieldMetadataDTO> fieldMetadataDTOList = field.getField();
                if (CollUtil.isNotEmpty(fieldMetadataDTOList)) {
                    List<String> dataNames = fieldMetadataDTOList.stream().map(ApiDataFieldMetadataDTO::getData_name).collect(Collectors.toList());
                    // A field whose sub-fields are exactly "data" and "row_data" is stored as one
                    // JSON column instead of a child table, with no rename and no recursion. Its
                    // children stay the empty list set above.
                    if (dataNames.size() == 2 && dataNames.contains("data") && dataNames.contains("row_data")) {
                        modelField.setFieldType("JSON");
                        modelField.setType(FieldTypeEnum.SIMPLE.getCode());
                        continue;
                    }
                    // The first change entry whose source equals the data_name replaces the
                    // fieldId, so the child model later built from this field takes the new code.
                    if (CollUtil.isNotEmpty(changeModelCodeList)) {
                        for (ApiModelInfo.ChangeModelInfo changeModelInfo : changeModelCodeList) {
                            if (changeModelInfo.getSourceModelCode().equals(field.getData_name())) {
                                modelField.setFieldId(changeModelInfo.getTargetModelCode());
                                break;
                            }
                        }
                    }
                    dealChildrenFields(fieldMetadataDTOList, modelField, changeModelCodeList);
                }
            }
        }
        return modelFields;
    }

    /**
     * 生成字段的引用关联信息
     *
     * @param relateColumnList
     * @param modelField
     * @param serviceCode
     */
    private void generateAssociatedInfo(List<RelateColumnInfo> relateColumnList, ModelField modelField, String serviceCode) {
        // Runs only when relate columns are given. Every column whose fieldId equals this field's
        // id turns the field into a quote-query field with group "group-" and adds one
        // AssociatedInfo. With several matches, all are added to the list while the single
        // associatedInfo keeps the last one. When no column matches, the field still gets an empty
        // list.
        if (CollUtil.isNotEmpty(relateColumnList)) {
            List<AssociatedInfo> list = new ArrayList<>();
            for (RelateColumnInfo relateColumnInfo : relateColumnList) {
                if (relateColumnInfo.getFieldId().equals(modelField.getFieldId())) {
                    //如果排查到目标field是被引用的，
                    modelField.setType(FieldTypeEnum.QUOTE_QUERY.getCode());
                    modelField.setQuoteGroup("group-");
                    AssociatedInfo associatedInfo = new AssociatedInfo();
                    ModelField joinField = new ModelField();
                    // The join field starts as a plain, nullable, non-auto-increment column marked
                    // as the selected association but not as a selected field.
                    joinField.setAutoIncrement(false);
                    joinField.setFieldId(relateColumnInfo.getRelatedFieldId());
                    joinField.setNotNull(false);
                    joinField.setSelectedAssociation(true);
                    joinField.setSelectedField(false);
                    joinField.setType(FieldTypeEnum.SIMPLE.getCode());
                    // For API references, the table name is the action's response data_name, and
                    // the name, type and lang come from the top-level leaf field whose key equals
                    // relatedFieldId. A missing action aborts with a BusinessException. When no
                    // key matches, the join field keeps only its id and defaults.
                    if (StringUtils.equals(ModelTypeEnum.API.getType(), relateColumnInfo.getRelatedType())) {
                        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(relateColumnInfo.getRelate());
                        if (Objects.isNull(actionMetaData)) {
                            throw new BusinessException("关联选择的API=[" + relateColumnInfo.getRelate() + "]元数据不存在!");
                        }
                        associatedInfo.setTableName(actionMetaData.getResponse_object().getData_name());
                        List<ModelFieIdInfo> modelFieIdInfos = getFieldByApi(actionMetaData);
                        modelFieIdInfos.forEach(x -> {
                            if (x.getKey().equals(relateColumnInfo.getRelatedFieldId())) {
                                joinField.setFieldName(x.getFieldName());
                                joinField.setFieldType(x.getFieldType());
                                joinField.setLang(x.getLang());
                            }
                        });
                    } else {
                        // For model references, relate itself is the table name. The join field's
                        // name starts as the model's comment and is overwritten by the matching
                        // field's name. When the model is not found, only the id is set.
                        associatedInfo.setTableName(relateColumnInfo.getRelate());
                        Model model = queryByTableName(relateColumnInfo.getRelate(), serviceCode);
                        if (Objects.nonNull(model)) {
                            List<ModelFieIdInfo> modelFieIdInfos = getFieldByModel(model);
                            joinField.setFieldName(model.getComment());
                            modelFieIdInfos.forEach(x -> {
                                if (x.getKey().equals(relateColumnInfo.getRelatedFieldId())) {
                                    joinField.setFieldName(x.getFieldName());
                                    joinField.setFieldType(x.getFieldType());
                                    joinField.setLang(x.getLang());
                                }
                            });
                        }
                    }
                    associatedInfo.setJoinField(joinField);
                    list.add(associatedInfo);
                    modelField.setAssociatedInfo(associatedInfo);
                }
            }
            modelField.setAssociatedInfoList(list);
        }

    }

    /**
     * 递归处理内层字段
     *
     * @param field               字段值
     * @param parentModelField    父模型
     * @param changeModelCodeList api绑定节点修改后参数信息
     */
    private void dealChildrenFields(List<ApiDataFieldMetadataDTO> field, ModelField parentModelField, List<ApiModelInfo.ChangeModelInfo> changeModelCodeList) {
        // Replaces the parent's children with a fresh list, so each call rebuilds rather than
        // appends. The system-id check uses the parent's current fieldId, which may already be
        // renamed. A parent renamed from "lines" to "order_line" makes "order_line_id" a system
        // field, not "lines_id".
        parentModelField.setChildren(new ArrayList<>());
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : field) {
            ModelField modelField = new ModelField();
            modelField.setFieldId(apiDataFieldMetadataDTO.getData_name());
            modelField.setFieldType(ApiMappingMysqlTypeEnum.getMappingByCode(apiDataFieldMetadataDTO.getData_type()));
            modelField.setSize(ApiMappingMysqlTypeEnum.getSizeByCode(apiDataFieldMetadataDTO.getData_type()));
            modelField.setScale(ApiMappingMysqlTypeEnum.getScaleByCode(apiDataFieldMetadataDTO.getData_type()));
            modelField.setType(CollUtil.isEmpty(apiDataFieldMetadataDTO.getField()) ? FieldTypeEnum.SIMPLE.getCode() : FieldTypeEnum.COLLECTION.getCode());
            modelField.setIsSystem(false);
            if ("id".equals(apiDataFieldMetadataDTO.getData_name()) || (parentModelField.getFieldId() + "_id").equals(apiDataFieldMetadataDTO.getData_name())) {
                modelField.setIsSystem(true);
            }
            modelField.setNotNull(Boolean.valueOf(apiDataFieldMetadataDTO.getRequired()));
            // Unlike at the top level, the business key is copied as-is and may be null;
            // createModel filters these null-safely.
            modelField.setIsBusinessKey(apiDataFieldMetadataDTO.getIs_businesskey());
            modelField.setFieldName(apiDataFieldMetadataDTO.getDescription().getZh_CN());
            Map<String, Map<String, String>> lang = new HashMap<>();
            Map description = JSONObject.parseObject(JSONObject.toJSONString(apiDataFieldMetadataDTO.getDescription()), Map.class);
            lang.put("fieldName", description);
            modelField.setLang(lang);
            modelField.setUnique(false);
            parentModelField.getChildren().add(modelField);
            List<ApiDataFieldMetadataDTO> fieldMetadataDTOList = apiDataFieldMetadataDTO.getField();
            if (CollUtil.isNotEmpty(fieldMetadataDTOList)) {
                List<String> dataNames = fieldMetadataDTOList.stream().map(ApiDataFieldMetadataDTO::getData_name).collect(Collectors.toList());
                // The same data/row_data rule as at the top level applies: the field collapses
                // into a JSON column and its sub-fields are neither renamed nor visited.
                if (dataNames.size() == 2 && dataNames.contains("data") && dataNames.contains("row_data")) {
                    modelField.setFieldType("JSON");
                    modelField.setType(FieldTypeEnum.SIMPLE.getCode());
                    continue;
                }
                if (CollUtil.isNotEmpty(changeModelCodeList)) {
                    for (ApiModelInfo.ChangeModelInfo changeModelInfo : changeModelCodeList) {
                        if (changeModelInfo.getSourceModelCode().equals(apiDataFieldMetadataDTO.getData_name())) {
                            modelField.setFieldId(changeModelInfo.getTargetModelCode());
                            break;
                        }
                    }
                }
                dealChildrenFields(fieldMetadataDTOList, modelField, changeModelCodeList);
            }
        }
    }

    @Override
    public PageDesignModel createApiToPageDesignModel(String actionId) {
        // Throws a BusinessException when the action metadata or its response object is missing.
        // The model code is the response's data_name, the name is its zh_CN description, and lang
        // is the JSON {"name": description}, which createModelByApiFields later re-keys as
        // "comment".
        ActionMetaData actionMetaData = actionService.getActionMetaData(actionId);
        if (null != actionMetaData) {
            if (null != actionMetaData.getResponse_object()) {
                ApiDataFieldMetadataDTO response_object = actionMetaData.getResponse_object();
                ModelDesignAddParam modelDesign = new ModelDesignAddParam();
                modelDesign.setCode(response_object.getData_name());
                modelDesign.setName(response_object.getDescription().getZh_CN());
                modelDesign.setModelType("api");
                Map<String, MultiLanguageDTO> langMap = new HashMap<>();
                langMap.put("name", response_object.getDescription());
                JSONObject lang = (JSONObject) JSONObject.toJSON(langMap);
                modelDesign.setLang(lang);
                modelDesign.setModelFields(generateFieldsByApi(actionMetaData.getResponse_object(),null, null,null));
                // The builder receives generateModelSource twice. The second call sets the same
                // property again, and its value is the one kept in the built model.
                PageDesignModel pageDesignModel = PageDesignModel.builder()
                        .id(PageModelUtils.getRandomId())
                        .code(modelDesign.getCode())
                        .name(modelDesign.getName())
                        .lang(modelDesign.getLang())
                        .modelType(ModelTypeEnum.API.getType())
                        .generateModelSource(ModelTypeEnum.API.getType())
                        .needCreateApi(false)
                        .generateModelSource(!StringUtils.equals(ModelTypeEnum.API.getType(), modelDesign.getModelType()) ? "manual" : ModelTypeEnum.API.getType())
                        .build();
                // Preset system fields are merged into the root model and into every child model
                // that createModelByApiFields builds.
                List<ModelField> apiSystemFields = presetDataService.getApiModelDrivenFieldsConfig();
                pageDesignModel.setModel(createModelByApiFields(modelDesign, apiSystemFields));
                return pageDesignModel;
            } else {
                throw new BusinessException("当前API不存在可使用的属性字段");
            }
        } else {
            throw new BusinessException("元数据不存在");
        }
    }

    @Override
    public PageDesignModel createApiToPageDesignModelV2(String actionId) {
        // Same as createApiToPageDesignModel, except that a response without fields is rejected up
        // front, and the built model also records actionId as apiName and LIST as apiType.
        ActionMetaData actionMetaData = actionService.getActionMetaData(actionId);
        if (null != actionMetaData) {
            if (null != actionMetaData.getResponse_object()) {
                ApiDataFieldMetadataDTO response_object = actionMetaData.getResponse_object();
                List<ApiDataFieldMetadataDTO> fields = response_object.getField();
                if(CollectionUtils.isEmpty(fields)){
                    throw new BusinessException("当前API的response响应没有字段!");
                }
                ModelDesignAddParam modelDesign = new ModelDesignAddParam();
                modelDesign.setCode(response_object.getData_name());
                modelDesign.setName(response_object.getDescription().getZh_CN());
                modelDesign.setModelType("api");
                Map<String, MultiLanguageDTO> langMap = new HashMap<>();
                langMap.put("name", response_object.getDescription());
                JSONObject lang = (JSONObject) JSONObject.toJSON(langMap);
                modelDesign.setLang(lang);
                modelDesign.setModelFields(generateFieldsByApi(actionMetaData.getResponse_object(), null, null, null));
                PageDesignModel pageDesignModel = PageDesignModel.builder()
                        .id(PageModelUtils.getRandomId())
                        .code(modelDesign.getCode())
                        .apiName(actionId)
                        .apiType(ApiTypeEnum.LIST.getCode())
                        .name(modelDesign.getName())
                        .lang(modelDesign.getLang())
                        .modelType(ModelTypeEnum.API.getType())
                        .generateModelSource(ModelTypeEnum.API.getType())
                        .needCreateApi(false)
                        .generateModelSource(!StringUtils.equals(ModelTypeEnum.API.getType(), modelDesign.getModelType()) ? "manual" : ModelTypeEnum.API.getType())
                        .build();
                List<ModelField> apiSystemFields = presetDataService.getApiModelDrivenFieldsConfig();
                pageDesignModel.setModel(createModelByApiFields(modelDesign, apiSystemFields));
                return pageDesignModel;
            } else {
                throw new BusinessException("当前API不存在可使用的属性字段");
            }
        } else {
            throw new BusinessException("元数据不存在");
        }
    }

    /**
     * Empty API fields give a bare Model with no name or fields. Otherwise an index is built from
     * the business-key ids and the notNull system field ids. API fields whose id equals a system
     * field's id are dropped so the system definition wins, system fields are appended, and fields
     * with children are rebuilt as child models. For example, API [id, name, lines{qty}] with
     * system [id, create_by] gives fields [name, id, create_by] and child model "lines".
     */
    private Model createModelByApiFields(ModelDesignAddParam modelDesign, List<ModelField> systemFields) {
        List<ModelField> modelFields = modelDesign.getModelFields();
        Model model = new Model();
        if (CollUtil.isNotEmpty(modelFields)) {
            List<String> modelFieldList = modelFields.stream().filter(ModelField::getIsBusinessKey).map(ModelField::getFieldId).collect(Collectors.toList());
            List<String> systemFieldList = systemFields.stream().filter(ModelField::getNotNull).map(ModelField::getFieldId).collect(Collectors.toList());
            PageModelUtils.createIndexByModel(model, modelFieldList, systemFieldList);
            List<ModelField> modelFieldLists = new ArrayList<>();
            for (ModelField modelField : modelFields) {
                boolean isExits = false;
                for (ModelField systemField : systemFields) {
                    if (systemField.getFieldId().equals(modelField.getFieldId())) {
                        isExits = true;
                        break;
                    }
                }
                if (!isExits) {
                    modelFieldLists.add(modelField);
                }
            }
            modelFieldLists.addAll(systemFields);
            JSONObject lang = new JSONObject();
            // The model's comment translations are the design's "name" translations, converted to
            // a plain Map for Model.setLang.
            lang.put("comment", modelDesign.getLang().get("name"));
            model.setName(modelDesign.getCode());
            model.setComment(modelDesign.getName());
            model.setLang(JSONObject.parseObject(JSON.toJSONString(lang), Map.class));
            model.setIsSystem(false);
            model.setIsPublished(false);
            model.setCreateDate(new Date());
            for (ModelField apiModelField : modelFields) {
                if (CollUtil.isNotEmpty(apiModelField.getChildren())) {
                    // Removes the same field instance added above. If its id matched a system
                    // field, it was never added and nothing is removed, but a child model is still
                    // built from it.
                    modelFieldLists.remove(apiModelField);
                    createModel(model, apiModelField, systemFields);
                }
            }
            model.setFields(modelFieldLists);
        }
        return model;
    }

    /**
     * Builds one child Model from a collection field. Its name is the field id, possibly renamed,
     * and its comment lang comes from the field's "fieldName" translations. It uses the same
     * system-field merge as the root, appending the same system field instances to every child,
     * recurses for deeper collections and attaches itself to the parent. Unlike the root,
     * isPublished is not set.
     */
    private void createModel(Model parentModel, ModelField mainModelField, List<ModelField> systemFields) {
        List<ModelField> children = mainModelField.getChildren();
        Model subModel = new Model();
        // The null check is needed because nested fields can carry a null isBusinessKey.
        List<String> modelFieldList = children.stream().filter(x -> null != x.getIsBusinessKey() && x.getIsBusinessKey()).map(ModelField::getFieldId).collect(Collectors.toList());
        List<String> systemFieldList = systemFields.stream().filter(ModelField::getNotNull).map(ModelField::getFieldId).collect(Collectors.toList());
        PageModelUtils.createIndexByModel(subModel, modelFieldList, systemFieldList);
        List<ModelField> modelFields = new ArrayList<>();
        for (ModelField modelField : children) {
            boolean isExits = false;
            for (ModelField systemField : systemFields) {
                if (systemField.getFieldId().equals(modelField.getFieldId())) {
                    isExits = true;
                    break;
                }
            }
            if (!isExits) {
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
                // As at the root, a collection field is removed from the flat field list and
                // becomes a nested Model instead.
                modelFields.remove(modelField);
                createModel(subModel, modelField, systemFields);
            }
        }
        subModel.setFields(modelFields);
        parentModel.addChildren(subModel);
    }


}
