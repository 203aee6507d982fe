package com.drarenor.athena.service.pagedesign.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.ai.RuleGenerator;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.MobileDslComponent;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfoMobile;
import com.drarenor.athena.domain.modeldesign.dateview.MobileField;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.dataEntry.DslHelper;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DapPageDesignServiceImpl implements PageDesignService
{

    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private DataEntryConverter dataEntryConverter;

    @Autowired
    private DslHelper dslHelper;


    /**
     * Applies default settings for a card-list component. Add and filter are disabled by flags,
     * but their buttons are still configured as jump buttons.
     */
    private void configurationAttrs4DwZtbViewTData( MobileDslComponent dwZtbViewTData) {
        dwZtbViewTData.setLang(createLangMap("title", "标准卡片列表","標準卡片清單","Standard card list"));
        dwZtbViewTData.setDataType("string");
        dwZtbViewTData.setTitle("标准卡片列表");
        dwZtbViewTData.setButtonLayoutType(1);
        dwZtbViewTData.setCardListType(1);
        dwZtbViewTData.setAddCardType(1);
        dwZtbViewTData.setUseTemp(false);
        dwZtbViewTData.setTitleVisible(false);
        dwZtbViewTData.setChoice("NO_CHOICE");
        dwZtbViewTData.setDetailPageSwiper(true);
        dwZtbViewTData.setCanAddOrEditCard(false);
        JSONObject addCardButton = createAddCardButton();
        dwZtbViewTData.setAddCardButton(addCardButton);
        dwZtbViewTData.setCanFilterCard(false);
        JSONObject filterCardButton = new JSONObject();
        filterCardButton.put("btnType", "jump");
        JSONObject filterCardjumpActionObj = new JSONObject();
        filterCardjumpActionObj.put("type", "2");
        filterCardjumpActionObj.put("tempPopId", "");
        filterCardjumpActionObj.put("jumpPageId", "");
        filterCardButton.put("jumpAction", filterCardjumpActionObj);
        dwZtbViewTData.setFilterCardButton(filterCardButton);
        JSONObject hiddenConfig = new JSONObject();
        hiddenConfig.put("hiddenExpandContent", "查看更多");
        hiddenConfig.put("hiddenUnexpandContent", "收起");
        // The count is stored as a string, not a number.
        hiddenConfig.put("hiddenCount", "4");
        hiddenConfig.put("action", "");
        Map hiddenConfigLangMap = new HashMap<>();
        Map hiddenExpandContentMap = new HashMap<>();
        hiddenExpandContentMap.put("zh_CN", "查看更多");
        hiddenExpandContentMap.put("zh_TW", "查看更多");
        hiddenExpandContentMap.put("en_US", "hiddenExpandContent");

        Map hiddenUnexpandContentMap = new HashMap<>();
        hiddenUnexpandContentMap.put("zh_CN", "收起");
        hiddenUnexpandContentMap.put("zh_TW", "收起");
        hiddenUnexpandContentMap.put("en_US", "hiddenUnexpandContent");

        hiddenConfigLangMap.put("hiddenExpandContent", hiddenExpandContentMap);
        hiddenConfigLangMap.put("hiddenUnexpandContent", hiddenUnexpandContentMap);
        hiddenConfig.put("lang", hiddenConfigLangMap);
        dwZtbViewTData.setHiddenConfig(hiddenConfig);
    }

    /**
     * Jump button whose page ids are left empty. The DWCallWork parameter is "add".
     */
    private JSONObject createAddCardButton() {
        JSONObject addCardButton = new JSONObject();
        addCardButton.put("btnType", "jump");
        JSONObject jumpActionObj = new JSONObject();
        jumpActionObj.put("type", "");
        jumpActionObj.put("tempPageId", "");
        jumpActionObj.put("tempPopId", "");
        jumpActionObj.put("jumpPageId", "");
        JSONObject designExtendParameterObj = new JSONObject();
        designExtendParameterObj.put("key", "DWCallWork");
        designExtendParameterObj.put("value", "add");
        jumpActionObj.put("designExtendParameter", Arrays.asList(designExtendParameterObj));
        addCardButton.put("jumpAction", jumpActionObj);
        return addCardButton;
    }

    /**
     * Returns {key: {zh_CN, zh_TW, en_US}}. For example, ("title", a, b, c) gives {"title":
     * {"zh_CN": a, "zh_TW": b, "en_US": c}}.
     */
    private JSONObject createLangMap(String key, String zhCN, String zhTW, String enUS) {
        JSONObject lang = new JSONObject();
        Map<String, String> langMap = new HashMap<>();
        langMap.put("zh_CN", zhCN);
        langMap.put("zh_TW", zhTW);
        langMap.put("en_US", enUS);
        lang.put(key, langMap);
        return lang;
    }

    /**
     * Detail-page stub with empty DWCallWork and DWIsRawData parameters and no page id.
     */
    private JSONObject createDetailPage() {
        JSONObject detailPage = new JSONObject();

        List<JSONObject> designExtendParameters = new ArrayList<>();
        JSONObject param1 = new JSONObject();
        param1.put("key", "DWCallWork");
        param1.put("value", "");
        designExtendParameters.add(param1);

        JSONObject param2 = new JSONObject();
        param2.put("key", "DWIsRawData");
        param2.put("value", "");
        designExtendParameters.add(param2);

        detailPage.put("designExtendParameter", designExtendParameters);
        detailPage.put("pageId", "");

        return detailPage;
    }

    /**
     * The timestamp makes the schema, for example 123 becomes "buttongroup123". That schema is
     * used as id and mobile path of both the group and its data. Two groups made in the same
     * millisecond share a schema, and only componentId differs.
     */
    private MobileDslComponent createDwButtonGroup(Long currentTimeMillis) {
        MobileDslComponent dwButtonGroup = new MobileDslComponent();
        String dwButtonGroupSchema = "buttongroup" + currentTimeMillis;
        dwButtonGroup.setSchema(dwButtonGroupSchema);
        dwButtonGroup.setComponentType("DW_BUTTON_GROUP");
        MobileDslComponent dwButtonGroupDetail = new MobileDslComponent();
        dwButtonGroupDetail.setId(dwButtonGroupSchema);
        dwButtonGroupDetail.setComponentId(UUID.randomUUID().toString());
        dwButtonGroupDetail.setMobilePath(dwButtonGroupSchema);
        dwButtonGroup.setData(dwButtonGroupDetail);
        dwButtonGroup.setContentGroup(new ArrayList<>());
        dwButtonGroup.setMobilePath(dwButtonGroupSchema);
        return dwButtonGroup;
    }
    
    /**
     * Builds a leaf mobile field for one data column under the given detail schema. Bean
     * properties are copied first and then overridden, so the values set below win.
     */
    @NotNull
    private MobileField getMobileField(String dwZtbViewDetailSchema, FieldInfoMobile mobile) {
        MobileField mobileTitleField = new MobileField();
        BeanUtil.copyProperties(mobile, mobileTitleField);
        mobileTitleField.setFieldId(mobile.getData_name());
        mobileTitleField.setCategory(mobile.getData_type());
        mobileTitleField.setKey(mobile.getData_name());
        mobileTitleField.setTitle(mobile.getData_name());
        mobileTitleField.setParentId(dwZtbViewDetailSchema);
        mobileTitleField.setTarget(dwZtbViewDetailSchema);
        mobileTitleField.setRoot(dwZtbViewDetailSchema);
        Object editable = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("editable") : null;
        // Only "true" (any case) enables editing. A missing field_dsl, a missing key or any other
        // value gives false.
        mobileTitleField.setEditable(Objects.nonNull(editable) ? Boolean.parseBoolean(editable.toString()) : false);
        mobileTitleField.setIsLeaf(true);
        mobileTitleField.setHierarchy("MF");
        Object hidden = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("hidden") : null;
        mobileTitleField.setVisible(Objects.nonNull(hidden) ? Boolean.parseBoolean(hidden.toString()) : false);
        Object type = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("type") : null;
        // Defaults to "LABEL" when field_dsl gives no type.
        mobileTitleField.setType(Objects.nonNull(type) ? type.toString() : "LABEL");
        Object setting = CollectionUtil.isNotEmpty(mobile.getField_dsl()) ? mobile.getField_dsl().get("setting") : null;
        // The JSON round trip builds a separate JSONObject, so later edits do not reach field_dsl.
        // When no setting is given, an empty object is used.
        mobileTitleField.setSetting(Objects.nonNull(setting) ? JSONObject.parseObject(JSON.toJSONString(setting)) : new JSONObject());
        mobileTitleField.setSubContent(new ArrayList<>());
        mobileTitleField.setSchema(mobile.getData_name());
        mobileTitleField.setLabel(mobile.getData_name());
        Map<String, MultiLanguageDTO> lang = mobileTitleField.getLang();
        // When a description translation exists, it is also stored as the label translation.
        if (CollectionUtil.isNotEmpty(lang)) {
            MultiLanguageDTO description = lang.get("description");
            if (Objects.nonNull(description)) {
                MultiLanguageDTO label = description;
                lang.put("label", label);
            }
        }
        mobileTitleField.setLang(lang);
        // Each call yields a new component id, even for the same column.
        mobileTitleField.setComponentId(UUID.randomUUID().toString());
        return mobileTitleField;
    }

    private void generateDsl4NonModelDriver(PageDesign pageDesign, Dsl pageDsl, PageDesignModel pageDesignModel, Model model) {
        List<ModelIndex> index = model.getIndex();
        // Only a missing index list is rejected here. An empty list passes this check and fails at
        // the business-key lookup.
        if (Objects.isNull(index)) {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
        // Business keys come from one index of type "unique", minus the tenant column. For
        // example, members [tenantsid, order_no] give [order_no]. The model must carry such an
        // index, because the Optional is unwrapped with get(). If several unique indexes exist,
        // findAny picks one of them.
        List<String> businessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(ModelIndex::getMember).get().stream().filter(field -> !"tenantsid".equals(field)).collect(Collectors.toList());
        boolean needManageStatusFlag = false;
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            if ("manage_status".equals(modelField.getFieldId())) {
                needManageStatusFlag = true;
                break;
            }
        }
        String modelType = pageDesign.getModelType();
        // Transaction models never get manage-status handling, even when the field exists.
        if (!StringUtils.isEmpty(modelType) && modelType.equals(ModelTypeEnum.TRANSACTION.getType())) {
            needManageStatusFlag = false;
        }
        boolean rebornRulesFlag = isRebornRulesFlag(pageDesign);
        RuleGenerator ruleGenerator = new RuleGenerator();
        List<Rule> rules = new ArrayList<>();
        BatchRule batchRule = new BatchRule();
        String category = pageDesign.getCategory();
        PageDesignModel navigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        // The Boolean is unboxed here, so the flag must be set on every page design.
        if (supportNavigateFlag) {
            navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
        }
        CreateApiVo createApiVo = new CreateApiVo();
        createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
        if (pageDesign.getPageDsl() != null && pageDesign.getPageDsl().getDataSources() != null) {
            Map<String, TmQueryAction> pageDslDataSources = pageDsl.getDataSources();
            if (CollectionUtil.isNotEmpty(pageDslDataSources)) {
                // Only the first data source is used. Which one is first follows the map's
                // iteration order.
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
                createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
            }
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            // For API-sourced models the API main data name replaces the model code set on the
            // line above.
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        if (pageDesign.getDetailDsl() != null && CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
            Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
            if (CollectionUtil.isNotEmpty(detailDslDataSources)) {
                Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                createApiVo.setDetailDslActionId(firstEntry.getValue().getActionId());
            }
            // For example, model code "order" gives "order_detail". API-sourced models use the API
            // main data name with the same suffix.
            pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode() + "_detail");
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel) + "_detail");
            }
            // Data-permission rules are built only when the detail DSL has data sources.
            List<Map<String, String>> mapList = handleSystemField(pageDesignModel, model);
            List<Rule> rules1 = ruleGenerator.generateDataPermissionsRules(pageDesignModel.getApplication(), pageDesign.getCode(), mapList);
            if (!CollectionUtils.isEmpty(rules1)) {
                rules.addAll(rules1);
            }
        }
        String serviceCode = pageDesignModel.getServiceCode();
        List<String> quoteFields = new ArrayList<>();
        // Pages of work type "api" get no quote fields and pass an empty list to the converter.
        if (!"api".equals(pageDesign.getWorkType())) {
            quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
        }
        dataEntryConverter.convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, null, navigateModel, pageDesignModel);
        // This must run after convertPageDsl so it works on the regenerated browse page, not the
        // incoming one.
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "browse-page");
        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);
        // A null category fails on this String switch. Unknown categories only get the page DSL,
        // with no detail conversion and no rules.
        switch (category) {
            case "SIGN-DOCUMENT":
            case "TREEDATA-SINGLE-DOCUMENT":
                if (rebornRulesFlag) {
                    String path = model.getName();
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                        // This break leaves the whole switch, so an API-sourced model gets rules
                        // only for its API data path and never a second set for the model name.
                        break;
                    }
                    rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                }
                break;
            case "DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                // Existing detail operations are cleared before conversion, so only what
                // convertDetailDsl produces remains.
                if (pageDesign.getDetailDsl() != null) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                if (rebornRulesFlag) {
                    String path = model.getName();
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                        break;
                    }
                    rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                }
                break;
            case "DOUBLE-DOCUMENT":
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                if (pageDesign.getDetailDsl() != null) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                // Missing children are treated as none. Their names are passed on so the main
                // rules know the child collections.
                List<Model> childModels = model.getChildren() == null ? new ArrayList<>() : model.getChildren();
                List<String> collect = childModels.stream().map(Model::getName).collect(Collectors.toList());
                if (rebornRulesFlag) {
                    String path = model.getName();
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                        // The API branch uses the overload that also takes the model's full path
                        // list.
                        addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels, path, pageDesignModel.getModelFullPathList());
                        break;
                    }
                    rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                    addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels);
                }
                break;
            default:
                break;
        }
        // This runs after the switch so it sees the detail DSL that convertDetailDsl has just
        // rebuilt for the document categories.
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
        if (rebornRulesFlag) {
            // Every rule gathered above, including the data-permission rules, is passed on only
            // when this flag is set. Otherwise the list is dropped.
            rulesTranslate(rules, batchRule);
        }
        // The page design is written by code, so an existing document with the same code is
        // replaced, or a new one is inserted.
        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
    }

    /**
     * A variant that builds no rules and skips the converter. The page DSL is emptied, and the
     * detail DSL is rebuilt from a single generated layout component.
     */
    private void generateDsl4NonModelDriverV2(PageDesign pageDesign, Dsl pageDsl, PageDesignModel pageDesignModel, Model model) {
        List<ModelIndex> index = model.getIndex();
        if (Objects.isNull(index)) {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
        boolean needManageStatusFlag = false;
        List<ModelField> fields = model.getFields();
        for (ModelField modelField : fields) {
            if ("manage_status".equals(modelField.getFieldId())) {
                needManageStatusFlag = true;
                break;
            }
        }
        String modelType = pageDesign.getModelType();
        if (!StringUtils.isEmpty(modelType) && modelType.equals(ModelTypeEnum.TRANSACTION.getType())) {
            needManageStatusFlag = false;
        }
        PageDesignModel navigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        if (supportNavigateFlag) {
            navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
        }
        if (pageDesign.getPageDsl() != null && pageDesign.getPageDsl().getDataSources() != null) {
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        if (pageDesign.getDetailDsl() != null && CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
            pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode() + "_detail");
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel) + "_detail");
            }
        }

        // Layout and operations are cleared before the old query-plan components are moved in.
        pageDsl.setLayout(new ArrayList<>());
        pageDsl.setOperations(new ArrayList<>());

        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "browse-page");

        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);

        // The detail DSL must be present here, unlike the guarded checks above.
        Dsl queryPlanDetailDsl = pageDesign.getDetailDsl();
        queryPlanDetailDsl.setLayout(new ArrayList<>());
        // The helper receives the layout list that was just emptied, and the component it returns
        // is then appended.
        AbstractComponent abstractComponent = dslHelper.generateDetailLayoutV2(queryPlanDetailDsl.getLayout(), navigateModel);
        queryPlanDetailDsl.getLayout().add(abstractComponent);

        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");

        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
    }

}
