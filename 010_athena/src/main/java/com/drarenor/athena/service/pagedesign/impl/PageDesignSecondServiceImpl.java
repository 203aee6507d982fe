/*
 * Converts a page design of a TTT-type application into an index-page layout with one independent
 * sub-page per data view, then persists the result. The single public method filters out designs
 * that need no conversion. It then pre-generates a sub-page code for each query action, builds the
 * index layout from those codes and creates one sub-page per matching browse-page element. Last,
 * it prunes the design down to the index data source and UI and saves both the UI elements and the
 * design. The code map built early is shared state: the index layout and the sub-pages created
 * later must use the same generated codes.
 */
package com.drarenor.athena.service.pagedesign.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.synonym.enums.OperationEnum;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.domain.dsl.ButtonGroupDSL;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.enums.PageDesignAddTypeEnum;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.pageDesigner.SubPageService;
import com.drarenor.athena.service.pagedesign.PageDesignSecondService;
import com.drarenor.athena.utils.model.PageDesignUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PageDesignSecondServiceImpl implements PageDesignSecondService {

    /**
     * Receives each independent sub-page built from a browse-page element.
     */
    @Autowired
    private SubPageService subPageService;

    /**
     * Used only when the caller passes no application, to load it by the page design's application
     * code.
     */
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Generates the "SP"-prefixed codes that link index layout entries to the sub-pages created
     * later.
     */
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    /**
     * Deletes and re-saves the stored UI elements keyed by the page design's code.
     */
    @Autowired
    private PageUIElementDao pageUIElementDao;

    /**
     * Persists the rewritten page design at the end of the conversion.
     */
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    Neo4jActivityService neo4jActivityService;


    /**
     * Returns the same page design instance, mutated in place on the conversion path and untouched
     * on every early return; early returns other than SIGN-DOCUMENT write nothing to storage.
     * newCreateFlag controls only whether add/edit operations get their activityId rewritten.
     */
    @Override
    public PageDesign dealIndexPageUIElement(PageDesign pageDesign, Application application, boolean newCreateFlag) {
        // 如果没有则查出来
        if (application == null) {
            // Loaded by the design's application code, so a design without one cannot be resolved
            // here.
            application = applicationMongoDao.getApplication(pageDesign.getApplication());
        }
        Integer appType = application.getAppType();
        // Any app type other than TTT leaves the design unchanged and unsaved.
        if (!AppTypeEnum.TYPE_TTT.getAppType().equals(appType)) {
            return pageDesign;
        }
        // 如果是服务类型，直接返回
        String modelType = pageDesign.getModelType();
        // Service (API) model designs have no page UI to convert.
        if (ModelTypeEnum.API.getType().equals(modelType)) {
            return pageDesign;
        }
        // 获取模板类型
        String category = pageDesign.getCategory();
        // Sign-document designs skip index generation: their stored UI elements are replaced with
        // the design's current list and the design is returned without saving the design itself.
        if ("SIGN-DOCUMENT".equals(category)) {
            pageUIElementDao.deleteByActivityId(pageDesign.getCode());
            pageUIElementDao.batchSavePageUIElement(pageDesign.getPageUIElement(), pageDesign.getApplication());
            return pageDesign;
        }

        // Tree-data templates are returned as-is, with nothing stored.
        if ("TREEDATA-SINGLE-DOCUMENT".equals(category) || "TREEDATA-DOUBLE-DOCUMENT-FORM".equals(category) || "TREEDATA-DOUBLE-DOCUMENT".equals(category) || "TREEDATA-DOUBLE-DOCUMENT-MULTI".equals(category)) {
            return pageDesign;
        }

        // 新增类型不需要生成主页时直接返回
        if (org.apache.commons.lang3.StringUtils.isNotBlank(pageDesign.getAddPageDesignType())) {
            if (!PageDesignAddTypeEnum.needIndexByType(pageDesign.getAddPageDesignType())) {
                return pageDesign;
            }
        }


        // 生成actionId--subPageCode的map
        Map<String, String> dataViewAndSPMap = new HashMap<>();
        // One new sub-page code per query action, keyed by actionId; two data sources sharing an
        // actionId keep only the code generated last.
        Map<String, TmQueryAction> dataSourcesMap = pageDesign.getPageDsl().getDataSources();
        Set<String> set = dataSourcesMap.keySet();
        for (String key : set) {
            TmQueryAction tmQueryAction = dataSourcesMap.get(key);
            tmQueryAction.getType();
            String actionId = tmQueryAction.getActionId();
            String subPageCode = buildGeneratorCodeUtil.createStandardCode(pageDesign.getApplication(), "SP");
            dataViewAndSPMap.put(actionId, subPageCode);
        }

        // 填充主页UI
        PageUIElement indexPageUIElement = new PageUIElement();
        indexPageUIElement.setActivityId(pageDesign.getCode());
        indexPageUIElement.setApplication(pageDesign.getApplication());
        indexPageUIElement.setCode("index");
        indexPageUIElement.setPageCode("browse-page");


        // 获取主页UI的数据格式
        List<AbstractComponent> indexLayout = PageDesignUtils.getIndexLayout(pageDesign.getCode(), pageDesign.getPageDsl().getDataSources(), dataViewAndSPMap, pageDesign.getIndexDirection());
        ElementsDsl indexElements = new ElementsDsl();
        indexElements.setLayout(indexLayout);
        indexPageUIElement.setElements(indexElements);
        // 主页最终数据
        List<PageUIElement> pageUIElements = pageDesign.getPageUIElement();
        // When the design has no UI elements, a new list is attached to the design so that the
        // later removeIf and the save loop work on the same list as this local variable.
        if (CollUtil.isEmpty(pageUIElements)) {
            pageUIElements = new ArrayList<>();
            pageUIElements.add(indexPageUIElement);
            pageDesign.setPageUIElement(pageUIElements);
        } else {
            pageUIElements.add(indexPageUIElement);
        }
        // 生成主页数据源
        Map<String, TmQueryAction> indexDataSource = PageDesignUtils.generateIndexDataSource(pageDesign.getCode(), pageDesign.getServiceCode());
        pageDesign.getPageDsl().getDataSources().putAll(indexDataSource);
        // 移除indexPageUIElement字段
        pageDesign.getPageDsl().setIndexPageUIElement(null);
        // 移除indexDataSources字段
        pageDesign.getPageDsl().setIndexDataSources(null);

        // 遍历dataSourceNames
        if (CollUtil.isNotEmpty(pageDesign.getPageDsl().getDataSourceNames())) {
            Map<String, TmQueryAction> dataSources = pageDesign.getPageDsl().getDataSources();
            for (String dataSourceName : pageDesign.getPageDsl().getDataSourceNames()) {
                TmQueryAction tmQueryAction = dataSources.get(dataSourceName);
                JSONObject dataViewQuery = tmQueryAction.getDataViewQuery();
                String actionId = tmQueryAction.getActionId();
                String pageUIElementCode = dataViewQuery.getString("code");
                for (PageUIElement pageUIElement : pageUIElements) {
                    String pageCode = pageUIElement.getPageCode();
                    String code = pageUIElement.getCode();
                    // Edit pages and elements for other data views are skipped, so only one
                    // browse-page element per data source is converted.
                    if (!code.equals(pageUIElementCode) || !pageCode.equals("browse-page")) {
                        continue;
                    }

                    // 独立子页面
                    String sPCode = dataViewAndSPMap.get(actionId);
                    SubPage subpage = new SubPage();
                    subpage.setParentPageCode(pageDesign.getCode());
                    subpage.setApplication(pageDesign.getApplication());
                    subpage.setCode(sPCode);
                    subpage.setComeFrom("DATA_ENTRY");
                    List<String> subpageDataSourceNames = new ArrayList<>();
                    subpageDataSourceNames.add(dataSourceName);
                    subpage.setDataSourceNames(subpageDataSourceNames);
                    Map<String, TmQueryAction> subpageDataSources = new HashMap<>();
                    subpageDataSources.put(dataSourceName, tmQueryAction);
                    subpage.setDataSources(subpageDataSources);
                    Map<String, MultiLanguageDTO> lang = tmQueryAction.getLang();
                    // The sub-page name falls back to the "viewName" language entry when "title"
                    // is absent, and is null if both are missing.
                    MultiLanguageDTO titleLang = lang.get("title");
                    Map<String, MultiLanguageDTO> subPageLang = new HashMap<>();
                    subPageLang.put("name", titleLang);
                    if (Objects.isNull(titleLang)) {
                        MultiLanguageDTO viewNameLang = lang.get("viewName");
                        subPageLang.put("name", viewNameLang);
                    }
                    subpage.setLang(subPageLang);
                    subpage.setDataViewCode(dataSourceName);
                    Boolean masterFromDataSourceName = pageDesign.getMasterFromDataSourceName();
                    // A null flag on the design is stored as false on the sub-page.
                    if (masterFromDataSourceName != null && masterFromDataSourceName) {
                        subpage.setMasterFromDataSourceName(masterFromDataSourceName);
                    } else {
                        subpage.setMasterFromDataSourceName(false);
                    }
                    subpage.setName(tmQueryAction.getTitle());
                    subpage.setTenantId(pageDesign.getTenantId());

                    // 将tm方式转换成标准格式submitActions
                    if (pageUIElement.getElements() != null) {
                        if (CollUtil.isNotEmpty(pageUIElement.getElements().getSubmitActions())) {
                            // StrUtil.format fills the template's {} placeholder with a fresh
                            // random UUID, so each generated button group gets a distinct value.
                            String buttonGroup = ResourceUtil.readStr("template/gpt/submit_actions/button_group.json", Charset.forName("UTF-8"));
                            buttonGroup = StrUtil.format(buttonGroup, UUID.randomUUID().toString());
                            ButtonGroupDSL buttonGroupDSL = JSON.parseObject(buttonGroup, ButtonGroupDSL.class);
                            List<Map<String, Object>> group = new ArrayList<>();
                            for (TmAction tmAction : pageUIElement.getElements().getSubmitActions()) {
                                if ("basic-data-delete".equals(tmAction.getActionType())) {
                                    // 填充删除按钮
                                    Map<String, Object> buttonGroupDelete = getButtonGroupDSL(tmAction, "basic-data-delete");
                                    group.add(buttonGroupDelete);
                                }

                                if (OperationEnum.VALID.getCode().equals(tmAction.getActionType())) {
                                    Map<String, Object> buttonGroupValid = getButtonGroupDSL(tmAction, OperationEnum.VALID.getCode());
                                    group.add(buttonGroupValid);
                                }

                                if (OperationEnum.INVALID.getCode().equals(tmAction.getActionType())) {
                                    Map<String, Object> buttonGroupInvalid = getButtonGroupDSL(tmAction, OperationEnum.INVALID.getCode());
                                    group.add(buttonGroupInvalid);
                                }

                            }
                            buttonGroupDSL.setGroup(group);
                            pageUIElement.getElements().setSubmitActions(null);
                            pageUIElement.getElements().getLayout().add(buttonGroupDSL);
                        }
                    }

                    // Only designs that are not newly created have add and edit operations
                    // repointed at this page design's code; operations without a type are left
                    // alone.
                    if (!newCreateFlag) {
                        // 将add/edit操作的activityId换成pageDesign的code
                        if (pageUIElement.getElements() != null) {
                            if (CollUtil.isNotEmpty(pageUIElement.getElements().getOperations())) {
                                List<Object> operations = pageUIElement.getElements().getOperations();
                                for (Object operationObj : operations) {
                                    JSONObject operationJsonObject = (JSONObject) JSON.toJSON(operationObj);
                                    String type = operationJsonObject.getString("type");
                                    if (StringUtils.isEmpty(type)) {
                                        continue;
                                    }
                                    if (type.equals("add") || type.equals("edit")) {
                                        operationJsonObject.put("activityId", pageDesign.getCode());
                                    }
                                }
                            }
                        }
                    }

                    // The sub-page's single UI element reuses the browse-page element's elements
                    // object, so the button-group conversion above carries into the sub-page under
                    // page "sub-page" and the same element code.
                    List<PageUIElement> subPagePageUIElements = new ArrayList<>();
                    PageUIElement subPagePageUIElement = new PageUIElement();
                    subPagePageUIElement.setActivityId(sPCode);
                    subPagePageUIElement.setPageCode("sub-page");
                    subPagePageUIElement.setCode(pageUIElementCode);
                    subPagePageUIElement.setElements(pageUIElement.getElements());
                    subPagePageUIElements.add(subPagePageUIElement);
                    subpage.setPageUIElement(subPagePageUIElements);
                    subPageService.insertSubpage(subpage);
                    // Stops at the first matching element, so a second element with the same code
                    // does not create a duplicate sub-page.
                    break;
                }
            }
        }

        String indexDataSourceName = "";
        Map<String, TmQueryAction> indexDataSources = new HashMap<>();
        Map<String, TmQueryAction> dataSources = pageDesign.getPageDsl().getDataSources();
        Set<String> dataSourceNames = dataSources.keySet();
        // Takes the first data source whose data view query code is "index", in the map's
        // iteration order; if none matches, the name stays empty and the data-source map left on
        // the design is empty.
        for (String key : dataSourceNames) {
            TmQueryAction tmQueryAction = dataSources.get(key);
            String code = tmQueryAction.getDataViewQuery().getString("code");
            if ("index".equals(code)) {
                indexDataSourceName = key;
                indexDataSources.put(key, tmQueryAction);
                break;
            }
        }
        // ########## 重置PageDesign的数据
        // 只需要index页面的UI
        pageDesign.getPageUIElement().removeIf(uiElement -> uiElement.getPageCode().equals("browse-page") && !uiElement.getCode().equals("index"));
        pageDesign.getPageDsl().setDataSourceName(indexDataSourceName);
        List<String> indexDataSourceNames = new ArrayList<>();
        indexDataSourceNames.add(indexDataSourceName);
        pageDesign.getPageDsl().setDataSourceNames(indexDataSourceNames);
        // 重组datasources，只需要index的
        pageDesign.getPageDsl().setDataSources(indexDataSources);
        // The design is marked as version "1" after the data view queries are cleared, since only
        // the index data source remains.
        pageDesign.getPageDsl().setDataViewQuerys(null);
        pageDesign.setPageDesignVersion("1");

        // 保存到数据库
        pageUIElementDao.deleteByActivityId(pageDesign.getCode());

        // Iterates the list pruned above, so only the index element and any edit-page elements are
        // saved, for example one index plus one edit page gives two saved elements.
        List<PageUIElement> savePageUIElements = new ArrayList<>();
        for (PageUIElement pageUIElement : pageUIElements) {
            String code = pageUIElement.getCode();
            if (code.equals("index")) {
                savePageUIElements.add(pageUIElement);
                continue;
            }
            if (pageUIElement.getPageCode().equals("edit-page")) {
                savePageUIElements.add(pageUIElement);
            }
        }

        pageUIElementDao.batchSavePageUIElement(savePageUIElements, pageDesign.getApplication());
        mongoUserRepositoryDecorator.save(pageDesign);
        return pageDesign;
    }

    /**
     * Builds one button entry as a map: a per-type template with a random UUID, the action's
     * condition text in place of "{condition_script}", and the action itself under "action". For a
     * type other than the three handled, the template text stays empty.
     */
    private Map<String, Object> getButtonGroupDSL(TmAction tmAction, String buttonType) {
        String buttonGroup = "";
        if (buttonType.equals("basic-data-delete")) {
            buttonGroup = ResourceUtil.readStr("template/gpt/submit_actions/button_group_delete.json", Charset.forName("UTF-8"));
            buttonGroup = StrUtil.format(buttonGroup, UUID.randomUUID().toString());
        } else if (buttonType.equals("valid")) {
            buttonGroup = ResourceUtil.readStr("template/gpt/submit_actions/button_group_valid.json", Charset.forName("UTF-8"));
            buttonGroup = StrUtil.format(buttonGroup, UUID.randomUUID().toString());
        } else if (buttonType.equals("invalid")) {
            buttonGroup = ResourceUtil.readStr("template/gpt/submit_actions/button_group_invalid.json", Charset.forName("UTF-8"));
            buttonGroup = StrUtil.format(buttonGroup, UUID.randomUUID().toString());
        }
        // The condition is cast to String, so a non-string condition fails here with a
        // ClassCastException.
        Object condition = tmAction.getCondition();
        boolean conditionNullFlag = false;
        if (condition != null) {
            buttonGroup = buttonGroup.replace("{condition_script}", (String) tmAction.getCondition());
        } else {
            conditionNullFlag = true;
        }
        Map buttonGroupTm = JSON.parseObject(buttonGroup, Map.class);
        // With no condition, the placeholder stays unreplaced, and the whole "condition" key is
        // removed after parsing so the entry carries no condition.
        if (conditionNullFlag) {
            buttonGroupTm.remove("condition");
        }
        // The caller's action is mutated: its condition moves into the template, is cleared on the
        // action, and the action is then embedded under "action".
        tmAction.setCondition(null);
        buttonGroupTm.put("action", tmAction);
        return buttonGroupTm;
    }

}
