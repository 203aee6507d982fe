/*
 * Creates, updates, deletes, lists and looks up AssistantSkill records stored through
 * MongoMultiRepositoryDecorator, and offers two bulk operations on a skill and the records tied to
 * it. Creation first checks that the code is unused in each branch returned by MultiBranchService,
 * switching the thread's branch key for each lookup. It then stamps tenant and creator and, for
 * non-template creation, seeds a system data description with start and end states. createTemplate
 * copies a skill's records as template entries under a new favourite code kept on the current
 * thread, then notifies the favourite event manager once per snapshot type.
 * copySkillsByApplication clones an application's skills and related records into another
 * application, giving them fresh codes and rewriting cross-references through per-type old-to-new
 * code maps.
 */
package com.drarenor.athena.asa.service.skill.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.asa.controller.model.dto.AssistantSkillTemplateDto;
import com.drarenor.athena.asa.controller.skill.dto.AssistantQueryDto;
import com.drarenor.athena.asa.domain.scene.AssistantScene;
import com.drarenor.athena.asa.domain.skill.AssistantSkill;
import com.drarenor.athena.asa.service.skill.AssistantSkillService;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pagedesign.PageUIElementSnapshot;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.favourite.FavouriteBasicInfoReqDto;
import com.drarenor.athena.dto.favourite.FavouriteListResDto;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.activity.ActivitySnapshot;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataDescriptionSnapshot;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSetSnapshot;
import com.drarenor.athena.mongodb.domain.data.DataGroupSnapshot;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.DataStateSnapshot;
import com.drarenor.athena.mongodb.domain.data.FieldDescription;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraphSnapshot;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowNode;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.rules.RuleSnapshot;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.domain.task.PageViewSnapshot;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.domain.task.TaskDataFeature;
import com.drarenor.athena.mongodb.domain.task.TaskSnapshot;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.dtd.DTDService;
import com.drarenor.athena.service.favourite.FavouriteService;
import com.drarenor.athena.service.favourite.event.FavouriteEventManager;
import com.drarenor.athena.service.multiBranch.MultiBranchService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean whose collaborators are all field-injected; nearly all persistence goes
 * through mongoMultiRepositoryDecorator, while DataService, TaskService and FavouriteService
 * handle the nested saves, deletes and favourite creation.
 */
@Service
public class AssistantSkillServiceImpl implements AssistantSkillService {

    @Autowired
    private DataService dataService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    /**
     * SpEL splits the comma-separated property value into an array, so "a,b" yields ["a","b"];
     * String.split does not trim, so "a, b" yields " b", which would not equal "b" in
     * authenticateTemplate.
     */
    @Value("#{'${asa.template.tenantId}'.split(',')}")
    private String[] authoredTenantIds;

    @Autowired
    private DTDService dtdService;

    @Autowired
    private FavouriteService favouriteService;

    @Autowired
    private FavouriteEventManager favouriteEventManager;

    /**
     * Only copySkillsByApplication uses this, to load the source application's tasks.
     */
    @Autowired
    private TaskMongoDao taskMongoDao;
    /**
     * Only save uses this, to list the branches whose skills must not already use the new code.
     */
    @Autowired
    private MultiBranchService multiBranchService;

    /**
     * addType value that marks creation from a template; it is compared with Objects.equals, so a
     * null addType counts as ordinary skill creation.
     */
    private static final String TEMPLATE = "TEMPLATE";

    /**
     * Order matters: the uniqueness check across branches and the template check both run before
     * anything is written, so a rejected request persists nothing. favouriteCode is read only when
     * addType is TEMPLATE, and only to confirm the favourite still exists.
     */
    @Override
    public AssistantSkill save(AssistantSkill assistantSkill, String addType, String favouriteCode) {
        // One query is built and reused for every branch, since only the thread's branch key
        // changes between lookups.
        Query query = QueryUtils.findByCode(assistantSkill.getCode());
        List<AppBranchPO> branchInfoList = multiBranchService.getBranchInfo(assistantSkill.getApplication());
        // The caller's branch key is remembered here because the loop overwrites it once per
        // branch.
        String branchKey = CurThreadInfoUtils.getBranchKey();
        for (AppBranchPO appBranchPO : branchInfoList) {
            // Pointing the thread at this branch before findOne makes the lookup below check the
            // code against that branch.
            CurThreadInfoUtils.setBranchKey(appBranchPO.getName());
            AssistantSkill scene = mongoMultiRepositoryDecorator.findOne(query, AssistantSkill.class);
            if (scene != null) {
                // A match in any single branch aborts the whole save; an empty branch list skips
                // the check entirely.
                throw new BusinessException("代号已存在，请重新输入！");
            }
        }
        // Restores the key remembered above so the favourite lookup and the save run under the
        // caller's original branch key.
        CurThreadInfoUtils.setBranchKey(branchKey);
        //创建模板场景，校验模板状态
        if (Objects.equals(TEMPLATE, addType)) {
            // The favourite is only tested for presence by its code; nothing from it is copied
            // into the skill here.
            Favourite favourite = mongoMultiRepositoryDecorator.findOne(new Query(Criteria.where("code").is(favouriteCode)), Favourite.class);
            if (Objects.isNull(favourite)) {
                throw new BusinessException("抱歉，您复用模板已被删除，无法复用");
            }
        }

        // Tenant comes from the current IAM token and overwrites whatever tenantId the caller
        // sent.
        String iamToken = UserHelper.getCurrentIamToken();
        String tenantId = tenantService.getTenantByToken(iamToken);
        assistantSkill.setTenantId(tenantId);
        assistantSkill.setCreateDate(new Date());
        assistantSkill.setCreateBy(UserHelper.getCurrentUser().getName());

        // The saved entity is what gets recorded and returned, while the seeding below reads code
        // and application from the argument object.
        AssistantSkill resAssistantSkill = mongoMultiRepositoryDecorator.save(assistantSkill);

        //如果新增的是技能，则自动添加开始和结束的状态到状态节点集合里
        if (!Objects.equals(TEMPLATE, addType)) {
            // 保存dataDescription dataState
            saveDataDescriptionAndState(assistantSkill);
        }
        // The fastjson round trip turns the saved entity into a JSONObject, which is queued with
        // RecordCommitLocal as a "dataGroup" record with action "create"; update,
        // saveStateRelation and deleteByCode queue the same kind of record.
        RecordCommitLocal.add(new OperationRecordWrapper(resAssistantSkill.getApplication(),
                "dataGroup", JSON.parseObject(JSON.toJSONString(resAssistantSkill)), "create"));
        return resAssistantSkill;
    }

    /**
     * Copies only name, lang and description from the argument onto the stored skill and stamps
     * edit date and editor. Every other field, relationshipData included, keeps its stored value.
     * An unknown code raises the BusinessException from the supplier instead of saving anything.
     */
    @Override
    public AssistantSkill update(AssistantSkill assistantSkill) {
        Query query = QueryUtils.findByCode(assistantSkill.getCode());
        AssistantSkill assistant = mongoMultiRepositoryDecorator.findOne(query, AssistantSkill.class);
        // Hutool's Assert.notNull with a supplier throws the supplied exception when the lookup
        // returns null.
        Assert.notNull(assistant, () -> new BusinessException("数据不存在"));
        assistant.setName(assistantSkill.getName());
        assistant.setLang(assistantSkill.getLang());
        assistant.setDescription(assistantSkill.getDescription());
        assistant.setEditDate(new Date());
        assistant.setEditBy(UserHelper.getCurrentUser().getName());
        AssistantSkill resAssistantSkill = mongoMultiRepositoryDecorator.save(assistant);
        RecordCommitLocal.add(new OperationRecordWrapper(resAssistantSkill.getApplication(),
                "dataGroup", JSON.parseObject(JSON.toJSONString(resAssistantSkill)), "update"));
        return resAssistantSkill;
    }

    /**
     * Idempotent: an unknown code returns quietly. Otherwise deletion is refused while any
     * matching scene exists. Then tasks, data descriptions and finally the skill are removed, in
     * that order, so the children go before their parent.
     */
    @Override
    public void deleteByCode(String code) {
        // 查询技能是否存在,不存在就直接返回成功
        Query assistantSkillQuery = QueryUtils.findByCode(code);
        AssistantSkill assistantSkill = mongoMultiRepositoryDecorator.findOne(assistantSkillQuery, AssistantSkill.class);
        if (Objects.isNull(assistantSkill)) {
            return;
        }
        // 判断是否还有场景引用这个助理能力
        Query sceneQuery = QueryUtils.findByAbilityTypeAndAbilityCode(ListUtil.toList("private", "privateInterface"), code);
        List<AssistantScene> assistantScenes = mongoMultiRepositoryDecorator.find(sceneQuery, AssistantScene.class);
        if (CollUtil.isNotEmpty(assistantScenes)) {
            throw new BusinessException("抱歉，该助理能力已在场景设计中使用，无法删除。");
        }
        // 删除任务
        Query TaskQuery = QueryUtils.findBySkillCode(code);
        List<Task> tasks = mongoMultiRepositoryDecorator.find(TaskQuery, Task.class);
        // emptyIfNull turns a null result into an empty list; each task goes through TaskService
        // with the flag set to true rather than being deleted directly.
        CollUtil.emptyIfNull(tasks).forEach(task -> taskService.deleteTaskByCode(task.getCode(), true));
        // 删除dataDescription
        Query dataDescriptionQuery = QueryUtils.findBySkillCode(code);
        List<DataDescription> dataDescriptions = mongoMultiRepositoryDecorator.find(dataDescriptionQuery, DataDescription.class);
        // This also removes the "_system" description created by saveDataDescriptionAndState,
        // because that description carries this skill code.
        CollUtil.emptyIfNull(dataDescriptions).forEach(dataDescription -> dataService.deleteDataDescriptionByCode(dataDescription.getCode(), false, true));
        // 删除技能
        mongoMultiRepositoryDecorator.delete(assistantSkill);
        // The record is built from the entity loaded before the delete, so it holds the skill's
        // last stored state.
        if (assistantSkill != null) {
            RecordCommitLocal.add(new OperationRecordWrapper(assistantSkill.getApplication(),
                    "dataGroup", JSON.parseObject(JSON.toJSONString(assistantSkill)), "delete"));
        }
    }

    /**
     * Returns null when no skill has the code; no exception is raised.
     */
    @Override
    public AssistantSkill findByCode(String code) {
        Query query = QueryUtils.findByCode(code);
        return mongoMultiRepositoryDecorator.findOne(query, AssistantSkill.class);
    }

    /**
     * Replaces only relationshipData on the stored skill and saves it. Spring's
     * ObjectUtils.isEmpty is true for null, so a missing code takes the exception path.
     */
    @Override
    public AssistantSkill saveStateRelation(AssistantSkill assistantSkill) {
        AssistantSkill ask = mongoMultiRepositoryDecorator.findOne(QueryUtils.findByCode(assistantSkill.getCode()), AssistantSkill.class);
        if (ObjectUtils.isEmpty(ask)) {
            throw new BusinessException("There is an error in the currently saved data community. Please check the data!");
        }
        // The whole relationshipData value is replaced; if the argument carries none, the stored
        // value becomes null.
        ask.setRelationshipData(assistantSkill.getRelationshipData());
        AssistantSkill astNew = mongoMultiRepositoryDecorator.save(ask);
        RecordCommitLocal.add(new OperationRecordWrapper(astNew.getApplication(),
                "dataGroup", JSON.parseObject(JSON.toJSONString(astNew)), "update"));
        return astNew;
    }

    /**
     * Only the application field of the DTO is read; skills come back sorted oldest first by
     * createDate.
     */
    @Override
    public List<AssistantSkill> findList(AssistantQueryDto assistantQueryDto) {
        Query query = QueryUtils.findByApplication(assistantQueryDto.getApplication());
        query.with(Sort.by(Sort.Order.asc("createDate")));
        return mongoMultiRepositoryDecorator.find(query, AssistantSkill.class);
    }

    /**
     * Seeds a new skill's data model with one description plus two states, skillCode + "_start"
     * and skillCode + "_end", both pointing at that description, and saves all three with one
     * DataService call. For skill code "abc" the states are "abc_start" and "abc_end";
     * copySkillsByApplication relies on these suffixes to rebuild the codes.
     */
    public void saveDataDescriptionAndState(AssistantSkill assistantSkill) {
        // 新增dataDescription
        DataDescription dataDescription = new DataDescription();
        // The description has an object field "project" that holds a string field "projectId", and
        // "projectId" is also its unique key.
        dataDescription.setApplication(assistantSkill.getApplication());
        // fastSimpleUUID yields 32 hex characters without hyphens, so each call makes a distinct
        // code ending in "_system".
        dataDescription.setCode(IdUtil.fastSimpleUUID() + "_system");
        dataDescription.setName("系统数据");
        // The states below copy this tenant value, so all three system records share it.
        dataDescription.setTenantId("SYSTEM");
        dataDescription.setSkillCode(assistantSkill.getCode());
        FieldDescription fieldDescription = new FieldDescription();
        fieldDescription.setDataType("object");
        fieldDescription.setName("项目");
        fieldDescription.setKey("project");
        FieldDescription field = new FieldDescription();
        field.setName("项目id");
        field.setKey("projectId");
        field.setDataType("string");
        fieldDescription.setFields(ListUtil.toList(field));
        dataDescription.setDataStruct(fieldDescription);
        dataDescription.setUniKeys(ListUtil.toList("projectId"));
        // 新增dataState
        DataState dataState_start = new DataState();
        dataState_start.setApplication(assistantSkill.getApplication());
        // Unlike the description, state codes are derived from the skill code rather than random,
        // which makes them predictable from the skill code alone.
        dataState_start.setCode(assistantSkill.getCode() + "_start");
        dataState_start.setName("技能开始");
        dataState_start.setDataCode(dataDescription.getCode());
        dataState_start.setTenantId(dataDescription.getTenantId());
        dataState_start.setSkillCode(assistantSkill.getCode());
        DataState dataState_end = new DataState();
        dataState_end.setApplication(assistantSkill.getApplication());
        dataState_end.setCode(assistantSkill.getCode() + "_end");
        dataState_end.setName("技能结束");
        dataState_end.setDataCode(dataDescription.getCode());
        dataState_end.setTenantId(dataDescription.getTenantId());
        dataState_end.setSkillCode(assistantSkill.getCode());
        // 组装出发使用数据代号入参
        DataDescriptionAndStateDto dataDescriptionAndStateDto = new DataDescriptionAndStateDto();
        dataDescriptionAndStateDto.setDataDescription(dataDescription);
        // The start state is listed first and the end state second.
        dataDescriptionAndStateDto.setDataStates(ListUtil.toList(dataState_start, dataState_end));
        // Features and decisions are passed as empty lists rather than left null.
        dataDescriptionAndStateDto.setDataFeatures(new ArrayList<>());
        dataDescriptionAndStateDto.setDecision(new ArrayList<>());
        // 保存dataDescription dataState
        dataService.saveDataDescriptionAndState(dataDescriptionAndStateDto);
    }

    /**
     * 判断租户是否在配置的模板授权租户列表中
     *
     * @param tenantId 租户ID
     * @return 是否有模板权限
     */
    @Override
    public boolean authenticateTemplate(String tenantId) {
        // Exact, case-sensitive equals match against the configured IDs; a null tenantId matches
        // nothing that the split produces.
        return Arrays.asList(authoredTenantIds).contains(tenantId);
    }

    /**
     * 创建技能模板
     */
    @Override
    public FavouriteListResDto.FavouriteResDto createTemplate(AssistantSkillTemplateDto skillTemplate) {
        //技能信息
        String skillCode = skillTemplate.getSkillCode();
        // Skill lookup; if no skill has this code, the next line's getApplication throws
        // NullPointerException before anything is written.
        Query skillQuery = QueryUtils.findByCode(skillCode);
        AssistantSkill skill = mongoMultiRepositoryDecorator.findOne(skillQuery, AssistantSkill.class);
        String application = skill.getApplication();
        //获取技能下的所有任务节点，状态点，活动，页面视图，流程图，数据描述，特征集合，规则
        Query skillCodeQuery = QueryUtils.findBySkillCode(skillCode);
        // The same skillCode query is reused for nine collections. The entities loaded here are
        // changed in place and inserted below as new documents; this method never saves them back
        // to their source records.
        List<Task> tasks = mongoMultiRepositoryDecorator.find(skillCodeQuery, Task.class);
        List<DataState> dataStates = mongoMultiRepositoryDecorator.find(skillCodeQuery, DataState.class);
        List<Activity> activitys = mongoMultiRepositoryDecorator.find(skillCodeQuery, Activity.class);
        List<PageView> pageViews = mongoMultiRepositoryDecorator.find(skillCodeQuery, PageView.class);
        List<FlowGraph> flowGraphs = mongoMultiRepositoryDecorator.find(skillCodeQuery, FlowGraph.class);
        List<DataDescription> dataDescriptions = mongoMultiRepositoryDecorator.find(skillCodeQuery, DataDescription.class);
        List<DataFeatureSet> dataFeatureSets = mongoMultiRepositoryDecorator.find(skillCodeQuery, DataFeatureSet.class);
        List<Rule> rules = mongoMultiRepositoryDecorator.find(skillCodeQuery, Rule.class);
        List<PageUIElement> pageUIElements = mongoMultiRepositoryDecorator.find(skillCodeQuery, PageUIElement.class);

        // Both code lists feed the DTD validation below.
        List<String> taskCodes = new ArrayList<>();
        List<String> dataStateCodes = new ArrayList<>();
        for (Task task : tasks) {
            taskCodes.add(task.getCode());
        }
        for (DataState dataState : dataStates) {
            dataStateCodes.add(dataState.getCode());
        }
        //校验dtd，不通过抛出异常
        dtdService.completeDTDValidate(taskCodes, dataStateCodes);
        //模板信息
        FavouriteBasicInfoReqDto favouriteBasicInfoReqDto = new FavouriteBasicInfoReqDto();
        // The favourite is created only after completeDTDValidate has passed on the collected task
        // and state codes, so a skill that fails validation leaves no empty favourite behind.
        favouriteBasicInfoReqDto.setApplication(application);
        favouriteBasicInfoReqDto.setSkillCode(skillCode);
        favouriteBasicInfoReqDto.setCategory(skillTemplate.getCategory());
        favouriteBasicInfoReqDto.setName(skillTemplate.getName());
        favouriteBasicInfoReqDto.setType(skillTemplate.getType());
        favouriteBasicInfoReqDto.setDescription(skillTemplate.getDescription());
        favouriteBasicInfoReqDto.setLang(skillTemplate.getLang());
        favouriteBasicInfoReqDto.setAttachment(skillTemplate.getAttachment());
        // The favourite's code becomes the templateId stamped on every copied record.
        FavouriteListResDto.FavouriteResDto favourite = favouriteService.addEmptyFavourite(favouriteBasicInfoReqDto);
        //模板id
        String templateId = favourite.getFavouriteCode();
        // The template id is put on the current thread before any template record is inserted,
        // and removed when this method ends.
        CurThreadInfoUtils.setTemplateId(templateId);
        // Every insertion and notification runs inside this try, so the finally clears the
        // template id on both normal and exceptional exit.
        try {
        //存储任务节点和模板
        Map<String, String> taskCodeMap = new HashMap<>();
        // Each task gets a fresh code. taskCodeMap keeps old-to-new pairs so that page views,
        // rules, UI elements and relationship cells can follow the renamed tasks. For example,
        // task "t1" gets a new 32-hex code, and a page view coded "t1" later gets that same code.
        for (Task task : tasks) {
            // Clearing the id makes the insert create a new document instead of reusing the source
            // document's id.
            task.setObjectId(null);
            task.setTemplateId(templateId);
            String oldTaskCode = task.getCode();
            String newTaskCode = IdUtil.fastSimpleUUID();
            // The code is changed only after the old one is read, so the map pairs it correctly.
            task.setCode(newTaskCode);
            //保存页面代号
            task.setPageCode(newTaskCode);
            // A duplicate old code would overwrite its earlier map entry, so the last task with
            // that code wins.
            taskCodeMap.put(oldTaskCode, newTaskCode);
        }
        if (!tasks.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("task", tasks);
        }

        //存储状态点
        for (DataState dataState : dataStates) {
            // States, activities, flow graphs, descriptions and feature sets keep their codes in
            // the template; only the id is cleared and templateId added, so references among them
            // need no remapping.
            dataState.setObjectId(null);
            dataState.setTemplateId(templateId);
        }
        if (!dataStates.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("dataState", dataStates);
        }
        //存储活动
        for (Activity activity : activitys) {
            activity.setObjectId(null);
            activity.setTemplateId(templateId);
        }
        if (!activitys.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("activity", activitys);
        }
        //存储页面视图
        for (PageView pageView : pageViews) {
            pageView.setObjectId(null);
            pageView.setTemplateId(templateId);
            // Page view codes equal task codes, so they are remapped through the task map; a page
            // view with no matching task gets a null code.
            pageView.setCode(taskCodeMap.get(pageView.getCode()));
        }
        if (!pageViews.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("pageView", pageViews);
        }
        //存储流程图
        for (FlowGraph flowGraph : flowGraphs) {
            flowGraph.setObjectId(null);
            flowGraph.setTemplateId(templateId);
        }
        if (!flowGraphs.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("flowGraph", flowGraphs);
        }
        //存储数据描述
        for (DataDescription dataDescription : dataDescriptions) {
            dataDescription.setObjectId(null);
            dataDescription.setTemplateId(templateId);
        }
        if (!dataDescriptions.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("dataDescription", dataDescriptions);
        }
        //存储特征集合
        for (DataFeatureSet dataFeatureSet : dataFeatureSets) {
            dataFeatureSet.setObjectId(null);
            dataFeatureSet.setTemplateId(templateId);
        }
        if (!dataFeatureSets.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("dataFeatureSet", dataFeatureSets);
        }
        //存储规则，替换任务代号
        for (Rule rule : rules) {
            rule.setObjectId(null);
            rule.setTemplateId(templateId);
            // Both taskCode and domainId are looked up in the task map; any value missing from it,
            // null included, becomes null.
            rule.setTaskCode(taskCodeMap.get(rule.getTaskCode()));
            // domainId is treated as a task code here, the same way copySkillsByApplication treats
            // it.
            rule.setDomainId(taskCodeMap.get(rule.getDomainId()));
        }
        if (!rules.isEmpty()) {
            mongoMultiRepositoryDecorator.insertAll("rules", rules);
        }
        //存储PageUIElement
        List<PageUIElementSnapshot> pageUIElementSnapshots = new ArrayList<>();
        for (PageUIElement pageUIElement : pageUIElements) {
            // The id is cleared before BeanUtil.copyProperties, so the snapshot built from this
            // element carries no id.
            pageUIElement.setObjectId(null);
            // Each element found here is copied into a new PageUIElementSnapshot.
            PageUIElementSnapshot pageUIElementSnapshot = BeanUtil.copyProperties(pageUIElement, PageUIElementSnapshot.class);
            pageUIElementSnapshot.setTemplateId(templateId);
            // The element's code and activityId are both resolved through the task map, so both
            // are expected to hold task codes.
            pageUIElementSnapshot.setCode(taskCodeMap.get(pageUIElement.getCode()));
            pageUIElementSnapshot.setActivityId(taskCodeMap.get(pageUIElement.getActivityId()));
            // Only the snapshots are kept for insertion; the loaded elements themselves are not
            // inserted.
            pageUIElementSnapshots.add(pageUIElementSnapshot);
        }
        if (!pageUIElements.isEmpty()) {
            // Unlike the earlier batches, this one is passed without a collection name and holds
            // snapshot objects instead of the loaded entities.
            mongoMultiRepositoryDecorator.insertAll(pageUIElementSnapshots);
        }
        //存储数据社区，生成snapshot
        Object relationShip = skill.getRelationshipData();
        // relationshipData is used only when non-null and its string form is non-empty. It is
        // expected to be a LinkedHashMap with a "cells" list: another type fails the cast, and a
        // missing "cells" key gives a null list that fails in the loop.
        if (relationShip != null && !StringUtils.isEmpty(relationShip.toString())) {
            // The cast shares the skill's own map, so rewriting cells below also changes the skill
            // object in memory; this method never saves that object.
            LinkedHashMap relationShipData = (LinkedHashMap) relationShip;
            List<LinkedHashMap> cells = (List<LinkedHashMap>) relationShipData.get("cells");

            // 遍历cells更新taskCode;
            for (LinkedHashMap cellData : cells) {
                Object dataTemp = cellData.get("data");
                // Cells without a "data" entry are skipped.
                if (dataTemp == null) continue;

                LinkedHashMap data = (LinkedHashMap) dataTemp;

                String type = (String) data.get("type");
                // Only task cells are rewritten, because states keep their codes in the template
                // while tasks were renamed above.
                if ("task".equals(type)) {
                    // 更新任务编号
                    String originalTaskCode = (String) data.get("code");
                    // A task code that is not in the map is written back as null.
                    String newTaskCode = taskCodeMap.get(originalTaskCode);
                    data.put("code", newTaskCode);
                }
            }

             DataGroupSnapshot dataGroupSnapshot = new DataGroupSnapshot();
            // The snapshot keeps the original skill code, whereas the copied tasks carry new
            // codes.
            dataGroupSnapshot.setCode(skillCode);
            dataGroupSnapshot.setApplication(application);
            dataGroupSnapshot.setName(skill.getName());
            dataGroupSnapshot.setRelationshipData(relationShip);
            dataGroupSnapshot.setLang(skill.getLang());
            dataGroupSnapshot.setTemplateId(templateId);
            // Only one group snapshot is written, and only when the relationship data passed the
            // check above.
            mongoMultiRepositoryDecorator.insert(dataGroupSnapshot);
        }

        //开始创建snapLog
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, TaskSnapshot.class));
        // This notification and its neighbours each send the same templateId with one snapshot
        // class, nine in all, matching the record types inserted above. They run before the
        // finally clears the thread's template id.
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, DataStateSnapshot.class));
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, ActivitySnapshot.class));
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, PageViewSnapshot.class));
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, FlowGraphSnapshot.class));
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, DataDescriptionSnapshot.class));
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, DataFeatureSetSnapshot.class));
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, RuleSnapshot.class));
        favouriteEventManager.notify(new FavouriteEventManager.EventParam(templateId, PageUIElementSnapshot.class));
        } finally {
            // Clears the id so later work on this thread does not pick up this template.
            CurThreadInfoUtils.removeTemplateId();
        }

        // The returned favourite is the one created before the copies; its code is the templateId
        // used throughout.
        return favourite;
    }

    /**
     * Clones every skill of the source application into the target application, together with its
     * tasks, states, activities, flow graphs, descriptions, feature sets, page views, UI elements
     * and rules. It runs in three phases: assign new codes per type while recording old-to-new
     * maps; rewrite references whose maps were filled later; insert every batch. No insert happens
     * until all rewriting is done, so an exception while mapping leaves the target unchanged.
     */
    @Override
    public void copySkillsByApplication(ApplicationCopyMappingDto applicationCopyMappingDto) {
        // copy技能
        Query query = QueryUtils.findByApplication(applicationCopyMappingDto.getSourceAppCode());
        // The source-application query is also reused for activities, flow graphs, descriptions,
        // feature sets, page views, UI elements and rules.
        List<AssistantSkill> skills = mongoMultiRepositoryDecorator.find(query, AssistantSkill.class);
        // With no skills nothing is copied, even if other records exist for the source
        // application.
        if (!CollUtil.isNotEmpty(skills)) return;
        // 预定义
        JSONObject skillCodeMapping = new JSONObject();
        // Every map is a fastjson JSONObject used as a string map; getString returns null for an
        // absent key, so any reference missing from its map becomes null in the copy.
        JSONObject taskCodeMapping = new JSONObject();
        JSONObject dataStateCodeMapping = new JSONObject();
        JSONObject activityCodeMapping = new JSONObject();
        JSONObject flowGraphCodeMapping = new JSONObject();
        JSONObject dataDescCodeMapping = new JSONObject();
        JSONObject dataFeatureSetCodeMapping = new JSONObject();
        List<PageView> newPageViews = new ArrayList<>();
        List<PageUIElement> newPageUIElements = new ArrayList<>();
        List<Rule> newRules = new ArrayList<>();
        List<DataFeatureSet> newDataFeatureSets = new ArrayList<>();
        List<DataDescription> newDataDescs = new ArrayList<>();
        List<FlowGraph> newFlowGraphs = new ArrayList<>();
        List<Activity> newActivities = new ArrayList<>();
        List<DataState> newDataStates = new ArrayList<>();
        List<Task> newTasks = new ArrayList<>();
        List<AssistantSkill> newSkills = new ArrayList<>();

        // 重新生成skill,task,dataState,activity,flowGraph,dataDescription,dataFeatureSet的code
        for (AssistantSkill skill : skills) {
            // Skill codes are mapped first because every other type rewrites its skillCode through
            // this map.
            String newCode = IdUtil.fastSimpleUUID();
            skillCodeMapping.put(skill.getCode(), newCode);
        }

        // Tasks come from TaskMongoDao by application, not from the shared query.
        List<Task> tasks = taskMongoDao.selectByApplication(applicationCopyMappingDto.getSourceAppCode());
        if (CollUtil.isNotEmpty(tasks)) {
            for (Task task : tasks) {
                String newCode = IdUtil.fastSimpleUUID();
                // The task map feeds page views, UI elements, rules and relationship cells later
                // on.
                taskCodeMapping.put(task.getCode(), newCode);

                // Clearing the id and the audit fields makes each insert a new document without
                // the source's creator, editor or timestamps.
                task.setObjectId(null);
                task.setCreateBy(null);
                task.setCreateDate(null);
                task.setEditBy(null);
                task.setEditDate(null);
                task.setCode(newCode);
                task.setApplication(applicationCopyMappingDto.getTargetAppCode());
                // 保存页面代号
                task.setPageCode(newCode);
                // 还差任务流程图内容替换(flowCode,from,to,stateMap)
                task.setSkillCode(skillCodeMapping.getString(task.getSkillCode()));
                // flowCode, from, to, stateMaps and dataFeatures are still old codes at this
                // point; they are rewritten in the pass after the rules.
                newTasks.add(task);
            }
        }
        // States are loaded through DataService by application.
        List<DataState> dataStates = dataService.findDataStatesByApplication(applicationCopyMappingDto.getSourceAppCode());
        if (CollUtil.isNotEmpty(dataStates)) {
            for (DataState dataState : dataStates) {
                String newCode = IdUtil.fastSimpleUUID();
                String oldDataStateCode = dataState.getCode();

                dataState.setObjectId(null);
                dataState.setCreateBy(null);
                dataState.setCreateDate(null);
                dataState.setEditBy(null);
                dataState.setEditDate(null);
                dataState.setApplication(applicationCopyMappingDto.getTargetAppCode());
                // 还差状态点替换
                // skillCode
                dataState.setSkillCode(skillCodeMapping.getString(dataState.getSkillCode()));
                // Start and end states have codes built from the skill code, so they are renamed
                // by mapping the prefix instead of drawing a random code. Example: "abc_start"
                // with abc mapped to "xyz" becomes "xyz_start"; 6 and 4 are the lengths of
                // "_start" and "_end".
                if (dataState.getCode().endsWith("_start")) {
                    String dataStateSkillCode = dataState.getCode().substring(0, dataState.getCode().length() - 6);
                    // A prefix that is not a copied skill code maps to null, which yields
                    // "null_start".
                    dataState.setCode(skillCodeMapping.getString(dataStateSkillCode) + "_start");
                } else if (dataState.getCode().endsWith("_end")) {
                    String dataStateSkillCode = dataState.getCode().substring(0, dataState.getCode().length() - 4);
                    dataState.setCode(skillCodeMapping.getString(dataStateSkillCode) + "_end");
                } else {
                    // The random code prepared above is used only for states without either
                    // suffix.
                    dataState.setCode(newCode);
                }
                // Every state is recorded, derived ones included, for feature sets and
                // relationship cells to use later.
                dataStateCodeMapping.put(oldDataStateCode, dataState.getCode());
                // dataCode still refers to the old description here; it is fixed after the
                // description map exists.
                newDataStates.add(dataState);
            }
        }
        List<Activity> activities = mongoMultiRepositoryDecorator.find(query, Activity.class);
        if (CollUtil.isNotEmpty(activities)) {
            for (Activity activity : activities) {
                // The activity map is filled before flow graphs so their nodes can be remapped in
                // the same pass, and before tasks' from and to are rewritten.
                String newCode = IdUtil.fastSimpleUUID();
                activityCodeMapping.put(activity.getCode(), newCode);

                activity.setObjectId(null);
                activity.setCreateBy(null);
                activity.setCreateDate(null);
                activity.setEditBy(null);
                activity.setEditDate(null);
                activity.setCode(newCode);
                activity.setApplication(applicationCopyMappingDto.getTargetAppCode());
                activity.setSkillCode(skillCodeMapping.getString(activity.getSkillCode()));
                newActivities.add(activity);
            }
        }
        List<FlowGraph> flowGraphs = mongoMultiRepositoryDecorator.find(query, FlowGraph.class);
        if (CollUtil.isNotEmpty(flowGraphs)) {
            for (FlowGraph flowGraph : flowGraphs) {
                String newCode = IdUtil.fastSimpleUUID();
                flowGraphCodeMapping.put(flowGraph.getCode(), newCode);

                flowGraph.setObjectId(null);
                flowGraph.setCreateBy(null);
                flowGraph.setCreateDate(null);
                flowGraph.setEditBy(null);
                flowGraph.setEditDate(null);
                flowGraph.setCode(newCode);
                flowGraph.setApplication(applicationCopyMappingDto.getTargetAppCode());
                // 还差流程图内容替换
                flowGraph.setSkillCode(skillCodeMapping.getString(flowGraph.getSkillCode()));
                // 流程图里面的nodes
                for (FlowNode node : flowGraph.getNodes()) {
                    // Only nodes typed "activity" get their activityCode remapped; other nodes
                    // keep their content. A graph whose nodes list is null fails this loop.
                    if ("activity".equals(node.getType())) {
                        node.setActivityCode(activityCodeMapping.getString(node.getActivityCode()));
                    }
                }
                newFlowGraphs.add(flowGraph);
            }
        }

        List<DataDescription> dataDescriptions = mongoMultiRepositoryDecorator.find(query, DataDescription.class);
        if (CollUtil.isNotEmpty(dataDescriptions)) {
            for (DataDescription dataDescription : dataDescriptions) {
                // Descriptions are processed after states, which is why state dataCode values are
                // fixed in a separate pass below.
                String newCode = IdUtil.fastSimpleUUID();
                dataDescCodeMapping.put(dataDescription.getCode(), newCode);

                dataDescription.setObjectId(null);
                dataDescription.setCreateBy(null);
                dataDescription.setCreateDate(null);
                dataDescription.setEditBy(null);
                dataDescription.setEditDate(null);
                dataDescription.setCode(newCode);
                dataDescription.setApplication(applicationCopyMappingDto.getTargetAppCode());
                // 还差dataStruct内容替换
                dataDescription.setSkillCode(skillCodeMapping.getString(dataDescription.getSkillCode()));
                newDataDescs.add(dataDescription);
            }
        }

        List<DataFeatureSet> dataFeatureSets = mongoMultiRepositoryDecorator.find(query, DataFeatureSet.class);
        if (CollUtil.isNotEmpty(dataFeatureSets)) {
            for (DataFeatureSet dataFeatureSet : dataFeatureSets) {
                String newCode = IdUtil.fastSimpleUUID();
                dataFeatureSetCodeMapping.put(dataFeatureSet.getCode(), newCode);

                dataFeatureSet.setObjectId(null);
                dataFeatureSet.setCreateBy(null);
                dataFeatureSet.setCreateDate(null);
                dataFeatureSet.setEditBy(null);
                dataFeatureSet.setEditDate(null);
                dataFeatureSet.setCode(newCode);
                dataFeatureSet.setApplication(applicationCopyMappingDto.getTargetAppCode());
                // dataCode is looked up in the state map, so it resolves only when it holds an old
                // state code; anything else becomes null.
                dataFeatureSet.setDataCode(dataStateCodeMapping.getString(dataFeatureSet.getDataCode()));
                dataFeatureSet.setSkillCode(skillCodeMapping.getString(dataFeatureSet.getSkillCode()));
                newDataFeatureSets.add(dataFeatureSet);
            }
        }

        // These three types have no codes of their own that other records depend on, so they are
        // loaded last and remapped with maps that are already complete.
        List<PageView> pageViews = mongoMultiRepositoryDecorator.find(query, PageView.class);
        List<PageUIElement> pageUIElements = mongoMultiRepositoryDecorator.find(query, PageUIElement.class);
        List<Rule> rules = mongoMultiRepositoryDecorator.find(query, Rule.class);

        // 页面视图
        if (CollUtil.isNotEmpty(pageViews)) {
            for (PageView pageView : pageViews) {
                pageView.setObjectId(null);
                pageView.setCreateBy(null);
                pageView.setCreateDate(null);
                pageView.setEditBy(null);
                pageView.setEditDate(null);
                pageView.setApplication(applicationCopyMappingDto.getTargetAppCode());
                // Page view codes follow task codes, as in createTemplate.
                pageView.setCode(taskCodeMapping.getString(pageView.getCode()));
                pageView.setSkillCode(skillCodeMapping.getString(pageView.getSkillCode()));
                newPageViews.add(pageView);
            }
        }

        // UI模板
        if (CollUtil.isNotEmpty(pageUIElements)) {
            for (PageUIElement pageUIElement : pageUIElements) {
                pageUIElement.setObjectId(null);
                pageUIElement.setCreateBy(null);
                pageUIElement.setCreateDate(null);
                // editBy and editDate are left as loaded for UI elements.
                pageUIElement.setApplication(applicationCopyMappingDto.getTargetAppCode());
                pageUIElement.setCode(taskCodeMapping.getString(pageUIElement.getCode()));
                // activityId is resolved through the task map, not the activity map.
                pageUIElement.setActivityId(taskCodeMapping.getString(pageUIElement.getActivityId()));
                pageUIElement.setSkillCode(skillCodeMapping.getString(pageUIElement.getSkillCode()));
                newPageUIElements.add(pageUIElement);
            }
        }

        // 业务规则
        if (CollUtil.isNotEmpty(rules)) {
            for (Rule rule : rules) {
                rule.setObjectId(null);
                rule.setCreateBy(null);
                rule.setCreateDate(null);
                rule.setEditBy(null);
                rule.setEditDate(null);
                rule.setApplication(applicationCopyMappingDto.getTargetAppCode());
                // domainId and taskCode both go through the task map, mirroring createTemplate.
                rule.setDomainId(taskCodeMapping.getString(rule.getDomainId()));
                rule.setTaskCode(taskCodeMapping.getString(rule.getTaskCode()));
                rule.setSkillCode(skillCodeMapping.getString(rule.getSkillCode()));
                newRules.add(rule);
            }
        }
        // Second pass for states: now that descriptions have new codes, each state's dataCode is
        // pointed at its copied description.
        for (DataState dataState : newDataStates) {
            dataState.setDataCode(dataDescCodeMapping.getString(dataState.getDataCode()));
        }
        // Tasks are finished here because they refer to flow graphs, activities and feature sets
        // whose maps were built after the task loop.
        for (Task task : newTasks) {
            task.setFlowCode(flowGraphCodeMapping.getString(task.getFlowCode()));
            Set<String> froms = new HashSet<>();
            Set<String> tos = new HashSet<>();
            // A "from" entry ending in "_start" is a skill start state and is remapped by its
            // skill prefix; any other entry is looked up as an activity code. Collecting into a
            // HashSet drops duplicates and does not keep order, and unmapped entries collapse into
            // a single null. A null from set fails here.
            for (String from : task.getFrom()) {
                if (from.endsWith("_start")) {
                    String taskSkillCode = from.substring(0, from.length() - 6);
                    froms.add(skillCodeMapping.getString(taskSkillCode) + "_start");
                } else {
                    froms.add(activityCodeMapping.getString(from));
                }
            }
            task.setFrom(froms);
            // "to" mirrors "from": entries ending in "_end" are end states remapped by skill
            // prefix, everything else goes through the activity map.
            for (String to : task.getTo()) {
                if (to.endsWith("_end")) {
                    String taskSkillCode = to.substring(0, to.length() - 4);
                    tos.add(skillCodeMapping.getString(taskSkillCode) + "_end");
                } else {
                    tos.add(activityCodeMapping.getString(to));
                }
            }
            task.setTo(tos);
            // stateMaps follow the same rules: the input uses the "_start" rule, output values use
            // the "_end" rule, and anything else is treated as an activity code. A null input
            // fails endsWith.
            for (StateMap stateMap : task.getStateMaps()) {
                String input = stateMap.getInput();
                if (input.endsWith("_start")) {
                    String taskSkillCode = input.substring(0, input.length() - 6);
                    stateMap.setInput(skillCodeMapping.getString(taskSkillCode) + "_start");
                } else {
                    stateMap.setInput(activityCodeMapping.getString(input));
                }
                Map<String, String> output = stateMap.getOutput();
                if (null != output) {
                    // put only replaces values under keys that already exist, so the key set being
                    // iterated stays unchanged.
                    for (String outputKey : output.keySet()) {
                        String outputValue = output.get(outputKey);
                        if (outputValue.endsWith("_end")) {
                            String taskSkillCode = outputValue.substring(0, outputValue.length() - 4);
                            output.put(outputKey, skillCodeMapping.getString(taskSkillCode) + "_end");
                        } else {
                            output.put(outputKey, activityCodeMapping.getString(outputValue));
                        }
                    }
                }
            }
            // Data feature codes on the task are remapped through the feature-set map; a missing
            // entry becomes null.
            for (TaskDataFeature taskDataFeature : task.getDataFeatures()) {
                taskDataFeature.setCode(dataFeatureSetCodeMapping.getString(taskDataFeature.getCode()));
            }
        }
        // Skills come last because their relationship cells need the state, description and task
        // maps, all of which are complete by now.
        for (AssistantSkill skill : skills) {
            String newCode = skillCodeMapping.getString(skill.getCode());
            skill.setObjectId(null);
            skill.setCreateBy(null);
            skill.setCreateDate(null);
            skill.setEditBy(null);
            skill.setEditDate(null);
            skill.setCode(newCode);
            skill.setApplication(applicationCopyMappingDto.getTargetAppCode());

            Object skillRelation = skill.getRelationshipData();
            // A skill with no relationship data, or one whose string form is empty, is copied
            // without cell rewriting.
            if (skillRelation == null || StringUtils.isEmpty(skillRelation.toString())) {
                // 没有关联数据
                newSkills.add(skill);
                continue;
            }

            // additional replace
            LinkedHashMap relationShipData = (LinkedHashMap) skillRelation;
            // As in createTemplate, relationshipData must be a LinkedHashMap holding a "cells"
            // list, or the cast or the loop fails.
            List<LinkedHashMap> cells = (List<LinkedHashMap>) relationShipData.get("cells");
            // 遍历cells更新datastate code 和 dateCode
            for (LinkedHashMap cellData : cells) {
                Object dataTemp = cellData.get("data");
                if (dataTemp == null) continue;

                LinkedHashMap data = (LinkedHashMap) dataTemp;

                String type = (String) data.get("type");
                // The type strings are compared exactly. "datastate" cells get both code and
                // dataCode remapped, "task" cells get code remapped, and every other cell is left
                // unchanged.
                if ("datastate".equals(type)) {
                    // 更新dataState code
                    String originalDataStateCode = (String) data.get("code");
                    // The state map includes the derived "_start" and "_end" states, so cells for
                    // them resolve as well.
                    String newDataStateCode = dataStateCodeMapping.getString(originalDataStateCode);
                    data.put("code", newDataStateCode);

                    // 更新datastate dataCode == description code
                    String originalDataCode = (String) data.get("dataCode");
                    String newDataCode = dataDescCodeMapping.getString(originalDataCode);
                    // dataCode in a state cell is a description code, so it goes through the
                    // description map.
                    data.put("dataCode", newDataCode);
                } else if ("task".equals(type)) {
                    // 更新任务编号
                    String originalTaskCode = (String) data.get("code");
                    String newTaskCode = taskCodeMapping.getString(originalTaskCode);
                    data.put("code", newTaskCode);
                }
            }
            newSkills.add(skill);
        }
        // 清洗及拼接复制之后的新数据
        // 1.批量insert各个对应数据
        if (CollUtil.isNotEmpty(newPageViews)) {
            // Each batch is inserted only when non-empty, grouped by entity type; skills are
            // inserted last.
            mongoMultiRepositoryDecorator.insertAll(PageView.class, newPageViews);
        }
        if (CollUtil.isNotEmpty(newPageUIElements)) {
            mongoMultiRepositoryDecorator.insertAll(PageUIElement.class, newPageUIElements);
        }
        if (CollUtil.isNotEmpty(newRules)) {
            mongoMultiRepositoryDecorator.insertAll(Rule.class, newRules);
        }
        if (CollUtil.isNotEmpty(newDataFeatureSets)) {
            mongoMultiRepositoryDecorator.insertAll(DataFeatureSet.class, newDataFeatureSets);
        }
        if (CollUtil.isNotEmpty(newDataDescs)) {
            mongoMultiRepositoryDecorator.insertAll(DataDescription.class, newDataDescs);
        }
        if (CollUtil.isNotEmpty(newFlowGraphs)) {
            mongoMultiRepositoryDecorator.insertAll(FlowGraph.class, newFlowGraphs);
        }
        if (CollUtil.isNotEmpty(newActivities)) {
            mongoMultiRepositoryDecorator.insertAll(Activity.class, newActivities);
        }
        if (CollUtil.isNotEmpty(newDataStates)) {
            mongoMultiRepositoryDecorator.insertAll(DataState.class, newDataStates);
        }
        if (CollUtil.isNotEmpty(newTasks)) {
            mongoMultiRepositoryDecorator.insertAll(Task.class, newTasks);
        }
        if (CollUtil.isNotEmpty(newSkills)) {
            // Skills go in last, after every dependent type has been inserted.
            mongoMultiRepositoryDecorator.insertAll(AssistantSkill.class, newSkills);
        }
    }
}
