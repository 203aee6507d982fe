/*
 * Compiles one page design into JSON files under the clone's "compiled" folder, through the
 * inherited writeJSON, for mongo collections and one neo4j Activity node. pageDesignDataCompile is
 * the entry and picks a path by source type: model-driven designs go through
 * generateModelDrivenActivityConfigs, which merges every DSL page's data sources into one shared
 * map and keeps the stripped pages as DTOs, while other designs get a data group, an Activity
 * node, an application relation, an activity config and a copy of the design itself. When approval
 * is enabled, approveCompile fills classpath templates and writes activities, states, flows,
 * projects, a task and a page view. activityConfigsApproveCompile then adds approval rules and
 * attached project-creation actions to the activity config before writing it. Data moves only
 * through arguments and return values; the fields are injected collaborators and constants.
 */
package com.drarenor.athena.compile.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.PageDesignCompileService;
import com.drarenor.athena.compile.dto.TemplateVariableDto;
import com.drarenor.athena.compile.utils.OperateTemplateCompileUtil;
import com.drarenor.athena.constant.enumconstant.AppTypeEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.dsl.ActionParameterMapping;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslDto;
import com.drarenor.athena.domain.dsl.DslMobile;
import com.drarenor.athena.domain.dsl.DslMobileDto;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.GirdColumnDef;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutContent;
import com.drarenor.athena.domain.form.AuthField;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.domain.form.FormFieldAuth;
import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.dateview.DataDealOrder;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewCondition;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewOrder;
import com.drarenor.athena.domain.pagedesign.ButtonPermissionDefinition;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.enums.ModelTypeEnum;
import com.drarenor.athena.mongodb.domain.activity.ActivityConfig;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationRelation;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.rules.Trigger;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.utils.FileUtils2;
import com.drarenor.athena.utils.GenerateUUID;
import com.drarenor.athena.utils.model.PageDesignUtils;

import jakarta.annotation.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 单据设计相关数据的编译落地服务
 */
@Service
@Slf4j
public class PageDesignCompileServiceImpl extends AbstractDataCompile implements PageDesignCompileService {


    /**
     * Pattern written on the Activity node of each design compiled through the non-model-driven
     * path.
     */
    private final String DATA_ENTRY = "DATA_ENTRY";
    private final String BOOLEAN_TRUE = "Y";
    /**
     * Schema name given to every approval rule built in activityConfigsApproveCompile.
     */
    private final String APPROVE_STATUS = "approveStatus";
    /**
     * Condition put on the sync trigger of every approval rule; the expression text is stored as
     * is and evaluated elsewhere.
     */
    private final String TRIGGER_CONDITION = "data.approveStatus!=Y";
    /**
     * Condition set on delete, and on the edit page also combine-save, submit actions of
     * transaction-type model pages, together with the init and dataChanged triggers.
     */
    private final String MANAGE_STATUS_TRIGGER_CONDITION = "data?.manage_status!='I';";

    /**
     * Looked up by code to resolve the data view that a dataViewQuery entry points at, supplying
     * viewCode, search and sort parameters.
     */
    @Resource
    private DataViewMongoDao dataViewMongoDao;
    /**
     * Supplies the Application whose appType decides whether the index view handling of the browse
     * page runs.
     */
    @Resource
    private ApplicationMongoDao applicationMongoDao;

    /**
     * Produces the KM template output, called only after a model-driven activity config has been
     * written.
     */
    @Resource
    private OperateTemplateCompileUtil operateTemplateCompileUtil;


    /**
     * Every output goes under gitClonePath plus "compiled", e.g. "/repo" becomes "/repo/compiled".
     * A model-driven design whose abandon flag is 1 writes nothing at all; every other design
     * writes at least its activity config.
     */
    @Override
    public void pageDesignDataCompile(CompileDto compileDto, PageDesign pageDesign, Map<String, DataView> dataViewMap) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        String branch = compileDto.getBranch();
        String compiledFilePath = gitFilePath + File.separator + "compiled";
        String type = pageDesign.getType();
        // Looked up by the design's own application, not the compile request's; only the
        // model-driven path reads it.
        Application application = applicationMongoDao.getApplication(pageDesign.getApplication());
        // Any source type other than "MODEL_DRIVEN", including null, takes the classic form-based
        // path in the else branch.
        if ("MODEL_DRIVEN".equals(pageDesign.getSourceType())) {
            // A null abandon flag counts as active; only the value 1 skips compilation.
            if (null == pageDesign.getAbandon() || pageDesign.getAbandon() != 1) {
                // 模型驱动活动编译
                writeIndexPageUIElement(pageDesign, applicationCode, compiledFilePath);
                // The index element is written to its own collection first, so that it can be
                // stripped from the browse page below without being lost.
                ActivityConfig ac = generateModelDrivenActivityConfigs(pageDesign, applicationCode, dataViewMap, application);

                //语义模型，模型编排信息
                ac.setSimpleModelCode(pageDesign.getSimpleModelCode());
                ac.setServiceCode(pageDesign.getServiceCode());

                ac.setModelType(pageDesign.getModelType());

                // 发布时不使用indexPageUIElement信息
                if(Objects.nonNull(ac.getPages()) && Objects.nonNull(ac.getPages().get("browse-page"))){
                    // Serializing and parsing back turns the stored page into a fresh DslDto
                    // whatever its runtime class, then the copy without indexPageUIElement
                    // replaces the map entry before the config is written.
                    DslDto dslDto = JSONObject.parseObject(JSONObject.toJSONString(ac.getPages().get("browse-page")), DslDto.class);
                    dslDto.setIndexPageUIElement(null);
                    ac.getPages().put("browse-page",dslDto);
                }

                // An empty list writes a single file named by the config code; otherwise one file
                // per tenant is written, each built by pushIndividualCaseInfo for that tenant.
                List<String> tenantIdList = getTenantIdList(ac);

                if (tenantIdList.isEmpty()) {
                    super.writeJSON(ac, compiledFilePath, ac.getApplication(), "mongo", "knowledgegraphSystem",
                            "activityConfigs", ac.getCode());
                } else {
                    for (String tenantId : tenantIdList) {
                        JSONObject jsonObject = pushIndividualCaseInfo(ac, tenantId);
                        // Each tenant file gets a random name, so the names change on every
                        // compile and do not collide when several tenants share one config code.
                        super.writeJSON(jsonObject, compiledFilePath, ac.getApplication(), "mongo", "knowledgegraphSystem",
                                "activityConfigs", IdUtil.fastSimpleUUID());
                    }
                }
                //生成KM相关数据编译
                operateTemplateCompileUtil.generateTemplateAndRelateData4KM(pageDesign, applicationCode, compiledFilePath);
            }
        } else {
            // Must run before the approval step, because approveCompile puts the returned group
            // code into every template it fills.
            String groupCode = generateDataGroup(gitFilePath, applicationCode, compiledFilePath);

            //编译biz元数据
            generateActivity(pageDesign, branch, applicationCode, compiledFilePath);

            //编译data管理活动配置
            ActivityConfig ac = generateActivityConfigs(pageDesign, applicationCode);
            //处理签核配置
            if (pageDesign.getApprove() != null && "Y".equals(pageDesign.getApprove().getEnableApprove())) {
                try {
                    //处理签核活动
                    approveCompile(pageDesign, compiledFilePath, groupCode, ac, type);

                    //处理ac增加签核
                    activityConfigsApproveCompile(ac, compiledFilePath, type);
                } catch (Exception e) {
                    log.error("基础数据录入-签核设置新增DTD数据失败:", e);
                    // Any failure in either approval step, including a missing template, becomes a
                    // BusinessException carrying the original message, so the caller sees one
                    // error type.
                    throw new BusinessException("BaseEntry Failed to add DTD data! Error message:" + e.getMessage());
                }
            } else {
                // Without approval the config is written as built; with approval
                // activityConfigsApproveCompile writes it under the same code instead.
                super.writeJSON(ac, compiledFilePath, ac.getApplication(), "mongo", "knowledgegraphSystem",
                        "activityConfigs", ac.getCode());
            }

            //写入单据定义(pageDesign)的json文件
            super.writeJSON(pageDesign, compiledFilePath, pageDesign.getApplication(), "mongo", "designer",
                    "pageDesign", pageDesign.getCode());
        }


    }

    /**
     * 将空间节点下的 indexPageUIElement 编译写在应用下的dataMap pageUIElement文件夹下
     */
    private void writeIndexPageUIElement(PageDesign pageDesign, String applicationCode, String compiledFilePath) {
        // Writes nothing unless both the page DSL and its index element are present; the element
        // is serialized to a JSONObject so that version "1.0" and tenantId "SYSTEM" can be added,
        // and it is saved under a random name.
        Dsl pageDsl = pageDesign.getPageDsl();
        if (Objects.nonNull(pageDsl)) {
            PageUIElement indexPageUIElement = pageDsl.getIndexPageUIElement();
            if (Objects.nonNull(indexPageUIElement)) {
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(indexPageUIElement));
                jsonObject.put("version", "1.0");
                jsonObject.put("tenantId", "SYSTEM");
                super.writeJSON(jsonObject, compiledFilePath, applicationCode, "mongo",
                        "datamap", "pageUIElement", IdUtil.fastSimpleUUID());
            }
        }
    }

    /**
     * For "detail" pages it walks each component's content groups, cleaning each outer group's
     * nested "group" list and the "columns" of each entry in its "columnDefs"; for any other page
     * type it walks grid columnDefs and nulls options on SELECT column components that carry an
     * enumKey. All edits happen in place, so the set-back calls only store the same references
     * again.
     */
    private void optionsProcess(Dsl dsl, String pageType) {

        if (Objects.isNull(dsl)) {
            return;
        }

        List<AbstractComponent> layout = dsl.getLayout();
        if (CollectionUtils.isEmpty(layout)) {
            return;
        }

        for (AbstractComponent abstractComponent : layout) {
            // The page type is checked per component, but it is the same for the whole layout, so
            // all components take one branch.
            if (StringUtils.equals(pageType, "detail")) {
                LayoutContent content = abstractComponent.getContent();
                if (Objects.isNull(content)) {
                    continue;
                }
                List<Map<String, Object>> outGroup = content.getGroup();
                if (CollectionUtils.isEmpty(outGroup)) {
                    continue;
                }
                for (Map<String, Object> map : outGroup) {
                    // Unchecked casts: a "group" or "columnDefs" value that is present but not a
                    // list throws ClassCastException at runtime.
                    List<Map<String, Object>> innerGroup = (List<Map<String, Object>>)map.get("group");
                    if (!CollectionUtils.isEmpty(innerGroup)) {
                        processList(innerGroup);
                        map.put("group",innerGroup);
                    }
                    List<Map<String, Object>> columnDefs = (List<Map<String, Object>>)map.get("columnDefs");
                    if (!CollectionUtils.isEmpty(columnDefs)) {
                        for (Map<String, Object> columnDef : columnDefs) {
                            List<Map<String, Object>> columns = (List<Map<String, Object>>)columnDef.get("columns");
                            if (!CollectionUtils.isEmpty(columns)) {
                                processList(columns);
                            }
                        }
                        map.put("columnDefs",columnDefs);
                    }
                }
                content.setGroup(outGroup);
                abstractComponent.setContent(content);
            }else {
                List<GirdColumnDef> columnDefs = abstractComponent.getColumnDefs();
                if (CollectionUtils.isEmpty(columnDefs)) {
                    continue;
                }
                for (GirdColumnDef girdColumnDef : columnDefs) {
                    List<AbstractComponent> columns = girdColumnDef.getColumns();
                    if (CollectionUtils.isEmpty(columns)) {
                        continue;
                    }
                    for (AbstractComponent component : columns) {
                        String type = component.getType();
                        // The type comparison ignores case, so "select" or "Select" also lose
                        // their options, and only when enumKey is non-empty.
                        if (!org.springframework.util.StringUtils.isEmpty(type) && type.equalsIgnoreCase("SELECT") && !org.springframework.util.StringUtils.isEmpty(component.getEnumKey())) {
                            component.setOptions(null);
                        }
                    }
                    girdColumnDef.setColumns(columns);
                }
                abstractComponent.setColumnDefs(columnDefs);
            }
        }
        dsl.setLayout(layout);
    }

    /**
     * Removes the "options" key from every map whose "type" is SELECT in any case and whose
     * "enumKey" is non-empty, e.g. {type:"select", enumKey:"k", options:[...]} keeps type and
     * enumKey only; other maps are untouched.
     */
    private void processList(List<Map<String, Object>> mapList) {
        for (Map<String, Object> map : mapList) {
            // Spring's isEmpty treats null and "" as empty, and String.valueOf turns non-string
            // type values into text before the comparison.
            if (!org.springframework.util.StringUtils.isEmpty(map.get("type")) && String.valueOf(map.get("type")).equalsIgnoreCase("SELECT") && !org.springframework.util.StringUtils.isEmpty(map.get("enumKey"))) {
                map.remove("options");
            }
        }
    }


    /**
     * The group code is fixed per application, e.g. application "demo" gives
     * "baseDataEntry_dataGroup_demo". Existing groups are read from the clone itself, not from the
     * compiled folder, and a new group file is written only when none has that code; the code is
     * returned either way.
     */
    private String generateDataGroup(String gitFilePath, String applicationCode, String compiledFilePath) {
        // 读取dataGroup,如果没有需要新增一条dataGroup
        List<JSONObject> dgList = super.parseMongoData(gitFilePath, applicationCode, "mongo", "datamap", "dataGroup");
        String groupCode = "baseDataEntry_dataGroup_" + applicationCode;
        Boolean hasDataGroup = false;
        if (!CollectionUtils.isEmpty(dgList)) {
            // Scans every group without stopping early; duplicates of the code simply set the flag
            // again.
            for (JSONObject dg : dgList) {
                if (groupCode.equals(dg.getString("code"))) {
                    hasDataGroup = true;
                }
            }
        }

        if (!hasDataGroup) {
            DataGroup dg = new DataGroup();
            dg.setCode(groupCode);
            dg.setName(groupCode);
            dg.setApplication(applicationCode);
            super.writeJSON(dg, compiledFilePath, applicationCode, "mongo", "datamap",
                    "dataGroup", groupCode);
        }
        return groupCode;
    }

    /**
     * Builds the neo4j Activity node and the mongo application relation for the design; both use
     * the simplified-Chinese form name, which may be null.
     */
    private void generateActivity(PageDesign pageDesign, String branch, String applicationCode, String compiledFilePath) {
        // 编译录入单据活动节点
        Form form = pageDesign.getForm();
        MultiLanguageDTO formName = form.getFormName();
        Neo4jActivity acNeo4j = new Neo4jActivity();
        acNeo4j.setBranch(branch);
        acNeo4j.setNameSpace(applicationCode);
        acNeo4j.setCode(pageDesign.getCode());
        // The form name DTO is generic, so each locale value is cast to String; a null locale
        // gives a null name.
        acNeo4j.setName(formName.getZh_CN() == null ? null : (String) formName.getZh_CN());
        acNeo4j.setLabels(Arrays.asList("Activity"));
        acNeo4j.setPattern(DATA_ENTRY);
        // This second call replaces the application code set above, so the written node carries
        // "DataEntry&" plus the design code, e.g. "DataEntry&ORD01".
        acNeo4j.setNameSpace("DataEntry&" + pageDesign.getCode());

        // Types other than the two named here, such as "DOUBLE-DOCUMENT", leave the category
        // unset.
        if ("DESIGNER-SIGN-DOCUMENT".equals(pageDesign.getType())) {
            //签核单据
            acNeo4j.setCategory("DESIGNER-SIGN-DOCUMENT");
        } else if (null == pageDesign.getType() || "DESIGNER-DOCUMENT".equals(pageDesign.getType())) {
            //基础数据录入
            acNeo4j.setCategory("DESIGNER-DOCUMENT");
        }

        // The name map always has all three locale keys; a missing translation is stored as a null
        // value rather than left out.
        Map<String, Map<String, String>> lang = new HashMap<>();
        Map<String, String> nameLang = new HashMap<>();
        nameLang.put("zh_CN", formName.getZh_CN() == null ? null : (String) formName.getZh_CN());
        nameLang.put("zh_TW", formName.getZh_TW() == null ? null : (String) formName.getZh_TW());
        nameLang.put("en_US", formName.getEn_US() == null ? null : (String) formName.getEn_US());
        lang.put("name", nameLang);
        acNeo4j.setLang(lang);

        // Neo4j output uses an empty collection segment and is named by the design code, so a
        // recompile writes the same file name.
        super.writeJSON(acNeo4j, compiledFilePath, applicationCode, "neo4j", "Activity",
                "", acNeo4j.getCode());

        // 编译录入单据应用关联数据
        ApplicationRelation ar = new ApplicationRelation();
        ar.setTenantId("SYSTEM");
        ar.setType("activity");
        ar.setCode(pageDesign.getCode());
        ar.setAppCode(applicationCode);
        ar.setName(formName.getZh_CN() == null ? null : (String) formName.getZh_CN());
        String uuid = GenerateUUID.generatorUUID();
        super.writeJSON(ar, compiledFilePath, applicationCode, "mongo",
                "knowledgegraphSystem", "applicationRelation", uuid);
    }

    /**
     * Moves each DSL's data sources into one shared dataSources map, clears them from the page DTO
     * and sets the page's dataSourceName to the first key. Sign types yield "basic-data" pages,
     * null, DESIGNER-DOCUMENT and DOUBLE-DOCUMENT yield browse and edit pages for PC and mobile,
     * and any other type yields empty maps. A DSL without data sources gives no page; later DSLs
     * overwrite earlier entries with the same key.
     */
    private ActivityConfig generateActivityConfigs(PageDesign pageDesign, String applicationCode) {
        ActivityConfig ac = new ActivityConfig();

        if ("MODEL_DRIVEN".equals(pageDesign.getSourceType())) {
            ac.setName(pageDesign.getName());
        } else {
            Form form = pageDesign.getForm();
            MultiLanguageDTO formName = form.getFormName();
            ac.setName(formName.getZh_CN() == null ? null : (String) formName.getZh_CN());
        }
        // The namespace path uses the same "DataEntry&" plus code form as the Activity node, e.g.
        // "DataEntry&ORD01".
        ac.setCode(pageDesign.getCode());
        ac.setTenantId("SYSTEM");
        ac.setApplication(applicationCode);
        ac.setNamespacePath("DataEntry&" + pageDesign.getCode());
        ac.setAuthorityPrefix(pageDesign.getAuthorityPrefix());
        ac.setDependOnGroundEnd(pageDesign.getDependOnGroundEnd());

        // Only browse and basic pages receive the extended fields; edit pages are stored without
        // them.
        StateManagement extendedFields = pageDesign.getExtendedFields();

        // Common Params Start
        Map<String, Object> dataSources = new HashMap<>();
        Dsl pageDsl = pageDesign.getPageDsl();
        Dsl detailDsl = pageDesign.getDetailDsl();
        DslMobile detailDslMobile = pageDesign.getDetailDslMobile();
        DslMobile pageDslMobile = pageDesign.getPageDslMobile();
        DslDto pageDslDto = new DslDto();
        DslDto detailDslDto = new DslDto();
        DslMobileDto pageDslMobileDto = new DslMobileDto();
        DslMobileDto detailDslMobileDto = new DslMobileDto();
        // Common Params End
        Map<String, Object> pages = new HashMap<>();

        if ("DESIGNER-SIGN-DOCUMENT".equals(pageDesign.getType()) || "SIGN-DOCUMENT".equals(pageDesign.getType())) {
            //签核单据
            if (null != pageDsl && null != pageDsl.getDataSources()) {
                // BeanUtils.copyProperties copies same-named properties shallowly, so the DTO
                // holds the same dataSources map and nested objects as the design's DSL; nulling
                // the DTO field below leaves the DSL's map in place.
                BeanUtils.copyProperties(pageDsl, pageDslDto);
                Map<String, TmQueryAction> pageDslDataSources = pageDslDto.getDataSources();
                dataSources.putAll(pageDslDataSources);
                pageDslDto.setDataSources(null);
                Set<String> dsKey1 = pageDslDataSources.keySet();
                // Takes the first key in the key set's iteration order, or "" for an empty map;
                // e.g. keys {"orders"} give "orders".
                String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                pageDslDto.setDataSourceName(datasn1);
                pageDslDto.setExtendedFields(extendedFields);
                // Sign pages are stored under "basic-data", the key that approveCompile,
                // generatePageView and activityConfigsApproveCompile read for sign types.
                pages.put("basic-data", pageDslDto);
            }
            if (null != pageDslMobile && null != pageDslMobile.getDataSources()) {
                BeanUtils.copyProperties(pageDslMobile, pageDslMobileDto);
                Map<String, TmQueryAction> pageDslMobileDataSources = pageDslMobile.getDataSources();
                dataSources.putAll(pageDslMobileDataSources);
                pageDslMobileDto.setDataSources(null);
                Set<String> dsKey1 = pageDslMobileDataSources.keySet();
                String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                pageDslMobileDto.setDataSourceName(datasn1);
                pageDslMobileDto.setExtendedFields(extendedFields);
                pages.put("basic-data-mobile", pageDslMobileDto);
            }

        } else if (null == pageDesign.getType() || "DESIGNER-DOCUMENT".equals(pageDesign.getType()) || "DOUBLE-DOCUMENT".equals(pageDesign.getType())) {
            //单据/双文档


            if (null != pageDsl && null != pageDsl.getDataSources()) {
                BeanUtils.copyProperties(pageDsl, pageDslDto);
                // move UI-LESS params to dataSources
                Map<String, TmQueryAction> pageDslDataSources = pageDslDto.getDataSources();
                dataSources.putAll(pageDslDataSources);
                pageDslDto.setDataSources(null);
                Set<String> dsKey1 = pageDslDataSources.keySet();
                String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                pageDslDto.setDataSourceName(datasn1);
                pageDslDto.setExtendedFields(extendedFields);
                // Stored under "browse-page", the key that generatePageView turns into the
                // project-detail page.
                pages.put("browse-page", pageDslDto);
            }
            if (null != detailDsl && null != detailDsl.getDataSources()) {
                BeanUtils.copyProperties(detailDsl, detailDslDto);
                // move UI-LESS params to dataSources
                Map<String, TmQueryAction> detailDslDataSources = detailDslDto.getDataSources();
                // putAll lets edit-page entries replace browse-page entries that share a key.
                dataSources.putAll(detailDslDataSources);
                detailDslDto.setDataSources(null);
                Set<String> dsKey2 = detailDslDataSources.keySet();
                String datasn2 = dsKey2.size() > 0 ? dsKey2.toArray()[0].toString() : "";
                detailDslDto.setDataSourceName(datasn2);
                pages.put("edit-page", detailDslDto);
            }
            if (null != pageDslMobile && null != pageDslMobile.getDataSources()) {
                BeanUtils.copyProperties(pageDslMobile, pageDslMobileDto);
                Map<String, TmQueryAction> pageDslMobileDataSources = pageDslMobileDto.getDataSources();
                // 移动端新加dataSources
                dataSources.putAll(pageDslMobileDataSources);
                pageDslMobileDto.setDataSources(null);
                Set<String> dsKey1 = pageDslMobileDataSources.keySet();
                String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                pageDslMobileDto.setDataSourceName(datasn1);
                pageDslMobileDto.setExtendedFields(extendedFields);
                pages.put("browse-page-mobile", pageDslMobileDto);
            }
            if (null != detailDslMobile && null != detailDslMobile.getDataSources()) {
                BeanUtils.copyProperties(detailDslMobile, detailDslMobileDto);
                Map<String, TmQueryAction> detailDslMobileDataSources = detailDslMobileDto.getDataSources();
                dataSources.putAll(detailDslMobileDataSources);
                detailDslMobileDto.setDataSources(null);
                Set<String> dsKey2 = detailDslMobileDataSources.keySet();
                String datasn2 = dsKey2.size() > 0 ? dsKey2.toArray()[0].toString() : "";
                detailDslMobileDto.setDataSourceName(datasn2);
                pages.put("edit-page-mobile", detailDslMobileDto);
            }
        }

        // The shared map holds the data source definitions, while each page keeps only its
        // dataSourceName to refer to them.
        ac.setDataSources(dataSources);
        ac.setPages(pages);
        return ac;
    }


    /**
     * Builds the activity config of a model-driven design. SIGN-DOCUMENT and
     * TREEDATA-SINGLE-DOCUMENT types produce basic-data pages with QUERYPLAN sources renamed to
     * VIEWCODE. Every other type produces browse and edit pages for PC and mobile, where each
     * listed dataSourceName is resolved through its dataViewQuery: "manual" gives VIEWCODE, other
     * types give ESP with parameters read from the stored data view, and no type sets only
     * viewCode. Unlisted names throw BusinessException. PC pages may overwrite shared entries;
     * mobile pages only add missing keys.
     */
    private ActivityConfig generateModelDrivenActivityConfigs(PageDesign pageDesign, String applicationCode, Map<String, DataView> dataViewMap,Application application) {

        // appType only decides whether the index view handling runs for the PC browse page.
        Integer appType = application.getAppType();

        ActivityConfig ac = new ActivityConfig();
        pageDesign.getSimpleModelServiceCode();
        ac.setName(pageDesign.getName());
        ac.setCode(pageDesign.getCode());
        // Falls back to "SYSTEM" when the design's tenant is null or empty.
        ac.setTenantId(StringUtils.isEmpty(pageDesign.getTenantId()) ? "SYSTEM" : pageDesign.getTenantId());
        ac.setApplication(applicationCode);
        ac.setNamespacePath("DataEntry&" + pageDesign.getCode());
        ac.setAuthorityPrefix(pageDesign.getAuthorityPrefix());
        // Only permission definitions that reference components are stored; the chosen definitions
        // are changed in place by the filter.
        ac.setIamCondition(filterRefComponentsButtonPermissions(pageDesign));// 控件按钮权限独立存放
        ac.setDependOnGroundEnd(pageDesign.getDependOnGroundEnd());

        StateManagement extendedFields = pageDesign.getExtendedFields();

        // Common Params Start
        Map<String, Object> dataSources = new HashMap<>();
        Dsl pageDsl = pageDesign.getPageDsl();

        // 签核单据不带浏览界面的查询视图配置
        if(pageDesign.getCategory().equals("SIGN-DOCUMENT")){
            pageDsl.setDataViewQuerys(null);
        }
        Dsl detailDsl = pageDesign.getDetailDsl();
        DslMobile pageDslMobile = pageDesign.getPageDslMobile();
        DslMobile detailDslMobile = pageDesign.getDetailDslMobile();
        DslDto pageDslDto = new DslDto();
        DslDto detailDslDto = new DslDto();
        DslMobileDto pageDslMobileDto = new DslMobileDto();
        DslMobileDto detailDslMobileDto = new DslMobileDto();

        // Set on the PC DTOs directly and on the mobile DSL objects themselves; the mobile value
        // reaches the mobile DTOs through the property copy below.
        pageDslDto.setMasterFromDataSourceName(pageDesign.getMasterFromDataSourceName());
        detailDslDto.setMasterFromDataSourceName(pageDesign.getMasterFromDataSourceName());
        if (pageDslMobile != null){
            pageDslMobile.setMasterFromDataSourceName(pageDesign.getMasterFromDataSourceName());
        }
        if (detailDslMobile != null){
            detailDslMobile.setMasterFromDataSourceName(pageDesign.getMasterFromDataSourceName());
        }

        // Common Params End
        Map<String, Object> pages = new HashMap<>();

        if ("SIGN-DOCUMENT".equals(pageDesign.getType()) || "TREEDATA-SINGLE-DOCUMENT".equals(pageDesign.getType())) {
            //签核单据
            if (null != pageDsl) {
                BeanUtils.copyProperties(pageDsl, pageDslDto);

                if (pageDsl.getDataSources() != null) {
                    // move UI-LESS params to dataSources
                    Map<String, TmQueryAction> pageDslDataSources = pageDslDto.getDataSources();

                    if (CollUtil.isNotEmpty(pageDslDataSources)) {
                        for (String key : pageDslDataSources.keySet()) {
                            TmQueryAction tmQueryAction = pageDslDataSources.get(key);
                            String type = tmQueryAction.getType();
                            // The rename changes the TmQueryAction object shared with the design's
                            // DSL, since the property copy is shallow.
                            if (!org.springframework.util.StringUtils.isEmpty(type) && type.equals("QUERYPLAN")) {
                                tmQueryAction.setType("VIEWCODE");
                            }
                        }
                    }
                    // PC entries go in first and overwrite any key already present.
                    dataSources.putAll(pageDslDataSources);

                    Set<String> dsKey1 = pageDslDataSources.keySet();
                    String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                    pageDslDto.setDataSourceName(datasn1);
                }
                pageDslDto.setDataSources(null);
                pageDslDto.setExtendedFields(extendedFields);
                pages.put("basic-data", pageDslDto);
            }

            if (null != pageDslMobile && null != pageDslMobile.getDataSources()) {
                BeanUtils.copyProperties(pageDslMobile, pageDslMobileDto);
                Map<String, TmQueryAction> pageDslMobileDataSources = pageDslMobileDto.getDataSources();
                // 移动端新加dataSources
                if (CollUtil.isNotEmpty(pageDslMobileDataSources)) {
                    for (String key : pageDslMobileDataSources.keySet()) {
                        TmQueryAction tmQueryAction = pageDslMobileDataSources.get(key);
                        // The mobile type is rewritten even for keys that are skipped below
                        // because the PC page already defined them.
                        if (!org.springframework.util.StringUtils.isEmpty(tmQueryAction.getType()) && tmQueryAction.getType().equals("QUERYPLAN")) {
                            tmQueryAction.setType("VIEWCODE");
                        }
                        // On a key clash the PC definition wins and the mobile one is dropped from
                        // the shared map.
                        if (dataSources.containsKey(key)) {
                            continue;
                        }
                        dataSources.put(key, pageDslMobileDataSources.get(key));
                    }
                }

                pageDslMobileDto.setDataSources(null);
                Set<String> dsKey1 = pageDslMobileDataSources.keySet();
                String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                pageDslMobileDto.setDataSourceName(datasn1);
                pageDslMobileDto.setExtendedFields(extendedFields);
                pages.put("basic-data-mobile", pageDslMobileDto);
            }
        } else {
            //单据/双文档
            if (null != pageDsl && null != pageDsl.getDataSources()) {
                BeanUtils.copyProperties(pageDsl, pageDslDto);
                // move UI-LESS params to dataSources
                Map<String, TmQueryAction> pageDslDataSources = pageDslDto.getDataSources();


                String indexDataSourceKey = null;
                // dataSourceNames lists the sources the browse page uses; each must be a key of
                // the page's data source map, e.g. ["orders"] requires an "orders" entry.
                List<String> dataSourceNames = pageDslDto.getDataSourceNames();
                if (CollUtil.isNotEmpty(dataSourceNames) && CollUtil.isNotEmpty(pageDslDataSources)) {
                    for (String dataSourceName : dataSourceNames) {

                        TmQueryAction tmQueryAction = pageDslDataSources.get(dataSourceName);

                        if( Objects.isNull(pageDslDataSources.get(dataSourceName))){
                            throw new BusinessException("浏览界面使用的 datasourceName 与数据源dataSources中的key不匹配, 作业code=" + pageDesign.getCode() );
                        }
                        // The entry's dataViewQuery decides how the source is resolved: its "type"
                        // chooses the branch and its "code" names the data view.
                        JSONObject dataViewQuery = pageDslDataSources.get(dataSourceName).getDataViewQuery();
                        String type = dataViewQuery.getString("type");


                        if(!org.springframework.util.StringUtils.isEmpty(type)){
                            if(type.equals("manual")){
                                // Manual queries become VIEWCODE, except that the dataview get
                                // action id switches them to ESP.
                                tmQueryAction.setType("VIEWCODE");

                                String actionId = tmQueryAction.getActionId();
                                if("esp_modeldriven.commons.eai.dataview.get".equals(actionId)){
                                    tmQueryAction.setType("ESP");
                                }
                            }else {
                                // Every non-manual, non-empty type becomes ESP; when no data view
                                // has the code, the entry keeps type ESP but gets no viewCode or
                                // paras and the loop moves on.
                                tmQueryAction.setType("ESP");
                                Map<String, Object> paras = new HashMap<>();
                                String code = dataViewQuery.getString("code");
                                DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(code)));
                                if(Objects.isNull(dataView)){
                                    continue;
                                }
                                tmQueryAction.setViewCode(code);
                                List<DataViewCondition> queryConditions = dataView.getQueryConditions();
                                List<DataViewOrder> orderList = dataView.getOrderList();
                                if(CollUtil.isNotEmpty(orderList)){
                                    // Each view order maps order to sort_seq, schema to sort_field
                                    // and orderType to sort_type, e.g. {order:1,
                                    // schema:"create_date", orderType:"desc"} gives {sort_seq:1,
                                    // sort_field:"create_date", sort_type:"desc"}; empty lists
                                    // leave sort_info or search_info out.
                                    List<DataDealOrder> dataDealOrderList = new ArrayList<>();
                                    for (DataViewOrder dataViewOrder : orderList) {
                                        DataDealOrder dataDealOrder = new DataDealOrder();
                                        dataDealOrder.setSort_seq(dataViewOrder.getOrder());
                                        dataDealOrder.setSort_field(dataViewOrder.getSchema());
                                        dataDealOrder.setSort_type(dataViewOrder.getOrderType());
                                        dataDealOrderList.add(dataDealOrder);
                                    }
                                    paras.put("sort_info", dataDealOrderList);
                                }
                                if(CollUtil.isNotEmpty(queryConditions)){
                                    paras.put("search_info", queryConditions);
                                }
                                // Any paras the entry had before are replaced by this map, which
                                // may be empty.
                                tmQueryAction.setParas(paras);

                                // Action ids starting with "DataView_" or "DV_" are replaced by
                                // "esp_" plus the service name, e.g. service "order.get" gives
                                // "esp_order.get"; other ids stay.
                                if (Objects.nonNull(tmQueryAction.getActionId())
                                        && (tmQueryAction.getActionId().startsWith("DataView_")
                                        || tmQueryAction.getActionId().startsWith("DV_"))) {
                                    tmQueryAction.setActionId("esp_" + tmQueryAction.getServiceName());
                                }
                            }
                        }else {
                            // With no query type only the view code is set and the entry's type
                            // stays as designed.
                            String code = dataViewQuery.getString("code");
                            tmQueryAction.setViewCode(code);
                        }

                    }
                    String modelType = pageDesign.getModelType();

                    /**
                     * TTT中 主数据数据治理的浏览界面 当查询条件配置器同时配置了索引视图和其他视图时，产品需求：如果没有视图分组，需要把索引视图添加为视图分组，每次交易查询视图放置到视图组中
                     */
                    if (AppTypeEnum.TYPE_TTT.getAppType().equals(appType) && !ModelTypeEnum.API.getType().equals(modelType)) {
                        List<String> groupSchemaList = pageDesign.getPageDsl().getGroupSchemaList();//视图分组

                        boolean indexFlag = false;
                        // Any listed name containing "_index" marks the index view as present;
                        // every name is checked.
                        for (String dataSourceName : dataSourceNames) {
                            //索引映射视图存在
                            if (dataSourceName.contains("_index")) {
                                indexFlag = true;
                            }
                        }
                        if (indexFlag) {//索引映射视图存在
                            if (CollUtil.isEmpty(groupSchemaList)) {//未配置视图分组, 需要从指定位置获取索引映射对象
                                /**
                                 * 只添加索引映射视图的情况下，会执行到这里
                                 * groupSchemaList 为 空时，datasourceName 为 [index]
                                 * dataSources 中为 设计的单据编码_index,固定
                                 */
                                Map<String, TmQueryAction> indexDataSources = PageDesignUtils.generateIndexRowDataDataSource(pageDesign.getCode());
                                // With no view groups the generated index data source map replaces
                                // the local map entirely, so the entries resolved above are not
                                // merged and the page's dataSourceName becomes the generated map's
                                // first key.
                                pageDslDataSources = indexDataSources;

                            } else {//已配置视图分组
                                /**
                                 * 既配置了索引映射视图又配置了其他视图的时候问题
                                 * 1. 查看是否有单据编码_index 的索引映射视图
                                 * dataViewList 放入当前视图分组
                                 */
                                Map<String, TmQueryAction> pageDslDataSource = pageDesign.getPageDsl().getDataSources();
                                // Looks up "<design code>_index", e.g. "ORD01_index", in the
                                // design's own DSL map, which the DTO shares; if it uses the
                                // dataview get action, its paras become type "total" plus the
                                // group list, replacing any paras set in the loop.
                                TmQueryAction indexTmQueryAction = pageDslDataSource.get(pageDesign.getCode() + "_index");

                                if (Objects.nonNull(indexTmQueryAction)
                                        && "esp_modeldriven.commons.eai.dataview.get".equals(indexTmQueryAction.getActionId())) {
                                    Map<String, Object> paras = new HashMap<>();
                                    paras.put("type", "total");
                                    paras.put("dataViewList", groupSchemaList);
                                    indexTmQueryAction.setParas(paras);
                                }
                                pageDslDataSources = pageDslDataSource;
                            }
                        }
                    }
                } else {
                    /**
                     * 如果 设计的 dataSourceNames 为空，说明不是主数据浏览界面
                     */
                    if (org.springframework.util.StringUtils.isEmpty(pageDesign.getBusinessCode()) ||
                            ModelTypeEnum.API.getType().equals(pageDesign.getModelType())) {

                        if (CollUtil.isNotEmpty(pageDslDataSources)) {
                            dataSources.putAll(pageDslDataSources);
                        }
                    }
                }
                // Adds the resolved entries to the shared map; PC browse entries go in first, so
                // later PC edit entries can overwrite them and mobile entries cannot.
                if (CollUtil.isNotEmpty(pageDslDataSources)) {
                    dataSources.putAll(pageDslDataSources);
                }
                pageDslDto.setDataSources(null);

                // The name is taken before the business-code check below, which may clear it
                // again.
                Set<String> dsKey1 = pageDslDataSources.keySet();
                String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                pageDslDto.setDataSourceName(datasn1);
                pageDslDto.setExtendedFields(extendedFields);

                // A design with a business code that is not an API model keeps its browse page
                // without layout or dataSourceName, while its data sources are still merged.
                if (!org.springframework.util.StringUtils.isEmpty(pageDesign.getBusinessCode()) && !ModelTypeEnum.API.getType().equals(pageDesign.getModelType())) {
                    pageDslDto.setLayout(null);
                    pageDslDto.setDataSourceName(null);
                }

                //增加交易类型数据处理
               if (ModelTypeEnum.TRANSACTION.getType().equals(pageDesign.getModelType())){
                   //交易类型处理
                   //主单数据删除
                   List<TmAction> submitActions = pageDslDto.getSubmitActions();
                   if(!CollectionUtils.isEmpty(submitActions)){
                       for (TmAction tmAction : submitActions) {
                           // Only "basic-data-delete" actions get the status condition; other
                           // submit actions keep their own conditions and triggers.
                           if("basic-data-delete".equals(tmAction.getActionType())){
                               tmAction.setCondition(MANAGE_STATUS_TRIGGER_CONDITION);
                               tmAction.setTrigger(Arrays.asList("init","dataChanged"));
                           }
                       }
                   }
               }

                if (CollectionUtil.isNotEmpty(dataSourceNames) && StrUtil.isNotEmpty(indexDataSourceKey)) {
                    dataSourceNames.add(0,indexDataSourceKey);
                    pageDslDto.setDataSourceNames(dataSourceNames);
                }
                pages.put("browse-page", pageDslDto);
            }

            /**
             * 有页面编辑界面不能用 但是需要生成数据源，因为又业务主数据要获取到数据源
             */
            if (null != detailDsl && (null != detailDsl.getDataSources() || Boolean.TRUE.equals(pageDesign.getComeFromBusinessFlag()))) {
                BeanUtils.copyProperties(detailDsl, detailDslDto);
                // move UI-LESS params to dataSources
                Map<String, TmQueryAction> detailDslDataSources = detailDslDto.getDataSources() == null ? new HashMap<>() : detailDslDto.getDataSources();


                List<String> dataSourceNames = detailDslDto.getDataSourceNames();
                // Edit-page resolution differs from browse: "api" reads the raw conditionList and
                // orderList, other non-empty types are left untouched, and an empty type becomes
                // ESP with the view code.
                if (CollUtil.isNotEmpty(dataSourceNames) && CollUtil.isNotEmpty(detailDslDataSources)) {
                    for (String dataSourceName : dataSourceNames) {

                        TmQueryAction tmQueryAction = detailDslDataSources.get(dataSourceName);
                        if( Objects.isNull(detailDslDataSources.get(dataSourceName))){
                            throw new BusinessException("编辑界面使用的 datasourceName 与数据源dataSources中的key不匹配, 作业code=" + pageDesign.getCode() );
                        }
                        JSONObject dataViewQuery = detailDslDataSources.get(dataSourceName).getDataViewQuery();
                        String type = dataViewQuery.getString("type");

                        if(!org.springframework.util.StringUtils.isEmpty(type)){
                            if(type.equals("manual")){
                                tmQueryAction.setType("VIEWCODE");
                            }else if(type.equals("api")){
                                tmQueryAction.setType("ESP");
                                Map<String,Object> paras = new HashMap<>();
                                String code = dataViewQuery.getString("code");
                                tmQueryAction.setViewCode(code);
                                DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(code)));
                                List<Map<String, Object>> conditionList = dataView.getConditionList();
                                List<DataViewOrder> orderList = dataView.getOrderList();
                                paras.put("search_info", conditionList);
                                // Orders are stored as the view's raw order list here, not
                                // converted to sort_seq, sort_field and sort_type as on browse
                                // pages.
                                paras.put("sort_info", orderList);
                                tmQueryAction.setParas(paras);
                            }
                        }else {
                            tmQueryAction.setType("ESP");
                            String code = dataViewQuery.getString("code");
                            tmQueryAction.setViewCode(code);
                        }
                    }
                }

                // Edit entries overwrite browse entries with the same key in the shared map.
                dataSources.putAll(detailDslDataSources);
                detailDslDto.setDataSources(null);

                Set<String> dsKey2 = detailDslDataSources.keySet();
                String datasn2 = dsKey2.size() > 0 ? dsKey2.toArray()[0].toString() : "";
                detailDslDto.setDataSourceName(datasn2);


                if (ModelTypeEnum.TRANSACTION.getType().equals(pageDesign.getModelType())){
                    //交易型主数据
                    //主单数据保存，删除
                    List<TmAction> submitActions = detailDslDto.getSubmitActions();
                    if(!CollectionUtils.isEmpty(submitActions)){
                        for (TmAction tmAction : submitActions) {
                            // On the edit page both delete and combine-save actions get the status
                            // condition and the init and dataChanged triggers.
                            if("basic-data-delete".equals(tmAction.getActionType()) || "basic-data-combine-save".equals(tmAction.getActionType())){
                                tmAction.setCondition(MANAGE_STATUS_TRIGGER_CONDITION);
                                tmAction.setTrigger(Arrays.asList("init","dataChanged"));
                            }
                        }
                    }
                }
                // For each operation whose openWindowDefine.allAction has a non-empty viewCode,
                // every action parameter name is prefixed, e.g. "id" becomes
                // "queryConditionValues.id"; the renaming is applied to the objects JSON.toJSON
                // returns.
                List<Object> operations = detailDslDto.getOperations();

                if(CollUtil.isNotEmpty(operations)){
                    for (Object operation : operations) {
                        JSONObject operationJsonObject = (JSONObject) JSON.toJSON(operation);
                        Object openWindowDefine = operationJsonObject.get("openWindowDefine");
                        if (openWindowDefine != null) {
                            JSONObject openWindowDefineJsonObject = (JSONObject) JSON.toJSON(openWindowDefine);
                            Object allActionObject = openWindowDefineJsonObject.get("allAction");
                            if (allActionObject != null){
                                JSONObject allActionJsonObject = (JSONObject) JSON.toJSON(allActionObject);

                                String viewCode = allActionJsonObject.getString("viewCode");
                                if(!org.springframework.util.StringUtils.isEmpty(viewCode)){
                                    JSONArray actionParams = allActionJsonObject.getJSONArray("actionParams");
                                    if( Objects.nonNull(actionParams)){
                                        for (Object actionParam : actionParams) {
                                            JSONObject actionParamJsonObject = (JSONObject) JSON.toJSON(actionParam);
                                            String name = actionParamJsonObject.getString("name");
                                            name = "queryConditionValues."+name;
                                            actionParamJsonObject.put("name",name);
                                        }
                                        allActionJsonObject.put("actionParams",actionParams);
                                    }

                                    openWindowDefineJsonObject.put("allAction",allActionObject);
                                    operationJsonObject.put("openWindowDefine",openWindowDefineJsonObject);
                                }

                            }
                        }
                    }
                }
                pages.put("edit-page", detailDslDto);
            }

            if (null != pageDslMobile && null != pageDslMobile.getDataSources()) {
                BeanUtils.copyProperties(pageDslMobile, pageDslMobileDto);
                Map<String, TmQueryAction> pageDslMobileDataSources = pageDslMobileDto.getDataSources();

                // 移动端新加dataSources
                if (org.springframework.util.StringUtils.isEmpty(pageDesign.getBusinessCode()) && MapUtils.isNotEmpty(pageDslMobileDataSources)) {
                    for (Map.Entry<String, TmQueryAction> entry : pageDslMobileDataSources.entrySet()) {
                        if (!dataSources.containsKey(entry.getKey())) {
                            dataSources.put(entry.getKey(), entry.getValue());
                        }
                    }
                }

                // Resolution matches the PC browse page, except that manual queries always become
                // VIEWCODE and the stored data view is read without a presence check.
                List<String> dataSourceNames = pageDslMobileDto.getDataSourceNames();
                if (CollUtil.isNotEmpty(dataSourceNames) && CollUtil.isNotEmpty(pageDslMobileDataSources)) {
                    for (String dataSourceName : dataSourceNames) {
                        TmQueryAction tmQueryAction = pageDslMobileDataSources.get(dataSourceName);

                        if( Objects.isNull(pageDslMobileDataSources.get(dataSourceName))){
                            throw new BusinessException("移动端浏览界面使用的 datasourceName 与数据源dataSources中的key不匹配, 作业code=" + pageDesign.getCode() );
                        }
                        JSONObject dataViewQuery = pageDslMobileDataSources.get(dataSourceName).getDataViewQuery();
                        String type = dataViewQuery.getString("type");

                        if(StrUtil.isNotEmpty(type)){
                            if(type.equals("manual")){
                                tmQueryAction.setType("VIEWCODE");
                            }else {
                                tmQueryAction.setType("ESP");
                                Map<String, Object> paras = new HashMap<>();
                                String code = dataViewQuery.getString("code");
                                tmQueryAction.setViewCode(code);
                                DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(code)));
                                List<DataViewCondition> queryConditions = dataView.getQueryConditions();
                                List<DataViewOrder> orderList = dataView.getOrderList();
                                if(CollUtil.isNotEmpty(orderList)){
                                    List<DataDealOrder> dataDealOrderList = new ArrayList<>();
                                    for (DataViewOrder dataViewOrder : orderList) {
                                        DataDealOrder dataDealOrder = new DataDealOrder();
                                        dataDealOrder.setSort_seq(dataViewOrder.getOrder());
                                        dataDealOrder.setSort_field(dataViewOrder.getSchema());
                                        dataDealOrder.setSort_type(dataViewOrder.getOrderType());
                                        dataDealOrderList.add(dataDealOrder);
                                    }
                                    paras.put("sort_info", dataDealOrderList);
                                }
                                if(CollUtil.isNotEmpty(queryConditions)){
                                    paras.put("search_info", queryConditions);
                                }
                                tmQueryAction.setParas(paras);
                                if (Objects.nonNull(tmQueryAction.getActionId())
                                        && (tmQueryAction.getActionId().startsWith("DataView_")
                                        || tmQueryAction.getActionId().startsWith("DV_"))) {
                                    tmQueryAction.setActionId("esp_" + tmQueryAction.getServiceName());
                                }
                            }
                        }else {
                            String code = dataViewQuery.getString("code");
                            tmQueryAction.setViewCode(code);
                        }

                    }

                    // After resolution the mobile entries fill in only keys still missing from the
                    // shared map.
                    if (CollUtil.isNotEmpty(pageDslMobileDataSources)) {
                        for (String key : pageDslMobileDataSources.keySet()) {
                            if (dataSources.containsKey(key)) {
                                continue;
                            }
                            dataSources.put(key, pageDslMobileDataSources.get(key));
                        }
                    }

                } else {
                    // Without listed names, mobile entries are added only for designs lacking a
                    // business code or using the API model, again without overwriting.
                    if ((org.springframework.util.StringUtils.isEmpty(pageDesign.getBusinessCode()) || ModelTypeEnum.API.getType().equals(pageDesign.getModelType()))&& CollUtil.isNotEmpty(pageDslMobileDataSources)) {
                        for (String key : pageDslMobileDataSources.keySet()) {
                            if (dataSources.containsKey(key)) {
                                continue;
                            }
                            dataSources.put(key, pageDslMobileDataSources.get(key));
                        }
                    }
                }
                pageDslMobileDto.setDataSources(null);

                Set<String> dsKey1 = pageDslMobileDataSources.keySet();
                String datasn1 = dsKey1.size() > 0 ? dsKey1.toArray()[0].toString() : "";
                pageDslMobileDto.setDataSourceName(datasn1);
                pageDslMobileDto.setExtendedFields(extendedFields);


                if(Objects.nonNull(pageDsl)){
                    pageDslMobileDto.setDataViewQuerys(pageDsl.getDataViewQuerys()); // 绑定 pc 浏览界面的querypan配置
                }

                // Unlike the PC page, any business code drops the mobile layout and
                // dataSourceName, whatever the model type.
                if (!org.springframework.util.StringUtils.isEmpty(pageDesign.getBusinessCode())) {
                    pageDslMobileDto.setLayout(null);
                    pageDslMobileDto.setDataSourceName(null);
                }

                pages.put("browse-page-mobile", pageDslMobileDto);
            }
            if (null != detailDslMobile && null != detailDslMobile.getDataSources()) {
                BeanUtils.copyProperties(detailDslMobile, detailDslMobileDto);
                Map<String, TmQueryAction> detailDslMobileDataSources = detailDslMobileDto.getDataSources();

                // 移动端新加dataSources
                if (MapUtils.isNotEmpty(detailDslMobileDataSources)) {
                    for (Map.Entry<String, TmQueryAction> entry : detailDslMobileDataSources.entrySet()) {
                        if (!dataSources.containsKey(entry.getKey())) {
                            dataSources.put(entry.getKey(), entry.getValue());
                        }
                    }
                }


                List<String> dataSourceNames = detailDslMobileDto.getDataSourceNames();
                if (CollUtil.isNotEmpty(dataSourceNames) && CollUtil.isNotEmpty(detailDslMobileDataSources)) {
                    for (String dataSourceName : dataSourceNames) {

                        TmQueryAction tmQueryAction = detailDslMobileDataSources.get(dataSourceName);

                        if( Objects.isNull(detailDslMobileDataSources.get(dataSourceName))){
                            throw new BusinessException("移动端编辑界面使用的 datasourceName 与数据源dataSources中的key不匹配, 作业code=" + pageDesign.getCode() );
                        }
                        JSONObject dataViewQuery = detailDslMobileDataSources.get(dataSourceName).getDataViewQuery();
                        String type = dataViewQuery.getString("type");

                        // Same edit-page rules as on PC: manual gives VIEWCODE, "api" gives ESP
                        // with raw conditions and orders, and an empty type gives ESP with the
                        // view code.
                        if(!org.springframework.util.StringUtils.isEmpty(type)){
                            if(type.equals("manual")){
                                tmQueryAction.setType("VIEWCODE");
                            }else if(type.equals("api")){
                                tmQueryAction.setType("ESP");
                                Map<String, Object> paras = new HashMap<>();
                                String code = dataViewQuery.getString("code");
                                tmQueryAction.setViewCode(code);
                                DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(code)));
                                List<Map<String, Object>> conditionList = dataView.getConditionList();
                                List<DataViewOrder> orderList = dataView.getOrderList();
                                paras.put("search_info", conditionList);
                                paras.put("sort_info", orderList);
                                tmQueryAction.setParas(paras);
                            }
                        }else {
                            tmQueryAction.setType("ESP");
                            String code = dataViewQuery.getString("code");
                            tmQueryAction.setViewCode(code);
                        }
                    }
                }

                if (CollUtil.isNotEmpty(detailDslMobileDataSources)) {
                    for (String key : detailDslMobileDataSources.keySet()) {
                        if (dataSources.containsKey(key)) {
                            continue;
                        }
                        dataSources.put(key, detailDslMobileDataSources.get(key));
                    }
                }

                detailDslMobileDto.setDataSources(null);

                Set<String> dsKey2 = detailDslMobileDataSources.keySet();
                String datasn2 = dsKey2.size() > 0 ? dsKey2.toArray()[0].toString() : "";
                detailDslMobileDto.setDataSourceName(datasn2);
                pages.put("edit-page-mobile", detailDslMobileDto);
            }
        }

        // dataViewMap is not read here; data views are fetched by code through the DAO instead.
        ac.setDataSources(dataSources);
        ac.setPages(pages);
        return ac;
    }

    /**
     * 过滤出引用类型的控件权限
     */
    private List<ButtonPermissionDefinition> filterRefComponentsButtonPermissions(PageDesign pageDesign) {
        List<ButtonPermissionDefinition> iamConditionRefs = new ArrayList<>();

        String category = pageDesign.getCategory();

        // 先锁定页面是否属于基准库复制后customize,是才进行过滤
        // 签核型单据则只过滤引用控件
        Boolean pageIsCustomize = false;
        if (pageDesign.getPageDsl() != null) {
            // A null flag counts as false; when a page DSL exists, the detail DSL's flag is not
            // checked at all.
            boolean isCustomize = pageDesign.getPageDsl().getIsCustomize() != null ? pageDesign.getPageDsl().getIsCustomize() : false;
            if (isCustomize) {
                pageIsCustomize = true;
            }
        } else if (pageDesign.getDetailDsl() != null) {
            boolean isCustomize = pageDesign.getDetailDsl().getIsCustomize() != null ? pageDesign.getDetailDsl().getIsCustomize() : false;
            if (isCustomize) {
                pageIsCustomize = true;
            }
        }

        List<ButtonPermissionDefinition> iamConditions = pageDesign.getIamCondition();
        if (CollectionUtil.isNotEmpty(iamConditions)) {
            for (ButtonPermissionDefinition permissionDefinition : iamConditions) {
                List<ButtonPermissionDefinition.ComponentData> refComponents = permissionDefinition.getRefComponents();
                if (CollectionUtil.isNotEmpty(refComponents)) {
                    boolean isAdd = true;
                    if (pageIsCustomize) {
                        if (category.equals("SIGN-DOCUMENT")) {
                            //单据引用的控件是扩充字段才算在范围内
                            isAdd = refComponents.stream().anyMatch(
                                    e -> Boolean.TRUE.equals(e.getIsCustomize())
                            );
                        } else {
                            //详情页引用的扩充控件且为pc的详情页界面才且只需要过滤出该部分
                            isAdd = refComponents.stream().allMatch(
                                    e -> Boolean.TRUE.equals(e.getIsCustomize())
                                            && "PC".equals(e.getPlatform())
                                            && "edit-page".equals(e.getPageCode())
                            );
                        }
                    }
                    // Definitions without referenced components never reach this point, so they
                    // are left out of the result.
                    if (isAdd) {
                        permissionDefinition.setRefComponents(null);
                        permissionDefinition.setIsFromAthena(true);
                        iamConditionRefs.add(permissionDefinition);
                    }
                }
            }
        }

        return iamConditionRefs;
    }


    /**
     * Copies name and lang from the map entry with the same code onto each query view, in place;
     * views with no entry keep their values, and a null or empty list or map returns at once.
     */
    private void dataViewProcess(List<DataView> dataViewQuerys, Map<String, DataView> dataViewMap) {
        if (CollectionUtils.isEmpty(dataViewQuerys)) {
            return;
        }
        if (CollectionUtils.isEmpty(dataViewMap)) {
            return;
        }
        for (DataView dataView : dataViewQuerys) {
            DataView view = dataViewMap.get(dataView.getCode());
            if (Objects.isNull(view)) {
                continue;
            }
            dataView.setName(view.getName());
            dataView.setLang(view.getLang());
        }
    }

    /**
     * Uses designer_sign_document templates for DESIGNER-SIGN-DOCUMENT and designer_document
     * templates for null or DESIGNER-DOCUMENT. The approval activity gets the design's approve
     * settings under its config, then the data-combine, review and terminate activities, data
     * description, four data states, two flows, two projects and the begin task are written, each
     * named by its filled template's code. The sign type adds two more activities; finally the
     * page view and the approval task are written.
     */
    private void approveCompile(PageDesign pageDesign, String compiledFilePath, String groupCode, ActivityConfig ac, String type) {
        // 编译签核流程所需要的dtd
        // 待办model 活动
        Form form = pageDesign.getForm();
        String name = form.getFormName().getZh_CN() == null ? null : form.getFormName().getZh_CN();
        // These four values replace #{code}, #{name}, #{appCode} and #{groupCode} in every
        // template this method fills.
        TemplateVariableDto templateVariable = TemplateVariableDto.builder().code(pageDesign.getCode()).name(name)
                .appCode(pageDesign.getApplication()).groupCode(groupCode).build();
        JSONObject approveActivity = new JSONObject();
        if ("DESIGNER-SIGN-DOCUMENT".equals(type)) {
            approveActivity = generateByTemplate("template/designer_sign_document/datamap/activity/approve_activity_#{code}.json", templateVariable);
        } else if (null == type || "DESIGNER-DOCUMENT".equals(type)) {
            approveActivity = generateByTemplate("template/designer_document/datamap/activity/approve_activity_#{code}.json", templateVariable);
        }

        // The template must contain a "config" object; the design's approve settings are stored
        // inside it so that the written activity carries them.
        JSONObject config = approveActivity.getJSONObject("config");
        config.put("approve", pageDesign.getApprove());
        super.writeJSON(approveActivity, compiledFilePath, pageDesign.getApplication(), "mongo",
                "datamap", "activity", approveActivity.getString("code"));


        // 数据整合model 活动
        generateSingleFileInDataMap("activity", "dataCombin_activity_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // 签核复核model 活动
        generateSingleFileInDataMap("activity", "data_review_activity_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // 签核终止model 活动
        generateSingleFileInDataMap("activity", "data_terminated_activity_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // 签核数据描述
        generateSingleFileInDataMap("dataDescription", "approve_dd_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // 已录入state
        generateSingleFileInDataMap("dataState", "entered_ds_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);
        // 复核中state
        generateSingleFileInDataMap("dataState", "reviewed_ds_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);
        // 已终止state
        generateSingleFileInDataMap("dataState", "terminated_ds_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);
        // 待复核state
        generateSingleFileInDataMap("dataState", "toBeReviewed_ds_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // 签核流程flow
        generateSingleFileInDataMap("flowGraph", "approve_task_#{code}_flow.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);
        // 发起复核流程flow
        generateSingleFileInDataMap("flowGraph", "approveBegain_task_#{code}_flow.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // project
        generateSingleFileInDataMap("project", "approveMainline_pro_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);
        generateSingleFileInDataMap("project", "approveUser_pro_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // task
        generateSingleFileInDataMap("task", "approveBegain_task_#{code}.json", compiledFilePath,
                templateVariable, pageDesign.getApplication(), type);

        // 签核任务
        JSONObject approveTask = new JSONObject();
        if ("DESIGNER-SIGN-DOCUMENT".equals(type)) {
            generateSingleFileInDataMap("activity", "approve_activity_pre_#{code}.json", compiledFilePath,
                    templateVariable, pageDesign.getApplication(), type);
            generateSingleFileInDataMap("activity", "dataGroupById_activity_#{code}.json", compiledFilePath,
                    templateVariable, pageDesign.getApplication(), type);
            // The sign type reads its approval task from a different template and also writes the
            // pre-approval and group-by-id activities above.
            approveTask = generateByTemplate("template/designer_sign_document/datamap/task/approve_task_#{code}.json", templateVariable);
        } else if (null == type || "DESIGNER-DOCUMENT".equals(type)) {
            approveTask = generateByTemplate("template/designer_document/datamap/task/approve_task_#{code}.json", templateVariable);
        }

        // PageView
        generatePageView(approveTask.getString("code"), approveTask.getString("name"), pageDesign.getApplication(), compiledFilePath,
                ac, pageDesign.getFieldAuth(), type);

        // The task is written last, after the page view built from its code.
        super.writeJSON(approveTask, compiledFilePath, pageDesign.getApplication(), "mongo",
                "datamap", "task", approveTask.getString("code"));
    }

    /**
     * The path is the template root for the type plus "datamap", the folder and the file name,
     * e.g. "dataState" and "entered_ds_#{code}.json" with DESIGNER-DOCUMENT give
     * "template/designer_document/datamap/dataState/entered_ds_#{code}.json"; the folder also
     * names the output collection.
     */
    private void generateSingleFileInDataMap(String floder, String fileName, String compiledFilePath,
                                             TemplateVariableDto templateVariable, String appCode, String type) {
        String path = "";
        if ("DESIGNER-SIGN-DOCUMENT".equals(type)) {
            path = "template/designer_sign_document/datamap/" + floder + File.separator + fileName;
        } else if (null == type || "DESIGNER-DOCUMENT".equals(type)) {
            path = "template/designer_document/datamap/" + floder + File.separator + fileName;
        }
        JSONObject jsonObject = generateByTemplate(path, templateVariable);
        super.writeJSON(jsonObject, compiledFilePath, appCode, "mongo", "datamap", floder,
                jsonObject.getString("code"));
    }

    /**
     * Builds the approval page view from the activity config's pages. Project pages are read-only
     * copies of browse or basic pages fetching through "lcdp/formRuntime/getList"; task pages are
     * editable copies with the approval actions and hidden fields, fetching through
     * "lcdp/formRuntime/get". Data source keys are each page's dataSourceName, so pages sharing a
     * name overwrite each other's entry.
     */
    private void generatePageView(String taskCode, String name, String appCode,
                                  String compiledFilePath, ActivityConfig ac, List<FormFieldAuth> fieldAuth, String type) {

        Map<String, Object> pages = ac.getPages();

        // PageView
        PageView pageView = new PageView();
        pageView.setTaskCode(taskCode);
        pageView.setCode(taskCode);
        pageView.setName(name);
        pageView.setApplication(appCode);
        pageView.setTenantId("SYSTEM");

        // Base data source: query_info is passed from the process variable of the same name,
        // records are keyed by "id", and the type is LCDP.
        Map<String, Object> dataSource = new HashMap<>();
        ActionParameterMapping dataSourcePm = new ActionParameterMapping();
        dataSourcePm.setName("query_info");
        dataSourcePm.setValue("query_info");
        dataSourcePm.setType("PROCESS_VARIABLE");
        dataSource.put("actionParams", Collections.singletonList(dataSourcePm));
        dataSource.put("dataKeys", Arrays.asList("id"));
        dataSource.put("type", "LCDP");
        dataSource.put("url", "lcdp/formRuntime/get");

        Map<String, Object> dataSources = new HashMap<>();
        Map<String, Object> pageViewPages = new HashMap<>();
        if ("DESIGNER-SIGN-DOCUMENT".equals(type)) {
            //签核单据 生成project-detail和task-detail
            //project-detail 特殊处理为过程中
            DslDto pageDslDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("basic-data")),
                    DslDto.class);
            Map<String, Object> dataSourceProj = new HashMap<>();
            // Project pages get a copy with the list URL, so changing it does not alter the base
            // map used by task pages.
            dataSourceProj.putAll(dataSource);
            dataSourceProj.put("url", "lcdp/formRuntime/getList");
            dataSources.put(pageDslDto.getDataSourceName(), dataSourceProj);
            // projectDetail is the same object as pageDslDto; the edits below change that parsed
            // copy, not the config's page.
            DslDto projectDetail = pageDslDto;
            projectDetail.setSubmitActions(null);
            projectDetail.setEnablePaging(null);
            projectDetail.setOperations(null);
            // Marks every layout group entry as not editable; the layout must be non-null.
            disabledField(projectDetail.getLayout());
            pageViewPages.put("project-detail", projectDetail);

            //task-detail
            DslDto taskDetail = JSONObject.parseObject(JSONObject.toJSONString(pages.get("basic-data")),
                    DslDto.class);
            taskDetail.setEnablePaging(null);
            taskDetail.setOperations(null);
            taskDetail.setRules(null);
            disabledField(taskDetail.getLayout());
            // The same action list object is given to the mobile task page below.
            List<TmAction> submitActions = generateApproveSubmitAction();
            taskDetail.setSubmitActions(submitActions);
            // Task pages hide fields flagged in the design's field permissions, on top of each
            // layout item's own hidden fields.
            List<AbstractComponent> layoutTask = hideLayoutField(taskDetail.getLayout(), fieldAuth);
            taskDetail.setLayout(layoutTask);
            pageViewPages.put("task-detail", taskDetail);

            /*移动端*/
            if(pages.get("basic-data-mobile") != null){
                //移动端project-detail-mobile
                DslMobileDto pageDslMobileDto =
                        JSONObject.parseObject(JSONObject.toJSONString(pages.get("basic-data-mobile")),
                                DslMobileDto.class);
                Map<String, Object> dataSourceProjMobile = new HashMap<>();
                dataSourceProjMobile.putAll(dataSource);
                dataSourceProjMobile.put("url", "lcdp/formRuntime/getList");
                dataSources.put(pageDslMobileDto.getDataSourceName(), dataSourceProjMobile);
                DslMobileDto projectDetailMobile = pageDslMobileDto;
                projectDetailMobile.setSubmitActions(null);
                projectDetailMobile.setEnablePaging(null);
                projectDetailMobile.setOperations(null);
                pageViewPages.put("project-detail-mobile", projectDetailMobile);

                //移动端task-detail-mobile
                DslMobileDto taskDetailMobile = JSONObject.parseObject(JSONObject.toJSONString(pages.get("basic-data-mobile")),
                        DslMobileDto.class);
                taskDetailMobile.setEnablePaging(null);
                taskDetailMobile.setOperations(null);
                taskDetailMobile.setRules(null);
                taskDetailMobile.setSubmitActions(submitActions);
                pageViewPages.put("task-detail-mobile", taskDetailMobile);
            }


        } else if (null == type || "DESIGNER-DOCUMENT".equals(type)) {
            //单据/双文档界面 生成project-detail和task-detail
            //project-detail 特殊处理为过程中
            if (pages.get("browse-page") != null) {

                DslDto pageDslDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("browse-page")),
                        DslDto.class);
                Map<String, Object> dataSourceProj = new HashMap<>();
                dataSourceProj.putAll(dataSource);
                dataSourceProj.put("url", "lcdp/formRuntime/getList");
                dataSources.put(pageDslDto.getDataSourceName(), dataSourceProj);
                DslDto projectDetail = pageDslDto;
                projectDetail.setSubmitActions(null);
                projectDetail.setEnablePaging(null);
                projectDetail.setOperations(null);
                disabledField(projectDetail.getLayout());
                pageViewPages.put("project-detail", projectDetail);
            }

            //task-detail
            if (pages.get("edit-page") != null) {
                DslDto detailDslDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("edit-page")),
                        DslDto.class);
                // Task pages use the base map itself, so PC and mobile task pages may share one
                // map object.
                dataSources.put(detailDslDto.getDataSourceName(), dataSource);
                DslDto taskDetail = detailDslDto;
                taskDetail.setEnablePaging(null);
                taskDetail.setOperations(null);
                taskDetail.setRules(null);
                disabledField(taskDetail.getLayout());
                List<TmAction> submitActions = generateApproveSubmitAction();
                taskDetail.setSubmitActions(submitActions);
                List<AbstractComponent> layoutTask = hideLayoutField(taskDetail.getLayout(), fieldAuth);
                taskDetail.setLayout(layoutTask);
                pageViewPages.put("task-detail", taskDetail);
            }
            /*移动端*/
            //移动端project-detail-mobile
            if (pages.get("browse-page-mobile") != null) {
                DslMobileDto pageDslMobileDto =
                        JSONObject.parseObject(JSONObject.toJSONString(pages.get("browse-page-mobile")),
                                DslMobileDto.class);
                Map<String, Object> dataSourceProjMobile = new HashMap<>();
                dataSourceProjMobile.putAll(dataSource);
                dataSourceProjMobile.put("url", "lcdp/formRuntime/getList");
                dataSources.put(pageDslMobileDto.getDataSourceName(), dataSourceProjMobile);
                DslMobileDto projectDetailMobile = pageDslMobileDto;
                projectDetailMobile.setSubmitActions(null);
                projectDetailMobile.setEnablePaging(null);
                projectDetailMobile.setOperations(null);
                pageViewPages.put("project-detail-mobile", projectDetailMobile);
            }
            //移动端task-detail-mobile
            if (pages.get("edit-page-mobile") != null) {
                DslMobileDto detailDslMobileDto =
                        JSONObject.parseObject(JSONObject.toJSONString(pages.get("edit-page-mobile")),
                                DslMobileDto.class);
                dataSources.put(detailDslMobileDto.getDataSourceName(), dataSource);
                DslMobileDto taskDetailMobile = detailDslMobileDto;
                taskDetailMobile.setEnablePaging(null);
                taskDetailMobile.setOperations(null);
                taskDetailMobile.setRules(null);
                List<TmAction> submitActions = generateApproveSubmitAction();
                taskDetailMobile.setSubmitActions(submitActions);
                pageViewPages.put("task-detail-mobile", taskDetailMobile);
            }

        }


        // Only pages whose source page exists are included; a design with neither browse nor edit
        // page gives empty maps.
        pageView.setDataSources(dataSources);
        pageView.setPages(pageViewPages);
        super.writeJSON(pageView, compiledFilePath, appCode, "mongo", "datamap", "pageView",
                pageView.getCode());
    }

    /**
     * Groups the field auths with hide set by field path, then gives each non-null layout item the
     * union of its own hidden fields and those for its schema. E.g. auths {order, amount, hide}
     * and {order, qty, not hidden} with a layout schema "order" already hiding "remark" give
     * {"remark","amount"}. A layout item with an empty schema throws BusinessException.
     */
    private List<AbstractComponent> hideLayoutField(List<AbstractComponent> layout, List<FormFieldAuth> fieldAuth) {
        Map<String, Set<String>> schemaAndFields = new HashMap<>();
        fieldAuth.forEach(fa -> {
            // getHide is unboxed here, so every field auth must carry a non-null hide flag.
            if (fa.getHide()) {
                AuthField fd = fa.getField();
                if (schemaAndFields.keySet().contains(fd.getFieldPath())) {
                    Set<String> hideIdList = schemaAndFields.get(fd.getFieldPath());
                    hideIdList.add(fd.getFieldId());
                    schemaAndFields.put(fd.getFieldPath(), hideIdList);
                } else {
                    Set<String> hideIdList = new HashSet<>();
                    hideIdList.add(fd.getFieldId());
                    schemaAndFields.put(fd.getFieldPath(), hideIdList);
                }
            }
        });
        // Layout items are changed in place; the returned list is the same one that was passed in.
        layout.forEach(lo -> {
            if (lo != null) {
                String schema = lo.getSchema();
                if (!org.springframework.util.StringUtils.isEmpty(schema)) {
                    Set<String> hideFields = new HashSet<>();
                    Set<String> initHideFields = lo.getHideFields();
                    Set<String> userHideFields = schemaAndFields.get(schema);
                    if (initHideFields != null) {
                        hideFields.addAll(initHideFields);
                    }
                    if (userHideFields != null) {
                        hideFields.addAll(userHideFields);
                    }
                    lo.setHideFields(hideFields);
                } else {
                    throw new BusinessException("Layout data schema data is missing!");
                }
            }
        });
        return layout;
    }

    /**
     * Sets "disabled" to "true" and "editable" to "false" as strings, not booleans, on every group
     * entry of every non-null layout item, in place; callers ignore the returned list.
     */
    private List<AbstractComponent> disabledField(List<AbstractComponent> layout) {
        layout.forEach(lo -> {
            if (lo != null) {
                List<Map<String, Object>> group = lo.getGroup();
                if (group != null) {
                    group.forEach(groupObj -> {
                        groupObj.put("disabled", "true");
                        groupObj.put("editable", "false");
                    });
                }
            }
        });
        return layout;
    }

    /**
     * Reads the template as text, replaces every literal occurrence of the four placeholders and
     * parses the result as JSON. All four values must be non-null, since String.replace throws
     * NullPointerException on a null replacement.
     */
    private static JSONObject generateByTemplate(String filePath, TemplateVariableDto templateVariable) {
        String content = FileUtils2.readObjectFromFilePath(filePath, String.class);
        content = content.replace("#{code}", templateVariable.getCode())
                .replace("#{name}", templateVariable.getName())
                .replace("#{appCode}", templateVariable.getAppCode())
                .replace("#{groupCode}", templateVariable.getGroupCode());
        return JSONObject.parseObject(content);
    }

    /**
     * For the sign type, basic-data gets a delete-blocking rule and its combine "basic-data-save"
     * actions get an attached project-creation action, and the mobile page reuses the same rule
     * and action lists. For null or DESIGNER-DOCUMENT, browse pages get the delete rule, and edit
     * pages get a save-blocking rule plus the attached action. Other types only rewrite the config
     * file unchanged.
     */
    private void activityConfigsApproveCompile(ActivityConfig ac, String compiledFilePath, String type) {
        Map<String, Object> pages = ac.getPages();
        if("DESIGNER-SIGN-DOCUMENT".equals(type)){
            DslDto pageDslDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("basic-data")), DslDto.class);
            // The rule's path is the page's data source name, so it applies to that source's
            // records.
            Map<String, Object> pageRule = generateRule(APPROVE_STATUS, pageDslDto.getDataSourceName(), "签核中不允许删除", TRIGGER_CONDITION);
            List<Map<String, Object>> pageRuleList = new ArrayList<>();
            // Existing rules are kept and the approval rule is appended after them.
            if (!CollectionUtils.isEmpty(pageDslDto.getRules())) {
                pageRuleList = pageDslDto.getRules();
            }
            pageRuleList.add(pageRule);
            pageDslDto.setRules(pageRuleList);

            List<TmAction> submitActions = pageDslDto.getSubmitActions();
            if (!CollectionUtils.isEmpty(submitActions)) {
                submitActions.forEach(sa -> {
                    List<TmAction> combineActions = sa.getCombineActions();
                    if(!CollectionUtils.isEmpty(combineActions)){
                        combineActions.forEach(ca -> {
                            //保存时拉起签核项目
                            if("basic-data-save".equals(ca.getActionType())){
                                // paras must be non-null, since the copy below is made from it.
                                Map<String,Object> paras = ca.getParas();
                                TmAction attachAction = new TmAction();
                                attachAction.setActionId("sd_manual.project.create");
                                attachAction.setTitle("发起签核项目");
                                attachAction.setType("MANUALPROJECT_NEW");
                                attachAction.setServiceName("manual.project.create");
                                attachAction.setTrackCode("SUBMIT");
                                ActionParameterMapping attachActionPm = new ActionParameterMapping();
                                attachActionPm.setName(pageDslDto.getDataSourceName());
                                attachActionPm.setValue(pageDslDto.getDataSourceName());
                                attachActionPm.setType("GET_ACTION_RESPONSE");
                                attachAction.setActionParams(Collections.singletonList(attachActionPm));

                                Map attachActionParas = new HashMap<>();
                                // The attach action receives a copy taken before data_info is
                                // added, so it sees the original save parameters only.
                                Map attachActionPara = new HashMap<>(paras);
                                attachActionParas.put(pageDslDto.getDataSourceName(), Arrays.asList(attachActionPara));
                                // The sign type wraps the parameters in a one-element list and
                                // puts adapterToStartProject at the top level, e.g. code "ORD01"
                                // gives "approveMainline_pro_ORD01".
                                attachActionParas.put("adapterToStartProject", "approveMainline_pro_#{code}".replace("#{code}", ac.getCode()));
                                attachAction.setParas(attachActionParas);

                                Map<Object, Object> para = new HashMap<>();
                                para.put("approve_status", "N");
                                // The save action itself now also sends data_info with
                                // approve_status "N".
                                paras.put("data_info", Arrays.asList(para));
                                ca.setAttachActions(Collections.singletonList(attachAction));
                            }
                        });
                    }

                });
            }
            pages.put("basic-data", pageDslDto);

            /*移动端*/
            if(pages.get("basic-data-mobile") != null) {
                DslMobileDto pageDslMobileDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("basic-data-mobile")), DslMobileDto.class);
                // The mobile page takes the PC rule list and submit actions as the same objects,
                // replacing its own.
                pageDslMobileDto.setRules(pageRuleList);
                pageDslMobileDto.setSubmitActions(submitActions);
                pages.put("basic-data-mobile", pageDslMobileDto);
            }



        }else if(null == type || "DESIGNER-DOCUMENT".equals(type)){
            // pc浏览界面
            if (pages.get("browse-page") != null) {
                DslDto pageDslDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("browse-page")), DslDto.class);
                Map<String, Object> pageRule = generateRule(APPROVE_STATUS, pageDslDto.getDataSourceName(), "签核中不允许删除", TRIGGER_CONDITION);
                List<Map<String, Object>> pageRuleList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(pageDslDto.getRules())) {
                    pageRuleList = pageDslDto.getRules();
                }
                pageRuleList.add(pageRule);
                pageDslDto.setRules(pageRuleList);
                pages.put("browse-page", pageDslDto);
            }

            // pc编辑界面
            if (pages.get("edit-page") != null) {
                DslDto detailDslDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("edit-page")), DslDto.class);
                Map<String, Object> detailRule = generateRule(APPROVE_STATUS, detailDslDto.getDataSourceName(), "签核中不允许保存", TRIGGER_CONDITION);
                List<Map<String, Object>> detailRuleList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(detailDslDto.getRules())) {
                    detailRuleList = detailDslDto.getRules();
                }
                detailRuleList.add(detailRule);
                detailDslDto.setRules(detailRuleList);

                List<TmAction> submitActions = detailDslDto.getSubmitActions();
                if (!CollectionUtils.isEmpty(submitActions)) {
                    submitActions.forEach(sa -> {
                        List<TmAction> combineActions = sa.getCombineActions();
                        if(!CollectionUtils.isEmpty(combineActions)){
                            combineActions.forEach(ca -> {
                                //保存时拉起签核项目
                                if("basic-data-save".equals(ca.getActionType())){
                                    Map<String,Object> paras = ca.getParas();

                                    TmAction attachAction = new TmAction();
                                    attachAction.setActionId("sd_manual.project.create");
                                    attachAction.setTitle("发起签核项目");
                                    attachAction.setType("MANUALPROJECT_NEW");
                                    attachAction.setServiceName("manual.project.create");
                                    attachAction.setTrackCode("SUBMIT");
                                    ActionParameterMapping attachActionPm = new ActionParameterMapping();
                                    attachActionPm.setName(detailDslDto.getDataSourceName());
                                    attachActionPm.setValue(detailDslDto.getDataSourceName());
                                    attachActionPm.setType("GET_ACTION_RESPONSE");
                                    attachAction.setActionParams(Collections.singletonList(attachActionPm));

                                    Map attachActionParas = new HashMap<>();
                                    Map attachActionPara = new HashMap<>(paras);
                                    // On edit pages adapterToStartProject goes inside the
                                    // per-source map, which is a single map rather than a list.
                                    attachActionPara.put("adapterToStartProject", "approveMainline_pro_#{code}".replace("#{code}", ac.getCode()));
                                    attachActionParas.put(detailDslDto.getDataSourceName(), attachActionPara);

                                    attachAction.setParas(attachActionParas);
                                    Map<String,Object> extendParas = new HashMap<>();
                                    // extendParas tells the attached action to use the parent
                                    // response as its data source.
                                    extendParas.put("dataSource", "parentResponse");
                                    attachAction.setExtendParas(extendParas);

                                    Map para = new HashMap<>();
                                    para.put("approve_status", "N");
                                    // The save parameters gain {approve_status: "N"} under the
                                    // data source name, replacing any value already stored under
                                    // that key.
                                    paras.put(detailDslDto.getDataSourceName(), para);
                                    ca.setAttachActions(Collections.singletonList(attachAction));
                                }
                            });
                        }

                    });
                }
                pages.put("edit-page", detailDslDto);
            }
            /*移动端*/
            // 移动端浏览界面规则增加
            if (pages.get("browse-page-mobile") != null) {
                DslMobileDto pageDslMobileDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("browse-page-mobile")), DslMobileDto.class);
                Map<String, Object> pageRule = generateRule(APPROVE_STATUS, pageDslMobileDto.getDataSourceName(), "签核中不允许删除", TRIGGER_CONDITION);
                List<Map<String, Object>> pageRuleList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(pageDslMobileDto.getRules())) {
                    pageRuleList = pageDslMobileDto.getRules();
                }
                pageRuleList.add(pageRule);
                pageDslMobileDto.setRules(pageRuleList);
                pages.put("browse-page-mobile", pageDslMobileDto);
            }
            // 移动端编辑界面规则增加
            if (pages.get("edit-page-mobile") != null) {
                DslMobileDto detailDslMobileDto = JSONObject.parseObject(JSONObject.toJSONString(pages.get("edit-page-mobile")), DslMobileDto.class);
                Map<String, Object> detailRule = generateRule(APPROVE_STATUS, detailDslMobileDto.getDataSourceName(), "签核中不允许保存", TRIGGER_CONDITION);
                List<Map<String, Object>> detailRuleList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(detailDslMobileDto.getRules())) {
                    detailRuleList = detailDslMobileDto.getRules();
                }
                detailRuleList.add(detailRule);
                detailDslMobileDto.setRules(detailRuleList);

                List<TmAction> submitActions = detailDslMobileDto.getSubmitActions();
                if (!CollectionUtils.isEmpty(submitActions)) {
                    submitActions.forEach(sa -> {
                        List<TmAction> combineActions = sa.getCombineActions();
                        if(!CollectionUtils.isEmpty(combineActions)){
                            combineActions.forEach(ca -> {
                                //保存时拉起签核项目
                                if("basic-data-save".equals(ca.getActionType())){
                                    Map<String,Object> paras = ca.getParas();

                                    TmAction attachAction = new TmAction();
                                    attachAction.setActionId("sd_manual.project.create");
                                    attachAction.setTitle("发起签核项目");
                                    attachAction.setType("MANUALPROJECT_NEW");
                                    attachAction.setServiceName("manual.project.create");
                                    attachAction.setTrackCode("SUBMIT");
                                    ActionParameterMapping attachActionPm = new ActionParameterMapping();
                                    attachActionPm.setName(detailDslMobileDto.getDataSourceName());
                                    attachActionPm.setValue(detailDslMobileDto.getDataSourceName());
                                    attachActionPm.setType("GET_ACTION_RESPONSE");
                                    attachAction.setActionParams(Collections.singletonList(attachActionPm));

                                    Map attachActionParas = new HashMap<>();
                                    Map attachActionPara = new HashMap<>(paras);
                                    attachActionPara.put("adapterToStartProject", "approveMainline_pro_#{code}".replace("#{code}", ac.getCode()));
                                    attachActionParas.put(detailDslMobileDto.getDataSourceName(), attachActionPara);

                                    attachAction.setParas(attachActionParas);
                                    Map<String,Object> extendParas = new HashMap<>();
                                    extendParas.put("dataSource", "parentResponse");
                                    attachAction.setExtendParas(extendParas);

                                    Map para = new HashMap<>();
                                    para.put("approve_status", "N");
                                    paras.put(detailDslMobileDto.getDataSourceName(), para);
                                    ca.setAttachActions(Collections.singletonList(attachAction));
                                }
                            });
                        }

                    });
                }
                pages.put("edit-page-mobile", detailDslMobileDto);
            }
        }
        // Written under the config code, the same file name the non-approval path uses.
        ac.setPages(pages);
        super.writeJSON(ac, compiledFilePath, ac.getApplication(), "mongo",
                "knowledgegraphSystem", "activityConfigs", ac.getCode());
    }



    /**
     * Builds a custom rule on the given schema and path with scope EDIT. The error message is used
     * unchanged for all three locales, and the same lang map is stored under both "lang" and
     * "language". The trigger is sync at point "default" with the given condition.
     */
    private Map<String,Object> generateRule(String schema, String path, String errorMessage, String triggerCondition) {
        Map<String,Object> rule = new HashMap<>();
        rule.put("schema", schema);
        rule.put("path", path);
        rule.put("scope", "EDIT");
        rule.put("errorMessage", errorMessage);
        rule.put("key", "custom");
        Map<String, MultiLanguageDTO> lang = new HashMap<>();
        lang.put("errorMessage", generateLang(errorMessage, errorMessage, errorMessage));
        rule.put("lang", lang);
        rule.put("language", lang);
        Trigger trigger = new Trigger();
        trigger.setCondition(triggerCondition);
        trigger.setType("sync");
        trigger.setPoint("default");
        rule.put("trigger", trigger);
        return rule;
    }

    /**
     * Returns new objects on each call: agree (the default action), disagree and add-task, all
     * TaskEngine actions with localized titles, in a fixed-size list in that order.
     */
    @Override
    public List<TmAction> generateApproveSubmitAction() {

        TmAction action1 = new TmAction();
        action1.setTitle("同意");
        action1.setActionId("agree");
        action1.setServiceName("agree");
        action1.setType("TaskEngine");
        action1.setInnerType("Action");
        action1.setDefaultAction(true);
        Map<String, MultiLanguageDTO> lang1 = new HashMap<>();
        lang1.put("title", generateLang("同意", "同意", "Agree"));
        action1.setLang(lang1);
        action1.setLanguage(lang1);

        TmAction action2 = new TmAction();
        action2.setTitle("终止");
        action2.setActionId("athena_bpm_disagree");
        action2.setServiceName("disagree");
        action2.setType("TaskEngine");
        action2.setInnerType("Action");
        Map<String, MultiLanguageDTO> lang2 = new HashMap<>();
        lang2.put("title", generateLang("终止", "终止", "disagree"));
        action2.setLang(lang2);
        action2.setLanguage(lang2);

        TmAction action3 = new TmAction();
        action3.setTitle("加签");
        action3.setActionId("athena_bpm_add_task");
        action3.setServiceName("add-task");
        action3.setType("TaskEngine");
        action3.setInnerType("Action");
        Map<String, MultiLanguageDTO> lang3 = new HashMap<>();
        lang3.put("title", generateLang("加签", "加簽", "AddApprove"));
        action3.setLang(lang3);
        action3.setLanguage(lang3);
        return Arrays.asList(action1, action2, action3);
    }

    /**
     * Each locale is set only when its text is non-empty, so null or "" leaves that locale unset
     * instead of storing an empty value.
     */
    @Override
    public MultiLanguageDTO generateLang(String cn, String tw, String en) {
        MultiLanguageDTO languageDTO = new MultiLanguageDTO<>();

        if (!org.springframework.util.StringUtils.isEmpty(cn)) {
            languageDTO.setZh_CN(cn);
        }
        if (!org.springframework.util.StringUtils.isEmpty(tw)) {
            languageDTO.setZh_TW(tw);
        }
        if (!org.springframework.util.StringUtils.isEmpty(en)) {
            languageDTO.setEn_US(en);
        }
        return languageDTO;
    }

}
