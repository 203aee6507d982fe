/*
 * Reads, migrates and saves JSON page-view designs for tasks and projects, and keeps the related
 * stakeholder-action tags and task records in step with them. On save, upsert and upsertDsl stamp
 * the view as "v2", fill code, tenant and skill from the task, and store it. upsert then removes
 * old performer and charge tag actions and registers new ones built from the submitted field
 * containers. On read, queryOne converts older views (dataFilters, dataProcessors, summaryFields)
 * into the dataStates and dataSources layout. It then rebuilds field containers from the task
 * relation's actions, action metadata, rules, flatten processors and page operations. Further
 * methods copy page views, rules, tags, extend fields and business data, and build button trees
 * for mechanisms.
 */
package com.drarenor.athena.service.pageview.design.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.DomainTypeEnum;
import com.drarenor.athena.constant.StatementConstant;
import com.drarenor.athena.constant.TagConstant;
import com.drarenor.athena.constant.enumconstant.MechanismEnum;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.extend.ExtendFieldMongoDao;
import com.drarenor.athena.dao.mongodao.process.ProcessMongoDao;
import com.drarenor.athena.dao.mongodao.rule.RuleMongoDao;
import com.drarenor.athena.dao.mongodao.task.PageViewMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskRelationMongoDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.form.AuthField;
import com.drarenor.athena.domain.form.FormFieldAuth;
import com.drarenor.athena.domain.mechanism.GenericRequest;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pageview.CopyPageViewVO;
import com.drarenor.athena.domain.pageview.Multilingual;
import com.drarenor.athena.domain.pageview.design.FieldContainer;
import com.drarenor.athena.domain.pageview.design.PageViewDesignV2;
import com.drarenor.athena.domain.pageview.design.datasource.Field;
import com.drarenor.athena.domain.pageview.work.ButtonWork;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.esp.sdk.util.StringUtil;
import com.drarenor.athena.mongodb.domain.ButtonConfigData;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.process.ProcessConfigNode;
import com.drarenor.athena.mongodb.domain.rules.Content;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.AtmcData;
import com.drarenor.athena.mongodb.domain.task.FormTaskFieldConfig;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;
import com.drarenor.athena.neo4j.domain.tag.TagInfoV2;
import com.drarenor.athena.neo4j.domain.tag.TagV2;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.appCustomConfig.event.CustomControlEventManager;
import com.drarenor.athena.service.businessData.PageViewBusinessDataOperate;
import com.drarenor.athena.service.businessData.individualApp.PageViewCodeReplace;
import com.drarenor.athena.service.button.DataEnterButtonService;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.service.pageview.design.PageViewDesignServiceV2;
import com.drarenor.athena.service.tag.AdTagService;
import com.drarenor.athena.service.tag.TagService;
import com.drarenor.athena.service.task.PageViewService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;
import com.google.common.collect.Lists;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Spring service whose only state is its injected collaborators and constants, so every call works
 * on the JSON and records passed in or loaded from the stores.
 */
@Slf4j
@Service
public class PageViewDesignServiceImplV2 implements PageViewDesignServiceV2 {

    @Autowired
    @Lazy
    private PageViewService pageViewService;

    @Autowired
    private TagService tagService;

    /**
     * Chosen by bean name, so the implementation registered as "actionServiceImpl" is used even if
     * other ActionService beans exist; only getFieldContainer calls it, to read an action's
     * flattened request and response parameters.
     */
    @Resource(name = "actionServiceImpl")
    private ActionService actionService;

    @Autowired
    private AdTagService adTagService;

    /**
     * Generic store used for Task, Project, PageDesign and TaskRelation reads and writes,
     * including the partial updateFirst in updateAtmcData.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private CustomControlEventManager customControlEventManager;
    @Autowired
    private ProcessMongoDao processMongoDao;
    @Autowired
    private PageViewMongoDao pageViewMongoDao;
    @Autowired
    private RuleMongoDao ruleMongoDao;
    @Autowired
    private DataEnterButtonService dataEnterButtonService;
    @Autowired
    private TaskMongoDao taskMongoDao;
    @Autowired
    private TaskRelationMongoDao taskRelationMongoDao;
    @Autowired
    private PageUIElementDao pageUIElementDao;
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;
    @Autowired
    private PageViewBusinessDataOperate pageViewBusinessDataOperate;
    @Autowired
    private PageViewCodeReplace pageViewCodeReplace;

    /**
     * Data source types whose action id is stored on the nested "left" object rather than on the
     * source itself; getActionIdFromPageView checks membership before choosing where to read.
     */
    protected static final List<String> MERGE_DATASOURCE_TYPES = Arrays.asList("MIX_LEFT_MERGE", "MIX_MERGE");

    /**
     * Prefix for generated data-state codes; nodeProcess appends the 1-based position, so the
     * third state without a code becomes "adp__data__state__3".
     */
    private static final String DEFAULT_CODE_VALUE = "adp__data__state__";
    /**
     * Task pattern value for customised tasks: upsert skips desktop performer and charge tag
     * registration when the task has it, and modifyTaskPatternByIsCustom switches between this and
     * PATTERN_BUSINESS.
     */
    private final String PATTERN_CUSTOM = "CUSTOM";
    private final String PATTERN_BUSINESS = "BUSINESS";

    @Autowired
    private ExtendFieldMongoDao extendFieldMongoDao;

    /**
     * Saves the view first and then reconciles tags role by role: for each of performer, charge,
     * performer-mobile and charge-mobile it removes the action that the old view pointed at and
     * then either saves tags from the new field containers or, when there are none, removes the
     * action the new view points at. Desktop roles are skipped for customised tasks or pages.
     * Afterwards the task pattern may be switched and a TASK change event is sent.
     */
    @Override
    public void upsert(PageViewDesignV2 pageViewDesignV2) {
        // The caller's JSON is changed in place, so the stamped fields below are also visible on
        // pageViewDesignV2 after the call returns.
        JSONObject pageView = pageViewDesignV2.getPageView();

        // The "v2" marker is what queryOne checks to skip the v1 migration when this view is read
        // back.
        pageView.put("designVersion", "v2");
        pageView.put("application", pageViewDesignV2.getApplication());
        // A blank or missing code falls back to the task code, so a view saved without a code is
        // still keyed by its task.
        String code = pageView.getString("code");
        if (StrUtil.isBlank(code)) {
            pageView.put("code", pageViewDesignV2.getTaskCode());
        }

        //存在卡片配置时，为任务补充athena_card_data
        updateAtmcData(pageViewDesignV2.getTaskCode(), pageView);

        // A missing task is tolerated here: tenantId and skillCode become null and the pattern
        // check below sees null, which never equals CUSTOM.
        Task task = taskMongoDao.selectByCode(pageViewDesignV2.getTaskCode());
        pageView.put("tenantId", task != null ? task.getTenantId() : null);
        pageView.put("skillCode", task != null ? task.getSkillCode() : null);
        pageViewDesignV2.setSkillCode(task != null ? task.getSkillCode() : null);
        // The view is stored before any tag work, so a failure in the tag service below leaves the
        // new view saved.
        pageViewService.savePageView(pageView);

        // One map instance is handed to every removeAction and saveTagV2 call in this method, so
        // whatever tagService records in it is shared across all four role blocks of one upsert.
        Map<String,TaskAction> map = new HashMap<>();

        // The previous action ids are read from the "activityConfig" object returned for this
        // application and task; this object must be present because it is passed straight into
        // getActionIdFromPageView.
        JSONObject oldPageView = pageViewService.getPageViewByTask(pageViewDesignV2.getApplication(), pageViewDesignV2.getTaskCode(), null).getJSONObject("activityConfig");
        // Missing pages or detail pages are replaced with empty objects so the isCustomize checks
        // below read null instead of failing.
        JSONObject pages = pageView.getJSONObject("pages");
        pages = Optional.ofNullable(pages).orElse(new JSONObject());
        JSONObject taskDetail = pages.getJSONObject("task-detail");
        taskDetail = Optional.ofNullable(taskDetail).orElse(new JSONObject());
        JSONObject projectDetail = pages.getJSONObject("project-detail");
        projectDetail = Optional.ofNullable(projectDetail).orElse(new JSONObject());
        //执行人注册
        //兼容pattern为CUSTOM的客制化任务
        if (!PATTERN_CUSTOM.equals(task != null ? task.getPattern() : null) && (taskDetail.getBoolean("isCustomize") == null || !taskDetail.getBoolean("isCustomize"))) {
            List<FieldContainer> performerFieldContainerList = pageViewDesignV2.getPerformerFieldContainer();
            // getActionIdFromPageView returns an empty string when the view has no dataSources and
            // null when nothing is found; only null skips the removal, so an empty id is still
            // passed on to removeAction.
            String oldPerformerActionId = getActionIdFromPageView(oldPageView, "performer");
            // The old action is removed under both "performer" and "general" because queryOne
            // falls back to "general" containers when no performer containers exist, so either tag
            // type may hold the earlier registration.
            if (oldPerformerActionId != null) {
                tagService.removeAction(pageViewDesignV2.getTaskCode(), oldPerformerActionId, false, "performer", map);
                tagService.removeAction(pageViewDesignV2.getTaskCode(), oldPerformerActionId, false, "general", map);

            }
            //有字段配置时保存标签
            if (CollUtil.isNotEmpty(performerFieldContainerList)) {
                List<TagInfoV2> performerTagInfos = new ArrayList<>();
                getTagInfoList(performerTagInfos, performerFieldContainerList);
                tagService.saveTagV2(pageViewDesignV2.getApplication(), pageViewDesignV2.getTaskCode(), pageViewDesignV2.getIntelligentWord(), "performer", performerTagInfos, "Activity", map);
            } else {
                // With no containers submitted, the action referenced by the new view is detached
                // as well, so the role ends up with no registered performer action for either the
                // old or the new view.
                String actionId = getActionIdFromPageView(pageView, "performer");
                if (actionId != null) {
                    tagService.removeAction(pageViewDesignV2.getTaskCode(), actionId, false, "performer", map);
                }
            }
        }

        //兼容pattern为CUSTOM的客制化任务
        if (!PATTERN_CUSTOM.equals(task != null ? task.getPattern() : null) && (projectDetail.getBoolean("isCustomize") == null || !projectDetail.getBoolean("isCustomize"))) {
            List<FieldContainer> chargeFieldContainerList = pageViewDesignV2.getChargeFieldContainer();
            String oldChargeActionId = getActionIdFromPageView(oldPageView, "charge");
            if (oldChargeActionId != null) {
                tagService.removeAction(pageViewDesignV2.getTaskCode(), oldChargeActionId, false, "charge",map);
                tagService.removeAction(pageViewDesignV2.getTaskCode(), oldChargeActionId, false, "general",map);

            }
            //有字段配置时保存标签
            if (CollUtil.isNotEmpty(chargeFieldContainerList)) {
                List<TagInfoV2> chargeTagInfos = new ArrayList<>();
                getTagInfoList(chargeTagInfos, chargeFieldContainerList);
                tagService.saveTagV2(pageViewDesignV2.getApplication(), pageViewDesignV2.getTaskCode(), pageViewDesignV2.getIntelligentWord(), "charge", chargeTagInfos, "Activity",map);
            } else {
                String actionId = getActionIdFromPageView(pageView, "charge");
                if (actionId != null) {
                    tagService.removeAction(pageViewDesignV2.getTaskCode(), actionId, false, "charge",map);
                }
            }
        }

        //执行人注册（移动端）
        List<FieldContainer> performerFieldContainerMobileList = pageViewDesignV2.getPerformerFieldContainerMobile();
        // The mobile roles run regardless of pattern or isCustomize and only remove their own tag
        // type, with no "general" removal; getActionIdFromPageView reads project-detail for every
        // type other than "performer", so this lookup uses the project-detail data state.
        String oldPerformerMobileActionId = getActionIdFromPageView(oldPageView, "performer-mobile");
        if (oldPerformerMobileActionId != null) {
            tagService.removeAction(pageViewDesignV2.getTaskCode(), oldPerformerMobileActionId, false, "performer-mobile",map);
        }
        //有字段配置时保存标签
        if (CollUtil.isNotEmpty(performerFieldContainerMobileList)) {
            List<TagInfoV2> performerMobileTagInfos = new ArrayList<>();
            getTagInfoList(performerMobileTagInfos, performerFieldContainerMobileList);
            tagService.saveTagV2(pageViewDesignV2.getApplication(), pageViewDesignV2.getTaskCode(), pageViewDesignV2.getIntelligentWord(), "performer-mobile", performerMobileTagInfos, "Activity",map);
        } else {
            String actionId = getActionIdFromPageView(pageView, "performer-mobile");
            if (actionId != null) {
                tagService.removeAction(pageViewDesignV2.getTaskCode(), actionId, false, "performer-mobile",map);
            }
        }

        //当责者注册（移动端）
        List<FieldContainer> chargeFieldContainerMobileList = pageViewDesignV2.getChargeFieldContainerMobile();
        // Mirrors the performer-mobile block for "charge-mobile", again reading the action id
        // through project-detail.
        String oldChargeMobileActionId = getActionIdFromPageView(oldPageView, "charge-mobile");
        if (oldChargeMobileActionId != null) {
            tagService.removeAction(pageViewDesignV2.getTaskCode(), oldChargeMobileActionId, false, "charge-mobile",map);
        }
        //有字段配置时保存标签
        if (CollUtil.isNotEmpty(chargeFieldContainerMobileList)) {
            List<TagInfoV2> chargeMobileTagInfos = new ArrayList<>();
            getTagInfoList(chargeMobileTagInfos, chargeFieldContainerMobileList);
            tagService.saveTagV2(pageViewDesignV2.getApplication(), pageViewDesignV2.getTaskCode(), pageViewDesignV2.getIntelligentWord(), "charge-mobile", chargeMobileTagInfos, "Activity",map);
        } else {
            String actionId = getActionIdFromPageView(pageView, "charge-mobile");
            if (actionId != null) {
                tagService.removeAction(pageViewDesignV2.getTaskCode(), actionId, false, "charge-mobile",map);
            }
        }

        // The task pattern is touched only when the request carries an explicit flag; a null flag
        // leaves the task as it is.
        if (pageViewDesignV2.getIsCustomizeFromUserProject() != null) {
            //修改任务场景
            modifyTaskPatternByIsCustom(pageViewDesignV2.getTaskCode(), pageViewDesignV2.getIsCustomizeFromUserProject());
        }

        // 通知pageView变更
        customControlEventManager.notify(CustomControlEventManager.EvenType.TASK, pageView);
    }

    /**
     * 根据客制化标识修改任务的场景
     * @param code
     * @param isCustomize
     */
    private void modifyTaskPatternByIsCustom(String code, Boolean isCustomize) {
        Task task = taskMongoDao.selectByCode(code);
        if (isCustomize && !PATTERN_CUSTOM.equals(task.getPattern())) {
            task.setPattern(PATTERN_CUSTOM);
            taskMongoDao.save(task);
        } else if (!isCustomize && PATTERN_CUSTOM.equals(task.getPattern())) {
            task.setPattern(PATTERN_BUSINESS);
            taskMongoDao.save(task);
        }
    }

    /**
     * Makes sure a task with card pages has an "athena_card_data" entry in its atmcDatas. It does
     * nothing when pages is missing, when both task-card and project-card are absent or empty, or
     * when the task is not found.
     */
    private void updateAtmcData(String taskCode, JSONObject pageView) {
        JSONObject pages = pageView.getJSONObject("pages");
        if (pages == null) {
            return;
        }
        JSONObject taskCard = pages.getJSONObject("task-card");
        JSONObject projectCard = pages.getJSONObject("project-card");

        // A card counts only when it is present and has at least one key; an empty card object
        // does not trigger the update.
        if (CollUtil.isNotEmpty(taskCard) || CollUtil.isNotEmpty(projectCard)) {
            Task task = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(taskCode)), Task.class);

            if (task == null) {
                return ;
            }

            List<AtmcData> atmcDatas = task.getAtmcDatas();

            if (atmcDatas == null) {
                atmcDatas = new ArrayList<>();
            }

            // The presence check keeps the operation idempotent: saving the same view repeatedly
            // adds the entry only once.
            boolean present = atmcDatas.stream().anyMatch(item -> "athena_card_data".equals(item.getAthenaKey()));

            if (!present) {
                AtmcData atmcData = new AtmcData();
                atmcData.setAthenaKey("athena_card_data");
                atmcData.setProVarKey("athena_card_data");
                atmcDatas.add(atmcData);

                // Only the atmcDatas field is rewritten, with the whole list including the new
                // entry, so the rest of the task document is left as stored.
                Update update = new Update();
                update.set("atmcDatas", atmcDatas);
                mongoMultiVersionsRepositoryDecorator.updateFirst(new Query(Criteria.where("code").is(task.getCode())), update, Task.class);

            }
        }
    }

    /**
     * 获取pageView的干系动作id
     * @param pageView
     * @return 返回actionId
     */
    private String getActionIdFromPageView(JSONObject pageView, String type) {
        JSONObject dataSources = pageView.getJSONObject("dataSources");
        if (dataSources == null) {
            return "";
        }
        JSONObject pages = pageView.getJSONObject("pages");
        pages = Optional.ofNullable(pages).orElse(new JSONObject());
        JSONObject pageDetail;
        // "performer" is the only type mapped to task-detail; charge and both mobile types read
        // project-detail.
        if ("performer".equals(type)) {
            pageDetail = pages.getJSONObject("task-detail");
        } else {
            pageDetail = pages.getJSONObject("project-detail");
        }
        pageDetail = Optional.ofNullable(pageDetail).orElse(new JSONObject());
        JSONArray dataStates = pageDetail.getJSONArray("dataStates");
        // Only the first data state and its first data source name are consulted; if that name is
        // not a key in dataSources, the code falls through to the first-entry fallback below.
        if (CollUtil.isNotEmpty(dataStates)) {
            JSONObject dataState = dataStates.getJSONObject(0);
            dataState = Optional.ofNullable(dataState).orElse(new JSONObject());
            JSONObject dataFilter = dataState.getJSONObject("dataFilter");
            dataFilter = Optional.ofNullable(dataFilter).orElse(new JSONObject());
            JSONArray dataSourceNames = dataFilter.getJSONArray("dataSourceNames");
            if (CollUtil.isNotEmpty(dataSourceNames)) {
                String dataSourceName = String.valueOf(dataSourceNames.get(0));
                JSONObject dataSource = dataSources.getJSONObject(dataSourceName);
                if (dataSource != null) {
                    // Merge sources keep the action on their "left" branch, which must then exist
                    // because its actionId is read directly.
                    if (MERGE_DATASOURCE_TYPES.contains(dataSource.getString("type"))) {
                        return dataSource.getJSONObject("left").getString("actionId");
                    } else {
                        return dataSource.getString("actionId");
                    }
                }
            }
        }
        // Fallback when no data state names a usable source: the first value in the map's
        // iteration order is taken.
        Collection<Object> values = dataSources.values();
        if (CollUtil.isNotEmpty(values)) {
            Object obj = values.toArray()[0];
            // The JSON round trip turns the value into a JSONObject whether it was stored as a
            // map, a bean or already as JSON.
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(obj));
            if (MERGE_DATASOURCE_TYPES.contains(jsonObject.getString("type"))) {
                return jsonObject.getJSONObject("left").getString("actionId");
            } else {
                return jsonObject.getString("actionId");
            }
        }
        return null;
    }

    /**
     * Builds the button list for the design page: the preset manual-start button, then the buttons
     * configured for the task's pattern and category, with the whole list reversed at the end.
     * Early returns skip the reversal, so without a code or task only the preset is returned. For
     * example, preset P with configured [A, B] becomes [P, A, B] and is returned as [B, A, P].
     */
    private List<ButtonConfigData> buttonProcess(String code) {
        List<ButtonConfigData> buttons = new ArrayList<>();
        PresetData presetData = dataEnterButtonService.queryManuallyInitData();
        if (Objects.nonNull(presetData)) {
            buttons.add(new ButtonConfigData(presetData.getObjectId(), null, presetData.getValue()));
        }
        // 未指定code时只返回预设按钮
        if (StringUtils.isEmpty(code)) {
            return buttons;
        }
        // The task is read from the "task" collection by code; a missing task ends with the preset
        // button alone.
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), "task", Task.class);
        if (Objects.isNull(task)) {
            return buttons;
        }
        List<ButtonConfigData> origins = dataEnterButtonService.selectData(task.getPattern(), task.getCategory(), true);
        if (CollectionUtils.isNotEmpty(origins)) {
            buttons.addAll(origins);
        }
        Collections.reverse(buttons);
        return buttons;
    }

    /**
     * Assembles the designer view: buttons, then the page view by task code or project code,
     * migrated from v1 when not marked "v2". Next come field containers rebuilt from the task
     * relation, the project preset merge for projects, and default data-state codes. With no page
     * view, the task must exist and supplies only the application, and taskCode stays null.
     */
    @Override
    public PageViewDesignV2 queryOne(String code, String type) {
        // Buttons are filled first, independently of whether a page view exists.
        PageViewDesignV2 pageViewDesignV2 = new PageViewDesignV2();
        pageViewDesignV2.setButtons(this.buttonProcess(code));
        JSONObject pageView;
        // Any type other than "task" is looked up as a project code.
        if ("task".equals(type)) {
            pageView = pageViewService.findByCode(code);
        } else {
            pageView = pageViewService.findByProjectCode(code);
        }
        String taskCode = null;
        String application;
        // submitAll propagation runs for every stored view, v1 or v2, before any migration.
        if (pageView != null) {
            application = pageView.getString("application");
            taskCode = pageView.getString("code");
            String designVersion = pageView.getString("designVersion");
            //提交动作存在submitAll字段的，前端并不需要感知，后端负责处理
            handleSubmitAll(pageView);

            // Views not saved by this service's upsert paths lack the "v2" marker and are
            // converted in this order: cards, data filters, then data processors. The processors
            // step depends on the dataStates written by the filter step to find page data sources.
            if (!"v2".equals(designVersion)) {
                JSONObject dataSources = pageView.getJSONObject("dataSources");
                //任务卡片
                transformSummaryFields(pageView);
                //数据过滤器转为数据状态中去
                JSONArray dataFilters = pageView.getJSONArray("dataFilters");
                if (CollUtil.isNotEmpty(dataFilters)) {
                    for (int i = 0; i < dataFilters.size(); i++) {
                        Object dataFilter = dataFilters.get(i);
                        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(dataFilter));
                        JSONArray dataSourceNames = jsonObject.getJSONArray("dataSourceNames");
                        // A filter without dataSourceNames is bound to the first key of
                        // dataSources, so for sources {"ds1", "ds2"} in that iteration order it
                        // gets ["ds1"]; dataSources must be present for this.
                        if (CollUtil.isEmpty(dataSourceNames)) {
                            dataSourceNames = new JSONArray();
                            ArrayList<String> sourceKeys = new ArrayList<>(dataSources.keySet());
                            dataSourceNames.add(sourceKeys.get(0));
                            jsonObject.put("dataSourceNames",dataSourceNames);
                        }
                        // The converted copy replaces the original element so transformDataFilter
                        // sees the filled-in dataSourceNames.
                        dataFilters.set(i, jsonObject);
                    }
                }
                // Filters are folded into the four pages' dataStates and the top-level dataFilters
                // key is removed.
                transformDataFilter(pageView, dataFilters);

                //数据处理器
                JSONArray dataProcessors = pageView.getJSONArray("dataProcessors");
                // Processors are attached to their data sources and the top-level dataProcessors
                // key is removed.
                transformDataProcessor(pageView, dataProcessors, dataSources);
            }

        } else {
            // Without a page view the task must already exist, otherwise a BusinessException is
            // raised; only its application is carried into the result.
            Task task = taskMongoDao.findOne(new Query(Criteria.where("code").is(code)));
            if(Objects.isNull(task)){
                throw new BusinessException("请先保存手动发起项目数据");
            }
            JSONObject taskObj = JSONObject.parseObject(JSONObject.toJSONString(task));
            application = taskObj.getString("application");
        }

        // taskCode comes from the page view and is null when none was found, so field containers
        // are built only for an existing view with a relation.
        TaskRelation taskRelation = taskRelationMongoDao.selectByTaskCode(taskCode);

        //处理干系动作
        if (taskRelation != null) {
            List<TaskAction> actions = taskRelation.getActions();
            //智能字词
            setIntelligentWord(pageViewDesignV2, actions);
            //执行人与当责者字段
            List<FieldContainer> performerFieldContainers = transformFieldContainers(actions, "performer", pageView);
            // When no performer-typed action matches, containers registered under "general" are
            // used instead; charge does the same below.
            if (CollectionUtils.isEmpty(performerFieldContainers)) {
                performerFieldContainers = transformFieldContainers(actions, "general", pageView);
            }
            List<FieldContainer> chargeFieldContainers = transformFieldContainers(actions, "charge", pageView);
            if (CollectionUtils.isEmpty(chargeFieldContainers)) {
                chargeFieldContainers = transformFieldContainers(actions, "general", pageView);
            }
            pageViewDesignV2.setChargeFieldContainer(chargeFieldContainers)
                    .setPerformerFieldContainer(performerFieldContainers);
            // Mobile containers have no "general" fallback and may be empty.
            List<FieldContainer> performerFieldContainersMobile = transformFieldContainers(actions, "performer-mobile", pageView);
            List<FieldContainer> chargeFieldContainersMobile = transformFieldContainers(actions, "charge-mobile", pageView);
            pageViewDesignV2.setChargeFieldContainerMobile(chargeFieldContainersMobile)
                    .setPerformerFieldContainerMobile(performerFieldContainersMobile);
        }
        // Project designs are completed with the preset project template before default codes are
        // assigned, so template data states also receive codes.
        if ("project".equals(type)) {
            Optional.ofNullable(pageView).ifPresent(pv -> pageViewProcess(pv, code));
        }
        // Runs on every view, including a null one, which defaultCodeProcess ignores.
        this.defaultCodeProcess(pageView);
        pageViewDesignV2.setPageView(pageView)
                .setApplication(application)
                .setTaskCode(taskCode);
        return pageViewDesignV2;
    }

    /**
     * Gives every data state of project-detail and task-detail a code; it does nothing when the
     * view or its pages are missing.
     */
    private void defaultCodeProcess(JSONObject pageView) {
        if (Objects.isNull(pageView) || !pageView.containsKey("pages")
                || Objects.isNull(pageView.get("pages"))) {
            return;
        }
        JSONObject pages=pageView.getJSONObject("pages");

        nodeProcess(pages, "project-detail");

        nodeProcess(pages, "task-detail");

        pageView.put("pages",pages);
    }

    /**
     * Rebuilds the child page's dataStates so each entry has a non-empty code: an existing code is
     * kept, otherwise the dataFilter's code is copied, otherwise DEFAULT_CODE_VALUE plus the
     * 1-based index is written to the state and, when a dataFilter exists, to the filter as well.
     * For example, the second state with a filter lacking a code becomes "adp__data__state__2" in
     * both places.
     */
    private void nodeProcess(JSONObject target, String child) {
        if (!target.containsKey(child) || Objects.isNull(target.get(child))) {
            return;
        }
        JSONObject childNode = target.getJSONObject(child);
        // Pages without dataStates, or with an empty array, are put back unchanged.
        if (childNode.containsKey("dataStates") && childNode.getJSONArray("dataStates").size() > 0) {
            JSONArray newDataStates = new JSONArray();
            JSONArray originDataStates = childNode.getJSONArray("dataStates");
            for (int i = 0; i < originDataStates.size(); i++) {
                JSONObject element = JSON.parseObject(JSON.toJSONString(originDataStates.get(i)));
                // A code is treated as missing when the key is absent, null, or renders as an
                // empty string.
                if (!element.containsKey("code") || Objects.isNull(element.get("code"))
                || org.springframework.util.StringUtils.isEmpty(element.get("code").toString())) {
                    JSONObject dataFilter = element.getJSONObject("dataFilter");
                    if (null != dataFilter) {
                        if (Objects.isNull(dataFilter.get("code"))) {
                            dataFilter.put("code", DEFAULT_CODE_VALUE+(i+1));
                            element.put("code", DEFAULT_CODE_VALUE+(i+1));
                        } else {
                            element.put("code", dataFilter.get("code"));
                        }
                    } else {
                        element.put("code", DEFAULT_CODE_VALUE+(i+1));
                    }
                }
                newDataStates.add(element);
            }
            childNode.put("dataStates", newDataStates);
        }
        target.put(child, childNode);
    }

    /**
     * Merges the preset project template into a project page view. Top-level keys missing or null
     * in the view are copied from the template. Present pages and dataSources are filled part by
     * part, and other present keys keep the view's values. Nothing happens when no preset or
     * preset object exists.
     */
    private void pageViewProcess(JSONObject pageView, String projectCode) {
        PresetData presetData = dataEnterButtonService.queryProjectInitData();
        if (Objects.isNull(presetData)||Objects.isNull(presetData.getObj())) {
             return;
        }
        // The preset object is copied through JSON before initConfigValue mutates it, so the
        // loaded preset itself is not altered.
        JSONObject initObj = JSON.parseObject(JSON.toJSONString(presetData.getObj()));
        log.info("projectCode:={},pageView:{}", projectCode, pageView.toJSONString());
        log.info("projectCode:={},initObj:{}",projectCode,initObj.toJSONString());
        //业务数据设置配置值
        this.initConfigValue(initObj, pageView, projectCode);
        log.info("projectCode:={},initConfigValue initObj:{}",projectCode,initObj.toJSONString());
        // Iteration follows the template's keys, so keys only in the view are never touched.
        for (String key: initObj.keySet()) {
            if (pageView.containsKey(key) && !Objects.isNull(pageView.get(key))) {
                if ("pages".equals(key)) {
                    this.pagesNodeProcess(pageView, initObj);
                }
                if ("dataSources".equals(key)) {
                    this.dataSourcesNodeProcess(pageView, initObj);
                }
            } else {
                pageView.put(key, initObj.get(key));
            }
        }
        log.info("projectCode:={},finally pageView:{}", projectCode, pageView.toJSONString());
    }


    /**
     * Adds the template's "data" source only when the view's dataSources is present but has no
     * keys; a non-empty dataSources is left as it is.
     */
    private void dataSourcesNodeProcess(JSONObject pageView, JSONObject initObj) {
        if (pageView.containsKey("dataSources") && !Objects.isNull(pageView.get("dataSources"))) {
            JSONObject pageViewDataSources = pageView.getJSONObject("dataSources");
            if (CollUtil.isEmpty(pageViewDataSources.keySet())) {
                pageViewDataSources.put("data", initObj.getJSONObject("dataSources").getJSONObject("data"));
            }
        } else {
            pageView.put("dataSources", initObj.getJSONObject("dataSources"));
        }

    }

    /**
     * Each of project-card, project-detail, task-card and task-detail is taken from the template
     * only when the view lacks it or holds null; existing pages are never overwritten.
     */
    private void pagesNodeProcess(JSONObject pageView, JSONObject initObj) {
        if (pageView.containsKey("pages") && !Objects.isNull(pageView.get("pages"))) {
            JSONObject pageViewPages = pageView.getJSONObject("pages");
            if (!pageViewPages.containsKey("project-card")
                    || Objects.isNull(pageViewPages.get("project-card"))) {
                pageViewPages.put("project-card", initObj.getJSONObject("pages").getJSONObject("project-card"));
            }
            if (!pageViewPages.containsKey("project-detail")
                    || Objects.isNull(pageViewPages.get("project-detail"))) {
                pageViewPages.put("project-detail", initObj.getJSONObject("pages").getJSONObject("project-detail"));
            }
            if (!pageViewPages.containsKey("task-card")
                    || Objects.isNull(pageViewPages.get("task-card"))) {
                pageViewPages.put("task-card", initObj.getJSONObject("pages").getJSONObject("task-card"));
            }
            if (!pageViewPages.containsKey("task-detail")
                    || Objects.isNull(pageViewPages.get("task-detail"))) {
                pageViewPages.put("task-detail", initObj.getJSONObject("pages").getJSONObject("task-detail"));
            }
        } else {
            pageView.put("pages", initObj.getJSONObject("pages"));
        }
    }

    /**
     * Prepares template values from the project and view before merging: tenantId "SYSTEM",
     * application and namespace, project code and name, and the project's name translations.
     */
    private void initConfigValue(JSONObject initObj, JSONObject pageView, String projectCode) {
        Project project=mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(projectCode)), "project", Project.class);
        // tenantId is set unconditionally, but it reaches the view only when the view has no
        // non-null tenantId, because pageViewProcess copies template keys only into missing slots.
        initObj.put("tenantId","SYSTEM");
        String applicationCode = null;
        // pageview 最优先
        if (Objects.nonNull(pageView) && pageView.containsKey("application")) {
            applicationCode = pageView.getString("application");
        }
        // project 其次
        if (org.springframework.util.StringUtils.isEmpty(applicationCode) && Objects.nonNull(project)) {
            if (!org.springframework.util.StringUtils.isEmpty(project.getApplication())) {
                applicationCode = project.getApplication();
            }
        }
        if (!org.springframework.util.StringUtils.isEmpty(applicationCode)) {
            initObj.put("athena_namespace", applicationCode);
            initObj.put("application", applicationCode);
        }

        // The project code is used as code, name and project of the template.
        if (pageView != null && pageView.containsKey("project") && StringUtils.isNotEmpty(pageView.getString("project"))) {
            initObj.put("code",pageView.getString("project"));
            initObj.put("name", pageView.getString("project"));
            initObj.put("project",pageView.getString("project"));
        }

        // Only the "name" translation is copied, and the same map is stored under both "language"
        // and "lang".
        if(Objects.nonNull(project) && MapUtils.isNotEmpty(project.getLang())){
            if(project.getLang().containsKey("name")){
                Map<String,MultiLanguageDTO> map=new HashMap<>();
                map.put("name",project.getLang().get("name"));
                initObj.put("language",map);
                initObj.put("lang",map);
            }
        }
    }

    /**
     * A role's flag is true when any of its actions has intelligentWord set to true; null or false
     * on every action gives false. Only "performer" and "charge" are checked.
     */
    private void setIntelligentWord(PageViewDesignV2 pageViewDesignV2, List<TaskAction> actions) {
        boolean performerIntelligentWord = actions.stream().anyMatch(action -> "performer".equals(action.getType()) && action.getIntelligentWord() != null && action.getIntelligentWord());
        boolean chargeIntelligentWord = actions.stream().anyMatch(action -> "charge".equals(action.getType()) && action.getIntelligentWord() != null && action.getIntelligentWord());
        JSONObject intelligentWord = new JSONObject();
        intelligentWord.put("performer", performerIntelligentWord);
        intelligentWord.put("charge", chargeIntelligentWord);
        pageViewDesignV2.setIntelligentWord(intelligentWord);
    }

    /**
     * Copies a data state's submitType.submitAll onto each of its submit actions that has no
     * submitAll of its own, in task-detail only. For example, submitType {submitAll: true} with
     * actions [{}, {submitAll: false}] gives [{submitAll: true}, {submitAll: false}].
     */
    private void handleSubmitAll(JSONObject pageView) {
        JSONObject pages = pageView.getJSONObject("pages");
        if (pages == null) {
            return;
        }
        if (!pages.containsKey("task-detail")) {
            return;
        }
        JSONObject taskDetail = pages.getJSONObject("task-detail");
        if (!taskDetail.containsKey("dataStates")) {
            return;
        }
        JSONArray dataStates = taskDetail.getJSONArray("dataStates");
        for (int i = 0; i < dataStates.size(); i++) {
            JSONObject dataState = dataStates.getJSONObject(i);
            JSONObject submitType = dataState.getJSONObject("submitType");
            JSONArray submitActions = dataState.getJSONArray("submitActions");
            // States lacking submitType, a submitAll key or submitActions are skipped; the key
            // must hold a boolean because it is unboxed.
            if (submitType != null && submitType.containsKey("submitAll") && submitActions != null) {
                boolean submitAll = submitType.getBoolean("submitAll");
                for (int j = 0; j < submitActions.size(); j++) {
                    JSONObject submitAction = submitActions.getJSONObject(j);
                    if (!submitAction.containsKey("submitAll")) {
                        submitAction.put("submitAll", submitAll);
                    }
                }
            }
        }
        pageView.put("pages", pages);
    }


    /**
     * Returns a new Task holding just the code and a field configuration reconciled with the
     * layout of the task's related data-entry page design; the stored task is not changed. The
     * task must exist.
     */
    @Override
    public Task getDataEntryTaskPageView(String taskCode) {
        Task task = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(taskCode), Task.class);
        String relaDataEntryCode=task.getRelaDataEntryCode();
        FormTaskFieldConfig fieldConfig = getCurrentFieldConfig(task.getFieldConfig(),relaDataEntryCode);
        Task taskRe=new Task();
        taskRe.setCode(taskCode);
        taskRe.setFieldConfig(fieldConfig);
        return taskRe;
    }

    /**
     * Only fieldConfig is copied onto the stored task before saving, so every other stored field
     * is kept.
     */
    @Override
    public void updateDataEntryTask(Task task) {
        Task taskRe= mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(task.getCode()), Task.class);
        taskRe.setFieldConfig(task.getFieldConfig());
        mongoMultiVersionsRepositoryDecorator.save(taskRe);
    }

    /**
     * Charge permissions are always rebuilt from the page DSL. Performer permissions come from the
     * page DSL for "DESIGNER-SIGN-DOCUMENT" and from the detail DSL for a null type or
     * "DESIGNER-DOCUMENT". Any other type keeps the existing performer list untouched. The page
     * design for the code must exist.
     */
    private FormTaskFieldConfig getCurrentFieldConfig(FormTaskFieldConfig fieldConfig,String code) {
        List<FormFieldAuth> charge=new ArrayList<>();
        List<FormFieldAuth> performer=new ArrayList<>();
        if(fieldConfig!=null){
            charge= fieldConfig.getCharge();
            performer=fieldConfig.getPerformer();
        }else{
            fieldConfig=new FormTaskFieldConfig();
        }
        PageDesign pageDesign = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(code), PageDesign.class);
        String type=pageDesign.getType();
        List<FormFieldAuth> fieldAuths=combinPerformerOrChargeData(pageDesign.getPageDsl(),charge,"charge");
        fieldConfig.setCharge(fieldAuths);
        if("DESIGNER-SIGN-DOCUMENT".equals(type)){
            List<FormFieldAuth> fieldAuthsPerformer=combinPerformerOrChargeData(pageDesign.getPageDsl(),performer,"performer");
            fieldConfig.setPerformer(fieldAuthsPerformer);
        }else if(null==type ||"DESIGNER-DOCUMENT".equals(type)){
            List<FormFieldAuth> fieldAuthsPerformer=combinPerformerOrChargeData(pageDesign.getDetailDsl(),performer,"performer");
            fieldConfig.setPerformer(fieldAuthsPerformer);
        }

        return fieldConfig;
    }

    /**
     * Reconciles saved permissions with the fields the layout renders: saved entries still
     * rendered are kept, saved entries no longer rendered are dropped, and rendered fields not yet
     * saved get generated entries appended after the kept ones. For example, saved {a, b} with
     * layout {b, c} yields [b, generated c].
     */
    private List<FormFieldAuth> combinPerformerOrChargeData(Dsl dsl, List<FormFieldAuth> curFormField, String mode) {
        List<AbstractComponent> dslLayout = dsl.getLayout();
        Set<String> fieldSaved = new HashSet<>();
        // Saved entries must each carry a field with an id; these ids decide which rendered fields
        // need no generated entry.
        curFormField.forEach(c->{
            fieldSaved.add(c.getField().getFieldId());
        });

        //生成表单布局中实际渲染的字段
        Set<String> dataEntryFormFieldId = new HashSet<>();

        List<FormFieldAuth> fieldGenerated = new ArrayList<>();


        // Only top-level layout components are inspected; handleLayoutFields does not descend into
        // nested components.
        dslLayout.forEach(pd -> {
            handleLayoutFields(pd, dataEntryFormFieldId, fieldSaved, fieldGenerated, mode);
        });
        //已保存字段中去掉布局中渲染的字段，剩余的差集字段删除
        fieldSaved.removeAll(dataEntryFormFieldId);
        List<FormFieldAuth> fieldAuths=delRedundantField(curFormField,fieldSaved);
        fieldAuths.addAll(fieldGenerated);
        return fieldAuths;
    }


    /**
     * Collects rendered field ids from FORM_LIST groups (their "schema") and ATHENA_TABLE column
     * definitions (each column's schema), skipping empty ids and "manage_status". Rendered fields
     * not in fieldSaved get a new permission for the role: performer entries are read-only, charge
     * entries visible.
     */
    private void handleLayoutFields(AbstractComponent abstractComponent, Set<String> curFormField, Set<String> fieldSaved,List<FormFieldAuth> fieldGenerated,String role) {
        if(abstractComponent==null){
            return;
        }

        if ("FORM_LIST".equals(abstractComponent.getType())) {
            //curFormField中加入渲染用到schema
            abstractComponent.getGroup().forEach(gro -> {
                Object fieldId = gro.get("schema");
                if (!ObjectUtils.isEmpty(fieldId) && !"manage_status".equals(fieldId)) {
                    curFormField.add((String) fieldId);
                     // fieldSaved is not updated as entries are generated, so an unsaved schema
                     // that appears in two layout places produces two generated entries.
                     if(!fieldSaved.contains(fieldId)){
                         FormFieldAuth formFieldAuth = new FormFieldAuth();
                         if("performer".equals(role)){
                             formFieldAuth = initPerformerFormFieldAuth(gro);
                         }else if("charge".equals(role)){
                             formFieldAuth = initChargeFormFieldAuth(gro);
                         }
                         fieldGenerated.add(formFieldAuth);                    }
                }
            });
        }
        if ("ATHENA_TABLE".equals(abstractComponent.getType())) {
            abstractComponent.getColumnDefs().forEach(col -> {
                List<AbstractComponent> columns = col.getColumns();
                if (!ObjectUtils.isEmpty(columns)) {
                    columns.forEach(column -> {
                        String fieldId = column.getSchema();
                        // The column bean is turned into a map so the same init methods used for
                        // form groups can read "schema" and "lang" from it.
                        Map<String, Object> c= BeanUtil.beanToMap(column);
                        if (!ObjectUtils.isEmpty(fieldId) && !"manage_status".equals(fieldId)) {
                            curFormField.add(fieldId);
                            if(!fieldSaved.contains(fieldId)){
                                FormFieldAuth formFieldAuth = new FormFieldAuth();
                                if("performer".equals(role)){
                                    formFieldAuth = initPerformerFormFieldAuth(c);
                                }else if("charge".equals(role)){
                                    formFieldAuth = initChargeFormFieldAuth(c);
                                }
                                fieldGenerated.add(formFieldAuth);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Charge permission for a newly rendered field: visible, with disabled and editable left at
     * FormFieldAuth's defaults.
     */
    private FormFieldAuth initChargeFormFieldAuth(Map<String, Object> columnDef) {
        if (columnDef != null) {
            FormFieldAuth ffa = generateFormFieldAuth(columnDef);
            ffa.setHide(false);
            return ffa;
        }
        return null;
    }


    /**
     * Performer permission for a newly rendered field: visible but disabled and not editable.
     */
    private FormFieldAuth initPerformerFormFieldAuth(Map<String, Object> columnDef) {
        if (columnDef != null) {
            FormFieldAuth ffa = generateFormFieldAuth(columnDef);
            ffa.setHide(false);
            ffa.setDisabled(true);
            ffa.setEditable(false);
            return ffa;
        }
        return null;
    }





    /**
     * Filters out entries whose field id is in needDel. An empty input gives a new empty list. An
     * empty needDel returns the same list object, so the caller's later addAll appends to that
     * original list.
     */
    private List<FormFieldAuth> delRedundantField(List<FormFieldAuth> fieldAuthList, Set<String> needDel) {
        if(CollectionUtils.isEmpty(fieldAuthList)) {
            return new ArrayList<>();
        }
        if(CollectionUtils.isEmpty(needDel)) {
            return fieldAuthList;
        }
        List<FormFieldAuth> re=new ArrayList<>();
        fieldAuthList.forEach(fa->{
            if(!needDel.contains(fa.getField().getFieldId())){
                re.add(fa);
            }
        });
        return re;
    }



    /**
     * Builds a permission entry from a component map: the field id is String.valueOf the schema,
     * so a missing schema becomes "null". Names come from lang.label for en_US, zh_TW and zh_CN,
     * or all three are set to the schema when no lang is present.
     */
    private FormFieldAuth generateFormFieldAuth(Map<String, Object> columnDef) {
        FormFieldAuth ffa = new FormFieldAuth();
        AuthField af = new AuthField();
        af.setFieldId(String.valueOf(columnDef.get("schema")));
        Map<String, Object> lang = (Map<String, Object>) columnDef.get("lang");
        MultiLanguageDTO fieldName = new MultiLanguageDTO();
        // A present, non-empty lang must contain "label", because its converted value is read
        // without a null check.
        if (lang == null || lang.isEmpty()) {
            fieldName.setEn_US(String.valueOf(columnDef.get("schema")));
            fieldName.setZh_TW(String.valueOf(columnDef.get("schema")));
            fieldName.setZh_CN(String.valueOf(columnDef.get("schema")));
        } else {
            MultiLanguageDTO label=JSON.parseObject(JSON.toJSONString(lang.get("label")),MultiLanguageDTO.class);
            fieldName.setEn_US(label.getEn_US());
            fieldName.setZh_TW(label.getZh_TW());
            fieldName.setZh_CN(label.getZh_CN());
        }

        ffa.setField(af);
        ffa.setFieldName(fieldName);
        return ffa;
    }

    /**
     * Convenience overload for the task designer: the empty category makes the full method resolve
     * the action id from the view itself.
     */
    public List<FieldContainer> transformFieldContainers(List<TaskAction> actions, String type, JSONObject pageView) {
        return transformFieldContainers(actions, type, pageView, "", null);
    }

    /**
     * 由干系动作的字段数据转为fieldContainer
     *  @return
     * @param actions
     * @param type
     * @param pageView
     * @param uibotCategory 任务分类，不同分类从不同的页面取数据
     * @param actionId 动作id，uibotCategory为空字符串时从pageView中获取
     */
    @Override
    public List<FieldContainer> transformFieldContainers(List<TaskAction> actions, String type, JSONObject pageView, String uibotCategory, String actionId) {
        // 未指定分类时从pageView中获取actionId
        if("".equals(uibotCategory)){
            // With an empty category, any actionId passed in is replaced by the one the view
            // points at for this role. For the "general" fallback type this means reading
            // project-detail.
            actionId = getActionIdFromPageView(pageView, type);
        }
        if (StrUtil.isBlank(actionId)) {
            return new ArrayList<>();
        }
        String finalActionId = actionId;
        // The first action matching both type and action id is used, and it must have openWindow
        // explicitly false; a null openWindow excludes the action.
        TaskAction taskAction = actions.stream()
                .filter(action -> type.equals(action.getType())
                        && finalActionId.equals(action.getActionId())
                        && action.getOpenWindow() != null && !action.getOpenWindow())
                .findFirst().orElse(null);
        if (taskAction != null) {
            return getFieldContainer(taskAction, type, pageView, uibotCategory);

        }
        return new ArrayList<>();
    }


    /**
     * 任务卡片转为标准数据结构
     *
     * @param pageView
     */
    private void transformSummaryFields(JSONObject pageView) {
        // Normalises task-card and project-card to the dataStates form and then strips cardCache
        // and summaryFields from the result. A missing card becomes an empty object, and pages
        // must be present.
        JSONObject pages = pageView.getJSONObject("pages");
        //以前任务卡片是summaryFields
        JSONObject taskCard = setDataState2PageCard(pages, "task-card");
        pages.put("task-card", taskCard);
        taskCard.remove("cardCache");
        taskCard.remove("summaryFields");

        JSONObject projectCard = setDataState2PageCard(pages, "project-card");
        pages.put("project-card", projectCard);
        projectCard.remove("cardCache");
        projectCard.remove("summaryFields");

        pageView.put("pages", pages);
    }

    /**
     * Returns the card itself when it already has dataStates, an empty object when the card is
     * absent, and otherwise a new object whose dataStates holds the card as its single state. For
     * example, {summaryFields: [...]} becomes {dataStates: [{summaryFields: [...]}]}; the removals
     * in transformSummaryFields then act on the wrapper, so the inner state keeps its original
     * keys.
     */
    private JSONObject setDataState2PageCard(JSONObject pages, String type) {
        JSONObject pageCard = new JSONObject();
        JSONObject jsonObject = pages.getJSONObject(type);
        if (jsonObject == null) {
            return pageCard;
        }
        if (jsonObject.containsKey("dataStates")) {
            return jsonObject;
        }
        JSONArray dataStates = new JSONArray();
        dataStates.add(jsonObject);
        pageCard.put("dataStates", dataStates);
        return pageCard;
    }

    /**
     * pageView中的数据过滤器转为dataStates
     *
     * @param pageView
     * @param dataFilters
     */
    private void transformDataFilter(JSONObject pageView, JSONArray dataFilters) {
        // Runs only when filters exist; all four pages are then written back, so a page that was
        // missing is created with the dataStates built by setDataFilter.
        if (CollUtil.isNotEmpty(dataFilters)) {
            JSONObject pages = pageView.getJSONObject("pages");
            pages = Optional.ofNullable(pages).orElse(new JSONObject());
            JSONObject projectDetail = pages.getJSONObject("project-detail");
            projectDetail = Optional.ofNullable(projectDetail).orElse(new JSONObject());
            JSONObject taskDetail = pages.getJSONObject("task-detail");
            taskDetail = Optional.ofNullable(taskDetail).orElse(new JSONObject());
            JSONObject projectCard = pages.getJSONObject("project-card");
            projectCard = Optional.ofNullable(projectCard).orElse(new JSONObject());
            JSONObject taskCard = pages.getJSONObject("task-card");
            taskCard = Optional.ofNullable(taskCard).orElse(new JSONObject());

            //项目页面
            setDataFilter(dataFilters, projectDetail, "project-detail");
            //任务页面
            setDataFilter(dataFilters, taskDetail, "task-detail");
            //项目卡片
            setDataFilter(dataFilters, projectCard, "project-card");
            //任务卡片
            setDataFilter(dataFilters, taskCard, "task-card");

            pages.put("project-detail", projectDetail);
            pages.put("task-detail", taskDetail);
            pages.put("project-card", projectCard);
            pages.put("task-card", taskCard);
            pageView.put("pages", pages);
            //删除v1版本中数据
            pageView.remove("dataFilters");
        }
    }

    /**
     * pageView中的数据处理器转为dataStates
     *
     * @param pageView
     * @param dataProcessors
     * @param dataSources
     */
    private void transformDataProcessor(JSONObject pageView, JSONArray dataProcessors, JSONObject dataSources) {
        // Each v1 processor is attached to data sources in one of three ways: the sources named in
        // dataSourceNames, else the sources used by the detail pages in applyTo, else every data
        // source. The top-level key is removed afterwards.
        if (CollUtil.isNotEmpty(dataProcessors)) {
            //循环处理数据处理
            for (Object dataProcessor : dataProcessors) {
                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(dataProcessor));
                JSONArray dataSourceNames = jsonObject.getJSONArray("dataSourceNames");
                String applyTo = jsonObject.getString("applyTo");
                if (CollUtil.isNotEmpty(dataSourceNames)) {
                    for (Object dataSourceName : dataSourceNames) {
                        Object datasource = dataSources.get(dataSourceName);
                        if (datasource != null) {
                            datasource = setDataProcessor2DataSource(datasource, jsonObject);
                            dataSources.put(String.valueOf(dataSourceName), datasource);
                        }
                    }
                } else if (StrUtil.isNotBlank(applyTo)){
                    JSONObject pages = pageView.getJSONObject("pages");
                    // applyTo is a comma-separated page list; for "task-detail,task-card" only
                    // task-detail is handled because card pages are skipped.
                    String[] pageTypeArray = applyTo.split(",");
                    for (String pageType : pageTypeArray) {
                        //project-card与task-card不需要处理
                        if ("project-card".equals(pageType) || "task-card".equals(pageType)) {
                            continue;
                        }
                        JSONObject pageDetail = pages.getJSONObject(pageType);
                        //获取页面数据状态中的datasourceName
                        List<JSONObject> dataStates = pageDetail.getJSONArray("dataStates").toJavaList(JSONObject.class);
                        // The source chosen for a page is the first dataSourceName of a data state
                        // that has a dataFilter with names; a null result matches no source and
                        // the page is skipped. The named page must exist and have dataStates.
                        Object pageDetailDataSourceName = dataStates.stream().filter(item -> item.getJSONObject("dataFilter") != null).map(item -> item.getJSONObject("dataFilter")).filter(item -> CollUtil.isNotEmpty(item.getJSONArray("dataSourceNames"))).map(item -> item.getJSONArray("dataSourceNames").get(0)).findAny().orElse(null);
                        Object dataSource = dataSources.get(pageDetailDataSourceName);
                        if (dataSource != null) {
                            dataSource = setDataProcessor2DataSource(dataSource, jsonObject);
                            dataSources.put(String.valueOf(pageDetailDataSourceName), dataSource);
                        }
                    }
                } else {
                    //全页面生效
                    dataSources.forEach((k,v) -> {
                        if (v != null) {
                            v = setDataProcessor2DataSource(v, jsonObject);
                            dataSources.put(String.valueOf(k), v);
                        }
                    });
                }
            }
            pageView.put("dataSources", dataSources);
            //删除v1版本中数据
            pageView.remove("dataProcessors");
        }
    }

    /**
     * Builds or completes one page's dataStates from v1 filters. When the page has none, a state
     * is created for each filter whose applyTo contains the page type or is blank. Then each state
     * is resolved: detail pages look up dataFilterCode among the filters, and cards pick a filter
     * via getPageCardDataFilters. For states with a dataFilter, page-level submitActions (only
     * when defaultFilter is true) and operations are moved in.
     */
    private void setDataFilter(JSONArray dataFilters, JSONObject page, String type) {
        //去掉指定了不空code的数据过滤器
        List<Object> noCodeDataFilters = dataFilters.stream().filter(dataFilter -> StrUtil.isBlank(JSON.parseObject(JSON.toJSONString(dataFilter)).getString("code"))).collect(Collectors.toList());

        //获取datastates
        JSONArray dataStates = page.getJSONArray("dataStates");
        JSONArray submitActions = page.getJSONArray("submitActions");
        JSONArray operations = page.getJSONArray("operations");
        if (dataStates == null || dataStates.size() == 0) {
            dataStates = new JSONArray();
            // Matching uses String.contains, so applyTo "task-detail,task-card" matches both types
            // and any type name contained in the text.
            List<JSONObject> applyToPageDetailDataFilterList = dataFilters.stream().filter(dataFilter -> (JSON.parseObject(JSON.toJSONString(dataFilter)).getString("applyTo") != null && JSON.parseObject(JSON.toJSONString(dataFilter)).getString("applyTo").contains(type)) || StrUtil.isBlank(JSON.parseObject(JSON.toJSONString(dataFilter)).getString("applyTo"))).map(dataFilter -> JSON.parseObject(JSON.toJSONString(dataFilter))).collect(Collectors.toList());
            for (JSONObject applyToPageDetailDataFilter : applyToPageDetailDataFilterList) {
                JSONObject dataFilterJSON = JSON.parseObject(JSON.toJSONString(applyToPageDetailDataFilter));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", dataFilterJSON.getString("title"));
                jsonObject.put("dataFilter", dataFilterJSON);
                dataStates.add(jsonObject);
            }
        }
        // Each state is processed on a JSON copy that replaces the original at the end of the loop
        // body.
        for (int i = 0; i < dataStates.size(); i++) {
            Object projectDetailDataState = dataStates.get(i);
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(projectDetailDataState));
            // Only detail pages honour dataFilterCode; an unknown code leaves the state's own
            // dataFilter and title unchanged.
            if ("task-detail".equals(type) || "project-detail".equals(type)) {
                String dataFilterCode = jsonObject.getString("dataFilterCode");
                //前端如果写了关联字段，则会拿到v1的数据过滤器，转成v2
                if (StrUtil.isNotBlank(dataFilterCode)) {
                    // The referenced filter is matched by its code, first match wins, and its
                    // title is copied onto the state.
                    Object dataFilterObj = dataFilters.stream().filter(dataFilter -> dataFilterCode.equals(JSON.parseObject(JSON.toJSONString(dataFilter)).getString("code"))).findFirst().orElse(null);
                    if (dataFilterObj != null) {
                        JSONObject dataFilterJSON = JSON.parseObject(JSON.toJSONString(dataFilterObj));
                        jsonObject.put("title", dataFilterJSON.getString("title"));
                        jsonObject.put("dataFilter", dataFilterObj);
                    }
                }
            }
            //迁移后端卡片无法关联数据状态，后端做适配
            if ("task-card".equals(type) || "project-card".equals(type)) {
                // Card pages always have their filter chosen again here, replacing whatever
                // dataFilter the state had.
                getPageCardDataFilters(dataFilters, type, noCodeDataFilters, jsonObject);
            }
            JSONObject dataFilter = jsonObject.getJSONObject("dataFilter");
            if (dataFilter != null) {
                // Only an explicit true defaultFilter moves the page's submit actions into this
                // state.
                Boolean defaultFilter = dataFilter.getBoolean("defaultFilter");
                //v1版本中的提交动作迁移到dataStates下
                if (defaultFilter != null && defaultFilter && CollUtil.isNotEmpty(submitActions)) {
                    // The page's submitActions array is reversed in place before being attached,
                    // so the state lists them in the opposite order from the v1 page.
                    Collections.reverse(submitActions);
                    for (int j = 0; j < submitActions.size(); j++) {
                        JSONObject submitAction = JSON.parseObject(JSON.toJSONString(submitActions.get(j)));
                        JSONObject st = submitAction.getJSONObject("submitType");
                        //v1数据可能没有submitType，统一用同一属性处理
                        if (st == null) {
                            // A page-level submitType is moved to the first action lacking one and
                            // then removed from the page. Later actions without a submitType
                            // therefore get the default built below.
                            JSONObject submitType = page.getJSONObject("submitType");
                            if (submitType != null) {
                                submitAction.put("submitType", submitType);
                                page.remove("submitType");
                            } else {
                                // Default submitType: not batch, with schema set to the first data
                                // source name of the filter, which must have at least one.
                                submitType = new JSONObject();
                                submitType.put("isBatch", false);
                                submitType.put("schema", dataFilter.getJSONArray("dataSourceNames").get(0));
                                submitAction.put("submitType", submitType);
                            }
                        }
                        submitActions.set(j, submitAction);
                    }
                    jsonObject.put("submitActions", submitActions);
                    page.remove("submitActions");
                }
                //v1版本中的操作迁移到dataStates下
                if (CollUtil.isNotEmpty(operations)) {
                    // The local operations reference survives page.remove, so every state with a
                    // dataFilter receives the same operations array.
                    jsonObject.put("operations", operations);
                    page.remove("operations");
                }
            }
            dataStates.set(i, jsonObject);
        }
        page.put("dataStates", dataStates);
    }

    /**
     * For a card page, prefers the filters whose applyTo contains the card type or is blank; only
     * when none match does it fall back to filters without a code.
     */
    private void getPageCardDataFilters(JSONArray dataFilters, String type, List<Object> noCodeDataFilters, JSONObject jsonObject) {
        List<JSONObject> applyToPageCardDataFilterList = dataFilters.stream().filter(dataFilter -> (JSON.parseObject(JSON.toJSONString(dataFilter)).getString("applyTo") != null && JSON.parseObject(JSON.toJSONString(dataFilter)).getString("applyTo").contains(type)) || StrUtil.isBlank(JSON.parseObject(JSON.toJSONString(dataFilter)).getString("applyTo"))).map(dataFilter -> JSON.parseObject(JSON.toJSONString(dataFilter))).collect(Collectors.toList());
        List<JSONObject> noCodeDataFilterList = noCodeDataFilters.stream().map(dataFilter -> JSON.parseObject(JSON.toJSONString(dataFilter))).collect(Collectors.toList());
        if (CollUtil.isNotEmpty(applyToPageCardDataFilterList)) {
            setDataFilter2DataState(dataFilters, jsonObject, applyToPageCardDataFilterList);
        } else if (CollUtil.isNotEmpty(noCodeDataFilterList)) {
            setDataFilter2DataState(dataFilters, jsonObject, noCodeDataFilterList);
        }
    }

    /**
     * Chooses the card's filter: one marked defaultFilter true if any, otherwise the first in the
     * list; the title is copied alongside.
     */
    private void setDataFilter2DataState(JSONArray dataFilters, JSONObject jsonObject, List<JSONObject> pageCardDataFilterList) {
        //取指定了默认过滤的
        JSONObject defaultDataFilter = pageCardDataFilterList.stream().filter(taskCardDataFilter -> taskCardDataFilter.getBoolean("defaultFilter") != null && taskCardDataFilter.getBoolean("defaultFilter")).findAny().orElse(null);
        // findAny is used, so with several default filters any one of them may be taken.
        if (defaultDataFilter != null) {
            jsonObject.put("title", defaultDataFilter.getString("title"));
            jsonObject.put("dataFilter", defaultDataFilter);
        } else if (pageCardDataFilterList.size() > 0) {
            //没有默认就取第一个
            jsonObject.put("title", pageCardDataFilterList.get(0).getString("title"));
            jsonObject.put("dataFilter", pageCardDataFilterList.get(0));
        } else {
            //没找到就取第一个
            jsonObject.put("dataFilter", dataFilters.get(0));
        }
    }

    /**
     * 数据处理器添加到数据源中
     *
     * @param v
     * @param dataProcessor
     */
    private JSONObject setDataProcessor2DataSource(Object v, JSONObject dataProcessor) {
        // Works on a JSON copy of the source and appends the processor to its dataProcessors list,
        // creating the list when missing; the caller writes the copy back into dataSources.
        JSONObject datasourceJSON = JSON.parseObject(JSON.toJSONString(v));
        JSONArray dataProcessorsArray = datasourceJSON.getJSONArray("dataProcessors");
        if (dataProcessorsArray == null) {
            dataProcessorsArray = new JSONArray();
        }
        dataProcessorsArray.add(dataProcessor);
        datasourceJSON.put("dataProcessors", dataProcessorsArray);
        return datasourceJSON;
    }

    /**
     * 获取干系动作群的组成的fieldContainer
     *
     * @param action
     * @param type
     * @param pageView
     * @return
     */

    private List<FieldContainer> getFieldContainer(TaskAction action, String type, JSONObject pageView, String uibotCategory) {
        // Loads the action's flattened parameter metadata and the relation action's field list,
        // then builds containers only from fields marked visible. ABI categories use the request
        // side of both, every other category the response side. No fields, or no visible fields,
        // gives an empty list.
        String actionId = action.getActionId();
        CommonActionVo commonActionVo = actionService.findActionFlatFieldByActionId(actionId);
        List<ApiDataFieldMetadataDTO> response_parameters_flat;
        // The action must be found, because its flattened parameters are read without a null
        // check.
        if (StatementConstant.getCATEGORY_ABI().contains(uibotCategory)) {
            response_parameters_flat = commonActionVo.getRequest_parameters_flat();
        } else {
            response_parameters_flat = commonActionVo.getResponse_parameters_flat();
        }
        // Metadata parameters are converted into design Field objects through JSON, so their names
        // must line up with Field's properties.
        List<Field> fields = JSON.parseArray(JSON.toJSONString(response_parameters_flat), Field.class);

        LinkedList<com.drarenor.athena.mongodb.domain.tag.Field> response;
        if (StatementConstant.getCATEGORY_ABI().contains(uibotCategory)) {
            response = action.getRequest();
        } else {
            response = action.getResponse();
        }
        if (CollectionUtils.isEmpty(response)) {
            return new ArrayList<>();
        }
        // Only fields whose visible flag is explicitly true take part; null counts as hidden.
        List<com.drarenor.athena.mongodb.domain.tag.Field> visibleFields = response.stream().filter(field -> field.getVisible() != null && field.getVisible()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(visibleFields)) {
            return new ArrayList<>();
        }
        return getFieldContainers(type, pageView, action, fields, visibleFields, response, uibotCategory);
    }

    /**
     * 遍历可见字段生成fieldContainer
     *
     * @param type
     * @param pageView
     * @param action
     * @param fields
     * @param visibleFields
     * @param allFields
     * @return
     */
    @NotNull
    private List<FieldContainer> getFieldContainers(String type, JSONObject pageView, TaskAction action, List<Field> fields, List<com.drarenor.athena.mongodb.domain.tag.Field> visibleFields, List<com.drarenor.athena.mongodb.domain.tag.Field> allFields, String uibotCategory) {
        // Groups visible fields under their parent object fields. Every "object" field is a head,
        // and a visible field whose attribute minus its last segment equals the head's full path
        // becomes a child. For example, head "resp.order" takes visible "resp.order.qty" as child
        // "qty" with target "resp.order". Heads with no visible children are dropped.
        String actionId = action.getActionId();
        List<FieldContainer> fieldContainerList = new ArrayList<>();
        // Metadata fields from the page's data source are appended only when their full path is
        // not already present, and the appended ones can themselves become heads or children.
        List<String> allFullPath = fields.stream().map(Field::getFullPath).collect(Collectors.toList());
        List<Field> metadataFields = getMetadataFields(pageView, actionId, fields);
        // The list from getMetadataFields is added into fields, which is the list created in
        // getFieldContainer, so later lookups by full path also see metadata fields.
        metadataFields.forEach(item -> {
            String fullPath1 = item.getFullPath();
            if(!allFullPath.contains(fullPath1)){
                fields.add(item);
            }
        });
        //指定为object的为主字段，主字段下面的为该主字段的子字段
        List<Field> headFieldList = fields.stream().filter(field1 -> "object".equals(field1.getData_type())).collect(Collectors.toList());

        // Rules are keyed "path.schema" and are looked up per child below.
        Map<String, List<Rule>> rulesMap = getRulesMap(pageView);
        //判断是否开启了展平
        List<JSONObject> flatServiceList = getFlatService(type, pageView, actionId);
        //主字段fullPath变为展平后的fullPath
        changeFlatFullPath(headFieldList, flatServiceList);

        //遍历主字段
        for (Field headField : headFieldList) {
            // Head field ids use the last segment of data_name, while the target is the full path
            // minus its last segment, so "resp.order" gets target "resp".
            FieldContainer fieldContainer = new FieldContainer();
            String fullPath = headField.getFullPath();
            String data_type = headField.getData_type();
            Boolean is_array = headField.getIs_array();
            String data_name = headField.getData_name();
            String target = "";
            String fieldId = data_name;
            // The head's full path may already be shortened by changeFlatFullPath when a flatten
            // processor applies.
            if (fullPath.contains(".")) {
                target = fullPath.substring(0, fullPath.lastIndexOf("."));
            }
            // Dotted data names keep only their last segment as the field id.
            if (data_name.contains(".")) {
                fieldId = data_name.substring(data_name.lastIndexOf(".") + 1);
            }
            String category = data_type;
            //获取主字段的按钮
            List<JSONObject> operations = getOperations(type, pageView, fieldId, data_name, uibotCategory);
            // A page-level dataSourceName, when set, changes how child rule keys are built below.
            String dataName = getDataName(type, pageView, fieldId, data_name, uibotCategory);
            // Array heads are categorised as "array" whatever their data type.
            if (is_array != null && is_array) {
                category = "array";
            }
            List<FieldContainer> subFieldContainers = new ArrayList<>();
            List<Field> subFields = new ArrayList<>();
            //遍历所有字段，筛选出相应的子字段
            for (com.drarenor.athena.mongodb.domain.tag.Field visibleField : visibleFields) {
                // attr is the child's dotted path; an attribute without a dot has an empty parent
                // and can only match a head with an empty full path.
                String attr = visibleField.getAttr();
                String subFieldTarget = "";
                String subFieldDataName = "";
                if (attr.contains(".")) {
                    subFieldTarget = attr.substring(0, attr.lastIndexOf("."));
                }
                //主字段fullPath==子字段的target，表明该字段为主字段的子字段
                if (fullPath.equals(subFieldTarget)) {
                    // The child's metadata is found by exact full path; when none matches, an
                    // empty Field is used, so its data_type and data_name are null.
                    Field subField = getVisibleField(fields, attr);
                    // Child buttons are matched with the parent path as target and the child's
                    // data name as applyToField.
                    List<JSONObject> subOperations = getOperations(type, pageView, attr.substring(0, attr.lastIndexOf(".")), subField.getData_name(), uibotCategory);
                    List<Rule> rules;
                    // Without a page data source name the rule key is the attribute itself;
                    // otherwise the first segment is swapped for the data source name, so dataName
                    // "ds1" and attr "resp.order.qty" give "ds1.order.qty".
                    if(StringUtil.isEmpty(dataName)){
                        rules = rulesMap.get(attr);
                    } else {
                        if (attr.contains(".")) {
                            subFieldDataName = dataName + attr.substring(attr.indexOf("."), attr.length());
                        } else {
                            subFieldDataName = dataName;
                        }
                        rules = rulesMap.get(subFieldDataName);
                    }
                    if (CollectionUtils.isEmpty(rules)) {
                        rules = new ArrayList<>();
                    }
                    FieldContainer subFieldContainer = new FieldContainer();
                    TagInfoV2 tagInfo = getTagInfo(visibleField, type, actionId);
                    // Object-typed children are forced to visible in their tag info.
                    if ("object".equals(subField.getData_type())) {
                        tagInfo.setNotVisible(false);
                    }
                    subFieldContainer.setFieldId(attr.substring(attr.lastIndexOf(".") + 1))
                            .setTarget(subFieldTarget)
                            .setCategory(subField.getData_type())
                            .setData(subField)
                            .setOperations(subOperations)
                            .setTagInfo(tagInfo)
                            .setRules(rules);
                    subFieldContainers.add(subFieldContainer);
                    subFields.add(subField);
                }
            }
            //没有可见子字段时跳过该主字段
            if (CollectionUtils.isEmpty(subFieldContainers)) {
                // A head whose visible children all failed to match is left out of the result
                // entirely.
                continue;
            }
            headField.setSubFields(subFields);
            fieldContainer
                    .setFieldId(fieldId)
                    .setCategory(category)
                    .setFields(subFieldContainers)
                    .setData(headField)
                    .setOperations(operations)
                    .setTarget(target)
                    .setRequestCustomPath(action.getRequestCustomPath())
                    .setRequestBuiltInDatas(action.getRequestBuiltInDatas())
                    .setResponseCustomPath(action.getResponseCustomPath())
                    .setResponseBuiltInDatas(action.getResponseBuiltInDatas());
            // The head's tag info comes from all fields, not just visible ones, and records
            // whether that field itself was hidden.
            TagInfoV2 parentTagInfo = getObjectFieldTagInfo(fullPath, type, allFields, actionId);
            if (parentTagInfo != null) {
                fieldContainer.setTagInfo(parentTagInfo);
            }
            fieldContainerList.add(fieldContainer);
        }
        return fieldContainerList;
    }

    /**
     * 如果开启了展平，则主字段fullPath需要去掉展平的对象
     */
    private void changeFlatFullPath(List<Field> headFieldList, List<JSONObject> flatServiceList) {
        // Applies flatten processors to head fields. A head whose data_name is itself flattened is
        // removed. A head with any path segment naming a flattened object loses its second
        // segment, provided the path has at least two segments. For example, with flatData
        // "detail", head "resp.detail.items" becomes "resp.items", and a head named "detail"
        // disappears.
        Iterator<Field> iterator = headFieldList.iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            String data_name = field.getData_name();
            // Each processor must carry a "paras" object, because its flatData is read without a
            // null check.
            boolean present = flatServiceList.stream().anyMatch(item -> data_name.equals(item.getJSONObject("paras").getString("flatData")));
            if (present) {
                iterator.remove();
                continue;
            }
            String fullPath = field.getFullPath();
            String[] split = fullPath.split("\\.");
            boolean flat = false;
            for (String parentFieldName : split) {
                present = flatServiceList.stream().anyMatch(item -> parentFieldName.equals(item.getJSONObject("paras").getString("flatData")));
                if (present) {
                    flat = true;
                    break;
                }
            }
            // The segment removed is always the one at index 1, whichever segment matched the
            // flattened name.
            if (flat && split.length > 1) {
                StringBuilder flatFullPath = new StringBuilder();
                for (int i = 0; i < split.length; i++) {
                    if (i != 1) {
                        flatFullPath.append(split[i]).append(".");
                    }
                }
                field.setFullPath(flatFullPath.deleteCharAt(flatFullPath.length() - 1).toString());
            }
        }
    }

    /**
     * 获取展平的processor
     */
    private List<JSONObject> getFlatService(String type, JSONObject pageView, String actionId) {
        // Finds the flatten processors that apply to this role. The data source is the one named
        // by the role page's first data state, or else the first source whose actionId matches.
        // Only processors with serviceName "flatService" and a blank applyTo or one containing the
        // role type are returned.
        JSONObject dataSources = pageView.getJSONObject("dataSources");
        if (CollUtil.isEmpty(dataSources)) {
            return new ArrayList<>();
        }
        JSONObject pages = pageView.getJSONObject("pages");
        pages = Optional.ofNullable(pages).orElse(new JSONObject());
        JSONObject pageDetail;
        if (Objects.equals("performer",type)) {
            pageDetail = pages.getJSONObject("task-detail");
        } else if (Objects.equals("charge",type)) {
            pageDetail = pages.getJSONObject("project-detail");
        } else if (Objects.equals("performer-mobile", type)) {
            pageDetail = pages.getJSONObject("task-detail-mobile");
        } else if (Objects.equals("charge-mobile",type)) {
            pageDetail = pages.getJSONObject("project-detail-mobile");
        } else {
            pageDetail = new JSONObject();
        }
        String dataSourceName = "";
        pageDetail = Optional.ofNullable(pageDetail).orElse(new JSONObject());
        JSONArray dataStates = pageDetail.getJSONArray("dataStates");
        if (CollUtil.isNotEmpty(dataStates)) {
            JSONObject dataState = dataStates.getJSONObject(0);
            dataState = Optional.ofNullable(dataState).orElse(new JSONObject());
            JSONObject dataFilter = dataState.getJSONObject("dataFilter");
            dataFilter = Optional.ofNullable(dataFilter).orElse(new JSONObject());
            JSONArray dataSourceNames = dataFilter.getJSONArray("dataSourceNames");
            if (CollUtil.isNotEmpty(dataSourceNames)) {
                dataSourceName = String.valueOf(dataSourceNames.get(0));
            }
        }
        // When no data state names a source the name stays empty and this lookup normally finds
        // nothing, which triggers the action-id fallback.
        JSONObject dataSource = dataSources.getJSONObject(dataSourceName);
        if (dataSource == null) {
            dataSource = dataSources.values().stream().map(item -> JSON.parseObject(JSON.toJSONString(item))).filter(item -> actionId.equals(item.getString("actionId"))).findFirst().orElse(null);
        }
        if (dataSource != null) {
            JSONArray dataProcessors = dataSource.getJSONArray("dataProcessors");
            if (CollUtil.isNotEmpty(dataProcessors)) {
                // Containment is textual, so applyTo "performer-mobile" also matches the
                // "performer" type.
                List<JSONObject> flatServiceList = dataProcessors.toJavaList(JSONObject.class)
                        .stream()
                        .filter(item -> "flatService".equals(item.getString("serviceName")))
                        .filter(item -> org.springframework.util.StringUtils.isEmpty(item.getString("applyTo")) || item.getString("applyTo").contains(type))
                        .collect(Collectors.toList());
                return flatServiceList;
            }
        }
        return new ArrayList<>();
    }

    /**
     * 使用metadataFields来拓展fields
     */
    private List<Field> getMetadataFields(JSONObject pageView, String actionId, List<Field> fields) {
        // Builds extra fields from the metadataFields of the first data source whose actionId
        // matches. Every generated path starts with the root segment taken from the first existing
        // field, so fields must not be empty.
        JSONObject dataSources = pageView.getJSONObject("dataSources");
        if (CollUtil.isEmpty(dataSources)) {
            return new ArrayList<>();
        }
        // The root is the first segment of the first field's path, for example "resp" from
        // "resp.order.qty", or the whole path when it has no dot.
        String fullPath = fields.get(0).getFullPath();
        String rootPath ="";
        if(fullPath.contains(".")){
            rootPath = fullPath.substring(0, fullPath.indexOf("."));
        }else {
            rootPath=fullPath;
        }

        // Only the first matching data source is used when several reference the same action.
        JSONObject dataSource = dataSources.values().stream().map(item -> JSON.parseObject(JSON.toJSONString(item))).filter(item -> actionId.equals(item.getString("actionId"))).findFirst().orElse(null);
        if (dataSource != null) {
            JSONArray metadataFields = dataSource.getJSONArray("metadataFields");
            if (CollUtil.isNotEmpty(metadataFields)) {
                List<Field> metadataFieldList = new ArrayList<>();
                handlemetadataFields(metadataFieldList, metadataFields, rootPath);

                return metadataFieldList;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Flattens the metadata tree depth-first into fields, parent before children. Each field's
     * full path is root, path and name joined by dots, for example "resp.order.qty" for path
     * "order" and name "qty". With an empty path it is root plus name, such as "resp.qty".
     */
    private void handlemetadataFields(List<Field> fields, JSONArray metadataFields, String rootPath) {
        for (int i = 0; i < metadataFields.size(); i++) {
            JSONObject metadataField = metadataFields.getJSONObject(i);
            String path = metadataField.getString("path");

            String fullPath ="";

            if(org.springframework.util.StringUtils.isEmpty(path)){
                // Nested subFields are resolved with the same root and their own path value, not
                // the parent's path.
                fullPath =rootPath+"."+metadataField.getString("name");
            }else {
                fullPath=rootPath+"."+path+"."+metadataField.getString("name");
            }

            Field field = new Field();
            field.setFullPath(fullPath);
            field.setData_name(metadataField.getString("name"));
            field.setIs_array(metadataField.getBoolean("array"));
            field.setData_type(metadataField.getString("dataType"));
            field.setRequired(metadataField.getBoolean("required"));
            field.setIs_businesskey(metadataField.getBoolean("businessKey"));
            JSONObject lang = metadataField.getJSONObject("lang");
            if (lang != null) {
                JSONObject description = lang.getJSONObject("description");
                if (description != null) {
                    field.setDescription(JSONObject.parseObject(JSON.toJSONString(description), MultiLanguageDTO.class));
                }
            }
            fields.add(field);
            JSONArray subFields = metadataField.getJSONArray("subFields");
            if(subFields!=null&&subFields.size()>0){
                handlemetadataFields(fields,subFields,rootPath);
            }

        }
    }

    /**
     * Exact full-path match; a placeholder Field is returned rather than null so callers can read
     * it without checks.
     */
    private Field getVisibleField(List<Field> fields, String fullPath) {
        return fields.stream().filter(field -> field.getFullPath().equals(fullPath)).findFirst().orElse(new Field());
    }

    /**
     * 获取规则数据
     *
     * @param pageView
     * @return
     */
    private Map<String, List<Rule>> getRulesMap(JSONObject pageView) {
        // Loads the rules for the view's code and application and groups them by "path.schema",
        // for example path "ds1.order" and schema "qty" give key "ds1.order.qty". Rules missing
        // either part are skipped and each rule must have content.
        String application = pageView.getString("application");
        String code = pageView.getString("code");
        Map<String, List<Rule>> rulesMap = new HashMap<>();
        List<Rule> rules = ruleMongoDao.selectDomainIdAndApplication(code, application);
        if (CollectionUtils.isNotEmpty(rules)) {
            for (Rule rule : rules) {
                Content content = rule.getContent();
                if (org.springframework.util.StringUtils.isEmpty(content.getPath()) || org.springframework.util.StringUtils.isEmpty(content.getSchema())) {
                    continue;
                }
                String key = content.getPath() + "." + content.getSchema();
                if (rulesMap.containsKey(key)) {
                    List<Rule> rules1 = rulesMap.get(key);
                    rules1.add(rule);
                    rulesMap.put(key, rules1);
                } else {
                    List<Rule> rules1 = new ArrayList<>();
                    rules1.add(rule);
                    rulesMap.put(key, rules1);
                }
            }
        }
        return rulesMap;
    }

    /**
     * 获取按钮
     *
     * @param type
     * @param pageView
     * @param target
     * @param applyToField
     * @return
     */
    private List<JSONObject> getOperations(String type, JSONObject pageView, String target, String applyToField, String uibotCategory) {
        // Collects buttons whose target and applyToField match, reading them from the page chosen
        // by role or by category.
        List<JSONObject> operationList = new ArrayList<>();
        if (org.springframework.util.StringUtils.isEmpty(uibotCategory)) {

            Integer pageType = pageView.getInteger("pageType");
            String project = pageView.getString("project");
            // A view counts as manual when pageType is 1 and a project is set; such views always
            // read task-detail's page-level operations.
            boolean manual = pageType != null && pageType == 1 && StrUtil.isNotBlank(project);

            JSONObject pages = pageView.getJSONObject("pages");
            pages = Optional.ofNullable(pages).orElse(new JSONObject());
            JSONObject pageDetail;
            // Without a category, the role decides the page and the buttons come from data states,
            // up to one match per state; an unknown role reads an empty page.
            if (Objects.equals("performer", type) || manual) {
                pageDetail = pages.getJSONObject("task-detail");
            } else if (Objects.equals("charge", type)) {
                pageDetail = pages.getJSONObject("project-detail");
            } else if (Objects.equals("performer-mobile", type)) {
                pageDetail = pages.getJSONObject("task-detail-mobile");
            } else if (Objects.equals("charge-mobile", type)) {
                pageDetail = pages.getJSONObject("project-detail-mobile");
            } else {
                pageDetail = new JSONObject();
            }
            pageDetail = Optional.ofNullable(pageDetail).orElse(new JSONObject());
            // Manual views keep operations on the page itself rather than inside data states, so
            // at most one button is returned.
            if (manual) {
                JSONArray operations = pageDetail.getJSONArray("operations");
                operations = Optional.ofNullable(operations).orElse(new JSONArray());
                JSONObject operation = filterOperations(operations, target, applyToField);
                if (operation != null) {
                    operationList.add(operation);
                }
            } else {
                JSONArray dataStates = pageDetail.getJSONArray("dataStates");
                dataStates = Optional.ofNullable(dataStates).orElse(new JSONArray());

                // Each data state contributes at most its first matching operation, so several
                // states can add several buttons.
                for (Object dataState : dataStates) {
                    JSONObject dataStateJSON = JSON.parseObject(JSON.toJSONString(dataState));
                    JSONArray operations = dataStateJSON.getJSONArray("operations");
                    operations = Optional.ofNullable(operations).orElse(new JSONArray());
                    JSONObject operation = filterOperations(operations, target, applyToField);
                    if (operation != null) {
                        operationList.add(operation);
                    }
                }
            }
        } else{
            // With a category, browse and edit categories read their page, falling back to the
            // mobile page when the desktop one is missing or empty; other categories read an empty
            // page and return no buttons.
            JSONObject pages = pageView.getJSONObject("pages");
            pages = Optional.ofNullable(pages).orElse(new JSONObject());
            JSONObject pageDetail = new JSONObject();

            if("DOUBLE-DOCUMENT-BROWSER".equals(uibotCategory)){
                pageDetail = pages.getJSONObject("browse-page");
                if(pageDetail==null ||pageDetail.isEmpty()){
                    pageDetail=pages.getJSONObject("browse-page-mobile");
                }
            }else if("DOUBLE-DOCUMENT-EDIT".equals(uibotCategory)){
                pageDetail = pages.getJSONObject("edit-page");
                if(pageDetail==null ||pageDetail.isEmpty()){
                    pageDetail=pages.getJSONObject("edit-page-mobile");
                }
            }
            pageDetail = Optional.ofNullable(pageDetail).orElse(new JSONObject());
            JSONArray operations = pageDetail.getJSONArray("operations");
            operations = Optional.ofNullable(operations).orElse(new JSONArray());
            JSONObject operation = filterOperations(operations, target, applyToField);
            if (operation != null) {
                operationList.add(operation);
            }
        }
        return operationList;
    }

    /**
     * Returns the data source name used to build child rule keys: the dataSourceName of the page
     * chosen by role or category, or for "SIGN-DOCUMENT" the first key of dataSources. It is empty
     * or null when none is found.
     */
    private String getDataName(String type, JSONObject pageView, String target, String applyToField, String uibotCategory) {
        String dataName = "";
        if (org.springframework.util.StringUtils.isEmpty(uibotCategory)) {
            Integer pageType = pageView.getInteger("pageType");
            String project = pageView.getString("project");
            boolean manual = pageType != null && pageType == 1 && StrUtil.isNotBlank(project);

            JSONObject pages = pageView.getJSONObject("pages");
            pages = Optional.ofNullable(pages).orElse(new JSONObject());
            JSONObject pageDetail;
            if (Objects.equals("performer", type) || manual) {
                pageDetail = pages.getJSONObject("task-detail");
            } else if (Objects.equals("charge", type)) {
                pageDetail = pages.getJSONObject("project-detail");
            } else if (Objects.equals("performer-mobile", type)) {
                pageDetail = pages.getJSONObject("task-detail-mobile");
            } else if (Objects.equals("charge-mobile", type)) {
                pageDetail = pages.getJSONObject("project-detail-mobile");
            } else {
                pageDetail = new JSONObject();
            }
            pageDetail = Optional.ofNullable(pageDetail).orElse(new JSONObject());
            dataName = pageDetail.getString("dataSourceName");
        } else {
            JSONObject pages = pageView.getJSONObject("pages");
            pages = Optional.ofNullable(pages).orElse(new JSONObject());
            JSONObject pageDetail = new JSONObject();

            // For sign documents the first data source key in iteration order is used, not a page
            // setting.
            if ("SIGN-DOCUMENT".equals(uibotCategory)) {
                JSONObject dataSources = pageView.getJSONObject("dataSources");
                if (dataSources != null) {
                    Set<String> stringSet = dataSources.keySet();
                    Optional<String> firstDataName = stringSet.stream().findFirst();
                    if (firstDataName.isPresent()) {
                        dataName = firstDataName.get();
                    }
                }
            } else {
                if ("DOUBLE-DOCUMENT-BROWSER".equals(uibotCategory)) {
                    pageDetail = pages.getJSONObject("browse-page");
                    if (pageDetail == null || pageDetail.isEmpty()) {
                        pageDetail = pages.getJSONObject("browse-page-mobile");
                    }
                } else if ("DOUBLE-DOCUMENT-EDIT".equals(uibotCategory)) {
                    pageDetail = pages.getJSONObject("edit-page");
                    if (pageDetail == null || pageDetail.isEmpty()) {
                        pageDetail = pages.getJSONObject("edit-page-mobile");
                    }
                }
                pageDetail = Optional.ofNullable(pageDetail).orElse(new JSONObject());
                dataName = pageDetail.getString("dataSourceName");
            }
        }
        return dataName;
    }

    /**
     * Returns the first operation whose target and applyToField both equal the given values, where
     * two nulls also count as equal; returns null when none matches.
     */
    private JSONObject filterOperations(JSONArray operations, String target, String applyToField) {
        for (Object operation : operations) {
            JSONObject operationJSON = JSON.parseObject(JSON.toJSONString(operation));
            String targetInJSON = operationJSON.getString("target");
            String applyToFieldInJSON = operationJSON.getString("applyToField");
            if (Objects.equals(target, targetInJSON)
                    && Objects.equals(applyToField, applyToFieldInJSON)) {
                return operationJSON;
            }
        }
        return null;
    }

    /**
     * 从fieldContainers中递归找出标签信息
     */

    @Override
    public List<TagInfoV2> getTagInfoList(List<TagInfoV2> tagInfoList, List<FieldContainer> fieldContainerList) {
        // Depth-first walk that appends each container's tag info unless one with the same target
        // and applyToField is already in the list. It mutates and returns the list passed in, and
        // entries already in that list must have non-null target and applyToField.
        if (CollUtil.isEmpty(fieldContainerList)) {
            return tagInfoList;
        }
        for (FieldContainer field : fieldContainerList) {
            TagInfoV2 tagInfo = field.getTagInfo();
            if (tagInfo != null) {
                boolean exist = false;
                for (TagInfoV2 hasTagInfo : tagInfoList) {
                    //同一个target，同一个字段名，此处只需要保存一份就可以
                    if (hasTagInfo.getTarget().equals(tagInfo.getTarget()) && hasTagInfo.getApplyToField().equals(tagInfo.getApplyToField())) {
                        // The first tag info seen for a pair wins, so a parent's info is kept over
                        // a later duplicate from a child.
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    tagInfoList.add(tagInfo);
                }
            }
            List<FieldContainer> subFields = field.getFields();
            // Children are visited right after their parent, before the next sibling.
            getTagInfoList(tagInfoList, subFields);
        }
        return tagInfoList;
    }

    /**
     * Loads the stored page view for a DSL designer. A task is looked up by code; a project by its
     * project field, with task code "start_" plus the project code. A found view is returned with
     * its UI elements, and for projects merged with the preset template. Otherwise only an
     * application and a marker view are returned when the underlying task or project record
     * exists.
     */
    @Override
    public PageViewDesignV2 queryByDsl(String code, String type) {
        PageViewDesignV2 pageViewDesignV2 = new PageViewDesignV2();
        Query query;
        String taskCode;
        // Any type other than "task" is treated as a project.
        if ("task".equals(type)) {
            query = QueryUtils.findByCode(code);
            taskCode = code;
        } else {
            query = new Query(Criteria.where("project").is(code));
            taskCode = "start_" + code;
        }
        PageView pageView = pageViewMongoDao.selectByQuery(query);
        if (pageView != null) {
            JSONObject jsonObject = JSON.parseObject(JSONObject.toJSONString(pageView));
            if ("project".equals(type)) {
                this.pageViewProcess(jsonObject, code);
            }
            List<PageUIElement> pageUIElements = pageUIElementDao.findByCode(code);
            pageViewDesignV2.setPageView(jsonObject)
                    .setApplication(pageView.getApplication())
                    .setPageUIElement(pageUIElements);
        } else {
            //pageView不存在时，按类型反射查询原始数据
            String substring = type.substring(0, 1);
            // The class name is built from the type with its first letter upper-cased, so "task"
            // maps to Task and "project" to Project in the task domain package.
            String name = "com.drarenor.athena.mongodb.domain.task." + substring.toUpperCase() + type.substring(1, type.length());

            // If the class cannot be loaded the error is logged and the lookup below runs with a
            // null class.
            Class historyClazz = null;
            try {
                 historyClazz =  Class.forName(name);
            }catch (Exception e){
                log.error("queryByDsl反射获取类失败:{}", e);
            }

            // The record is read from the collection named by the type itself.
            Object historyData=mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)),type, historyClazz);
            if(null!=historyData){
                JSONObject obj= JSONObject.parseObject(JSONObject.toJSONString(historyData));
                JSONObject pv=new JSONObject();
                // The placeholder view carries only this flag, marking that the design has to
                // start from the data source.
                pv.put("masterFromDataSourceName", true);
                pageViewDesignV2.setPageView(pv)
                .setApplication(obj.getString("application"));
            }
        }
        pageViewDesignV2.setTaskCode(taskCode);
        return pageViewDesignV2;
    }

    /**
     * Saves a DSL design. The stored object id is reused so the save replaces the existing view,
     * and version, application, code and process id are stamped. Tenant and skill come from the
     * task, or for process designs (comeFrom set) the tenant is cleared and the process node gets
     * a page-view entry. Pattern switching applies only to non-process designs, and one change
     * event is sent.
     */
    @Override
    public void upsertDsl(PageViewDesignV2 pageViewDesignV2) {
        JSONObject pageView = pageViewDesignV2.getPageView();
        String code = pageViewDesignV2.getTaskCode();
        updateAtmcData(code, pageView);
        // Reusing the stored objectId lets savePageView replace the existing document for this
        // code instead of creating a second one.
        PageView pageViewDb = pageViewMongoDao.selectByQuery(QueryUtils.findByCode(code));
        if (pageViewDb != null) {
            pageView.put("objectId", pageViewDb.getObjectId());
        }
        pageView.put("designVersion","v2");
        pageView.put("application", pageViewDesignV2.getApplication());
        pageView.put("code", code);
        pageView.put("processId", pageViewDesignV2.getProcessId());


        // An empty comeFrom means an ordinary task design; otherwise the view belongs to a process
        // node.
        if (org.springframework.util.StringUtils.isEmpty(pageViewDesignV2.getComeFrom())) {
            Task task = taskMongoDao.selectByCode(pageViewDesignV2.getTaskCode());
            pageView.put("tenantId", task != null ? task.getTenantId() : null);
            pageView.put("skillCode", task != null ? task.getSkillCode() : null);
            pageViewDesignV2.setSkillCode(task != null ? task.getSkillCode() : null);

        } else {
            // Process designs record their origin and never carry a tenant.
            pageView.put("comeFrom", pageViewDesignV2.getComeFrom());

            pageView.put("tenantId", null);

            String processId = pageViewDesignV2.getProcessId();
            String taskCode = pageViewDesignV2.getTaskCode();
            com.drarenor.athena.mongodb.domain.process.Process process = processMongoDao.findByProcessId(processId);
            if (process != null) {
                List<ProcessConfigNode> nodes = process.getProcessConfig().getNodes();
                // Only the first node whose id equals the task code is updated, then the loop
                // stops. Each node is expected to have a "name" translation, which the naming
                // below reads.
                for (ProcessConfigNode processConfigNode : nodes) {
                    if (processConfigNode.getId().equals(taskCode)) {
                        if (processConfigNode.getPageView() != null) {
                            // An existing node page view is completed only when it has no code, so
                            // a configured one is not renamed.
                            if (org.springframework.util.StringUtils.isEmpty(processConfigNode.getPageView().getCode())) {
                                Map<String, MultiLanguageDTO> langNode = processConfigNode.getLang();
                                MultiLanguageDTO<String> nodeNameLang = langNode.get("name");
                                String zhCn = nodeNameLang.getZh_CN();
                                String zhTw = nodeNameLang.getZh_TW();
                                String enUS = nodeNameLang.getEn_US();

                                processConfigNode.getPageView().setCode(taskCode);
                                // zh_CN and zh_TW names get a fixed suffix appended to the node
                                // name, while en_US keeps the node's English name unchanged.
                                processConfigNode.getPageView().setName(zhCn + "的任务界面");
                                Map<String,MultiLanguageDTO> lang = new HashMap<>();
                                MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
                                multiLanguageDTO.setEn_US(enUS);
                                multiLanguageDTO.setZh_CN(zhCn + "的任务界面");
                                multiLanguageDTO.setZh_TW(zhTw + "的任務介面");
                                lang.put("name", multiLanguageDTO);
                                processConfigNode.getPageView().setLang(lang);

                                processMongoDao.save(process);
                            }
                        } else {
                            // A node without a page view gets a new one with the same naming, and
                            // the whole process document is saved.
                            Map<String, MultiLanguageDTO> langNode = processConfigNode.getLang();
                            MultiLanguageDTO<String> nodeNameLang = langNode.get("name");
                            String zhCn = nodeNameLang.getZh_CN();
                            String zhTw = nodeNameLang.getZh_TW();
                            String enUS = nodeNameLang.getEn_US();
                            com.drarenor.athena.mongodb.domain.process.PageView processPageView = new com.drarenor.athena.mongodb.domain.process.PageView();
                            processPageView.setCode(taskCode);
                            processPageView.setName(zhCn+"的任务界面");
                            Map<String,MultiLanguageDTO> lang = new HashMap<>();
                            MultiLanguageDTO multiLanguageDTO = new MultiLanguageDTO();
                            multiLanguageDTO.setEn_US(enUS);
                            multiLanguageDTO.setZh_CN(zhCn + "的任务界面");
                            multiLanguageDTO.setZh_TW(zhTw + "的任務介面");
                            lang.put("name", multiLanguageDTO);
                            processPageView.setLang(lang);
                            processConfigNode.setPageView(processPageView);

                            processMongoDao.save(process);
                        }
                        break;
                    }
                }
            }
        }
        // The view is saved after the process node is updated, so listeners of the event below see
        // both.
        pageViewService.savePageView(pageView);
        // Pattern switching happens only for task designs, never for process designs.
        if (pageViewDesignV2.getIsCustomizeFromUserProject() != null && org.springframework.util.StringUtils.isEmpty(pageViewDesignV2.getComeFrom())) {
            //修改任务场景
            modifyTaskPatternByIsCustom(code, pageViewDesignV2.getIsCustomizeFromUserProject());
        }

        // 通知pageView变更
        if (!org.springframework.util.StringUtils.isEmpty(pageView.get("project"))) {
            // The event type follows priority: a view with a project gives PROJECT, otherwise a
            // process id gives PROCESS with the reloaded process, otherwise TASK.
            customControlEventManager.notify(CustomControlEventManager.EvenType.PROJECT, pageView);
        } else if(!org.springframework.util.StringUtils.isEmpty(pageViewDesignV2.getProcessId())) {
            com.drarenor.athena.mongodb.domain.process.Process process = processMongoDao.findByProcessId(pageViewDesignV2.getProcessId());
            customControlEventManager.notify(CustomControlEventManager.EvenType.PROCESS, process);
        } else {
            customControlEventManager.notify(CustomControlEventManager.EvenType.TASK, pageView);
        }

    }

    /**
     * 根据field获取标签信息
     */
    private TagInfoV2 getTagInfo(com.drarenor.athena.mongodb.domain.tag.Field visibleField, String tagType, String actionId) {
        // Builds a field's tag info. Each tag id is resolved through the tag service, an unknown
        // id gives empty category, code and name, and extended info comes from the matching
        // ext-info entry. The field's attribute is split into target and field id. Template
        // placement and editability are then resolved.
        Set<Long> tags = visibleField.getTags();
        List<TagV2> tagV2List = new ArrayList<>();
        List<TagExtInfo> extInfoList = visibleField.getExtInfoList();
        if (tags != null) {
            for (Long tag : tags) {
                // One lookup per tag id, so a field with n tags makes n calls.
                AdTag adTag = adTagService.findByTagId(tag);
                adTag = Optional.ofNullable(adTag).orElse(new AdTag());
                TagExtInfo extInfo = new TagExtInfo();
                if (CollUtil.isNotEmpty(extInfoList)) {
                    // Only the first ext-info entry with the same tag id is used; a missing one
                    // gives null extended info.
                    extInfo = extInfoList.stream().filter(tagExtInfo -> tagExtInfo.getTagId().equals(tag)).findFirst().orElse(new TagExtInfo());
                }
                TagV2 tagV2 = new TagV2();
                tagV2.setTagId(tag)
                        .setCategory(adTag.getCategory())
                        .setCode(adTag.getCode())
                        .setTagName(adTag.getName())
                        .setTagType(tagType)
                        .setExtendedInfo(extInfo.getExtendedInfo());
                tagV2List.add(tagV2);
            }
        }
        String attr = visibleField.getAttr();
        String target = "";
        String fieldId = attr;
        // An attribute without a dot has an empty target and is its own field id; "resp.order.qty"
        // gives target "resp.order" and field id "qty".
        if (attr.contains(".")) {
            target = attr.substring(0, attr.lastIndexOf("."));
            fieldId = attr.substring(attr.lastIndexOf(".") + 1);
        }
        Integer templateOrTable = visibleField.getTemplateOrTable();
        Boolean templateOrder = visibleField.getTemplateOrder();
        if (templateOrder == null) {
            templateOrder = false;
        }
        //设计师可以指定一个字段可不可以编辑，default false
        Boolean editable = visibleField.getEditable();
        if (templateOrTable == null) {
            // A missing placement is derived from templateOrder, which itself defaults to false,
            // so a field with neither set is placed in the table.
            templateOrTable = templateOrder ? TagConstant.EXIST_IN_TEMPLATE : TagConstant.EXIST_IN_TABLE;
        }
        // 模板中的字段均可编辑
        if (templateOrTable.equals(TagConstant.EXIST_IN_TEMPLATE)) {
            // Template fields are always editable, overriding the designer's flag; table fields
            // are editable only when the flag is explicitly true.
            editable = true;
        }
        return new TagInfoV2()
                .setTags(tagV2List)
                .setActionId(actionId)
                .setTarget(target)
                .setTemplateOrder(templateOrder)
                .setTemplateOrTable(templateOrTable)
                .setApplyToField(fieldId)
                .setEditable(editable != null && editable);
    }

    /**
     * Returns tag info for the field whose attribute equals the given full path, with notVisible
     * true unless its visible flag is explicitly true; returns null when no field matches.
     */
    private TagInfoV2 getObjectFieldTagInfo(String fullPath, String tagType, List<com.drarenor.athena.mongodb.domain.tag.Field> fields, String actionId) {
        com.drarenor.athena.mongodb.domain.tag.Field field = getField(fullPath, fields);
        if (field == null) {
            return null;
        }
        TagInfoV2 tagInfo = getTagInfo(field, tagType, actionId);
        tagInfo.setNotVisible(!Boolean.TRUE.equals(field.getVisible()));
        return tagInfo;
    }

    /**
     * Linear search with first match winning; null when the path is not present.
     */
    private com.drarenor.athena.mongodb.domain.tag.Field getField(String fullPath, List<com.drarenor.athena.mongodb.domain.tag.Field> fields) {
        for (com.drarenor.athena.mongodb.domain.tag.Field field : fields) {
            if (fullPath.equals(field.getAttr())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Copies a task's page view to the new task, then its rules, tags and task relation, recording
     * an operation entry for the view, each rule and the relation. Nothing is copied when the old
     * task has no page view.
     */
    @Override
    public void copyPageView(Task oldTask, Task newTask) {
        JSONObject pageView = pageViewService.findByCode(oldTask.getPageCode());
        if (pageView != null) {
            // formatNew rewrites the loaded JSON for the new task before it is saved.
            PageView.formatNew(pageView, newTask);
            //复制task界面和rule
            pageViewService.savePageView(pageView);
            RecordCommitLocal.add(new OperationRecordWrapper(pageView.getString("application"), "pageView", JSON.parseObject(JSON.toJSONString(pageView)),"create"));
            List<Rule> rules = ruleMongoDao.selectByQuery(QueryUtils.findByApplicationAndDomainAndCode(oldTask.getApplication(), DomainTypeEnum.TASK.getType(), oldTask.getCode()));
            if (!rules.isEmpty()) {
                for (Rule rule: rules) {
                    rule.formatNew(newTask);
                    RecordCommitLocal.add(new OperationRecordWrapper(rule.getApplication(), "rules", JSON.parseObject(JSON.toJSONString(rule)),"create"));
                }
                ruleMongoDao.insertAll(rules);
            }
            //复制任务干系动作
            TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(oldTask.getCode()),TaskRelation.class);
            // Tags are saved before the relation so the old-to-new id map is complete when the
            // relation is rewritten.
            List<AdTag> tagList = adTagService.findByTaskCode(oldTask.getCode());
            HashMap<Long, Long> oldMapNewId = new HashMap<>();
            for (AdTag adTag : tagList) {
                Long oldId = adTag.getId();
                adTag.formatNew(newTask);
                // The id returned by save is recorded against the old id, letting formatNew
                // repoint the relation's tag references.
                oldMapNewId.put(oldId, tagService.save(adTag));
            }
            // A task without a relation still gets its view, rules and tags copied.
            if (taskRelation != null) {
                taskRelation.formatNew(newTask, oldMapNewId);
                mongoMultiVersionsRepositoryDecorator.save(taskRelation);
                RecordCommitLocal.add(new OperationRecordWrapper(taskRelation.getApplicationCode(), "taskRelation", JSON.parseObject(JSON.toJSONString(taskRelation)),"create"));
            }
        }
    }

    /**
     * Project variant of the copy, keyed by the project's page code. It records an operation entry
     * only for the relation, not for the view or rules.
     */
    @Override
    public void copyPageView(Project oldProject, Project newProject) {
        JSONObject pageView = pageViewService.findByCode(oldProject.getPageCode());
        if (pageView != null) {
            PageView.formatNew(pageView, newProject);
            //复制task界面和rule
            pageViewService.savePageView(pageView);
            // Rules are selected with the TASK domain type and the old project's page code, the
            // same domain the task copy uses.
            List<Rule> rules = ruleMongoDao.selectByQuery(QueryUtils.findByApplicationAndDomainAndCode(oldProject.getApplication(), DomainTypeEnum.TASK.getType(), oldProject.getPageCode()));
            if (!rules.isEmpty()) {
                for (Rule rule: rules) {
                    rule.formatNew(newProject);
                }
                ruleMongoDao.insertAll(rules);
            }
            //复制任务干系动作
            TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(oldProject.getPageCode()), TaskRelation.class);
            List<AdTag> tagList = adTagService.findByTaskCode(oldProject.getPageCode());
            HashMap<Long, Long> oldMapNewId = new HashMap<>();
            for (AdTag adTag : tagList) {
                Long oldId = adTag.getId();
                adTag.formatNew(newProject);
                oldMapNewId.put(oldId, tagService.save(adTag));
            }
            if (taskRelation != null) {
                taskRelation.formatNew(newProject, oldMapNewId);
                mongoMultiVersionsRepositoryDecorator.save(taskRelation);
                RecordCommitLocal.add(new OperationRecordWrapper(taskRelation.getApplicationCode(), "taskRelation",JSON.parseObject(JSON.toJSONString(taskRelation)),"create"));
            }
        }
    }

    /**
     * Builds the mechanism button tree: fixed "open" and "modify" groups plus, for task and
     * project sources, a "click" group whose children are the page's submit actions. A missing
     * source type returns null. A data-entry source or an unknown type returns only the two fixed
     * groups.
     */
    @Override
    public List<ButtonWork> getPageViewButton(GenericRequest request){
        String targetSourceType = request.getTargetSourceType();
        if(ObjectUtils.isEmpty(targetSourceType)){
            return null;
        }

        // The fixed groups are created fresh for each call, so callers may modify the returned
        // list.
        List<ButtonWork> buttonDesignList = initPageViewButton();

        ButtonWork buttonDesignClick = new ButtonWork();
        Multilingual titleClick = new Multilingual();
        Map<String, Multilingual> clickLanguage = new HashMap<>();
        titleClick.setZh_CN("点击时");
        titleClick.setZh_TW("點擊时");
        clickLanguage.put("title", titleClick);
        buttonDesignClick.setLanguage(clickLanguage);
        buttonDesignClick.setType("click");

        // Source types are compared ignoring case.
        if(MechanismEnum.TargetSourceType.TASK_SOURCE.getCode().equalsIgnoreCase(targetSourceType)){
            PageView pageView = pageViewService.findPageViewByCode(request.getCode());
            // A task source without a page view returns null, whereas a project source in the same
            // situation returns the fixed groups.
            if(pageView == null){
                return null;
            }
            // SUPPRESS_EXCEPTIONS makes the path read return an empty result instead of throwing
            // when task-detail, dataStates or submitActions are missing.
            Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
            Object actions = JsonPath.using(conf).parse(pageView.getPages()).read("$.task-detail.dataStates[*].submitActions[*]");
            JSONArray submitActions = JSON.parseArray(JSON.toJSONString(actions));
            List<ButtonWork> taskButtonDesigns = getButtonFromPageView(submitActions);
            buttonDesignClick.setChildren(taskButtonDesigns);
            buttonDesignList.add(buttonDesignClick);
            return buttonDesignList;
        } else if(MechanismEnum.TargetSourceType.PROJECT_SOURCE.getCode().equalsIgnoreCase(targetSourceType)){
            // Project sources read submit actions directly under task-detail rather than inside
            // its data states.
            PageView pageView = pageViewService.findPageViewByCode(request.getCode());
            if(pageView == null || null == pageView.getPages()){
                return buttonDesignList;
            }
            // This read uses JsonPath's default configuration, without the exception suppression
            // applied for tasks.
            JSONArray submitActions = JSON.parseArray(JSON.toJSONString(JsonPath.read(pageView.getPages(), "$.task-detail.submitActions[*]")));
            List<ButtonWork> projectButtonDesigns = getButtonFromPageView(submitActions);
            buttonDesignClick.setChildren(projectButtonDesigns);
            buttonDesignList.add(buttonDesignClick);
            return buttonDesignList;
        } else if(MechanismEnum.TargetSourceType.DATA_ENTRY_SOURCE.getCode().equalsIgnoreCase(targetSourceType)){
            // 数据录入任务设计页面
        }
        // Reached for data-entry sources and for any other type, with no click group added.
        return buttonDesignList;
    }

    /**
     * Creates the two fixed groups, in order "open" then "modify", each with a zh_CN and zh_TW
     * title and no children.
     */
    private List<ButtonWork> initPageViewButton(){
        //初始化页面按钮配置结构
        //打开时
        ButtonWork buttonDesignOpen = new ButtonWork();
        Multilingual titleOpen = new Multilingual();
        Map<String, Multilingual> openLanguage = new HashMap<>();
        openLanguage.put("title", titleOpen);
        titleOpen.setZh_CN("打开时");
        titleOpen.setZh_TW("打開时");
        buttonDesignOpen.setLanguage(openLanguage);
        buttonDesignOpen.setType("open");
        //修改时
        ButtonWork buttonDesignModify = new ButtonWork();
        Multilingual titleModify = new Multilingual();
        Map<String, Multilingual> modifyLanguage = new HashMap<>();
        modifyLanguage.put("title", titleModify);
        titleModify.setZh_CN("修改时");
        titleModify.setZh_TW("修改时");
        buttonDesignModify.setLanguage(modifyLanguage);
        buttonDesignModify.setType("modify");

        // The returned list is mutable, so getPageViewButton can append the click group.
        List<ButtonWork> buttonDesignList = Lists.newArrayList(buttonDesignOpen, buttonDesignModify);
        return buttonDesignList;
    }

    /**
     * Maps each submit action to a "custom" button with its id, action id and lang.title; null or
     * empty input returns null, which becomes the click group's children.
     */
    private List<ButtonWork> getButtonFromPageView(JSONArray submitActions){
        if(ObjectUtils.isEmpty(submitActions)){
            return null;
        }
        List<ButtonWork> buttonDesigns = submitActions.stream().map(v -> {
            ButtonWork buttonWork = new ButtonWork();
            Map<String, Multilingual> buttonLanguage = new HashMap<>();
            JSONObject buttonObj = JSON.parseObject(JSON.toJSONString(v));
            // Every submit action must have lang.title, because both are read without null checks.
            Multilingual title = JSON.parseObject(JSON.toJSONString(buttonObj.getJSONObject("lang").getJSONObject("title")), Multilingual.class);
            buttonLanguage.put("title", title);
            buttonWork.setId(buttonObj.getString("id"));
            buttonWork.setLanguage(buttonLanguage);
            buttonWork.setActionId(buttonObj.getString("actionId"));
            buttonWork.setType("custom");
            return buttonWork;
        }).collect(Collectors.toList());
        return buttonDesigns;
    }

    /**
     * Duplicates a page view's business data under a new code and returns that code. The code is
     * the request's nodeId, or "UserTask_" plus a 32-character UUID without dashes. Codes are
     * rewritten by the replace handler, and the copy is inserted.
     */
    @Override
    public String copyPageView(GenericRequest request) {
        // The business data must exist for the code and application, because it is handed straight
        // to the replace handler.
        PageViewBusinessDataDto pageViewBusinessData = pageViewBusinessDataOperate.findByCode(request.getCode(), request.getApplication());

        //未传nodeId时生成新编码，规则为：UserTask_uuid
        String newCode = org.springframework.util.StringUtils.isEmpty(request.getNodeId()) ?
                "UserTask_" + UUID.randomUUID().toString().replaceAll("-", "") :
                request.getNodeId();

        // The replace handler reads the target code and application from this map.
        Map<String, Object> pageViewCodeReplaceMap = new HashMap<>();
        pageViewCodeReplaceMap.put("pageViewTargetCode", newCode);
        pageViewCodeReplaceMap.put("application", request.getApplication());
        pageViewCodeReplace.businessDataHandle(pageViewBusinessData, pageViewCodeReplaceMap);

        //处理copyComeFrom
        if (!org.springframework.util.StringUtils.isEmpty(request.getCopyComeFrom()) &&
                "previousOrNext".equals(request.getCopyComeFrom())) {
            // For "previousOrNext" copies the stored view must have pages, because task-detail is
            // read from them directly.
            PageView pageView = pageViewBusinessData.getPageView();
            if (pageView != null && pageView.getPages().get("task-detail") != null) {
                Object taskDetailObject = pageView.getPages().get("task-detail");
                JSONObject taskDetailJsonObject = JSONObject.parseObject(JSONObject.toJSONString(taskDetailObject));
                Boolean isCustomize = taskDetailJsonObject.getBoolean("isCustomize");
                // Only a task-detail with isCustomize true records its source page code.
                if (isCustomize != null && isCustomize) {
                    //客制化界面记录来源界面编码到extendedFields
                    Map<String,Object> extendedFields = new HashMap<>();
                    extendedFields.put("customizeComponentType", request.getCode());
                    // The new extendedFields map replaces any extendedFields the copied
                    // task-detail already had.
                    taskDetailJsonObject.put("extendedFields", extendedFields);
                    pageView.getPages().put("task-detail", taskDetailJsonObject);
                }
            }
        }

        // The copy is inserted only after every rewrite above has been applied to it.
        pageViewBusinessDataOperate.insertBusinessData(pageViewBusinessData);
        return newCode;
    }

    /**
     * Copies the extend fields under the old key to the new key within one application. Fields
     * already under the new key are deleted first, so repeating the copy does not add duplicates.
     * Each copy gets a new standard "EI" code, audit data from the current user or an empty name,
     * and the new key. Nothing happens when the old key has none.
     */
    @Override
    public void copyExtendInfo(CopyPageViewVO request) {
        List<ExtendField> extendFields = extendFieldMongoDao.selectByPrimaryKeyAndApplication(Lists.newArrayList(request.getOldKey()), request.getApplication());
        if(CollectionUtils.isEmpty(extendFields)) {
            return;
        }
        // Deletion happens before copying, so a failure during insert leaves the new key without
        // extend fields.
        List<ExtendField> checkExtendFields = extendFieldMongoDao.selectByPrimaryKeyAndApplication(Lists.newArrayList(request.getNewKey()), request.getApplication());
        if(CollectionUtils.isNotEmpty(checkExtendFields)) {
            List<String> extendFieldIds = checkExtendFields.stream().map(ExtendField::getObjectId).collect(Collectors.toList());
            extendFieldMongoDao.deleteByObjectIds(extendFieldIds);
        }
        UserPO user = UserHelper.getCurrentUser();
        String userName = user == null ? "" : user.getName();
        List<ExtendField> newExtendFields = new ArrayList<>();
        extendFields.forEach(extendField -> {
            ExtendField newExtendField = new ExtendField();
            // A separate standard code is generated for each copied field.
            String standardCode = buildGeneratorCodeUtil.createStandardCode(request.getApplication(), "EI");
            BeanUtils.copyProperties(extendField, newExtendField);
            // The object id is cleared after copyProperties so the copy does not carry the source
            // document's id into the insert.
            newExtendField.setObjectId(null);
            newExtendField.setCreateBy(userName);
            newExtendField.setCreateDate(new Date());
            newExtendField.setEditBy(userName);
            newExtendField.setEditDate(new Date());
            newExtendField.setCode(standardCode);
            newExtendField.setPrimaryKey(request.getNewKey());
            newExtendFields.add(newExtendField);
        });
        // All copies are inserted together in one call after the loop.
        extendFieldMongoDao.insertAll(newExtendFields);
    }
}
