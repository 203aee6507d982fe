/*
 * Provides one-off HTTP maintenance endpoints that rewrite or report on designer data held in
 * MongoDB and MySQL. Each endpoint runs on its own: it builds Mongo queries, usually paged with
 * PageRequest, and reads documents through one of the injected repositories. It changes fields in
 * memory and saves each document back, or only prints findings to standard output and the log. The
 * endpoints share no state across requests. Helper methods at the end derive action IDs, collect
 * child model names, parse dictionary value JSON and build the dictionary filter.
 */
package com.drarenor.athena.controller.modeldriver;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarenor.athena.base.BaseController;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.config.BranchConfig;
import com.drarenor.athena.config.ModuleConfig;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.ModelDesignAddParam;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModelChild;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddRequest;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.mongodb.domain.action.ActionMetaData;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoRepository;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.mysql.domain.model.ModelAssignmentPO;
import com.drarenor.athena.mysql.repository.ModelAssignmentMapper;
import com.drarenor.athena.mysql.repository.StandardDictionaryMapper;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.dataView.BusinessAssignService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用于处理模型的迁移数据到mongo使用的接口
 *
 */
@RestController
@Validated
@Slf4j
@RequestMapping("/modelDriverMigrate")
public class ModelMigrateController extends BaseController {

    /**
     * MySQL source of model assignment rows; migrateToMongo reads only rows flagged as main
     * models.
     */
    @Autowired
    private ModelAssignmentMapper modelAssignmentMapper;

    /**
     * Used only by migrateToMongo, which clears the PageDesignModel and PageDesignModelChild
     * collections with it before rebuilding them.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private PageDesignModelDao pageDesignModelDao;
    /**
     * Default-database repository used by most endpoints here, among them dealOperation, the
     * page-view and task reports, and both ESP action endpoints.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator1;
    /**
     * Takes an explicit database name as its first argument, so queryTask, jsonToFile and
     * espActionToAppBranch can read or write a chosen branch database.
     */
    @Autowired
    MongoRepository mongoRepository;
    /**
     * MySQL mapper for data standard dictionaries, paged and updated by dataStandardMigrateValue.
     */
    @Autowired
    private StandardDictionaryMapper standardDictionaryMapper;
    /**
     * Looks up applications: a single one by code in queryWPrint, and a list of codes by query in
     * bddDataMigrateV.
     */
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Injected by the same type as the field above but under its own name; only queryPrint reads
     * through this one.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    /**
     * Creates the business directory entry for each model in bddDataMigrateV.
     */
    @Autowired
    private BusinessAssignService businessAssignService;
    /**
     * Supplies the per-tenant integration token that bddDataMigrateV passes to initBusinessDir.
     */
    @Autowired
    private IamServiceApiHelper iamServiceApiHelper;

    /**
     * Provides the IAM domain used when requesting the integration token.
     */
    @Autowired
    private ModuleConfig moduleConfig;

    /**
     * Generates the new business code, with prefix argument "BN", for each migrated model.
     */
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
    /**
     * Finds and deletes the business entry already linked to a model before bddDataMigrateV
     * creates a new one.
     */
    @Autowired
    private BusinessMongoDao businessMongoDao;


    /**
     * For each application code in the body, finds double-document page designs and qualifies bare
     * operation targets with the detail data source name. Example: detail source "order" and
     * target "line" give "order.line". The response data is a JSON array of the codes of every
     * page design that was changed.
     */
    @PostMapping(value = "/dealOperation")
    public ResultBean<?> dealOperation(@RequestBody List<String> applications) {
        // One entry is added per rewritten operation, so a page design with three fixed operations
        // appears three times.
        List<String> results = new ArrayList<>();
        for (String application : applications) {
            // Blank codes are skipped, so a body of only blanks returns an empty array.
            if (StringUtils.isBlank(application)) {
                continue;
            }
            Query query = new Query(Criteria.where("application").is(application));
            List<PageDesign> pageDesignList = mongoMultiVersionsRepositoryDecorator1.find(query, PageDesign.class);
            if (CollUtil.isEmpty(pageDesignList)) {
                continue;
            }
            for (PageDesign pageDesign : pageDesignList) {
                String category = pageDesign.getCategory();
                // Only the two double-document categories are migrated; every other category is
                // left untouched.
                if (!(category.equals("DOUBLE-DOCUMENT") || category.equals("DOUBLE-DOCUMENT-MULTI"))) {
                    continue;
                }
                // When the page has UI elements, operations are taken from its edit-page element.
                // Otherwise they come from the detail DSL in the else branch below.
                List<PageUIElement> pageUIElements = pageDesign.getPageUIElement();
                if (CollUtil.isNotEmpty(pageUIElements)) {
                    for (PageUIElement pageUIElement : pageUIElements) {
                        String pageCode = pageUIElement.getPageCode();
                        if (!pageCode.equals("edit-page")) {
                            continue;
                        }
                        ElementsDsl elements = pageUIElement.getElements();
                        if (elements == null) {
                            continue;
                        }
                        List<Object> operations = elements.getOperations();
                        if (CollUtil.isEmpty(operations)) {
                            continue;
                        }
                        // The first entry of dataSourceNames wins over the single dataSourceName.
                        // For example, ["order","line"] resolves to "order", and the single name
                        // is read only when the list is empty.
                        String detailDataSourceName = null;
                        Dsl detailDsl = pageDesign.getDetailDsl();
                        if (detailDsl != null) {
                            List<String> dataSourceNames = detailDsl.getDataSourceNames();
                            if (CollUtil.isNotEmpty(dataSourceNames)) {
                                detailDataSourceName = dataSourceNames.get(0);
                            } else {
                                detailDataSourceName = detailDsl.getDataSourceName();
                            }
                        }
                        // Without a detail source name there is nothing to prefix, so this element
                        // is left as it is.
                        if (StringUtils.isBlank(detailDataSourceName)) {
                            continue;
                        }
                        for (Object operation : operations) {
                            // fastjson's JSONObject(Map) constructor wraps the given map, so the
                            // put below writes into the operation that the page design still
                            // holds, and saving the page design persists it.
                            JSONObject operationObject = new JSONObject((Map) operation);
                            String target = operationObject.getString("target");
                            if (StringUtils.isBlank(target)) {
                                continue;
                            }
                            // A target that already is the detail source itself needs no prefix.
                            if (target.equals(detailDataSourceName)) {
                                continue;
                            }
                            // Targets with a dot count as already qualified. "order.line" stays
                            // unchanged, while "line" becomes "order.line".
                            if (!target.contains(".")) {
                                target = detailDataSourceName + "." + target;
                                operationObject.put("target", target);
                                results.add(pageDesign.getCode());
                                // The whole page design is saved after each rewritten operation
                                // rather than once per page.
                                mongoMultiVersionsRepositoryDecorator1.save(pageDesign);
                            }
                        }
                    }
                } else {
                    // Pages without UI elements keep their operations on the detail DSL; the same
                    // target rule is applied there.
                    Dsl pageDetailDsl = pageDesign.getDetailDsl();
                    if (pageDetailDsl == null) {
                        continue;
                    }
                    // With no operations on the detail DSL there is nothing to rewrite.
                    if (CollectionUtils.isEmpty(pageDetailDsl.getOperations())) {
                        continue;
                    }
                    String detailDataSourceName = null;
                    Dsl detailDsl = pageDesign.getDetailDsl();
                    if (detailDsl != null) {
                        List<String> dataSourceNames = detailDsl.getDataSourceNames();
                        if (CollUtil.isNotEmpty(dataSourceNames)) {
                            detailDataSourceName = dataSourceNames.get(0);
                        } else {
                            detailDataSourceName = detailDsl.getDataSourceName();
                        }
                    }
                    if (StringUtils.isBlank(detailDataSourceName)) {
                        continue;
                    }
                    List<Object> operations = pageDetailDsl.getOperations();
                    for (Object operation : operations) {
                        JSONObject operationObject = new JSONObject((Map) operation);
                        String target = operationObject.getString("target");
                        if (StringUtils.isBlank(target)) {
                            continue;
                        }
                        if (target.equals(detailDataSourceName)) {
                            continue;
                        }
                        // Same qualification as in the edit-page branch, for example "line"
                        // becoming "order.line" when the detail source is "order".
                        if (!target.contains(".")) {
                            target = detailDataSourceName + "." + target;
                            operationObject.put("target", target);
                            results.add(pageDesign.getCode());
                            mongoMultiVersionsRepositoryDecorator1.save(pageDesign);
                        }
                    }
                }
            }
        }
        // Status 0, with the list of changed page design codes serialized as a JSON string.
        return new ResultBean<>(0, JSONObject.toJSONString(results));
    }


    /**
     * Read-only report: scans page designs in pages of 100 and counts those in applications of
     * type TYPE_TTT that have no page UI elements, logging code, application and name for each.
     */
    @PostMapping("/queryPageDesignTWO")
    public ResultBean<?> queryWPrint() {
        int count = 0;
        // Pages 0 through 72 of 100 documents each, so at most 7300 page designs are inspected per
        // call.
        for (int i = 0; i < 73; i++) {
            Query query = new Query();
            Pageable pageable = PageRequest.of(i, 100);
            query.with(pageable);
            System.out.println("----------------------------------------------" + i);
            List<PageDesign> pageDesignList = mongoMultiVersionsRepositoryDecorator1.find(query, PageDesign.class);
            if (!CollUtil.isEmpty(pageDesignList)) {
                for (PageDesign pageDesign : pageDesignList) {
                    String applicationCode = pageDesign.getApplication();
                    String code = pageDesign.getCode();
                    String name = pageDesign.getName();
                    // The application is fetched once per page design with no caching, so designs
                    // of the same application repeat the lookup.
                    Application application = applicationMongoDao.getApplication(applicationCode);
                    Integer appType = application.getAppType();
                    // Applications with no app type cannot match TYPE_TTT and are skipped before
                    // the comparison.
                    if (appType == null) {
                        continue;
                    }
                    if (!Objects.equals(AppTypeEnum.TYPE_TTT.getAppType(), appType)) {
                        continue;
                    }
                    List<PageUIElement> pageUIElements = pageDesign.getPageUIElement();
                    if (CollUtil.isEmpty(pageUIElements)) {
                        log.info("作业的code=" + code + ", 应用code=" + applicationCode + ", 作业名称=" + name);
                        count++;
                    }
                }
            }
        }
        // Result code 12 with the number of matching designs embedded in the message.
        return new ResultBean<>(12, "执行结束！！！count=" + count);
    }

    /**
     * For the page views whose codes are in the request body, replaces a task-card or project-card
     * dataStates array whose first entry is an empty object with an empty array, then saves the
     * view.
     */
    @PostMapping("/queryDataStatePrint")
    public ResultBean<?> queryDataStatePrint(@RequestBody List<String> pageViewCodes) {
        int count = 0;
        int i = 0;
        // Reads pages 2, 1 and 0 in that order, so at most 300 matching views are considered. A
        // view that gets fixed no longer matches the filter, and going from the last page to the
        // first keeps those removals from shifting views that are still to be read.
        for (i = 2; i >= 0; i--) {
            Query query = new Query();
            Criteria criteria = new Criteria();
            // Matches views where either card's dataStates array contains an empty document.
            criteria.orOperator(
                    Criteria.where("pages.task-card.dataStates").in(Collections.singletonList(new HashMap<>())),
                    Criteria.where("pages.project-card.dataStates").in(Collections.singletonList(new HashMap<>())));
            query.addCriteria(criteria);
            Pageable pageable = PageRequest.of(i, 100);
            query.with(pageable);
            System.out.println("----------------------------------------------" + i);
            List<PageView> pageViews = mongoMultiVersionsRepositoryDecorator1.find(query, PageView.class);
            if (!CollUtil.isEmpty(pageViews)) {
                for (PageView pageView : pageViews) {
                    Map<String, Object> pages = pageView.getPages();
                    String pageViewCode = pageView.getCode();
                    // The body acts as an allow-list; matching views with other codes are neither
                    // changed nor saved.
                    if (!pageViewCodes.contains(pageViewCode)) {
                        continue;
                    }
                    Object taskCardObject = pages.get("task-card");
                    // Serializing and reparsing yields a JSONObject whatever type the stored card
                    // has. A missing card serializes to null, which the ternary then guards.
                    JSONObject jsonObjectTaskCard = JSONObject.parseObject(JSONObject.toJSONString(taskCardObject));
                    JSONArray taskCardDataStates = jsonObjectTaskCard == null ? null : jsonObjectTaskCard.getJSONArray("dataStates");
                    if (CollectionUtils.isNotEmpty(taskCardDataStates)) {
                        // Only the first entry is tested. [{}] becomes [], [{}, {"a":1}] also
                        // becomes [], and [{"a":1}, {}] is kept.
                        Object o = taskCardDataStates.get(0);
                        JSONObject jsonObjectDataState = JSONObject.parseObject(JSONObject.toJSONString(o));
                        if (jsonObjectDataState != null && jsonObjectDataState.size() == 0) {
                            System.out.println("00000");
                            jsonObjectTaskCard.put("dataStates", new ArrayList<>());
                            // The parsed card is a copy, so it has to be put back into pages for
                            // the save to carry the change.
                            pages.put("task-card", jsonObjectTaskCard);
                        }
                    }
                    Object projectCardObject = pages.get("project-card");
                    JSONObject jsonObjectProjectCard = JSONObject.parseObject(JSONObject.toJSONString(projectCardObject));
                    JSONArray projectCardDataStates = jsonObjectProjectCard == null ? null : jsonObjectProjectCard.getJSONArray("dataStates");
                    if (CollectionUtils.isNotEmpty(projectCardDataStates)) {
                        Object o = projectCardDataStates.get(0);
                        JSONObject jsonObjectDataState = JSONObject.parseObject(JSONObject.toJSONString(o));
                        if (jsonObjectDataState != null && jsonObjectDataState.size() == 0) {
                            System.out.println("11111");
                            jsonObjectProjectCard.put("dataStates", new ArrayList<>());
                            pages.put("project-card", jsonObjectProjectCard);
                        }
                    }
                    System.out.println("1个pageview处理完成,pageViewCode= " + pageViewCode);
                    // Every allowed view is saved, even when neither card needed a change.
                    mongoMultiVersionsRepositoryDecorator1.save(pageView);
                }
                System.out.println("有数据！~");
                // Adds the whole page size, including views skipped by the allow-list, so the
                // printed count is of matches, not of fixed views.
                count = count + pageViews.size();
            }
        }
        System.out.println("countcountcountcount=" + count);
        return new ResultBean<>(12, "执行结束！！！pageview处理完成");
    }

    /**
     * Read-only report: scans page UI elements for print operations on browse pages and prints the
     * print activity ID, the owning page design, the application and its tenant ID.
     */
    @PostMapping("/queryPrint/queryPrint")
    public ResultBean<?> queryPrint() {
        int count = 1;
        // 存储应用和租户id, Map<应用, 租户id>
        Map<String, String> applicationAndTenantIDMap = new HashMap<>();
        // 73 pages of 100 elements, so at most 7300 elements per call.
        for (int i = 0; i < 73; i++) {
            Query query = new Query();
            Pageable pageable = PageRequest.of(i, 100);
            query.with(pageable);
            System.out.println("----------------------------------------------" + i);
            List<PageUIElement> pageUIElements = mongoMultiVersionsRepositoryDecorator.find(query, PageUIElement.class);
            if (!CollUtil.isEmpty(pageUIElements)) {
                if (i == 88) {
                    System.out.println("last-------------->" + pageUIElements.get(99).getActivityId());
                }
                for (PageUIElement pageUIElement : pageUIElements) {
                    ElementsDsl elements = pageUIElement.getElements();
                    String pageCode = pageUIElement.getPageCode();
                    // browse-page 展示页面
                    if (StringUtils.isBlank(pageCode) || !pageCode.equals("browse-page")) {
                        continue;
                    }
                    // 页面所属作业code
                    String pageDesignCode = pageUIElement.getActivityId();
                    if (elements != null) {
                        List<Object> operations = elements.getOperations();
                        if (CollUtil.isNotEmpty(operations)) {
                            for (Object object : operations) {
                                // 将operation对象转换为json
                                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(object));
                                // 查看type 字段，是不是print打印
                                String type = jsonObject.getString("type");
                                if (StringUtils.isNotBlank(type) && type.equals("print")) {
                                    // 获取page-ui-element中 application字段
                                    String application = pageUIElement.getApplication();
                                    /**
                                     * action对象说明：
                                     *     "action": {  *
                                     *       "actionId": "operationSuccess",  *
                                     *       "name": "印件报工",  *
                                     *       "actionType": "backend",  *
                                     *       "businessConfig": {  *
                                     *         "activityId": "PD-00007406",
                                     *         "application": "manufacturing-v4-fin",
                                     *         "businessId": "POWP-00014444",
                                     *         "businessName": "打印字样电子画面",
                                     *         "actionId": "booking"  *
                                     *       }  *
                                     *     },
                                     */

                                    JSONObject extendedFields = jsonObject.getJSONObject("extendedFields");
                                    // The printed ID is read from the path
                                    // extendedFields.action.businessConfig.activityId; a missing
                                    // level anywhere on that path skips the operation.
                                    if (extendedFields != null) {
                                        JSONObject action = extendedFields.getJSONObject("action");
                                        if (action != null) {
                                            JSONObject businessConfig = action.getJSONObject("businessConfig");
                                            if (businessConfig != null) {
                                                // 作业的code
                                                String printId = businessConfig.getString("activityId");
                                                if (StringUtils.isNotBlank(printId)) {
                                                    // The tenant ID is cached per application. When no
                                                    // application document is found, nothing is cached,
                                                    // so the lookup repeats next time and null is
                                                    // printed.
                                                    String tenantId = applicationAndTenantIDMap.get(application);
                                                    if (StringUtils.isBlank(tenantId)) {
                                                        Query queryApplication = new Query(Criteria.where("code").is(application));
                                                        Application applicationMongo = mongoMultiVersionsRepositoryDecorator.findOne(queryApplication, Application.class);
                                                        if (applicationMongo != null) {
                                                            tenantId = applicationMongo.getTenantId();
                                                            applicationAndTenantIDMap.put(application, tenantId);
                                                        }
                                                    }
                                                    System.out.println("打印id: " + printId + ", 对应的作业code:" + pageDesignCode + ", 对应的应用: " + application + ", 对应的租户id:" + tenantId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return new ResultBean<>(12, "执行结束！！！");
    }


    /**
     * Prints every task of each application whose appType is 5 in the athenadesginer database,
     * reading 10 pages of 100 applications.
     */
    @PostMapping("/task/taskquery")
    public ResultBean<?> queryTask(@RequestBody ModelDesignAddParam modelDesign) {
        int initNumber = 10;
        int count = 0;
        for (int i = 0; i < initNumber; i++) {
            Query queryConditions = new Query();
            Pageable pageable = PageRequest.of(i, 100);
            queryConditions.with(pageable);
            queryConditions.addCriteria(Criteria.where("appType").is(5));
            try {
                // Applications come from the named athenadesginer database, while their tasks at
                // the next query come from the default repository.
                List<Application> applications = mongoRepository.find("athenadesginer", Application.class, queryConditions);
                if (CollUtil.isNotEmpty(applications)) {
                    for (Application application : applications) {
                        String appCode = application.getCode();
                        String tenantId = application.getTenantId();
                        System.out.println("-------------------------------------------------------");
                        System.out.println("-------------------------------------------------------");
                        System.out.println("应用tenantId：" + tenantId);
                        Query query2 = new Query();
                        query2.addCriteria(Criteria.where("application").is(appCode));
                        // All tasks of the application are fetched in one unpaged query.
                        List<Task> tasks = mongoMultiVersionsRepositoryDecorator1.find(query2, Task.class);
                        if (CollectionUtils.isNotEmpty(tasks)) {
                            for (Task task : tasks) {
                                System.out.println(appCode + ",任务编码" + task.getCode() + "，任务名称" + task.getName() + "，任务创建人" + task.getCreateBy());
                            }
                        }
                        System.out.println("-------------------------------------------------------");
                        System.out.println("-------------------------------------------------------");

                        // Counts applications, not tasks; the response reports this number.
                        count++;
                    }
                }

            } catch (Exception e) {
                // A failure anywhere in a page is logged and the loop moves on to the next page,
                // so one bad application cuts short the rest of its page.
                log.error("-----------------有问题！！！！！！！！！！！--------------------------------------！有问题！！！！！！！！！！！", e);
            }
        }
        return ResultBean.success("完成了哈，application数量：" + count);
    }

    /**
     * Changes the field type JSON to FILE in every model field, children included, across four
     * branch databases, reading one model per request.
     */
    @PostMapping("/attachment/jsontofile")
    public ResultBean<?> jsonToFile(@RequestBody ModelDesignAddParam modelDesign) {
        List<String> listBranch = new ArrayList<>();
        listBranch.add("athenadesginer");
        listBranch.add("athenadesginer_test");
        listBranch.add("athenadesginer_master");
        listBranch.add("athenadesginer_bak");
        // Page counts differ per database: 3100, 1000, 700 and 700. With a page size of 1, these
        // are the maximum numbers of models visited in each.
        for (String branch : listBranch) {
            int initNumber = 1;
            if (branch.equals("athenadesginer")) {
                initNumber = 3100;
            } else if (branch.equals("athenadesginer_test")) {
                initNumber = 1000;
            } else if (branch.equals("athenadesginer_master")) {
                initNumber = 700;
            } else if (branch.equals("athenadesginer_bak")) {
                initNumber = 700;
            }
            int count = 0;
            for (int i = 0; i < initNumber; i++) {
                Query queryConditions = new Query();
                Pageable pageable = PageRequest.of(i, 1);
                queryConditions.with(pageable);
                try {
                    List<PageDesignModel> pageDesignModels = mongoRepository.find(branch, PageDesignModel.class, queryConditions);
                    if (CollUtil.isNotEmpty(pageDesignModels)) {
                        for (PageDesignModel pageDesignModel : pageDesignModels) {
                            boolean dealFlag = false;
                            Model model = pageDesignModel.getModel();
                            // Models without a model body or without top-level fields are skipped
                            // whole, so their children are not converted either.
                            if (model == null || CollectionUtils.isEmpty(model.getFields())) {
                                continue;
                            }
                            for (ModelField modelField : model.getFields()) {
                                String fieldType = modelField.getFieldType();
                                if (StringUtils.isNotBlank(fieldType) && fieldType.equals("JSON")) {
                                    modelField.setFieldType("FILE");
                                    dealFlag = true;
                                }
                            }
                            // Children are converted recursively by childJsonToField.
                            if (CollectionUtils.isNotEmpty(model.getChildren())) {
                                childJsonToField(model.getChildren());
                            }
                            // Every visited model is saved, even when nothing changed. dealFlag
                            // only tracks top-level fields, so a change made only in children is
                            // saved without being printed.
                            mongoRepository.save(branch, pageDesignModel);
                            if (dealFlag) {
                                System.out.println(branch + " ++++++++ " + pageDesignModel.getCode() + " --> " + count + "-->" + pageDesignModel.getCreateDate());
                            }
                            // Counts models that reached the save step, whether or not anything
                            // was converted.
                            count++;

                        }
                    }
                } catch (Exception e) {
                    // Exceptions are caught per model page, so a failing model, such as a child
                    // with a null field list, is logged and the next page is read.
                    log.error("-----------------有问题！！！！！！！！！！！--------------------------------------！有问题！！！！！！！！！！！", e);
                }
            }

            System.out.println(branch + " 最终的模型数量= " + count);
        }
        return ResultBean.success("完成了哈");
    }

    /**
     * Depth-first walk of the child model tree that sets each JSON field type to FILE. It expects
     * every child to have a non-null field list; a null list throws to the caller.
     */
    private void childJsonToField(List<Model> childModels) {
        for (Model childModel : childModels) {
            List<ModelField> fields = childModel.getFields();
            for (ModelField modelField : fields) {
                String fieldType = modelField.getFieldType();
                if (StringUtils.isNotBlank(fieldType) && fieldType.equals("JSON")) {
                    modelField.setFieldType("FILE");
                }
            }
            if (CollectionUtils.isNotEmpty(childModel.getChildren())) {
                childJsonToField(childModel.getChildren());
            }
        }
    }

    /**
     * 将数据迁移到mongo中
     */
    @PostMapping("/modelAssign/MigrateToMongo")
    public ResultBean<?> migrateToMongo(@RequestBody ModelDesignAddParam modelDesign) {
        Query query = new Query();
        Query childQuery = new Query();
        QueryWrapper<ModelAssignmentPO> queryWrapper = new QueryWrapper<ModelAssignmentPO>().eq("is_main_model", 1);
        // Both values must be non-blank; giving only one is treated the same as giving neither.
        if (StringUtils.isNotBlank(modelDesign.getCode()) && StringUtils.isNotBlank(modelDesign.getServiceCode())) {
            queryWrapper.eq("model_id",modelDesign.getCode());
            queryWrapper.eq("service_code",modelDesign.getServiceCode());
            query = new Query(Criteria.where("code").is(modelDesign.getCode()).and("serviceCode").is(modelDesign.getServiceCode()));
            childQuery = new Query(Criteria.where("mainModelId").is(modelDesign.getCode()).and("serviceCode").is(modelDesign.getServiceCode()));
        }
        // Removal happens before reading, so existing documents are cleared even if the migration
        // below then fails for some models.
        mongoTemplate.remove(query, PageDesignModel.class);
        mongoTemplate.remove(childQuery, PageDesignModelChild.class);
        // 找出所有的数据
        List<ModelAssignmentPO> modelAssignmentPOs = modelAssignmentMapper.selectList(queryWrapper);
        List<String> modelIds = new ArrayList<>();
        int count = 1;
        for (ModelAssignmentPO modelAssignment : modelAssignmentPOs) {
            log.info("迁移数据：" + modelAssignment.getModelId() + ",   第 " + count + " 个");
            try {
                String modelId = modelAssignment.getModelId();
                String serviceCode = modelAssignment.getServiceCode();
                // The model is rebuilt with queryModelByCodeMigrate and written by update together
                // with its custom properties and children.
                PageDesignModel pageDesignModelMigrate = pageDesignModelDao.queryModelByCodeMigrate(modelId, serviceCode);
                pageDesignModelDao.update(pageDesignModelMigrate, pageDesignModelMigrate.getModel().getCustomProperties(), pageDesignModelMigrate.getModel().getChildren());
                modelIds.add(pageDesignModelMigrate.getCode());
                count++;
            } catch (Exception e) {
                log.info("有个异常code=:" + modelAssignment.getModelId());
            }
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("modelIds", modelIds);
        // The total equals the number of successfully migrated model codes.
        resultMap.put("总量:", modelIds.size());
        return ResultBean.success(resultMap);
    }

    /**
     * Appends child model names in depth-first pre-order. Example: children A (whose child is B)
     * and C give [A, B, C].
     */
    private void getChildTablesss(List<Model> childrenModel, List<String> childTables) {
        if (CollUtil.isNotEmpty(childrenModel)) {
            for (Model model : childrenModel) {
                childTables.add(model.getName());
                if (CollUtil.isNotEmpty(model.getChildren())) {
                    getChildTablesss(model.getChildren(), childTables);
                }
            }
        }
    }

    /**
     * 将esp生成的acitonDA的adp_application加上
     */
    @PostMapping("/modelAssign/espActionAddAdpApplication")
    public ResultBean<?> espActionAddAdpApplication() {
        // 查询所有的模型，根据模型的主表代码+从表代码拿到所有相关的acitonId
        Query query = new Query();
        // All models are loaded in one unpaged query.
        List<PageDesignModel> pageDesignModels = mongoMultiVersionsRepositoryDecorator1.find(query, PageDesignModel.class);
        for (PageDesignModel pageDesignModel : pageDesignModels) {
            String serviceCode = pageDesignModel.getServiceCode();
            String mainModelCode = pageDesignModel.getCode();
            String application = pageDesignModel.getApplication();
            List<String> childModelCodes = new ArrayList<>();
            if (pageDesignModel.getModel() != null && CollUtil.isNotEmpty(pageDesignModel.getModel().getChildren())) {
                // The list filled here holds child model names, which getActionIds uses as table
                // codes.
                getChildTablesss(pageDesignModel.getModel().getChildren(), childModelCodes);
            }
            List<String> actionIds = getActionIds(mainModelCode, serviceCode, childModelCodes);
            Query espCommon2 = new Query(Criteria.where("actionId").in(actionIds));
            List<ActionMetaData> actionMetaDatas = mongoMultiVersionsRepositoryDecorator1.find(espCommon2, ActionMetaData.class);
            for (ActionMetaData actionMetaData : actionMetaDatas) {
                // Actions without a page design code are left unchanged.
                if (StringUtils.isNotBlank(actionMetaData.getPageDesignCode())) {
                    log.info("处理 acitonId---》 " + actionMetaData.getActionId());
                    actionMetaData.setAdpApplication(application);
                    mongoMultiVersionsRepositoryDecorator1.save(actionMetaData);
                }
            }
        }
        return ResultBean.success();
    }

    /**
     * 分支与数据库名的对应关系
     */
    public static final Map<String, String> BRANCH_DB_MAP = new HashMap<>();

    static {
        BRANCH_DB_MAP.put("test", "athenadesginer_test");
        BRANCH_DB_MAP.put("master", "athenadesginer_master");
        BRANCH_DB_MAP.put("bak", "athenadesginer_bak");
    }

    @PostMapping("/modelAssign/espActionToAppBranch")
    public ResultBean<?> espActionToAppBranch() {
        int count = 1;
        for (int i = 0; i < 520; i++) {
            Query espCommon2 = new Query(Criteria.where("label").is("EspAction"));
            Pageable pageable = PageRequest.of(i, 100);
            espCommon2.with(pageable);
            List<ActionMetaData> actionMetaDatas = mongoMultiVersionsRepositoryDecorator1.find(espCommon2, ActionMetaData.class);
            if (!CollUtil.isEmpty(actionMetaDatas)) {
                for (ActionMetaData actionMetaData : actionMetaDatas) {
                    // 先删除各分支中已有的同一action，再重新保存
                    Query deleteQuery = new Query(Criteria.where("actionId").is(actionMetaData.getActionId()));
                    mongoRepository.remove(BranchConfig.MASTER_BRANCH_NAME_DATABASE, ActionMetaData.class, deleteQuery);
                    mongoRepository.remove(BranchConfig.TEST_BRANCH_NAME_DATABASE, ActionMetaData.class, deleteQuery);
                    mongoRepository.remove(BranchConfig.BAK_BRANCH_NAME_DATABASE, ActionMetaData.class, deleteQuery);
                    mongoRepository.save(BranchConfig.MASTER_BRANCH_NAME_DATABASE, actionMetaData);
                    mongoRepository.save(BranchConfig.TEST_BRANCH_NAME_DATABASE, actionMetaData);
                    mongoRepository.save(BranchConfig.BAK_BRANCH_NAME_DATABASE, actionMetaData);
                    log.info("第 " + count + " 个");
                    log.info("处理action:" + actionMetaData.getActionId());
                    count++;
                }
            }
        }
        return ResultBean.success();
    }

    /**
     * Builds ESP action IDs as "esp_" + service + "." + table + suffix. Example: model
     * "order_head" and service "Mfg-Svc" give "esp_mfg.svc.order.head.list.get" and so on for
     * seven main suffixes, plus one list.get per child.
     */
    private List<String> getActionIds(String mainModelCode, String serviceCode, List<String> childModelCodes) {
        String tableId;
        // 和这个模型相关的所有acitonId
        List<String> actionIds = new ArrayList<>();
        tableId = StringUtils.replace(mainModelCode, "_", ".");
        serviceCode = StringUtils.replace(serviceCode, "-", ".");
        // Only the service part is lower-cased; the table part keeps its case.
        serviceCode = StringUtils.lowerCase(serviceCode);
        String actionIdListGet = "esp_" + serviceCode + "." + tableId + ".list.get";
        String actionIdDetailGet = "esp_" + serviceCode + "." + tableId + ".detail.get";
        String actionIdCreate = "esp_" + serviceCode + "." + tableId + ".create";
        String actionIdListUpdate = "esp_" + serviceCode + "." + tableId + ".update";
        String actionIdDelete = "esp_" + serviceCode + "." + tableId + ".delete";
        String actionIdValid = "esp_" + serviceCode + "." + tableId + ".valid";
        String actionIdInvalid = "esp_" + serviceCode + "." + tableId + ".invalid";
        actionIds.add(actionIdListGet);
        actionIds.add(actionIdDetailGet);
        actionIds.add(actionIdCreate);
        actionIds.add(actionIdListUpdate);
        actionIds.add(actionIdDelete);
        actionIds.add(actionIdValid);
        actionIds.add(actionIdInvalid);
        if (CollUtil.isNotEmpty(childModelCodes)) {
            for (String childModelCode : childModelCodes) {
                // Child codes get the same underscore-to-dot change but only the list.get action.
                childModelCode = StringUtils.replace(childModelCode, "_", ".");
                String actionIdChild = "esp_" + serviceCode + "." + childModelCode + ".list.get";
                actionIds.add(actionIdChild);
            }
        }
        return actionIds;
    }

    // 迁移数据
    @PostMapping("/modelAssign/dataStandard/migrateValue")
    public ResultBean<?> dataStandardMigrateValue() {
        log.info("1.分页查询出有问题的数据");
        // MyBatis-Plus pages are 1-based, so this is the first page.
        Integer pageIndex = 1;
        Integer pageSize = 999;
        IPage<StandardDictionaryPO> page = new Page<>(pageIndex, pageSize);
        IPage<StandardDictionaryPO> pos = standardDictionaryMapper.selectPage(page, getQueryWrapper());
        List<StandardDictionaryPO> records = pos.getRecords();
        if (CollUtil.isEmpty(records)) {
            log.info("1.分页查询出有问题的数据----------没有查到数据");
            return ResultBean.success();
        }
        // 数据处理
        log.info("2.遍历数据");
        for (StandardDictionaryPO standardDictionaryPO : records) {
            // 先转成valuse
            List<DictionaryValue> values = valuesConvert(standardDictionaryPO.getValues());
            log.info("3.检查数据key:"+standardDictionaryPO.getKey());
            if (CollUtil.isEmpty(values)) {
                log.info("3.检查数据key,这个key没有value");
                continue;
            }
            boolean updateFlag = false;
            for (DictionaryValue dictionaryValue : values) {
                String value = dictionaryValue.getValue();
                String desc = dictionaryValue.getDesc();
                Map<String, Map<String, String>> lang = dictionaryValue.getLang();
                // A blank value takes lang.value's zh_CN text. When desc is blank as well, it gets
                // the same text and lang.desc copies the three locales from lang.value. Example:
                // value "", lang.value {zh_CN: "X"} gives value "X" and desc "X".
                if (!StringUtils.isNotBlank(value)) {
                    // value为空，去lang的value里拿来填
                    Map<String, String> valueLangMap = lang.get("value");
                    if (MapUtils.isNotEmpty(valueLangMap)) {
                        log.info("4.开始更新数据");
                        String valueResult = valueLangMap.get("zh_CN");
                        dictionaryValue.setValue(valueResult);
                        updateFlag = true;
                        if (!StringUtils.isNotBlank(desc)) {
                            dictionaryValue.setDesc(valueResult);
                            Map<String, String> descLangMap = new HashMap<String, String>();
                            descLangMap.put("zh_CN", valueLangMap.get("zh_CN"));
                            descLangMap.put("zh_TW", valueLangMap.get("zh_TW"));
                            descLangMap.put("en_US", valueLangMap.get("en_US"));
                            lang.put("desc", descLangMap);
                        }
                        log.info("更新其中一个value完毕");
                    }
                }
                // 再判断desc为空的情况
                if (!StringUtils.isNotBlank(dictionaryValue.getDesc())) {
                    // desc为空，用value和lang的value来填
                    dictionaryValue.setDesc(dictionaryValue.getValue());
                    updateFlag = true;
                    Map<String, String> valueLangMap = lang.get("value");
                    if (MapUtils.isNotEmpty(valueLangMap)) {
                        Map<String, String> descLangMap = new HashMap<String, String>();
                        descLangMap.put("zh_CN", valueLangMap.get("zh_CN"));
                        descLangMap.put("zh_TW", valueLangMap.get("zh_TW"));
                        descLangMap.put("en_US", valueLangMap.get("en_US"));
                        lang.put("desc", descLangMap);
                    }
                }
            }
            if (updateFlag) {
                // The list is serialized back with fastjson and the row is written only when some
                // value or description changed.
                standardDictionaryPO.setValues(JSON.toJSONString(values));
                log.info("5.更新的数据开始入库，字典的key:"+standardDictionaryPO.getKey());
                standardDictionaryMapper.updateById(standardDictionaryPO);
            }
        }
        return ResultBean.success();
    }

    /**
     * Selects dictionaries whose edit_time is later than a fixed timestamp.
     */
    private QueryWrapper<StandardDictionaryPO> getQueryWrapper() {
        QueryWrapper<StandardDictionaryPO> queryWrapper = new QueryWrapper<StandardDictionaryPO>();
        queryWrapper.gt("edit_time", "2024-04-01 00:17:30");
        return queryWrapper;
    }

    /**
     * Parses a JSON array into DictionaryValue objects with Jackson; any failure, null input
     * included, returns an empty list instead of throwing.
     */
    public static List<DictionaryValue> valuesConvert(String values) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            List<DictionaryValue> dictionaryValues = objectMapper.readValue(values, new TypeReference<List<DictionaryValue>>() {
            });
            return dictionaryValues;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * 领域中心数据迁移（根据应用）
     */
    @GetMapping("/bddDataMigrate")
    public ResultBean<?> bddDataMigrate(@RequestParam(required = false) String applicationCode) {
        log.info("领域中心数据迁移开始");
        bddDataMigrateV(applicationCode);
        log.info("领域中心数据迁移结束");
        return ResultBean.success();
    }

    private void bddDataMigrateV(String applicationCode) {
        // Always restricted to BDD applications; a given code narrows the query to that one
        // application.
        Criteria criteria = Criteria.where("appType").is(AppTypeEnum.TYPE_BDD.getAppType());
        if (null != applicationCode) {
            criteria.and("code").is(applicationCode);
        }

        // Returns application codes, which are then processed one at a time.
        List<String> applicationCodes = applicationMongoDao.selectByQuery(new Query(criteria));
        if (CollectionUtils.isNotEmpty(applicationCodes)) {
            for (String appCode : applicationCodes) {
                log.info("应用" + appCode + "数据迁移");
                //查询应用下所有模型
                List<PageDesignModel> pageDesignModels = pageDesignModelDao.queryModelByApplication(appCode);
                for (PageDesignModel pageDesignModel : pageDesignModels) {
                    log.info("应用：" + appCode + "，模型：" + pageDesignModel.getCode() + "数据迁移; ");
                    //删除每个模型对应的领域中心数据
                    Criteria criteria1 = Criteria.where("modelId").is(pageDesignModel.getCode()).and("serviceCode").is(pageDesignModel.getServiceCode());
                    // Any business entry already linked to this model by modelId and serviceCode
                    // is deleted, so the entry created below takes its place.
                    BusinessDirModel businessDirModel = businessMongoDao.findOne(new Query(criteria1));
                    if (null != businessDirModel) {
                        businessMongoDao.deleteByBusinessCode(businessDirModel.getBusinessCode());
                    }

                    // A token is requested for every model using the model's tenant, with no reuse
                    // between models.
                    String token = iamServiceApiHelper.getIntegrationToken(moduleConfig.getIam().getDomain(), pageDesignModel.getTenantId());
                    // A fresh business code is generated on every run, so re-running links the
                    // model to a new code.
                    String businessCode = buildGeneratorCodeUtil.createStandardCode(pageDesignModel.getApplication(), "BN");
                    String modelType = pageDesignModel.getModelType();
                    // API models keep their type; any other type, null included, becomes BASIC.
                    // The local modelType still holds the original for the check that follows.
                    pageDesignModel.setModelType(StringUtils.equals(ModelTypeEnum.API.getType(), modelType) ? modelType : ModelTypeEnum.BASIC.getType());
                    pageDesignModel.setRelateBusinessCode(businessCode);
                    // Non-API models get dataPermission and triggerEvent both switched off,
                    // replacing any previous switch configuration.
                    if (!StringUtils.equals(ModelTypeEnum.API.getType(), modelType)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("dataPermission", "N");
                        jsonObject.put("triggerEvent", "N");
                        pageDesignModel.setSwitchCfg(jsonObject);
                    }
                    //创建领域中心数据
                    BusinessAddRequest businessAddRequest = new BusinessAddRequest();
                    businessAddRequest.setApplication(pageDesignModel.getApplication());
                    businessAddRequest.setServiceCode(pageDesignModel.getServiceCode());
                    businessAddRequest.setCode(pageDesignModel.getCode());
                    businessAddRequest.setName(pageDesignModel.getName());

                    ObjectMapper objectMapper = new ObjectMapper();
                    // Jackson converts the model's lang into the map of MultiLanguageDTO that the
                    // request expects.
                    businessAddRequest.setLang(objectMapper.convertValue(pageDesignModel.getLang(), new TypeReference<Map<String, MultiLanguageDTO>>() {
                    }));
                    businessAddRequest.setModelType(pageDesignModel.getModelType());
                    businessAddRequest.setDescription(pageDesignModel.getName());
                    businessAddRequest.setCustomProperties(pageDesignModel.getCustomProperties());
                    businessAddRequest.setNeedCreateApi(pageDesignModel.getNeedCreateApi());
                    // The business entry is created before the model is saved with its new code,
                    // so if creation throws, the model keeps its old link even though the old
                    // entry was already deleted.
                    businessAssignService.initBusinessDir(businessAddRequest, businessCode, token);
                    //模型开启领域中心
                    pageDesignModelDao.save(pageDesignModel);
                }
            }
        }


    }
}
