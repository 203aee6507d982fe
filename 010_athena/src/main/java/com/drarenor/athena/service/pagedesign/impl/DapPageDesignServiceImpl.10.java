package com.drarenor.athena.service.pagedesign.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import com.drarenor.athena.ai.DataEntryConverter;
import com.drarenor.athena.ai.RuleGenerator;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.GenerateDefaultDsl;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.GenerateDefaultDslRequest;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.dataEntry.DslHelper;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Builds default page DSL from query plans or ESP APIs, giving one response per requested data
 * source. The first version converts the model through DataEntryConverter, while V2 builds only
 * the edit layout through DslHelper.
 */
@Slf4j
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
    private DslHelper dslHelper;

    @Autowired
    private ApiService apiService;

    /**
     * 查询方案编辑生成dsl、sql生成
     *
     * @param pageDesign                待保存信息类
     * @param pageDesignModel           模型搜索类
     * @param model                     业务模型
     * @param businessKeys              业务模型对应主键名称
     * @param needManageStatusFlag      是否管理状态标识
     * @param rebornRulesFlag           是否生成规则
     * @param ruleGenerator             规则生成实现类
     * @param rules                     待保存sql信息
     * @param category                  页面categorycode
     * @param navigateModel             主从表时,关联字段对应的模型数据
     * @param serviceCode               serviceCode
     * @param quoteFields               关联字段
     */
    private void generateQueryPlan4Edit(PageDesign pageDesign, PageDesignModel pageDesignModel, Model model,
                                        List<String> businessKeys, boolean needManageStatusFlag, boolean rebornRulesFlag, RuleGenerator ruleGenerator,
                                        List<Rule> rules, String category, PageDesignModel navigateModel, String serviceCode, List<String> quoteFields) {
        // Extended fields are set from the status flag before any category branch, so unlisted
        // categories get them too.
        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);
        // A null category throws NullPointerException. Categories not listed produce no detail
        // conversion and no rules, but still go through moveOldComponents4QueryPlanDsl.
        switch (category) {
            case "SIGN-DOCUMENT":
            case "TREEDATA-SINGLE-DOCUMENT":
                if (rebornRulesFlag) {
                    // The rule path is the model name plus "_detail", e.g. model "order" gives
                    // "order_detail". For API-sourced models getApiModelDataName derives it,
                    // starting from that default.
                    String path = model.getName() + "_detail";
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        // rules is an output list: generated rules are appended to it, never
                        // replacing what it already holds.
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    } else {
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    }
                }
                break;
            case "DOUBLE-DOCUMENT":
            case "DOUBLE-DOCUMENT-MULTI":
            case "TREEDATA-DOUBLE-DOCUMENT":
            case "TREEDATA-DOUBLE-DOCUMENT-MULTI":
                // Existing detail operations are dropped before conversion. A null detail DSL is
                // skipped here and passed to convertDetailDsl as it is.
                if (Objects.nonNull(pageDesign.getDetailDsl())) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                if (rebornRulesFlag) {
                    // Null children count as no children. The child names are passed to
                    // generateRules for the master rules, and each child then gets its own rules
                    // through addChildRules.
                    List<Model> childModels = model.getChildren() == null ? new ArrayList<>() : model.getChildren();
                    List<String> collect = childModels.stream().map(Model::getName).collect(Collectors.toList());
                    String path = model.getName() + "_detail";
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                        // Only the API branch passes the derived path and the model's full path
                        // list to addChildRules.
                        addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels, path, pageDesignModel.getModelFullPathList());
                    } else {
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, collect));
                        addChildRules(pageDesign, model, ruleGenerator, rules, category, childModels);
                    }
                }
                break;
            case "DOUBLE-DOCUMENT-FORM":
            case "TREEDATA-DOUBLE-DOCUMENT-FORM":
                if (Objects.nonNull(pageDesign.getDetailDsl())) {
                    pageDesign.getDetailDsl().setOperations(null);
                }
                dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, quoteFields, navigateModel);
                if (rebornRulesFlag) {
                    String path = model.getName() + "_detail";
                    if (ModelTypeEnum.API.getType().equals(pageDesignModel.getGenerateModelSource())) {
                        path = getApiModelDataName(pageDesignModel, model, path);
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    } else {
                        rules.addAll(ruleGenerator.generateRules(path, model.getFields(), pageDesign.getApplication(), pageDesign.getCode(), businessKeys, category, false, new ArrayList<>()));
                    }
                }
                break;
            default:
                break;
        }

        // Runs for every category, after the detail conversion above.
        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
    }

    /**
     * v2接口 查询方案编辑生成dsl
     */
    private void generateQueryPlan4EditV2(PageDesign pageDesign, PageDesignModel navigateModel, boolean needManageStatusFlag){

        // Extended fields are set before the layout is rebuilt, as in the non-V2 edit generation.
        StateManagement stateManagement = dslHelper.generateStateManagement(needManageStatusFlag);
        pageDesign.setExtendedFields(stateManagement);

        // detailDsl must be non-null. Any existing layout is discarded and replaced by the single
        // generated component.
        Dsl detailDsl = pageDesign.getDetailDsl();
        detailDsl.setLayout(new ArrayList<>());
        AbstractComponent abstractComponent = dslHelper.generateDetailLayoutV2(detailDsl.getLayout(), navigateModel);
        detailDsl.getLayout().add(abstractComponent);

        moveOldComponents4QueryPlanDsl(pageDesign, pageDesign.getDetailDsl(), "edit-page");
    }

    /**
     * Every list is set to empty rather than left null, so callers can read all five without null
     * checks.
     */
    private void setDefaultResponse(GenerateDefaultDsl generateDefaultDsl) {
        ElementsDsl element = new ElementsDsl();
        element.setSubmitActions(ListUtil.empty());
        element.setLayout(ListUtil.empty());
        element.setHooks(ListUtil.empty());
        element.setOperations(ListUtil.empty());
        element.setGridSettings(ListUtil.empty());
        generateDefaultDsl.setElements(element);
    }

    @Override
    public List<GenerateDefaultDsl> generateDefaultDslByCode(GenerateDefaultDslRequest request) {
        String category = request.getCategory();
        List<GenerateDefaultDsl> responses = new ArrayList<>();
        // A response is added to the list before it is filled, so the result has one entry per
        // data source in request order, even for sources skipped with continue. A missing query
        // plan or model throws and aborts the whole request, while a failing ESP source only falls
        // back to empty elements.
        for (GenerateDefaultDsl defaultDsl : request.getDataSourceList()) {
            GenerateDefaultDsl generateDefaultDsl = new GenerateDefaultDsl();
            responses.add(generateDefaultDsl);

            generateDefaultDsl.setCode(defaultDsl.getCode());
            generateDefaultDsl.setActivityId(defaultDsl.getActivityId());
            generateDefaultDsl.setPageCode(defaultDsl.getPageCode());
            PageDesign pageDesign = new PageDesign();
            pageDesign.setPageDsl(new Dsl());
            pageDesign.setDetailDsl(new Dsl());
            pageDesign.setType(request.getCategory());
            PageDesignModel pageDesignModel;
            String queryPlanCode;
            // The type match is exact and case-sensitive. Any other type, including null, gets
            // empty elements.
            if ("QUERYPLAN".equals(defaultDsl.getType())) {
                // Query plans are looked up by code in the dataView collection, then the model by
                // the plan's model id and product code.
                Query query = new Query(Criteria.where("code").is(defaultDsl.getCode()));
                DataView dataView = mongoUserRepositoryDecorator.findOne(query, "dataView", DataView.class);
                if (Objects.isNull(dataView)) {
                    throw new BusinessException("查询方案不存在");
                }
                pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(dataView.getModelId(), dataView.getProductCode());
                if (Objects.isNull(pageDesignModel)) {
                    throw new BusinessException("找不到查询方案对应的模型");
                }
                queryPlanCode = dataView.getCode();
                pageDesign.setApplication(pageDesignModel.getApplication());
                pageDesign.setModelType(pageDesignModel.getModelType());
                pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                pageDesign.setServiceCode(pageDesignModel.getServiceCode());
            } else if("ESP".equals(defaultDsl.getType())){
                try {
                    pageDesignModel = apiService.createApiToPageDesignModel(defaultDsl.getActionId());
                    // ESP pages take the application from the request, not from the model, and use
                    // the action id where a query plan would use its code.
                    pageDesign.setApplication(request.getApplication());
                    pageDesign.setModelType(pageDesignModel.getModelType());
                    pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                    pageDesign.setServiceCode(pageDesignModel.getServiceCode());
                    pageDesign.setWorkType("api");
                    pageDesign.setActionId(defaultDsl.getActionId());
                    queryPlanCode = defaultDsl.getActionId();
                } catch (Exception e) {
                    // Only the message is logged, without the stack trace. The item keeps empty
                    // elements and the loop moves on to the next source.
                    log.error("esp接口不满足生成作业的规则，无法生成默认dsl, errMsg={}", e.getMessage());
                    setDefaultResponse(generateDefaultDsl);
                    continue;
                }
            }else{
                setDefaultResponse(generateDefaultDsl);
                continue;
            }
            Model model = pageDesignModel.getModel();
            String serviceCode = pageDesignModel.getServiceCode();
            // Switching on a null page code throws NullPointerException. An unknown page code
            // yields empty elements.
            switch (defaultDsl.getPageCode()) {
                case "browse-page":
                    // Browse-page conversion receives the model and the query plan code, or the
                    // ESP action id, with no quote fields.
                    Dsl queryPlanPageDsl = dataEntryConverter.convertPageDslByQueryPlan(serviceCode, category, pageDesign, model,
                            new ArrayList<>(), null, null, pageDesignModel, queryPlanCode);
                    PageDesign pageDesignPage = generateDslAction4QueryPlan(pageDesign, pageDesignModel, defaultDsl.getPageCode());
                    ElementsDsl elementPage = new ElementsDsl();
                    elementPage.setSubmitActions(Objects.nonNull(pageDesignPage.getPageDsl().getSubmitActions())?pageDesignPage.getPageDsl().getSubmitActions():ListUtil.empty());
                    elementPage.setLayout(Objects.nonNull(queryPlanPageDsl.getLayout())?queryPlanPageDsl.getLayout():ListUtil.empty());
                    elementPage.setHooks(Objects.nonNull(queryPlanPageDsl.getHooks())?queryPlanPageDsl.getHooks():ListUtil.empty());
                    elementPage.setOperations(Objects.nonNull(queryPlanPageDsl.getOperations())?queryPlanPageDsl.getOperations():ListUtil.empty());
                    elementPage.setGridSettings(Objects.nonNull(queryPlanPageDsl.getGridSettings())?queryPlanPageDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementPage);
                    break;
                case "edit-page":
                    // Edit-page conversion gets no quote fields and no navigate model.
                    Dsl queryPlanDetailDsl = dataEntryConverter.convertDetailDsl(serviceCode, category, pageDesign, model, new ArrayList<>(), null);
                    PageDesign pageDesignDetail = generateDslAction4QueryPlan(pageDesign, pageDesignModel, defaultDsl.getPageCode());
                    ElementsDsl elementDetail = new ElementsDsl();
                    elementDetail.setSubmitActions(Objects.nonNull(pageDesignDetail.getDetailDsl().getSubmitActions())?pageDesignDetail.getDetailDsl().getSubmitActions():ListUtil.empty());
                    // Here an empty list from the converter is also replaced, whereas browse-page
                    // replaces only null and keeps an empty list as returned.
                    elementDetail.setLayout(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getLayout())?queryPlanDetailDsl.getLayout():ListUtil.empty());
                    elementDetail.setHooks(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getHooks())?queryPlanDetailDsl.getHooks():ListUtil.empty());
                    elementDetail.setOperations(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getOperations())?queryPlanDetailDsl.getOperations():ListUtil.empty());
                    elementDetail.setGridSettings(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getGridSettings())?queryPlanDetailDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementDetail);
                    break;
                default:
                    setDefaultResponse(generateDefaultDsl);
            }
        }
        return responses;
    }

    /**
     * v2url根据查询方案或esp接口生成生成dsl
     *
     * @param request 输入信息
     * @return 生成dsl
     */
    @Override
    public List<GenerateDefaultDsl> generateDefaultDslByCodeV2(GenerateDefaultDslRequest request) {
        String category = request.getCategory();
        List<GenerateDefaultDsl> responses = new ArrayList<>();
        for (GenerateDefaultDsl defaultDsl : request.getDataSourceList()) {
            GenerateDefaultDsl generateDefaultDsl = new GenerateDefaultDsl();
            responses.add(generateDefaultDsl);

            generateDefaultDsl.setCode(defaultDsl.getCode());
            generateDefaultDsl.setActivityId(defaultDsl.getActivityId());
            generateDefaultDsl.setPageCode(defaultDsl.getPageCode());
            PageDesign pageDesign = new PageDesign();
            pageDesign.setPageDsl(new Dsl());
            pageDesign.setDetailDsl(new Dsl());
            pageDesign.setType(request.getCategory());
            PageDesignModel pageDesignModel;
            String queryPlanCode;
            if ("QUERYPLAN".equals(defaultDsl.getType())) {
                Query query = new Query(Criteria.where("code").is(defaultDsl.getCode()));
                DataView dataView = mongoUserRepositoryDecorator.findOne(query, "dataView", DataView.class);
                if (Objects.isNull(dataView)) {
                    throw new BusinessException("查询方案不存在");
                }
                pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(dataView.getModelId(), dataView.getProductCode());
                if (Objects.isNull(pageDesignModel)) {
                    throw new BusinessException("找不到查询方案对应的模型");
                }
                queryPlanCode = dataView.getCode();
                pageDesign.setApplication(pageDesignModel.getApplication());
                pageDesign.setModelType(pageDesignModel.getModelType());
                pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                pageDesign.setServiceCode(pageDesignModel.getServiceCode());
            } else if("ESP".equals(defaultDsl.getType())){
                try {
                    pageDesignModel = apiService.createApiToPageDesignModel(defaultDsl.getActionId());
                    pageDesign.setApplication(request.getApplication());
                    pageDesign.setModelType(pageDesignModel.getModelType());
                    pageDesign.setSimpleModelCode(pageDesignModel.getCode());
                    pageDesign.setServiceCode(pageDesignModel.getServiceCode());
                    pageDesign.setWorkType("api");
                    pageDesign.setActionId(defaultDsl.getActionId());
                    queryPlanCode = defaultDsl.getActionId();
                } catch (Exception e) {
                    log.error("esp接口不满足生成作业的规则，无法生成默认dsl, errMsg={}", e.getMessage());
                    setDefaultResponse(generateDefaultDsl);
                    continue;
                }
            }else{
                setDefaultResponse(generateDefaultDsl);
                continue;
            }
            Model model = pageDesignModel.getModel();
            String serviceCode = pageDesignModel.getServiceCode();
            switch (defaultDsl.getPageCode()) {
                case "browse-page":
                    // This reference is taken before generateDslAction4QueryPlanV2 runs. The reads
                    // below see changes that call makes to this same Dsl, but not a Dsl it sets on
                    // pageDesign in its place. Nothing converts the model here, so layout, hooks,
                    // operations and grid settings stay empty unless that call fills them.
                    Dsl queryPlanPageDsl = pageDesign.getPageDsl();
                    PageDesign pageDesignPage = generateDslAction4QueryPlanV2(pageDesign, pageDesignModel, defaultDsl.getPageCode(), defaultDsl.getDataSourceName());
                    ElementsDsl elementPage = new ElementsDsl();
                    elementPage.setSubmitActions(Objects.nonNull(pageDesignPage.getPageDsl().getSubmitActions())?pageDesignPage.getPageDsl().getSubmitActions():ListUtil.empty());
                    elementPage.setLayout(Objects.nonNull(queryPlanPageDsl.getLayout())?queryPlanPageDsl.getLayout():ListUtil.empty());
                    elementPage.setHooks(Objects.nonNull(queryPlanPageDsl.getHooks())?queryPlanPageDsl.getHooks():ListUtil.empty());
                    elementPage.setOperations(Objects.nonNull(queryPlanPageDsl.getOperations())?queryPlanPageDsl.getOperations():ListUtil.empty());
                    elementPage.setGridSettings(Objects.nonNull(queryPlanPageDsl.getGridSettings())?queryPlanPageDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementPage);
                    break;
                case "edit-page":
                    Dsl queryPlanDetailDsl = pageDesign.getDetailDsl();
                    // The layout is reset to a new list, generateDetailLayoutV2 receives that
                    // list, and the returned component is appended to it. No navigate model is
                    // passed here.
                    queryPlanDetailDsl.setLayout(new ArrayList<>());
                    AbstractComponent abstractComponent = dslHelper.generateDetailLayoutV2(queryPlanDetailDsl.getLayout(), null);
                    queryPlanDetailDsl.getLayout().add(abstractComponent);
                    PageDesign pageDesignDetail = generateDslAction4QueryPlanV2(pageDesign, pageDesignModel, defaultDsl.getPageCode(), defaultDsl.getDataSourceName());
                    ElementsDsl elementDetail = new ElementsDsl();
                    elementDetail.setSubmitActions(Objects.nonNull(pageDesignDetail.getDetailDsl().getSubmitActions())?pageDesignDetail.getDetailDsl().getSubmitActions():ListUtil.empty());
                    elementDetail.setLayout(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getLayout())?queryPlanDetailDsl.getLayout():ListUtil.empty());
                    elementDetail.setHooks(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getHooks())?queryPlanDetailDsl.getHooks():ListUtil.empty());
                    elementDetail.setOperations(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getOperations())?queryPlanDetailDsl.getOperations():ListUtil.empty());
                    elementDetail.setGridSettings(CollectionUtil.isNotEmpty(queryPlanDetailDsl.getGridSettings())?queryPlanDetailDsl.getGridSettings():ListUtil.empty());
                    generateDefaultDsl.setElements(elementDetail);
                    break;
                default:
                    setDefaultResponse(generateDefaultDsl);
            }
        }
        return responses;
    }

}
