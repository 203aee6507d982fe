/*
 * Builds front-end layout DSL trees (a layout with a toolbar header, a form list, editable tables
 * and tab groups) from API field metadata, or builds a table from a data view's field list. The
 * API path starts at generateFormListByESP. It creates the header through getHeader, which builds
 * the copy field list with generateFileNamesForCopy. It then turns scalar fields into form
 * components and hands nested object fields to generateAthenaTableByESP or generateChildTabByESP,
 * which build columns through getGirdColumnDefListByAction and getEspComponents. uploadFlag
 * decides everywhere whether an object field is an attachment or a child table. The only shared
 * state is the two constant name lists, and every generated node gets a fresh random UUID, so two
 * runs over the same input give different ids.
 */
package com.drarenor.athena.service.dataEntry;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.DataBaseFieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.FormComponent;
import com.drarenor.athena.domain.dsl.component.GirdColumnDef;
import com.drarenor.athena.domain.dsl.component.GridComponent;
import com.drarenor.athena.domain.dsl.component.dsldetail.DslLayoutTab;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutContent;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutCopyConfig;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutHeader;
import com.drarenor.athena.domain.dsl.component.dsldetail.ToolBarItem;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.FieldDslInfo;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.SelectOptionDSL;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean with no mutable instance state: every method builds new objects from its arguments
 * and the two constant lists below, so it can be called concurrently.
 */
@Slf4j
@Component
public class DslGenerateUtils {
    /**
     * The three operating-entity field names; they are merged into one EOC_SELECT column only when
     * all three occur in a table's fields, and are dropped from the table otherwise.
     */
    private static final List<String> eocList = Stream.of( "eoc_company_id", "eoc_site_id", "eoc_region_id").collect(Collectors.toList());
    /**
     * Audit and tenant field names that never become table columns in either the API-metadata or
     * the data-view path.
     */
    private static final List<String> systemFieldList = Stream.of( "manage_status", "tenantsid", "tenant_id", "create_by", "create_date", "modified_by", "modified_date", "creator_name", "modifier_name").collect(Collectors.toList());

    /**
     * 表单
     * @param fields
     * @param dataSourceName
     * @return
     */
    public GridComponent generateFormListByESP(List<ApiDataFieldMetadataDTO> fields, String dataSourceName, String category, String uploadPath) {
        // category must be non-null because equals is called on it. For SIGN-DOCUMENT the result
        // is a bare GridComponent with no type, id, header or content.
        if (category.equals("SIGN-DOCUMENT")) {
            return new GridComponent();
        }
        GridComponent gridComponent = new GridComponent();
        gridComponent.setType("LAYOUT");
        gridComponent.setId(UUID.randomUUID().toString());

        // The header toolbar is built from the full field list, including nested object fields, so
        // its copy configuration covers business keys at every depth.
        LayoutHeader header = getHeader(dataSourceName, fields);
        gridComponent.setHeader(header);
        // First pass: childrenNum counts object fields that are real child tables (not
        // attachments). It is only used below as the gate for adding child tables.
        int childrenNum = 0;
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
            String dataType = apiDataFieldMetadataDTO.getData_type();
            if ("object".equals(dataType)) {
                boolean uploadFlag = uploadFlag(apiDataFieldMetadataDTO.getField());
                // Attachment objects are deliberately not counted, so a form whose only objects
                // are uploads gets no child-table section.
                if (uploadFlag) {

                } else {
                    childrenNum++;
                }
            }
        }

        // Components keep the order of the input fields, because both the upload and scalar
        // branches append in the same loop.
        List<Map<String, Object>> components = new ArrayList();
        //2.画面为 单单身 或 双单身 的表头组件
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
            String dataType = apiDataFieldMetadataDTO.getData_type();
            String dataName = apiDataFieldMetadataDTO.getData_name();
            if ("object".equals(dataType)) {
                //3.画面是双单身则表头处理上传
                boolean uploadFlag = uploadFlag(apiDataFieldMetadataDTO.getField());
                // An object field recognised as an attachment becomes a FORM_UPLOAD component;
                // other object fields add nothing here and are turned into tables after this loop.
                if (uploadFlag) {
                    AbstractComponent formUploadColumnDef = getFormUploadColumnDef(dataSourceName, dataName, uploadPath);
                    components.add(formUploadColumnDef);
                }
                //若为单身姑且不处理，后续直接进行处理
            } else {
                // The scalar field is wrapped in a ModelField so generateAbstractComponent can be
                // reused. The description must be non-null, and its zh_CN text becomes the display
                // name.
                ModelField field = new ModelField();
                field.setFieldId(apiDataFieldMetadataDTO.getData_name());
                field.setFieldType(dataType);
                MultiLanguageDTO<String> description = apiDataFieldMetadataDTO.getDescription();
                String fieldName = description.getZh_CN();
                field.setFieldName(fieldName);
                //设置对应的语言
                Map<String, Map<String, String>> fieldNameLang = new HashMap<>();
                Map<String, String> langMap = new HashMap<>();
                langMap.put("zh_CN", description.getZh_CN());
                langMap.put("zh_TW", description.getZh_TW());
                langMap.put("en_US", description.getEn_US());
                fieldNameLang.put("fieldName", langMap);
                field.setLang(fieldNameLang);

                //设置 组件属性
                AbstractComponent abstractComponent = generateAbstractComponent(field, dataSourceName);
                //3.2设置初始化组件类型为INPUT
                String componentType = "INPUT";
                //3.3根据数据类型设置日期、时间组件
                if (MysqlDataTypeEnum.DATE.getCode().equalsIgnoreCase(dataType)) {
                    componentType = "DATEPICKER";
                    abstractComponent.put("mode", "date");
                    abstractComponent.put("format", "yyyy/MM/dd");
                    Map<String, String> formatConfig = new HashMap<>();
                    formatConfig.put("value", "yyyy/MM/dd");
                    formatConfig.put("type", "yyyy/MM/dd");
                    abstractComponent.put("formatConfig", formatConfig);
                } else if (MysqlDataTypeEnum.DATETIME.getCode().equalsIgnoreCase(dataType)
                        || MysqlDataTypeEnum.TIMESTAMP.getCode().equalsIgnoreCase(dataType)) {
                    componentType = "DATEPICKER";
                    abstractComponent.put("mode", "date-second");
                    abstractComponent.put("format", "yyyy/MM/dd HH:mm:ss");
                    Map<String, String> formatConfig = new HashMap<>();
                    formatConfig.put("value", "yyyy/MM/dd HH:mm:ss");
                    formatConfig.put("type", "yyyy/MM/dd HH:mm:ss");
                    formatConfig.put("mode", "date-second");
                    abstractComponent.put("formatConfig", formatConfig);
                }else if (MysqlDataTypeEnum.TIME.getCode().equalsIgnoreCase(dataType)) {
                    componentType = "TIMEPICKER";
                }
                abstractComponent.setType(componentType);
                // generateAbstractComponent assigns no id, so each form component gets its UUID
                // here.
                abstractComponent.setId(UUID.randomUUID().toString());
                components.add(abstractComponent);
            }
        }
        //4.若为单身执行处理单身
        if (childrenNum >= 1) {
            //若为双单身画面，进行处理
            if (category.equals("DOUBLE-DOCUMENT")) {
                // count caps DOUBLE-DOCUMENT at two child tables. With three non-upload object
                // fields, the first two become tables and the third is skipped, because the loop
                // continues once count reaches 2.
                int count = 0;
                for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
                    if (count >= 2) {
                        continue;
                    }
                    String dataType = apiDataFieldMetadataDTO.getData_type();
                    String dataName = apiDataFieldMetadataDTO.getData_name();
                    if ("object".equals(dataType)) {
                        boolean uploadFlag = uploadFlag(apiDataFieldMetadataDTO.getField());
                        if (uploadFlag) {

                        } else {
                            // Each child table is built with the data source name as its parent
                            // path and the object field's name as its schema, so its columns sit
                            // under a path such as "order.items".
                            GridComponent gridComponentChild = generateAthenaTableByESP(apiDataFieldMetadataDTO.getField(), dataSourceName, dataName, category, uploadPath, true);
                            components.add(gridComponentChild);
                            count++;
                        }
                    }
                }
            } else if (category.equals("DOUBLE-DOCUMENT-MULTI")) {
                // DOUBLE-DOCUMENT-MULTI places every non-upload object field in one TABS component
                // instead, one tab per child table with no cap.
                AbstractComponent abstractComponent = generateChildTabByESP(fields, dataSourceName, category, uploadPath);
                components.add(abstractComponent);

            }
        }
        // All header components and child tables end up as the group of one FORM_LIST bound to the
        // data source name. This form is the only entry in the layout content.
        FormComponent formComponent = new FormComponent();
        formComponent.setId(UUID.randomUUID().toString());
        formComponent.setType("FORM_LIST");
        formComponent.setSchema(dataSourceName);
        formComponent.setDataType("object");
        formComponent.setImportant(false);
        formComponent.setGroup(components);
        formComponent.setTitle("");
        formComponent.setDirection("ROW");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_TW("");
        multiLanguageDTO.setEn_US("");
        multiLanguageDTO.setZh_CN("");
        lang.put("title", multiLanguageDTO);
        formComponent.setLang(lang);

        // One empty top-right slot of height 140 is attached; the table builders below add the
        // same slot shape.
        List<Map<String, Object>> slots = new ArrayList<>();
        Map<String, Object> slot = new HashMap<>();
        slot.put("select", "slot-top-right");
        slot.put("height", 140);
        slot.put("group", new ArrayList<>());
        slots.add(slot);
        formComponent.setSlots(slots);

        LayoutContent content = new LayoutContent();
        List<Map<String, Object>> group = new ArrayList<>();
        group.add(formComponent);
        content.setGroup(group);
        gridComponent.setContent(content);

        return gridComponent;
    }

    /**
     * 创建单身组件
     * @param actionFields
     * @param path
     * @param schema
     * @return
     */
    public GridComponent generateAthenaTableByESP(List<ApiDataFieldMetadataDTO> actionFields, String path, String schema, String category, String uploadPath, boolean editable) {
        // Column path is the parent path plus the schema. For example, path "order" and schema
        // "items" give "order.items", while a blank path gives just "items".
        String nextPath = "";
        if (StringUtils.isBlank(path)) {
            nextPath = schema;
        } else {
            nextPath = path + "." + schema;
        }
        //1.生成表头
        List<GirdColumnDef> girdColumnDefList = getGirdColumnDefListByAction(actionFields, nextPath, uploadPath, schema, editable);
        GridComponent gridComponent = new GridComponent();
        gridComponent.setType("ATHENA_TABLE");
        gridComponent.setId(UUID.randomUUID().toString());
        // The table itself keeps the parent path, while its columns use the extended nextPath
        // computed above.
        gridComponent.setPath(path);
        gridComponent.setDataType("array");
        gridComponent.setTableTitle("");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_TW("");
        multiLanguageDTO.setEn_US("");
        multiLanguageDTO.setZh_CN("");
        lang.put("tableTitle", multiLanguageDTO);
        gridComponent.setLang(lang);
        gridComponent.setCheckbox(true);
        gridComponent.setSaveColumnsWidth(true);
        gridComponent.setSuppressAutoAddRow(true);
        gridComponent.setDisabledUserDefined(true);
        // The table is always marked editable; the editable argument only reaches the column
        // components.
        gridComponent.setEditable(true);
        gridComponent.setSchema(schema);
        gridComponent.setColumnDefs(girdColumnDefList);
        // The advanced-search button is listed under hideDefaultToolbar, and no default sort order
        // is configured.
        JSONObject setting = new JSONObject();
        setting.put("orderFields", new ArrayList<>());
        setting.put("hideDefaultToolbar", ListUtil.toList("advanced-search"));
        gridComponent.setSetting(setting);
        List<Map<String, Object>> slots = new ArrayList<>();
        Map<String, Object> slot = new HashMap<>();
        slot.put("select", "slot-top-right");
        slot.put("height", 140);
        slot.put("group", new ArrayList<>());
        slots.add(slot);
        gridComponent.setSlots(slots);
        // Single-document and tree categories turn off checkbox operations and re-enable automatic
        // row adding, overriding the true value set above; all other categories keep auto-add
        // suppressed and allow checkbox operations.
        if (category.equals("SIGN-DOCUMENT")
                || category.equals("TREEDATA-SINGLE-DOCUMENT")) {
            gridComponent.setCheckboxOperation(false);
            gridComponent.setSuppressAutoAddRow(false);
        } else {
            gridComponent.setCheckboxOperation(true);
        }
        return gridComponent;
    }

    /**
     * 通过dataview生成表格
     * @param dataView
     * @param category
     * @param uploadPath
     * @return
     */
    public GridComponent generateAthenaTableByDataView(DataView dataView, String category, String uploadPath) {
        // The data view's code serves as both the column path and the table schema. The table path
        // is left null below, unlike the API-metadata variant, which stores the parent path.
        String path = dataView.getCode();
        //1.生成表头
        List<GirdColumnDef> girdColumnDefList = getDataViewGirdColumnDefList(dataView, path, uploadPath);
        GridComponent gridComponent = new GridComponent();
        gridComponent.setType("ATHENA_TABLE");
        gridComponent.setId(UUID.randomUUID().toString());
        gridComponent.setPath(null);
        gridComponent.setDataType("array");
        gridComponent.setTableTitle("");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_TW("");
        multiLanguageDTO.setEn_US("");
        multiLanguageDTO.setZh_CN("");
        lang.put("tableTitle", multiLanguageDTO);
        gridComponent.setLang(lang);
        gridComponent.setCheckbox(true);
        gridComponent.setSaveColumnsWidth(true);
        gridComponent.setSuppressAutoAddRow(true);
        gridComponent.setDisabledUserDefined(true);
        gridComponent.setEditable(true);
        gridComponent.setSchema(path);
        gridComponent.setColumnDefs(girdColumnDefList);
        JSONObject setting = new JSONObject();
        setting.put("orderFields", new ArrayList<>());
        setting.put("hideDefaultToolbar", ListUtil.toList("advanced-search"));
        gridComponent.setSetting(setting);
        List<Map<String, Object>> slots = new ArrayList<>();
        Map<String, Object> slot = new HashMap<>();
        slot.put("select", "slot-top-right");
        slot.put("height", 140);
        slot.put("group", new ArrayList<>());
        slots.add(slot);
        gridComponent.setSlots(slots);
        // Same category rule as generateAthenaTableByESP: single-document and tree categories
        // disable checkbox operations and allow automatic row adding.
        if (category.equals("SIGN-DOCUMENT")
                || category.equals("TREEDATA-SINGLE-DOCUMENT")) {
            gridComponent.setCheckboxOperation(false);
            gridComponent.setSuppressAutoAddRow(false);
        } else {
            gridComponent.setCheckboxOperation(true);
        }
        return gridComponent;
    }

    /**
     * 获取dataview表头信息
     * @param dataView
     * @param path
     * @param uploadPath
     * @return
     */
    private List<GirdColumnDef> getDataViewGirdColumnDefList(DataView dataView, String path, String uploadPath) {
        // Only the view's shown fields become columns, in their stored order. getViewShowFields()
        // and its field list must be non-null.
        List<GirdColumnDef> girdColumnDefList = new ArrayList<>();
        for (FieldInfo fieldInfo : dataView.getViewShowFields().getField()) {
            //获取dataView中的字段
            String fieldId = fieldInfo.getData_name();
            //默认字段跳过
            if (systemFieldList.contains(fieldId) || StringUtils.equals(fieldId, "manage_status")) {
                continue;
            }
            GirdColumnDef girdColumnDef = new GirdColumnDef();
            girdColumnDef.setHeaderName(fieldInfo.getAlias());
            Map<String, MultiLanguageDTO> multiLang = new HashMap<>();
            //获取对应的语言信息
            Map<String, MultiLanguageDTO> lang = fieldInfo.getLang();
            // The field's lang map must be non-null. Its "alias" entry supplies the header
            // translations, and a missing entry leaves the header text without translations.
            MultiLanguageDTO name = lang.get("alias");
            multiLang.put("headerName", name);
            girdColumnDef.setLang(multiLang);
            girdColumnDef.setPath(path);
            //根据dataview上字段的信息，设置长度，若为-1设置为160的长度
            Integer width = DataBaseFieldTypeEnum.getWidth(fieldInfo.getData_type().toUpperCase());
            girdColumnDef.setWidth(width);
            if(width == -1){
                girdColumnDef.setWidth(160);
            }
            girdColumnDef.setLevel(0);
            ModelField modelField = new ModelField();
            modelField.setFieldId(fieldId);
            modelField.setFieldName(fieldInfo.getAlias());
            modelField.setFieldType(fieldInfo.getData_type());
            // Each column holds exactly one component, built from the field's stored DSL settings.
            List<AbstractComponent> components = getDataViewComponents(fieldInfo, path, uploadPath, fieldInfo.getField_dsl());
            girdColumnDef.setColumns(components);
            girdColumnDefList.add(girdColumnDef);
        }
        return girdColumnDefList;
    }

    /*
    获取表头信息
     */
    private List<GirdColumnDef> getGirdColumnDefListByAction(List<ApiDataFieldMetadataDTO> actionFields, String path, String uploadPath, String dataSourceName, boolean editable) {
        List<GirdColumnDef> girdColumnDefList = new ArrayList<>();
        // Primary-key-style field name for this table. With dataSourceName "items", a field named
        // "items_id" is excluded from the columns.
        String idField = dataSourceName + "_id";
        boolean eocFlag = false;
        // A null or empty field list returns an empty column list before the EOC scan would
        // iterate it.
        if (CollectionUtils.isEmpty(actionFields)) {
            return girdColumnDefList;
        }
        //判断是否拥有营运公司编码字段，若拥有 添加营运公司编码
        boolean eocCompany = false;
        boolean eocSite = false;
        boolean eocRegion = false;
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : actionFields) {
            String dataName = apiDataFieldMetadataDTO.getData_name();
            if (dataName.equals("eoc_company_id")) {
                eocCompany = true;
            }
            if (dataName.equals("eoc_site_id")) {
                eocSite = true;
            }
            if (dataName.equals("eoc_region_id")) {
                eocRegion = true;
            }
            if (eocCompany && eocSite && eocRegion) {
                eocFlag = true;
                break;
            }
        }
        boolean eocHasDealFlag = false;
        // Second pass builds the columns in input order. eocHasDealFlag ensures the merged EOC
        // column is emitted at most once.
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : actionFields) {
            String dataType = apiDataFieldMetadataDTO.getData_type();
            String dataName = apiDataFieldMetadataDTO.getData_name();
            //跳过默认字段
            if (systemFieldList.contains(dataName) || idField.equals(dataName)) {
                continue;
            }
            //1.是单身的情况
            if ("object".equals(dataType)) {
                boolean uploadFlag = uploadFlag(apiDataFieldMetadataDTO.getField());
                if (uploadFlag) {
                    GirdColumnDef athenaTableUploadColumnDef = getAthenaTableUploadColumnDef(dataSourceName, uploadPath, apiDataFieldMetadataDTO, editable);
                    girdColumnDefList.add(athenaTableUploadColumnDef);
                }
            }  else {
                // EOC fields never get their own columns. With all three present, the first one
                // met is replaced by a single EOC_SELECT column at that position. With only one or
                // two present, for example just eoc_company_id, they are all silently dropped.
                if (eocList.contains(dataName)) {
                    if (eocFlag && !eocHasDealFlag) {
                        GirdColumnDef eocGirdColumnDef = getEocGirdColumnDef(path, editable);
                        girdColumnDefList.add(eocGirdColumnDef);
                        eocHasDealFlag = true;
                    }
                    continue;
                }
                String fieldId = dataName;
                MultiLanguageDTO<String> description = apiDataFieldMetadataDTO.getDescription();
                //根据中文来设置对应的别名
                String headerName = description.getZh_CN().toString();
                GirdColumnDef girdColumnDef = new GirdColumnDef();
                girdColumnDef.setHeaderName(headerName);
                Map<String, MultiLanguageDTO> multiLang = new HashMap<>();
                multiLang.put("headerName", description);
                girdColumnDef.setLang(multiLang);
                girdColumnDef.setPath(path);
                //根据字段类型设置长度，若为-1或0设置为160的长度
                Integer width = DataBaseFieldTypeEnum.getWidth(apiDataFieldMetadataDTO.getData_type().toUpperCase());
                girdColumnDef.setWidth(width);
                if (width == -1 || width ==0) {
                    girdColumnDef.setWidth(160);
                }
                girdColumnDef.setLevel(0);

                // Each column holds exactly one component; editable is passed through so read-only
                // tables get read-only cells.
                List<AbstractComponent> components = getEspComponents(apiDataFieldMetadataDTO, path, uploadPath, editable);
                girdColumnDef.setColumns(components);
                girdColumnDefList.add(girdColumnDef);

            }

        }
       return girdColumnDefList;
    }

    /**
     * 通过esp字段获取组件信息
     *
     * @param apiDataFieldMetadataDTO
     * @param path
     * @param uploadPath
     * @param editable
     * @return
     */
    private List<AbstractComponent> getEspComponents(ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, String path, String uploadPath, boolean editable) {
        // Builds the single cell component of an API-metadata column. Header, placeholder and lang
        // all derive from the zh_CN description, and the type is chosen from the data type below.
        List<AbstractComponent> components = new ArrayList<>();
        AbstractComponent abstractComponent = new AbstractComponent();
        String fieldId = apiDataFieldMetadataDTO.getData_name();
        //获取对应的语言信息
        MultiLanguageDTO<String> description = apiDataFieldMetadataDTO.getDescription();
        //根据中文来设置对应的别名
        String headerName = description.getZh_CN().toString();
        String fieldName = headerName;
        String fieldType = apiDataFieldMetadataDTO.getData_type();
        abstractComponent.setId(UUID.randomUUID().toString());
        abstractComponent.setSchema(fieldId);
        abstractComponent.setHeaderName(fieldName);
        // The placeholder prefix is fixed Chinese text. The lang entry below reuses the plain
        // description for placeholder, so translated placeholders carry no prefix.
        abstractComponent.setPlaceholder("请输入" + fieldName);
        abstractComponent.setDataType(fieldType);
        abstractComponent.setDisabled(false);
        abstractComponent.setEditable(editable);
        abstractComponent.setSortable(true);
        abstractComponent.setFilterable(true);
        abstractComponent.setRowGroupable(true);
        abstractComponent.setPath(path);
        abstractComponent.setType(fieldType);
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("headerName", description);
        lang.put("placeholder", description);
        abstractComponent.setLang(lang);
        //设置初始化组件类型为INPUT
        String componentType = "INPUT";
        // The type set from fieldType two lines up is always overwritten with INPUT. Only the
        // date, datetime/timestamp and time branches change it again.
        abstractComponent.setType(componentType);
        // Date-type mapping matches the form path: DATE uses day precision, DATETIME and TIMESTAMP
        // use second precision, and all codes are compared case-insensitively.
        if (MysqlDataTypeEnum.DATE.getCode().equalsIgnoreCase(fieldType)) {
            componentType = "DATEPICKER";
            abstractComponent.setType(componentType);
            abstractComponent.put("mode", "date");
            abstractComponent.put("format", "yyyy/MM/dd");
            Map<String, String> formatConfig = new HashMap<>();
            formatConfig.put("value", "yyyy/MM/dd");
            formatConfig.put("type", "yyyy/MM/dd");
            abstractComponent.put("formatConfig", formatConfig);
        } else if (MysqlDataTypeEnum.DATETIME.getCode().equalsIgnoreCase(fieldType)
                || MysqlDataTypeEnum.TIMESTAMP.getCode().equalsIgnoreCase(fieldType)) {
            componentType = "DATEPICKER";
            abstractComponent.setType(componentType);
            abstractComponent.put("mode", "date-second");
            abstractComponent.put("format", "yyyy/MM/dd HH:mm:ss");
            Map<String, String> formatConfig = new HashMap<>();
            formatConfig.put("value", "yyyy/MM/dd HH:mm:ss");
            formatConfig.put("type", "yyyy/MM/dd HH:mm:ss");
            formatConfig.put("mode", "date-second");
            abstractComponent.put("formatConfig", formatConfig);
        }else if (MysqlDataTypeEnum.TIME.getCode().equalsIgnoreCase(fieldType)) {
                componentType = "TIMEPICKER";
            abstractComponent.setType(componentType);
        }else if ("EOC_SELECT".equals(fieldType)) {
            //设置营运公司的3个字段
            abstractComponent.setSchemas(ListUtil.toList("eoc_company_id", "eoc_site_id", "eoc_region_id"));
        } else if ("FILE_UPLOAD".equals(fieldType)) {
            // FILE_UPLOAD loads the upload template from the classpath on every call; the
            // component type also stays INPUT here.
            String str = ResourceUtil.readStr("template/gpt/components/upload.json", Charset.forName("UTF-8"));
            // A blank upload path defaults to "file". The reassignment only affects this call, not
            // the caller's variable.
            if (StringUtils.isBlank(uploadPath)) {
                uploadPath = "file";
            }
            // Hutool's StrUtil.format fills the template's {} placeholders in order, first the
            // upload path and then a fresh UUID, so each upload component gets its own generated
            // value.
            str = StrUtil.format(str, uploadPath, UUID.randomUUID().toString());
            JSONObject jsonObject = JSON.parseObject(str);
            abstractComponent.setAttribute(jsonObject);
            // The upload value is an object, so the data type is overridden regardless of the
            // incoming field type.
            abstractComponent.setDataType("object");
        }



        components.add(abstractComponent);
        return components;
    }

    /**
     * 通过dataview获取组件信息
     *
     * @param fieldInfo
     * @param path
     * @param uploadPath
     * @param fieldDsl
     * @return
     */
    private List<AbstractComponent> getDataViewComponents(FieldInfo fieldInfo, String path, String uploadPath, FieldDslInfo fieldDsl) {
        // Builds the single cell component of a data-view column. Unlike the API path, the
        // component type comes directly from the stored field DSL and is always editable.
        List<AbstractComponent> components = new ArrayList<>();
        AbstractComponent abstractComponent = new AbstractComponent();
        String fieldId = fieldInfo.getData_name();
        String fieldName = fieldInfo.getAlias();
        String fieldType = fieldInfo.getData_type();
        // The field's lang map must contain the "alias" entry used for both header and placeholder
        // translations; a missing entry leaves them null.
        MultiLanguageDTO aliaslang = fieldInfo.getLang().get("alias");
        abstractComponent.setId(UUID.randomUUID().toString());
        abstractComponent.setSchema(fieldId);
        abstractComponent.setHeaderName(fieldName);
        abstractComponent.setPlaceholder("请输入" + fieldName);
        abstractComponent.setDataType(fieldType);
        abstractComponent.setDisabled(false);
        abstractComponent.setEditable(true);
        abstractComponent.setSortable(true);
        abstractComponent.setFilterable(true);
        abstractComponent.setRowGroupable(true);
        abstractComponent.setPath(path);
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("headerName", aliaslang);
        lang.put("placeholder", aliaslang);
        abstractComponent.setLang(lang);
        //组件类型直接取dsl上的类型
        String fieldDslType = fieldDsl.getType();
        abstractComponent.setType(fieldDslType);
        // Every DATEPICKER here is configured with second precision; the data view does not
        // distinguish date-only fields as the API path does.
        if ("DATEPICKER".equals(fieldDslType)) {
            abstractComponent.put("mode", "date-second");
            abstractComponent.put("format", "yyyy/MM/dd HH:mm:ss");
            Map<String, String> formatConfig = new HashMap<>();
            formatConfig.put("value", "yyyy/MM/dd HH:mm:ss");
            formatConfig.put("type", "yyyy/MM/dd HH:mm:ss");
            formatConfig.put("mode", "date-second");
            abstractComponent.put("formatConfig", formatConfig);
        }
        if("EOC_SELECT".equals(fieldDslType)){
                //设置营运公司的3个字段
                abstractComponent.setSchemas(ListUtil.toList("eoc_company_id", "eoc_site_id", "eoc_region_id"));
        }
        if("FILE_UPLOAD".equals(fieldDslType)){
                // Same upload template handling as getEspComponents, including the "file" default
                // when no upload path is given.
                String str = ResourceUtil.readStr("template/gpt/components/upload.json", Charset.forName("UTF-8"));
                if (StringUtils.isBlank(uploadPath)) {
                    uploadPath = "file";
                }
                str = StrUtil.format(str, uploadPath, UUID.randomUUID().toString());
                JSONObject jsonObject = JSON.parseObject(str);
                abstractComponent.setAttribute(jsonObject);
                abstractComponent.setDataType("object");
        }
        // For SELECT and SELECT_MULTIPLE, the enum key and options are copied only when the enum
        // key is non-blank. Without a key, no options are set even if the DSL lists some.
        if("SELECT".equals(fieldDslType) || "SELECT_MULTIPLE".equals(fieldDslType)) {
            //设置接口动态下拉框 与 枚举后台下拉框的信息
            String enumKey = fieldDsl.getEnumKey();
            List<SelectOptionDSL> selectOptions = fieldDsl.getOptions();
            // With an enum key but no options, an empty option list is still set; each option is
            // copied as a map with value, title and lang entries.
            if (StringUtils.isNotBlank(enumKey)) {
                abstractComponent.setEnumKey(enumKey);
                List<Map<String, Object>> options = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(selectOptions)) {
                    for (SelectOptionDSL selectOptionDSL : selectOptions) {
                        Map<String, Object> optionMap = new HashMap<>();
                        optionMap.put("value", selectOptionDSL.getValue());
                        optionMap.put("title", selectOptionDSL.getTitle());
                        optionMap.put("lang", selectOptionDSL.getLang());
                        options.add(optionMap);
                    }
                }
                abstractComponent.setOptions(options);
            }
        }
        components.add(abstractComponent);
        return components;
    }
    /**
     * 设置营运公司相关表头组件属性
     * @param path
     * @param editable
     * @return
     */
    private GirdColumnDef getEocGirdColumnDef(String path, boolean editable) {
        // Builds the merged operating-entity column used when a table has all three EOC fields.
        // Its labels are fixed texts in three languages, and its width is fixed at 160.
        GirdColumnDef eocGirdColumnDef = new GirdColumnDef();
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN("营运公司编号");
        multiLanguageDTO.setZh_TW("營運公司編號");
        multiLanguageDTO.setEn_US("eoc no");
        lang.put("headerName", multiLanguageDTO);
        lang.put("placeholder", multiLanguageDTO);
        eocGirdColumnDef.setHeaderName("营运公司编号");
        eocGirdColumnDef.setLevel(0);
        eocGirdColumnDef.setWidth(160);
        eocGirdColumnDef.setPath(path);
        eocGirdColumnDef.setLang(lang);
        List<AbstractComponent> columns = new ArrayList<>();
        AbstractComponent eocAbstractComponent = new AbstractComponent();
        eocAbstractComponent.setDataType("string");
        eocAbstractComponent.setDisabled(false);
        eocAbstractComponent.setEditable(editable);
        eocAbstractComponent.setFilterable(true);
        eocAbstractComponent.setHeaderName("营运公司编号");
        eocAbstractComponent.setId(UUID.randomUUID().toString());
        //设置对应的语言
        eocAbstractComponent.setLang(lang);
        eocAbstractComponent.setPath(path);
        eocAbstractComponent.setPlaceholder("请输入营运公司编号");
        eocAbstractComponent.setRowGroupable(true);
        // The primary schema is the company id, and the schemas list names all three fields, so
        // one EOC_SELECT cell is bound to the three values together.
        eocAbstractComponent.setSchema("eoc_company_id");
        List<String> schemas = new ArrayList<>();
        schemas.add("eoc_company_id");
        schemas.add("eoc_site_id");
        schemas.add("eoc_region_id");
        eocAbstractComponent.setSchemas(schemas);
        eocAbstractComponent.setSortable(true);
        //对应的营运公司组件类型
        eocAbstractComponent.setType("EOC_SELECT");
        columns.add(eocAbstractComponent);
        eocGirdColumnDef.setColumns(columns);
        return eocGirdColumnDef;
    }

    /**
     * 双单身表头上传组件生成
     * @param path
     * @param uploadPath
     * @param apiDataFieldMetadataDTO
     * @param editable
     * @return
     */

    private GirdColumnDef getAthenaTableUploadColumnDef(String path, String uploadPath, ApiDataFieldMetadataDTO apiDataFieldMetadataDTO, boolean editable) {
        // Builds an attachment column for an object field that uploadFlag accepted. The field's
        // own data type is kept, and the upload template supplies the attributes.
        String dataName = apiDataFieldMetadataDTO.getData_name();
        String dataType = apiDataFieldMetadataDTO.getData_type();
        //设置对应的语言
        MultiLanguageDTO description = apiDataFieldMetadataDTO.getDescription();
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("headerName", description);
        GirdColumnDef eocGirdColumnDef = new GirdColumnDef();
        // The header and placeholder text are the raw field name; only the lang map uses the
        // description translations.
        eocGirdColumnDef.setHeaderName(dataName);
        eocGirdColumnDef.setLang(lang);
        eocGirdColumnDef.setLevel(0);
        eocGirdColumnDef.setPath(path);
        eocGirdColumnDef.setWidth(160);
        List<AbstractComponent> columns = new ArrayList<>();
        AbstractComponent eocAbstractComponent = new AbstractComponent();
        String str = ResourceUtil.readStr("template/gpt/components/upload.json", Charset.forName("UTF-8"));
        // The upload path is passed to the template as given. No "file" default is applied here,
        // unlike getEspComponents.
        str = StrUtil.format(str, uploadPath, UUID.randomUUID().toString());
        JSONObject jsonObject = JSON.parseObject(str);
        eocAbstractComponent.setAttribute(jsonObject);
        eocAbstractComponent.setDataType(dataType);
        eocAbstractComponent.setDisabled(false);
        eocAbstractComponent.setEditable(editable);
        eocAbstractComponent.setFilterable(true);
        eocAbstractComponent.setHeaderName(dataName);
        eocAbstractComponent.setId(UUID.randomUUID().toString());
        eocAbstractComponent.setLang(lang);
        eocAbstractComponent.setPath(path);
        eocAbstractComponent.setPlaceholder(dataName);
        eocAbstractComponent.setRowGroupable(true);
        eocAbstractComponent.setSchema(dataName);
        eocAbstractComponent.setSortable(true);
        eocAbstractComponent.setType("FILE_UPLOAD");
        columns.add(eocAbstractComponent);
        eocGirdColumnDef.setColumns(columns);
        return eocGirdColumnDef;
    }

    /**
     * 单单身或单身表头上传组件生成
     * @param path
     * @param fieldId
     * @param uploadPath
     * @return
     */
    private AbstractComponent getFormUploadColumnDef(String path, String fieldId, String uploadPath) {
        // Builds the FORM_UPLOAD form component for an attachment object on a form. It has fixed
        // "附件" labels in three languages, and its schema is the field name.
        AbstractComponent abstractComponent = new AbstractComponent();
        String str = ResourceUtil.readStr("template/gpt/components/upload.json", Charset.forName("UTF-8"));
        // The template placeholders are filled in order with the upload path and a fresh UUID,
        // without a default for a blank path.
        str = StrUtil.format(str, uploadPath, UUID.randomUUID().toString());
        JSONObject jsonObject = JSON.parseObject(str);
        abstractComponent.setAttribute(jsonObject);
        abstractComponent.setDataType("object");
        abstractComponent.setDisabled(false);
        abstractComponent.setEditable(true);
        abstractComponent.setFilterable(true);
        abstractComponent.setHeaderName("附件");
        abstractComponent.setId(UUID.randomUUID().toString());
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO placeholderLang = new MultiLanguageDTO();
        placeholderLang.setEn_US("attachment");
        placeholderLang.setZh_CN("附件");
        placeholderLang.setZh_TW("附檔");
        lang.put("headerName", placeholderLang);
        lang.put("placeholder", placeholderLang);
        abstractComponent.setLang(lang);
        abstractComponent.setPath(path);
        abstractComponent.setPlaceholder("请输入附件");
        abstractComponent.setRowGroupable(true);
        abstractComponent.setSchema(fieldId);
        abstractComponent.setSortable(true);
        abstractComponent.setType("FORM_UPLOAD");
        return abstractComponent;
    }


    /**
     * 双单身并列的画面对应的单身列表dsl信息
     * @param fields
     * @param dataSourceName
     * @param category
     * @param uploadPath
     * @return
     */
    private AbstractComponent generateChildTabByESP(List<ApiDataFieldMetadataDTO> fields, String dataSourceName, String category, String uploadPath) {
        // Builds one TABS component in which every non-upload object field becomes a tab holding
        // its child table; tab order follows the field order.
        List<DslLayoutTab> dslLayoutTabList = new ArrayList<>();
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
            String dataType = apiDataFieldMetadataDTO.getData_type();
            String dataName = apiDataFieldMetadataDTO.getData_name();
            if ("object".equals(dataType)) {
                boolean uploadFlag = uploadFlag(apiDataFieldMetadataDTO.getField());
                if (uploadFlag) {
                } else {
                    // Each child table gets the data source name as parent path and the field name
                    // as schema, with editable columns.
                    GridComponent gridComponentChild = generateAthenaTableByESP(apiDataFieldMetadataDTO.getField(), dataSourceName, dataName, category, uploadPath, true);
                    DslLayoutTab dslLayoutTab = new DslLayoutTab();
                    dslLayoutTab.setId(UUID.randomUUID().toString());
                    // Every tab is flagged as default. Its title and zh_CN/zh_TW texts are the raw
                    // field name, and en_US is left unset.
                    dslLayoutTab.setIsDefault(true);
                    dslLayoutTab.setTitle(dataName);
                    Map<String, MultiLanguageDTO> lang = new HashMap<>();
                    MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
                    multiLanguageDTO.setZh_CN(dataName);
                    multiLanguageDTO.setZh_TW(dataName);
                    lang.put("title", multiLanguageDTO);
                    dslLayoutTab.setLang(lang);

                    // The tab group holds plain maps, so the child GridComponent is converted with
                    // Hutool's BeanUtil.beanToMap before it is stored.
                    dslLayoutTab.setGroup(ListUtil.toList(BeanUtil.beanToMap(gridComponentChild)));
                    dslLayoutTabList.add(dslLayoutTab);
                }
            }
        }
        // The TABS container is titled with the data source name; like each tab, it sets only
        // zh_CN and zh_TW.
        AbstractComponent component = new AbstractComponent();
        component.setId(UUID.randomUUID().toString());
        component.setType("TABS");
        component.setDataType("object");
        component.setTitle(dataSourceName);
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
        multiLanguageDTO.setZh_CN(dataSourceName);
        multiLanguageDTO.setZh_TW(dataSourceName);
        HashMap<String, MultiLanguageDTO> map = new HashMap<>();
        map.put("title", multiLanguageDTO);
        component.setLang(map);
        component.setTabs(dslLayoutTabList);
        return component;
    }

    /**
     * 生成通用组件属性
     * @param field
     * @param path
     * @return
     */
    private AbstractComponent generateAbstractComponent(ModelField field, String path) {
        // Fills the shared attributes of a form component from a ModelField. It sets neither id
        // nor type, so callers must set both afterwards, as generateFormListByESP does.
        AbstractComponent abstractComponent = new AbstractComponent();
        abstractComponent.setSchema(field.getFieldId());
        abstractComponent.setHeaderName(field.getFieldName());
        abstractComponent.setPlaceholder("请输入" + field.getFieldName());
        abstractComponent.setDataType(field.getFieldType());
        abstractComponent.setDisabled(false);
        abstractComponent.setEditable(true);
        abstractComponent.setSortable(true);
        abstractComponent.setFilterable(true);
        abstractComponent.setRowGroupable(true);
        abstractComponent.setPath(path);
        //设置对应的语言
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        // The field's lang map must be non-null, and its "fieldName" entry holds the
        // zh_CN/zh_TW/en_US texts put there by the caller.
        Map<String, Map<String, String>> fieldNameLang = field.getLang();
        Map<String, String> fieldName = fieldNameLang.get("fieldName");
        // The language map is converted into a MultiLanguageDTO through a JSON round trip. A
        // missing "fieldName" entry serialises to "null" and gives a null headerName translation.
        MultiLanguageDTO headerNameLang = JSONObject.parseObject(JSON.toJSONString(fieldName), MultiLanguageDTO.class);
        // The en_US and zh_CN placeholders both reuse the Chinese placeholder text. zh_TW gets its
        // own prefix plus the zh_TW name, and only when the language map is non-empty.
        MultiLanguageDTO placeholderLang = new MultiLanguageDTO();
        placeholderLang.setEn_US(abstractComponent.getPlaceholder());
        placeholderLang.setZh_CN(abstractComponent.getPlaceholder());
        if (MapUtils.isNotEmpty(fieldName)) {
            placeholderLang.setZh_TW("請輸入" + fieldName.get("zh_TW"));
        }
        lang.put("headerName",headerNameLang);
        lang.put("placeholder",placeholderLang);
        abstractComponent.setLang(lang);
        return abstractComponent;
    }

    /**
     * 获取默认的header
     * @param dataSourceName
     * @param fields
     * @return
     */
    private LayoutHeader getHeader(String dataSourceName, List<ApiDataFieldMetadataDTO> fields) {
        // Builds the header toolbar with five fixed actions in sequence 1 to 5: add, copy, edit,
        // previous and next. The translations are literal texts.
        LayoutHeader header = new LayoutHeader();
        List<ToolBarItem> toolBarItems = new ArrayList<>();
        ToolBarItem toolBarItem1 = new ToolBarItem();
        toolBarItem1.setTitle("新增");
        Map<String, String> addMap = new HashMap<>();
        addMap.put("zh_CN","新增");
        addMap.put("zh_TW","新增");
        addMap.put("en_US","新增");
        buildLangMap(addMap,toolBarItem1);
        toolBarItem1.setIcon("");
        toolBarItem1.setType("add");
        toolBarItem1.setId(UUID.randomUUID().toString());
        toolBarItem1.setSequence(1);
        toolBarItem1.setIsCustomize(false);
        toolBarItems.add(toolBarItem1);
        ToolBarItem toolBarItem2 = new ToolBarItem();
        toolBarItem2.setTitle("复制");
        Map<String, String> copyMap = new HashMap<>();
        copyMap.put("zh_CN","复制");
        copyMap.put("zh_TW","複製");
        copyMap.put("en_US","复制");
        buildLangMap(copyMap,toolBarItem2);
        toolBarItem2.setIcon("");
        toolBarItem2.setType("copy");
        toolBarItem2.setId(UUID.randomUUID().toString());
        toolBarItem2.setSequence(2);
        List<LayoutCopyConfig> copyConfigs = new ArrayList<>();
        LayoutCopyConfig copyConfig = new LayoutCopyConfig();
        // In exclude mode, the listed fields are the ones left out when a record is copied. The
        // list holds the business-key paths collected below.
        copyConfig.setCopyMode("exclude");
        List<String> fileNames = new ArrayList<>();

        // A null prefix makes generateFileNamesForCopy start from the data source name itself,
        // giving paths such as "order.order_no".
        String fix = null;
        List<String> fileNameResult = generateFileNamesForCopy(fileNames, fields, fix, dataSourceName);
        // Duplicates are removed while first-seen order is kept, in case the same business-key
        // path is reached twice.
        List<String> fileNameDistinct = fileNameResult.stream().distinct().collect(Collectors.toList());
        copyConfig.setFieldNames(fileNameDistinct);
        copyConfigs.add(copyConfig);
        toolBarItem2.setCopyConfigs(copyConfigs);
        toolBarItems.add(toolBarItem2);
        ToolBarItem toolBarItem3 = new ToolBarItem();
        toolBarItem3.setTitle("编辑");
        Map<String, String> editMap = new HashMap<>();
        editMap.put("zh_CN","编辑");
        editMap.put("zh_TW","編輯");
        editMap.put("en_US","编辑");
        buildLangMap(editMap,toolBarItem3);
        toolBarItem3.setIcon("");
        toolBarItem3.setType("edit");
        toolBarItem3.setId(UUID.randomUUID().toString());
        toolBarItem3.setSequence(3);
        toolBarItems.add(toolBarItem3);
        ToolBarItem toolBarItem4 = new ToolBarItem();
        toolBarItem4.setTitle("上一笔");
        Map<String, String> previousMap = new HashMap<>();
        previousMap.put("zh_CN","上一笔");
        previousMap.put("zh_TW","上一筆");
        previousMap.put("en_US","上一笔");
        buildLangMap(previousMap,toolBarItem4);
        toolBarItem4.setIcon("");
        toolBarItem4.setType("previous");
        toolBarItem4.setId(UUID.randomUUID().toString());
        toolBarItem4.setSequence(4);
        toolBarItems.add(toolBarItem4);
        ToolBarItem toolBarItem5 = new ToolBarItem();
        toolBarItem5.setTitle("下一笔");
        Map<String, String> nextMap = new HashMap<>();
        nextMap.put("zh_CN","下一笔");
        nextMap.put("zh_TW","下一筆");
        nextMap.put("en_US","下一笔");
        buildLangMap(nextMap,toolBarItem5);
        toolBarItem5.setIcon("");
        toolBarItem5.setType("next");
        toolBarItem5.setId(UUID.randomUUID().toString());
        toolBarItem5.setSequence(5);
        toolBarItems.add(toolBarItem5);

        // The toolbar is bound to the data source name as its target and aligned right. The header
        // height is the string "70".
        List<Map<String, Object>> headerGroup = new ArrayList<>();
        Map<String, Object> toolBarMap = new HashMap<>();
        toolBarMap.put("id", UUID.randomUUID().toString());
        toolBarMap.put("type", "TOOLBAR");
        toolBarMap.put("target", dataSourceName);
        toolBarMap.put("position", "right");
        toolBarMap.put("items", toolBarItems);
        headerGroup.add(toolBarMap);
        header.setGroup(ListUtil.toList(headerGroup));
        header.setHeight("70");
        return header;
    }
    /**
     * Wraps a language map under the "title" key, which is where a toolbar item's translations are
     * stored.
     */
    private void buildLangMap(Map<String, String> map, ToolBarItem toolBarItem) {
        Map<String, Map<String, String>> lang = new HashMap<>();
        lang.put("title",map);
        toolBarItem.setLang(lang);
    }

    /**
     * 生成默认复制的字段列表
     * @param fileNames
     * @param fields
     * @param fix
     * @param detailDataSourceName
     * @return
     */
    private List<String> generateFileNamesForCopy(List<String> fileNames, List<ApiDataFieldMetadataDTO> fields, String fix, String detailDataSourceName) {
        // Collects dotted paths of business-key fields at every nesting level into fileNames and
        // returns the same list. Example: data source "order" with key "order_no" and child
        // "items" with key "item_no" gives "order.order_no", then, with prefix "order." and name
        // "items", "order.items.item_no".
        String name =detailDataSourceName;
        if (StringUtils.isBlank(fix)) {
            name = detailDataSourceName;
            fix = name+".";
        } else {
            fix = fix + name + ".";
        }
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
            // getIs_businesskey() must be non-null, since it is unboxed directly in the condition.
            if (apiDataFieldMetadataDTO.getIs_businesskey()) {
                fileNames.add(fix+apiDataFieldMetadataDTO.getData_name());
            }
            String dataType = apiDataFieldMetadataDTO.getData_type();
            // Any object with a non-empty field list is descended into, attachments included; the
            // recursion appends to the same shared list.
            if ("object".equals(dataType)) {
                List<ApiDataFieldMetadataDTO> childrenFields = apiDataFieldMetadataDTO.getField();
                if (CollectionUtils.isNotEmpty(childrenFields)) {
                    String childrenName = apiDataFieldMetadataDTO.getData_name();

                    generateFileNamesForCopy(fileNames,childrenFields,fix,childrenName);
                }
            }
        }
        // The returned list is the list that was passed in, so callers receive every path appended
        // by the recursive calls.
        return fileNames;
    }
    //判断是否是附件的上传字段
    private boolean uploadFlag(List<ApiDataFieldMetadataDTO> fields) {
        // An object field counts as an attachment only when its children include a field named
        // "row_data" and a field named "data" of type "object"; either one alone returns false.
        // The list must be non-null, and each child needs a non-null name and type.
        boolean rowDataFlag = false;
        boolean dataFlag = false;
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : fields) {
            String dataName = apiDataFieldMetadataDTO.getData_name();
            String dataType = apiDataFieldMetadataDTO.getData_type();
            if (dataName.equals("row_data")) {
                rowDataFlag = true;
            }
            if (dataName.equals("data") && dataType.equals("object")) {
                dataFlag = true;
            }
        }
        if (rowDataFlag && dataFlag) {
            return true;
        }
        return false;
    }
}
