/*
 * Builds the page-description objects (Dsl layouts, grids, forms, tabs, toolbars and operation
 * JSON) that render list and detail pages for a designed data model. generatePageDsl builds list
 * pages and generateDetailDsl builds detail pages. Both call the component builders
 * (generateAthenaTable, generateFormList, generateTabs, generateGroupTabs, generateDetailLayout)
 * and then the operation builders. Many operations come from JSON templates under template/gpt,
 * whose placeholders StrUtil.format fills in argument order. For API-sourced models,
 * getApiModelOrdinaryRootPath4RuleDefination resolves response data paths first, and these replace
 * plain model names in paths and schemas. Several helpers change the ModelField lists and objects
 * they are given (lang, groupName, removed group members, appended associated fields), so the
 * order of calls matters.
 */
package com.drarenor.athena.service.dataEntry;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.constant.DataBaseFieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.constant.modelDriven.DataViewTypeEnum;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.constant.modelDriven.MysqlDataTypeEnum;
import com.drarenor.athena.constant.modelDriven.OperationEnum;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.ai.GptComponent;
import com.drarenor.athena.domain.ai.GptOperation;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.AllFields;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.TreeFieldConfig;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.FormComponent;
import com.drarenor.athena.domain.dsl.component.GirdColumnDef;
import com.drarenor.athena.domain.dsl.component.GridComponent;
import com.drarenor.athena.domain.dsl.component.IndexGroupComponent;
import com.drarenor.athena.domain.dsl.component.dsldetail.DslLayoutTab;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutContent;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutCopyConfig;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutHeader;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutNode;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutSider;
import com.drarenor.athena.domain.dsl.component.dsldetail.ToolBarItem;
import com.drarenor.athena.domain.dsl.component.dsldetail.TreeConfig;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;
import com.drarenor.athena.domain.modeldesign.model.ActionApi;
import com.drarenor.athena.domain.pagedesign.AssociatedInfo;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.NameCode;
import com.drarenor.athena.domain.pagedesign.NewOldValue;
import com.drarenor.athena.domain.pagedesign.OpenWindowAttr;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pageview.ParamMapping;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo.ModelPathInfo;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import com.drarenor.athena.mysql.domain.model.FieldGroupPO;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.ai.ComponentService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.translate.TranslateService;
import com.drarenor.athena.utils.BeanMapToolUtil;
import com.drarenor.athena.utils.ModelUtils;

import jakarta.annotation.Resource;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Spring singleton with no mutable state of its own. Every result is built from the arguments and
 * the injected services, and a new Dsl or component object is returned on each call.
 */
@Component
@Slf4j
public class DslHelper {

    @Autowired
    @Qualifier("actionServiceImpl")
    private ActionService actionService;

    @Autowired
    private ComponentService componentService;

    @Autowired
    private PresetDataService presetDataService;

    /**
     * Injected lazily, so Spring puts in a proxy and resolves the real converter on first use.
     * Only generateNavigateDsl calls it, to get the navigate model's quote fields.
     */
    @Autowired
    @Lazy
    private DataEntryConverter dataEntryConverter;

    @Autowired
    private TranslateService translateService;

    @Resource
    private DataViewMongoDao dataViewMongoDao;
    /**
     * Lazily injected. It loads the page design model for non-API detail pages, and it loads
     * associated models when a list API is looked up for an open window.
     */
    @Resource
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private ApiService apiService;

    /**
     * Preset-data key. generateTreeConfigGroup combines it with a title to fetch the stored save
     * and delete submit actions for tree navigation.
     */
    private static final String BASIC_DATA_DOUBLE_EDIE = "BASIC-DATA_DOUBLE_EDIE";
    /**
     * Organization field ids. Table and form builders count how many of these a model carries
     * (one, two or three) and, from that count, decide which of them get a component and which get
     * the schemas list.
     */
    private static final List<String> eocList = Stream.of("eoc_company_id", "eoc_site_id", "eoc_region_id")
            .collect(Collectors.toList());

    /**
     * Builds a list page. It resolves the data path, builds the export, import and
     * download-template operations plus open windows for quote-query fields, and builds one root
     * grid according to category. When there is a navigate model, the grid is wrapped in a tree
     * layout. Finally the search panel comes from the fields flagged as query fields.
     */
    public Dsl generatePageDsl(
            String serviceCode,
            String category,
            Model model,
            List<String> quoteFields,
            PageDesignModel pageDesignNavigateModel,
            String modelType,
            String application,
            PageDesignModel pageDesignModelMain,
            Map<String, FieldInfo> queryPlanShowFieldMap) {
        Dsl dsl = new Dsl();
        // The path defaults to the model name. For API-sourced models, the full response path
        // whose modelCode equals the model name replaces it. For other models the lookup returns
        // an empty list, so the name is kept.
        String path = model.getName();
        //api模型，获取数据模型对应的实际的数据项
        List<ModelPathInfo> apiModelPaths = getApiModelOrdinaryRootPath4RuleDefination(pageDesignModelMain, ApiTypeEnum.LIST.getCode(), false);
        if (!CollectionUtils.isEmpty(apiModelPaths)) {
            path = apiModelPaths.stream()
                    .filter(e -> model.getName().equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(path);
        }

        // 数据导出
        String extendedFieldsExport = "";
        // API models take the list API bound to the page model as actionId. Other models derive an
        // ESP action id from the service code and path, with the ".list.get" suffix; see
        // getExtendedFields for the exact form.
        if (ModelTypeEnum.API.getType().equals(pageDesignModelMain.getModelType())) {
            extendedFieldsExport = getExtendedFields4ApiModel(pageDesignModelMain, ApiTypeEnum.LIST.getCode());
        } else {
            extendedFieldsExport = getExtendedFields(serviceCode, path, ".list.get");
        }
        // The export template's first placeholder receives the path and its second receives the
        // {"actionId":...} JSON string.
        String exportStr = ResourceUtil.readStr("template/gpt/operations/data_export.json", StandardCharsets.UTF_8);
        exportStr = StrUtil.format(exportStr, path, extendedFieldsExport);
        JSONObject exportOperation = JSON.parseObject(exportStr);

        // 数据导入
        String extendedFieldsImport = "";
        // Import uses the create API, or the ".create" suffix, because it writes records rather
        // than reading them.
        if (ModelTypeEnum.API.getType().equals(pageDesignModelMain.getModelType())) {
            extendedFieldsImport = getExtendedFields4ApiModel(pageDesignModelMain, ApiTypeEnum.CREATE.getCode());
        } else {
            extendedFieldsImport = getExtendedFields(serviceCode, path, ".create");
        }
        String importStr = ResourceUtil.readStr("template/gpt/operations/data_import.json", StandardCharsets.UTF_8);
        importStr = StrUtil.format(importStr, path, extendedFieldsImport);
        JSONObject importOperation = JSON.parseObject(importStr);

        // 下载模板
        String templateStr = ResourceUtil.readStr("template/gpt/operations/download_template.json", StandardCharsets.UTF_8);
        templateStr = StrUtil.format(templateStr, path, extendedFieldsImport);
        JSONObject downTemplateOperation = JSON.parseObject(templateStr);

        List<Object> openWindowOperations = new ArrayList<>();
        List<ModelField> fields = model.getFields();
        // Each QUOTE_QUERY field adds one open-window operation. API models look up the associated
        // model's list API; other models derive an ESP list action id from the associated table
        // name.
        for (ModelField field : fields) {
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                if (ModelTypeEnum.API.getType().equals(pageDesignModelMain.getModelType())) {
                    JSONObject jsonObject = inferOpenWindow4APiModel(serviceCode, field, path);
                    openWindowOperations.add(jsonObject);
                } else {
                    JSONObject jsonObject = inferOpenWindow(serviceCode, field, path);
                    openWindowOperations.add(jsonObject);
                }
            }
        }
        GridComponent gridComponent;
        // Category strings select the layout. Categories that are not listed produce no layout and
        // no operations, although the search panel is still set.
        switch (category) {
            case "DOUBLE-DOCUMENT-FORM":
            case "DOUBLE-DOCUMENT":
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI": {
                // Built as a root table (isChild false). Inside generateAthenaTable this means the
                // "browse" page components, a checkbox column, and non-editable cells for
                // double-document categories.
                gridComponent = generateAthenaTable(model, category, false, quoteFields, null, application, apiModelPaths, queryPlanShowFieldMap, null);
                //添加默认的操作
                String str = ResourceUtil.readStr("template/gpt/default_operations/create.json", Charset.forName("utf-8"));
                str = StrUtil.format(str, path, path);
                JSONObject createOperation = JSON.parseObject(str);
                str = ResourceUtil.readStr("template/gpt/default_operations/edit.json", Charset.forName("utf-8"));
                str = StrUtil.format(str, path);
                JSONObject editOperation = JSON.parseObject(str);
                dsl.addOperation(createOperation);
                dsl.addOperation(editOperation);

                dsl.addOperation(exportOperation);
                dsl.addOperation(importOperation);
                dsl.addOperation(downTemplateOperation);
                // The checkbox operation flag follows whether the edit template produced a
                // non-null JSON object.
                if (Objects.nonNull(editOperation)) {
                    gridComponent.setCheckboxOperation(true);
                } else {
                    gridComponent.setCheckboxOperation(false);
                }
                dsl.setLayout(ListUtil.toList(gridComponent));
                dsl.setEnablePaging(model.getPaging());
                if (!CollectionUtils.isEmpty(openWindowOperations)) {
                    dsl.addOperations(openWindowOperations);
                }
                break;
            }
            // Single-document pages get no create or edit operation. Rows may be added
            // automatically, because setSuppressAutoAddRow(false) overrides the true set in
            // generateAthenaTable. The case then falls into default, which only breaks.
            case "SIGN-DOCUMENT":
            case "TREEDATA-SINGLE-DOCUMENT": {
                gridComponent = generateAthenaTable(model, category, false, quoteFields, null, application, apiModelPaths, queryPlanShowFieldMap, null);
                gridComponent.setSuppressAutoAddRow(false);
                dsl.setLayout(ListUtil.toList(gridComponent));
                dsl.setEnablePaging(model.getPaging());

                dsl.addOperation(exportOperation);
                dsl.addOperation(importOperation);
                dsl.addOperation(downTemplateOperation);
                if (!CollectionUtils.isEmpty(openWindowOperations)) {
                    dsl.addOperations(openWindowOperations);
                }
            }
            default: {
                break;
            }
        }

        // 树形表格
        if (pageDesignNavigateModel != null) {
            List<AbstractComponent> abstractComponents = generateNavigateDsl(category, pageDesignNavigateModel, dsl.getLayout(), application);
            dsl.setLayout(abstractComponents);
        }

        // 查询面板
        Map<String, Object> map = generateSearchInfo(model);
        dsl.setGridSettings(ListUtil.toList(map));

        return dsl;
    }

    /**
     * 获取action相关的字段，新增、编辑
     *
     * @param serviceCode
     * @param code
     * @return
     */
    private String getExtendedFields(String serviceCode, String code, String operation) {
        // Derives an ESP action id as JSON. For example, serviceCode "Ab-Cd", code "sales_order"
        // and operation ".create" give {"actionId":"esp_ab.cd.sales.order.create"}. Only the
        // service code is lower-cased; underscores in the code become dots.
        String tableId = StringUtils.replace(code, "_", ".");
        serviceCode = StringUtils.replace(serviceCode, "-", ".");
        String actionId = "esp_" + StringUtils.lowerCase(serviceCode) + "." + tableId + operation;

        JSONObject extendedFields = new JSONObject();
        extendedFields.put("actionId", actionId);
        return JSON.toJSONString(extendedFields);
    }

    /**
     * Candidates are the page model's main API first, then its bound APIs. The first one whose
     * apiType equals operateCode supplies actionId, so the main API wins a tie. With no match,
     * actionId is an empty string.
     */
    private String getExtendedFields4ApiModel(PageDesignModel pageDesignModel , String operateCode) {
        String actionId = "";
        List<RelevanceApiInfo> bindApiList = new ArrayList<>();
        RelevanceApiInfo mainApiInfo = new RelevanceApiInfo();
        mainApiInfo.setApiName(pageDesignModel.getApiName());
        mainApiInfo.setApiType(pageDesignModel.getApiType());
        bindApiList.add(mainApiInfo);
        if(!CollectionUtils.isEmpty(pageDesignModel.getBindApiList())){
            bindApiList.addAll(pageDesignModel.getBindApiList());
        }
        if (!CollectionUtils.isEmpty(bindApiList)){
            Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> operateCode.equals(e.getApiType())).findFirst();
            if (first.isPresent()) {
                actionId =  first.get().getApiName();
            }
        }
        JSONObject extendedFields = new JSONObject();
        extendedFields.put("actionId", actionId);
        return JSON.toJSONString(extendedFields);
    }

    // 导航
    public List<AbstractComponent> generateNavigateDsl(String category, PageDesignModel pageDesignNavigateModel,
                                                       List<AbstractComponent> layout, String application) {
        // Builds the tree sider from the navigate model first. The existing layout components are
        // then converted to maps and become the tree layout's content group, so the returned list
        // holds that one layout component.
        AbstractComponent abstractComponent = generateTreeConfig(pageDesignNavigateModel.getModel(), pageDesignNavigateModel.getServiceCode());

        List<Map<String, Object>> contentGroup = new ArrayList<>();
        for (AbstractComponent tempLayOut : layout) {
            Map<String, Object> describe = BeanMapToolUtil.beanToMap(tempLayOut);
            contentGroup.add(describe);
        }
        LayoutContent content = new LayoutContent();
        content.setGroup(contentGroup);
        abstractComponent.setContent(content);

        CreateApiVo createApiVo = new CreateApiVo();
        createApiVo.setNeedCreateApiFlag(true);
        // Asks the converter for the navigate model's quote fields, passing a CreateApiVo flagged
        // to create APIs and the page category.
        List<String> quoteNavigateFields = dataEntryConverter.getQuoteFields(createApiVo, pageDesignNavigateModel.getServiceCode(), pageDesignNavigateModel.getModel(), pageDesignNavigateModel.getCode(), category);
        List<Map<String, Object>> headerGroupList = new ArrayList<>();
        FormComponent formComponent = new FormComponent();
        switch (category) {
            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI": {
                formComponent = generateTreeFormList(pageDesignNavigateModel.getModel(), quoteNavigateFields, application);
                break;
            }
            case "TREEDATA-SINGLE-DOCUMENT": {
                formComponent = generateTreeFormList(pageDesignNavigateModel.getModel(), quoteNavigateFields, application);
                break;
            }
            default: {
                break;
            }
        }

        Map<String, Object> headerGroup = BeanMapToolUtil.beanToMap(formComponent);
        headerGroupList.add(headerGroup);
        return ListUtil.toList(abstractComponent);
    }

    /**
     * Only fields whose queryField is Boolean.TRUE become search entries; null counts as false.
     * The size falls back to the MysqlDataTypeEnum default for the field type, and the data type
     * comes from componentService.
     */
    private Map<String, Object> generateSearchInfo(Model model) {
        List<ModelField> queryFields = model.getFields().stream().filter(item -> item.getQueryField() != null && item.getQueryField()).collect(Collectors.toList());
        List<Map<String, Object>> searchInfos = new ArrayList<>();
        for (ModelField queryField : queryFields) {
            String size = queryField.getSize();
            if (StrUtil.isBlank(size)) {
                size = Convert.toStr(MysqlDataTypeEnum.getEnum(queryField.getFieldType()).getSize());
            }
            GptComponent component = queryField.getComponent("edit");
            List<Map<String, Object>> option = null;
            if (component != null) {
                option = component.getOption();
                if (CollUtil.isNotEmpty(option)) {
                    // Rewrites each option map in place. The plain title becomes a multi-language
                    // object whose zh_CN and zh_TW are String.valueOf(title), so a missing title
                    // becomes the text "null". The edit component's own option list is therefore
                    // changed.
                    option.forEach(item -> {
                        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
                        multiLanguageDTO.setZh_CN(String.valueOf(item.get("title")));
                        multiLanguageDTO.setZh_TW(String.valueOf(item.get("title")));
                        item.put("title", multiLanguageDTO);
                    });
                }
            }
            Map<String, Object> map = MapUtil.builder(new HashMap<String, Object>())
                    .put("searchName", queryField.getFieldName())
                    .put("searchField", queryField.getFieldId())
                    .put("dataType", componentService.getDataType(queryField.getFieldType(), size))
                    .put("options", option)
                    .build();
            searchInfos.add(map);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("gridSchema", model.getName());
        map.put("search", searchInfos);
        return map;
    }

    /**
     * Builds a detail page. Fields are read from the stored or API-created PageDesignModel, not
     * from the model argument. They are split into plain fields, which form a header form, and
     * grouped fields, which form tabs. Child tables or tabs follow by category, API models are
     * wrapped in a toolbar layout, and open-window operations are added last.
     */
    public Dsl generateDetailDsl(String serviceCode, String category, Model model, List<String> quoteFields, PageDesignModel navigateModel, PageDesign pageDesign) {
        Dsl dsl = new Dsl();

        List<Model> children = model.getChildren();
        List<AbstractComponent> components = new ArrayList<>();

        Model copy = new Model();
        // Shallow copy. It shares the original's children and other references, and setFields
        // below only replaces the copy's field list.
        BeanUtils.copyProperties(model, copy);

        PageDesignModel pageDesignModel = null;
        // A work type of "api" builds the page model from the page design's action id. Any other
        // value loads it by simple model code and service code.
        if ("api".equals(pageDesign.getWorkType())) {
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        } else {
            pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(pageDesign.getSimpleModelCode(), serviceCode);
        }
        List<ModelField> fields = pageDesignModel.getModel().getFields();
        String apiModelPath = model.getName();
        // For API models the base path is the first main response path when one exists. In every
        // case "_detail" is then appended, so model "order" gives "order_detail".
        if (ModelTypeEnum.API.getType().equals(pageDesign.getModelType())) {
            List<ModelPathInfo> apiModelPaths = getApiModelOrdinaryRootPath4RuleDefination(pageDesignModel, ApiTypeEnum.LIST.getCode(), false);
            if (!CollectionUtils.isEmpty(apiModelPaths)) {
                apiModelPath = apiModelPaths.get(0).getFullPath();
            }
        }
        apiModelPath += "_detail";

        List<ModelField> noGroupFields = fields.stream().filter(field -> !field.getType().equals(FieldTypeEnum.GROUP.getCode()))
                .collect(Collectors.toList());
        List<ModelField> groupFields = new ArrayList<>();
        List<FieldGroupPO> fieldGroupPOS = new ArrayList<>();
        // Each GROUP field's children are tagged with the group's fieldId as groupName, which
        // generateGroupTabs later uses to regroup them. The group's "fieldId" language entry
        // becomes the tab's language source. A group with no children produces no tab.
        for (ModelField modelField : fields) {
            if (modelField.getType().equals(FieldTypeEnum.GROUP.getCode())) {
                List<ModelField> groupChild = modelField.getChildren();
                if (CollUtil.isNotEmpty(groupChild)) {
                    for (ModelField groupField : groupChild) {
                        groupField.setGroupName(modelField.getFieldId());
                    }
                    groupFields.addAll(groupChild);
                    FieldGroupPO fieldGroupPO = new FieldGroupPO();
                    fieldGroupPO.setGroupName(modelField.getFieldId());
                    // 添加多语言
                    Map<String, Map<String, String>> fieldIdLang = modelField.getLang();
                    Map<String, String> fieldLang = fieldIdLang.get("fieldId");
                    JSONObject lang = new JSONObject();
                    lang.put("fieldId", fieldLang);
                    fieldGroupPO.setLang(lang);
                    fieldGroupPOS.add(fieldGroupPO);
                }
            }
        }

        // form
        copy.setFields(noGroupFields);
        FormComponent formComponent = generateFormList(copy, quoteFields, pageDesign.getApplication(), apiModelPath, "detail");
        components.add(formComponent);

        // 分组字段选项卡
        copy.setFields(groupFields);
        AbstractComponent fieldTabComponent = generateGroupTabs(copy, quoteFields, pageDesign.getApplication(), fieldGroupPOS, apiModelPath, "detail");
        // The tabs component is added only when at least one group produced a non-empty form.
        if (Objects.nonNull(fieldTabComponent) && !CollectionUtils.isEmpty(fieldTabComponent.getTabs())) {
            components.add(fieldTabComponent);
        }

        // table
        switch (category) {
            case "DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM": {
                dsl.setLayout(components);
                break;
            }
            // 单据双表多笔(近大远小)
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI": {
                List<ModelPathInfo> apiModelPaths4ChildList = getApiModelOrdinaryRootPath4RuleDefination(pageDesignModel, ApiTypeEnum.LIST.getCode(), true);
                if (CollUtil.isNotEmpty(children)) {
                    AbstractComponent tabComponent = generateTabs(category, model, quoteFields, pageDesign.getApplication(), apiModelPaths4ChildList, null);
                    components.add(tabComponent);
                }
                if (!CollectionUtils.isEmpty(apiModelPaths4ChildList)) {
                    addOperations4ApiModel(model, dsl, apiModelPaths4ChildList, pageDesignModel.getModelType());
                } else {
                    addOperations(model, dsl, pageDesignModel.getModelType());
                }
                dsl.setLayout(components);
                break;
            }
            // 单据双表单笔
            case "DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT": {
                List<ModelPathInfo> apiModelPaths4Childs = getApiModelOrdinaryRootPath4RuleDefination(pageDesignModel, ApiTypeEnum.LIST.getCode(), true);
                // Each child table gets the main model name plus "_detail" as parent path, so its
                // path becomes, for example, "order_detail.order_line" unless an API child path
                // overrides it.
                List<AbstractComponent> childComponents = generateChildComponents(children, param ->
                        generateAthenaTable(param, category, true, quoteFields, model.getName() + "_detail", pageDesign.getApplication(), apiModelPaths4Childs, null, null));
                components.addAll(childComponents);
                if (!CollectionUtils.isEmpty(apiModelPaths4Childs)) {
                    addOperations4ApiModel(model, dsl, apiModelPaths4Childs, pageDesignModel.getModelType());
                } else {
                    addOperations(model, dsl, pageDesignModel.getModelType());
                }
                dsl.setLayout(components);
                break;
            }
            default: {
                break;
            }
        }

        // 特定类型DSL 再次调整
        List<AbstractComponent> layouts = dsl.getLayout();
        if (ModelTypeEnum.API.getType().equals(pageDesign.getModelType())) {
            List<ModelPathInfo> apiModelPaths4Childs = getApiModelOrdinaryRootPath4RuleDefination(pageDesignModel, ApiTypeEnum.LIST.getCode(), true);
            dsl.setLayout(ListUtil.toList(generateDetailLayout(layouts, model, navigateModel, apiModelPath, apiModelPaths4Childs)));
        }


        // 处理insertor
        List openWindowOperations = null;
        // API models go through the overload that derives child paths from response paths. Because
        // modelType here is the API type, that overload always takes the list-API open window for
        // quote-query fields.
        if (ModelTypeEnum.API.getType().equals(pageDesign.getModelType())) {
            List<ModelPathInfo> apiModelPaths4Childs = getApiModelOrdinaryRootPath4RuleDefination(pageDesignModel, ApiTypeEnum.LIST.getCode(), true);
            openWindowOperations = generateOpenWindowOperations(serviceCode, model, quoteFields, pageDesign.getModelType(), apiModelPath, apiModelPaths4Childs);
        } else {
            openWindowOperations = generateOpenWindowOperations(serviceCode, model, pageDesign.getModelType(), category);
        }
        dsl.addOperations(openWindowOperations);
        return dsl;
    }

    /**
     * api模型的详情，主表、明细表对应的数据项，按照接口类型，若参考原始模型，则数据项为原始数据
     *
     * @param pageDesignModel
     * @param apiType
     * @param isChild
     * @return
     */
    private List<ModelPathInfo> getApiModelOrdinaryRootPath4RuleDefination(PageDesignModel pageDesignModel, String apiType, Boolean isChild) {
        // Returns an empty list unless the page model was generated from an API. Otherwise it
        // takes the first of the main and bound APIs whose type matches apiType and reads that
        // action's response metadata. For the main path (isChild false), one entry is returned
        // only when the response is an object. For children, the page model's stored full-path
        // list is returned.
        List<ModelPathInfo> pathList = new ArrayList<>();
        if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
            List<RelevanceApiInfo> bindApiList = new ArrayList<>();
            RelevanceApiInfo mainApiInfo = new RelevanceApiInfo();
            mainApiInfo.setApiName(pageDesignModel.getApiName());
            mainApiInfo.setApiType(pageDesignModel.getApiType());
            bindApiList.add(mainApiInfo);
            if(!CollectionUtils.isEmpty(pageDesignModel.getBindApiList())){
                bindApiList.addAll(pageDesignModel.getBindApiList());
            }
            if (!CollectionUtils.isEmpty(bindApiList)) {
                Optional<RelevanceApiInfo> first = bindApiList.stream().filter(e -> apiType.equals(e.getApiType())).findFirst();
                if (first.isPresent()) {
                    String actionId = first.get().getApiName();
                    CommonActionVo actionMetaData = actionService.findActionSinpleInfoByActionId(actionId);
                    if (Objects.nonNull(actionMetaData) && Objects.nonNull(actionMetaData.getResponse_object())) {
                        ApiDataFieldMetadataDTO response_object = actionMetaData.getResponse_object();
                        if (!isChild && "object".equals(response_object.getData_type())) {
                            ModelPathInfo mainPath = new ModelPathInfo();
                            mainPath.setModelCode(pageDesignModel.getCode());
                            mainPath.setFullPath(response_object.getData_name());
                            pathList.add(mainPath);
                        } else if (isChild && !CollectionUtils.isEmpty(pageDesignModel.getModelFullPathList())) {
                            pathList.addAll(pageDesignModel.getModelFullPathList());
                        }
                    }
                }
            }
        }
        return pathList;
    }

    /**
     * 生成分组字段选项卡
     *
     * @param model
     * @param quoteFields
     * @return
     */
    private AbstractComponent generateGroupTabs(Model model, List<String> quoteFields, String application,
                                                List<FieldGroupPO> fieldGroupPOS, String apiModelPath, String dslType) {
        // Returns null when there are no grouped fields or no group definitions. Otherwise it
        // makes one tab per group whose fields produce a non-empty form. Each tab's id and title
        // are the group name and every tab is flagged default.
        List<DslLayoutTab> dslLayoutTabList = new ArrayList<>();
        List<ModelField> fields = model.getFields();

        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }

        if (CollectionUtils.isEmpty(fieldGroupPOS)) {
            return null;
        }

        // 生成选项卡
        for (FieldGroupPO fieldGroupPO : fieldGroupPOS) {
            Model copy = new Model();
            BeanUtils.copyProperties(model, copy);
            // Matches on groupName, which generateDetailDsl set from the owning group's fieldId. A
            // group whose children were all filtered out is skipped.
            List<ModelField> groupFields = fields.stream().filter(e -> StringUtils.equals(fieldGroupPO.getGroupName(), e.getGroupName())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(groupFields)) {
                continue;
            }
            copy.setFields(groupFields);
            // 生成表单
            FormComponent formComponent = generateFormList(copy, quoteFields, application, apiModelPath, dslType);
            if (CollectionUtils.isEmpty(formComponent.getGroup())) {
                continue;
            }
            DslLayoutTab dslLayoutTab = new DslLayoutTab();
            dslLayoutTab.setId(fieldGroupPO.getGroupName());
            dslLayoutTab.setIsDefault(Boolean.TRUE);
            dslLayoutTab.setTitle(fieldGroupPO.getGroupName());
            JSONObject lang = fieldGroupPO.getLang();
            if(Objects.nonNull(lang)) {
                // Renames the stored "fieldId" language entry to "title" inside the FieldGroupPO's
                // own JSONObject, then round-trips it through JSON to get a plain Map for the tab.
                lang.put("title", lang.getJSONObject("fieldId"));
                lang.remove("fieldId");
            }
            dslLayoutTab.setLang(JSONObject.parseObject(JSON.toJSONString(lang), Map.class));
            dslLayoutTab.setGroup(ListUtil.toList(BeanUtil.beanToMap(formComponent)));
            dslLayoutTabList.add(dslLayoutTab);
        }


        // Wrapper TABS component with a random compact UUID. Its title and zh_CN and zh_TW titles
        // are the model name.
        AbstractComponent component = new AbstractComponent();
        component.setId(IdUtil.fastSimpleUUID());
        component.setType("TABS");
        component.setDataType("object");
        component.setTitle(model.getName());

        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_CN(model.getName());
        multiLanguageDTO.setZh_TW(model.getName());
        HashMap<String, MultiLanguageDTO> map = new HashMap<>();
        map.put("title", multiLanguageDTO);
        component.setLang(map);

        component.setTabs(dslLayoutTabList);
        return component;
    }

    /**
     * 生成详情DSL的Layout，用于添加头部按钮
     *
     * @param layouts
     * @return
     */
    public AbstractComponent generateDetailLayout(String detailDataSourceName, List<AbstractComponent> layouts, Model model, PageDesignModel navigateModel) {

        // Wraps the given layouts into one LAYOUT component. The header toolbar carries add, copy,
        // edit, previous and next items, with sequences 1 to 5. The header is attached only when
        // there is no navigate model; otherwise the toolbar items are built and then dropped.
        AbstractComponent abstractComponent = new AbstractComponent();
        abstractComponent.setType("LAYOUT");
        abstractComponent.setId(String.valueOf(UUID.randomUUID()));

        List<Map<String, Object>> contentGroup = new ArrayList<>();
        for (AbstractComponent tempLayOut : layouts) {
            Map<String, Object> describe = BeanMapToolUtil.beanToMap(tempLayOut);
            contentGroup.add(describe);
        }
        LayoutContent content = new LayoutContent();
        content.setGroup(contentGroup);
        abstractComponent.setContent(content);

        LayoutHeader header = new LayoutHeader();
        List<ToolBarItem> toolBarItems = new ArrayList<>();

        ToolBarItem toolBarItem1 = new ToolBarItem();
        toolBarItem1.setTitle("新增");
        Map<String, String> addMap = new HashMap<>();
        addMap.put("zh_CN", "新增");
        addMap.put("zh_TW", "新增");
        addMap.put("en_US", "新增");
        buildLangMap(addMap, toolBarItem1);
        toolBarItem1.setIcon("");
        toolBarItem1.setType("add");
        toolBarItem1.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem1.setSequence(1);
        toolBarItem1.setIsCustomize(false);
        toolBarItems.add(toolBarItem1);

        ToolBarItem toolBarItem2 = new ToolBarItem();
        toolBarItem2.setTitle("复制");
        Map<String, String> copyMap = new HashMap<>();
        copyMap.put("zh_CN", "复制");
        copyMap.put("zh_TW", "複製");
        copyMap.put("en_US", "复制");
        buildLangMap(copyMap, toolBarItem2);
        toolBarItem2.setIcon("");
        toolBarItem2.setType("copy");
        toolBarItem2.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem2.setSequence(2);
        // 设置copyConfigs
        List<LayoutCopyConfig> copyConfigs = new ArrayList<>();
        LayoutCopyConfig copyConfig = new LayoutCopyConfig();
        copyConfig.setCopyMode("exclude");
        List<String> fileNames = new ArrayList<>();
        String fix = null;
        // A null prefix makes the root level use detailDataSourceName as its prefix. Children then
        // add their model names beneath it. Duplicates are removed next, because several
        // unique-index members can repeat the key.
        List<String> fileNameResult = this.generateFileNamesForCopy(fileNames, model, fix, detailDataSourceName);
        List<String> fileNameDistinct = fileNameResult.stream().distinct().collect(Collectors.toList());
        copyConfig.setFieldNames(fileNameDistinct);
        copyConfigs.add(copyConfig);
        toolBarItem2.setCopyConfigs(copyConfigs);
        toolBarItems.add(toolBarItem2);

        ToolBarItem toolBarItem3 = new ToolBarItem();
        toolBarItem3.setTitle("编辑");
        Map<String, String> editMap = new HashMap<>();
        editMap.put("zh_CN", "编辑");
        editMap.put("zh_TW", "編輯");
        editMap.put("en_US", "编辑");
        buildLangMap(editMap, toolBarItem3);
        toolBarItem3.setIcon("");
        toolBarItem3.setType("edit");
        toolBarItem3.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem3.setSequence(3);
        toolBarItems.add(toolBarItem3);

        ToolBarItem toolBarItem4 = new ToolBarItem();
        toolBarItem4.setTitle("上一笔");
        Map<String, String> previousMap = new HashMap<>();
        previousMap.put("zh_CN", "上一笔");
        previousMap.put("zh_TW", "上一筆");
        previousMap.put("en_US", "上一笔");
        buildLangMap(previousMap, toolBarItem4);
        toolBarItem4.setIcon("");
        toolBarItem4.setType("previous");
        toolBarItem4.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem4.setSequence(4);
        toolBarItems.add(toolBarItem4);

        ToolBarItem toolBarItem5 = new ToolBarItem();
        toolBarItem5.setTitle("下一笔");
        Map<String, String> nextMap = new HashMap<>();
        nextMap.put("zh_CN", "下一笔");
        nextMap.put("zh_TW", "下一筆");
        nextMap.put("en_US", "下一笔");
        buildLangMap(nextMap, toolBarItem5);
        toolBarItem5.setIcon("");
        toolBarItem5.setType("next");
        toolBarItem5.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem5.setSequence(5);
        toolBarItems.add(toolBarItem5);

        if (navigateModel == null) {
            List<Map<String, Object>> headerGroup = new ArrayList<>();
            Map<String, Object> toolBarMap = new HashMap<>();
            toolBarMap.put("id", String.valueOf(UUID.randomUUID()));
            toolBarMap.put("type", "TOOLBAR");
            toolBarMap.put("target", model.getName());
            // The toolbar targets the model name unless a non-blank detail data source name is
            // given.
            if(StringUtils.isNotBlank(detailDataSourceName)){
                toolBarMap.put("target", detailDataSourceName);
            }
            toolBarMap.put("position", "right");
            toolBarMap.put("items", toolBarItems);
            log.info("整单操作 items：{}", JSONObject.toJSON(toolBarItems));
            headerGroup.add(toolBarMap);
            header.setGroup(ListUtil.toList(headerGroup));
            header.setHeight("70");
            abstractComponent.setHeader(header);
        }
        log.info("整单操作 abstractComponent：{}", JSONObject.toJSON(abstractComponent));
        return abstractComponent;
    }

    /**
     * Nests the given locale map under "title". The map is stored by reference, not copied.
     */
    private void buildLangMap(Map<String, String> map, ToolBarItem toolBarItem) {
        Map<String, Map<String, String>> lang = new HashMap<>();
        lang.put("title", map);
        toolBarItem.setLang(lang);
    }

    /**
     * 生成详情DSL的Layout，用于添加头部按钮
     *
     * @param layouts
     * @return
     */
    public AbstractComponent generateDetailLayoutV2(List<AbstractComponent> layouts, PageDesignModel navigateModel) {

        // Same content wrapper as generateDetailLayout, but the header has an empty, immutable
        // group list and no toolbar. The header is attached only when there is no navigate model.
        AbstractComponent abstractComponent = new AbstractComponent();
        abstractComponent.setType("LAYOUT");
        abstractComponent.setId(String.valueOf(UUID.randomUUID()));

        List<Map<String, Object>> contentGroup = new ArrayList<>();
        for (AbstractComponent tempLayOut : layouts) {
            Map<String, Object> describe = BeanMapToolUtil.beanToMap(tempLayOut);
            contentGroup.add(describe);
        }
        LayoutContent content = new LayoutContent();
        content.setGroup(contentGroup);
        abstractComponent.setContent(content);

        LayoutHeader header = new LayoutHeader();

        if (navigateModel == null) {
            header.setGroup(Collections.EMPTY_LIST);
            header.setHeight("70");
            abstractComponent.setHeader(header);
        }

        return abstractComponent;
    }

    /**
     * 生成详情DSL的Layout，用于添加头部按钮
     *
     * @param layouts
     * @return
     */
    public AbstractComponent generateDetailLayout(List<AbstractComponent> layouts, Model model, PageDesignModel navigateModel, String apiModelMainPath, List<ModelPathInfo> apiModelPaths4Childs) {

        // API-model variant. The toolbar target and the copy-exclusion prefixes come from API
        // response paths instead of model names, and child key paths are resolved through
        // apiModelPaths4Childs.
        AbstractComponent abstractComponent = new AbstractComponent();
        abstractComponent.setType("LAYOUT");
        abstractComponent.setId(String.valueOf(UUID.randomUUID()));

        List<Map<String, Object>> contentGroup = new ArrayList<>();
        for (AbstractComponent tempLayOut : layouts) {
            Map<String, Object> describe = BeanMapToolUtil.beanToMap(tempLayOut);
            contentGroup.add(describe);
        }
        LayoutContent content = new LayoutContent();
        content.setGroup(contentGroup);
        abstractComponent.setContent(content);

        LayoutHeader header = new LayoutHeader();

        List<ToolBarItem> toolBarItems = new ArrayList<>();

        ToolBarItem toolBarItem1 = new ToolBarItem();
        toolBarItem1.setTitle("新增");
        Map<String, String> addMap = new HashMap<>();
        addMap.put("zh_CN", "新增");
        addMap.put("zh_TW", "新增");
        addMap.put("en_US", "新增");
        buildLangMap(addMap, toolBarItem1);
        toolBarItem1.setIcon("");
        toolBarItem1.setType("add");
        toolBarItem1.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem1.setSequence(1);
        toolBarItem1.setIsCustomize(false);
        toolBarItems.add(toolBarItem1);

        ToolBarItem toolBarItem2 = new ToolBarItem();
        toolBarItem2.setTitle("复制");
        Map<String, String> copyMap = new HashMap<>();
        copyMap.put("zh_CN", "复制");
        copyMap.put("zh_TW", "複製");
        copyMap.put("en_US", "复制");
        buildLangMap(copyMap, toolBarItem2);
        toolBarItem2.setIcon("");
        toolBarItem2.setType("copy");
        toolBarItem2.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem2.setSequence(2);
        // 设置copyConfigs
        List<LayoutCopyConfig> copyConfigs = new ArrayList<>();
        LayoutCopyConfig copyConfig = new LayoutCopyConfig();
        copyConfig.setCopyMode("exclude");
        List<String> fileNames = new ArrayList<>();
        String fix = null;
        List<String> fileNameResult = this.generateFileNamesForCopy(fileNames, model, fix, apiModelMainPath, apiModelPaths4Childs);
        List<String> fileNameDistinct = fileNameResult.stream().distinct().collect(Collectors.toList());
        copyConfig.setFieldNames(fileNameDistinct);
        copyConfigs.add(copyConfig);
        toolBarItem2.setCopyConfigs(copyConfigs);
        toolBarItems.add(toolBarItem2);

        ToolBarItem toolBarItem3 = new ToolBarItem();
        toolBarItem3.setTitle("编辑");
        Map<String, String> editMap = new HashMap<>();
        editMap.put("zh_CN", "编辑");
        editMap.put("zh_TW", "編輯");
        editMap.put("en_US", "编辑");
        buildLangMap(editMap, toolBarItem3);
        toolBarItem3.setIcon("");
        toolBarItem3.setType("edit");
        toolBarItem3.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem3.setSequence(3);
        toolBarItems.add(toolBarItem3);

        ToolBarItem toolBarItem4 = new ToolBarItem();
        toolBarItem4.setTitle("上一笔");
        Map<String, String> previousMap = new HashMap<>();
        previousMap.put("zh_CN", "上一笔");
        previousMap.put("zh_TW", "上一筆");
        previousMap.put("en_US", "上一笔");
        buildLangMap(previousMap, toolBarItem4);
        toolBarItem4.setIcon("");
        toolBarItem4.setType("previous");
        toolBarItem4.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem4.setSequence(4);
        toolBarItems.add(toolBarItem4);

        ToolBarItem toolBarItem5 = new ToolBarItem();
        toolBarItem5.setTitle("下一笔");
        Map<String, String> nextMap = new HashMap<>();
        nextMap.put("zh_CN", "下一笔");
        nextMap.put("zh_TW", "下一筆");
        nextMap.put("en_US", "下一笔");
        buildLangMap(nextMap, toolBarItem5);
        toolBarItem5.setIcon("");
        toolBarItem5.setType("next");
        toolBarItem5.setId(String.valueOf(UUID.randomUUID()));
        toolBarItem5.setSequence(5);
        toolBarItems.add(toolBarItem5);

        if (navigateModel == null) {
            List<Map<String, Object>> headerGroup = new ArrayList<>();
            Map<String, Object> toolBarMap = new HashMap<>();
            toolBarMap.put("id", String.valueOf(UUID.randomUUID()));
            toolBarMap.put("type", "TOOLBAR");
            toolBarMap.put("target", apiModelMainPath);
            toolBarMap.put("position", "right");
            toolBarMap.put("items", toolBarItems);
            headerGroup.add(toolBarMap);
            header.setGroup(ListUtil.toList(headerGroup));
            header.setHeight("70");
            abstractComponent.setHeader(header);
        }

        return abstractComponent;
    }

    /**
     * Collects the field paths the copy button must not copy: the primary key plus the members of
     * the first index typed "unique" (case-insensitive), recursing into children. For example,
     * root "order_detail" with pk "id" and child "line" with pk "line_id" give "order_detail.id"
     * and "order_detail.line.line_id". This overload iterates getIndex() without a null check, so
     * each model needs a non-null index list.
     */
    List<String> generateFileNamesForCopy(List<String> fileNames, Model model, String fix, String detailDataSourceName) {
        String name = model.getName();
        if (StringUtils.isBlank(fix)) {
            name = detailDataSourceName;
            fix = name + ".";
        } else {
            fix += name + ".";
        }
        String idPK = model.getPk();
        fileNames.add(fix + idPK);
        List<ModelIndex> index = model.getIndex();
        for (ModelIndex modelIndex : index) {
            if (!StringUtils.equalsIgnoreCase(modelIndex.getType(), "unique")) {
                continue;
            }
            List<String> member = modelIndex.getMember();
            for (String businessMain : member) {
                fileNames.add(fix + businessMain);
            }
            break;
        }

        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            for (Model tempModel : children) {
                generateFileNamesForCopy(fileNames, tempModel, fix, detailDataSourceName);
            }
        }
        return fileNames;
    }

    /**
     * In this overload the name at each level is the passed path. It is the main API path at the
     * root and the last segment of the child's full path below. For example, main "data.order" and
     * child path "x.lines" give the prefix "data.order.lines.". Children with no path entry are
     * skipped, and blank keys and null index lists are tolerated.
     */
    List<String> generateFileNamesForCopy(List<String> fileNames, Model model, String fix, String apiModelMainPath, List<ModelPathInfo> apiModelPaths4Childs) {
        String name = apiModelMainPath;
        if (StringUtils.isBlank(fix)) {
            fix = name + ".";
        } else {
            fix += name + ".";
        }
        String idPK = model.getPk();
        if (StringUtils.isNotBlank(idPK)) {
            fileNames.add(fix + idPK);
        }
        List<ModelIndex> index = model.getIndex();
        if (!CollectionUtils.isEmpty(index)) {
            for (ModelIndex modelIndex : index) {
                if (!StringUtils.equalsIgnoreCase(modelIndex.getType(), "unique")) {
                    continue;
                }
                List<String> member = modelIndex.getMember();
                for (String businessMain : member) {
                    fileNames.add(fix + businessMain);
                }
                break;
            }
        }

        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            for (Model tempModel : children) {
                Optional<String> childFullPathOp = apiModelPaths4Childs.stream().filter(api -> tempModel.getName().equals(api.getModelCode())).map(ModelPathInfo::getFullPath).findFirst();
                if (childFullPathOp.isPresent()) {
                    String childFullPath = childFullPathOp.get();
                    String childDataName = childFullPath.substring(childFullPath.lastIndexOf(".") + 1);
                    generateFileNamesForCopy(fileNames, tempModel, fix, childDataName, apiModelPaths4Childs);
                }
            }
        }
        return fileNames;
    }

    /**
     * 根据model的children生成子表格
     *
     * @param children
     * @param function
     * @return
     */
    public List<AbstractComponent> generateChildComponents(List<Model> children, Function<Model, AbstractComponent> function) {
        // If any child is flagged as a system model, only the system children get components and
        // the others are ignored. Otherwise every child is passed to the function in order. Null
        // or empty children give an empty list.
        List<AbstractComponent> components = new ArrayList<>();
        if (CollUtil.isNotEmpty(children)) {
            List<Model> systemChildrenModels = children.stream()
                    .filter(child -> child.getIsSystem() != null && child.getIsSystem())
                    .collect(Collectors.toList());
            // 过滤系统模型，相关系统字段推荐到明细表
            if (CollUtil.isNotEmpty(systemChildrenModels)) {
                for (Model systemChildrenModel : systemChildrenModels) {
                    components.add(function.apply(systemChildrenModel));
                }
            } else {
                for (Model child : children) {
                    components.add(function.apply(child));
                }
            }
        }
        return components;
    }


    // 明细子模型一笔 默认行操作
    private void addOperations(Model model, Dsl dsl, String modelType) {
        // Runs two passes, so all delete-row operations come before all add-row operations, each
        // filled with the child's model name. Models that are not transaction models lose the
        // template's "condition" on delete and its "hidden" on add.
        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            children.stream().forEach(child -> {
                String childPath = child.getName();
                String str = ResourceUtil.readStr("template/gpt/default_operations/deleteRow.json", Charset.forName("utf-8"));
                str = StrUtil.format(str, childPath);
                JSONObject deleteRowAction = JSON.parseObject(str);
                if (!ModelTypeEnum.TRANSACTION.getType().equals(modelType)) {
                    deleteRowAction.remove("condition");
                }
                dsl.addOperation(deleteRowAction);
            });
            children.stream().forEach(child -> {
                String childPath = child.getName();
                String str = ResourceUtil.readStr("template/gpt/default_operations/addRow.json", Charset.forName("utf-8"));
                str = StrUtil.format(str, childPath);
                JSONObject addRowAction = JSON.parseObject(str);
                if (!ModelTypeEnum.TRANSACTION.getType().equals(modelType)) {
                    addRowAction.remove("hidden");
                }
                dsl.addOperation(addRowAction);
            });
        }
    }

    /**
     * Same as addOperations, but the template receives the last segment of the child's API full
     * path. For example, "data.order.lines" gives "lines". A child without a path gives "",
     * because lastIndexOf returns -1 and substring(0) keeps the empty string.
     */
    private void addOperations4ApiModel(Model model, Dsl dsl, List<ModelPathInfo> apiModelPaths4Childs, String modelType) {
        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            children.stream().forEach(child -> {
                String childPath = child.getName();
                String childDataNamePath = apiModelPaths4Childs.stream().filter(e -> childPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse("");
                String chidOriginPath = childDataNamePath.substring(childDataNamePath.lastIndexOf(".") + 1);
                String str = ResourceUtil.readStr("template/gpt/default_operations/deleteRow.json", Charset.forName("utf-8"));
                str = StrUtil.format(str, chidOriginPath);
                JSONObject deleteRowAction = JSON.parseObject(str);
                if (!ModelTypeEnum.TRANSACTION.getType().equals(modelType)) {
                    deleteRowAction.remove("condition");
                }
                dsl.addOperation(deleteRowAction);
            });
            children.stream().forEach(child -> {
                String childPath = child.getName();
                String childDataNamePath = apiModelPaths4Childs.stream().filter(e -> childPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse("");
                String chidOriginPath = childDataNamePath.substring(childDataNamePath.lastIndexOf(".") + 1);
                String str = ResourceUtil.readStr("template/gpt/default_operations/addRow.json", Charset.forName("utf-8"));
                str = StrUtil.format(str, chidOriginPath);
                JSONObject addRowAction = JSON.parseObject(str);
                if (!ModelTypeEnum.TRANSACTION.getType().equals(modelType)) {
                    addRowAction.remove("hidden");
                }
                dsl.addOperation(addRowAction);
            });
        }
    }

    // 是否需要审核和账套管理
    public StateManagement generateStateManagement(boolean existManageStatusFlag) {
        // Reads the status template into StateManagement. A false flag turns the status column
        // off; a true flag keeps whatever the template says.
        String extendedFields = ResourceUtil.readStr("template/gpt/status/extendedFields.json", Charset.forName("utf-8"));
        StateManagement stateManagement = JSON.parseObject(extendedFields, StateManagement.class);
        if (!existManageStatusFlag) {
            stateManagement.setNeedStatusColumn(false);
        }
        return stateManagement;
    }

    /**
     * Builds one ATHENA_TABLE grid for a root or child model. Its path and schema are resolved
     * from query-plan, parent and API response paths, and it gets one column definition per
     * visible field plus an allFields list. The input model's field list may be changed:
     * associated fields are appended and grouped members removed.
     */
    public GridComponent generateAthenaTable(Model model, String category, Boolean isChild, List<String> quoteFields,
                                             String parentPath, String application, List<ModelPathInfo> apiModelPaths, Map<String, FieldInfo> queryPlanShowFieldMap, String dataViewCode) {
        List<ModelField> fields = model.getFields();
        Map<String, FieldInfo> showFieldComponentTypeMap = new HashMap<>();
        String path = model.getName();
        // When a query plan is given, only its shown fields remain, entries that carry a field_dsl
        // are kept for component inference, and the path becomes dataViewCode.
        if (CollectionUtil.isNotEmpty(fields) && CollectionUtil.isNotEmpty(queryPlanShowFieldMap)) {
            Set<String> queryPlanShowFields = queryPlanShowFieldMap.keySet();
            fields = fields.stream().filter(modelField -> queryPlanShowFields.contains(modelField.getFieldId())).collect(Collectors.toList());
            for (Map.Entry<String, FieldInfo> fieldInfoEntry : queryPlanShowFieldMap.entrySet()) {
                String fieldId = fieldInfoEntry.getKey();
                FieldInfo entryValue = fieldInfoEntry.getValue();
                if (Objects.nonNull(entryValue) && Objects.nonNull(entryValue.getField_dsl())) {
                    showFieldComponentTypeMap.put(fieldId, entryValue);
                }
            }
            path = dataViewCode;
        }
        // Root tables take the full API path whose modelCode equals the current path. Child tables
        // are prefixed with parentPath and then replaced by their own full path when one matches
        // the model name.
        if (!isChild && !CollectionUtils.isEmpty(apiModelPaths)) {
            String finalPath = path;
            path = apiModelPaths.stream().filter(e -> finalPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(path);
        }
        if (StringUtils.isNotBlank(parentPath)) {
            path = parentPath + "." + path;
        }
        if (isChild && !CollectionUtils.isEmpty(apiModelPaths)) {
            String finalPath = model.getName();
            path = apiModelPaths.stream().filter(e -> finalPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(path);
        }
        String schema = model.getName();
        // Root API tables use the full path as schema. A child's schema is its path relative to
        // the parent's full path, or the last segment when the lookup returns path itself. For
        // example, path "data.order.lines" with no parent entry gives schema "lines" and
        // parentPath "data". This branch needs a "." in the path, because indexOf returning -1
        // would make substring throw.
        if (!CollectionUtils.isEmpty(apiModelPaths)) {
            if (!isChild) {
                schema = path;
            } else {
                String finalParentPath = parentPath;
                String childDataNamePath = apiModelPaths.stream().filter(e -> finalParentPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(path);
                if (path.equals(childDataNamePath)) {
                    schema = childDataNamePath.substring(childDataNamePath.lastIndexOf(".") + 1);
                } else {
                    schema = StringUtils.replace(path, childDataNamePath + ".", "");
                }
                parentPath = path.substring(0, path.indexOf("."));
            }
        }
        // 如果明细子表插入关联字段
        addAssociateFields(fields);

        // 字段范围
        List<AllFields> allFieldList = generateAllFields(fields, path);

        List<GirdColumnDef> girdColumnDefList = new ArrayList<>();
        // Translates all field names in one batch keyed by fieldId. QUOTE and GROUP fields keep
        // their existing language map. Other fields get the translated entry, or null when none is
        // returned.
        Map<String, Map<String, Map<String, String>>> fieldNameLang = translateService.translateBatchToMap(getTranslateRequest(fields), "fieldName");
        for (ModelField field : fields) {
            if (!FieldTypeEnum.QUOTE.getCode().equals(field.getType()) && !FieldTypeEnum.GROUP.getCode().equals(field.getType()) && !CollectionUtils.isEmpty(fieldNameLang)) {
                field.setLang(fieldNameLang.get(field.getFieldId()));
            }
        }

        //分组字段
        List<ModelField> groupFields = filterGroupFields(fields);

        // 处理编号名称
        List<NameCode> nameCodeList = filterNameCode(fields);
        // Child tables render the "edit" components and root tables the "browse" ones. For GPT
        // models, a field with no component for that page is skipped.
        String page = isChild ? "edit" : "browse";
        for (ModelField field : fields) {
            if (FieldTypeEnum.QUOTE.getCode().equals(field.getType()) || FieldTypeEnum.GROUP.getCode().equals(field.getType())) {
                continue;
            }
            if (model.getFromGpt() != null && model.getFromGpt()) {
                if (field.getComponents() == null || field.getPageComponent(page) == null) {
                    continue;
                }
            }

            // 基础信息，字段id，字段名称
            String fieldName = field.getFieldName();

            // 固定字段 过滤对应的设置
            String pinned = field.getComponent(page) == null ? null : field.getComponent(page).getPinned();

            // 过滤 隐藏起来的 不需要的字段
            if (filterUselessField(field)) {
                // 构建 girdColumnDefList
                GirdColumnDef girdColumnDef = generateDefaultGridColumnDef(path, fieldName, pinned, field.getLang(), field.getFieldType());

                // 编号名称处理
                List<String> noList = nameCodeList.stream().map(NameCode::getNoField).collect(Collectors.toList()).stream().map(ModelField::getFieldId).collect(Collectors.toList());
                // A column is dropped only when the field is an organization field or half of a
                // no/name pair and produced no components. For example, the name half of a plain
                // pair returns an empty list and gets no column, while its no half carries the
                // combined component.
                List<String> nameList = nameCodeList.stream().map(NameCode::getNameField).collect(Collectors.toList()).stream().map(ModelField::getFieldId).collect(Collectors.toList());
                List<AbstractComponent> components = generateTableComponent(category, isChild, quoteFields, path, groupFields, nameCodeList, field, model, application, showFieldComponentTypeMap);
                // 不在单据体构建栏位 应该为空list
                if (!(eocList.contains(field.getFieldId()) || noList.contains(field.getFieldId()) || nameList.contains(field.getFieldId())) || !CollectionUtils.isEmpty(components)) {
                    girdColumnDef.setColumns(components);
                    girdColumnDefList.add(girdColumnDef);
                }
            }
        }

        // grid
        GridComponent gridComponent = new GridComponent();
        gridComponent.setCheckbox(false);
        gridComponent.setType("ATHENA_TABLE");
        gridComponent.setId(String.valueOf(UUID.randomUUID()));
        gridComponent.setPath(isChild ? parentPath : null);
        gridComponent.setDataType("array");
        gridComponent.setTableTitle("");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_TW("");
        multiLanguageDTO.setEn_US("");
        multiLanguageDTO.setZh_CN("");
        lang.put("tableTitle", multiLanguageDTO);
        gridComponent.setLang(lang);
        if (isChild) {
            gridComponent.setCheckbox(false);
        } else {
            gridComponent.setCheckbox(true);
        }
        gridComponent.setSaveColumnsWidth(true);
        gridComponent.setSuppressAutoAddRow(true);
        gridComponent.setDisabledUserDefined(true);
        gridComponent.setEditable(true);
        gridComponent.setSchema(schema);
        gridComponent.setColumnDefs(girdColumnDefList);

        gridComponent.setAllFields(allFieldList);
        // Starts with no order fields and hides the default advanced-search toolbar entry.
        JSONObject setting = new JSONObject();
        setting.put("orderFields", new ArrayList());
        setting.put("hideDefaultToolbar", ListUtil.toList("advanced-search"));
        gridComponent.setSetting(setting);

        // slot
        List<Map<String, Object>> slots = new ArrayList<>();
        Map<String, Object> slot = new HashMap<>();
        slot.put("select", "slot-top-right");
        slot.put("height", 140);
        slot.put("group", new ArrayList<>());
        slots.add(slot);
        gridComponent.setSlots(slots);
        return gridComponent;
    }

    /**
     * Maps fieldId to fieldName for translation. A repeated fieldId keeps the last name.
     */
    private Map<String, String> getTranslateRequest(List<ModelField> fields) {
        Map<String, String> transReq = new HashMap<>();
        for (ModelField modelField : fields) {
            transReq.put(modelField.getFieldId(), modelField.getFieldName());
        }
        return transReq;
    }

    /**
     * Returns the components for one column. A no/name pair becomes a housing component with two
     * sub-columns, unless either half is a quote query. A grouped field becomes a flat list with
     * its members. Otherwise the result is a single component, adjusted for organization fields
     * and for the page category.
     */
    private List<AbstractComponent> generateTableComponent(String category, Boolean isChild, List<String> quoteFields, String path,
                                                           List<ModelField> groupFields, List<NameCode> nameCodeList, ModelField field, Model model, String application, Map<String, FieldInfo> showFieldComponentTypeMap) {
        List<ModelField> fields = model.getFields();
        /*EOC字段*/
        List<String> fieldIds = fields.stream().map(ModelField::getFieldId).collect(Collectors.toList());
        // Keeps the organization field ids this model has, so its size (0 to 3) drives the rules
        // below.
        fieldIds.retainAll(eocList);
        // 生成对应的component
        List<AbstractComponent> components = new ArrayList<>();
        String page = isChild ? "edit" : "browse";
        AbstractComponent component = null;

        // For a plain pair, the name field returns an empty list and the no field builds the
        // housing component whose two columns are both halves, built with nameCodeComponentFlag
        // true. If either half is a quote query, each field gets its own ordinary component.
        if (nameCodeList.stream().anyMatch(nameCode1 -> nameCode1.getNoField().getFieldId().equals(field.getFieldId()) || nameCode1.getNameField().getFieldId().equals(field.getFieldId()))) {
            NameCode nameCode = nameCodeList.stream().filter(item -> item.getNoField().getFieldId().equals(field.getFieldId()) || item.getNameField().getFieldId().equals(field.getFieldId())).findAny().get();
            ModelField noField = nameCode.getNoField();
            ModelField nameField = nameCode.getNameField();
            if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(noField.getType()) || FieldTypeEnum.QUOTE_QUERY.getCode().equals(nameField.getType())) {
                component = generateComponent(page, quoteFields, path, field, false, application, showFieldComponentTypeMap);
            } else {
                if (nameField.getFieldId().equals(field.getFieldId())) {
                    return components;
                }
                component = generateNameCodeComponent(path, field);
                AbstractComponent noComponent = generateComponent(page, quoteFields, path, noField, true, application, showFieldComponentTypeMap);
                AbstractComponent nameComponent = generateComponent(page, quoteFields, path, nameField, true, application, showFieldComponentTypeMap);
                component.setColumns(ListUtil.toList(noComponent, nameComponent));
            }
        } else {
            // A grouped field adds its own component and then each member found in groupFields
            // straight into the list. component stays null, so the method returns at the null
            // check and the organization and category adjustments below apply only to
            // single-component fields.
            if (field.getComponent(page) != null && CollUtil.isNotEmpty(field.getComponent(page).getGroup())) {
                List<String> group = field.getComponent(page).getGroup();
                components.add(generateComponent(page, quoteFields, path, field, false, application, showFieldComponentTypeMap));
                for (String groupFieldId : group) {
                    ModelField groupField = groupFields.stream().filter(item -> item.getFieldId().equals(groupFieldId)).findAny().orElse(null);
                    if (groupField != null) {
                        components.add(generateComponent(page, quoteFields, path, groupField, false, application, showFieldComponentTypeMap));
                    }
                }
            } else {
                component = generateComponent(page, quoteFields, path, field, false, application, showFieldComponentTypeMap);
            }
        }
        if (Objects.isNull(component)) {
            return components;
        }
        if (!"OPERATION_EDITOR".equals(component.getType()) && !CollectionUtils.isEmpty(fieldIds)) {
            // Operation editors are exempt. With three organization fields, site and region are
            // dropped. With company plus one other, company gets the schemas list and site and
            // region are dropped. With site and region only, site gets the schemas and region is
            // dropped. With one field, that field gets a one-element schemas list.
            if (fieldIds.size() == 3) {
                //全权,剔除组织字段
                if ("eoc_site_id".equals(field.getFieldId()) || "eoc_region_id".equals(field.getFieldId())) {
                    component = null;
                }

            } else if (fieldIds.size() == 2) {
                if (fieldIds.contains("eoc_company_id")) {
                    if (StringUtils.equals("eoc_company_id", field.getFieldId())) {
                        component.setSchemas(fieldIds);
                    } else if (StringUtils.equals("eoc_site_id", field.getFieldId()) || StringUtils.equals("eoc_region_id", field.getFieldId())) {
                        component = null;
                    }
                } else {
                    //site,region 必然成套出现，code和name都是根据id取值，设置一个即可
                    if (StringUtils.equals("eoc_site_id", field.getFieldId())) {
                        component.setSchemas(fieldIds);
                    } else if (StringUtils.equals("eoc_region_id", field.getFieldId())) {
                        component = null;
                    }
                }
            } else {
                //区域,组织权限给到区域
                if ((StringUtils.equals("eoc_company_id", field.getFieldId()) || StringUtils.equals("eoc_site_id", field.getFieldId()) || StringUtils.equals("eoc_region_id", field.getFieldId()))) {
                    component.setSchemas(fieldIds);
                }
            }
        }
        if (Objects.nonNull(component)) {
            components.add(component);
        }

        // Root tables of double-document categories turn an operation editor into a plain INPUT
        // without operations. At this point the list holds at most this one component, so testing
        // component decides for the whole list.
        if (("DOUBLE-DOCUMENT-FORM".equals(category)
                || "DOUBLE-DOCUMENT".equals(category)
                || "DOUBLE-DOCUMENT-MULTI".equals(category)
                || "TREEDATA-DOUBLE-DOCUMENT-FORM".equals(category)
                || "TREEDATA-DOUBLE-DOCUMENT".equals(category)
                || "TREEDATA-DOUBLE-DOCUMENT-MULTI".equals(category)) && !isChild) {
            for (AbstractComponent comp : components) {
                if (Objects.nonNull(component) && "OPERATION_EDITOR".equals(component.getType())) {
                    comp.setOperations(null);
                    comp.setType("INPUT");
                }
            }
        }
        // Every root table except single-document ones is read-only. Single-document root tables
        // and all child tables keep the editability their components came with.
        if ((!"SIGN-DOCUMENT".equals(category)
                && !"TREEDATA-SINGLE-DOCUMENT".equals(category)) && !isChild) {
            for (AbstractComponent comp : components) {
                comp.setEditable(false);
            }
        }
        // On single-document root tables the owner employee and department name columns become
        // operation editors.
        if ("SIGN-DOCUMENT".equals(category) && !isChild) {
            for (AbstractComponent comp : components) {
                if (Objects.nonNull(component) && ("owner_emp_name".equals(component.getSchema()) ||
                        "owner_dept_name".equals(component.getSchema()))) {
                    comp.setType("OPERATION_EDITOR");
                }
            }
        }
        return components;
    }

    /**
     * The header text is the field name. Its language entries come from lang's "fieldName" map,
     * converted to MultiLanguageDTO through JSON. The width is looked up by the upper-cased field
     * type. lang and fieldType must be non-null.
     */
    public GirdColumnDef generateDefaultGridColumnDef(String path, String fieldName, String pinned, Map<String, Map<String, String>> lang, String fieldType) {
        GirdColumnDef girdColumnDef = new GirdColumnDef();
        girdColumnDef.setHeaderName(fieldName);
        Map<String, MultiLanguageDTO> multiLang = new HashMap<>();
        Map<String, String> fieldNameLang = lang.get("fieldName");
        MultiLanguageDTO headerNameLang = JSONObject.parseObject(JSON.toJSONString(fieldNameLang), MultiLanguageDTO.class);
        multiLang.put("headerName", headerNameLang);
        girdColumnDef.setLang(multiLang);
        girdColumnDef.setPath(path);
        girdColumnDef.setPinned(pinned);
        girdColumnDef.setWidth(DataBaseFieldTypeEnum.getWidth(fieldType.toUpperCase()));
        girdColumnDef.setLevel(0);
        return girdColumnDef;
    }

    /**
     * A field that carries a component for this page is built from that component, and the quote
     * fields, name-code flag, application and query-plan map are not passed on. Otherwise
     * componentService infers the component from the field's type and association.
     */
    public AbstractComponent generateComponent(String page, List<String> quoteFields, String path, ModelField field, boolean nameCodeComponentFlag, String application, Map<String, FieldInfo> showFieldComponentTypeMap) {
        GptComponent gptComponent = field.getComponent(page);
        if (gptComponent != null) {
            return componentService.getComponentFromGptField(page, field, path);

        }
        return componentService.inferComponentFromModelField(field, path, quoteFields, nameCodeComponentFlag, application, showFieldComponentTypeMap);
    }

    /**
     * Pairs each field ending in "_no" with the field named prefix plus "_name". For example,
     * "supplier_no" pairs with "supplier_name". replaceAll removes every "_no" in the id, not only
     * the suffix. Fields with no partner are left out.
     */
    public List<NameCode> filterNameCode(List<ModelField> fields) {
        List<NameCode> nameCodeList = new ArrayList<>();
        // 将所有code字段放入List
        List<ModelField> noFields = fields.stream().filter(field -> field.getFieldId().endsWith("_no")).collect(Collectors.toList());
        for (ModelField noField : noFields) {
            String prefix = noField.getFieldId().replaceAll("_no", "");
            ModelField nameField = fields.stream().filter(field -> field.getFieldId().equals(prefix + "_name")).findAny().orElse(null);
            if (nameField != null) {
                NameCode nameCode = new NameCode().setNoField(noField).setNameField(nameField);
                nameCodeList.add(nameCode);
            }
        }
        return nameCodeList;
    }

    /**
     * Same pairing as filterNameCode for "_new" and "_old" suffixes. For example, "price_new"
     * pairs with "price_old", and unpaired fields are left out.
     */
    public List<NewOldValue> filterNewOld(List<ModelField> fields) {
        List<NewOldValue> newOldList = new ArrayList<>();
        // 将所有New字段放入List
        List<ModelField> newFields = fields.stream().filter(field -> field.getFieldId().endsWith("_new")).collect(Collectors.toList());
        for (ModelField newField : newFields) {
            String prefix = newField.getFieldId().replaceAll("_new", "");
            ModelField oldField = fields.stream().filter(field -> field.getFieldId().equals(prefix + "_old")).findAny().orElse(null);
            if (oldField != null) {
                NewOldValue newOldValue = new NewOldValue().setNewField(newField).setOldField(oldField);
                newOldList.add(newOldValue);
            }
        }
        return newOldList;
    }

    /**
     * Lists every field that passes filterUselessField, in order. Each entry is a shown data key
     * on the same path, with a data type from componentService. A blank size falls back to the
     * MysqlDataTypeEnum default.
     */
    private List<AllFields> generateAllFields(List<ModelField> fields, String path) {
        List<AllFields> allFieldList = fields.stream().filter(field -> filterUselessField(field)).map(field -> {
            String size = field.getSize();
            if (StrUtil.isBlank(size)) {
                size = Convert.toStr(MysqlDataTypeEnum.getEnum(field.getFieldType()).getSize());
            }
            AllFields allFields = new AllFields();
            allFields.setHeaderName(field.getFieldName());
            allFields.setName(field.getFieldId());
            allFields.setDataType(componentService.getDataType(field.getFieldType(), size));
            allFields.setIsDataKey(true);
            allFields.setIsShow(true);
            allFields.setDefaultValue(field.getDefaultValue());
            allFields.setPath(path);

            return allFields;
        }).collect(Collectors.toList());
        return allFieldList;
    }

    /**
     * Collects the field ids named in any field's "browse" group, even for child tables rendered
     * on the "edit" page. It then removes those fields from the caller's list through the iterator
     * and returns them in their original order. The caller's list must therefore support removal.
     */
    private List<ModelField> filterGroupFields(List<ModelField> fields) {
        List<ModelField> groupFields = fields.stream().filter(field -> field.getComponent("browse") != null && CollUtil.isNotEmpty(field.getComponent("browse").getGroup())).collect(Collectors.toList());
        Set<String> groupFieldIds = new HashSet<>();
        for (ModelField groupField : groupFields) {
            groupFieldIds.addAll(groupField.getComponent("browse").getGroup());
        }
        Iterator<ModelField> iterator = fields.iterator();
        List<ModelField> groupFieldList = new ArrayList<>();
        while (iterator.hasNext()) {
            ModelField field = iterator.next();
            if (groupFieldIds.contains(field.getFieldId())) {
                groupFieldList.add(field);
                iterator.remove();
            }
        }
        return groupFieldList;
    }

    /**
     * 生成树形数据表格配置
     *
     * @param navigateModel
     * @return
     */
    private AbstractComponent generateTreeConfig(Model navigateModel, String serviceCode) {
        AbstractComponent abstractComponent = new AbstractComponent();
        abstractComponent.setType("LAYOUT");
        abstractComponent.setImportant(false);

        LayoutContent content = new LayoutContent();
        content.setGroup(new ArrayList<>());
        abstractComponent.setContent(content);

        LayoutSider sider = new LayoutSider();
        sider.setPosition("left");
        sider.setWidth("170");
        sider.setGroup(generateTreeConfigGroup(navigateModel, serviceCode));
        abstractComponent.setSider(sider);
        return abstractComponent;
    }

    /**
     * Defines the tree: node_no, marked unique, and node_name as nodes, both required in the field
     * config. Submit actions are the preset save and update actions followed by delete, with
     * sequences 1, 2 and 3. The list data source is keyed by the model name. targetProd comes from
     * the model's custom properties when present.
     */
    private List<Map<String, Object>> generateTreeConfigGroup(Model model, String serviceCode) {
        // 树形编号名称字段
        List<LayoutNode> layoutNodes = new ArrayList<>();
        LayoutNode layoutNode1 = new LayoutNode();
        layoutNode1.setIsUnique(true);
        layoutNode1.setSchema("node_no");
        layoutNodes.add(layoutNode1);
        LayoutNode layoutNode2 = new LayoutNode();
        layoutNode2.setSchema("node_name");
        layoutNodes.add(layoutNode2);
        // 提交动作
        List<TmAction> submitActions = new ArrayList<>();
        Object deleteSubmitAction = presetDataService.getPresetDataObjByKeyAndTitle(
                BASIC_DATA_DOUBLE_EDIE, "删除");
        Object saveSubmitAction = presetDataService.getPresetDataObjByKeyAndTitle(
                BASIC_DATA_DOUBLE_EDIE, "保存");
        String targetProd = "";
        Map<String, String> customProperties = model.getCustomProperties();
        if(MapUtils.isNotEmpty(customProperties)) {
            targetProd = customProperties.get("targetProd");
        }
        List<TmAction> tmActions = supplementActionIdAndServiceNameInSaveAction(serviceCode, saveSubmitAction, model.getName(), targetProd);
        submitActions.addAll(tmActions);
        TmAction deleteAction = supplementActionIdAndServiceNameInDeleteAction(serviceCode, deleteSubmitAction, model.getName(), model.getIndex(), targetProd);
        submitActions.add(deleteAction);
        // 数据源
        Map<String, TmQueryAction> dataSource = generateDataSources(serviceCode, model.getName(), model.getComment(), (Map) model.getLang().get("comment"), false, model.getIndex(), targetProd);
        // 树形待办名称配置
        TreeConfig treeConfig = new TreeConfig();
        treeConfig.setEditable(true);
        treeConfig.setDataSources(dataSource);
        treeConfig.setSubmitActions(submitActions);
        //树形选项设置配置 当时node_no和node_name字段
        List<TreeFieldConfig> fieldConfig = new ArrayList<>();
        TreeFieldConfig TreeFieldConfig1 = new TreeFieldConfig();
        TreeFieldConfig1.setIsRequired(true);
        TreeFieldConfig1.setIsShow(true);
        TreeFieldConfig1.setName("node_no");
        fieldConfig.add(TreeFieldConfig1);
        TreeFieldConfig TreeFieldConfig2 = new TreeFieldConfig();
        TreeFieldConfig2.setIsRequired(true);
        TreeFieldConfig2.setIsShow(true);
        TreeFieldConfig2.setName("node_name");
        fieldConfig.add(TreeFieldConfig2);
        treeConfig.setFieldConfig(fieldConfig);

        List<Map<String, Object>> group = new ArrayList<>();
        Map<String, Object> groupMap = new HashMap<>();
        groupMap.put("type", "TREEDATA");
        groupMap.put("id", String.valueOf(UUID.randomUUID()));
        groupMap.put("schema", model.getName());
        groupMap.put("editable", true);
        groupMap.put("notRequset", false);
        groupMap.put("nodes", layoutNodes);
        groupMap.put("treeConfig", treeConfig);
        group.add(groupMap);

        return group;
    }

    /**
     * Returns a single-entry map keyed by the table id. Its ESP action id and service name come
     * from actionService for GETLIST, with "childTable" or "mainTable" chosen by fromDetailDsl.
     * Its parameters pass the active row's node_no and node_name.
     */
    private Map<String, TmQueryAction> generateDataSources(String serviceCode, String mainTableId, String tableName, Map<String, String> lang, Boolean fromDetailDsl, List<ModelIndex> index, String targetProd) {
        Map<String, TmQueryAction> dataSource = new HashMap<>();
        String tableType = fromDetailDsl ? "childTable" : "mainTable";

        TmQueryAction tmQueryAction = new TmQueryAction();
        tmQueryAction.setType("ESP");
        tmQueryAction.setTitle(tableName);
        tmQueryAction.setActionId(actionService.generateActionIdOrServiceNameByTableId(serviceCode, mainTableId, OperationEnum.GETLIST, "actionId", tableType, targetProd));
        tmQueryAction.setServiceName(actionService.generateActionIdOrServiceNameByTableId(serviceCode, mainTableId, OperationEnum.GETLIST, "serviceName", tableType, targetProd));
        Map<String, MultiLanguageDTO> titleLang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_CN(lang.get("zh_CN"));
        multiLanguageDTO.setZh_TW(lang.get("zh_TW"));
        multiLanguageDTO.setEn_US(lang.get("en_US"));
        titleLang.put("title", multiLanguageDTO);
        tmQueryAction.setLang(titleLang);
        String key = mainTableId;
        List<ActionParameterMapping> actionParameterMappingList = getTreeActionParameter(mainTableId);
        tmQueryAction.setActionParams(actionParameterMappingList);
        dataSource.put(key, tmQueryAction);
        return dataSource;
    }

    /**
     * Returns null when no preset data exists. Each combine action is converted to TmAction. Save
     * entries get CREATE ids and sequence 1, update entries get UPDATE ids and sequence 2, and
     * both get a GET_ACTION_RESPONSE parameter named after the table; other entries pass through
     * unchanged. Matched entries must already carry an actionParams array.
     */
    private List<TmAction> supplementActionIdAndServiceNameInSaveAction(String serviceCode, Object data, String tableId, String targetProd) {
        if (ObjectUtils.isEmpty(data)) {
            return null;
        }
        JSONObject action = JSON.parseObject(JSON.toJSONString(data));
        JSONArray combineActions = action.getJSONArray("combineActions");
        List<TmAction> submitActions = new ArrayList<>();
        if (CollUtil.isNotEmpty(combineActions)) {
            for (Object ca : combineActions) {
                JSONObject caObj = JSON.parseObject(JSON.toJSONString(ca));
                String actionType = caObj.getString("actionType");
                if ("basic-data-save".equals(actionType)) {
                    caObj.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode, tableId, OperationEnum.CREATE, "actionId", "all", targetProd));
                    caObj.put("serviceName", actionService.generateActionIdOrServiceNameByTableId(serviceCode, tableId, OperationEnum.CREATE, "serviceName", "all", targetProd));
                    caObj.put("sequence", 1);
                    JSONArray actionParams = caObj.getJSONArray("actionParams");
                    Map<String, String> ap = new HashMap<>();
                    ap.put("name", tableId);
                    ap.put("type", "GET_ACTION_RESPONSE");
                    ap.put("value", tableId);
                    actionParams.add(ap);
                } else if ("basic-data-update".equals(actionType)) {
                    caObj.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode, tableId, OperationEnum.UPDATE, "actionId", "all", targetProd));
                    caObj.put("serviceName", actionService.generateActionIdOrServiceNameByTableId(serviceCode, tableId, OperationEnum.UPDATE, "serviceName", "all", targetProd));
                    caObj.put("sequence", 2);
                    JSONArray actionParams = caObj.getJSONArray("actionParams");
                    Map<String, String> ap = new HashMap<>();
                    ap.put("name", tableId);
                    ap.put("type", "GET_ACTION_RESPONSE");
                    ap.put("value", tableId);
                    actionParams.add(ap);
                }
                TmAction tmAction = JSON.parseObject(JSON.toJSONString(caObj), TmAction.class);
                submitActions.add(tmAction);
            }
        }
        return submitActions;
    }

    /**
     * Returns null without preset data. Otherwise it sets DELETE ids for the main table, sequence
     * 3 so it runs after save and update, and parameters built from the unique index with fully
     * qualified values.
     */
    private TmAction supplementActionIdAndServiceNameInDeleteAction(String serviceCode, Object data, String mainTableId, List<ModelIndex> index, String targetProd) {
        if (ObjectUtils.isEmpty(data)) {
            return null;
        }
        JSONObject action = JSON.parseObject(JSON.toJSONString(data));
        action.put("actionId", actionService.generateActionIdOrServiceNameByTableId(serviceCode, mainTableId, OperationEnum.DELETE, "actionId", "mainTable", targetProd));
        action.put("serviceName", actionService.generateActionIdOrServiceNameByTableId(serviceCode, mainTableId, OperationEnum.DELETE, "serviceName", "mainTable", targetProd));
        action.put("actionParams", getActionParameter(mainTableId, index, "deleteAction"));
        action.put("sequence", 3);
        return JSON.parseObject(JSON.toJSONString(action), TmAction.class);
    }

    /**
     * For example, table "dept" gives "dept.node_no" taking node_no from the active row and
     * "dept.node_name" taking node_name.
     */
    private List<ActionParameterMapping> getTreeActionParameter(String mainTableId) {
        List<ActionParameterMapping> actionParameterMappingList = new ArrayList<>();
        ActionParameterMapping actionParamNodeNo = new ActionParameterMapping();
        actionParamNodeNo.setName(mainTableId + ".node_no");
        actionParamNodeNo.setType("ACTIVE_ROW");
        actionParamNodeNo.setValue("node_no");
        actionParameterMappingList.add(actionParamNodeNo);

        ActionParameterMapping actionParamNodeName = new ActionParameterMapping();
        actionParamNodeName.setName(mainTableId + ".node_name");
        actionParamNodeName.setType("ACTIVE_ROW");
        actionParamNodeName.setValue("node_name");
        actionParameterMappingList.add(actionParamNodeName);
        return actionParameterMappingList;
    }

    /**
     * Uses the first index typed exactly "unique"; with none, an empty index gives no members and
     * an empty list. tenantsid is skipped. For table "dept" and member "dept_no", the name is
     * "dept.dept_no" and the value is "dept.dept_no" for deleteAction or "dept_no" otherwise.
     */
    private List<ActionParameterMapping> getActionParameter(String mainTableId, List<ModelIndex> index, String type) {
        List<ActionParameterMapping> actionParameterMappingList = new ArrayList<>();
        if (CollUtil.isNotEmpty(index)) {
            ModelIndex modelIndex = index.stream().filter(in -> "unique".equals(in.getType())).findFirst().orElse(new ModelIndex());
            List<String> members = (List) ObjectUtil.defaultIfNull(modelIndex.getMember(), new ArrayList<>());
            members.forEach(m -> {
                if (!"tenantsid".equals(m)) {
                    ActionParameterMapping actionParams = new ActionParameterMapping();
                    actionParams.setName(mainTableId + "." + m);
                    actionParams.setType("ACTIVE_ROW");
                    if ("deleteAction".equals(type)) {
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
     * 查询关联字段插入
     *
     * @param fields
     */
    private void addAssociateFields(List<ModelField> fields) {
        // 构建新字段的List对象
        List<ModelField> result = new ArrayList<>();
        // Each associated field with an alias is renamed in place to the alias fieldId and
        // fieldName. New fields are de-duplicated by fieldId only among themselves, not against
        // the existing fields, and are appended after all original fields.
        for (ModelField field : fields) {
            AssociatedInfo associatedInfo = field.getAssociatedInfo();
            if (associatedInfo != null) {
                List<ModelField> associatedFields = associatedInfo.getAssociatedFields();
                if (CollUtil.isNotEmpty(associatedFields)) {
                    for (ModelField associatedField : associatedFields) {
                        // 处理关联字段别名
                        JSONObject alias = associatedField.getAlias();
                        if (Objects.nonNull(alias)) {
                            associatedField.setFieldId(alias.getString("fieldId"));
                            associatedField.setFieldName(alias.getString("fieldName"));
                        }
                        if (!containAssociateField(result, associatedField)) {
                            result.add(associatedField);
                        }
                    }
                }
            }
        }
        fields.addAll(result);
    }


    /**
     * Compares by fieldId only.
     */
    private Boolean containAssociateField(List<ModelField> fields, ModelField associateField) {
        return fields.stream().filter(field -> field.getFieldId().equals(associateField.getFieldId())).count() > 0;
    }

    /**
     * The template's sixteen placeholders are filled strictly in order: fieldId, then the field
     * name twelve times, then path, fieldId and path. Any reordering in the template must be
     * mirrored in this argument list.
     */
    public AbstractComponent generateNameCodeComponent(String finalPath, ModelField noField) {
        String str = ResourceUtil.readUtf8Str("template/gpt/components/name_code_housing.json");
        str = StrUtil.format(str, noField.getFieldId(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(), noField.getFieldName(),  noField.getFieldName(), noField.getFieldName(), finalPath, noField.getFieldId(), finalPath);
        AbstractComponent component = JSON.parseObject(str, AbstractComponent.class);
        return component;
    }


    /**
     * 默认表头
     *
     * @param model
     * @param quoteFields
     * @return
     */
    public FormComponent generateFormList(Model model, List<String> quoteFields, String application, String apiModelPath, String dslType) {
        // Builds the header FORM_LIST for a detail page. Each component gets a fresh random id and
        // becomes a map. The schema is the model name plus "_detail", unless a non-blank API path
        // is given. It applies the same name-code and organization rules as
        // generateTableComponent, using the "edit" page and no query-plan map.
        List<ModelField> fields = model.getFields();
        Map<String, Map<String, Map<String, String>>> fieldNameLang = translateService.translateBatchToMap(getTranslateRequest(fields), "fieldName");
        /*EOC字段*/
        List<String> fieldIds = fields.stream().map(ModelField::getFieldId).collect(Collectors.toList());
        // Organization field ids present in this model. Their count (0 to 3) selects the rules
        // below.
        fieldIds.retainAll(eocList);

        String path = model.getName() + "_detail";
        if (StringUtils.isNotBlank(apiModelPath)) {
            path = apiModelPath;
        }
        List<Map<String, Object>> components = new ArrayList<>();

        // 处理编号名称
        List<NameCode> nameCodeList = filterNameCode(fields);
        for (ModelField field : fields) {
            if (!CollectionUtils.isEmpty(fieldNameLang)) {
                // Overwrites every field's language map with the batch translation, so a field
                // without a translation is left with null.
                field.setLang(fieldNameLang.get(field.getFieldId()));
            }
            //需要处理的字段问题
            AbstractComponent component = null;
            // 过滤 隐藏起来的 不需要的字段
            if (!filterUselessField(field)) {
                continue;
            }
            // 详情的方式特殊处理单据日期 完工日期 状态 等特殊字段
            if (!filterUselessField4Edit(field, dslType)) {
                continue;
            }

            if (nameCodeList.stream().anyMatch(nameCode1 -> nameCode1.getNoField().getFieldId().equals(field.getFieldId())
                    || nameCode1.getNameField().getFieldId().equals(field.getFieldId()))) {
                NameCode nameCode = nameCodeList.stream().filter(item -> item.getNoField().getFieldId().equals(field.getFieldId()) || item.getNameField().getFieldId().equals(field.getFieldId())).findAny().get();
                ModelField noField = nameCode.getNoField();
                ModelField nameField = nameCode.getNameField();
                if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(noField.getType()) || FieldTypeEnum.QUOTE_QUERY.getCode().equals(nameField.getType())) {
                    component = generateComponent("edit", quoteFields, path, field, false, application, null);
                } else {
                    if (nameField.getFieldId().equals(field.getFieldId())) {
                        continue;
                    }
                    component = generateNameCodeComponent(path, field);
                    AbstractComponent noComponent = generateComponent("edit", quoteFields, path, noField, true, application, null);
                    AbstractComponent nameComponent = generateComponent("edit", quoteFields, path, nameField, true, application, null);
                    component.setColumns(ListUtil.toList(noComponent, nameComponent));
                }
            } else {
                component = generateComponent("edit", quoteFields, path, field, false, application, null);
            }
            if (Objects.isNull(component)) {
                continue;
            }
            // Same organization rules as the table, except that a dropped field is skipped with
            // continue instead of set to null. Operation editors are exempt.
            if (!"OPERATION_EDITOR".equals(component.getType()) && !CollectionUtils.isEmpty(fieldIds)) {
                if (fieldIds.size() == 3) {
                    //全权,剔除组织字段
                    if ("eoc_site_id".equals(field.getFieldId()) || "eoc_region_id".equals(field.getFieldId())) {
                        continue;
                    }
                } else if (fieldIds.size() == 2) {
                    if (fieldIds.contains("eoc_company_id")) {
                        if (StringUtils.equals("eoc_company_id", field.getFieldId())) {
                            component.setSchemas(fieldIds);
                        } else if (StringUtils.equals("eoc_site_id", field.getFieldId()) || StringUtils.equals("eoc_region_id", field.getFieldId())) {
                            continue;
                        }
                    } else {
                        //site,region 必然成套出现，code和name都是根据id取值，设置一个即可
                        if (StringUtils.equals("eoc_site_id", field.getFieldId())) {
                            component.setSchemas(fieldIds);
                        } else if (StringUtils.equals("eoc_region_id", field.getFieldId())) {
                            continue;
                        }
                    }
                } else {
                    //区域,组织权限给到区域
                    if ((StringUtils.equals("eoc_company_id", field.getFieldId()) || StringUtils.equals("eoc_site_id", field.getFieldId()) || StringUtils.equals("eoc_region_id", field.getFieldId()))) {
                        component.setSchemas(fieldIds);
                    }
                }
            }
            // These conversions run after the organization rules. File uploads use the form
            // variant, and the owner employee and department names become operation editors.
            if ("FILE_UPLOAD".equals(component.getType())) {
                component.setType("FORM_UPLOAD");
            }
            if ("owner_emp_name".equals(component.getSchema()) || "owner_dept_name".equals(component.getSchema())) {
                component.setType("OPERATION_EDITOR");
            }
            //生成一个随机ID
            component.setId(String.valueOf(UUID.randomUUID()));
            Map<String, Object> map = BeanUtil.beanToMap(component);
            components.add(map);
        }
        FormComponent formComponent = new FormComponent();
        formComponent.setId(String.valueOf(UUID.randomUUID()));
        formComponent.setType("FORM_LIST");
        formComponent.setSchema(path);
        formComponent.setDataType("object");
        formComponent.setImportant(false);
        formComponent.setGroup(components);
        formComponent.setTitle("");
        formComponent.setDirection("ROW");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_TW("");
        multiLanguageDTO.setEn_US("");
        multiLanguageDTO.setZh_CN("");
        lang.put("title", multiLanguageDTO);
        formComponent.setLang(lang);

        // slot
        List<Map<String, Object>> slots = new ArrayList<>();
        Map<String, Object> slot = new HashMap<>();
        slot.put("select", "slot-top-right");
        slot.put("height", 140);
        slot.put("group", new ArrayList<>());
        slots.add(slot);
        formComponent.setSlots(slots);
        return formComponent;
    }

    /**
     * 树形表格的表头
     */
    private FormComponent generateTreeFormList(Model model, List<String> quoteFields, String application) {
        // Tree header form. When ModelUtils reports the fields as a tree, the navigation columns
        // node_id, node_name, node_type and parent_node_id are skipped. Its id and schema are both
        // the model name rather than a random id.
        List<ModelField> fields = model.getFields();
        boolean checkIsTreeFlag = ModelUtils.checkIsTreeFlag(fields);

        String path = model.getName();
        List<Map<String, Object>> components = new ArrayList<>();
        for (ModelField field : fields) {

            // 过滤树形导航条的id,name,type,parentId
            if (checkIsTreeFlag) {
                List<String> navigateFields = Stream.of("node_id", "node_name", "node_type", "parent_node_id").collect(Collectors.toList());
                if (navigateFields.contains(field.getFieldId())) {
                    continue;
                }
            }

            if (filterUselessField(field)) {
                AbstractComponent component = generateComponent("edit", quoteFields, path, field, false, application, null);
                if ("FILE_UPLOAD".equals(component.getType())) {
                    component.setType("FORM_UPLOAD");
                }
                Map<String, Object> map = BeanUtil.beanToMap(component);
                components.add(map);
            }
        }
        FormComponent formComponent = new FormComponent();
        formComponent.setId(path);
        formComponent.setType("FORM_LIST");
        formComponent.setSchema(path);
        formComponent.setDataType("object");
        formComponent.setDirection("ROW");
        formComponent.setImportant(false);
        formComponent.setDirection("ROW");
        formComponent.setGroup(components);

        return formComponent;
    }

    /**
     * 生成对应表的Tabs
     *
     * @param model
     * @param quoteFields
     * @return
     */
    public AbstractComponent generateTabs(String category, Model model, List<String> quoteFields,
                                          String application, List<ModelPathInfo> apiModelPaths, String detailDataSourceName) {
        // Makes one tab per child model, each holding a child grid whose parent path is the main
        // detail name. That name is model name plus "_detail", or detailDataSourceName when given,
        // replaced by the API full path whose modelCode equals it. GPT models use the child's
        // comment as the tab title; others use its name.
        List<DslLayoutTab> dslLayoutTabList = new ArrayList<>();
        List<Model> children = model.getChildren();
        String mainModelName = model.getName() + "_detail";
        if (StringUtils.isNotBlank(detailDataSourceName)) {
            mainModelName = detailDataSourceName;
        }
        if (!CollectionUtils.isEmpty(apiModelPaths)) {
            String finalMainModelName = mainModelName;
            String mainDataName = apiModelPaths.stream().filter(e -> finalMainModelName.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(mainModelName);
            mainModelName = mainDataName;
        }
        if (CollUtil.isNotEmpty(children)) {
            String finalMainModelName1 = mainModelName;
            children.stream().forEach(child -> {
                GridComponent gridComponent = generateAthenaTable(child, category, true, quoteFields, finalMainModelName1, application, apiModelPaths, null, null);

                DslLayoutTab dslLayoutTab = new DslLayoutTab();
                dslLayoutTab.setId(child.getName());
                dslLayoutTab.setIsDefault(Boolean.TRUE);
                dslLayoutTab.setTitle(model.getFromGpt() != null && model.getFromGpt() ? child.getComment() : child.getName());
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                MultiLanguageDTO multiLanguageDTO1 = new MultiLanguageDTO<>();
                multiLanguageDTO1.setZh_CN(model.getFromGpt() != null && model.getFromGpt() ? child.getComment() : child.getName());
                multiLanguageDTO1.setZh_TW(model.getFromGpt() != null && model.getFromGpt() ? child.getComment() : child.getName());
                lang.put("title", multiLanguageDTO1);
                dslLayoutTab.setLang(lang);
                dslLayoutTab.setGroup(ListUtil.toList(BeanUtil.beanToMap(gridComponent)));
                dslLayoutTabList.add(dslLayoutTab);
            });
        }

        AbstractComponent component = new AbstractComponent();
        component.setId(IdUtil.fastSimpleUUID());
        component.setType("TABS");
        component.setDataType("object");
        component.setTitle(model.getName());

        MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
        multiLanguageDTO.setZh_CN(model.getName());
        multiLanguageDTO.setZh_TW(model.getName());
        HashMap<String, MultiLanguageDTO> map = new HashMap<>();
        map.put("title", multiLanguageDTO);
        component.setLang(map);

        component.setTabs(dslLayoutTabList);
        return component;
    }


    /**
     * 所有不需要的字段 都在这里过滤
     */
    private Boolean filterUselessField(ModelField modelField) {
        // A field is kept unless it is a collection with no associated table, a system field, or
        // one of manage_status, complete_state or owner_dept_id.
        return (!(FieldTypeEnum.COLLECTION.getCode().equals(modelField.getType()) && StrUtil.isBlank(modelField.getAssociatedTable()))) &&
                (modelField.getIsSystem() == null || !modelField.getIsSystem()) &&
                !StringUtils.equals(modelField.getFieldId(), "manage_status") &&
                !StringUtils.equals(modelField.getFieldId(), "complete_state") &&
                !StringUtils.equals(modelField.getFieldId(), "owner_dept_id");
    }

    /**
     * 详情的方式特殊处理单据日期 完工日期 状态 等特殊字段
     */
    private Boolean filterUselessField4Edit(ModelField modelField, String dslType) {
        // True only for the "detail" page type, and then it also drops complete_state and
        // owner_dept_id.
        return "detail".equals(dslType) &&
                !StringUtils.equals(modelField.getFieldId(), "complete_state") &&
                !StringUtils.equals(modelField.getFieldId(), "owner_dept_id");
    }

    /**
     * 根据字段生成相应的openwindow或者formEditor
     *
     * @param serviceCode
     * @param model
     * @param modelType
     * @return
     */
    public List generateOpenWindowOperations(String serviceCode, Model model, String modelType, String category) {
        // Builds open-window or form-editor operations for the main model's fields and then for
        // each child's fields. A field's own operation wins; its key "openwindow" picks the open
        // window and any other key the form editor. Quote-query fields without one use a
        // search-view window, or the derived ESP list window when modelType is "default". On the
        // main model, a single-document category also takes that ESP list window.
        String path = model.getName();
        List<ModelField> fields = model.getFields();

        List openWindows = new ArrayList<>();
        for (ModelField field : fields) {
            GptOperation operation = field.getOperation();
            // 有operation走operation的模板生成
            if (operation != null) {
                String key = operation.getKey();
                if ("openwindow".equals(key)) {
                    JSONObject jsonObject = generateOpenWindowByGpt(field, path);
                    openWindows.add(jsonObject);
                } else {
                    JSONObject jsonObject = generateFormEditorByGpt(field, path);
                    openWindows.add(jsonObject);
                }
                // 无operation且字段为quoteQuery,根据模型类型走不同模板
            } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                if (!"default".equals(modelType) && !category.equals("SIGN-DOCUMENT")) {
                    // 自动创建模板无查询面板则使用联查视窗
                    String target = path;
                    // A null result means no matching search view exists, and nothing is added for
                    // that field.
                    JSONObject jsonObject = inferOpenWindow4SearchView(model.getIndex(), field, path, target);
                    if (Objects.nonNull(jsonObject)) {
                        openWindows.add(jsonObject);
                    }
                } else {
                    // 非自动创建模板使用视窗查询
                    openWindows.add(inferOpenWindow(serviceCode, field, path));
                }
            }
        }

        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            for (Model child : children) {
                String childPath = child.getName();
                List<ModelField> childrenFields = child.getFields();
                for (ModelField field : childrenFields) {
                    GptOperation operation = field.getOperation();
                    // 有operation走operation的模板生成
                    if (operation != null) {
                        String key = operation.getKey();
                        if ("openwindow".equals(key)) {
                            JSONObject jsonObject = generateOpenWindowByGpt(field, childPath);
                            openWindows.add(jsonObject);
                        } else {
                            JSONObject jsonObject = generateFormEditorByGpt(field, childPath);
                            openWindows.add(jsonObject);
                        }
                        // 无operation且字段为quoteQuery,根据模型类型走不同模板
                    } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                        if (!"default".equals(modelType)) {
                            // 自动创建模板无查询面板则使用联查视窗
                            String target = path + "." + child.getName();
                            JSONObject jsonObject = inferOpenWindow4SearchView(child.getIndex(), field, child.getName(), target);
                            if (Objects.nonNull(jsonObject)) {
                                openWindows.add(jsonObject);
                            }
                        } else {
                            // 非自动创建模板使用视窗查询
                            openWindows.add(inferOpenWindow(serviceCode, field, childPath));
                        }
                    }
                }
            }
        }
        return openWindows;
    }

    /**
     * 根据字段生成相应的openwindow或者formEditor
     *
     * @param serviceCode
     * @param model
     * @param modelType
     * @return
     */
    public List generateOpenWindowOperations(String serviceCode, Model model, List<String> quoteFields, String modelType,
                                             String apiModelMainPath, List<ModelPathInfo> apiModelPaths4Childs) {
        // API-model variant. Paths come from the main API path and from the last segment of each
        // child's response path, falling back to the child name. Quote-query fields use the
        // associated model's list API unless modelType is neither "default" nor the API type.
        String path = apiModelMainPath;
        List<ModelField> fields = model.getFields();

        List openWindows = new ArrayList<>();
        for (ModelField field : fields) {
            GptOperation operation = field.getOperation();
            // 有operation走operation的模板生成
            if (operation != null) {
                String key = operation.getKey();
                if ("openwindow".equals(key)) {
                    JSONObject jsonObject = generateOpenWindowByGpt(field, path);
                    openWindows.add(jsonObject);
                } else {
                    JSONObject jsonObject = generateFormEditorByGpt(field, path);
                    openWindows.add(jsonObject);
                }
                // 无operation且字段为quoteQuery,根据模型类型走不同模板
            } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                if (!"default".equals(modelType) && !ModelTypeEnum.API.getType().equals(modelType)) {
                    // 自动创建模板无查询面板则使用联查视窗
                    String target = path;
                    JSONObject jsonObject = inferOpenWindow4SearchView(model.getIndex(), field, path, target);
                    if (Objects.nonNull(jsonObject)) {
                        openWindows.add(jsonObject);
                    }
                } else {
                    // 非自动创建模板使用视窗查询
                    openWindows.add(inferOpenWindow4APiModel(serviceCode, field, path));
                }
            }
        }

        List<Model> children = model.getChildren();
        if (CollUtil.isNotEmpty(children)) {
            for (Model child : children) {
                String childDataName = child.getName();
                Optional<String> childFullPathOp = apiModelPaths4Childs.stream().filter(api -> child.getName().equals(api.getModelCode())).map(ModelPathInfo::getFullPath).findFirst();
                if (childFullPathOp.isPresent()) {
                    String childFullPath = childFullPathOp.get();
                    // For example, full path "data.order.lines" gives child path "lines", and the
                    // search-view target becomes the main path plus ".lines".
                    childDataName = childFullPath.substring(childFullPath.lastIndexOf(".") + 1);
                }
                String childPath = childDataName;
                List<ModelField> childrenFields = child.getFields();
                for (ModelField field : childrenFields) {
                    GptOperation operation = field.getOperation();
                    // 有operation走operation的模板生成
                    if (operation != null) {
                        String key = operation.getKey();
                        if ("openwindow".equals(key)) {
                            JSONObject jsonObject = generateOpenWindowByGpt(field, childPath);
                            openWindows.add(jsonObject);
                        } else {
                            JSONObject jsonObject = generateFormEditorByGpt(field, childPath);
                            openWindows.add(jsonObject);
                        }
                        // 无operation且字段为quoteQuery,根据模型类型走不同模板
                    } else if (FieldTypeEnum.QUOTE_QUERY.getCode().equals(field.getType())) {
                        if (!"default".equals(modelType) && !ModelTypeEnum.API.getType().equals(modelType)) {
                            // 自动创建模板无查询面板则使用联查视窗
                            String target = path + "." + childPath;
                            JSONObject jsonObject = inferOpenWindow4SearchView(child.getIndex(), field, childPath, target);
                            if (Objects.nonNull(jsonObject)) {
                                openWindows.add(jsonObject);
                            }
                        } else {
                            // 非自动创建模板使用视窗查询
                            openWindows.add(inferOpenWindow4APiModel(serviceCode, field, childPath));
                        }
                    }
                }
            }
        }
        return openWindows;
    }


    /**
     * 生成该Field的Operation 针对查询面板store生成searchView联查视窗
     *
     * @param index
     * @param field
     * @param target
     * @return
     */
    private JSONObject inferOpenWindow4SearchView(List<ModelIndex> index, ModelField field, String path, String target) {
        AssociatedInfo associatedInfo = field.getAssociatedInfo();
        String fieldId = field.getFieldId();
        String tableName = associatedInfo.getTableName();

        // 查询面板"autoGenerateFlag": true
        Criteria mainCriteria = Criteria.where("modelId").is(tableName).and("autoGenerateFlag").is(true).and("viewType").in(Arrays.asList(DataViewTypeEnum.SEARCH.getType(), DataViewTypeEnum.QUERY_PLAN.getType()));
        // 关联查询条件标识：""和空 比 0:否
        Criteria criteria1 = Criteria.where("relateFlag").exists(false);
        // Requires relateFlag to be absent, or a value that compares at or above true, combined
        // with the model id, auto-generate and view-type conditions.
        Criteria criteria2 = Criteria.where("relateFlag").gte(true);
        Criteria orCriteria = new Criteria().orOperator(criteria1, criteria2);
        mainCriteria.andOperator(orCriteria);

        DataView searchView = dataViewMongoDao.findOne(new Query(mainCriteria));
        if (Objects.isNull(searchView)) {
            return null;
        }

        // 备注相关
        String roleAttention = "";
        if (CollUtil.isNotEmpty(searchView.getViewShowFields().getField())) {
            for (FieldInfo fieldInfo : searchView.getViewShowFields().getField()) {
                // Builds a quoted, comma-separated list such as "a","b". The trailing comma is cut
                // off below.
                roleAttention += "\"" + fieldInfo.getData_name() + "\",";
            }
        }
        if (StrUtil.isNotBlank(roleAttention)) {
            roleAttention = roleAttention.substring(0, roleAttention.length() - 1);
        }
        // 数据源相关
        String viewCode = searchView.getCode();
        String title = searchView.getName();
        Map<String, MultiLanguageDTO> lang = searchView.getLang();
        MultiLanguageDTO multiLanguageDTO = lang.get("name");

        List<String> uniKeys = new ArrayList<>();
        // Collects the members of every unique index, not just the first. Each is prefixed with
        // the associated table name, for example "customer.customer_no".
        for (ModelIndex modelIndex : index) {
            if (modelIndex.getType().equals("unique")) {
                uniKeys.addAll(modelIndex.getMember());
            }
        }
        String dataKeys = "";
        if (CollUtil.isNotEmpty(uniKeys)) {
            for (String businessKey : uniKeys) {
                String dataKey = tableName + "." + businessKey;
                dataKeys += "\"" + dataKey + "\",";
            }
        }
        if (StrUtil.isNotBlank(dataKeys)) {
            dataKeys = dataKeys.substring(0, dataKeys.length() - 1);
        }
        String multiLanguageDTOStr = JSON.toJSONString(multiLanguageDTO);

        String openWindowTemplate = ResourceUtil.readStr("template/gpt/operations/open_window_search_view.json", Charset.forName("utf-8"));
        // Eleven arguments fill the template in order; title and the name language appear three
        // times each.
        String format = StrUtil.format(openWindowTemplate, fieldId, target, title, title, multiLanguageDTOStr, multiLanguageDTOStr, dataKeys, viewCode, roleAttention, title, multiLanguageDTOStr);
        JSONObject openWindowOperation = JSON.parseObject(format);

        return openWindowOperation;
    }

    /**
     * 根据Gpt生成的页面字段中的operation生成open_window
     *
     * @param field
     * @param path
     * @return
     */
    private JSONObject generateOpenWindowByGpt(ModelField field, String path) {
        // Fills the open-window template's eight placeholders in order, from the attributes
        // derived from the field's own operation.
        OpenWindowAttr openWindowAttr = getOpenWindowAttr(field, path);
        String openWindowTemplate = ResourceUtil.readStr("template/gpt/operations/open_window.json", Charset.forName("utf-8"));
        String format = StrUtil.format(openWindowTemplate, openWindowAttr.getApplyToField(), openWindowAttr.getTarget(), openWindowAttr.getActionParamStr(), openWindowAttr.getActionId(), openWindowAttr.getServiceName(), openWindowAttr.getBackFillStr(), openWindowAttr.getRoleAttention(), openWindowAttr.getFields());
        return JSON.parseObject(format);
    }

    /**
     * 推测生成该Field的Operation
     *
     * @param serviceCode
     * @param field
     * @param fullPath
     * @return
     */
    private JSONObject inferOpenWindow(String serviceCode, ModelField field, String fullPath) {
        // Derives the list action from the associated table. For example, service "Foo-Bar" and
        // table "sup_info" give "esp_foo.bar.sup.info.list.get" and service name
        // "foo.bar.sup.info.list.get". The only back fill copies the selected row's value for this
        // field id, and action params are an empty array.
        AssociatedInfo associatedInfo = field.getAssociatedInfo();
        String fieldId = field.getFieldId();
        String tableName = associatedInfo.getTableName();

        String actionId = "esp_" + serviceCode.toLowerCase().replaceAll("-", ".") + "." + tableName.replaceAll("_", ".") + ".list.get";
        String openWindowTemplate = ResourceUtil.readStr("template/gpt/operations/open_window.json", Charset.forName("utf-8"));

        String backFillTemplate = "{\"key\":\"{}\",\"valueScript\":\"selectedObject['{}']\"}";
        String backFillStr = StrUtil.format(backFillTemplate, fieldId, fieldId);
        String roleAttention = "";

        String format = StrUtil.format(openWindowTemplate, fieldId, fullPath, new JSONArray(), actionId, actionId.replaceAll("esp_", ""), backFillStr, roleAttention);
        JSONObject openWindowOperation = JSON.parseObject(format);
        return openWindowOperation;
    }

    /**
     * Looks up the associated model by table name and service code. Its main API type comes from
     * the model, or from the stored action API when the model has none. The first LIST-typed API
     * among main and bound APIs becomes actionId, which stays empty when nothing matches or no
     * model is found.
     */
    private JSONObject inferOpenWindow4APiModel(String serviceCode, ModelField field, String fullPath) {
        AssociatedInfo associatedInfo = field.getAssociatedInfo();
        String fieldId = field.getFieldId();
        String tableName = associatedInfo.getTableName();
        // 根据modelId(associateTable) 去找 模型查询的actionApi
        String actionId = "";
        List<RelevanceApiInfo> bindApiList = new ArrayList<>();
        PageDesignModel associatedModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(tableName, serviceCode);
        if (Objects.nonNull(associatedModel)) {
            RelevanceApiInfo main = new RelevanceApiInfo();
            if (Objects.isNull(associatedModel.getApiType())) {
                ActionApi actionApi = actionService.getActionApi(associatedModel.getApiName());
                main.setApiType(actionApi.getApiType());
            } else {
                main.setApiType(associatedModel.getApiType());
            }
            main.setApiName(associatedModel.getApiName());
            bindApiList.add(main);

            if(!CollectionUtils.isEmpty(associatedModel.getBindApiList())){
                bindApiList.addAll(associatedModel.getBindApiList());
            }
            if (!CollectionUtils.isEmpty(bindApiList)) {
                actionId = bindApiList.stream().filter(bindApi -> ApiTypeEnum.LIST.getCode().equals(bindApi.getApiType())).map(RelevanceApiInfo::getApiName).findFirst().orElse(actionId);
            }
        }
        String openWindowTemplate = ResourceUtil.readStr("template/gpt/operations/open_window.json", Charset.forName("utf-8"));
        String backFillTemplate = "{\"key\":\"{}\",\"valueScript\":\"selectedObject['{}']\"}";
        String backFillStr = StrUtil.format(backFillTemplate, fieldId, fieldId);
        String roleAttention = "";

        String format = StrUtil.format(openWindowTemplate, fieldId, fullPath, new JSONArray(), actionId, actionId.replaceAll("esp_", ""), backFillStr, roleAttention);
        JSONObject openWindowOperation = JSON.parseObject(format);
        return openWindowOperation;
    }

    /**
     * 根据Gpt生成的页面字段中的operation生成formEditor
     *
     * @param field
     * @param path
     * @return
     */
    private JSONObject generateFormEditorByGpt(ModelField field, String path) {
        // Same attributes as generateOpenWindowByGpt, but the form-editor template takes the back
        // fills before the action parameters, so the argument order differs.
        OpenWindowAttr openWindowAttr = getOpenWindowAttr(field, path);
        String formEditorTemplate = ResourceUtil.readStr("template/gpt/operations/form_editor.json", Charset.forName("utf-8"));
        String format = StrUtil.format(formEditorTemplate, openWindowAttr.getApplyToField(), openWindowAttr.getTarget(), openWindowAttr.getBackFillStr(), openWindowAttr.getActionParamStr(), openWindowAttr.getActionId(), openWindowAttr.getServiceName(), openWindowAttr.getRoleAttention(), openWindowAttr.getFields());
        JSONObject openWindowOperation = JSON.parseObject(format);
        return openWindowOperation;
    }

    /**
     * Turns the field's operation into template strings. Each back fill becomes a key/valueScript
     * pair with the first match of "data." removed from the back field, and a schema entry. Shown
     * fields become a quoted list. actionId gains an "esp_" prefix when missing, and the service
     * name is actionId without "esp_".
     */
    private OpenWindowAttr getOpenWindowAttr(ModelField field, String path) {
        GptOperation operation = field.getOperation();

        List<GptOperation.BackFill> backFills = operation.getBackFills();
        String backFillStr = "";
        String backFillTemplate = "{\"key\":\"{}\",\"valueScript\":\"selectedObject['{}']\"}";
        String fieldsStr = "";
        String fieldTemplate = "{\"schema\":\"{}\",\"show\":true}";
        if (CollUtil.isNotEmpty(backFills)) {
            for (GptOperation.BackFill fill : backFills) {
                backFillStr += StrUtil.format(backFillTemplate, fill.getBackField().replaceFirst("data.", ""), fill.getApiField()) + ",";

                fieldsStr += StrUtil.format(fieldTemplate, fill.getBackField().replaceFirst("data.", ""));
            }
        }
        if (StrUtil.isNotBlank(backFillStr)) {
            backFillStr = backFillStr.substring(0, backFillStr.length() - 1);
        }

        List<String> showFields = operation.getShowFields();
        String roleAttention = "";
        if (CollUtil.isNotEmpty(showFields)) {
            for (String showField : showFields) {
                roleAttention += "\"" + showField + "\",";
            }
        }
        if (StrUtil.isNotBlank(roleAttention)) {
            roleAttention = roleAttention.substring(0, roleAttention.length() - 1);
        }

        String actionId = Optional.ofNullable(operation.getActionId()).orElse("");
        if (StrUtil.isNotBlank(actionId)) {
            actionId = actionId.startsWith("esp_")
                    ? actionId
                    : "esp_" + actionId;
        }

        List<ParamMapping> actionParams = operation.getActionParams();
        // The first request parameter that has sub-fields supplies the prefix for action parameter
        // names. Without a matching action or such a parameter, the prefix stays empty.
        CommonActionVo action = actionService.findActionByActionId(actionId, null);
        String paramPrefix = "";
        if (action != null) {
            List<ApiDataFieldMetadataDTO> request_parameters = action.getRequest_parameters();
            ApiDataFieldMetadataDTO apiDataFieldMetadataDTO = request_parameters.stream().filter(request -> CollUtil.isNotEmpty(request.getField())).findAny().orElse(null);
            if (apiDataFieldMetadataDTO != null) {
                paramPrefix = apiDataFieldMetadataDTO.getData_name();
            }
        }
        String actionParamStr = "[]";
        if (CollUtil.isNotEmpty(actionParams)) {
            String finalParamPrefix = paramPrefix;
            // Renames the field's own ParamMapping objects in place. For example, prefix
            // "query_info" and name "no" give "query_info.no", so a second call on the same field
            // would prefix again.
            actionParams.forEach(actionParam -> {
                actionParam.setName(finalParamPrefix + "." + actionParam.getName());
            });
            actionParamStr = JSON.toJSONString(actionParams);
        }
        OpenWindowAttr openWindowAttr = new OpenWindowAttr()
                .setActionId(actionId)
                .setServiceName(actionId.replaceAll("esp_", ""))
                .setFields(fieldsStr)
                .setActionParamStr(actionParamStr)
                .setTarget(path)
                .setRoleAttention(roleAttention)
                .setApplyToField(field.getFieldId())
                .setBackFillStr(backFillStr);
        return openWindowAttr;
    }

    /**
     * Builds an index-group entry pointing at a data view. Path and schema resolution matches
     * generateAthenaTable, except that a query plan switches the path to the query action's view
     * code. The outlet opens "dataView/show" with the given target, page and activity.
     */
    public IndexGroupComponent generateIndexGroup(Model model, Boolean isChild, String parentPath,
                                                  List<ModelPathInfo> apiModelPaths, Map<String, FieldInfo> queryPlanShowFieldMap, TmQueryAction tmQueryAction,
                                                  String outletTargetId, String activityId, String pageCode) {
        List<ModelField> fields = model.getFields();
        //指定查询面板
        String path = model.getName();
        if (CollectionUtil.isNotEmpty(fields) && CollectionUtil.isNotEmpty(queryPlanShowFieldMap)) {
            path = tmQueryAction.getViewCode();
        }
        if (!isChild && !CollectionUtils.isEmpty(apiModelPaths)) {
            String finalPath = path;
            path = apiModelPaths.stream().filter(e -> finalPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(path);
        }
        if (StringUtils.isNotBlank(parentPath)) {
            path = parentPath + "." + path;
        }
        if (isChild && !CollectionUtils.isEmpty(apiModelPaths)) {
            String finalPath = model.getName();
            path = apiModelPaths.stream().filter(e -> finalPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(path);
        }

        String schema = model.getName();
        if (!CollectionUtils.isEmpty(apiModelPaths)) {
            if (!isChild) {
                schema = path;
            } else {
                String finalParentPath = parentPath;
                String childDataNamePath = apiModelPaths.stream().filter(e -> finalParentPath.equals(e.getModelCode())).map(ModelPathInfo::getFullPath).findFirst().orElse(path);
                if (path.equals(childDataNamePath)) {
                    schema = childDataNamePath.substring(childDataNamePath.lastIndexOf(".") + 1);
                } else {
                    schema = StringUtils.replace(path, childDataNamePath + ".", "");
                }
                parentPath = path.substring(0, path.indexOf("."));
            }
        }
        IndexGroupComponent groupComponent = new IndexGroupComponent();
        groupComponent.setId(String.valueOf(UUID.randomUUID()));
        groupComponent.setSchema(schema);
        // Root entries get an empty path instead of null; child entries get the first segment
        // computed above.
        groupComponent.setPath(isChild ? parentPath : StringUtils.EMPTY);
        groupComponent.setViewCode(tmQueryAction.getActionId());
        groupComponent.setViewName(tmQueryAction.getTitle());
        Map<String, MultiLanguageDTO> lang = tmQueryAction.getLang();
        // Copies the title language under "viewName" inside the query action's own language map,
        // which the component then shares.
        if (CollectionUtil.isNotEmpty(lang)) {
            lang.put("viewName", lang.get("title"));
        }
        groupComponent.setLang(tmQueryAction.getLang());
        JSONObject viewQuery = tmQueryAction.getDataViewQuery();
        // dataViewQuery must be non-null; its isDefault flag decides the default entry.
        groupComponent.setIsDefault(viewQuery.getBoolean("isDefault"));
        groupComponent.setIsShow(true);
        IndexGroupComponent outletConfig = new IndexGroupComponent();
        outletConfig.setTargetId(outletTargetId);
        outletConfig.setUrl("dataView/show");
        outletConfig.setPageCode(pageCode);
        outletConfig.setActivityId(activityId);
        groupComponent.setOutletConfig(outletConfig);
        IndexGroupComponent image = new IndexGroupComponent();
        image.setSrc("");
        image.setTitle(groupComponent.getViewName());
        groupComponent.setImage(image);
        return groupComponent;
    }

}
