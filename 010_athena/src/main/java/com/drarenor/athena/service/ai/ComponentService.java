/*
 * Builds page components (AbstractComponent) for model fields. Both public builders start from
 * base. base gives each component a new random id, binds it to the field id as schema, uses the
 * field name as title and header, makes it editable, records the path, and fills its data type
 * through getDataType, which defers to the injected ActionService. getComponentFromGptField then
 * takes the type and options from the field's component for the page. inferComponentFromModelField
 * picks the type by a fixed order of checks.
 */
package com.drarenor.athena.service.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.domain.ai.GptComponent;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.service.action.ActionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The page components of model fields: the one the AI proposed for the page, or one inferred from the field (its
 * data view component, a quoted field's pick editor, a date or time picker, else an input).
 */
@Service
public class ComponentService {

    /**
     * Resolved lazily under the bean name actionServiceImpl; the proxy reaches the real bean on
     * the first getDataType call.
     */
    @Autowired
    @Lazy
    @Qualifier("actionServiceImpl")
    private ActionService actionService;

    /**
     * The DSL data type of a database type (the action data type); a blank size takes the type's default size.
     */
    public String getDataType(String fieldType, String size) {
        // With a null field type no enum lookup is made, so the size passes through unchanged.
        MysqlDataTypeEnum type = fieldType == null ? null : MysqlDataTypeEnum.getEnum(fieldType);
        // Only a blank size is replaced: for a type whose default size were 255, size "" becomes
        // "255" while size "20" stays "20".
        if (StringUtils.isBlank(size) && type != null && type.getSize() != null) {
            size = String.valueOf(type.getSize());
        }
        // The raw field type string, not the enum, goes to the mapping.
        return actionService.mappingDataType(fieldType, size);
    }

    public AbstractComponent getComponentFromGptField(String page, ModelField field, String path) {
        GptComponent gptComponent = field.getComponent(page);
        AbstractComponent component = base(field, path);
        component.setType(gptComponent.getType());
        // Options are set only when the page component has a non-empty option value, so otherwise
        // the component carries no options.
        if (gptComponent.getOption() != null && !gptComponent.getOption().isEmpty()) {
            component.setOptions(gptComponent.getOption());
        }
        return component;
    }

    public AbstractComponent inferComponentFromModelField(ModelField field, String path, List<String> quoteFields, boolean nameCodeComponentFlag,
                                                          String application, Map<String, FieldInfo> showFieldComponentTypeMap) {
        AbstractComponent component = base(field, path);
        // A null map is treated like a map with no entry for the field.
        FieldInfo fieldInfo = showFieldComponentTypeMap == null ? null : showFieldComponentTypeMap.get(field.getFieldId());
        MysqlDataTypeEnum type = field.getFieldType() == null ? null : MysqlDataTypeEnum.getEnum(field.getFieldType());
        // Order of checks: a data-view DSL wins, then a quoted field, then date and time types,
        // then INPUT; a DATE field with a DSL entry therefore gets the DSL type, not a date
        // picker.
        if (fieldInfo != null && StringUtils.isNotBlank(fieldInfo.getField_dsl())) {
            String dsl = fieldInfo.getField_dsl();
            // The DSL may be a JSON object, whose type member is used, or a bare string used as
            // the type itself: {"type":"SELECT"} and SELECT both give SELECT.
            component.setType(JSON.isValidObject(dsl) ? JSONObject.parseObject(dsl).getString("type") : dsl);
        } else if (!nameCodeComponentFlag && quoteFields != null && quoteFields.contains(field.getFieldId())) {
            component.setType("OPERATION_EDITOR");
        } else if (type == MysqlDataTypeEnum.DATE) {
            picker(component, "date", "yyyy/MM/dd");
        } else if (type == MysqlDataTypeEnum.DATETIME || type == MysqlDataTypeEnum.TIMESTAMP) {
            picker(component, "date-second", "yyyy/MM/dd HH:mm:ss");
        } else if (type == MysqlDataTypeEnum.TIME) {
            component.setType("TIMEPICKER");
        } else {
            // Also reached when the field type is null.
            component.setType("INPUT");
        }
        return component;
    }

    private AbstractComponent base(ModelField field, String path) {
        AbstractComponent component = new AbstractComponent();
        component.setId(UUID.randomUUID().toString());
        component.setSchema(field.getFieldId());
        component.setTitle(field.getFieldName());
        component.setDataType(getDataType(field.getFieldType(), field.getSize()));
        component.setEditable(true);
        component.put("path", path);
        component.put("headerName", field.getFieldName());
        // The field-name language map is turned, by a JSON round trip, into one MultiLanguageDTO
        // stored under both title and headerName, so the two keys share one object.
        Map<String, String> fieldNameLang = field.getLang() == null ? null : field.getLang().get("fieldName");
        if (fieldNameLang != null) {
            Map<String, MultiLanguageDTO> lang = new HashMap<>();
            MultiLanguageDTO title = JSONObject.parseObject(JSON.toJSONString(fieldNameLang), MultiLanguageDTO.class);
            lang.put("title", title);
            lang.put("headerName", title);
            component.setLang(lang);
        }
        return component;
    }

    private void picker(AbstractComponent component, String mode, String format) {
        component.setType("DATEPICKER");
        component.put("mode", mode);
        component.put("format", format);
        Map<String, String> formatConfig = new HashMap<>();
        formatConfig.put("value", format);
        // The format string appears three times: as format, and as both value and type inside
        // formatConfig.
        formatConfig.put("type", format);
        component.put("formatConfig", formatConfig);
    }
}
