/*
 * Builds the API descriptor for one operation on a page-design model: a generated api name and
 * service name, a request parameter tree and, for every operation except DELETE, a response tree.
 * generateRootField walks the model's fields and dispatches on field type to generateSimpleField,
 * generateQuoteField and generateCollectionField. Each of these appends ApiDataField nodes to the
 * list for its level, and generateCollectionField recurses into child models.
 * judgeHiddenAndRequired and judgeRequired set the show and required flags from the operation, the
 * request/response side and the primary-key members. Once the request tree exists,
 * buildStateTransferConfig adds a state transition to the manage_status node, and mappingDataType
 * turns column types into API data types.
 */
package com.drarenor.athena.service.action.impl;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.assist.api.enums.FieldType;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.ActionFieldDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.constant.modelDriven.SystemFieldEnum;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.ActionIdAutoGenerationDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.utils.actionMetaData.ActionMetaDataUtils;
import com.drarenor.athena.utils.model.PageModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no per-call state: every tree is built in local lists, so concurrent calls
 * do not share data.
 */
@Slf4j
@Service(value = "generatePageDesignModelApiConfigImpl")
public class GeneratePageDesignModelApiConfigImpl {

    /**
     * Generates the unique action id and service name. Both public entry points depend on it, and
     * it receives the model itself only from the BMD variant.
     */
    @Autowired
    private ActionMetaDataUtils actionMetaDataUtils;

    /**
     * Y, N and V are state ids written into the manage_status state transition: VALID moves N to Y
     * and INVALID moves Y to V.
     */
    private static final String Y = "Y";

    private static final String N = "N";

    private static final String V = "V";

    /**
     * Data name of the request field that buildStateTransferConfig looks for; it is compared
     * exactly, so a differently cased field id gets no transition.
     */
    private static final String MANAGE_STATUS = "manage_status";

    /**
     * api配置结构：
     * apiName：{生成规则}
     * apiDescription：模型备注
     * apiConfig：{}
     * （1）serviceName：{生成规则}
     * （2）request_parameters: [
     * （3）{
     * （4）data_name：模型id
     * （5）type：M
     * （6）data_type：object
     * （7）field: [{}]
     * }
     * ]
     * （8）response_object：[同请求参数规则]
     */
    public RelevanceApiInfo initGeneratePageDesignModelApiConfig(Model one, String serviceCode, Map<String, String> customProperties, OperationEnum operation, Boolean isMF) {
        // Fills apiDescription, apiName, tableName, apiType and apiConfig. apiName and serviceName
        // come from two separate generator calls that differ only in their
        // "actionId"/"serviceName" selector and in which original name they carry.
        RelevanceApiInfo relevanceApiInfo = new RelevanceApiInfo();
        //1. 公共参数：租户+模型名称+操作/执行脚本 --->生成唯一apiName、serviceName
        //1. apiDescription=模型备注
        relevanceApiInfo.setApiDescription(one.getComment());
        //1. apiName=api生成规则/租户+模型名称+操作类型
        String targetProd = "";
        // targetProd stays an empty string when no custom properties are given; it is passed to
        // both generator calls.
        if (MapUtils.isNotEmpty(customProperties)) {
            targetProd = customProperties.get("targetProd");
        }
        //2. 取模型已绑定的同类型api的原apiName、serviceName
        String originalApiName = null;
        String originalServiceName = null;
        // Finds the first API already bound to the model with the same type as this operation, so
        // the generator receives its previous apiName and serviceName. With no binding, both stay
        // null.
        if (Objects.nonNull(one) && CollectionUtils.isNotEmpty(one.getBindApiListConfig())) {
            RelevanceApiInfo apiInfo = one.getBindApiListConfig().stream().filter(e -> Objects.equals(e.getApiType(), operation.getType())).findFirst().orElse(null);
            if (Objects.nonNull(apiInfo)) {
                originalApiName = apiInfo.getApiName();
                if (Objects.nonNull(apiInfo.getApiConfig()))
                    originalServiceName = apiInfo.getApiConfig().getServiceName();
            }
        }
        //3. 生成actionId
        ActionIdAutoGenerationDto actionIdAutoGenerationDto = new ActionIdAutoGenerationDto(serviceCode, one.getName(), operation, "actionId", "tableType", targetProd, null);
        // Only the action id request carries the original api name; the service name request below
        // carries the original service name instead.
        actionIdAutoGenerationDto.setOriginalApiName(originalApiName);
        String actionId = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGenerationDto, null);
        relevanceApiInfo.setApiName(actionId);
        //2. tableName=模型名称
        relevanceApiInfo.setTableName(one.getName());
        //3. apiType=操作类型
        relevanceApiInfo.setApiType(operation.getType());
        RelevanceApiInfo.ApiConfig apiConfig = new RelevanceApiInfo.ApiConfig();
        //3. apiConfig=生成规则
        //3-1. serviceName=api生成规则/租户+模型名称+操作类型
        ActionIdAutoGenerationDto serviceNameAutoGeneration = new ActionIdAutoGenerationDto(serviceCode, one.getName(), operation, "serviceName", "tableType", targetProd, null);
        // The serviceName generated here is stored in apiConfig, not on the RelevanceApiInfo
        // itself.
        serviceNameAutoGeneration.setOriginalServiceName(originalServiceName);
        String serviceName = actionMetaDataUtils.generateActionIdOrServiceName(serviceNameAutoGeneration, null);
        apiConfig.setServiceName(serviceName);
        //4. 生成request_parameters请求参数
        RelevanceApiInfo.ApiDataField requestParam = generateRootField(one, operation, "product_request", isMF);
        buildStateTransferConfig(operation, requestParam);
        apiConfig.setRequest_parameters(Collections.singletonList(requestParam));
        //4. 生成response_object请求参数(3-1.若操作类型为删除，则字段为空)
        if (!OperationEnum.DELETE.equals(operation)) {
            List<RelevanceApiInfo.ApiDataField> response = new ArrayList<>();
            RelevanceApiInfo.ApiDataField responseParam = generateRootField(one, operation, "product_response", isMF);
            response.add(responseParam);
            apiConfig.setResponse_object(response);
        }
        relevanceApiInfo.setApiConfig(apiConfig);
        return relevanceApiInfo;
    }


    /**
     * Lighter variant that only sets apiName (the generated service name) and apiType. It passes
     * the model and scriptId to the generator and marks the request as not a business API; no
     * request or response tree is built.
     */
    public RelevanceApiInfo initGeneratePageDesignModelBmdApiConfig(Model one, String serviceCode, OperationEnum dataOperationEnum, String targetProd, String scriptId) {
        RelevanceApiInfo relevanceApiInfo = new RelevanceApiInfo();
        //生成serviceName
        ActionIdAutoGenerationDto actionIdAutoGenerationDto = new ActionIdAutoGenerationDto(serviceCode, one.getName(), dataOperationEnum, "serviceName", "tableType", targetProd, scriptId);
        actionIdAutoGenerationDto.setBusinessApi(false);
        String serviceName = actionMetaDataUtils.generateActionIdOrServiceName(actionIdAutoGenerationDto, one);
        relevanceApiInfo.setApiName(serviceName);
        //3. apiType=操作类型
        relevanceApiInfo.setApiType(dataOperationEnum.getType());
        return relevanceApiInfo;
    }

    /**
     * 初始化状态机相关信息
     */
    private void buildStateTransferConfig(OperationEnum operation, RelevanceApiInfo.ApiDataField requestParam) {
        // Only VALID and INVALID get a transition. The loop stops at the first root-level field
        // named manage_status, and fields nested in collections are not searched.
        if (OperationEnum.VALID.equals(operation) || OperationEnum.INVALID.equals(operation)) {
            //manage_status字段、会在request生成 且添加状态配置信息
            for (RelevanceApiInfo.ApiDataField manageStatusField : requestParam.getField()) {
                if (MANAGE_STATUS.equals(manageStatusField.getData_name())) {
                    RelevanceApiInfo.ApiDataField.StateTransferConfig config = new RelevanceApiInfo.ApiDataField.StateTransferConfig();
                    // getShow is unboxed here. It is always set for fields built by
                    // generateSimpleField, because judgeHiddenAndRequired sets it before the node
                    // is added.
                    if (!manageStatusField.getShow()) {
                        //非隐藏字段
                        if (OperationEnum.VALID.equals(operation)) {
                            //启用
                            config.setSourceId(N);
                            config.setTargetIds(Y);
                        } else {
                            config.setSourceId(Y);
                            config.setTargetIds(V);
                        }
                    }

                    // A field with show true gets a null config, which removes any earlier
                    // transition. Example: in a VALID request, judgeHiddenAndRequired sets show
                    // true unless manage_status is a SystemFieldEnum id; only in that case is show
                    // false and N→Y attached.
                    manageStatusField.setStateTransferConfig(manageStatusField.getShow() ? null : config);
                    break;
                }
            }
        }
    }

    /**
     * Builds the root object node for the model (type M, data type object, members = primary-key
     * members, show false). It then fills its children in one shared list, so duplicate checks in
     * generateSimpleField apply across groups and top-level fields alike.
     */
    private RelevanceApiInfo.ApiDataField generateRootField(Model one, OperationEnum operation, String resFlag, Boolean isMF) {
        RelevanceApiInfo.ApiDataField apiDataField = new RelevanceApiInfo.ApiDataField();
        //（1）data_name=模型id/模型名称  （2）type=M  （3）data_type=object
        apiDataField.setData_name(one.getName());
        apiDataField.setData_type(ActionFieldDataTypeEnum.OBJECT.getCode());
        apiDataField.setFullPath(one.getName());
        apiDataField.setDescription(one.getComment());
        apiDataField.setType(FieldType.M.getValue());
        //新增多语言
        if (MapUtils.isNotEmpty(one.getLang()) && MapUtils.isNotEmpty(one.getLang().get("comment")))
            apiDataField.setLang(JSONObject.parseObject(JSONObject.toJSONString(one.getLang().get("comment")), MultiLanguageDTO.class));
        List<RelevanceApiInfo.ApiDataField> childField = new ArrayList<>();
        List<String> associatedTableName = new ArrayList<>();
        // The members list is shared by reference with every simple and quote child at this level.
        // judgeHiddenAndRequired and judgeRequired read it to mark key fields.
        List<String> members = PageModelUtils.getPkMembers(one);
        apiDataField.setMembers(members);
        //（4）field=模型中simple与logic的字段(以及过滤掉主键等相关条件后的信息)和分组group下的字段(同样参考(3)field字段进行处理)
        //默认根节点隐藏
        apiDataField.setShow(false);
        //关联查询主键
        String keyId = Optional.of(one.getFields().stream().filter(x -> null != x.getIsPk() && x.getIsPk()).map(ModelField::getFieldId).findFirst()).get().orElse("");
        // For requests, a field is kept if it is not a system field; or it is a system field whose
        // id is in SystemFieldEnum while the operation passes OperationEnum.isContains; or it is a
        // primary key and the operation is neither CREATE nor UPDATE. For responses, every field
        // is kept.
        one.getFields().stream().filter(x -> {
            if (resFlag.equals("product_request")) { //若设置系统字段 去掉
                return null == x.getIsSystem()
                        || !x.getIsSystem()
                        || (x.getIsSystem() && OperationEnum.isContains(operation) && SystemFieldEnum.isContains(x.getFieldId()))
                        || (null != x.getIsPk() && x.getIsPk() && !operation.equals(OperationEnum.CREATE) && !operation.equals(OperationEnum.UPDATE)); //是否主键
            }
            return true;
        }).forEach(field -> {
            // Fields whose type matches none of the branches are skipped silently. Group children
            // follow the same dispatch, but a group nested in a group is not expanded.
            if (FieldTypeEnum.SIMPLE.getCode().equals(field.getType()) || FieldTypeEnum.LOGIC.getCode().equals(field.getType())) {
                generateSimpleField(field, members, childField, one.getName(), operation, isMF, field.getType(), resFlag, 1, false);
            } else if (FieldTypeEnum.GROUP.getCode().equals(field.getType())) {
                // 若为分组（需拆分children添加）
                List<ModelField> childrenFields = field.getChildren();
                for (ModelField childrenField : childrenFields) {
                    if (FieldTypeEnum.SIMPLE.getCode().equals(childrenField.getType()) || FieldTypeEnum.LOGIC.getCode().equals(childrenField.getType())) { // 若为单值、逻辑字段
                        generateSimpleField(childrenField, members, childField, one.getName(), operation, isMF, childrenField.getType(), resFlag, 1, false);
                    } else if (FieldTypeEnum.COLLECTION.getCode().equals(childrenField.getType())) { // 若为子模型
                        // Collections inside a group get the same request/response check as
                        // top-level collections before their child model is looked up.
                        boolean hasChildren = judgeHasChildren(operation, resFlag, isMF);

                        if (hasChildren) {
                            // The child model is matched by name against the collection field's
                            // id. If no child model matches, no node is added. The loop below
                            // takes the members of the last child with that name.
                            Model childModel = one.getChildren().stream().filter(mo -> mo.getName().equals(childrenField.getFieldId())).findAny().orElse(null);
                            List<String> childModelMembers = new ArrayList<>();
                            List<Model> children = one.getChildren();
                            for (Model childModelItem : children) {
                                if (childModelItem.getName().equals(childrenField.getFieldId())) {
                                    childModelMembers = PageModelUtils.getPkMembers(childModelItem);
                                }
                            }
                            // Child models start at level 2 and receive this model's primary key
                            // id, so the child request can drop that column.
                            if (Objects.nonNull(childModel)) {
                                generateCollectionField(childrenField, childModelMembers, childField, childModel, one.getName(), operation, resFlag, 2, keyId);
                            }
                        }
                    } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(childrenField.getType())) {//引用(表引用)字段
                        // Quote fields inside a group pass false in the isMF position, while the
                        // top-level quote branches below pass true. The same field can therefore
                        // get different show and required flags depending on whether it sits in a
                        // group.
                        generateQuoteField(childrenField, members, childField, one.getName(), operation, resFlag, associatedTableName, 1, false);
                    } else if (FieldTypeEnum.QUOTE.getCode().equals(childrenField.getType())) {//引用(手工写签)字段
                        generateQuoteField(childrenField, members, childField, one.getName(), operation, resFlag, associatedTableName, 1, false);
                    }
                }
            } else if (FieldTypeEnum.COLLECTION.getCode().equals(field.getType())) { //若为子模型
                // Same gate as for grouped collections: the request side includes child models
                // only for CREATE, UPDATE, DELETE, or GETLIST on master-detail; the response side
                // always includes them.
                boolean hasChildren = judgeHasChildren(operation, resFlag, isMF);
                if (hasChildren) {
                    //<=>根据当前collection字段，关联到child中的具体模型的name、filedName
                    Model childModel = one.getChildren().stream().filter(mo -> mo.getName().equals(field.getFieldId())).findAny().orElse(null);
                    List<String> childModelMembers = new ArrayList<>();
                    List<Model> children = one.getChildren();
                    for (Model childModelItem : children) {
                        if (childModelItem.getName().equals(field.getFieldId())) {
                            childModelMembers = PageModelUtils.getPkMembers(childModelItem);
                        }
                    }
                    if (Objects.nonNull(childModel)) {
                        generateCollectionField(field, childModelMembers, childField, childModel, one.getName(), operation, resFlag, 2, keyId);
                    }
                }
            } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) { //引用(表引用)字段
                // Top-level quote fields call generateQuoteField with true in its isMF position,
                // regardless of this method's isMF argument.
                generateQuoteField(field, members, childField, one.getName(), operation, resFlag, associatedTableName, 1, true);
            } else if (FieldTypeEnum.QUOTE.getCode().equals(field.getType())) { //引用(手工写签)字段
                generateQuoteField(field, members, childField, one.getName(), operation, resFlag, associatedTableName, 1, true);
            }
        });

        apiDataField.setField(childField);
        return apiDataField;
    }

    /**
     * Returns false for any resFlag other than the two known ones. Example: a GETLIST request with
     * isMF false gives false, so its collection fields are left out of the request.
     */
    private Boolean judgeHasChildren(OperationEnum operation, String resFlag, Boolean isMF) {
        boolean hasChildren = false;
        //获取事业群下的请求、响应参数中的子模型字段
        if (resFlag.equals("product_request")) {
            // isMF is unboxed only when the operation is GETLIST, because the earlier conditions
            // short-circuit first.
            if (operation.equals(OperationEnum.CREATE) ||
                    operation.equals(OperationEnum.UPDATE) ||
                    operation.equals(OperationEnum.DELETE) ||
                    (isMF && operation.equals(OperationEnum.GETLIST))
            ) {
                hasChildren = true;
            }
        } else if (resFlag.equals("product_response")) {
            // Responses always include child model structures, whatever the operation.
            hasChildren = true;
        }
        return hasChildren;
    }

    /**
     * data_name=模型名称
     * data_type=object
     * type=按层级number生成
     * field=该模型field字段中模型id的child以及模型自身的信息(可参考api管理新增json数据结构中field的定义)
     */
    private void generateCollectionField(ModelField modelField, List<String> members, List<RelevanceApiInfo.ApiDataField> childField, Model childModel, String parentFieldId, OperationEnum operation, String resFlag, Integer number, String keyId) {
        // Builds the object node for one child model and recurses. The node's type comes from the
        // level number: children of a level-n collection use n+1, and nested collections use n+2.
        // Example: root collection at 2, its simple fields at 3, a nested collection at 4, its
        // fields at 5.
        RelevanceApiInfo.ApiDataField adf = new RelevanceApiInfo.ApiDataField();
        adf.setData_name(modelField.getFieldId());
        adf.setData_type(ActionFieldDataTypeEnum.OBJECT.getCode());
        // fullPath chains from the parent path, so a nested collection gets a path like
        // root.child.grandchild, and each field below appends its own id.
        adf.setFullPath(parentFieldId + "." + modelField.getFieldId());
        adf.setDescription(modelField.getFieldName());
        adf.setType(FieldType.getValueByNumber(number));
        //新增多语言
        if (MapUtils.isNotEmpty(modelField.getLang()) && MapUtils.isNotEmpty(modelField.getLang().get("fieldName")))
            adf.setLang(JSONObject.parseObject(JSONObject.toJSONString(modelField.getLang().get("fieldName")), MultiLanguageDTO.class));
        // members are the child model's key members. They are handed to every simple and quote
        // field of this child, including fields inside groups.
        adf.setMembers(members);
        //默认隐藏
        adf.setShow(false);
        List<RelevanceApiInfo.ApiDataField> nestedChildField = new ArrayList<>();
        List<String> associatedTableName = new ArrayList<>();
        //关联查询主键
        String childKeyId = Optional.of(childModel.getFields().stream().filter(x -> null != x.getIsPk() && x.getIsPk()).map(ModelField::getFieldId).findFirst()).get().orElse("");
        // Because && binds tighter than ||, the request filter reads: (non-system, or an allowed
        // system field) and not the parent's key id, or else a primary key outside CREATE/UPDATE.
        // A child column equal to the parent key is therefore dropped on CREATE and UPDATE but
        // kept for other operations if it is a primary key.
        childModel.getFields().stream().filter(x -> {
            if (resFlag.equals("product_request")) { //若设置系统字段 去掉
                return (null == x.getIsSystem()
                        || !x.getIsSystem()
                        || (x.getIsSystem() && OperationEnum.isContains(operation) && SystemFieldEnum.isContains(x.getFieldId())))
                        && !keyId.equals(x.getFieldId()) //被关联父的主键 去除
                        || (null != x.getIsPk() && x.getIsPk() && !operation.equals(OperationEnum.CREATE) && !operation.equals(OperationEnum.UPDATE)); //是否主键
            }
            return true;
        }).forEach(field -> {
            if (FieldTypeEnum.SIMPLE.getCode().equals(field.getType()) || FieldTypeEnum.LOGIC.getCode().equals(field.getType())) { //若为单值、逻辑字段
                // Child simple fields always use isMF false, so their flags never take the
                // master-detail branches of judgeHiddenAndRequired.
                generateSimpleField(field, members, nestedChildField, adf.getFullPath(), operation, false, field.getType(), resFlag, number + 1, false);
            } else if (FieldTypeEnum.COLLECTION.getCode().equals(field.getType())) { //若为子表单
                List<String> childModelMembers = new ArrayList<>();
                List<Model> children = childModel.getChildren();
                for (Model childModelItem : children) {
                    if (childModelItem.getName().equals(field.getFieldId())) {
                        childModelMembers = PageModelUtils.getPkMembers(childModelItem);
                    }
                }
                Model nestedChildModel = childModel.getChildren().stream().filter(mo -> mo.getName().equals(field.getFieldId())).findAny().orElse(null);
                if (null != nestedChildModel) {
                    // Nested collections are not gated by judgeHasChildren here: once a child
                    // model is included, all of its matching descendants are included too.
                    generateCollectionField(field, childModelMembers, nestedChildField, nestedChildModel, adf.getFullPath(), operation, resFlag, number + 2, childKeyId);
                }
            } else if (FieldTypeEnum.GROUP.getCode().equals(field.getType())) { // 若为分组（需拆分children添加）
                List<ModelField> childrenFields = field.getChildren();
                for (ModelField childrenField : childrenFields) {
                    if (FieldTypeEnum.SIMPLE.getCode().equals(childrenField.getType()) || FieldTypeEnum.LOGIC.getCode().equals(childrenField.getType())) { // 若为单值、逻辑字段
                        generateSimpleField(childrenField, members, nestedChildField, adf.getFullPath(), operation, false, childrenField.getType(), resFlag, number + 1, false);
                    } else if (FieldTypeEnum.COLLECTION.getCode().equals(childrenField.getType())) { // 若为子模型
                        Model childCollectionModel = childModel.getChildren().stream().filter(mo -> mo.getName().equals(childrenField.getFieldId())).findAny().orElse(null);
                        List<String> childModelMembers = new ArrayList<>();
                        List<Model> children = childModel.getChildren();
                        for (Model childModelItem : children) {
                            if (childModelItem.getName().equals(childrenField.getFieldId())) {
                                childModelMembers = PageModelUtils.getPkMembers(childModelItem);
                            }
                        }
                        if (Objects.nonNull(childCollectionModel)) {
                            generateCollectionField(childrenField, childModelMembers, nestedChildField, childCollectionModel, adf.getFullPath(), operation, resFlag, number + 2, childKeyId);
                        }
                    } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(childrenField.getType())) { //引用(表引用)字段
                        // associatedTableName is created per collection node, so an associated
                        // field is deduplicated only within this one child level.
                        generateQuoteField(childrenField, members, nestedChildField, adf.getFullPath(), operation, resFlag, associatedTableName, number + 1, false);
                    } else if (FieldTypeEnum.QUOTE.getCode().equals(childrenField.getType())) { //引用(手工写签)字段
                        generateQuoteField(childrenField, members, nestedChildField, adf.getFullPath(), operation, resFlag, associatedTableName, number + 1, false);
                    }
                }
            } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) { //引用(表引用)字段
                generateQuoteField(field, members, nestedChildField, adf.getFullPath(), operation, resFlag, associatedTableName, number + 1, false);
            } else if (FieldTypeEnum.QUOTE.getCode().equals(field.getType())) { //引用(手工写签)字段
                generateQuoteField(field, members, nestedChildField, adf.getFullPath(), operation, resFlag, associatedTableName, number + 1, false);
            }
        });
        adf.setField(nestedChildField);
        childField.add(adf);
    }

    /**
     * Appends the quote field itself and, for responses, the fields of its associated table. When
     * OperationEnum.isContainValid holds, the field is typed as SIMPLE and no associated fields
     * are added.
     */
    private void generateQuoteField(ModelField modelField, List<String> members, List<RelevanceApiInfo.ApiDataField> childField, String parentFieldId, OperationEnum operation, String resFlag, List<String> associatedTableName, Integer number, Boolean isMF) {
        //isContainValid的操作按单值字段生成
        generateSimpleField(modelField, members, childField, parentFieldId, operation, isMF, OperationEnum.isContainValid(operation) ? FieldTypeEnum.SIMPLE.getCode() : modelField.getType(), resFlag, number, false);
        //若为引用数据 则根据其关联信息中的字段生成相关内容
        if (!OperationEnum.isContainValid(operation)) {
            // Associated fields are added only on the response side and only when the association
            // lists at least one field.
            AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
            if (resFlag.equals("product_response") && null != associatedInfo && CollUtil.isNotEmpty(associatedInfo.getAssociatedFields())) {
                //遍历关联设计模型中的字段、生成相关的结构
                associatedInfo.getAssociatedFields().forEach(field -> {
                    // associatedTableName is shared by all quote fields at the same level. An
                    // associated field id already added by an earlier quote field is skipped, so
                    // the first quote field to claim it wins.
                    if (associatedTableName.contains(field.getFieldId())) {
                        return;
                    }
                    associatedTableName.add(field.getFieldId());
                    // Associated fields use the associated table name as their parent path and an
                    // empty member list. They take the quote field's type, so a QUOTE_QUERY
                    // association can use its alias id, and they bypass the duplicate check in
                    // generateSimpleField.
                    generateSimpleField(field, new ArrayList<>(), childField, associatedInfo.getTableName(), operation, false, modelField.getType(), resFlag, number, true);
                });
            }
        }
    }

    /**
     * Builds one leaf node and appends it to childField, unless a node with the same data name is
     * already there. Dependent steps run in a fixed order: type, then data name and data type,
     * then the visibility and required flags, then the path.
     */
    private void generateSimpleField(ModelField modelField, List<String> members, List<RelevanceApiInfo.ApiDataField> childField,
                                     String parentFieldId, OperationEnum operation, Boolean isMF, String type, String resFlag, Integer number, Boolean associatedQueryFlag) {
        RelevanceApiInfo.ApiDataField adf = new RelevanceApiInfo.ApiDataField();
        // The duplicate check compares against the raw field id, not the alias. An aliased
        // associated field can therefore share a path with an existing node, which the
        // associatedQueryFlag exemption allows.
        RelevanceApiInfo.ApiDataField hasExist = childField.stream().filter(cf -> cf.getData_name().equals(modelField.getFieldId())).findFirst().orElse(null);
        //若已存在 直接跳过，若为关联查询 则允许 导致下方fullPath重叠
        if (Objects.nonNull(hasExist) && !associatedQueryFlag) {
            return;
        }
        /**
         * 获取是否alias字段【别名ID】
         * 1. 有别名ID：处理{名称/全路径}：用别名中的字段ID
         * 2. 无别名ID：根据modelField中的ID生成
         */
        String fieldId;
        // The alias is used only for QUOTE_QUERY-typed associated fields in a response and only
        // when an alias object exists. A missing "fieldId" key yields null from
        // JSONObject.getString.
        if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(type) && resFlag.equals("product_response")) {
            JSONObject alias = modelField.getAlias();
            if (Objects.nonNull(alias) && associatedQueryFlag) {
                fieldId = alias.getString("fieldId");
            } else {
                fieldId = modelField.getFieldId();
            }
        } else {
            fieldId = modelField.getFieldId();
        }
        //type按层级number生成
        adf.setType(FieldType.getValueByNumber(number));
        adf.setData_name(fieldId);
        adf.setData_type(mappingDataType(modelField.getFieldType(), modelField.getSize()));
        adf.setDescription(modelField.getFieldName());
        //校验是否枚举型字段，如果是则复制dictionaryId
        if (StringUtils.isNotBlank(modelField.getEnumValue())) {
            adf.setDictionaryId(modelField.getDictionaryId());
        }
        // Sets show, and for requests possibly required, from the operation and side. members
        // decides which fields count as key members.
        judgeHiddenAndRequired(adf, operation, resFlag, modelField, isMF, members);
        adf.setFullPath(parentFieldId + "." + fieldId);
        //新增原始字段类型参数
        adf.setFieldType(modelField.getFieldType());
        adf.setModelFieldType(type);
        //重定义json类型
        if (MysqlDataTypeEnum.JSON.getCode().equals(modelField.getFieldType())) {
            adf.setData_type(ActionFieldDataTypeEnum.JSON.getCode());
        }
        //重定义file类型
        if (MysqlDataTypeEnum.FILE.getCode().equals(modelField.getFieldType())) {
            adf.setData_type(ActionFieldDataTypeEnum.FILE.getCode());
        }
        //复选框，1字段配置返回[]
        if (MysqlDataTypeEnum.MULTIPLE.getCode().equals(modelField.getFieldType())) {
            adf.setData_type(ActionFieldDataTypeEnum.MULTIPLE.getCode());
        }

        //新增多语言
        if (MapUtils.isNotEmpty(modelField.getLang()) && MapUtils.isNotEmpty(modelField.getLang().get("fieldName")))
            adf.setLang(JSONObject.parseObject(JSONObject.toJSONString(modelField.getLang().get("fieldName")), MultiLanguageDTO.class));
        // The node is added only after every attribute is set, so the duplicate check on later
        // calls sees its final data name.
        childField.add(adf);
    }

    /**
     * 是否隐藏和是否必填
     */
    private void judgeHiddenAndRequired(RelevanceApiInfo.ApiDataField adf, OperationEnum operation, String resFlag, ModelField modelField, Boolean isMF, List<String> members) {
        // Starts as false, so any operation or side not matched below leaves show false.
        boolean judgeHidden = false;
        if (resFlag.equals("product_request")) {
            // Request rules: for CREATE, show is true for every non-primary-key field; for UPDATE,
            // INVALID and VALID, show is true for all fields. For DELETE, GET and GETLIST, show is
            // true only for key members when isMF is true; on GETLIST without master-detail, a
            // primary key whose level type equals MF is also shown.
            if (operation.equals(OperationEnum.CREATE) && (null == modelField.getIsPk() || !modelField.getIsPk())) { //创建操作时，主键字段不隐藏 其余隐藏
                judgeHidden = true;
            } else if (operation.equals(OperationEnum.UPDATE) || operation.equals(OperationEnum.INVALID) || operation.equals(OperationEnum.VALID)) { //启用、停用、更新 所有字段都隐藏
                judgeHidden = true;
            } else if (operation.equals(OperationEnum.DELETE) || operation.equals(OperationEnum.GET)) {
                if (isMF && CollUtil.isNotEmpty(members) && members.contains(modelField.getFieldId())) { //主明细表 展示主数据名下的主字段信息
                    judgeHidden = true;
                }
            } else if (operation.equals(OperationEnum.GETLIST)) {
                if (isMF && CollUtil.isNotEmpty(members) && members.contains(modelField.getFieldId())) {//主明细表 展示明细数据名下的主字段信息
                    judgeHidden = true;
                } else if (!isMF && null != modelField.getIsPk() && modelField.getIsPk() && FieldType.MF.getValue().equals(adf.getType())) { //非主明细 展示主表名下的主字段信息
                    judgeHidden = true;
                }
            }
            //若为系统字段 默认是可见的
            if (SystemFieldEnum.isContains(modelField.getFieldId())) {
                // SystemFieldEnum ids always end with show false on the request side, overriding
                // every operation rule above. As a result, they never get a required value.
                judgeHidden = false;
            }
            //若字段不是默认隐藏，则将是否必填参数设置到字段上
            if (judgeHidden) {
                // required is set only when show is true; fields with show false keep whatever
                // required value the node had.
                judgeRequired(adf, operation, modelField, members);
            }
        } else if (resFlag.equals("product_response")) {
            // For CREATE and UPDATE responses, show is true only for master-detail key members or
            // primary keys. Every other response operation shows all fields.
            if (OperationEnum.CREATE.equals(operation) || OperationEnum.UPDATE.equals(operation)) { //仅创建和更新操作时明细表的主字段处理
                if (isMF && ((CollUtil.isNotEmpty(members) && members.contains(modelField.getFieldId())) || (null != modelField.getIsPk() && modelField.getIsPk()))) { //主明细表 展示主数据名下的主字段信息
                    judgeHidden = true;
                }
            } else {//非创建 更新操作 响应字段都是显示的
                judgeHidden = true;
            }
        }

        // Example: a CREATE request for a non-key, non-system field gives show true, and
        // judgeRequired then copies the field's notNull flag.
        adf.setShow(judgeHidden);
    }

    /**
     * 判断是否为必填字段
     */
    private void judgeRequired(RelevanceApiInfo.ApiDataField adf, OperationEnum operation, ModelField modelField, List<String> members) {
        // Unknown operations leave required false. The result is stored as the string "true" or
        // "false".
        Boolean judgeRequired = false;
        // On CREATE, notNull (null counts as false) is the base value, key members are forced to
        // true, and QUOTE fields are then forced to false. Because this last step runs last, a
        // QUOTE key member is still not required.
        if (operation.equals(OperationEnum.CREATE)) {
            judgeRequired = modelField.getNotNull() != null ? modelField.getNotNull() : false;
            if (CollUtil.isNotEmpty(members) && members.contains(modelField.getFieldId())) {
                judgeRequired = true;
            }
            //引用字段，创建必填选项默认为否
            if (FieldTypeEnum.QUOTE.getCode().equals(modelField.getType())) {
                // Uses the model field's own type, so a quote field typed as SIMPLE by
                // generateQuoteField still counts as QUOTE here.
                judgeRequired = false;
            }
        } else if (operation.equals(OperationEnum.INVALID) || operation.equals(OperationEnum.VALID) || operation.equals(OperationEnum.UPDATE)) {
            // UPDATE, VALID and INVALID mark only key members as required; DELETE and GET mark
            // every shown field required, and GETLIST marks none.
            if (CollUtil.isNotEmpty(members) && members.contains(modelField.getFieldId())) {
                judgeRequired = true;
            }
        } else if (operation.equals(OperationEnum.DELETE)) {
            judgeRequired = true;
        } else if (operation.equals(OperationEnum.GET)) {
            judgeRequired = true;
        } else if (operation.equals(OperationEnum.GETLIST)) {
            judgeRequired = false;
        }
        adf.setRequired(String.valueOf(judgeRequired));
    }

    /**
     * 多语言生成
     */
    private MultiLanguageDTO<String> generateMultiLanguageDto(String cn, String tw, String en) {
        // Builds a three-language label holder from the given simplified Chinese, traditional
        // Chinese and English strings.
        MultiLanguageDTO<String> re = new MultiLanguageDTO<>();
        re.setZh_CN(cn);
        re.setZh_TW(tw);
        re.setEn_US(en);
        return re;
    }

    /**
     * Builds a fixed attachment structure under parentPath: a top-level row_data string, then a
     * required, shown data object with eight string or number subfields. The fluent setters chain
     * because each setter returns the node.
     */
    private List<RelevanceApiInfo.ApiDataField> generateAttachFields(String parentPath) {
        List<RelevanceApiInfo.ApiDataField> rootFields = new ArrayList<>();
        List<RelevanceApiInfo.ApiDataField> dataFields = new ArrayList<>();
        // Subfield paths are built from data.getFullPath(), so data's path must be set before the
        // subfields are created.
        RelevanceApiInfo.ApiDataField data = new RelevanceApiInfo.ApiDataField().setData_name("data").setData_type(ActionFieldDataTypeEnum.OBJECT.getCode()).setRequired("true").setShow(true)
                .setFullPath(parentPath + ".data").setDescription("数据").setLang(generateMultiLanguageDto("数据", "數據", "data"));
        //（3）主键id、名称、类别、类别主键、大小、上传用户名
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("id").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setLang(generateMultiLanguageDto("主键", "主键", "id"))
                .setDescription("主键").setFullPath(data.getFullPath() + ".id"));
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("name").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setFullPath(data.getFullPath() + ".name").setLang(generateMultiLanguageDto("名称", "名称", "name"))
                .setDescription("名称"));
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("category").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setFullPath(data.getFullPath() + ".category").setDescription("类别")
                .setLang(generateMultiLanguageDto("类别", "類別", "category")));
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("category_id").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setFullPath(data.getFullPath() + ".category_id").setDescription("类别主键")
                .setLang(generateMultiLanguageDto("类别主键", "類別主鍵", "category_id")));
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("size").setData_type(ActionFieldDataTypeEnum.NUMBER.getCode()).setRequired("false").setFullPath(data.getFullPath() + ".size").setDescription("类别主键")
                .setLang(generateMultiLanguageDto("大小", "大小", "size")));
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("upload_user_name").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setFullPath(data.getFullPath() + ".upload_user_name").setDescription("类别主键")
                .setLang(generateMultiLanguageDto("上传用户名", "上傳用戶名", "upload_user_name")));
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("create_date").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setFullPath(data.getFullPath() + ".create_date").setDescription("类别主键")
                .setLang(generateMultiLanguageDto("创建时间", "創建時間", "create_date")));
        dataFields.add(new RelevanceApiInfo.ApiDataField().setData_name("row_data").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setFullPath(data.getFullPath() + ".row_data").setDescription("类别主键")
                .setLang(generateMultiLanguageDto("行数据", "行數據", "row_data")));
        data.setField(dataFields);
        RelevanceApiInfo.ApiDataField rowData = new RelevanceApiInfo.ApiDataField().setData_name("row_data").setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setLang(generateMultiLanguageDto("行数据", "行數據", "row_data"))
                .setDescription("行数据").setFullPath(parentPath + ".row_data");
        // row_data is added before data, so the returned list keeps that order.
        rootFields.add(rowData);
        rootFields.add(data);
        return rootFields;
    }

    private String mappingDataType(String dataType, String size) {
        // A null column type gives a null data type. The caller then writes null unless a later
        // JSON, FILE or MULTIPLE override applies.
        if (dataType == null) {
            return null;
        }
        // The lookup upper-cases the type, so "varchar" and "VARCHAR" map the same way.
        MysqlDataTypeEnum mysqlDataType = MysqlDataTypeEnum.getEnum(dataType.toUpperCase());
        switch (mysqlDataType) {
            case CHAR:
            case VARCHAR:
            case BINARY:
            case VARBINARY:
            case MULTIPLE: //下拉框多选和复选框只新增iPaaS字段类型为字符串型，这两个类型页面上选择后返回字符串
                return ActionFieldDataTypeEnum.STRING.getCode();
            case BIT:
                return ActionFieldDataTypeEnum.BOOLEAN.getCode();
            case TINYINT:
                // TINYINT with a size above 1 is numeric, and otherwise boolean. Example: size "4"
                // gives NUMERIC, while size "1" or an empty size gives BOOLEAN. A non-numeric size
                // throws NumberFormatException.
                if (StringUtils.isNotEmpty(size) && Integer.parseInt(size) > 1) {
                    return ActionFieldDataTypeEnum.NUMERIC.getCode();
                }
                return ActionFieldDataTypeEnum.BOOLEAN.getCode();
            case BOOLEAN:
                //size>1时为数字型 否则保持为布尔型
                if (StringUtils.isNotEmpty(size) && Integer.parseInt(size) > 1) {
                    // BOOLEAN with a size above 1 returns the NUMBER code rather than the NUMERIC
                    // code used for TINYINT and the integer types.
                    return ActionFieldDataTypeEnum.NUMBER.getCode();
                }
                return ActionFieldDataTypeEnum.BOOLEAN.getCode();
            case NUMERIC:
            case SMALLINT:
            case INT:
            case BIGINT:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return ActionFieldDataTypeEnum.NUMERIC.getCode();
            case DATE:
                return ActionFieldDataTypeEnum.DATE.getCode();
            case TIMESTAMP:
            case DATETIME:
                return ActionFieldDataTypeEnum.DATETIME.getCode();
            case TIME:
                return ActionFieldDataTypeEnum.TIME.getCode();
            case JSON:
            case FILE:
                return ActionFieldDataTypeEnum.OBJECT.getCode();
            default:
                // Any enum constant without a case here stops generation with a BusinessException
                // that names the original, un-upper-cased type.
                throw new BusinessException("Database value type:" + dataType + " is not supported currently");
        }
    }
}
