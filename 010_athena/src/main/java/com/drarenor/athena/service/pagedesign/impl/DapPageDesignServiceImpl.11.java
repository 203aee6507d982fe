package com.drarenor.athena.service.pagedesign.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslMobile;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.service.translate.TranslateService;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class DapPageDesignServiceImpl implements PageDesignService {

    @Autowired
    private TranslateService translateService;

    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private DataEntryConverter dataEntryConverter;

    @Autowired
    private RuleService ruleService;

    @Resource
    private DataViewMongoDao dataViewMongoDao;

    @Autowired
    private PageUIElementDao pageUIElementDao;


    /**
     * Generates a DSL query plan for a browser page based on the provided
     * page design, model, and configuration parameters. This method processes
     * the page DSL to retrieve data view configurations, constructs query
     * actions, and adds them to the DSL's data source.
     *
     * @param pageDesign        The design object containing the structure
     *                          and configuration of the page.
     * @param model             The model used in the DSL generation process.
     * @param category          The category related to the page design.
     * @param navigateModel     The navigational context for the page model.
     * @param serviceCode       The code identifying the service associated with
     *                          the page.
     * @param quoteFields       A list of fields to be referenced in the DSL.
     * @param dataViewQueries   A list of data view query configurations, or null
     *                          or empty to retrieve the configurations based on the
     *                          provided page design.
     */
    private void generateQueryPlanDsl4Browser(PageDesign pageDesign, Model model, String category, PageDesignModel navigateModel, String serviceCode, List<String> quoteFields, List<DataView> dataViewQueries) {
        // Without a page DSL nothing is generated and the page design is left unchanged.
        Dsl pageDsl = pageDesign.getPageDsl();
        if (Objects.nonNull(pageDsl)) {
            Map<String, TmQueryAction> queryPlanDataSources = new HashMap<>();
            Criteria criteria = Criteria.where("productCode").is(pageDesign.getServiceCode())
                    .and("businessCode").is(pageDesign.getBusinessCode());
            Query query = new Query(criteria);
            query.with(Sort.by(Sort.Order.asc("sort")));

            // The Mongo query is used only when no data views are passed in. Those views then come
            // sorted by "sort" ascending, which fixes their sequence numbers.
            if (CollectionUtils.isEmpty(dataViewQueries)) {
                dataViewQueries = dataViewMongoDao.find(query);
            }
            List<String> dataSourceNames = new ArrayList<>();
            List<PageUIElement> pageUIElements = new ArrayList<>();
            int sequence = 0;
            for (DataView dataView : dataViewQueries) {
                PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodePartModeNeedGroup(dataView.getModelId(), dataView.getProductCode());
                PageDesign pageDesignPageAction = generateDslAction4QueryPlan(pageDesign, pageDesignModel, "browse-page");
                Map<String, TmQueryAction> pageDslDataSources = pageDesignPageAction.getPageDsl().getDataSources();
                // Only the first data source of the generated action page is used. An empty map
                // makes get() throw NoSuchElementException.
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();

                CreateApiVo createApiVo = new CreateApiVo();
                createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
                createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
                if (!"api".equals(pageDesign.getWorkType())) {
                    // For any work type except "api", quoteFields is recomputed for each data view
                    // from the page's own model and the current action id, replacing the caller's
                    // value. For "api" the passed list serves every view.
                    quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
                }

                TmQueryAction tmQueryAction = new TmQueryAction();
                // The copy comes first and the overrides follow. The action keeps the copied
                // settings but takes the data view code as actionId, a sequence in list order,
                // type QUERYPLAN and no paging flag.
                BeanUtil.copyProperties(firstEntry.getValue(), tmQueryAction);

                tmQueryAction.setSequence(sequence++);
                tmQueryAction.setActionId(dataView.getCode());
                tmQueryAction.setType("QUERYPLAN");
                tmQueryAction.setEnablePaging(null);
                String dataViewName = dataView.getName();
                tmQueryAction.setTitle(dataViewName);
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                try {
                    Map<String, String> content = new HashMap<>();
                    content.put("title", dataViewName);
                    // If translation throws, lang is still the empty map created above, so the
                    // fallback fills zh_CN, zh_TW and en_US with the untranslated name.
                    lang = translateService.getTranslateMultiLanguageDTO(content);
                } catch (Exception e) {
                    // 翻译失败时，各语言均使用原名称
                    MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
                    multiLanguageDTO.setZh_CN(dataViewName);
                    multiLanguageDTO.setZh_TW(dataViewName);
                    multiLanguageDTO.setEn_US(dataViewName);
                    lang.put("title", multiLanguageDTO);
                }
                tmQueryAction.setLang(lang);
                JSONObject dataViewQuery = new JSONObject();
                dataViewQuery.put("isDefault", dataView.getIsDefault());
                // An empty or null type is stored as "manual".
                dataViewQuery.put("type", StringUtils.isEmpty(dataView.getType()) ? "manual" : dataView.getType());
                dataViewQuery.put("code", dataView.getCode());
                tmQueryAction.setDataViewQuery(dataViewQuery);
                // The data view code is at once the map key, the actionId, the dataViewQuery code
                // and the data source name. A repeated code replaces the earlier map entry but
                // still appends a second name.
                queryPlanDataSources.put(dataView.getCode(), tmQueryAction);
                dataSourceNames.add(dataView.getCode());

                //生成dsl，然后插入页面元管表
                Dsl queryPlanDsl = dataEntryConverter.convertPageDslByQueryPlan(serviceCode, category, pageDesign, pageDesignModel.getModel(),
                        quoteFields, null, navigateModel, pageDesignModel, dataView.getCode());
                String generateCode = CodeGenerateUtil.generateCode(pageDesign.getCode());
                PageUIElement pageUIElement = pageUIElementDao.insertPageUIElement(pageDesign, queryPlanDsl, dataView, "browse-page", generateCode);
                pageUIElements.add(pageUIElement);
            }

            /*
            * 清洗掉旧属性值
            * */
            pageDsl.setDataSources(queryPlanDataSources);
            pageDsl.setDataSourceNames(dataSourceNames);
            // Clearing these leaves the page DSL holding only the query plan data sources. With no
            // data views, both the map and the name list end up empty.
            pageDsl.setLayout(null);
            pageDsl.setEnablePaging(null);
            pageDsl.setOperations(null);
            pageDsl.setSubmitActions(null);
            pageDsl.setGridSettings(null);
            pageDsl.setHooks(null);
            pageDesign.setPageDsl(pageDsl);
            pageDesign.setPageUIElement(pageUIElements);
        }
    }

    /**
     * This follows generateQueryPlanDsl4Browser, but it has no quote fields and no separately
     * converted DSL. The page DSL itself is the content of every element.
     */
    private void generateQueryPlanDsl4BrowserV2(PageDesign pageDesign, List<DataView> dataViewQueries) {
        Dsl pageDsl = pageDesign.getPageDsl();
        if (Objects.nonNull(pageDsl)) {
            Map<String, TmQueryAction> queryPlanDataSources = new HashMap<>();

            if (CollectionUtils.isEmpty(dataViewQueries)) {
                dataViewQueries = dataViewMongoDao.findByProductCodeAndBusinessCode(pageDesign.getServiceCode(), pageDesign.getBusinessCode());
            }
            List<String> dataSourceNames = new ArrayList<>();
            List<PageUIElement> pageUIElements = new ArrayList<>();
            int sequence = 0;
            for (DataView dataView : dataViewQueries) {
                PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodePartMode(dataView.getModelId(), dataView.getProductCode(),false,false);
                PageDesign pageDesignPageAction = generateDslAction4QueryPlan(pageDesign, pageDesignModel, "browse-page");
                Map<String, TmQueryAction> pageDslDataSources = pageDesignPageAction.getPageDsl().getDataSources();
                // 拿第一个QueryPlan作为唯一的数据源
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
                TmQueryAction tmQueryAction = new TmQueryAction();
                BeanUtil.copyProperties(firstEntry.getValue(), tmQueryAction);

                tmQueryAction.setSequence(sequence++);
                tmQueryAction.setActionId(dataView.getCode());
                tmQueryAction.setType("QUERYPLAN");
                tmQueryAction.setEnablePaging(null);
                String dataViewName = dataView.getName();
                tmQueryAction.setTitle(dataViewName);
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                try {
                    Map<String, String> content = new HashMap<>();
                    content.put("title", dataViewName);
                    lang = translateService.getTranslateMultiLanguageDTO(content);
                } catch (Exception e) {
                    // 翻译失败时，各语言均使用原名称
                    MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
                    multiLanguageDTO.setZh_CN(dataViewName);
                    multiLanguageDTO.setZh_TW(dataViewName);
                    multiLanguageDTO.setEn_US(dataViewName);
                    lang.put("title", multiLanguageDTO);
                }
                tmQueryAction.setLang(lang);
                JSONObject dataViewQuery = new JSONObject();
                dataViewQuery.put("isDefault", dataView.getIsDefault());
                dataViewQuery.put("type", StringUtils.isEmpty(dataView.getType()) ? "manual" : dataView.getType());
                dataViewQuery.put("code", dataView.getCode());
                tmQueryAction.setDataViewQuery(dataViewQuery);
                queryPlanDataSources.put(dataView.getCode(), tmQueryAction);
                dataSourceNames.add(dataView.getCode());

                // Each element is built from pageDsl itself, with layout and operations emptied
                // but its old data sources and other properties still in place. The cleanup after
                // the loop runs only once every element has been created.
                pageDsl.setLayout(Collections.EMPTY_LIST);
                pageDsl.setOperations(Collections.EMPTY_LIST);
                String generateCode = CodeGenerateUtil.generateCode(pageDesign.getCode());
                PageUIElement pageUIElement = pageUIElementDao.insertPageUIElement(pageDesign, pageDsl, dataView, "browse-page", generateCode);
                pageUIElements.add(pageUIElement);
            }

            /*
             * 清洗掉旧属性值
             * */
            pageDsl.setDataSources(queryPlanDataSources);
            pageDsl.setDataSourceNames(dataSourceNames);
            pageDsl.setLayout(null);
            pageDsl.setEnablePaging(null);
            pageDsl.setOperations(null);
            pageDsl.setSubmitActions(null);
            pageDsl.setGridSettings(null);
            pageDsl.setHooks(null);
            pageDesign.setPageDsl(pageDsl);
            pageDesign.setPageUIElement(pageUIElements);
        }
    }


    /**
     * 将旧的表单元件移动到 QueryPlan 中
     */
    private void moveOldComponents4QueryPlanDsl(PageDesign pageDesign, Dsl dsl, String dslType) {
        List<PageUIElement> pageUIElements = Objects.isNull(pageDesign.getPageUIElement()) ? new ArrayList<>() : pageDesign.getPageUIElement();
        String generateCode = CodeGenerateUtil.generateDataViewCode(pageDesign.getCode());
        // The element is created from the complete DSL before the properties below are stripped,
        // so it carries the old components.
        PageUIElement pageUIElement = pageUIElementDao.insertPageUIElement(pageDesign, dsl, null, dslType, generateCode);
        pageUIElements.add(pageUIElement);
        pageDesign.setPageUIElement(pageUIElements);

        Map<String, TmQueryAction> dslDataSources = dsl.getDataSources();
        if (CollectionUtil.isNotEmpty(dslDataSources)) {
            dsl.setDataSourceNames(Objects.nonNull(dsl.getDataSourceName()) ? Arrays.asList(dsl.getDataSourceName()) : new ArrayList<>());
            Map.Entry<String, TmQueryAction> firstEntry = dslDataSources.entrySet().stream().findFirst().get();
            // 将 QueryPlan 里的 dataViewQuery 设置为新的数据元件标识
            JSONObject dataViewQuery = new JSONObject();
            dataViewQuery.put("code", pageUIElement.getCode());
            firstEntry.getValue().setDataViewQuery(dataViewQuery);
            // This replaces the names set from dataSourceName just above, so the first data source
            // key ends up as the only name.
            if(Objects.nonNull(firstEntry)) dsl.setDataSourceNames(Arrays.asList(firstEntry.getKey()));
        } else {
            // With no data sources the element is still created and the old properties are still
            // stripped. Only dataSourceNames is left as it was.
            log.error("moveOldComponents4QueryPlanDsl getDataSources is null! pageDesigh.getCode={}", pageDesign.getCode());
        }

        // 删除旧的元件属性
        dsl.setDataSourceName(null);
        dsl.setEnablePaging(null);
        dsl.setLayout(null);
        dsl.setOperations(null);
        dsl.setSubmitActions(null);
        dsl.setGridSettings(null);
        dsl.setHooks(null);

        // For any other dslType the DSL is changed in place but not put back on the page design.
        if ("browse-page".equals(dslType)) pageDesign.setPageDsl(dsl);
        else if ("edit-page".equals(dslType)) pageDesign.setDetailDsl(dsl);
    }

    private void moveOldComponents4QueryPlanDslWithMobile(PageDesign pageDesign, DslMobile dsl, String dslType) {
        // A null mobile DSL adds no element and changes nothing.
        if (Objects.isNull(dsl)) return;
        List<PageUIElement> pageUIElements = Objects.isNull(pageDesign.getPageUIElement()) ? new ArrayList<>() : pageDesign.getPageUIElement();
        // The original layout is captured here because the DSL's layout is set to null further
        // down.
        List<Map<String, Object>> originLayoutList = CollectionUtil.isNotEmpty(dsl.getLayout()) ? dsl.getLayout() : new ArrayList<>();
        String generateCode = CodeGenerateUtil.generateDataViewCode(pageDesign.getCode());
        // The mobile element comes from getPageUIElement4Mobile with the captured layout. Unlike
        // the desktop path, dataSourceName is not cleared here.
        PageUIElement pageUIElement = pageUIElementDao.getPageUIElement4Mobile(pageDesign, dsl, null, dslType, generateCode, originLayoutList);
        pageUIElements.add(pageUIElement);
        pageDesign.setPageUIElement(pageUIElements);

        Map<String, TmQueryAction> dslDataSources = dsl.getDataSources();
        if (CollectionUtil.isNotEmpty(dslDataSources)) {
            Map.Entry<String, TmQueryAction> firstEntry = dslDataSources.entrySet().stream().findFirst().get();
            // 将 QueryPlan 里的 dataViewQuery 设置为新的数据元件标识
            JSONObject dataViewQuery = new JSONObject();
            dataViewQuery.put("code", pageUIElement.getCode());
            firstEntry.getValue().setDataViewQuery(dataViewQuery);
            if(Objects.nonNull(firstEntry)) dsl.setDataSourceNames(Arrays.asList(firstEntry.getKey()));
        } else {
            log.error("moveOldComponents4QueryPlanDslWithMobile getDataSources is null! pageDesigh.getCode={}", pageDesign.getCode());
        }

        // 删除旧的元件属性
        dsl.setEnablePaging(null);
        dsl.setLayout(null);
        dsl.setOperations(null);
        dsl.setSubmitActions(null);
        dsl.setGridSettings(null);
        dsl.setHooks(null);

        if ("browse-page-mobile".equals(dslType)) pageDesign.setPageDslMobile(dsl);
        else if ("edit-page-mobile".equals(dslType)) pageDesign.setDetailDslMobile(dsl);
    }

    /**
     * This is not a pure check. When the detail DSL is missing or has no layout, the page's
     * DataEntry rules are deleted before true is returned.
     */
    private boolean isRebornRulesFlag(PageDesign pageDesign) {
        Dsl detailDsl = pageDesign.getDetailDsl();
        boolean rebornRulesFlag = false;
        if (detailDsl == null || CollUtil.isEmpty(detailDsl.getLayout())) {
            ruleService.deleteByAssignment("DataEntry", pageDesign.getCode());
            rebornRulesFlag = true;
        }
        return rebornRulesFlag;
    }


    /**
     * This is true only when some field has id "manage_status" and the page model type is not
     * TRANSACTION. An empty field list gives false.
     */
    private boolean isNeedManageStatusFlag(PageDesign pageDesign, Model model) {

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
        return needManageStatusFlag;
    }



    /**
     * Builds a map from each original table name in the tree to its new name, with every new name
     * passed through the length limit.
     */
    private Map<String, String> tableCodeMapping(Model originModel, String newCode, String appCode) {
        Map<String, String> re = new HashMap<>();
        String newMainTableCode = handleOverLengthTableCode(generateModelMainTableCode(newCode));
        String originMainTableCode = originModel.getName();
        re.put(originMainTableCode, newMainTableCode);
        List<Model> childModel = originModel.getChildren();
        if (CollUtil.isNotEmpty(childModel)) {
            childModel.forEach(mo -> {
                subTableCodeMapping(mo, re, newMainTableCode, appCode);
            });
        }
        return re;
    }

    private void subTableCodeMapping(Model model, Map<String, String> re, String newMainTableCode, String appCode) {
        // A system child is named after the new main table plus "_d". Other children are prefixed
        // with the app code, lowercased and with hyphens turned into underscores. For example,
        // appCode "my-app" and a child "item" give "my_app_item".
        if (model.getIsSystem()) {
            String originChildTableCode = model.getName();
            String newChildTableCode = handleOverLengthTableCode(newMainTableCode + "_d");
            re.put(originChildTableCode, newChildTableCode);
        } else {
            String newTableCode = handleOverLengthTableCode(appCode.toLowerCase().replace("-", "_")+ "_" + model.getName());
            re.put(model.getName(), newTableCode);
        }
        List<Model> childModel = model.getChildren();
        if (CollUtil.isNotEmpty(childModel)) {
            childModel.forEach(mo -> {
                subTableCodeMapping(mo, re, "", appCode);
            });
        }
    }

    // 遍历每一个字段，判断字段类型是否为引用类型,是则判断字段中的关联表信息中的表名，是否存在映射关系Map中，存在则替换表名
    private void replaceMappingTableCodeInModel(Map<String, String> tableCodeMap, Model originModel) {
        Set<String> originTableCodes = tableCodeMap.keySet();
        // Every model in the tree must be a key of tableCodeMap, or its name becomes null. A map
        // built by tableCodeMapping over the same tree meets this.
        originModel.setName(tableCodeMap.get(originModel.getName()));
        List<ModelField> fields = originModel.getFields();
        fields.forEach(f -> {
            if (FieldTypeEnum.QUOTE.getCode().equals(f.getType()) && null != f.getAssociatedInfo()) {
                String associateTableCode = f.getAssociatedInfo().getTableName();
                if (originTableCodes.contains(associateTableCode)) {
                    f.getAssociatedInfo().setTableName(tableCodeMap.get(associateTableCode));
                }
            } else if (FieldTypeEnum.COLLECTION.getCode().equals(f.getType())) {
                // A collection field id is expected to equal a child table's original name. It is
                // replaced without a check, and the associated table name is set to the same
                // value.
                f.setFieldId(tableCodeMap.get(f.getFieldId()));
                if (null != f.getAssociatedInfo())
                    f.getAssociatedInfo().setTableName(f.getFieldId());
            }
        });
        List<Model> childModel = originModel.getChildren();
        if (CollUtil.isNotEmpty(childModel)) {
            childModel.forEach(model -> {
                replaceMappingTableCodeInModel(tableCodeMap, model);
            });
        }


    }

    /**
     * The limit is 50 characters, and exactly 50 is kept. A longer code ending in "_d" loses that
     * suffix and is cut to 47 characters. For a 52-character code, the 50-character stem becomes
     * its first 47. Other long codes are cut to 49.
     */
    private String handleOverLengthTableCode(String code) {
        if (code.length() > 50) {
            if(code.endsWith("_d")){
                String code2 = code.substring(0, code.lastIndexOf("_d"));
                // The stem here always has at least 49 characters, so cutting to 47 stays in
                // range.
                String code3 = code2.substring(0, 47);
                return code3;
            }else {
                return code.substring(0, 49);
            }

        }
        return code;
    }


    /**
     * A null model or one without fields gives false. When fields are present, field must not be
     * null.
     */
    private Boolean fieldExistInModel(Model model, String field) {
        if (model == null) {
            return false;
        }
        List<ModelField> fields = model.getFields();
        if (CollectionUtils.isEmpty(fields)) {
            return false;
        }
        for (ModelField modelField : fields) {
            String fieldId = modelField.getFieldId();
            if (field.equals(fieldId)) {
                return true;
            }
        }
        return false;
    }
}
