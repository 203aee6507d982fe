/*
 * Turns a new page design request into data sources and UI elements. generateDataSource decides
 * which list data sources a page gets. It makes either one ESP query named after the model code or
 * one QUERYPLAN query per chosen data view, plus an ESP detail source for every category except
 * "SIGN-DOCUMENT" and "TREEDATA-SINGLE-DOCUMENT". The value object it returns feeds
 * generateElements, which makes one element per list source and then one per detail source, with
 * the DSL built by PageDesignElementService. It also feeds generateIndexElements, which makes one
 * element coded "index". The apiMap, looked up by ApiTypeEnum codes, supplies the ESP API names.
 */
package com.drarenor.athena.service.dataEntry.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.modelDriven.ApiTypeEnum;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.domain.pagedesign.PageDesignAddRequest;
import com.drarenor.athena.domain.pagedesign.PageDesignDataSourceVO;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.PageDesignAddTypeEnum;
import com.drarenor.athena.service.dataEntry.DslHelper;
import com.drarenor.athena.service.dataEntry.GenerateDataSourceSubmitService;
import com.drarenor.athena.service.dataEntry.PageDesignElementService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
@Log4j2
public class GenerateDataSourceSubmitServiceImpl implements GenerateDataSourceSubmitService {

    @Autowired
    private DataViewMongoDao dataViewMongoDao;

    @Autowired
    private PageDesignElementService pageDesignElementService;

    @Autowired
    private DslHelper dslHelper;
    @Override
    public PageDesignDataSourceVO generateDataSource(PageDesignAddRequest pageDesignAddRequest, PageDesignModel pageDesignModel, List<DataView> dataViewQuerys, String pageDesignCode, Map<String, String> apiMap) {
        PageDesignDataSourceVO pageDesignDataSourceVO = new PageDesignDataSourceVO();
        //判断是否选择空白页面
        if (PageDesignAddTypeEnum.BLANK.getType().equals(pageDesignAddRequest.getAddPageDesignType())) {
            // A blank page gets empty list names and list sources and no detail sources, so no ESP
            // or QUERYPLAN query is built.
            pageDesignDataSourceVO.setPageDataSourceNames(Lists.newArrayList());
            pageDesignDataSourceVO.setPageDataSources(Maps.newHashMap());
            return pageDesignDataSourceVO;
        }

        String modelCode = pageDesignModel.getCode();
        String category = pageDesignAddRequest.getCategory();


        List<String> dataViewCodes = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(dataViewQuerys)){
            //数据视图编号
            dataViewCodes = dataViewQuerys.stream().map(DataView::getCode).collect(Collectors.toList());
        }
        //数据模型语言名称
        String name = pageDesignModel.getName();

        // The model's English, Simplified and Traditional Chinese names are read once and reused
        // as the title translations of the ESP list source and the ESP detail source.
        JSONObject modelLangJsonObject = pageDesignModel.getLang().getJSONObject("name");
        String en_US = modelLangJsonObject.getString("en_US");
        String zh_CN = modelLangJsonObject.getString("zh_CN");
        String zh_TW = modelLangJsonObject.getString("zh_TW");
        String actionId = pageDesignAddRequest.getActionId();
        List<String> pageDataSourceNames = new ArrayList<>();
        Map<String, TmQueryAction> pageDataSources = new HashMap<>();
        String businessCode = pageDesignAddRequest.getBusinessCode();
        String addSourceType = pageDesignAddRequest.getAddSourceType();

        // Any one of these makes a single ESP list source keyed by the model code: an action id,
        // the basic-table type, a blank business code, the "SIGN-DOCUMENT" category or the
        // navigate flag. Because a blank business code already leads here, the else branch runs
        // only when businessCode is non-blank. If no branch applies, the list side stays empty.
        if (StringUtils.isNotBlank(actionId) || PageDesignAddTypeEnum.BASIC_TABLE.getType().equals(pageDesignAddRequest.getAddPageDesignType()) ||
                StringUtils.isBlank(businessCode) || category.equals("SIGN-DOCUMENT") || pageDesignAddRequest.getSupportNavigateFlag()) {
            pageDataSourceNames.add(modelCode);
            // With no LIST API in apiMap, the action id and service name stay unset. Otherwise the
            // service name is the API name with every "esp_" removed, so "esp_demo.get" becomes
            // "demo.get".
            String apiName = apiMap.get(ApiTypeEnum.LIST.getCode());
            TmQueryAction tmQueryAction = new TmQueryAction();
            if (StringUtils.isNotBlank(apiName)) {
                tmQueryAction.setActionId(apiName);
                tmQueryAction.setServiceName(apiName.replace("esp_", ""));
            }
            tmQueryAction.setTitle(name);
            tmQueryAction.setType("ESP");
            JSONObject dataViewQuery = new JSONObject();
            // Joining the page design code with a hyphen-free UUID makes each code unique per
            // call; generateElements later uses this code as the element's code.
            dataViewQuery.put("code", pageDesignCode + "_" + IdUtil.fastSimpleUUID());
            tmQueryAction.setDataViewQuery(dataViewQuery);
            Map<String, MultiLanguageDTO> lang = new HashMap<>();
            MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
            multiLanguageDTO.setEn_US(en_US);
            multiLanguageDTO.setZh_TW(zh_TW);
            multiLanguageDTO.setZh_CN(zh_CN);
            lang.put("title", multiLanguageDTO);
            tmQueryAction.setLang(lang);
            pageDataSources.put(modelCode, tmQueryAction);
        }else if(StringUtils.isNotBlank(businessCode) || (StringUtils.isNotBlank(addSourceType) && addSourceType.equals("resource_perspective"))){
            //分动作页面创建，根据选择的数据视图生成多个数据源，数据源的名称是数据视图的编号

            pageDataSourceNames.addAll(dataViewCodes);
            // Names were added from dataViewCodes in this same order, so each name in the list has
            // a matching key here. Each data view becomes a QUERYPLAN action whose id and key are
            // the view's code and whose order comes from the view's sort value.
            for(DataView dataView : dataViewQuerys){
                TmQueryAction tmQueryAction = new TmQueryAction();
                tmQueryAction.setActionId(dataView.getCode());
                tmQueryAction.setServiceName("");
                tmQueryAction.setTitle(dataView.getName());
                tmQueryAction.setType("QUERYPLAN");
                tmQueryAction.setSequence(dataView.getSort());
                JSONObject dataViewQuery = new JSONObject();
                dataViewQuery.put("code", dataView.getCode());
                dataViewQuery.put("isDefault", dataView.getIsDefault());
                dataViewQuery.put("type", dataView.getType());
                tmQueryAction.setDataViewQuery(dataViewQuery);
                // The title translations come from the data view's own "name" entry, not from the
                // model's names.
                MultiLanguageDTO nameLang = dataView.getLang().get("name");
                Map<String, MultiLanguageDTO> lang = new HashMap<>();
                lang.put("title",nameLang);
                tmQueryAction.setLang(lang);
                pageDataSources.put(dataView.getCode(), tmQueryAction);
            }
        }

        //获取详情数据源
        if(!category.equals("SIGN-DOCUMENT") && !category.equals("TREEDATA-SINGLE-DOCUMENT")){
            // Only the two single-document categories leave out the detail source. For them the
            // detail names and sources stay unset, and generateElements then makes no edit-page
            // element.
            List<String> pageDetailDataSourceNames = new ArrayList<>();
            Map<String,TmQueryAction> pageDetailDataSources = new HashMap<>();

            List<String> childTables = new ArrayList<>();
            // Child table names from every level are gathered so that the detail source name below
            // cannot clash with one of them.
            if(CollectionUtils.isNotEmpty(pageDesignModel.getModel().getChildren())){
                getChildTableCodes(pageDesignModel.getModel().getChildren(),childTables);
            }
            String pageDetailDataSourceName = modelCode+"_detail";
            // For example, model code "order" gives "order_detail". If some child table at any
            // depth is named "order_detail", the source becomes "order_detail_athena".
            if(childTables.contains(pageDetailDataSourceName)){
                pageDetailDataSourceName = pageDetailDataSourceName +"_athena";
            }
            pageDetailDataSourceNames.add(pageDetailDataSourceName);

            // The detail source follows the same pattern as the ESP list source but uses the
            // DETAIL API and adds the key parameters of the main table's row.
            String apiName = apiMap.get(ApiTypeEnum.DETAIL.getCode());
            TmQueryAction tmQueryAction = new TmQueryAction();
            if (StringUtils.isNotBlank(apiName)) {
                tmQueryAction.setActionId(apiName);
                tmQueryAction.setServiceName(apiName.replace("esp_", ""));
            }
            tmQueryAction.setTitle(name);
            tmQueryAction.setType("ESP");
            JSONObject dataViewQuery = new JSONObject();
            dataViewQuery.put("code", pageDesignCode + "_" + IdUtil.fastSimpleUUID());
            tmQueryAction.setDataViewQuery(dataViewQuery);
            List<ActionParameterMapping> actionParams = new ArrayList<>();
            List<ActionParameterMapping> mainTableKeyAction = getMainTableKeyAction(pageDesignModel.getModel());
            actionParams.addAll(mainTableKeyAction);
            tmQueryAction.setActionParams(actionParams);
            Map<String, MultiLanguageDTO> lang = new HashMap<>();
            MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO<>();
            multiLanguageDTO.setEn_US(en_US);
            multiLanguageDTO.setZh_TW(zh_TW);
            multiLanguageDTO.setZh_CN(zh_CN);
            lang.put("title", multiLanguageDTO);
            tmQueryAction.setLang(lang);
            pageDetailDataSources.put(pageDetailDataSourceName, tmQueryAction);

            pageDesignDataSourceVO.setDetailDataSourceNames(pageDetailDataSourceNames);
            pageDesignDataSourceVO.setDetailDataSources(pageDetailDataSources);

        }

        // The list side is set last, so non-blank pages always get a list (maybe empty) even when
        // no branch above added anything.
        pageDesignDataSourceVO.setPageDataSourceNames(pageDataSourceNames);
        pageDesignDataSourceVO.setPageDataSources(pageDataSources);

        return pageDesignDataSourceVO;
    }

    /**
     * Builds list-page elements first and detail elements after them, in the order of the names
     * lists. For every name there must be an entry in the matching sources map whose dataViewQuery
     * holds a "code".
     */
    @Override
    public List<PageUIElement> generateElements(PageDesignDataSourceVO pageDesignDataSourceVO, PageDesignAddRequest pageDesignAddRequest, PageDesignModel pageDesignModel, List<DataView> dataViewQuerys, String pageDesignCode, Map<String, String> apiMap, PageDesignModel navigateModel, boolean manageStatusFlag, String businessCode) {

        //应用模型
        String application = pageDesignAddRequest.getApplication();
        //页面类型
        String category = pageDesignAddRequest.getCategory();
        List<PageUIElement> pageUIElements = new ArrayList<>();

        List<String> pageDataSourceNames = pageDesignDataSourceVO.getPageDataSourceNames();
        Map<String, TmQueryAction> pageDataSources = pageDesignDataSourceVO.getPageDataSources();

        // If either the list names or the list sources are empty, the method returns an empty list
        // before the detail loop, so detail elements are then also left out.
        if(CollectionUtils.isEmpty(pageDataSourceNames) || ObjectUtils.isEmpty(pageDataSources)){
            return pageUIElements;
        }

        for (String dataSourceName : pageDataSourceNames) {
            PageUIElement pageUIElement = new PageUIElement();

            pageUIElement.setActivityId(pageDesignCode);
            //应用模型
            pageUIElement.setApplication(application);
            // ESP sources give "<pageDesignCode>_<uuid>" here and QUERYPLAN sources give the data
            // view code, so element codes follow the choice made in generateDataSource.
            pageUIElement.setCode(pageDataSources.get(dataSourceName).getDataViewQuery().getString("code"));
            // The single-document categories get "basic-data" pages, and the rest get
            // "browse-page". These are the same two categories that get no detail source.
            if(category.equals("SIGN-DOCUMENT") || category.equals("TREEDATA-SINGLE-DOCUMENT")){
                //单据
                pageUIElement.setPageCode("basic-data");
            }else{
                //列表
                pageUIElement.setPageCode("browse-page");
            }

            //获取数据源对应的查询动作
            TmQueryAction tmQueryAction = pageDataSources.get(dataSourceName);
            //组装Element对应的dsl
            ElementsDsl elements = new ElementsDsl();
            //组装gridSettingsDsl
            elements.setGridSettings(pageDesignElementService.getGridSettings(dataSourceName));
            //组装operationsDsl
            elements.setOperations(pageDesignElementService.getPageOperations(dataSourceName, pageDesignModel, application, category, apiMap, pageDesignCode));
            //组装submitActionsDsl
            elements.setSubmitActions(pageDesignElementService.getPageSubmitActions(dataSourceName, category, apiMap, pageDesignModel, manageStatusFlag));
            //将组装好的Dsl塞入layoutDsl
            elements.setLayout(pageDesignElementService.getPageDslLayout(dataSourceName, tmQueryAction, apiMap, pageDesignModel, navigateModel, dataViewQuerys, category));
            pageUIElement.setElements(elements);

            pageUIElements.add(pageUIElement);
        }

        List<String> pageDetailDataSourceNames = pageDesignDataSourceVO.getDetailDataSourceNames();
        Map<String,TmQueryAction> pageDetailDataSources = pageDesignDataSourceVO.getDetailDataSources();

        // Detail elements are "edit-page" pages with operations, submit actions and layout, but no
        // grid settings.
        if(CollectionUtils.isNotEmpty(pageDetailDataSourceNames)){
            for (String detailDataSourceName : pageDetailDataSourceNames) {
                PageUIElement pageUIElement = new PageUIElement();

                pageUIElement.setActivityId(pageDesignCode);
                //应用模型
                pageUIElement.setApplication(application);
                pageUIElement.setCode(pageDetailDataSources.get(detailDataSourceName).getDataViewQuery().getString("code"));

                pageUIElement.setPageCode("edit-page");

                //组装Element对应的dsl
                ElementsDsl elements = new ElementsDsl();
                elements.setOperations(pageDesignElementService.getPageDetailOperations(detailDataSourceName,pageDesignModel,category,apiMap,application,businessCode));
                elements.setSubmitActions(pageDesignElementService.getPageDetailSubmitActions(detailDataSourceName,apiMap,pageDesignModel));
                elements.setLayout(pageDesignElementService.getPageDetailDslLayout(detailDataSourceName,apiMap,pageDesignModel,navigateModel,category,application));

                pageUIElement.setElements(elements);
                pageUIElements.add(pageUIElement);
            }
        }

        return pageUIElements;
    }

    @Override
    public StateManagement generateExtendedFields(boolean manageStatusFlag) {
        // The state-management DSL is left entirely to DslHelper, and only the manage-status flag
        // is passed on.
        return dslHelper.generateStateManagement(manageStatusFlag);
    }

    /**
     * Appends names depth-first, parent before children. For example, A with children B (which has
     * child C) and D gives [A-children order] B, C, D. Duplicates are kept because the list is
     * only used for contains checks.
     */
    private void getChildTableCodes(List<Model> childrenModel,List<String> childTables){
        for (Model model : childrenModel){
            childTables.add(model.getName());
            if (CollUtil.isNotEmpty(model.getChildren())){
                getChildTableCodes(model.getChildren(),childTables);
            }
        }
    }

    /**
     * Every member of every index whose type equals "unique" (any letter case) becomes an
     * ACTIVE_ROW parameter, except "tenantsid". For example, table "order" with a unique index
     * [tenantsid, order_no] gives one parameter named "order.order_no" with value "order_no". A
     * member found in two unique indexes gives two parameters.
     */
    private List<ActionParameterMapping> getMainTableKeyAction(Model model) {
        List<ActionParameterMapping> actionParams = new ArrayList<>();

        String mainTableId = model.getName();
        List<ModelIndex> index = model.getIndex();
        if (CollUtil.isNotEmpty(index)) {
            // 遍历所有唯一索引
            for (ModelIndex modelIndex : index) {
                if (StringUtils.equalsIgnoreCase(modelIndex.getType(), "unique")) {
                    List<String> member = modelIndex.getMember();
                    // 唯一索引先都展示
                    for (String mm : member) {
                        if("tenantsid".equals(mm)){
                            continue;
                        }
                        ActionParameterMapping actionParam = new ActionParameterMapping();
                        actionParam.setName(mainTableId + "." + mm);
                        actionParam.setType("ACTIVE_ROW");
                        actionParam.setValue(mm);
                        actionParams.add(actionParam);
                    }
                }
            }
        }
        return actionParams;
    }

    @Override
    public PageUIElement generateIndexElements(PageDesignDataSourceVO pageDesignDataSourceVO, PageDesignAddRequest pageDesignAddRequest, PageDesignModel pageDesignModel, List<DataView> dataViewQueries, String pageDesignCode, Map<String, String> apiMap, String indexDataSourceKey) {
        PageUIElement pageUIElement = new PageUIElement();
        // With no data views, the element comes back bare: no activity id, application, code or
        // DSL.
        if (CollectionUtils.isEmpty(dataViewQueries)){
            return pageUIElement;
        }

        String application = pageDesignAddRequest.getApplication();

        pageUIElement.setActivityId(pageDesignCode);
        pageUIElement.setApplication(application);
        // Unlike list and detail elements, the code here is the fixed "index" rather than a data
        // source code.
        pageUIElement.setCode("index");

        pageUIElement.setPageCode("browse-page");

        ElementsDsl elements = new ElementsDsl();
        // The elements are attached before the layout is built because getPageDslIndexLayout
        // receives the element itself along with the list data sources and indexDataSourceKey.
        pageUIElement.setElements(elements);

        List<AbstractComponent> pageDslLayout = pageDesignElementService.getPageDslIndexLayout(pageUIElement, pageDesignDataSourceVO.getPageDataSourceNames(), pageDesignDataSourceVO.getPageDataSources(), pageDesignModel, dataViewQueries, indexDataSourceKey);
        elements.setLayout(pageDslLayout);
        // Only the layout is filled in. Grid settings, operations and submit actions are set to
        // empty lists instead of being left null.
        elements.setGridSettings(new ArrayList<>());
        elements.setOperations(new ArrayList<>());
        elements.setSubmitActions(new ArrayList<>());

        pageUIElement.setElements(elements);

        return pageUIElement;
    }

}
