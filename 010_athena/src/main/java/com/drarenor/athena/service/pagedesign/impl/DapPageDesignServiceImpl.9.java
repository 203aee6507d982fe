package com.drarenor.athena.service.pagedesign.impl;
import cn.hutool.core.collection.CollectionUtil;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.ai.RuleGenerator;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.CreateApiVo;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.pageDesign.SearchPageDesignCodeReqDto;
import com.drarenor.athena.dto.pageDesign.SearchPageDesignCodeResDto;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.rules.BatchRule;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.utils.QueryUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Page design service that reads and writes PageDesign documents and rebuilds their browse and
 * edit page DSL. Every generating path that persists ends with an upsert keyed only on code.
 */
@Service
public class DapPageDesignServiceImpl implements PageDesignService {
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;
    @Autowired
    private DataEntryConverter dataEntryConverter;
    @Autowired
    private Neo4jActivityService neo4jActivityService;
    @Autowired
    private PageDesignDao pageDesignDao;
    @Autowired
    private ApiService apiService;

    @Override
    public Map<String, String> getActionIdByCode(String code) {
        PageDesign pgDb = mongoUserRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        if (pgDb.getPageDsl() == null) {
            throw new BusinessException("please generate dsl!");
        }
        String modelCode = pgDb.getSimpleModelCode();
        Dsl pageDsl = pgDb.getPageDsl();
        Map<String, TmQueryAction> dataSources = pageDsl.getDataSources();
        Map<String, String> result = new HashMap<>();
        if (!CollectionUtils.isEmpty(dataSources)) {
            TmQueryAction tmQueryAction = dataSources.get(modelCode);
            if (Objects.nonNull(tmQueryAction)) {
                result.put("listAction", tmQueryAction.getActionId());
            }
        }
        Dsl detailDsl = pgDb.getDetailDsl();
        if (Objects.nonNull(detailDsl)) {
            Map<String, TmQueryAction> dSources = detailDsl.getDataSources();
            if (!CollectionUtils.isEmpty(dSources)) {
                // The detail entry is looked up under the simple model code plus "_detail". For
                // model code "order" the two lookups are "order" and "order_detail".
                TmQueryAction tmQueryAction = dSources.get(modelCode + "_detail");
                if (Objects.nonNull(tmQueryAction)) {
                    result.put("detailAction", tmQueryAction.getActionId());
                }
            }
        }

        return result;
    }

    @Override
    public List<SearchPageDesignCodeResDto> getPageDesignByModel(SearchPageDesignCodeReqDto searchPageDesignCodeReqDto) {
        List<SearchPageDesignCodeResDto> result = new ArrayList<>();
        //第一步根据应用编号，服务编号，模型编号找到uuid列表
        List<PageDesign> pageDesigns = pageDesignDao.selectByAppCodeAndServiceCodeAndModelCode(searchPageDesignCodeReqDto.convertPageDesign());
        if (!pageDesigns.isEmpty()) {
            List<String> pageCodeList = pageDesigns.stream().map(PageDesign::getCode).collect(Collectors.toList());
            //第二步根据uuid,获取lang字段
            List<Neo4jActivity> neo4jActivityList = neo4jActivityService.findActivityByCodes(pageCodeList);
            //考虑到名字可能重复这里只取第一个
            Map<String, List<Map<String, Map<String, String>>>> langMap = neo4jActivityList.stream().collect(Collectors.groupingBy(Neo4jActivity::getName, Collectors.mapping(Neo4jActivity::getLang, Collectors.toList())));
            for (PageDesign pageDesign : pageDesigns) {
                SearchPageDesignCodeResDto searchPageDesignCodeResDto = new SearchPageDesignCodeResDto();
                searchPageDesignCodeResDto.setCode(pageDesign.getCode());
                searchPageDesignCodeResDto.setName(pageDesign.getName());
                // Because matching is by name, two page designs with the same name receive the
                // same lang.
                if (langMap.containsKey(pageDesign.getName())) {
                    List<Map<String, Map<String, String>>> langList = langMap.get(pageDesign.getName());
                    if (!langList.isEmpty()) {
                        searchPageDesignCodeResDto.setLang(langList.get(0));
                    }
                }
                result.add(searchPageDesignCodeResDto);
            }
            return result;

        }
        return result;
    }

    /**
     * The model must have at least one index of type "unique". Otherwise this throws before
     * anything is changed or saved. It rebuilds the browse page, strips old edit-page components,
     * then upserts by code.
     */
    public PageDesign generateQueryPlanDsl4OldModelDriver(PageDesign pageDesign, PageDesignModel pageDesignModel) {
        Dsl pageDsl = pageDesign.getPageDsl();
        Model model = pageDesignModel.getModel();
        List<ModelIndex> index = model.getIndex();
        //检查模型有无业务主键
        if (Objects.isNull(index) || CollectionUtils.isEmpty(index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).collect(Collectors.toList()))) {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
        String category = pageDesign.getCategory();
        PageDesignModel navigateModel = null;
        Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag();
        if (supportNavigateFlag) {
            navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
        }
        CreateApiVo createApiVo = new CreateApiVo();
        createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
        if (Objects.nonNull(pageDesign.getPageDsl())) {
            if (CollectionUtil.isNotEmpty(pageDesign.getPageDsl().getDataSources())) {
                Map<String, TmQueryAction> pageDslDataSources = pageDsl.getDataSources();
                // With several data sources, the map's iteration order decides which action id is
                // recorded.
                Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();

                createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
            }
        }
        if (Objects.nonNull(pageDesign.getDetailDsl())) {
            if (CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
                Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
                Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                // Copies the DSL-level paging flag onto the first data source. This changes the
                // object held by pageDesign, so the upsert below persists it.
                firstEntry.getValue().setEnablePaging(pageDesign.getDetailDsl().getEnablePaging());
                createApiVo.setDetailDslActionId(firstEntry.getValue().getActionId());
                // The default name is the model code plus "_detail", for example "po" becomes
                // "po_detail". API-sourced models use the API main data name instead.
                pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode()+"_detail");
                if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                    pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel)+"_detail");
                }
            }
        }

        String serviceCode = pageDesignModel.getServiceCode();
        List<String> quoteFields = new ArrayList<>();
        // Pages of work type "api" get no quote fields, and an empty list is passed on.
        if (!"api".equals(pageDesign.getWorkType())) {
            quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
        }
        //生成browserPage
        generateQueryPlanDsl4Browser(pageDesign, model, category, navigateModel, serviceCode, quoteFields, new ArrayList<>());
        //移除旧的编辑页
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
        // The upsert matches on code alone, so it also overwrites an abandoned document, or
        // inserts one if none matches.
        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
        return pageDesign;
    }

    /**
     * There is no model lookup and no unique-key check. It only replaces old browse and edit
     * components and saves.
     */
    public PageDesign generateQueryPlanDsl4OldApiDsl(PageDesign pageDesign) {
        //移除旧的浏览页
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "browse-page");
        //移除旧的编辑页
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
        mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
        return pageDesign;
    }

    /**
     * Mobile components are replaced but nothing is saved. The caller must persist the result.
     */
    public PageDesign getQueryPlan4OldMobileDsl(PageDesign pageDesign) {

        //移除旧的浏览页
        moveOldComponents4QueryPlanDslWithMobile(pageDesign, pageDesign.getPageDslMobile(), "browse-page-mobile");
        //移除旧的编辑页
        moveOldComponents4QueryPlanDslWithMobile(pageDesign, pageDesign.getDetailDslMobile(), "edit-page-mobile");
        return pageDesign;
    }


    @Override
    public PageDesign generateDsl4QueryPlanByCode(String code, List<DataView> dataViews) {
        // "ne(1)" also matches documents that have no abandon field at all.
        Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        if (Objects.isNull(pageDesign)) {
            throw new BusinessException("找不到生成的初始化作业信息");
        }
        PageDesignModel pageDesignModel;
        //区分模型驱动与接口驱动的生成方式
        if ("api".equals(pageDesign.getWorkType())) {
            // API-driven pages build their model from the action id. Model-driven pages load it by
            // simple model code and service code.
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        } else {
            pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode());
        }
        if (null == pageDesignModel) {
            throw new BusinessException("找不到对应的模型");
        }
        Model model = pageDesignModel.getModel();
        List<ModelIndex> index = model.getIndex();
        //检查模型有无业务主键
        if (!Objects.isNull(index) && !CollectionUtils.isEmpty(index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).collect(Collectors.toList()))) {
            // Business keys are the members of one unique index, with "tenantsid" dropped. If
            // several unique indexes exist, any one may be chosen. Members ["tenantsid", "docNo"]
            // give ["docNo"]. An index holding only tenantsid gives an empty list.
            List<String> businessKeys = index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).findAny().map(ModelIndex::getMember).get().stream().filter(field -> !"tenantsid".equals(field)).collect(Collectors.toList());

            //是否生成编辑页管理状态相关
            boolean needManageStatusFlag = isNeedManageStatusFlag(pageDesign, model);
            boolean rebornRulesFlag = isRebornRulesFlag(pageDesign);

            RuleGenerator ruleGenerator = new RuleGenerator();
            List<Rule> rules = new ArrayList<>();
            BatchRule batchRule = new BatchRule();
            String category = pageDesign.getCategory();
            PageDesignModel navigateModel = null;
            Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag() ;
            //查询导航模型
            if (supportNavigateFlag) {
                navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
            }
            String serviceCode = pageDesignModel.getServiceCode();

            // Sign documents skip the standard browse page. Their page DSL is built later, once
            // quote fields are known.
            if (!"SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generateQueryPlanDsl4Browser(pageDesign, model, category, navigateModel, serviceCode, new ArrayList<>(), dataViews);
            }

            //generate edit page dsl
            CreateApiVo createApiVo = new CreateApiVo();
            createApiVo.setNeedCreateApiFlag(pageDesignModel.getNeedCreateApi());
            //编辑页则添加主表的数据权限规则
            if (Objects.nonNull(pageDesign.getDetailDsl())) {
                if (CollectionUtil.isNotEmpty(pageDesign.getDetailDsl().getDataSources())) {
                    Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
                    Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                    firstEntry.getValue().setEnablePaging(pageDesign.getDetailDsl().getEnablePaging());
                    createApiVo.setDetailDslActionId(firstEntry.getValue().getActionId());
                    pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode()+"_detail");
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel)+"_detail");
                    }
                    // Data permission rules are generated only when the detail DSL has data
                    // sources.
                    List<Map<String, String>> mapList = handleSystemField(pageDesignModel, model);
                    List<Rule> rules1 = ruleGenerator.generateDataPermissionsRules(pageDesignModel.getApplication(), pageDesign.getCode(), mapList);
                    if (!CollectionUtils.isEmpty(rules1)) {
                        rules.addAll(rules1);
                    }
                }
            }
            List<String> quoteFields = new ArrayList<>();
            if (!"api".equals(pageDesign.getWorkType())) {
                quoteFields = dataEntryConverter.getQuoteFields(createApiVo, serviceCode, model, model.getName(), category);
            }
            // This must run after the quote fields are computed, because it consumes them.
            if ("SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generatePageDsl4SignDocument(pageDesign, pageDesignModel, model, category, navigateModel, serviceCode, createApiVo, quoteFields);
            }
            // The rules list already holds the data permission rules. The edit generation receives
            // the same list to add to.
            generateQueryPlan4Edit(pageDesign, pageDesignModel, model, businessKeys, needManageStatusFlag, rebornRulesFlag, ruleGenerator, rules, category, navigateModel, serviceCode, quoteFields);
            // Rules are translated into the batch rule only when the reborn flag is set.
            if (rebornRulesFlag) {
                rulesTranslate(rules, batchRule);
            }
            mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
            return pageDesign;
        } else {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
    }

    @Override
    public PageDesign generateDsl4QueryPlanByCodeV2(String code, List<DataView> dataViews) {
        Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
        if (Objects.isNull(pageDesign)) {
            throw new BusinessException("找不到生成的初始化作业信息");
        }
        PageDesignModel pageDesignModel;
        //区分模型驱动与接口驱动的生成方式
        if ("api".equals(pageDesign.getWorkType())) {
            pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
        } else {
            pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getSimpleModelCode(), pageDesign.getServiceCode());
        }
        if (null == pageDesignModel) {
            throw new BusinessException("找不到对应的模型");
        }
        Model model = pageDesignModel.getModel();
        List<ModelIndex> index = model.getIndex();
        //检查模型有无业务主键
        if (!Objects.isNull(index) && !CollectionUtils.isEmpty(index.stream().filter(modelIndex -> "unique".equals(modelIndex.getType())).collect(Collectors.toList()))) {

            PageDesignModel navigateModel = null;
            Boolean supportNavigateFlag = pageDesign.getSupportNavigateFlag() ;
            //查询导航模型
            if (supportNavigateFlag) {
                navigateModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(pageDesign.getNavigateModelCode(), pageDesign.getServiceCode());
            }

            if (!"SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generateQueryPlanDsl4BrowserV2(pageDesign, dataViews);
            }

            if (Objects.nonNull(pageDesign.getDetailDsl())) {
                if (Objects.nonNull(pageDesign.getDetailDsl().getDataSources())) {
                    Map<String, TmQueryAction> detailDslDataSources = pageDesign.getDetailDsl().getDataSources();
                    Map.Entry<String, TmQueryAction> firstEntry = detailDslDataSources.entrySet().stream().findFirst().get();
                    firstEntry.getValue().setEnablePaging(pageDesign.getDetailDsl().getEnablePaging());
                    pageDesign.getDetailDsl().setDataSourceName(pageDesignModel.getCode()+"_detail");
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        pageDesign.getDetailDsl().setDataSourceName(getApiMainDataName(pageDesignModel)+"_detail");
                    }
                }
            }
            if ("SIGN-DOCUMENT".equals(pageDesign.getType())) {
                generatePageDsl4SignDocumentV2(pageDesign, pageDesignModel);
            }
            boolean needManageStatusFlag = isNeedManageStatusFlag(pageDesign, model);

            generateQueryPlan4EditV2(pageDesign, navigateModel, needManageStatusFlag);
            mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())), pageDesign, PageDesign.class);
            return pageDesign;
        } else {
            throw new BusinessException("该模型缺少业务主键，请检查模型设计信息！");
        }
    }

    /**
     * 生成签核单据的浏览页dsl
     */
    private void generatePageDsl4SignDocument(PageDesign pageDesign, PageDesignModel pageDesignModel, Model model,
            String category, PageDesignModel navigateModel, String serviceCode, CreateApiVo createApiVo,
            List<String> quoteFields) {
        // The browse data source name takes no "_detail" suffix, unlike the detail DSL.
        // API-sourced models use the API main data name.
        if (pageDesign.getPageDsl() != null && CollectionUtil.isNotEmpty(pageDesign.getPageDsl().getDataSources())) {
            Map<String, TmQueryAction> pageDslDataSources = pageDesign.getPageDsl().getDataSources();
            Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
            firstEntry.getValue().setEnablePaging(pageDesign.getPageDsl().getEnablePaging());
            createApiVo.setPageDslActionId(firstEntry.getValue().getActionId());
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        // Runs whether or not the page DSL has data sources. Old "basic-data" components are
        // replaced only after conversion.
        dataEntryConverter.convertPageDsl(serviceCode, category, pageDesign, model, quoteFields, null, navigateModel,
                pageDesignModel);
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getPageDsl(), "basic-data");
    }

    /**
     * 签核单据浏览页：清空布局与操作后替换旧组件
     */
    private void generatePageDsl4SignDocumentV2(PageDesign pageDesign, PageDesignModel pageDesignModel) {
        if (pageDesign.getPageDsl() != null && pageDesign.getPageDsl().getDataSources() != null) {
            Map<String, TmQueryAction> pageDslDataSources = pageDesign.getPageDsl().getDataSources();
            Map.Entry<String, TmQueryAction> firstEntry = pageDslDataSources.entrySet().stream().findFirst().get();
            firstEntry.getValue().setEnablePaging(pageDesign.getPageDsl().getEnablePaging());
            pageDesign.getPageDsl().setDataSourceName(pageDesignModel.getCode());
            if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                pageDesign.getPageDsl().setDataSourceName(getApiMainDataName(pageDesignModel));
            }
        }
        Dsl pageDsl = pageDesign.getPageDsl();
        // The shared immutable empty list is used here. Anything that later adds to this DSL's
        // layout or operations in place will throw UnsupportedOperationException.
        pageDsl.setLayout(Collections.EMPTY_LIST);
        pageDsl.setOperations(Collections.EMPTY_LIST);
        moveOldComponents4QueryPlanDsl(pageDesign, pageDsl, "basic-data");
    }
}
