/*
 * Turns a stored page-design model into the field list a data view can offer, and copies or
 * deletes data views in Mongo. queryDataViewFields loads the model by modelId and productCode and
 * emits the main table's fields under the model name. It wraps each child model as a collection
 * field holding its own fields under the path parent.child, and fields() maps each column type
 * through DATA_TYPE_MAP. copyDataView serialises each view of the source business object, rewrites
 * the text with the mapping and inserts the result as a new document.
 */
package com.drarenor.athena.service.dataView.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryDataViewFieldsRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryDataViewFieldsResponse;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.ResponseField;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.service.dataView.DataViewService;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataViewServiceImpl implements DataViewService {

    /** The data type a data view field has for each column type of a model field. */
    private static final Map<String, String> DATA_TYPE_MAP = new HashMap<>();

    static {
        // Column types are matched by exact key, so a lower-case or unlisted type such as TEXT
        // falls back to string in fields().
        for (String type : new String[]{"VARCHAR", "CHAR", "BINARY", "VARBINARY"}) {
            DATA_TYPE_MAP.put(type, "string");
        }
        for (String type : new String[]{"TINYINT", "SMALLINT", "INT", "BIGINT"}) {
            DATA_TYPE_MAP.put(type, "number");
        }
        for (String type : new String[]{"DECIMAL", "FLOAT", "DOUBLE", "NUMERIC"}) {
            DATA_TYPE_MAP.put(type, "numeric");
        }
        DATA_TYPE_MAP.put("BIT", "boolean");
        DATA_TYPE_MAP.put("BOOLEAN", "boolean");
        DATA_TYPE_MAP.put("DATE", "date");
        DATA_TYPE_MAP.put("TIME", "time");
        DATA_TYPE_MAP.put("DATETIME", "datetime");
        DATA_TYPE_MAP.put("TIMESTAMP", "datetime");
        DATA_TYPE_MAP.put("JSON", "object");
        DATA_TYPE_MAP.put("FILE", "file");
        DATA_TYPE_MAP.put("MULTIPLE", "multiple");
    }

    @Autowired
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private DataViewMongoDao dataViewMongoDao;

    /**
     * Returns the live static map, not a copy, so a caller that writes to it changes the mapping
     * for every later field conversion.
     */
    public static Map<String, String> getDataTypeMap() {
        return DATA_TYPE_MAP;
    }

    @Override
    public QueryDataViewFieldsResponse queryDataViewFields(QueryDataViewFieldsRequest request) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(request.getModelId(), request.getProductCode());
        // A model record without its model body is treated the same as a missing one.
        if (pageDesignModel == null || pageDesignModel.getModel() == null) {
            throw new BusinessException("模型不存在：" + request.getModelId());
        }
        Model model = pageDesignModel.getModel();
        QueryDataViewFieldsResponse response = new QueryDataViewFieldsResponse();
        // data_code is the main model's name, which also becomes the first segment of every path
        // below.
        response.setData_code(model.getName());
        response.setMainField(fields(model, model.getName()));
        List<ResponseField> subTables = new ArrayList<>();
        if (model.getChildren() != null) {
            for (Model child : model.getChildren()) {
                ResponseField subTable = new ResponseField();
                subTable.setData_name(child.getName());
                // Each child becomes one collection-valued object field. Its fullPath and
                // search_table_path are both parent.child, for example order.lines for child lines
                // of model order, and its own fields are built with that same path.
                subTable.setData_type("object");
                subTable.setIs_collection(true);
                subTable.setDescription(child.getComment());
                subTable.setCurrent_table(child.getName());
                subTable.setFullPath(model.getName() + "." + child.getName());
                subTable.setSearch_table_path(model.getName() + "." + child.getName());
                subTable.setRelateSubField(fields(child, model.getName() + "." + child.getName()));
                subTables.add(subTable);
            }
        }
        // This is set even when there are no children, so the response carries a list, possibly
        // empty, rather than null.
        response.setRelateSubField(subTables);
        return response;
    }

    /**
     * Each model field becomes a ResponseField whose search_table_path is the given path and whose
     * fullPath is path.fieldId. A model with no fields yields an empty list.
     */
    private List<ResponseField> fields(Model model, String path) {
        List<ResponseField> fields = new ArrayList<>();
        if (model.getFields() == null) {
            return fields;
        }
        for (ModelField modelField : model.getFields()) {
            ResponseField field = new ResponseField();
            field.setData_name(modelField.getFieldId());
            // Unknown or null column types default to string. For example, INT gives number and
            // DECIMAL gives numeric.
            field.setData_type(DATA_TYPE_MAP.getOrDefault(modelField.getFieldType(), "string"));
            field.setModel_data_type(modelField.getFieldType());
            field.setField_type(modelField.getType());
            field.setDescription(modelField.getFieldName());
            field.setAlias(modelField.getFieldName());
            // Boolean.TRUE.equals makes a null flag count as false.
            field.setRequired(Boolean.TRUE.equals(modelField.getNotNull()));
            field.setIs_datakey(Boolean.TRUE.equals(modelField.getIsPk()));
            field.setIs_collection(false);
            field.setCurrent_table(model.getName());
            field.setSearch_table_path(path);
            field.setFullPath(path + "." + modelField.getFieldId());
            field.setQuoteGroup(modelField.getQuoteGroup());
            if (modelField.getLang() != null) {
                // The language data is round-tripped through JSON to turn whatever type getLang
                // returns into a map of MultiLanguageDTO, keyed as in the source.
                field.setLang(JSON.parseObject(JSON.toJSONString(modelField.getLang()), new TypeReference<Map<String, MultiLanguageDTO>>() {}));
            }
            fields.add(field);
        }
        return fields;
    }

    @Override
    public void copyDataView(ApplicationCopyMappingDto applicationCopyMappingDto) {
        // Only views whose product code equals the DTO's service code and whose business code
        // matches are copied.
        List<DataView> dataViews = dataViewMongoDao.findByProductCodeAndBusinessCode(applicationCopyMappingDto.getServiceCode(), applicationCopyMappingDto.getBusinessCode());
        for (DataView dataView : dataViews) {
            String value = applicationCopyMappingDto.getGson().toJson(dataView);
            for (Map.Entry<String, String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                // Mapping keys act as regular expressions over the whole JSON text and are applied
                // in the map's iteration order, so each replacement sees the result of the
                // previous one.
                value = value.replaceAll(entry.getKey(), entry.getValue());
            }
            DataView copy = applicationCopyMappingDto.getGson().fromJson(value, DataView.class);
            UserHelper.fillCreateInfo(copy);
            UserHelper.fillEditInfo(copy);
            dataViewMongoDao.insert(copy);
        }
    }

    @Override
    public void deleteDataView(String code) {
        // Deletion is by view code only, with no check on product or business.
        dataViewMongoDao.deleteByCode(code);
    }
}
