package com.drarenor.athena.service.pagedesign.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.ActionMetadataMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.form.AuthField;
import com.drarenor.athena.domain.form.FormFieldAuth;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelRelation;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.CheckTableRelatedReq;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.DataEntryCopyReq;
import com.drarenor.athena.dto.activity.MapIdDto;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.utils.ModelUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class DapPageDesignServiceImpl implements PageDesignService {

    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    // 此处使用@Qualifier区分ActionService。目前注入会使用actionServiceImpl类
    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;
    /**
     * Injected lazily, so the DAO bean is resolved on first call rather than when this service is
     * created.
     */
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private ActionMetadataMongoDao actionMetadataMongoDao;


    private Map<String, TmQueryAction> generateDataSourcesByApi(String actionId, Boolean fromDetailDsl) {

        Map<String, TmQueryAction> dataSource = new HashMap<>();
        ActionMetaData actionMetaData = actionMetadataMongoDao.findByActionId(actionId);
        TmQueryAction tmQueryAction = new TmQueryAction();
        tmQueryAction.setType("ESP");
        tmQueryAction.setActionId(actionId);
        if (null != actionMetaData && null != actionMetaData.getResponse_object()) {
            ApiDataFieldMetadataDTO responseObject = actionMetaData.getResponse_object();
            tmQueryAction.setTitle(responseObject.getData_name());
            Map<String, MultiLanguageDTO> titleLang = new HashMap<>();
            titleLang.put("title", responseObject.getDescription());
            tmQueryAction.setLang(titleLang);
            tmQueryAction.setServiceName(actionMetaData.getServiceName());
            List<ActionParameterMapping> actionParamList = new ArrayList<>();
            List<ApiDataFieldMetadataDTO> fields = responseObject.getField();
            // 以业务主键字段生成参数
            if (!CollectionUtils.isEmpty(fields)) {
                // Only fields whose business-key flag is TRUE become params. A null flag counts as
                // false.
                List<String> fieldNames = fields.stream().filter(x -> null != x.getIs_businesskey() && x.getIs_businesskey()).map(ApiDataFieldMetadataDTO::getData_name).collect(Collectors.toList());
                fieldNames.forEach(x -> {
                    ActionParameterMapping actionParams = new ActionParameterMapping();
                    // For data name "order" and key "id", the param name is "order.id" and its
                    // value is "id".
                    actionParams.setName(responseObject.getData_name() + "." + x);
                    actionParams.setType("ACTIVE_ROW");
                    actionParams.setValue(x);
                    actionParamList.add(actionParams);
                });
            }
            tmQueryAction.setActionParams(actionParamList);
        }
        // Without metadata the title stays null. The key is then null, or the text "null_detail"
        // for detail sources. fromDetailDsl must be non-null, since it is unboxed.
        String key = tmQueryAction.getTitle();
        if (fromDetailDsl) {
            key += "_detail";
        }
        dataSource.put(key, tmQueryAction);
        return dataSource;
    }

    private Map<String, TmQueryAction> generateDataSources(PageDesignModel pageDesignModel, Model model, String type, PageDesign pageDesign, String mainTableId, String tableName, Map<String, String> lang, Boolean fromDetailDsl, List<ModelIndex> index) {
        Map<String, TmQueryAction> dataSource = new HashMap<>();
        String tableType = fromDetailDsl ? "childTable" : "mainTable";
        String targetProd = "";
        Map<String, String> customProperties = pageDesignModel.getCustomProperties();
        if (MapUtils.isNotEmpty(customProperties)) {
            targetProd = customProperties.get("targetProd");
        }

        TmQueryAction tmQueryAction = new TmQueryAction();
        tmQueryAction.setType("ESP");
        tmQueryAction.setTitle(tableName);
        String apiName = "api".equals(pageDesign.getWorkType()) ? pageDesign.getActionId() : "";
        if (ModelTypeEnum.API.getType().equals(pageDesignModel.getModelType())) {
            // For API models the returned full path also becomes the data source key below.
            mainTableId = handleAlreadyBindApis4ApiModelgenDataSource(pageDesignModel, tableType, tmQueryAction, apiName, mainTableId);
        } else {
            OperationEnum operation;
            // Main tables query a list (GETLIST); child tables query one record (GET).
            if ("mainTable".equals(tableType)) {
                operation = OperationEnum.GETLIST;
            } else {
                operation = OperationEnum.GET;
            }
            tmQueryAction.setActionId(actionService.generateActionIdOrServiceNameByTableId(pageDesign.getServiceCode(), mainTableId, operation, "actionId", tableType, targetProd));
            tmQueryAction.setServiceName(actionService.generateActionIdOrServiceNameByTableId(pageDesign.getServiceCode(), mainTableId, operation, "serviceName", tableType, targetProd));
        }
        Map<String, MultiLanguageDTO> titleLang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_CN(lang.get("zh_CN"));
        multiLanguageDTO.setZh_TW(lang.get("zh_TW"));
        multiLanguageDTO.setEn_US(lang.get("en_US"));
        titleLang.put("title", multiLanguageDTO);
        tmQueryAction.setLang(titleLang);
        String key = mainTableId;
        // Detail sources are keyed as "<table>_detail" and filtered by the unique index. Tree page
        // types pass reference-query fields instead. Other types get no params.
        if (fromDetailDsl){
            List<ActionParameterMapping> actionParameterMappingList = getActionParameter(mainTableId, index, "dataSource");
            tmQueryAction.setActionParams(actionParameterMappingList);
            key = mainTableId + "_detail";
        } else if (type.equals("TREEDATA-SINGLE-DOCUMENT") || type.equals("TREEDATA-DOUBLE-DOCUMENT-FORM")
        || type.equals("TREEDATA-DOUBLE-DOCUMENT") || type.equals("TREEDATA-DOUBLE-DOCUMENT-MULTI")){
            List<ActionParameterMapping> actionParameterMappingList = getActionNavigateParameter(mainTableId, model.getFields());
            tmQueryAction.setActionParams(actionParameterMappingList);
        }
        dataSource.put(key, tmQueryAction);
        return dataSource;
    }

    private String handleAlreadyBindApis4ApiModelgenDataSource(PageDesignModel pageDesignModel, String tableType, TmQueryAction tmQueryAction, String apiName, String mainTableId) {
        List<RelevanceApiInfo> bindApiList = new ArrayList<>();
        RelevanceApiInfo mainApiInfo = new RelevanceApiInfo();
        mainApiInfo.setApiName(pageDesignModel.getApiName());
        mainApiInfo.setApiType(pageDesignModel.getApiType());
        bindApiList.add(mainApiInfo);
        if (!CollectionUtils.isEmpty(pageDesignModel.getBindApiList())) {
            bindApiList.addAll(pageDesignModel.getBindApiList());
        }
        if ("mainTable".equals(tableType)) {
            if (!CollectionUtils.isEmpty(bindApiList)) {
                // The main API is first in the list, so it wins when it is itself of LIST type.
                // With no LIST or DETAIL match, apiName keeps the value passed in, which may be
                // "".
                Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> ApiTypeEnum.LIST.getCode().equals(e.getApiType())).findFirst();
                if (first.isPresent()) {
                    apiName = first.get().getApiName();
                }
            }
            tmQueryAction.setActionId(apiName);
            // Every "esp_" occurrence is removed, e.g. "esp_order.get" gives "order.get"; null
            // stays null.
            tmQueryAction.setServiceName(StringUtils.replace(apiName, "esp_", ""));
        } else if ("childTable".equals(tableType)) {
            if (!CollectionUtils.isEmpty(bindApiList)) {
                Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> ApiTypeEnum.DETAIL.getCode().equals(e.getApiType())).findFirst();
                if (first.isPresent()) {
                    apiName = first.get().getApiName();
                }
            }
            tmQueryAction.setActionId(apiName);
            tmQueryAction.setServiceName(StringUtils.replace(apiName, "esp_", ""));
        }

        //从映射关系中获取表的全路径
        List<ApiModelInfo.ModelPathInfo> modelFullPathList = pageDesignModel.getModelFullPathList();
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(modelFullPathList)) {
            // An effectively final copy is needed for use inside the lambda.
            String finalMainTableId = mainTableId;
            // The table id becomes the mapped full path when a path entry has this model code.
            // Otherwise the id is returned unchanged.
            Optional<String> first = modelFullPathList.stream().filter(e -> finalMainTableId.equals(e.getModelCode())).map(ApiModelInfo.ModelPathInfo::getFullPath).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return mainTableId;
    }

    private List<ActionParameterMapping> getActionNavigateParameter(String mainTableId, List<ModelField> fields) {
        List<ActionParameterMapping> actionParameterMappingList = new ArrayList<>();
        // The fields list must be non-null. Only QUOTE_QUERY fields become ACTIVE_ROW params named
        // "<table>.<fieldId>".
        for (ModelField modelField : fields) {
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(modelField.getType())) {
                ActionParameterMapping actionParams = new ActionParameterMapping();
                actionParams.setName(mainTableId + "." + modelField.getFieldId());
                actionParams.setType("ACTIVE_ROW");
                actionParams.setValue(modelField.getFieldId());
                actionParameterMappingList.add(actionParams);
            }
        }
        return actionParameterMappingList;
    }

    private List<ActionParameterMapping> getActionParameter(String mainTableId, List<ModelIndex> index, String type) {
        List<ActionParameterMapping> actionParameterMappingList = new ArrayList<>();
        if (CollUtil.isNotEmpty(index)) {
            // Only the first "unique" index is used. With no unique index, or no members, the list
            // stays empty.
            ModelIndex modelIndex = index.stream().filter(in -> "unique".equals(in.getType())).findFirst().orElse(new ModelIndex());
            List<String> members = (List<String>) ObjectUtil.defaultIfNull(modelIndex.getMember(), new ArrayList<>());
            members.forEach(m -> {
                // The tenant column is never mapped as a parameter.
                if (!"tenantsid".equals(m)) {
                    ActionParameterMapping actionParams = new ActionParameterMapping();
                    actionParams.setName(mainTableId + "." + m);
                    actionParams.setType("ACTIVE_ROW");
                    //delete操作的actionParams的value值要加上modelCode
                    if ("deleteAction".equals(type)) {
                        // For table "order" and member "no" the name is "order.no". The value is
                        // "order.no" for delete and "no" otherwise.
                        actionParams.setValue(mainTableId + "." + m);
                    } else {
                        actionParams.setValue(m);
                    }

                    actionParameterMappingList.add(actionParams);
                }
            });
        }
        return actionParameterMappingList;
    }

    /**
     * 查询应用下的页面设计, 排除模型驱动来源的单据
     *
     * @param application 应用code
     */
    @Override
    public List<PageDesign> queryListExcludeModelDriven(String application) {
        // Mongo $ne also matches documents that have no sourceType field, so those are included.
        Query query = new Query(Criteria.where("application").is(application).and("sourceType").ne("MODEL_DRIVEN"));
        List<PageDesign> pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        return pageDesignList;
    }

    @Override
    public void copyLcdpDataEntry(com.drarenor.athena.dto.activity.DataEntryCopyReq dataEntryCopyReq) {
        // 合并id map
        Map<String, String> tableIdMap = combineMapId(dataEntryCopyReq);
        // 获取原单据
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(dataEntryCopyReq.getCode()), PageDesign.class);
        // The copy drops the source object id and gets a fresh code, so it does not keep the
        // identity of the document it was loaded from. A code with no matching document fails here
        // with a NullPointerException.
        pageDesign.setObjectId(null);
        pageDesign.setCode(IdUtil.fastSimpleUUID());
        // The custom name must be non-null. Only its zh_CN text becomes the name.
        pageDesign.setName(dataEntryCopyReq.getCustomName().getZh_CN() == null ? null : (String) dataEntryCopyReq.getCustomName().getZh_CN());
        // 字段权限更换id
        copyPageDesignFieldAuth(pageDesign,tableIdMap);
        // 替换字段
        pageDesign.setForm(dataEntryCopyReq.getForm());
        pageDesign.setPageDsl(dataEntryCopyReq.getPageDsl());
        pageDesign.setDetailDsl(dataEntryCopyReq.getDetailDsl());
        // 其他id不进行修改
        mongoUserRepositoryDecorator.save(pageDesign);

        // 登记操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "create"));

        generateDdAndAs(pageDesign);
    }

    private Map<String, String> combineMapId(com.drarenor.athena.dto.activity.DataEntryCopyReq dataEntryCopyReq) {
        List<MapIdDto> tableIdMapList = new ArrayList();
        tableIdMapList.add(dataEntryCopyReq.getMainTableId());
        if(!CollectionUtils.isEmpty(dataEntryCopyReq.getChildTableId())){
            tableIdMapList.addAll(dataEntryCopyReq.getChildTableId());
        }
        // Collectors.toMap throws IllegalStateException when two entries share an old id, and
        // throws NullPointerException when a custom id is null. The main table entry is always
        // added, so it must be non-null.
        return tableIdMapList.stream().collect(Collectors.toMap(k -> k.getOldId(), k -> k.getCustomId()));
    }

    private void copyPageDesignFieldAuth(PageDesign pageDesign, Map<String, String> tableIdMap){
        List<FormFieldAuth> formFieldAuths = pageDesign.getFieldAuth();
        if(!CollectionUtils.isEmpty(formFieldAuths)){
            formFieldAuths.forEach(formFieldAuth -> {
                AuthField field = formFieldAuth.getField();
                // A field path that has no entry in the id map is set to null, not kept.
                field.setFieldPath(tableIdMap.get(field.getFieldPath()));
            });
        }
    }

    @Override
    public Set<Model> checkTableRelated(CheckTableRelatedReq checkTableRelatedReq) {
        String code = checkTableRelatedReq.getCode();
        String tableId = checkTableRelatedReq.getTableId();

        //主表关系表
        if (!StringUtils.isEmpty(code)) {
            // Returns null when the model is not found. The emptiness check also treats null as
            // "no references".
            List<PageDesignModelRelation> quoteTableIds = getMainQuoteTableIds(code, checkTableRelatedReq.getServiceCode());
            if (CollUtil.isNotEmpty(quoteTableIds)) {
                StringBuilder stringBuffer = new StringBuilder();
                for (PageDesignModelRelation pageDesignModelRelation : quoteTableIds) {
                    stringBuffer.append("应用code:").append(pageDesignModelRelation.getApplication());
                    stringBuffer.append(",主模型code:").append(pageDesignModelRelation.getMainModelId()).append(".");
                }
                // Any reference at all rejects the request. Nothing is returned on success except
                // null.
                throw new BusinessException("模型被引用:" + stringBuffer);
            }
        }

        //子表关系表
        if (!StringUtils.isEmpty(tableId)) {
            List<PageDesignModelRelation> childQuoteTableIds = getChildQuoteTableIds(tableId, checkTableRelatedReq.getServiceCode());
            if (CollUtil.isNotEmpty(childQuoteTableIds)) {
                StringBuilder stringBuffer = new StringBuilder();
                Map<String,String> removeMap = new HashMap();
                for (PageDesignModelRelation pageDesignModelRelation : childQuoteTableIds) {
                    // Parsed as (nonNull && seen) || null, so null relations and repeated
                    // application/main-model pairs are skipped. Each pair is listed once in the
                    // message.
                    if (Objects.nonNull(pageDesignModelRelation)  && removeMap.containsKey(pageDesignModelRelation.getApplication()+"&&"+pageDesignModelRelation.getMainModelId()) || pageDesignModelRelation == null){
                        continue;
                    }
                    stringBuffer.append("应用code:").append(pageDesignModelRelation.getApplication());
                    stringBuffer.append(",主模型code:").append(pageDesignModelRelation.getMainModelId());
                    removeMap.put(pageDesignModelRelation.getApplication()+"&&"+pageDesignModelRelation.getMainModelId(),"unique");
                }
                throw new BusinessException("子表被引用:" + stringBuffer);
            }
        }
        return null;
    }

    private List<PageDesignModelRelation> getMainQuoteTableIds(String modelCode, String serviceCode) {
        PageDesignModel pageDesignModelMain = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode, serviceCode);
        if (pageDesignModelMain == null) {
            return null;
        }
        List<String> childTableList = ModelUtils.getChildTableList(pageDesignModelMain.getModel());
        if (CollUtil.isNotEmpty(childTableList)) {
            // The model's own code is checked together with its child tables, so a reference to
            // either blocks the change.
            childTableList.add(pageDesignModelMain.getCode());
        } else {
            childTableList = new ArrayList<>();
            childTableList.add(pageDesignModelMain.getCode());
        }
        List<PageDesignModelRelation> pageDesignModelRelations = pageDesignModelDao.queryAllRelationTables(childTableList, serviceCode);
        return pageDesignModelRelations;
    }

    private List<PageDesignModelRelation> getChildQuoteTableIds(String childModelCode, String serviceCode) {
        List<PageDesignModelRelation> pageDesignModelRelations = pageDesignModelDao.queryRelationTables(childModelCode, serviceCode);
        return pageDesignModelRelations;
    }

    private void getQuoteTableIdInModel(Model model, Map<String, Set<Model>> tableIdList) {
        model.getFields().forEach(field -> {
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                AssociatedInfo associatedInfo = field.getAssociatedInfo();
                if (associatedInfo != null && !StringUtils.isEmpty(associatedInfo.getTableName())) {
                    // Referencing models are grouped by the table they reference. Each stored
                    // Model carries only name and comment.
                    Set<Model> curModels = CollUtil.isEmpty(tableIdList.get(associatedInfo.getTableName())) ? new HashSet<>() : tableIdList.get(associatedInfo.getTableName());
                    Model mo = Model.builder().name(model.getName()).comment(model.getComment()).build();
                    curModels.add(mo);
                    tableIdList.put(associatedInfo.getTableName(), curModels);
                }
            }
        });

        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            // Recursion covers every nested child table at any depth.
            children.forEach(child -> getQuoteTableIdInModel(child, tableIdList));
        }
    }

    private List<String> getTablIdListInPageDesign(String code, String serviceCode) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(code, serviceCode);
        if (null != pageDesignModel && null != pageDesignModel.getModel()) {
            List<String> tableIdList = new ArrayList<>();
            getTablIdListInModel(pageDesignModel.getModel(), tableIdList);
            return tableIdList;
        }
        return new ArrayList<>();
    }

    private void getTablIdListInModel(Model model, List<String> tableIdList) {
        // Pre-order walk: the root table name comes first, then each child subtree in order.
        tableIdList.add(model.getName());
        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            children.forEach(child -> getTablIdListInModel(child, tableIdList));
        }
    }

    @Override
    public void checkTableIdUnique(CheckTableRelatedReq checkTableRelatedReq) {
        // 不做校验
    }

    @Override
    @OperationRecordCommit
    public void updatePageDesignPulishState(String code) {
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if (pageDesign == null) {
            log.info("can not get page design for this code=" + code);
            return;
        }
        Model model = pageDesign.getModel();
        // getIsPublished is unboxed, so a null flag throws. Already-published models are neither
        // saved nor recorded, so repeated calls have no effect.
        if (null != model && !model.getIsPublished()) {
            model.setIsPublished(true);
            mongoUserRepositoryDecorator.save(pageDesign);

            // 登记操作记录
            RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));
            return;
        }


    }

    @Override
    @OperationRecordCommit
    public void updatePageDesignDeleteState(String code) {

        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if (pageDesign == null) {
            log.info("can not get page design for this code=" + code);
            return;
        }
        // Soft delete: the document stays in storage with the flag set. It is saved and recorded
        // even if it was already flagged.
        pageDesign.setIsDeleted(true);
        mongoUserRepositoryDecorator.save(pageDesign);

        // 登记操作记录
        RecordCommitLocal.add(new OperationRecordWrapper(pageDesign.getApplication(), "pageDesign", JSON.parseObject(JSON.toJSONString(pageDesign)), "update"));
    }


}
