/*
 * Turns tag definitions from a cloned designer repository into JSON records under its "compiled"
 * directory: Tag, Language and RelatedObject records in the neo4j layout, and taggingData records
 * in the mongo tagSystem layout. doCompile first writes the application's top-level tags, the two
 * common role objects and the common tagging data. It then walks each task relation's actions and
 * maps each action type to a role number. handleTaskAction uses that number to create activity,
 * role, uneditable, built-in and order tags and to bind every visible field to them.
 * getOrCreateTag and updateRelatedObjectRelations read back what was already written to the
 * compiled directory, so the order of writes decides which tag id is reused.
 */
package com.drarenor.athena.compile.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.DesignerDataCompile;
import com.drarenor.athena.compile.utils.TagCompileUtil;
import com.drarenor.athena.constant.RelatedObjectTypeEnum;
import com.drarenor.athena.constant.TagConstant;
import com.drarenor.athena.constant.TagTypeEnum;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.domain.tag.ActionBindingTag;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.BuiltInData;
import com.drarenor.athena.mongodb.domain.tag.Field;
import com.drarenor.athena.mongodb.domain.tag.TaggingData;
import com.drarenor.athena.mongodb.domain.tag.TaggingDataDeviceTypeEnum;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.neo4j.domain.base.RelationTable;
import com.drarenor.athena.neo4j.domain.common.Language;
import com.drarenor.athena.neo4j.domain.tag.RelatedObject;
import com.drarenor.athena.neo4j.domain.tag.Tag;
import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;
import com.drarenor.athena.utils.IdWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@Order(160)
public class TagDataCompile extends AbstractDataCompile implements DesignerDataCompile {

    /**
     * Each nextId() call supplies a fresh id for a Tag, a Language or a TaggingData record.
     */
    @Autowired
    private IdWorker idWorker;

    /**
     * The tenant id given to the two common role objects and the deprecated common role tags.
     */
    private static final String SYSTEM="SYSTEM";

    /**
     * Used only in createTag, to work out the domain of an adTag whose domain is blank.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    /**
     * Runs the full tag compile for one application in a fixed order. Top-level tags are written
     * first, so that later getOrCreateTag calls find them by code and reuse their ids. The common
     * role objects are written next, so that updateRelatedObjectRelations has something to read.
     * Task relations come last.
     */
    @Override
    public void doCompile(CompileDto compileDto) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        // For example, a clone path of "/tmp/app" gives "/tmp/app/compiled".
        String compiledFilePath = gitFilePath + File.separator + "compiled";

        //动作 数据下标签属性不能再换了, 放最开始
        //创建顶级Tag和标签
        createTag(applicationCode, gitFilePath, compiledFilePath);
        //创建角色
        createPublicRelatedObject(compiledFilePath);
        //创建公用标签绑定
        createPublicTaggingData(gitFilePath, compiledFilePath);

        //创建二级标签和自定义字段标签
        List<JSONObject> jsonObjectList = super.parseMongoData(
                gitFilePath, applicationCode, "mongo", "tagSystem", "taskRelation");
        // Serialising each JSONObject to a string and parsing it back maps it onto TaskRelation,
        // including the nested actions.
        List<TaskRelation> taskRelations = jsonObjectList.stream()
                .map(jsonObject -> JSON.parseObject(JSON.toJSONString(jsonObject), TaskRelation.class))
                .collect(Collectors.toList());
        // Relations whose action list is null or empty produce nothing.
        taskRelations.stream()
                .filter(taskRelation -> !CollectionUtils.isEmpty(taskRelation.getActions()))
                .forEach(taskRelation -> {

                    String taskCode = taskRelation.getTaskCode();
                    String taskName = taskRelation.getTaskName();
                    String domain = taskRelation.getDomain();
                    // handleTaskAction later splits this path on "&" and uses the first segment as
                    // the domain.
                    String namespacePath = TagCompileUtil.getNamespacePath(domain, taskCode);
                    List<TaskAction> taskActions = taskRelation.getActions();

                    taskActions.forEach(action -> {
                        String type = action.getType();
                        // Maps the action type to the role number that handlerPrivateFieldBinding
                        // tests: charge is 1, performer is 2, general is 3, charge-mobile is 4 and
                        // performer-mobile is 5. Any other type is skipped. A null type throws
                        // NullPointerException, because Java cannot switch on a null String.
                        switch (type) {
                            case "general": {
                                handleTaskAction(3L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                                break;
                            }
                            case "charge": {
                                handleTaskAction(1L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                                break;
                            }
                            case "performer": {
                                handleTaskAction(2L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                                break;
                            }
                            case "charge-mobile": {
                                handleTaskAction(4L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                                break;
                            }
                            case "performer-mobile": {
                                handleTaskAction(5L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                                break;
                            }
                        }
                    });
                });

    }

    /**
     * Always returns a new empty list, so this compiler contributes no compile details.
     */
    @Override
    public List<CompileDetail> generateCompileDetailList(CompileDto compileDto) {
        return new ArrayList<>();
    }

    /**
     * Always returns a new empty list, whatever compileType and pkValue are given.
     */
    @Override
    public List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, Object pkValue) {
        return new ArrayList<>();
    }

    /**
     * 编译单个标签信息
     * @param compileDto
     * @param adTags
     * @param taskRelation
     */
    public void doCompileSingle(CompileDto compileDto, List<AdTag> adTags, TaskRelation taskRelation) {
        String gitFilePath = compileDto.getGitClonePath();
        String applicationCode = compileDto.getApplication();
        String compiledFilePath = gitFilePath + File.separator + "compiled";

        // adTags must not be null, but an empty list simply writes no tags.
        adTags.stream().forEach(adTag -> {
            Tag tag = convertAdTagToTag(adTag, applicationCode, compiledFilePath);
            super.writeJSON(tag, compiledFilePath, applicationCode, "neo4j", "Tag", "", tag.getCode());
        });

        // Writes PERFORMER and CHARGE RelatedObjects under "common" before the actions run, so
        // that updateRelatedObjectRelations can find them and append to them.
        createPublicRelatedObjectAndRelations(compiledFilePath);

        // A null relation, or one with no actions, stops after the tags and role objects.
        if (null != taskRelation && !CollectionUtils.isEmpty(taskRelation.getActions())) {
            String taskCode = taskRelation.getTaskCode();
            String taskName = taskRelation.getTaskName();
            String domain = taskRelation.getDomain();
            String namespacePath = TagCompileUtil.getNamespacePath(domain, taskCode);
            List<TaskAction> taskActions = taskRelation.getActions();

            taskActions.forEach(action -> {
                String type = action.getType();
                switch (type) {
                    case "general": {
                        handleTaskAction(3L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                        break;
                    }
                    case "charge": {
                        handleTaskAction(1L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                        break;
                    }
                    case "performer": {
                        handleTaskAction(2L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                        break;
                    }
                    case "charge-mobile": {
                        handleTaskAction(4L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                        break;
                    }
                    case "performer-mobile": {
                        handleTaskAction(5L, action, taskCode, taskName, applicationCode, compiledFilePath, namespacePath);
                        break;
                    }
                }
            });
        }
    }

    /**
     * Reads the application's adTag records and writes one Tag record per adTag, keyed by the
     * Tag's final code. When the domain is blank, it is filled in first. If a task with the same
     * code as the adTag's taskCode exists, the domain becomes "task". Otherwise, a neo4jActivity
     * pattern of STATEMENT gives "Statement" and DATA_ENTRY gives "DataEntry". Any other result
     * leaves the domain blank.
     */
    private void createTag(String applicationCode, String gitFilePath, String compiledFilePath) {
        List<JSONObject> jsonObjectList = super.parseMongoData(
                gitFilePath, applicationCode, "mongo", "athenadesigner", "adTag");
        List<AdTag> adTags = jsonObjectList.stream()
                .map(jsonObject -> {
                    // The Mongo _id key is dropped, so it is not mapped into the AdTag.
                    jsonObject.remove("_id");
                    AdTag adTag = jsonObject.toJavaObject(AdTag.class);
                    return adTag;
                })
                .collect(Collectors.toList());

        adTags.stream()
                .forEach(adTag -> {
                    String domain = adTag.getDomain();
                    if (StrUtil.isBlank(domain)) {
                        // 查询 task 表
                        Task task = mongoMultiVersionsRepositoryDecorator.findOne(
                            new Query(Criteria.where("code").is(adTag.getTaskCode())),
                            "task", Task.class
                        );

                        if (task != null) {
                            adTag.setDomain("task");
                        } else {
                            // 查询 neo4jActivity 表
                            JSONObject neo4jActivity = mongoMultiVersionsRepositoryDecorator
                                    .findOne(
                                            new Query(Criteria.where("code").is(adTag.getTaskCode())),
                                            "neo4jActivity", JSONObject.class
                                    );

                            // With no task and no activity found, the domain stays blank and is
                            // still passed to getNamespacePath.
                            if (neo4jActivity != null) {
                                // 查询 pattern
                                String pattern = neo4jActivity.getString("pattern");
                                if ("STATEMENT".equals(pattern)) {
                                    adTag.setDomain("Statement");

                                } else if ("DATA_ENTRY".equals(pattern)) {
                                    adTag.setDomain("DataEntry");
                                }
                            }
                        }

                        // Both branches convert and write the same way; they differ only in
                        // whether the domain was resolved first.
                        Tag tag = convertAdTagToTag(adTag, applicationCode, compiledFilePath);
                        super.writeJSON(tag, compiledFilePath, applicationCode, "neo4j", "Tag", "", tag.getCode());
                    }
                    else {
                        Tag tag = convertAdTagToTag(adTag, applicationCode, compiledFilePath);
                        super.writeJSON(tag, compiledFilePath, applicationCode, "neo4j", "Tag", "", tag.getCode());
                    }
                });
    }

    /**
     * Writes one Language record with a fresh id and returns that id. convertAdTagToTag uses it as
     * the target of a TRANSLATION relation.
     */
    private Long createLanguage(String locale, String name, String applicationCode, String compiledFilePath, String namespacePath) {

        Language language = Language.builder()
                .id(idWorker.nextId())
                .locale(locale)
                .name(name)
                .labels(Collections.singletonList("Language"))
                .namespacePath(namespacePath)
                .source("designer")
                .relationTable(new ArrayList<>())
                .build();

        super.writeJSON(language, compiledFilePath, applicationCode, "neo4j", "Language", "", language.getId());
        return language.getId();
    }

    /**
     * Builds the stored code for a non-common tag from its category, type, taskCode and
     * openWindow. ACTIVITY gives the taskCode, plus the OPEN_WINDOW code when openWindow is true.
     * ROLE__ACTIVITY gives a role prefix and taskCode. Every other category gives prefix plus "__"
     * plus the tag's own code. For example, FIELD with the CHARGE type, taskCode "T1", code
     * "amount" and openWindow false gives the CHARGE code, then "__T1__amount". A null category
     * throws NullPointerException, because the switch is on a String.
     */
    private String getPrivateCode(AdTag adTag){
        String code = null;
        switch (adTag.getCategory()) {
            case "ACTIVITY":
                // In this branch openWindow is unboxed without a null check, so it must be
                // non-null.
                code = adTag.getOpenWindow()? adTag.getTaskCode() + TagTypeEnum.OPEN_WINDOW.getCode():adTag.getTaskCode();
                break;
            case "ROLE__ACTIVITY":
                // Mobile role types take the non-mobile prefix, so the mobile and desktop variants
                // of a role share one code. For example, PERFORMER_MOBILE with taskCode "T1" gives
                // the PERFORMER code, then "__T1".
                String prefix = adTag.getTaskCode();
                if (RelatedObjectTypeEnum.PERFORMER.getCode().equals(adTag.getType())) {
                    prefix =  RelatedObjectTypeEnum.PERFORMER.getCode() + "__" + prefix;
                } else if (RelatedObjectTypeEnum.CHARGE.getCode().equals(adTag.getType())) {
                    prefix = RelatedObjectTypeEnum.CHARGE.getCode() + "__" + prefix;
                } else if (RelatedObjectTypeEnum.PERFORMER_MOBILE.getCode().equals(adTag.getType())) {
                    prefix =  RelatedObjectTypeEnum.PERFORMER.getCode() + "__" + prefix;
                } else if (RelatedObjectTypeEnum.CHARGE_MOBILE.getCode().equals(adTag.getType())) {
                    prefix = RelatedObjectTypeEnum.CHARGE.getCode() + "__" + prefix;
                }
                // Here a null openWindow counts as false, unlike the ACTIVITY branch.
                if(null != adTag.getOpenWindow()&&adTag.getOpenWindow()){
                    prefix = prefix  + TagTypeEnum.OPEN_WINDOW.getCode();
                }
                code = prefix;
                break;
            default: // FIELD
                // If the type matches none of the four role codes, the prefix is just the
                // taskCode. For example, taskCode "T1" and code "UNEDITABLE" give
                // "T1__UNEDITABLE".
                String newPrefix = adTag.getTaskCode();
                if (RelatedObjectTypeEnum.PERFORMER.getCode().equals(adTag.getType())) {
                    newPrefix =  RelatedObjectTypeEnum.PERFORMER.getCode() + "__" + newPrefix;
                } else if (RelatedObjectTypeEnum.CHARGE.getCode().equals(adTag.getType())) {
                    newPrefix = RelatedObjectTypeEnum.CHARGE.getCode() + "__" + newPrefix;
                } else if (RelatedObjectTypeEnum.PERFORMER_MOBILE.getCode().equals(adTag.getType())) {
                    newPrefix =  RelatedObjectTypeEnum.PERFORMER.getCode() + "__" + newPrefix;
                } else if (RelatedObjectTypeEnum.CHARGE_MOBILE.getCode().equals(adTag.getType())) {
                    newPrefix = RelatedObjectTypeEnum.CHARGE.getCode() + "__" + newPrefix;
                }
                if(null != adTag.getOpenWindow()&&adTag.getOpenWindow()){
                    newPrefix = newPrefix  + TagTypeEnum.OPEN_WINDOW.getCode();
                }
                code = newPrefix + "__" + adTag.getCode();
                break;
        }
        return code;
    }

    @Deprecated
    private void createPublicRole(String compiledFilePath) {
        Tag performer = Tag.builder()
                .code(RelatedObjectTypeEnum.PERFORMER.getCode())
                .category(TagTypeEnum.ROLE.getCode())
                .id(500001L)
                .name(RelatedObjectTypeEnum.PERFORMER.getName())
                .scope(new String[]{"column"})
                .status(1)
                .labels(Collections.singletonList("Tag"))
                .source("designer")
                .relationTable(new ArrayList<>())
                .tenantId(SYSTEM)
                .build();

        Tag charge = Tag.builder()
                .code(RelatedObjectTypeEnum.CHARGE.getCode())
                .category(TagTypeEnum.ROLE.getCode())
                .id(500002L)
                .name(RelatedObjectTypeEnum.CHARGE.getName())
                .scope(new String[]{"column"})
                .status(1)
                .labels(Collections.singletonList("Tag"))
                .source("designer")
                .relationTable(new ArrayList<>())
                .tenantId(SYSTEM)
                .build();

        super.writeJSON(performer, compiledFilePath, "common", "neo4j", "Tag", "", performer.getCode());
        super.writeJSON(charge, compiledFilePath, "common", "neo4j", "Tag", "", charge.getCode());
    }

    /**
     * 创建公共角色关联对象及其标签关系
     * @param comiledFilePath
     */
    private void createPublicRelatedObjectAndRelations(String comiledFilePath){
        // Each common role object gets a single USE relation to the fixed tag id of its role,
        // tenant SYSTEM and a null namespace path.
        createRelatedObjectAndRelations(RelatedObjectTypeEnum.PERFORMER.getCode(), 500001L,"common", SYSTEM, comiledFilePath,null);
         createRelatedObjectAndRelations(RelatedObjectTypeEnum.CHARGE.getCode(), 500002L,"common", SYSTEM, comiledFilePath,null);
    }

    /**
     * Writes the PERFORMER and CHARGE RelatedObjects under "common", each with an empty relation
     * table. It builds one instance, writes it, changes its id to CHARGE and writes it again.
     * updateRelatedObjectRelations later looks these objects up by id to append USE relations.
     */
    private void createPublicRelatedObject(String comiledFilePath){
        RelatedObject relatedObject = RelatedObject.builder()
                .id(RelatedObjectTypeEnum.PERFORMER.getCode())
                .labels(Collections.singletonList("RelatedObject"))
                .relationTable(new ArrayList<>())
                .tenantId(SYSTEM)
                .build();

        relatedObject.setRelationTable(new ArrayList<>());
        super.writeJSON(relatedObject, comiledFilePath, "common", "neo4j", "RelatedObject", "",
                relatedObject.getId());

        relatedObject.setId(RelatedObjectTypeEnum.CHARGE.getCode());

        super.writeJSON(relatedObject, comiledFilePath, "common", "neo4j", "RelatedObject", "",
                relatedObject.getId());
    }


    /**
     * Writes one RelatedObject whose relation table holds exactly one USE relation to targetTagId,
     * replacing the empty list the builder set. Writing again under the same id and application
     * gives the same single relation.
     */
    private void createRelatedObjectAndRelations(String relatedObjectId, Long targetTagId,
                                                 String applicationCode, String tenantId, String compiledFilePath, String namespacePath) {
        RelatedObject relatedObject = RelatedObject.builder()
                .id(relatedObjectId)
                .labels(Collections.singletonList("RelatedObject"))
                .relationTable(new ArrayList<>())
                .tenantId(tenantId)
                .build();

        RelationTable relationTable = RelationTable.builder()
                .type("USE")
                .targetLabel("Tag")
                .targetId(targetTagId)
                .build();

        relatedObject.setRelationTable(Collections.singletonList(relationTable));
        relatedObject.setNamespacePath(namespacePath);
        super.writeJSON(relatedObject, compiledFilePath, applicationCode, "neo4j", "RelatedObject", "",
                relatedObject.getId());
    }

    /**
     * Reads the common actionBindingTag records and writes one common taggingData record for every
     * tag id on every request and response field. A field with null or empty tags is skipped.
     * These records carry no namespace path, extended info or device type.
     */
    private void createPublicTaggingData(String gitFilePath, String compiledFilePath) {
        List<JSONObject> jsonObjectList = super.parseMongoData(
                gitFilePath, "common", "mongo", "tagSystem", "actionBindingTag");
        List<ActionBindingTag> actionBindingTags = jsonObjectList.stream()
                .map(jsonObject -> jsonObject.toJavaObject(ActionBindingTag.class))
                .collect(Collectors.toList());

        actionBindingTags.forEach(actionBindingTag -> {
            String actionId = actionBindingTag.getActionId();

            List<Field> request = actionBindingTag.getRequest();
            if (!CollectionUtils.isEmpty(request)) {
                request.stream()
                        .filter(field -> !CollectionUtils.isEmpty(field.getTags()))
                        .forEach(field -> field.getTags().forEach(tagId -> {

                            TaggingData taggingData = TaggingData.builder()
                                    .resourceId(actionId)
                                    .resourceContent(String.format("{'response': '%s.%s.%s'}", actionId, "request",
                                            field.getAttr()))
                                    .tagId(tagId)
                                    .id(idWorker.nextId())
                                    .tenantId(actionBindingTag.getTenantId())
                                    .source("designer")
                                    .build();
                            super.writeJSON(taggingData, compiledFilePath, "common", "mongo", "tagSystem",
                                    "taggingData",
                                    taggingData.getId());
                        }));
            }

            List<Field> response = actionBindingTag.getResponse();
            if(!CollectionUtils.isEmpty(response)) {
                response.stream()
                        .filter(field -> !CollectionUtils.isEmpty(field.getTags()))
                        .forEach(field -> field.getTags().forEach(tagId -> {
                            TaggingData taggingData = TaggingData.builder()
                                    .resourceId(actionId)
                                    .resourceContent(String.format("{'response': '%s.%s.%s'}", actionId, "response",
                                            field.getAttr()))
                                    .tagId(tagId)
                                    .id(idWorker.nextId())
                                    .tenantId(actionBindingTag.getTenantId())
                                    .source("designer")
                                    .build();
                            super.writeJSON(taggingData, compiledFilePath, "common", "mongo", "tagSystem",
                                    "taggingData",
                                    taggingData.getId());
                        }));
            }
        });
    }

    /**
     * Keys into the per-action bindingInfoMap. handlerPrivateFieldBinding reads the role-activity
     * tag ids under these keys.
     */
    private static final String BINDINGMAP_RA_TAGID_KEY_CHARGE = "chargeRaTagId";
    private static final String BINDINGMAP_RA_TAGID_KEY_PERFORMER = "performerRaTagId";

    /**
     * Builds every tag and binding for one action and one role number. It creates the activity tag
     * and its RelatedObject, and the charge and performer role-activity tags. It links those role
     * tags from the common role objects and creates the uneditable tag. Finally it prepends
     * built-in fields and binds every field. bindingInfoMap carries roleType, both role-tag ids
     * and the uneditable tag id into handlerPrivateFieldBinding. namespacePath must be non-null.
     */
    private void handleTaskAction(long roleType, TaskAction action, String taskCode, String taskName,
                                  String applicationCode, String compiledFilePath, String namespacePath) {
        HashMap<String, Long> bindingInfoMap = new HashMap<>();
        bindingInfoMap.put("roleType", roleType);
        // With no "&" in the path, the whole path is the domain.
        String domain = namespacePath.split("&")[0];

        //创建二级标签
        Long taskTagId = getOrCreateActivityTag(taskCode, domain, taskName, action, applicationCode, compiledFilePath);
        //创建二级标签关系
        String relatedObjectId = action.getOpenWindow() ? taskCode + TagTypeEnum.OPEN_WINDOW.getCode() : taskCode;
        createRelatedObjectAndRelations(relatedObjectId, taskTagId, applicationCode, action.getTenantId(), compiledFilePath, namespacePath);

        //创建角色关系
        Long chargeRaTagId = getOrCreateRoleActivityTag(RelatedObjectTypeEnum.CHARGE.getCode(), taskCode, domain,
            action, applicationCode, compiledFilePath);
        Long performerRaTagId = getOrCreateRoleActivityTag(RelatedObjectTypeEnum.PERFORMER.getCode(), taskCode, domain,
            action, applicationCode, compiledFilePath);

        // These calls add a USE relation from the common CHARGE and PERFORMER objects to the role
        // tags, unless one already exists.
        updateRelatedObjectRelations(applicationCode, RelatedObjectTypeEnum.CHARGE.getCode(), chargeRaTagId, compiledFilePath);
        updateRelatedObjectRelations(applicationCode, RelatedObjectTypeEnum.PERFORMER.getCode(), performerRaTagId, compiledFilePath);
        //创建角色标签绑定
        bindingInfoMap.put(BINDINGMAP_RA_TAGID_KEY_CHARGE, chargeRaTagId);
        bindingInfoMap.put(BINDINGMAP_RA_TAGID_KEY_PERFORMER, performerRaTagId);
        //不可编辑标签
        Long uneditableTagId = getOrCreateUnEditableTag(taskCode, domain, action, applicationCode, compiledFilePath);
        bindingInfoMap.put("uneditableTagId", uneditableTagId);

        //在字段列表前面插入内置字段
        LinkedList<Field> request = action.getRequest();
        if(request == null){
            request = new LinkedList<>();
        }
        // Built-in fields are inserted at the front, so they take the first order numbers (10, 20,
        // and so on) before the designer fields.
        request.addAll(0,addBuiltInFieldAndCreateTag(action.getRequestBuiltInDatas(), action, taskCode, domain, applicationCode, compiledFilePath));

        LinkedList<Field> response = action.getResponse();
        if(response == null){
            response = new LinkedList<>();
        }

        response.addAll(0,addBuiltInFieldAndCreateTag(action.getResponseBuiltInDatas(), action, taskCode, domain, applicationCode, compiledFilePath));

        //创建自定义字段标签
        if (!CollectionUtils.isEmpty(request)) {
            handlerPrivateFieldBinding(request, action, "request", taskCode, applicationCode, bindingInfoMap, compiledFilePath, namespacePath);
        }

        if(!CollectionUtils.isEmpty(response)) {
            handlerPrivateFieldBinding(response, action, "response", taskCode, applicationCode, bindingInfoMap, compiledFilePath, namespacePath);
        }
    }


    /**
     * Appends a USE relation to targetTagId on an already-compiled RelatedObject and rewrites it.
     * Nothing is written when the object is not found, when its relation table is null, or when a
     * relation with the same target id is already present. targetTagId must be non-null, because
     * equals is called on it.
     */
    private void updateRelatedObjectRelations(String application, String relatedObjectId, Long targetTagId,
                                                 String compiledFilePath){
        RelatedObject relatedObject = super.parseMongoData(RelatedObject.class,compiledFilePath,"","neo4j","RelatedObject"
                ,"",relatedObjectId);
        boolean needAdd = true;
        if(relatedObject == null || relatedObject.getRelationTable() == null){
            return;
        }
        for(RelationTable relationTable : relatedObject.getRelationTable()){
            if(targetTagId.equals(relationTable.getTargetId())){
                needAdd = false;
                break;
            }
        }
        if(needAdd){
            RelationTable relationTable = RelationTable.builder().type("USE")
                    .targetLabel("Tag")
                    .targetId(targetTagId)
                    .build();
            relatedObject.getRelationTable().add(relationTable);
            super.writeJSON(relatedObject, compiledFilePath, application, "neo4j", "RelatedObject",
                    relatedObjectId, "");
        }
    }

    /**
     * 增加内置字段，并为有编码的内置字段创建tag
     * @param builtInDatas
     * @param action
     * @param taskCode
     * @param domain
     * @param applicationCode
     * @param compiledFilePath
     */
    private List<Field> addBuiltInFieldAndCreateTag(List<BuiltInData> builtInDatas, TaskAction action, String taskCode,
                                           String domain, String applicationCode, String compiledFilePath) {
        List<Field> result = new ArrayList<>();
        if(CollectionUtils.isEmpty(builtInDatas)){
            return result;
        }
        for (BuiltInData data : builtInDatas) {
            AdTag adTag = null;
            Long tagId = null;
            // An entry without a code still yields a field, but with an empty tag set.
            if (!StringUtils.isEmpty(data.getCode())){
                adTag = new AdTag()
                        .setId(idWorker.nextId())
                        .setCode(data.getCode())
                        .setCategory(data.getCategory())
                        .setName(data.getAttrName())
                        .setApplicationCode(applicationCode)
                        .setTaskCode(taskCode)
                        .setType(action.getType())
                        .setOpenWindow(action.getOpenWindow())
                        .setCommon(false)
                        .setTenantId(action.getTenantId())
                        .setDomain(domain);

                tagId = getOrCreateTag(adTag, applicationCode, compiledFilePath);
            }
            Field field = Field.builder()
                    .attr(data.getAttr())
                    .visible(true)
                    .editable(false)
                    .custom(true)
                    .tags(new HashSet<>()) // 初始化为空集合
                    .builtData(true).build();

            // 只添加非空标签
            if (adTag != null) {
                field.getTags().add(tagId);
            }

            result.add(field);
        }
        return result;
    }

    /**
     * Writes the taggingData records for one request or response field list. Only visible fields
     * are bound, and the position i among them sets the order number. For each field it writes, by
     * role number, a role binding, order bindings, an uneditable binding and one binding per tag
     * in the field. Roles 4 and 5 write records with the mobile device type. The others leave the
     * device type null.
     */
    private void handlerPrivateFieldBinding(List<Field> fieldList, TaskAction action, String attrType,
                                            String taskCode, String applicationCode, Map<String, Long> bindingInfoMap
                                            , String compiledFilePath, String namespacePath) {
        //创建绑定关系
        String actionId = action.getActionId();
        if (!CollectionUtils.isEmpty(fieldList)) {
            // The filter builds a new list, so the caller's list is unchanged. A field whose
            // visible flag is null throws NullPointerException when unboxed.
            fieldList = fieldList.stream().filter(Field::getVisible).collect(Collectors.toList());
            for (int i = 0; i < fieldList.size(); i++) {
                Field field = fieldList.get(i);

                // [注意] 内置数据 或者 隐藏的字段 不建立查询标签和角色关系
                Long roleType = bindingInfoMap.get("roleType");
                // Roles 1 (charge) and 3 (general) bind the field to the charge role-activity tag,
                // built-in fields included.
                if (roleType == 1 || roleType == 3) {
                    TaggingData rcTaggingData = createTaggingData(
                            actionId, attrType, field.getAttr(),
                            bindingInfoMap.get(BINDINGMAP_RA_TAGID_KEY_CHARGE), action.getTenantId(),
                        getExtInfo(field, bindingInfoMap.get(BINDINGMAP_RA_TAGID_KEY_CHARGE))
                    );
                    rcTaggingData.setNamespacePath(namespacePath);
                    super.writeJSON(rcTaggingData, compiledFilePath, applicationCode, "mongo",
                        "tagSystem", "taggingData", rcTaggingData.getId());
                }

                // A null builtData flag counts as false.
                boolean builtData = field.getBuiltData() != null ? field.getBuiltData() : false;
                // Roles 2 (performer) and 3 (general) bind the field to the performer tag, but
                // never for built-in fields. A general action therefore gives a built-in field the
                // charge binding only.
                if ((roleType == 2 || roleType == 3) && !builtData) {
                    TaggingData rpTaggingData = createTaggingData(
                            actionId, attrType, field.getAttr(),
                            bindingInfoMap.get(BINDINGMAP_RA_TAGID_KEY_PERFORMER), action.getTenantId(),
                        getExtInfo(field, bindingInfoMap.get(BINDINGMAP_RA_TAGID_KEY_PERFORMER))
                    );
                    rpTaggingData.setNamespacePath(namespacePath);
                    super.writeJSON(rpTaggingData, compiledFilePath, applicationCode, "mongo",
                        "tagSystem", "taggingData", rpTaggingData.getId());
                }

                // Role 4 (charge-mobile) binds to the charge tag with the mobile device type,
                // built-in fields included.
                if (roleType == 4) {
                    Long tagId = bindingInfoMap.get(BINDINGMAP_RA_TAGID_KEY_CHARGE);
                    TaggingData rcTaggingData = createDeviceTaggingData(
                            actionId, attrType, field.getAttr(),
                            tagId, action.getTenantId(),
                        getExtInfo(field, tagId),TaggingDataDeviceTypeEnum.MOBILE.getValue());
                    rcTaggingData.setNamespacePath(namespacePath);
                    super.writeJSON(rcTaggingData, compiledFilePath, applicationCode, "mongo",
                        "tagSystem", "taggingData", rcTaggingData.getId());
                }

                // Role 5 (performer-mobile) binds to the performer tag with the mobile device
                // type, skipping built-in fields.
                if (roleType == 5 && !builtData) {
                    Long tagId = bindingInfoMap.get(BINDINGMAP_RA_TAGID_KEY_PERFORMER);
                    TaggingData rpTaggingData = createDeviceTaggingData(
                            actionId, attrType, field.getAttr(),
                            tagId, action.getTenantId(),
                        getExtInfo(field, tagId),TaggingDataDeviceTypeEnum.MOBILE.getValue());
                    rpTaggingData.setNamespacePath(namespacePath);
                    super.writeJSON(rpTaggingData, compiledFilePath, applicationCode, "mongo",
                        "tagSystem", "taggingData", rpTaggingData.getId());
                }

                //创建顺序标签绑定关系
                // tem_order 跟智能用词整合到一起 智能用词存在 只写tem_order 不存在的时候 才按照下面逻辑走
                Boolean templateOrder = field.getTemplateOrder();
                Integer templateOrTable = field.getTemplateOrTable();
                List<Long> orderTagIds = new ArrayList<>();
                // 使用智能用词
                if(action.getIntelligentWord()!=null && action.getIntelligentWord()){
                    if (templateOrder != null && templateOrder) {
                        // Order is ten times the one-based position among visible fields, so the
                        // third visible field gets 30.
                        int order = (i + 1) * 10;

                        String domain = namespacePath.split("&")[0];
                        Long orderTagId = getOrCreateTemplateOrderTag(taskCode, domain, action, order,
                                applicationCode, compiledFilePath);
                        orderTagIds.add(orderTagId);
                    }
                }else{// 如果未使用智能用词
                    // 增加对order 代表是否表栏位/匹配到的到模板 兼容老数据
                    //取并集 [ORDER_TEMPLATE标签, ORDER标签]
                    //取差集
                    //  仅ORDER标签     : Order标签
                    //  仅ORDER_TEMPLATE: ORDER_TEMPLATE
                    int order = (i + 1) * 10;
                    String domain = namespacePath.split("&")[0];
                    // The two checks are independent, so a field can get both order tags, one of
                    // them or neither.
                    if(isCreateTemplateOrder(templateOrTable, templateOrder)){
                        Long orderTagId = getOrCreateTemplateOrderTag(taskCode, domain, action, order,
                                applicationCode, compiledFilePath);
                        orderTagIds.add(orderTagId);
                    }
                    if(isCreateOrder(templateOrTable, templateOrder)){
                        Long orderTagId = getOrCreateOrderTag(taskCode, domain, action, order, applicationCode,
                            compiledFilePath);
                        orderTagIds.add(orderTagId);
                    }
                }
                if(!CollectionUtils.isEmpty(orderTagIds)) {
                    for(Long orderTagId : orderTagIds) {
                        TaggingData oTaggingData;
                        if (roleType == 4 || roleType == 5) {
                            oTaggingData = createDeviceTaggingData(
                                    actionId, attrType, field.getAttr(),
                                    orderTagId, action.getTenantId(),
                                getExtInfo(field, orderTagId),TaggingDataDeviceTypeEnum.MOBILE.getValue());
                        } else {
                            oTaggingData = createTaggingData(
                                    actionId, attrType, field.getAttr(),
                                    orderTagId, action.getTenantId(),
                                getExtInfo(field,orderTagId));
                        }
                        oTaggingData.setNamespacePath(namespacePath);
                        super.writeJSON(oTaggingData, compiledFilePath, applicationCode, "mongo",
                            "tagSystem", "taggingData", oTaggingData.getId());
                    }
                }

                //是否可编辑，判断一下不可编辑的标签是否需要创建
                if (field.getEditable() == null || !field.getEditable()) {
                    TaggingData eTaggingData;
                    if (roleType == 4 || roleType == 5) {
                        eTaggingData = createDeviceTaggingData(
                                actionId, attrType, field.getAttr(),
                                bindingInfoMap.get("uneditableTagId"), action.getTenantId(),
                            getExtInfo(field, bindingInfoMap.get("uneditableTagId")),TaggingDataDeviceTypeEnum.MOBILE.getValue());
                    } else {
                        eTaggingData = createTaggingData(
                                actionId, attrType, field.getAttr(),
                                bindingInfoMap.get("uneditableTagId"), action.getTenantId(),
                            getExtInfo(field, bindingInfoMap.get("uneditableTagId")));
                    }
                    eTaggingData.setNamespacePath(namespacePath);
                    super.writeJSON(eTaggingData, compiledFilePath, applicationCode, "mongo",
                        "tagSystem", "taggingData", eTaggingData.getId());
                }

                //循环字段标签绑定数据
                field.getTags().forEach(tagId -> {
                    TaggingData taggingData;
                    if (roleType == 4 || roleType == 5) {
                        taggingData = createDeviceTaggingData(
                                actionId, attrType, field.getAttr(),
                                tagId, action.getTenantId(),
                            getExtInfo(field, tagId),TaggingDataDeviceTypeEnum.MOBILE.getValue());
                    } else {
                        taggingData = createTaggingData(
                                actionId, attrType, field.getAttr(),
                                tagId, action.getTenantId(),
                            getExtInfo(field, tagId));
                    }
                    taggingData.setNamespacePath(namespacePath);
                    super.writeJSON(taggingData, compiledFilePath, applicationCode, "mongo",
                        "tagSystem", "taggingData", taggingData.getId());
                });
            }
        }
    }

    /**
     * 是否创建普通order标签
     * @param templateOrTable 按位标记字段是否在表栏位/模板中
     */
    private boolean isCreateOrder(Integer templateOrTable, Boolean templateOrder) {
        // 当新字段都为空 则表示数据库中没有存放所属表或是所属模版的数据 兼容老数据规则
        if(templateOrTable != null){
            if ((templateOrTable & TagConstant.EXIST_IN_TABLE) == TagConstant.EXIST_IN_TABLE) {
                return true;
            }
        } else if (templateOrder == null || !templateOrder) {
            return true;
        }
        return false;
    }

    /**
     * 是否创建模板order标签
     * @param templateOrTable 按位标记字段是否在表栏位/模板中
     */
    private boolean isCreateTemplateOrder(Integer templateOrTable, Boolean templateOrder) {
        // 当新字段都为空 则表示数据库中没有存放所属表或是所属模版的数据 兼容老数据规则
        if(templateOrTable != null){
            if ((templateOrTable & TagConstant.EXIST_IN_TEMPLATE) == TagConstant.EXIST_IN_TEMPLATE) {
                return true;
            }
        } else if (templateOrder != null && templateOrder) {
            return true;
        }
        return false;
    }


    /**
     * Returns an empty JSONObject when the field has no ext info. Otherwise it returns the
     * extendedInfo of the entry whose tagId matches. When no entry matches, it takes the
     * extendedInfo of a default-constructed TagExtInfo. A null tagId never matches.
     */
    private static JSONObject getExtInfo(Field field, Long tagId) {
        List<TagExtInfo> extInfoList = field.getExtInfoList();
        JSONObject extInfo = new JSONObject();
        if (CollUtil.isNotEmpty(extInfoList)) { // 带有扩展属性
            TagExtInfo tagExtInfo = extInfoList.stream().filter(item -> tagId != null && tagId.equals(item.getTagId())).findAny()
                    .orElse(new TagExtInfo());
            extInfo = tagExtInfo.getExtendedInfo();
        }
        return extInfo;
    }

    /**
     * Category ACTIVITY means getPrivateCode turns the code into the taskCode, plus the
     * OPEN_WINDOW code when openWindow is true.
     */
    private Long getOrCreateActivityTag(String taskCode, String domain, String taskName, TaskAction action, String applicationCode, String compiledFilePath) {
        AdTag adTag = new AdTag()
            .setId(idWorker.nextId())
            .setCode(taskCode)
            .setDomain(domain)
            .setName(taskName)
            .setTaskCode(taskCode)
            .setCategory("ACTIVITY")
            .setApplicationCode(applicationCode)
            .setOpenWindow(action.getOpenWindow())
            .setType(action.getType())
            .setCommon(false)
            .setTenantId(action.getTenantId());
        return getOrCreateTag(adTag, applicationCode, compiledFilePath);
    }

    /**
     * The final code is built by getPrivateCode's default branch. For example, a performer action,
     * taskCode "T1" and order 20 give the PERFORMER code, then "__T1__ORDER_20". Unlike the
     * activity tag, no tenant id is set here.
     */
    private Long getOrCreateOrderTag(String taskCode, String domain, TaskAction action, int order, String applicationCode, String compiledFilePath) {
        String code = "ORDER_" + order;
        String name = "顺序" + order;
        AdTag adTag = new AdTag()
                .setId(idWorker.nextId())
                .setCode(code)
                .setName(name)
                .setDomain(domain)
                .setTaskCode(taskCode)
                .setCategory("ORDER")
                .setApplicationCode(applicationCode)
                .setOpenWindow(action.getOpenWindow())
                .setType(action.getType())
                .setCommon(false);
        return getOrCreateTag(adTag, applicationCode, compiledFilePath);
    }

    /**
     * Same as the order tag but with the code prefix TEMPLATE_ORDER_, so both tags can exist for
     * one position and share the name.
     */
    private Long getOrCreateTemplateOrderTag(String taskCode, String domain, TaskAction action, int order, String applicationCode, String compiledFilePath) {
        String code = "TEMPLATE_ORDER_" + order;
        String name = "顺序" + order;
        AdTag adTag = new AdTag()
                .setId(idWorker.nextId())
                .setCode(code)
                .setName(name)
                .setDomain(domain)
                .setTaskCode(taskCode)
                .setCategory("ORDER")
                .setApplicationCode(applicationCode)
                .setOpenWindow(action.getOpenWindow())
                .setType(action.getType())
                .setCommon(false);
        return getOrCreateTag(adTag, applicationCode, compiledFilePath);
    }

    private Long getOrCreateRoleActivityTag(String role, String taskCode, String domain, TaskAction action, String applicationCode, String compiledFilePath) {
        // This code is replaced in convertAdTagToTag, because common is false. getPrivateCode then
        // rebuilds it from type = role. For example, role CHARGE, taskCode "T1" and openWindow
        // true give the CHARGE code, then "__T1", then the OPEN_WINDOW code.
        String code = role + "__" + taskCode;
        AdTag adTag = new AdTag()
            .setId(idWorker.nextId())
            .setCode(code)
            .setName("XXXX")
            .setTaskCode(taskCode)
            .setCategory("ROLE__ACTIVITY")
            .setApplicationCode(applicationCode)
            .setDomain(domain)
            .setOpenWindow(action.getOpenWindow())
            .setType(role)
            .setCommon(false);
        return getOrCreateTag(adTag, applicationCode, compiledFilePath);
    }

    /**
     * The final code is the role prefix, the taskCode, then "__UNEDITABLE". One such tag per
     * action type and task is shared by every non-editable field.
     */
    private Long getOrCreateUnEditableTag(String taskCode, String domain, TaskAction action, String applicationCode, String compiledFilePath) {
        AdTag adTag = new AdTag()
            .setId(idWorker.nextId())
            .setCode("UNEDITABLE")
            .setName("不可编辑")
            .setTaskCode(taskCode)
            .setDomain(domain)
            .setCategory("DISPLAY")
            .setApplicationCode(applicationCode)
            .setOpenWindow(action.getOpenWindow())
            .setType(action.getType())
            .setCommon(false)
            .setTenantId(action.getTenantId());
        return getOrCreateTag(adTag, applicationCode, compiledFilePath);
    }

    /**
     * Converts first, so the lookup uses the final private code. If a tag with that code is
     * already in the compiled output, its id is returned and nothing new is written. The fresh id
     * on the AdTag is then discarded. So the first writer of a code fixes the id that all later
     * bindings use.
     */
    private Long getOrCreateTag(AdTag adTag, String applicationCode, String compiledFilePath) {
        Tag tag = convertAdTagToTag(adTag, applicationCode, compiledFilePath);

        Tag getTag = super.parseMongoData(Tag.class, compiledFilePath, "", "neo4j", "Tag", "",
                tag.getCode());
        if(null == getTag){
            super.writeJSON(tag, compiledFilePath, applicationCode, "neo4j", "Tag", tag.getCode(), "");
            return tag.getId();
        }else{
            return getTag.getId();
        }
    }

    /**
     * Copies matching properties from the AdTag and then applies the fixed labels, scope, status
     * and source. It sets the namespace path from domain and taskCode. For non-common tags it
     * replaces the code with the private code. getCommon() is unboxed, so it must be non-null.
     */
    private Tag convertAdTagToTag(AdTag adTag, String applicationCode, String compiledFilePath) {
        Tag tag = Tag.builder().build();
        BeanUtils.copyProperties(adTag, tag);
        tag.setLabels(Collections.singletonList("Tag"));
        tag.setRelationTable(new ArrayList<>());
        tag.setScope(new String[]{"column"});
        tag.setStatus(1);
        tag.setSource("designer");

        String domain = adTag.getDomain();
        String namespacePath = TagCompileUtil.getNamespacePath(domain, adTag.getTaskCode());
        tag.setNamespacePath(namespacePath);

        if(!adTag.getCommon()){
              tag.setCode(this.getPrivateCode(adTag));
        }
        // For each of zh_CN, zh_TW and en_US with a non-empty name, a Language record is written,
        // and a TRANSLATION relation to it is added. A tag with all three gets three relations;
        // missing locales are skipped.
        if(tag.getLang()!=null && tag.getLang().containsKey("name")){
            // The value under "name" is cast without a check, so it must be a map of locale to
            // text.
            Map<String, String> map = (Map<String, String>) tag.getLang().get("name");
            if(map.containsKey("zh_CN") && !StringUtils.isEmpty(map.get("zh_CN"))){
                Long laId = createLanguage("zh_CN", map.get("zh_CN"), applicationCode, compiledFilePath, namespacePath);
                 RelationTable relationTable = RelationTable.builder().type("TRANSLATION")
                        .targetLabel("Language")
                        .targetId(laId)
                        .build();
                 tag.getRelationTable().add(relationTable);
            }
            if(map.containsKey("zh_TW") && !StringUtils.isEmpty(map.get("zh_TW"))){
                Long laId = createLanguage("zh_TW", map.get("zh_TW"), applicationCode, compiledFilePath, namespacePath);
                RelationTable relationTable = RelationTable.builder().type("TRANSLATION")
                        .targetLabel("Language")
                        .targetId(laId)
                        .build();
                tag.getRelationTable().add(relationTable);
            }
            if(map.containsKey("en_US") && !StringUtils.isEmpty(map.get("en_US"))){
                Long laId = createLanguage("en_US", map.get("en_US"), applicationCode, compiledFilePath, namespacePath);
                RelationTable relationTable = RelationTable.builder().type("TRANSLATION")
                        .targetLabel("Language")
                        .targetId(laId)
                        .build();
                tag.getRelationTable().add(relationTable);
            }
            return tag;
        }
        return tag;
    }

    /**
     * The same as the mobile variant, but with a null device type.
     */
    private TaggingData createTaggingData(String actionId, String attrType, String attr, Long tagId, String tenantId, JSONObject extInfo) {
        return createDeviceTaggingData(actionId, attrType, attr, tagId, tenantId, extInfo, null);
    }

    /**
     * Builds one binding of an action attribute to a tag, with a fresh id. For example, actionId
     * "a1", attrType "response" and attr "qty" give "{'response': 'a1.response.qty'}". The caller
     * sets the namespace path and writes the record.
     */
    private TaggingData createDeviceTaggingData(String actionId, String attrType, String attr, Long tagId,
                                                String tenantId, JSONObject extInfo, String deviceType) {
        String resourceContent = String.format("{'response': '%s.%s.%s'}", actionId, attrType, attr);
        Long id = idWorker.nextId();
        return TaggingData.builder()
                .resourceId(actionId)
                .resourceContent(resourceContent)
                .tagId(tagId)
                .id(id)
                .tenantId(tenantId)
                .extendedInfo(extInfo)
                .deviceType(deviceType)
                .source("designer")
                .build();
    }
}
