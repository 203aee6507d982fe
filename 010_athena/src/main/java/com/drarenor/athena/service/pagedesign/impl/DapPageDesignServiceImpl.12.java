package com.drarenor.athena.service.pagedesign.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.modelDriven.FieldTypeEnum;
import com.drarenor.athena.dao.mongodao.PageDesignDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.modeldesign.NavigateModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.LowCodeRequest;
import com.drarenor.athena.domain.pagedesign.ButtonPermissionDefinition;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pagedesign.QueryPageDesignRequest;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.enums.PageDesignAddTypeEnum;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.application.ApplicationRelationService;
import com.drarenor.athena.service.pageDesigner.copySubPage.PageDesignSubPageHandler;
import com.drarenor.athena.service.pagedesign.PageDesignSecondService;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.service.task.RuleService;
import com.drarenor.athena.utils.user.UserHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class DapPageDesignServiceImpl implements PageDesignService {

    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    @Autowired
    private RuleService ruleService;
    @Autowired
    private Neo4jActivityService neo4jActivityService;
    @Autowired
    private PageDesignDao pageDesignDao;
    @Autowired
    private PageUIElementDao pageUIElementDao;
    @Autowired
    private ApplicationRelationService applicationRelationService;
    @Autowired
    private PageDesignSubPageHandler pageDesignSubPageHandler;
    @Autowired
    private PageDesignSecondService pageDesignSecondService;

    @Override
    public void copyPageDesign(ApplicationCopyMappingDto applicationCopyMappingDto){
        Criteria businessCodeCriterial = Criteria.where("businessCode").is(applicationCopyMappingDto.getBusinessCode());
        Query businessCodeQuery = new Query(businessCodeCriterial);
        List<PageDesign> pageDesigns= pageDesignDao.find(businessCodeQuery);
        if (CollUtil.isNotEmpty(pageDesigns)) {
            for (PageDesign pageDesign: pageDesigns) {
                // Keep the source code before remapping: after the JSON round trip the page
                // carries the target code, but sub pages, UI elements, activities and rules are
                // still looked up under the source code.
                String pageDesignCode = pageDesign.getCode();
                // Ids and audit fields are cleared so the insert creates a new document instead of
                // overwriting the source, and the copy carries no creator or editor from the
                // source application.
                pageDesign.setObjectId(null);
                pageDesign.setCreateBy(null);
                pageDesign.setCreateDate(null);
                pageDesign.setEditBy(null);
                pageDesign.setEditDate(null);
                //清空 pageUIElement 中的 objectId
                List<PageUIElement> pageUIElement = pageDesign.getPageUIElement();
                // Embedded elements lose their ids too, so the copy shares no element id with the
                // source page.
                for (PageUIElement uiElement : pageUIElement) {
                    uiElement.setObjectId(null);
                }
                String value = applicationCopyMappingDto.getGson().toJson(pageDesign);
                for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                    // Each mapping key is applied as a regular expression and each value as a
                    // replacement string, in the map's iteration order, so a later entry can
                    // rewrite text produced by an earlier one.
                    value = value.replaceAll(entry.getKey(), entry.getValue());
                }
                pageDesign = applicationCopyMappingDto.getGson().fromJson(value, PageDesign.class);
                pageDesignDao.insert(pageDesign);

                // copy Sub Page
                pageDesignSubPageHandler.copySubPage(pageDesignCode, pageDesign, pageDesign.getCode());

                //copy pageUIElements
                List<PageUIElement> pageUIElements = pageUIElementDao.queryPageUIElementsByActivityId(pageDesignCode);
                if (CollUtil.isNotEmpty(pageUIElements)) {
                    pageUIElements.forEach(x->{
                        x.setObjectId(null);
                        x.setCreateBy(null);
                        x.setCreateDate(null);
                        String pageUIElementValue = applicationCopyMappingDto.getGson().toJson(x);
                        for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                            pageUIElementValue = pageUIElementValue.replaceAll(entry.getKey(), entry.getValue());
                        }
                        // Reassigning the lambda parameter only changes the local, so the remapped
                        // element is inserted and the queried list is left as it was.
                        x = applicationCopyMappingDto.getGson().fromJson(pageUIElementValue, PageUIElement.class);
                        pageUIElementDao.insertPageUIElement(x);
                    });
                }

                List<Neo4jActivity> neo4jActivities = neo4jActivityService.findActivityByCodes(Collections.singletonList(pageDesignCode));
                if (CollUtil.isNotEmpty(neo4jActivities)) {
                    //复制 activity 及其关系
                    neo4jActivities.forEach((x)->{
                        // Source activity code, read before remapping, so relations are found
                        // under the source application and source code.
                        String code = x.getCode();
                        //复制activity
                        x.setId(null);
                        x.setCreateBy(null);
                        x.setCreateDate(null);
                        x.setEditBy(null);
                        x.setEditDate(null);
                        String neo4jActivityValue = applicationCopyMappingDto.getGson().toJson(x);
                        for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                            neo4jActivityValue = neo4jActivityValue.replaceAll(entry.getKey(), entry.getValue());
                        }
                        x = applicationCopyMappingDto.getGson().fromJson(neo4jActivityValue, Neo4jActivity.class);
                        neo4jActivityService.upsert(x);
                        //复制 ApplicationRelation
                        List<ApplicationRelation> applicationRelations = applicationRelationService.queryByApplicationAndCode(applicationCopyMappingDto.getSourceAppCode(), code);
                        if (CollUtil.isNotEmpty(applicationRelations)) {
                            applicationRelations.forEach(applicationRelation->{
                                applicationRelation.setObjectId(null);
                                applicationRelation.setCreateBy(null);
                                applicationRelation.setCreateDate(null);
                                applicationRelation.setEditDate(null);
                                applicationRelation.setEditBy(null);
                                String applicationRelationValue = applicationCopyMappingDto.getGson().toJson(applicationRelation);
                                for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                                    applicationRelationValue = applicationRelationValue.replaceAll(entry.getKey(), entry.getValue());
                                }
                                applicationRelation = applicationCopyMappingDto.getGson().fromJson(applicationRelationValue, ApplicationRelation.class);
                                applicationRelationService.save(applicationRelation);
                            });
                        }
                    });
                }

                List<Rule> ruleList = ruleService.findByDomainId(pageDesignCode);
                if (CollUtil.isNotEmpty(ruleList)) {
                    //复制 rule 并生成新的 key
                    ruleList.forEach(x->{
                        x.setObjectId(null);
                        // Each copied rule gets a fresh random key before serialization, so the
                        // copy never shares a key with the source rule.
                        x.setKey(IdUtil.fastSimpleUUID());
                        x.setCreateBy(null);
                        x.setCreateDate(null);
                        x.setEditBy(null);
                        x.setEditDate(null);
                        String ruleValue = applicationCopyMappingDto.getGson().toJson(x);
                        for (Map.Entry<String,String> entry : applicationCopyMappingDto.getMapping().entrySet()) {
                            ruleValue = ruleValue.replaceAll(entry.getKey(), entry.getValue());
                        }
                        x = applicationCopyMappingDto.getGson().fromJson(ruleValue, Rule.class);
                        ruleService.saveRule(x);
                    });
                }
            }
        }
    }
    /**
     * 处理启用分页设置
     *
     * @param pageDesign 页面设计对象
     */
    private void dealEnablePage(PageDesign pageDesign) {
        try {
            // 1. 基础校验
            if (pageDesign.getBusinessCode() != null || pageDesign.getPageDsl() == null) {
                return;
            }

            // 2. 校验 enablePaging 状态
            Dsl pageDsl = pageDesign.getPageDsl();
            if (pageDsl.getEnablePaging() == null) {
                return;
            }

            // 3. 处理 enablePaging = true 的情况
            if (Boolean.TRUE.equals(pageDsl.getEnablePaging())) {
                handleEnablePagingTrue(pageDesign, pageDsl);
            }
            // 4. 处理 enablePaging = false 的情况
            else if (Boolean.FALSE.equals(pageDsl.getEnablePaging())) {
                pageDsl.setEnablePaging(null);
            }
        } catch (Exception e) {
            log.error("dealEnablePage exception. error msg is:{}", e.getMessage(), e);
        }
    }

    /**
     * 处理 enablePaging = true 的情况
     *
     * @param pageDesign 页面设计对象
     * @param pageDsl    页面DSL对象
     */
    private void handleEnablePagingTrue(PageDesign pageDesign, Dsl pageDsl) {
        // 1. 检查页面组件
        List<PageUIElement> pageUIElementList = pageDesign.getPageUIElement();
        if (CollectionUtils.isEmpty(pageUIElementList)) {
            return;
        }

        // 2. 查找 browse-page 组件
        Optional<PageUIElement> optionalElement = pageUIElementList.stream()
                .filter(element -> pageDesign.getCode().equals(element.getActivityId())
                        && "browse-page".equals(element.getPageCode()))
                .findFirst();

        // 3. 处理 browse-page 组件
        if (optionalElement.isPresent()) {
            PageUIElement element = optionalElement.get();
            ElementsDsl elements = element.getElements();
            if (elements != null && elements.getLayout() != null && !elements.getLayout().isEmpty()) {
                // Only the first layout component is looked at.
                AbstractComponent abstractComponent = (AbstractComponent) elements.getLayout().get(0);
                if (abstractComponent == null) {
                    return;
                }
                Object queryInfo = abstractComponent.get("queryInfo");
                // When queryInfo is absent, an empty pageInfo map is added under it and the paging
                // flag is cleared; when queryInfo already exists, the flag stays true.
                if (queryInfo == null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("pageInfo", new HashMap<>());
                    abstractComponent.put("queryInfo", map);
                    pageDsl.setEnablePaging(null);
                }
            }
        }
    }

    /**
     * 根据应用编码查询页面设计
     *
     * @param appCode 应用编码
     * @return 页面设计列表
     */
    @Override
    public List<PageDesign> queryByAppCode(String appCode) {
        Query query = new Query(Criteria.where("application").is(appCode));
        List<PageDesign> pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        return pageDesignList;
    }

    /**
     * 切换到低代码
     */
    @Override
    public void switchToLowCode(LowCodeRequest request) {
        Query pageDesignImportQuery = new Query(Criteria.where("code").is(request.getCode()));
        Neo4jActivity neo4jActivity = mongoUserRepositoryDecorator.findOne(pageDesignImportQuery, "neo4jActivity", Neo4jActivity.class);
        if(Objects.isNull(neo4jActivity)) {
            return;
        }

        UserPO user = UserHelper.getCurrentUser();
        neo4jActivity.setCreateBy(user.getName());
        neo4jActivity.setCreateDate(new Date());
        neo4jActivity.setId(null);
        // The fetched activity is stored again as a backup under "<code>_bak" with a new id,
        // keeping the state from before the switch.
        neo4jActivity.setCode(neo4jActivity.getCode() + "_bak");
        mongoUserRepositoryDecorator.insert(neo4jActivity, "neo4jActivity");

        // update
        Query activityQuery = new Query(Criteria.where("code").is(request.getCode()));
        Update versionUpdate = new Update();

        // Existing extend fields are kept and only isFormio is set to false; when there are none,
        // a new object holding just that flag is written.
        if(neo4jActivity.getExtendFields() == null) {
            JSONObject extendFields = new JSONObject();
            extendFields.put("isFormio", Boolean.FALSE);
            versionUpdate.set("extendFields", extendFields);
        } else {
            JSONObject extendFields = neo4jActivity.getExtendFields();
            extendFields.put("isFormio", Boolean.FALSE);
            versionUpdate.set("extendFields", extendFields);
        }
        mongoUserRepositoryDecorator.upsert(activityQuery, versionUpdate, "neo4jActivity");

        // 重新添加索引
        Query pageDesignQuery = new Query(Criteria.where("code").is(request.getCode())
                .and("application").is(request.getApplication()));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(pageDesignQuery, "pageDesign", PageDesign.class);
        // The UI element index is rebuilt only for add types that need indexing, and only when a
        // page with this code exists in the given application.
        if(pageDesign != null && PageDesignAddTypeEnum.needIndexByType(pageDesign.getAddPageDesignType())) {
            pageDesignSecondService.dealIndexPageUIElement(pageDesign, null, false);
        }
    }


    /**
     * 查询页面权限按钮
     *
     * @param code 动作ID
     * @return 页面权限按钮
     */
    @Override
    public List<ButtonPermissionDefinition> queryPageDesignPermissionByCode(String code){
        List<ButtonPermissionDefinition> list = new ArrayList<>();

        // A "not equal" condition also matches documents with no abandon field, so only pages with
        // abandon set to 1 are excluded.
        Query pageDesignQuery = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
        PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(pageDesignQuery, "pageDesign", PageDesign.class);
        // Returns an empty list when no page matches.
        if (!Objects.isNull(pageDesign)) {
            list = pageDesign.getIamCondition();
        }
        return list;
    }

    @Override
    public List<PageDesign> queryPageDesignByModel(QueryPageDesignRequest request) {
        // All three values must match; in MongoDB a null request value matches documents where
        // that field is null or missing.
        Query pageDesignQuery = new Query(Criteria.where("application").is(request.getApplication())
                        .and("simpleModelCode").is(request.getModelCode())
                        .and("simpleModelServiceCode").is(request.getServiceCode()));
        return mongoUserRepositoryDecorator.find("pageDesign", pageDesignQuery, PageDesign.class);
    }

    @Override
    public NavigateModel queryNavigateModel(QueryPageDesignRequest request) {
        Query queryPageDesign = new Query(Criteria.where("code").is(request.getModelCode())
                        .and("serviceCode").is(request.getServiceCode()));
        PageDesignModel pageDesignModel = mongoUserRepositoryDecorator.findOne(queryPageDesign, "pageDesignModel", PageDesignModel.class);
        // Null is returned at each step that finds nothing.
        if (Objects.isNull(pageDesignModel)) {
            return null;
        }

        // The navigate model is found through the model's "node_no" field when that field is of
        // the quote-query type.
        Optional<ModelField> modelField = pageDesignModel.getModel()
                .getFields()
                .stream()
                .filter(v -> StringUtils.equals("node_no", v.getFieldId()) && StringUtils.equals(v.getType(), FieldTypeEnum.QUOTE_QUERY.getCode()))
                .findFirst();
        if (!modelField.isPresent()) {
            return null;
        }

        // The associated table name is used as the navigate model's code; this second lookup
        // filters on code only, not on service code.
        String navigateModelCode = modelField.get().getAssociatedInfo().getTableName();
        Query queryPageDesignModel = new Query(Criteria.where("code").is(navigateModelCode));
        PageDesignModel pageDesignNavigateModel = mongoUserRepositoryDecorator.findOne(queryPageDesignModel, "pageDesignModel", PageDesignModel.class);
        if (Objects.isNull(pageDesignNavigateModel)) {
            return null;
        }
        NavigateModel navigateModel = new NavigateModel();

        // Only properties with matching names and compatible types are copied into the result.
        BeanUtils.copyProperties(pageDesignNavigateModel, navigateModel);
        return navigateModel;
    }
}
