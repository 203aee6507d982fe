/*
 * Turns a page-design Model into ActionMetaData whose response_object is a tree of
 * ApiDataFieldMetadataDTO nodes. The public entry builds a root object node for the model and
 * walks its fields. Simple fields become leaves typed by mapping their database column type.
 * Collection fields become array nodes that recurse into the matching child model. Quote-query
 * fields add their own leaf plus their associated fields as siblings. Each node gets a dot-joined
 * path from the model name, a required flag, a business-key flag and a three-language description
 * whose zh_TW text comes from the translation service.
 */
package com.drarenor.athena.service.action.impl;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.ActionFieldDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.translate.TranslateService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean that keeps no per-call state of its own besides the two injected services; each call
 * builds its node lists fresh.
 */
@Service
public class ModelToActionMetaDataUtils {

    /**
     * Supplies preset model-driven field configuration looked up by model name.
     */
    @Autowired
    private PresetDataService presetDataService;
    /**
     * Produces the zh_TW description text for each node from its Chinese name and the current
     * operation.
     */
    @Autowired
    private TranslateService translateService;

    /**
     * When operation equals the DELETE code, response_object is left unset; any other operation
     * gets a root node built as a response, so operation, category and tableType decide the array
     * shape and which child tables appear.
     */
    public ActionMetaData modelToActionMetaDataResponse(Model model , String operation, String category,String tableType) {
        ActionMetaData actionMetaData = new ActionMetaData();
        //设置response_object
        if (!OperationEnum.DELETE.getCode().equals(operation)) {
            actionMetaData.setResponse_object(generateRootField(model, operation, category, tableType, "response", "product_response"));
        }
        return actionMetaData;
    }

    private ApiDataFieldMetadataDTO generateRootField(Model model, String operation, String category, String tabletype, String type,String resFlag) {
        ApiDataFieldMetadataDTO apiData = new ApiDataFieldMetadataDTO();
        apiData.setData_name(model.getName());
        apiData.setData_type(ActionFieldDataTypeEnum.OBJECT.getCode());
        apiData.setRequired("true");
        apiData.setIs_datakey("false");
        // The root defaults to an array; the check below turns it into a single object only for a
        // GET response on a childTable whose category is neither SIGN-DOCUMENT nor
        // TREEDATA-SINGLE-DOCUMENT, while the same GET on a mainTable stays an array.
        apiData.setIs_array(true);
        if (!"SIGN-DOCUMENT".equals(category) && !"TREEDATA-SINGLE-DOCUMENT".equals(category) && OperationEnum.GET.getCode().equals(operation) && "childTable".equals(tabletype) && "response".equals(type)) {
            apiData.setIs_array(false);
        }
        if (OperationEnum.CREATE.getCode().equals(operation) || OperationEnum.UPDATE.getCode().equals(operation)) {
            apiData.setIs_array(true);
        }
        apiData.setIs_businesskey(false);
        apiData.setFullPath(model.getName());
        // The model comment is the zh_CN text, the translation service's zh_TW result for it is
        // zh_TW, and the model name is en_US.
        apiData.setDescription(generateMultiLanguageDto(model.getComment(),
                translateService.getTranslateLocaleByOperation(model.getComment(),"zh_TW",operation),
                model.getName()));
        // Collects the root's direct child nodes; the helper methods append to this list in field
        // order.
        List<ApiDataFieldMetadataDTO> childField = new ArrayList<>();
        List<String> listFieldIds;
        if(resFlag.equals("product_request")){
            List<ModelField> systemFields = presetDataService.getModelDrivenFieldsConfig(model.getName());
            listFieldIds = systemFields.stream().map(ModelField::getFieldId).distinct().collect(Collectors.toList());
            listFieldIds.add("manage_status");
        }else{
            listFieldIds = new ArrayList<>();
        }

        List<ModelIndex> modelIndex = model.getIndex();
        // Fields are handled in model order. A simple field whose id is already in the list is
        // dropped by generateSimpleField. A field of any type other than simple, collection or
        // quote query adds nothing.
        model.getFields().forEach(field -> {
            if (FieldTypeEnum.SIMPLE.getCode().equals(field.getType())) {
                if(resFlag.equals("product_request") && listFieldIds.contains(field.getFieldId())){
                    return;
                }
                // isMF true marks a field of the root model, which changes when id becomes
                // optional.
                generateSimpleField(field, modelIndex, childField, model.getName(), operation,true);
            } else if (FieldTypeEnum.COLLECTION.getCode().equals(field.getType())) {
                // 去除系统字段
                Model childModel = model.getChildren().stream().filter(mo -> mo.getName().equals(field.getFieldId())).findAny().orElse(null);
                // For a GET response on a mainTable with a category other than the two
                // single-document ones, child models flagged isSystem are left out, and a null
                // flag counts as not system; in every other case the collection is emitted.
                if(!"SIGN-DOCUMENT".equals(category) && !"TREEDATA-SINGLE-DOCUMENT".equals(category) && OperationEnum.GET.getCode().equals(operation) && "mainTable".equals(tabletype) && "response".equals(type)) {

                    if(childModel.getIsSystem() == null || !childModel.getIsSystem()) {
                        generateCollectionField(field, modelIndex, childField, childModel, model.getName(), operation,listFieldIds,resFlag);
                    }
                }
                else {
                    generateCollectionField(field, modelIndex, childField, childModel, model.getName(), operation,listFieldIds,resFlag);
                }
            } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                generateQuoteField(field, childField, model.getName(), operation);
            }
        });
        apiData.setField(childField);
        return apiData;
    }

    /**
     * 追加collection 字段
     *
     * @param modelField
     * @param index
     * @param childField
     * @param childModel
     * @param parentFieldId
     */
    private void generateCollectionField(ModelField modelField, List<ModelIndex> index, List<ApiDataFieldMetadataDTO> childField, Model childModel, String parentFieldId, String operation,List<String> listFieldIds,String resFlag) {
        // A collection always becomes an optional array of objects whose path extends the
        // parent's; for example, parent order and field lines give order.lines.
        ApiDataFieldMetadataDTO adf = new ApiDataFieldMetadataDTO();
        adf.setData_name(modelField.getFieldId());
        adf.setData_type(ActionFieldDataTypeEnum.OBJECT.getCode());
        adf.setRequired("false");

        adf.setIs_datakey("false");
        adf.setIs_array(true);
        adf.setIs_businesskey(false);
        adf.setFullPath(parentFieldId + "." + modelField.getFieldId());
        adf.setDescription(generateMultiLanguageDto(modelField.getFieldName(),
                translateService.getTranslateLocaleByOperation(modelField.getFieldName(),"zh_TW",operation),
                modelField.getFieldId()));
        List<ApiDataFieldMetadataDTO> childField2 = new ArrayList<>();
        // Child fields go into a fresh list so they nest under this node. Simple ones are treated
        // as non-root (isMF false) and are checked against the index list passed in. A nested
        // collection receives this child model's own index and recurses to any depth.
        childModel.getFields().forEach(field -> {
            if (FieldTypeEnum.SIMPLE.getCode().equals(field.getType())) {
                if(resFlag.equals("product_request") && listFieldIds.contains(field.getFieldId())){
                    return;
                }else{
                    generateSimpleField(field, index, childField2, adf.getFullPath(), operation,false);
                }
            } else if (FieldTypeEnum.COLLECTION.getCode().equals(field.getType())) {
                Model childModel2 = childModel.getChildren().stream().filter(mo -> mo.getName().equals(field.getFieldId())).findAny().orElse(null);
                generateCollectionField(field, childModel.getIndex(), childField2, childModel2, adf.getFullPath(), operation,listFieldIds,resFlag);
            } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                generateQuoteField(field, childField2, adf.getFullPath(), operation);
            }
        });
        adf.setField(childField2);
        // The node is appended to the caller's list only after its whole subtree is built.
        childField.add(adf);
    }

    /**
     * A quote-query field becomes a scalar leaf typed from its column type; required is the
     * notNull value as a string, and false when notNull is null.
     */
    private void generateQuoteField(ModelField modelField, List<ApiDataFieldMetadataDTO> childField, String parentFieldId, String operation) {
        ApiDataFieldMetadataDTO adf = new ApiDataFieldMetadataDTO();
        adf.setData_name(modelField.getFieldId());
        adf.setData_type(mappingDataType(modelField.getFieldType(), modelField.getSize()));
        adf.setRequired(modelField.getNotNull() != null ? modelField.getNotNull().toString() : "false");
        adf.setIs_datakey("false");
        adf.setIs_businesskey(false);
        adf.setIs_array(false);
        adf.setFullPath(parentFieldId + "." + modelField.getFieldId());
        adf.setDescription(generateMultiLanguageDto(modelField.getFieldName(),
                translateService.getTranslateLocaleByOperation(modelField.getFieldName(),"zh_TW",operation),
                modelField.getFieldId()));
        childField.add(adf);
        // Associated fields go into the same list under the parent path, so they are siblings of
        // the quote field, not its children. They get an empty index, so they never count as
        // business keys, and names already present are skipped.
        AssociatedInfo associatedInfo = modelField.getAssociatedInfo();
        if (null != associatedInfo && CollUtil.isNotEmpty((associatedInfo.getAssociatedFields()))) {
            associatedInfo.getAssociatedFields().forEach(field -> {
                generateSimpleField(field, new ArrayList<>(), childField, parentFieldId, operation,false);
            });
        }
    }

    /**
     * 追加 simple类型字段
     *
     * @param modelField
     * @param index
     * @param childField
     * @param parentFieldId
     */
    private void generateSimpleField(ModelField modelField, List<ModelIndex> index, List<ApiDataFieldMetadataDTO> childField, String parentFieldId, String operation,Boolean  isMF) {
        ApiDataFieldMetadataDTO adf = new ApiDataFieldMetadataDTO();
        //已存在同名字段则跳过
        ApiDataFieldMetadataDTO hasExist =  childField.stream().filter(cf -> cf.getData_name().equals(modelField.getFieldId())).findFirst().orElse(null);
        if(hasExist != null){
            return;
        }
        adf.setData_name(modelField.getFieldId());
        adf.setData_type(mappingDataType(modelField.getFieldType(), modelField.getSize()));
        adf.setDbFieldType(modelField.getFieldType());
        String required = modelField.getNotNull() != null ? modelField.getNotNull().toString() : "false";
        adf.setRequired(required);
        /*id 字段在新增(子表含更新)时非必填*/
        if("id".equals(modelField.getFieldId()) && isMF && OperationEnum.CREATE.getCode().equals(operation)){
            adf.setRequired("false");
        }else if("id".equals(modelField.getFieldId()) && !isMF && (OperationEnum.CREATE.getCode().equals(operation) || OperationEnum.UPDATE.getCode().equals(operation))){
            adf.setRequired("false");
        }

        // is_datakey holds the same answer as is_businesskey, but as the string true or false.
        adf.setIs_datakey(isBusinessKey(modelField.getFieldId(), index).toString());
        adf.setIs_businesskey(isBusinessKey(modelField.getFieldId(), index));
        adf.setIs_array(false);
        adf.setFullPath(parentFieldId + "." + modelField.getFieldId());
        // JSON and FILE columns, which map to OBJECT, also get the fixed attachment structure as
        // their children.
        if (modelField.getFieldType().equals(MysqlDataTypeEnum.JSON.getCode()) || modelField.getFieldType().equals(MysqlDataTypeEnum.FILE.getCode())) {
            List<ApiDataFieldMetadataDTO> apiDataFieldMetadataDTOS = generateAttachFields(adf.getFullPath());
            adf.setField(apiDataFieldMetadataDTOS);
        }
        adf.setDescription(generateMultiLanguageDto(modelField.getFieldName(),
                translateService.getTranslateLocaleByOperation(modelField.getFieldName(),"zh_TW",operation),
                modelField.getFieldId()));
        childField.add(adf);
    }

    /**
     * Only the first index of type unique is consulted. With indexes unique(a,b) then unique(c), a
     * and b return true but c returns false. tenantsid is always false, and a null or empty index
     * list, or a first unique index without members, also gives false.
     */
    private Boolean isBusinessKey(String fieldId, List<ModelIndex> modelIndex) {
        //添加特殊字段 不是唯一键 特殊处理
        if("tenantsid".equals(fieldId)){
            return false;
        }
        List<ModelIndex> index = CollUtil.isNotEmpty(modelIndex) ? modelIndex : new ArrayList<>();
        List<ModelIndex> unique = index.stream().filter(in -> in.getType().equals("unique")).collect(Collectors.toList());
        if (CollUtil.isNotEmpty(unique) && CollUtil.isNotEmpty(unique.get(0).getMember())) {
            return unique.get(0).getMember().contains(fieldId);
        }
        return false;
    }

    /**
     * 附件字段处理逻辑
     *
     * @param parentPath
     * @return
     */
    private List<ApiDataFieldMetadataDTO> generateAttachFields(String parentPath) {
        // Returns two nodes under parentPath: a row_data string, then a required data array of
        // objects. Its eight optional children are all strings except the numeric size. For
        // example, parent doc.file gives doc.file.data.size.
        List<ApiDataFieldMetadataDTO> rootFields = new ArrayList<>();
        List<ApiDataFieldMetadataDTO> dataFields = new ArrayList<>();
        // The chained setters return the DTO itself, so each node is configured in one expression;
        // data's path is set here because every child path below is built from it.
        ApiDataFieldMetadataDTO data = new ApiDataFieldMetadataDTO().setData_name("data").setData_type(ActionFieldDataTypeEnum.OBJECT.getCode())
                .setRequired("true").setIs_datakey("false").setIs_businesskey(false).setIs_array(true).setFullPath(parentPath + ".data")
                .setDescription(generateMultiLanguageDto("数据", "數據", "data"));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("id")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setDescription(generateMultiLanguageDto("主键", "主键", "id")).setFullPath(data.getFullPath() + ".id"));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("name")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setFullPath(data.getFullPath() + ".name")
                .setDescription(generateMultiLanguageDto("名称", "名称", "name")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("category")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setFullPath(data.getFullPath() + ".category")
                .setDescription(generateMultiLanguageDto("类别", "類別", "category")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("category_id")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setFullPath(data.getFullPath() + ".category_id")
                .setDescription(generateMultiLanguageDto("类别主键", "類別主鍵", "category_id")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("size")
                .setData_type(ActionFieldDataTypeEnum.NUMBER.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setFullPath(data.getFullPath() + ".size")
                .setDescription(generateMultiLanguageDto("大小", "大小", "size")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("upload_user_name")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setFullPath(data.getFullPath() + ".upload_user_name")
                .setDescription(generateMultiLanguageDto("上传用户名", "上傳用戶名", "upload_user_name")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("create_date")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setFullPath(data.getFullPath() + ".create_date")
                .setDescription(generateMultiLanguageDto("创建时间", "創建時間", "create_date")));
        dataFields.add(new ApiDataFieldMetadataDTO().setData_name("row_data")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setFullPath(data.getFullPath() + ".row_data")
                .setDescription(generateMultiLanguageDto("行数据", "行數據", "row_data")));
        data.setField(dataFields);
        ApiDataFieldMetadataDTO rowData = new ApiDataFieldMetadataDTO().setData_name("row_data")
                .setData_type(ActionFieldDataTypeEnum.STRING.getCode()).setRequired("false").setIs_datakey("false").setIs_businesskey(false)
                .setIs_array(false).setDescription(generateMultiLanguageDto("行数据", "行數據", "row_data")).setFullPath(parentPath + ".row_data");
        // row_data comes first and data second in the returned list.
        rootFields.add(rowData);
        rootFields.add(data);
        return rootFields;
    }

    /**
     * 处理数据类型映射逻辑
     *
     * @param dataType
     * @return
     */
    public String mappingDataType(String dataType, String size) {
        // dataType is upper-cased before the enum lookup, so a lower-case varchar maps like
        // VARCHAR; a null dataType throws before any mapping.
        MysqlDataTypeEnum mysqlDataType = MysqlDataTypeEnum.getEnum(dataType.toUpperCase());
        switch (mysqlDataType) {
            case CHAR:
            case VARCHAR:
            case BINARY:
            case VARBINARY:
                return ActionFieldDataTypeEnum.STRING.getCode();
            case BIT:
                return ActionFieldDataTypeEnum.BOOLEAN.getCode();
            case TINYINT:
            case BOOLEAN:
                // Size decides TINYINT and BOOLEAN: size 1 gives BOOLEAN and size 4 gives NUMBER.
                // Size must parse as an int, so a null or non-numeric size throws
                // NumberFormatException.
                if (Integer.parseInt(size) > 1) {
                    return ActionFieldDataTypeEnum.NUMBER.getCode();
                } else {
                    return ActionFieldDataTypeEnum.BOOLEAN.getCode();
                }
            case NUMERIC:
            case SMALLINT:
            case INT:
            case BIGINT:
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return ActionFieldDataTypeEnum.NUMBER.getCode();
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
                // Any enum constant not listed above ends here as a BusinessException that names
                // the type string as passed in.
                throw new BusinessException("Database value type:" + dataType + " is not supported currently");
        }
    }

    /**
     * Arguments are positional: first zh_CN, then zh_TW, then en_US. Callers pass the Chinese
     * name, its zh_TW translation and the identifier.
     */
    private MultiLanguageDTO generateMultiLanguageDto(String cn, String tw, String en) {
        MultiLanguageDTO re = new MultiLanguageDTO();
        re.setZh_CN(cn);
        re.setZh_TW(tw);
        re.setEn_US(en);
        return re;
    }
}
