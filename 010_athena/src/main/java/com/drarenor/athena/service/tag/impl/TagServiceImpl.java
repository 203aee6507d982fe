/*
 * Manages tags (AdTag records) and the bindings that attach tag ids to the request and response
 * fields of actions. Bindings are kept in two stores: public ones per action in ActionBindingTag
 * documents, and private ones per task in TaskRelation documents. Reads go through adTagService
 * and the multi-version Mongo decorator, and tag lists are usually grouped by category with group.
 * Writes persist the document, call an inherited *ToGit helper and queue an OperationRecordWrapper
 * (create, update or delete) on RecordCommitLocal for the commit aspects. Deleting a tag strips
 * its id from bindings before removing the tag, and saveTagV2 chains saveTaskRelation, tag
 * creation and setActionFieldTag in that order.
 */
package com.drarenor.athena.service.tag.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarenor.athena.base.ParamBean;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.base.ResultCode;
import com.drarenor.athena.base.ServiceException;
import com.drarenor.athena.constant.TagConstant;
import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskRelationMongoDao;
import com.drarenor.athena.domain.tag.TagQueryParam;
import com.drarenor.athena.domain.tag.TaskRelationActionParam;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.vo.CommonActionVo;
import com.drarenor.athena.dto.tag.AttrRelatedDto;
import com.drarenor.athena.dto.tag.Binding;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.domain.tag.ActionBindingTag;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.Field;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;
import com.drarenor.athena.neo4j.domain.tag.TagInfoV2;
import com.drarenor.athena.neo4j.domain.tag.TagV2;
import com.drarenor.athena.service.action.ActionService;
import com.drarenor.athena.service.base.impl.BaseServiceImpl;
import com.drarenor.athena.service.tag.AdTagService;
import com.drarenor.athena.service.tag.TagService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.google.common.collect.Lists;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * 标签相关service
 */
@Service
@Slf4j
public class TagServiceImpl extends BaseServiceImpl implements TagService {

    /**
     * Source of action metadata: findActionFlatFieldByActionId and findAllActionsAndFlatFields
     * supply the flattened request and response parameters whose full paths become Field attrs.
     */
    @Resource(name = "actionServiceImpl")
    private ActionService actionService;

    /**
     * Tag store: lookup by id, code, task and fuzzy text, plus insert, upsert and delete of AdTag
     * records.
     */
    @Autowired
    private AdTagService adTagService;

    /**
     * Used for every ActionBindingTag read and write, for most TaskRelation reads and writes, and
     * for the builtInAttr preset.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * Used only by getCategories, which reads PresetData without the multi-version decorator.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Only used by getTaskRelations, to read a project's main line task codes.
     */
    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Autowired
    private TaskMongoDao taskMongoDao;

    /**
     * Direct TaskRelation access by task code, or by task code and domain; used by
     * getTaskRelationByCode, saveTaskRelation, deleteTaskRelation and getTaskRelations alongside
     * the decorator.
     */
    @Autowired
    private TaskRelationMongoDao taskRelationMongoDao;

    @Override
    public Map<String, List<AdTag>> get(String condition) {
        // Tags matched by the fuzzy condition, keyed by category; for example three hits with
        // categories A, A and B give {A=[t1, t2], B=[t3]}.
        return group(adTagService.fuzzySearch(condition));
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Long save(AdTag adTag) {
        // A null id selects insert: createTag assigns the id. Otherwise updateTag runs and the
        // given id is returned. Both paths first call primaryKeyExist, so a code clash throws
        // PRIMARY_KEY_EXIST before anything is written.
        Long tagId = adTag.getId();
        if (tagId == null) {
            log.debug("insert code = {}.", adTag.getCode());
            tagId = createTag(adTag);
        } else {
            log.debug("update code = {}.", adTag.getCode());
            updateTag(adTag);
        }
        return tagId;
    }

    @Override
    public void delete(Long id) {
        log.debug("delete id = {}.", id);
        // An unknown id throws ID_NOT_EXIST before any binding or tag is touched.
        AdTag dbAdTag = adTagService.findByTagId(id);
        if (dbAdTag == null) {
            log.error("id = {} does not exist.", id);
            throw new ServiceException(ResultBean.fail(ResultCode.ID_NOT_EXIST));
        }

        // Binding cleanup reads the loaded tag's common flag, task code, type and open-window
        // flag. It runs before the tag itself is removed, so that no field keeps an id whose tag
        // is already gone.
        deleteRelation(dbAdTag);
        deleteTag(dbAdTag);
    }

    @Override
    public List<AdTag> getPublicTags(String category) {
        return adTagService.findCommon(category);
    }

    @Override
    public Pagination getAllActions(String labelType, String actionId, Integer pageNum, Integer pageSize) {

        // Keeps the page metadata from actionService and only swaps each element for a lightweight
        // TaskAction that carries the action id and the full paths of its flattened parameters.
        Pagination pagination = actionService.findAllActionsAndFlatFields(labelType, actionId, pageNum, pageSize);
        List<TaskAction> result = new ArrayList<>();
        pagination.getData().forEach(action -> {
            // The cast requires every element of the page data to be a CommonActionVo.
            CommonActionVo commonActionVo = (CommonActionVo) action;
            TaskAction taskAction = TaskAction.builder()
                .actionId(commonActionVo.getActionId())
                .request(new LinkedList<>())
                .response(new LinkedList<>())
                .build();

            // Fields get only an attr here; visibility, editability and tags stay unset.
            commonActionVo.getRequest_parameters_flat().forEach(field -> taskAction.getRequest().add(Field.builder().attr(field.getFullPath()).build()));
            commonActionVo.getResponse_parameters_flat().forEach(field -> taskAction.getResponse().add(Field.builder().attr(field.getFullPath()).build()));

            result.add(taskAction);
        });

        pagination.setData(result);
        return pagination;
    }

    @Override
    public Map getPrivateTags(String taskCode, String type, boolean openWindow) {
        // Same category grouping as get, applied to the private tags of one task, type and
        // open-window flag.
        return group(adTagService.findPrivate(taskCode, type, openWindow));
    }

    @Override
    public Map getPublicBinding(String actionId, String type, String attr) {
        List<AdTag> result = new ArrayList<>();
        ActionBindingTag actionBindingTag = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByActionId(actionId), ActionBindingTag.class);
        // A missing binding document yields an empty map rather than an error.
        if (actionBindingTag == null) {
            log.debug("actionId={} type={} attr={} public binding didn't found.", actionId, type, attr);
            return new HashMap<>(1);
        }

        // Only "request" and "response" select a field list; any other type leaves result empty,
        // so group returns an empty map.
        if ("request".equals(type)) {
            result.addAll(getAttrTags(actionBindingTag.getRequest(), attr));
        } else if ("response".equals(type)) {
            result.addAll(getAttrTags(actionBindingTag.getResponse(), attr));
        }

        return group(result);
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void savePublicBinding(List<LinkedHashMap> bindings) {
        // Each raw map is round-tripped through JSON to bind it to Binding. Every entry re-reads
        // the action's document, creates an empty one if none exists, and replaces the tag set of
        // one attr.
        for (LinkedHashMap map : bindings) {
            Binding binding = JSON.parseObject(JSON.toJSONString(map), Binding.class);
            String actionId = binding.getActionId();
            ActionBindingTag actionBindingTag = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByActionId(actionId), ActionBindingTag.class);
            // Remembers whether the document was built here, so the matching git helper and the
            // create or update record are chosen after the save.
            boolean isCreate = false;
            if (actionBindingTag == null) {
                isCreate = true;
                actionBindingTag = ActionBindingTag.builder()
                    .actionId(actionId)
                    .request(new ArrayList<>())
                    .response(new ArrayList<>())
                    .build();
            }
            // Public bindings are always filed under the COMMON application, whatever the document
            // held before.
            actionBindingTag.setApplication("COMMON");
            if ("request".equals(binding.getType())) {
                addPublicField(actionBindingTag.getRequest(), binding);
            } else if ("response".equals(binding.getType())) {
                addPublicField(actionBindingTag.getResponse(), binding);
            }

            // The document is saved even when the binding type is neither request nor response, in
            // which case its lists are unchanged.
            mongoMultiVersionsRepositoryDecorator.save(actionBindingTag);
            if(isCreate){
                createMongoDbJsonToGit(actionBindingTag);
                RecordCommitLocal.add(new OperationRecordWrapper(actionBindingTag.getApplication(),"actionBindingTag", JSON.parseObject(JSON.toJSONString(actionBindingTag)),"create"));
            }else{
                updateMongoDbJsonToGit(actionBindingTag);
                RecordCommitLocal.add(new OperationRecordWrapper(actionBindingTag.getApplication(),"actionBindingTag", JSON.parseObject(JSON.toJSONString(actionBindingTag)),"update"));
            }

        }
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public List<TaskRelation> getTaskRelations(String applicationCode,String projectCode) {
        // Collects the relation of each main line task of the project and creates the missing
        // ones. For example, tasks t1, t2 and t3 with a relation only for t1 give new relations
        // for t2 and t3, returned after t1. An empty main line yields an empty list.
        Project project = projectMongoDao.selectProjectByCode(projectCode);
        List<String> taskCodeList = project.getMainLineTasks();
        List<Task> tasks = new ArrayList<>();
        if(!CollectionUtils.isEmpty(taskCodeList)){
            tasks = taskMongoDao.selectByCodes(taskCodeList);
        }
        List<TaskRelation> taskRelations = new ArrayList<>();
        tasks.forEach(task->{
            // The lookup uses the task code alone, so a relation of any domain counts as existing.
            TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(task.getCode()), TaskRelation.class);
            if(taskRelation!=null){
                taskRelations.add(taskRelation);
            }
        });
        // getDiffTasks keeps the tasks that have no relation, in project order.
        List<Task> createTaskInfos = getDiffTasks(tasks,taskRelations);
        log.debug("The newly queried task: {}", createTaskInfos);
        createTaskInfos.forEach(task->{
            // New relations start with no actions, domain Activity and the current thread's adp
            // status.
            TaskRelation taskRelation = TaskRelation.builder()
                .applicationCode(applicationCode)
                .projectCode(projectCode).taskCode(task.getCode())
                .adpStatus(CurThreadInfoUtils.getAdpStatus())
                .taskName(task.getName())
                .actions(new ArrayList<>())
                .domain("Activity")
                .build();
            taskRelationMongoDao.save(taskRelation);
            createMongoDbJsonToGit(taskRelation,taskRelation.getApplicationCode());
            RecordCommitLocal.add(new OperationRecordWrapper(taskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(taskRelation)),"create"));
            taskRelations.add(taskRelation);
        });
        return taskRelations;
    }

    @Override
    public TaskRelation getTaskRelationByCode(String applicationCode, String code) {
        // The task is read first because its name is copied into a relation created here; an
        // existing relation is returned as stored.
        Task task = taskMongoDao.findOne(QueryUtils.findByCode(code));
        TaskRelation taskRelation = taskRelationMongoDao.selectByTaskCode(code);
        if(taskRelation == null){
            // The created relation carries the application and task code but no project code.
            taskRelation = TaskRelation.builder()
                .applicationCode(applicationCode)
                .taskCode(code)
                .taskName(task.getName())
                .actions(new ArrayList<>())
                .domain("Activity") //默认是活动
                .build();
            taskRelationMongoDao.save(taskRelation);
            createMongoDbJsonToGit(taskRelation,taskRelation.getApplicationCode());

        }
        return taskRelation;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void saveTaskRelation(TaskRelation taskRelation) {

        TaskRelation dbTaskRelation;
        // A blank or Activity domain finds the relation by task code alone. Any other domain looks
        // it up by task code and domain, and back-fills a blank project code from the incoming
        // relation.
        String domain = taskRelation.getDomain();
        if(Strings.isBlank(domain)||"Activity".equals(domain)){
            dbTaskRelation = taskRelationMongoDao.selectByTaskCode(taskRelation.getTaskCode());
         }else {
            dbTaskRelation = taskRelationMongoDao.selectByTaskCodeAndDomain(taskRelation.getTaskCode(), taskRelation.getDomain());
            if (dbTaskRelation != null) {
                String projectCode = dbTaskRelation.getProjectCode();
                if (Strings.isBlank(projectCode)) {
                    dbTaskRelation.setProjectCode(taskRelation.getProjectCode());
                }
            }
        }
        Boolean isAdd;

        // With an existing relation only the first incoming action is merged; the rest of the
        // incoming relation except intelligentWord is ignored.
        if (dbTaskRelation != null) {
            // The incoming relation must hold at least one action, and its actionId, type and
            // openWindow must be non-null because they are dereferenced below.
            TaskAction taskAction = taskRelation.getActions().get(0);
            // filterPublicTag drops ids of common or unknown tags, so public bindings are never
            // stored in the task's private relation.
            taskAction.setRequest(filterPublicTag(taskAction.getRequest()));
            taskAction.setResponse(filterPublicTag(taskAction.getResponse()));
            String actionId = taskAction.getActionId();
            String type = taskAction.getType();
            Boolean openWindow = taskAction.getOpenWindow();
            List<TaskAction> actions = dbTaskRelation.getActions();
            // Removes at most one stored action: the first whose actionId, type and openWindow all
            // match, or whose actionId matches with type "general". For stored actions [(a1, edit,
            // false), (a1, general, true)] and incoming (a1, edit, false), index 0 is removed and
            // the general one stays.
            for (int i = 0; i < actions.size(); i++) {
                TaskAction curAction = actions.get(i);
                if ((actionId.equals(curAction.getActionId()) && type.equals(curAction.getType()) && openWindow.equals(curAction.getOpenWindow()))||
                     actionId.equals(curAction.getActionId())&&"general".equals(curAction.getType())
                ) {
                    // Removing inside the index loop is fine because the loop breaks right away.
                    actions.remove(i);
                    break;
                }
            }
            // The replacement is appended, so an updated action moves to the end of the list.
            dbTaskRelation.getActions().add(taskAction);
            dbTaskRelation.setIntelligentWord(taskRelation.getIntelligentWord());
            isAdd = false;
        } else {
            // A new relation is inserted exactly as received; its field tags are not passed
            // through filterPublicTag.
            dbTaskRelation = taskRelation;
            isAdd = true;
        }
        // The adp status of the current thread is stamped on both the update and the insert path.
        dbTaskRelation.setAdpStatus(CurThreadInfoUtils.getAdpStatus());
        // Update and insert differ in the DAO call, the git helper and the record action (update
        // versus create).
        if(!isAdd){
            taskRelationMongoDao.save(dbTaskRelation);
            updateMongoDbJsonToGit(dbTaskRelation,dbTaskRelation.getApplicationCode());
            RecordCommitLocal.add(new OperationRecordWrapper(dbTaskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(dbTaskRelation)),"update"));

        }else {
            taskRelationMongoDao.insert(dbTaskRelation);
            createMongoDbJsonToGit(dbTaskRelation,dbTaskRelation.getApplicationCode());
            RecordCommitLocal.add(new OperationRecordWrapper(dbTaskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(dbTaskRelation)),"create"));

        }
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void deleteTaskRelation(String taskCode) {
        TaskRelation dbTaskRelation = taskRelationMongoDao.selectByTaskCode(taskCode);
        // Without a relation nothing is deleted, not even the task's tags.
        if (dbTaskRelation == null) {
            log.debug("taskCode = {} has not tied relationShip.", taskCode);
            return;
        }

        // Every tag of the task is deleted with deleteTag, which skips binding cleanup, because
        // the relation holding those bindings is deleted right after.
        List<AdTag> tags = adTagService.findByTaskCode(taskCode);
        tags.forEach(tag -> {
            deleteTag(tag);
        });

        taskRelationMongoDao.delete(dbTaskRelation);
        deleteMongoDbJsonToGit(dbTaskRelation,dbTaskRelation.getApplicationCode());
        RecordCommitLocal.add(new OperationRecordWrapper(dbTaskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(dbTaskRelation)),"delete"));
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void deleteTaskAction(AttrRelatedDto attrRelatedDto) {
        String taskCode = attrRelatedDto.getTaskCode();
        String type = attrRelatedDto.getType();
        Boolean openWindow = attrRelatedDto.getOpenWindow();

        // The relation must exist; actions are matched on actionId, type and openWindow, and the
        // two flags must be non-null.
        TaskRelation dbTaskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(taskCode), TaskRelation.class);
        List<TaskAction> taskActions = dbTaskRelation.getActions();

        // removeIf drops every matching action, not only the first.
        taskActions.removeIf(
            taskAction -> attrRelatedDto.getActionId().equals(taskAction.getActionId())
            && type.equals(taskAction.getType())
            && openWindow.equals(taskAction.getOpenWindow()
        ));

        mongoMultiVersionsRepositoryDecorator.save(dbTaskRelation);
        updateMongoDbJsonToGit(dbTaskRelation,dbTaskRelation.getApplicationCode());
        RecordCommitLocal.add(new OperationRecordWrapper(dbTaskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(dbTaskRelation)),"update"));
    }

    @Override
    public TaskAction getTaskAction(String actionId) {
        // Builds an unsaved template action from the action metadata. Each flattened parameter
        // becomes a hidden, non-editable, non-custom field with an empty tag set, and custom paths
        // and built-in data start empty.
        CommonActionVo commonActionVo = actionService.findActionFlatFieldByActionId(actionId);
        TaskAction taskAction = TaskAction.builder()
            .actionId(actionId)
            .actionName(commonActionVo.getActionName())
            .requestCustomPath(new String())
            .requestBuiltInDatas(new ArrayList<>())
            .responseCustomPath(new String())
            .responseBuiltInDatas(new ArrayList<>())
            .request(new LinkedList<>())
            .response(new LinkedList<>())
            .build();

        commonActionVo.getRequest_parameters_flat().forEach(dto -> {
            Field field = Field.builder()
                .attr(dto.getFullPath())
                .visible(false)
                .editable(false)
                .custom(false)
                .tags(new HashSet<>())
                .build();
            taskAction.getRequest().add(field);
        });
        commonActionVo.getResponse_parameters_flat().forEach(dto -> {
            Field field = Field.builder()
                .attr(dto.getFullPath())
                .visible(false)
                .editable(false)
                .custom(false)
                .tags(new HashSet<>())
                .build();
            taskAction.getResponse().add(field);
        });
        return taskAction;
    }

    @Override
    public Map getAttrRelatedTags(AttrRelatedDto attrRelatedDto) {
        // Public tags of the attr come first, then private ones; an empty result gives an empty
        // map instead of calling group.
        List<AdTag> adTags = queryTagList(attrRelatedDto);


        if(CollUtil.isEmpty(adTags)) {
            return new HashMap();
        }

        return group(adTags);
    }

    @Override
    public List<TagExtInfo> getAttrExtInfo(AttrRelatedDto attrRelatedDto) {

        String taskCode = attrRelatedDto.getTaskCode();
        String type = attrRelatedDto.getType();
        Boolean openWindow = attrRelatedDto.getOpenWindow();
        String actionId = attrRelatedDto.getActionId();
        String attr = attrRelatedDto.getAttr();
        String attrType = attrRelatedDto.getAttrType();

        // Only the task's private action is read here; public bindings carry no ext info. The
        // result is null when the relation, the action or the attr is missing, or when attrType is
        // neither request nor response.
        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(taskCode), TaskRelation.class);
        TaskAction taskAction = null;
        if (taskRelation != null) {
            taskAction = taskRelation.getActions().stream().filter(action -> actionId.equals(action.getActionId()) && type.equals(action.getType()) && openWindow.equals(action.getOpenWindow())).findFirst().orElse(null);
        }
        if ("request".equals(attrType)) {
            if (taskAction != null) {
                return getAttrExtInfo(taskAction.getRequest(), attr);
            }
        } else if ("response".equals(attrType)) {
            if (taskAction != null) {
                return getAttrExtInfo(taskAction.getResponse(), attr);
            }
        }
        return null;
    }

    private List<TagExtInfo> getAttrExtInfo(List<Field> fieldList, String attr) {
        // Returns the ext info of the first field whose attr is equal, as stored, which may itself
        // be null.
        for (Field field : fieldList) {
            String filedAttr = field.getAttr();
            if (attr.equals(filedAttr)) {
                return field.getExtInfoList();
            }
        }

        return null;
    }

    private List<AdTag> queryTagList(AttrRelatedDto attrRelatedDto) {
        List<AdTag> result = new ArrayList<>();
        String attr = attrRelatedDto.getAttr();
        String actionId = attrRelatedDto.getActionId();
        String attrType = attrRelatedDto.getAttrType();
        String type = attrRelatedDto.getType();
        Boolean openWindow = attrRelatedDto.getOpenWindow();

        // Both stores are read: the public binding of the action and the private relation of the
        // task.
        ActionBindingTag actionBindingTag = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByActionId(attrRelatedDto.getActionId()), ActionBindingTag.class);
        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(attrRelatedDto.getTaskCode()), TaskRelation.class);

        // Only when both are missing does this return early; if one exists, the other is simply
        // skipped below.
        if(actionBindingTag == null && taskRelation == null) {
            log.debug("attrRelatedDto: {} no binding relations.", attrRelatedDto);
            return new ArrayList<>();
        }

        TaskAction taskAction = null;
        // The private action must match actionId, type and openWindow; the request payload must
        // carry all three.
        if (taskRelation != null) {
            taskAction = taskRelation.getActions().stream().filter(action -> actionId.equals(action.getActionId()) && type.equals(action.getType()) && openWindow.equals(action.getOpenWindow())).findFirst().orElse(null);
        }

        // For attrType "request" and attr "a.b", a public field a.b tagged {1} and a private field
        // a.b tagged {5, 6} give [tag 1, tag 5, tag 6], with private tags in set order. Another
        // attrType gives an empty list.
        if ("request".equals(attrType)) {
            if (actionBindingTag != null) {
                result.addAll(getAttrTags(actionBindingTag.getRequest(), attr));
            }
            if (taskAction != null) {
                result.addAll(getAttrTags(taskAction.getRequest(), attr));
            }
        } else if ("response".equals(attrType)) {
            if (actionBindingTag != null) {
                result.addAll(getAttrTags(actionBindingTag.getResponse(), attr));
            }

            if (taskAction != null) {
                result.addAll(getAttrTags(taskAction.getResponse(), attr));
            }
        }
        return result;
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void saveAttrRelatedTags(AttrRelatedDto attrRelatedDto) {

        String attr = attrRelatedDto.getAttr();
        String actionId = attrRelatedDto.getActionId();
        String attrType = attrRelatedDto.getAttrType();
        String type = attrRelatedDto.getType();
        Boolean openWindow = attrRelatedDto.getOpenWindow();
        List<TagExtInfo> extInfoList = attrRelatedDto.getExtInfoList();

        // The relation and an action matching actionId, type and openWindow must exist; get throws
        // NoSuchElementException when no action matches.
        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(attrRelatedDto.getTaskCode()), TaskRelation.class);

        TaskAction targetAction = taskRelation.getActions().stream().filter(action -> actionId.equals(action.getActionId()) && type.equals(action.getType()) && openWindow.equals(action.getOpenWindow())).findFirst().get();
        // The update time is set even when no field has the attr.
        targetAction.setUpdateTime(new Date());
        if ("request".equals(attrType)) {
            List<Field> request = targetAction.getRequest();
            // Every field with an equal attr gets its tag set replaced, not merged.
            for (Field field : request) {
                if (attr.equals(field.getAttr())) {
                    Set<Long> tags = attrRelatedDto.getTags();
                    field.setTags(tags);

                    // Ext info is kept only for tags still in the new set: tags {1, 2} with ext
                    // info for tags 1 and 3 store only tag 1's entry. A null or empty ext info
                    // list leaves the stored one as it was.
                    if (CollUtil.isNotEmpty(extInfoList)) {
                        List<TagExtInfo> tagExtInfoList = extInfoList.stream().filter(tagExtInfo -> tags.contains(tagExtInfo.getTagId())).collect(Collectors.toList());
                        field.setExtInfoList(tagExtInfoList);
                    }
                }
            }
        } else if ("response".equals(attrType)) {
            List<Field> response = targetAction.getResponse();
            for (Field field : response) {
                if (attr.equals(field.getAttr())) {
                    Set<Long> tags = attrRelatedDto.getTags();
                    field.setTags(tags);

                    if (CollUtil.isNotEmpty(extInfoList)) {
                        List<TagExtInfo> tagExtInfoList = extInfoList.stream().filter(tagExtInfo -> tags.contains(tagExtInfo.getTagId())).collect(Collectors.toList());
                        field.setExtInfoList(tagExtInfoList);
                    }
                }
            }
        }

        mongoMultiVersionsRepositoryDecorator.save(taskRelation);
        updateMongoDbJsonToGit(taskRelation,taskRelation.getApplicationCode());
        RecordCommitLocal.add(new OperationRecordWrapper(taskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(taskRelation)),"update"));
    }

    @Override
    @GitLabCommit
    @OperationRecordCommit
    public void clearPublicBindings(String actionId, String type, String attr) {
        ActionBindingTag actionBindingTag = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByActionId(actionId), ActionBindingTag.class);
        // A missing binding document, or a missing attr in clearPublicField, throws
        // DATA_NOT_EXIST.
        if (actionBindingTag == null) {
            log.error("actionId = {} does not exist.", actionId);
            throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
        }

        // The attr's field stays in the document with an empty tag set. An unknown type changes
        // nothing, but the document is still saved and recorded.
        if ("request".equals(type)) {
            clearPublicField(actionBindingTag.getRequest(), attr);
        } else if ("response".equals(type)) {
            clearPublicField(actionBindingTag.getResponse(), attr);
        }

        actionBindingTag.setApplication("COMMON");
        mongoMultiVersionsRepositoryDecorator.save(actionBindingTag);
        updateMongoDbJsonToGit(actionBindingTag);
        RecordCommitLocal.add(new OperationRecordWrapper(actionBindingTag.getApplication(),"actionBindingTag", JSON.parseObject(JSON.toJSONString(actionBindingTag)),"update"));
    }

    @Override
    public List getBuiltInAttrs() {
        // The preset must exist; its value is a JSON array string parsed into a raw List.
        PresetData data = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByKey("builtInAttr"), PresetData.class);

        return JSON.parseObject(data.getValue(), List.class);
    }

    @Override
    public List getCategories(String type) {
        // 不传就查询所有的标签类型
        if (Strings.isBlank(type)) {
            // With no type, the preset keyed "category" holds the full category list and must
            // exist.
            PresetData data = mongoTemplate.findOne(QueryUtils.findByKey("category"), PresetData.class);
            return JSON.parseObject(data.getValue(), List.class);
        } else {
            // 传了之后，根据参数查对应的标签类型
            PresetData data = mongoTemplate.findOne(QueryUtils.findByKey(type), PresetData.class);
            // A typed lookup uses the type itself as the preset key. A missing preset returns
            // Collections.EMPTY_LIST, which cannot be modified.
            if (null != data) {
                return JSON.parseObject(data.getValue(), List.class);
            } else {
                return Collections.EMPTY_LIST;
            }
        }
    }

    @Override
    @Nullable
    public TaskAction syncTaskAction(AttrRelatedDto attrRelatedDto) {

        String taskCode = attrRelatedDto.getTaskCode();
        String type = attrRelatedDto.getType();
        Boolean openWindow = attrRelatedDto.getOpenWindow();
        String actionId = attrRelatedDto.getActionId();

        // The relation must exist. A missing action is logged and returns null, which is why the
        // method is marked @Nullable.
        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(taskCode), TaskRelation.class);

        Optional result = taskRelation.getActions().stream().filter(action -> actionId.equals(action.getActionId()) && type.equals(action.getType()) && openWindow.equals(action.getOpenWindow())).findFirst();
        if(!result.isPresent()) {
            log.error("taskCode={} type={} openWindow={} actionId={} data doesn't exist.", taskCode, type, openWindow, actionId);
            return null;
        }
        TaskAction taskAction = (TaskAction) result.get();

        CommonActionVo commonActionVo = actionService.findActionFlatFieldByActionId(actionId);
        // Adds only fields for parameters not yet present and keeps stored fields even when they
        // are gone from the metadata. Stored [a, b] with metadata [a, c] gives [a, b, c]. The
        // result is not saved here.
        commonActionVo.getRequest_parameters_flat().forEach(dto -> {
            Optional fieldOpt = taskAction.getRequest().stream().filter(field1 -> field1.getAttr().equals(dto.getFullPath())).findFirst();
            if(!fieldOpt.isPresent()) {
                Field field = Field.builder()
                    .attr(dto.getFullPath())
                    .visible(false)
                    .editable(false)
                    .custom(false)
                    .tags(new HashSet<>())
                    .build();
                taskAction.getRequest().add(field);
            }
        });
        commonActionVo.getResponse_parameters_flat().forEach(dto -> {
            Optional fieldOpt = taskAction.getResponse().stream().filter(field1 -> field1.getAttr().equals(dto.getFullPath())).findFirst();
            if(!fieldOpt.isPresent()) {
                Field field = Field.builder()
                    .attr(dto.getFullPath())
                    .visible(false)
                    .editable(false)
                    .custom(false)
                    .tags(new HashSet<>())
                    .build();
                taskAction.getResponse().add(field);
            }
        });

        return taskAction;
    }

    @Override
    @OperationRecordCommit
    public void removeAction(String taskCode, String actionId, Boolean openWindow, String type, Map<String, TaskAction> map) {

        // A blank actionId does nothing; a missing relation also does nothing.
        if(StrUtil.isBlank(actionId)) {
            return;
        }
        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(taskCode), TaskRelation.class);

        if(taskRelation != null) {
            List<TaskAction> actions = taskRelation.getActions();
            if(CollUtil.isNotEmpty(actions)) {

                // The first action matching type, actionId and openWindow is removed; a stored
                // action with a null openWindow never matches.
                TaskAction taskAction = actions.stream().filter(action ->
                        type.equals(action.getType()) &&
                                action.getActionId().equals(actionId) &&
                                (action.getOpenWindow() != null && openWindow.equals(action.getOpenWindow()))
                ).findFirst().orElse(null);
                if(taskAction != null) {
                    // The removed action is parked under actionId + "__" + type, for example
                    // "act1__edit", so that saveTagV2 can copy its built-in data and custom paths
                    // into the rebuilt action.
                    map.put(taskAction.getActionId() + "__" + taskAction.getType(), taskAction);
                    actions.remove(taskAction);
                }
            }

            // The relation is saved and recorded even when no action matched; no git helper is
            // called here.
            mongoMultiVersionsRepositoryDecorator.save(taskRelation);
            RecordCommitLocal.add(new OperationRecordWrapper(taskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(taskRelation)),"update"));

        }
    }

    @Override
    public String saveTagV2(String application, String taskCode, JSONObject intelligentWord, String type, List<TagInfoV2> tagInfos, String domain, Map<String, TaskAction> map) {
        // Same as the full overload with no extra tag infos.
        return saveTagV2(application, taskCode, intelligentWord, type, tagInfos, domain, null ,map);
    }
    @Override
    public String saveTagV2(String application, String taskCode, JSONObject intelligentWord,String type,
                              List<TagInfoV2> tagInfos, String domain, List<TagInfoV2> otherTagInfos, Map<String, TaskAction> map) {
        // Returns null without writing anything when tagInfos is empty or the first entry has no
        // actionId. That first actionId is used for all entries and is returned on success.
        if(CollectionUtils.isEmpty(tagInfos)){
            return null;
        }
        String actionId = tagInfos.get(0).getActionId();
        if(StrUtil.isBlank(actionId)) {
            return null;
        }
        Map<String, TagV2> tagCodeMap = new HashMap<>();

        List<TaskAction> actions = new ArrayList<>();
        TaskAction taskAction = new TaskAction();
        LinkedList<Field> responseFields = new LinkedList<>();


        // The action metadata lists the parameters used to fill fields not named by any tag info.
        CommonActionVo actionFlatFields = actionService.findActionFlatFieldByActionId(actionId);
        List<ApiDataFieldMetadataDTO> response_parameters_flat;
        // The Statement domain binds request parameters and stores the fields as request; every
        // other domain uses response, even though the local names say response.
        if("Statement".equals(domain)){
            response_parameters_flat = actionFlatFields.getRequest_parameters_flat();
        }else{
            response_parameters_flat = actionFlatFields.getResponse_parameters_flat();
        }
        // 先构造action 绑定标签的数据
        for (TagInfoV2 tagInfo : tagInfos) {
            // The attr is applyToField alone when target is empty, otherwise target + "." +
            // applyToField; for example target "order" and applyToField "qty" give "order.qty".
            String target = tagInfo.getTarget();
            String applyToField = tagInfo.getApplyToField();

            Field field = new Field();
            String attr = StringUtils.isEmpty(target)?applyToField:target + "." +applyToField;
            field.setAttr(attr);
            // 有notVisible时按其设置visible，否则有target才可见
            field.setVisible(tagInfo.getNotVisible()!=null?!tagInfo.getNotVisible():!StringUtils.isEmpty(target));
            // A null templateOrder counts as false. A null templateOrTable then becomes
            // TagConstant.EXIST_IN_TEMPLATE when templateOrder is true and
            // TagConstant.EXIST_IN_TABLE otherwise.
            Boolean templateOrder = tagInfo.getTemplateOrder();
            if(templateOrder == null){
                templateOrder =false;
            }
            Integer templateOrTable = tagInfo.getTemplateOrTable();
            if(templateOrTable ==null){
                templateOrTable = templateOrder ? TagConstant.EXIST_IN_TEMPLATE:TagConstant.EXIST_IN_TABLE;
            }
            field.setTemplateOrder(templateOrder);
            field.setTemplateOrTable(templateOrTable);
            // Tags start empty here and are filled by setActionFieldTag once every tag has an id.
            field.setTags(new HashSet<>());
            field.setEditable(tagInfo.getEditable());
            responseFields.add(field);
        }
        // 补上标签信息中未包含的action字段
        for (ApiDataFieldMetadataDTO apiDataFieldMetadataDTO : response_parameters_flat) {
            Boolean unTagInfo=true;
            for (TagInfoV2 tagInfo : tagInfos) {
                String target = tagInfo.getTarget();
                String applyToField = tagInfo.getApplyToField();

                if(StringUtils.isEmpty(target)&&apiDataFieldMetadataDTO.getData_name().equals(applyToField)||
                        !StringUtils.isEmpty(target)&&(apiDataFieldMetadataDTO.getFullPath().equals(target + "." +applyToField))){
                    unTagInfo=false;
                    break;
                }
            }
            // Uncovered parameters become hidden, non-editable fields with empty tags, appended
            // after the tag info fields.
            if(unTagInfo){
                Field field = new Field();
                String fullPath = apiDataFieldMetadataDTO.getFullPath();
                field.setAttr(fullPath);
                field.setVisible(false);
                field.setEditable(false);
                field.setTags(new HashSet<>());
                responseFields.add(field);
            }
        }
        // 按code汇总标签，已有ID的标签优先
        for (TagInfoV2 tagInfo : tagInfos) {
            handleTag(tagInfo.getTags(), tagCodeMap);
        }
        String attrType;
        if("Statement".equals(domain)){
            attrType = "request";
            taskAction.setRequest(responseFields);
        }else{
            attrType = "response";
            taskAction.setResponse(responseFields);
        }
        taskAction.setActionId(actionId);
        taskAction.setType(type);
        // The rebuilt action is always the non-popup one and marked as page designed.
        // intelligentWord must be non-null; its boolean keyed by type sets the flag.
        taskAction.setOpenWindow(false);
        taskAction.setUpdateTime(new Date());
        taskAction.setPageDesign(true);
        taskAction.setIntelligentWord(intelligentWord.getBoolean(type));
        // The map is filled by removeAction with the action replaced here; without an entry,
        // built-in data and custom paths stay unset.
        TaskAction oldTaskAction = map.get(actionId + "__" + type);
        if(oldTaskAction!=null){
            taskAction.setRequestBuiltInDatas(oldTaskAction.getRequestBuiltInDatas());
            taskAction.setRequestCustomPath(oldTaskAction.getRequestCustomPath());
            taskAction.setResponseBuiltInDatas(oldTaskAction.getResponseBuiltInDatas());
            taskAction.setResponseCustomPath(oldTaskAction.getResponseCustomPath());
        }

        actions.add(taskAction);

        TaskRelation taskRelation = new TaskRelation();
        taskRelation.setTaskCode(taskCode);
        taskRelation.setApplicationCode(application);
        taskRelation.setDomain(domain);
        taskRelation.setActions(actions);

        // Stores the action before any tag is created: it replaces a stored action with the same
        // actionId, type and openWindow, or the same actionId with type general, or it inserts a
        // new relation.
        saveTaskRelation(taskRelation);
        // Extra tag infos only add codes to create or resolve; they bind no field, because
        // setActionFieldTag walks tagInfos alone.
        if(CollectionUtils.isNotEmpty(otherTagInfos)){
            otherTagInfos.forEach(otherTagInfo->handleTag(otherTagInfo.getTags(), tagCodeMap));
        }

        // 得到所有的标签集合后，先判断Tag的ID属性是否存在，如果不存在，则查找已有的私有标签或新建标签
        Set<String> tagCodes = tagCodeMap.keySet();
        // Tags without an id are resolved by code against the task's private tags for this type
        // with openWindow false; an unknown code creates a private column-scoped tag through save,
        // which runs the duplicate check.
        List<AdTag> adTags = adTagService.findPrivate(taskCode, type, false);
        for (String tagCode : tagCodes) {
            TagV2 tagV2 = tagCodeMap.get(tagCode);
            Long tagId = tagV2.getTagId();
            if (tagId == null) {
                AdTag tagV2Db = adTags.stream().filter(tag -> tagCode.equals(tag.getCode())).findFirst().orElse(null);
                if (tagV2Db != null) {
                    tagId = tagV2Db.getId();
                }else{
                    AdTag adTag = new AdTag();
                    adTag.setCode(tagCode);
                    String category = tagV2.getCategory();
                    String name = tagV2.getTagName();

                    adTag.setCategory(category);
                    adTag.setName(name);
                    adTag.setOpenWindow(false);
                    adTag.setApplicationCode(application);
                    adTag.setCommon(false);
                    adTag.setTaskCode(taskCode);
                    adTag.setType(type);
                    adTag.setDomain(domain);
                    adTag.setScope(new String[]{"column"});
                    tagId = this.save(adTag);
                }
                // The id is written back into the shared TagV2 so setActionFieldTag can read it by
                // code.
                tagV2.setTagId(tagId);
                tagCodeMap.put(tagCode, tagV2);
            }

        }

        // 给action字段打上对应的标签
        setActionFieldTag(taskCode, domain, type, tagInfos, actionId, tagCodeMap, attrType);
        return actionId;
    }

    private void setActionFieldTag(String taskCode, String domain, String type, List<TagInfoV2> tagInfos, String actionId, Map<String, TagV2> tagCodeMap,String attrType) {
        // Reloads the relation the same way saveTaskRelation looked it up.
        TaskRelation taskRelation = Strings.isBlank(domain) || "Activity".equals(domain)
            ? mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(taskCode), TaskRelation.class)
            : mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCodeAndDomain(taskCode, domain), TaskRelation.class);

        // Targets the non-popup action with this actionId and type, the one saveTagV2 just stored;
        // get throws if it is missing.
        TaskAction targetAction = taskRelation.getActions().stream().filter(action -> actionId.equals(action.getActionId()) && type.equals(action.getType()) && !action.getOpenWindow()).findFirst().get();
        targetAction.setUpdateTime(new Date());
        // Tag infos without tags are skipped, so their fields keep the empty tag set they were
        // built with.
        for (TagInfoV2 tagInfo : tagInfos) {
            List<TagV2> tagList = tagInfo.getTags();
            if (CollUtil.isEmpty(tagList)) {
                continue;
            }
            // Every code here is in tagCodeMap because handleTag added all codes of tagInfos.
            // Codes x and y mapped to 7 and 9 give the tag id set {7, 9}.
            tagList.forEach(tagV2 -> tagV2.setTagId(tagCodeMap.get(tagV2.getCode()).getTagId()));
            Set<Long> tagIdSet = tagList.stream().map(tagV2 -> tagV2.getTagId()).collect(Collectors.toSet());
            // Ext info is built only for tags that carry extended info, each with its resolved tag
            // id.
            List<TagExtInfo> tagExtInfoList = tagList.stream()
                .filter(tagV2 -> tagV2.getExtendedInfo()!=null)
                .map(tagV2 -> new TagExtInfo().setExtendedInfo(tagV2.getExtendedInfo()).setTagId(tagV2.getTagId())).collect(Collectors.toList());
            if("request".equals(attrType)){
                List<Field> request = targetAction.getRequest();
                for (Field field : request) {
                    // The attr is built the same way as in saveTagV2, so each field built there is
                    // found again here.
                    String attr = StringUtils.isEmpty(tagInfo.getTarget()) ? tagInfo.getApplyToField() : tagInfo.getTarget() + "." + tagInfo.getApplyToField();
                    if (attr.equals(field.getAttr())) {
                        field.setTags(tagIdSet);
                        if (CollUtil.isNotEmpty(tagExtInfoList)) {
                            tagExtInfoList = tagExtInfoList.stream().filter(tagExtInfo -> tagIdSet.contains(tagExtInfo.getTagId())).collect(Collectors.toList());
                            field.setExtInfoList(tagExtInfoList);
                        }
                    }
                }
            }else if("response".equals(attrType)){
                List<Field> response = targetAction.getResponse();
                for (Field field : response) {
                    String attr = StringUtils.isEmpty(tagInfo.getTarget()) ? tagInfo.getApplyToField() : tagInfo.getTarget() + "." + tagInfo.getApplyToField();
                    if (attr.equals(field.getAttr())) {
                        field.setTags(tagIdSet);
                        if (CollUtil.isNotEmpty(tagExtInfoList)) {
                            tagExtInfoList = tagExtInfoList.stream().filter(tagExtInfo -> tagIdSet.contains(tagExtInfo.getTagId())).collect(Collectors.toList());
                            field.setExtInfoList(tagExtInfoList);
                        }
                    }
                }
            }

        }

        // Saved through the decorator only, without a git helper call or an operation record.
        mongoMultiVersionsRepositoryDecorator.save(taskRelation);
    }

    private void handleTag(List<TagV2> tagV2s, Map<String, TagV2> tagCode) {
        // Null or empty lists add nothing.
        if(CollectionUtils.isEmpty(tagV2s)) {
            return ;
        }
        for (TagV2 tagV2 : tagV2s) {
            String code = tagV2.getCode();
            Long id = tagV2.getTagId();
            // A tag without an id is kept only if its code is unseen, while a tag with an id
            // always overwrites. Both [c without id, c with id 4] and [c with id 4, c without id]
            // leave code c mapped to id 4.
            if (id == null) {
                if (!tagCode.containsKey(code)) {
                    tagCode.put(code, tagV2);
                }
            } else {
            	tagCode.put(code, tagV2);
            }
        }
    }

    @Override
    public Page<AdTag> queryPage(TagQueryParam tagQueryParam) {
        String condition = tagQueryParam.getCondition();
        // A blank condition becomes the pattern ".*.*", which matches every code and name; "ab"
        // becomes ".*ab.*".
        if(StrUtil.isBlank(condition)) {
            condition = "";
        }
        condition = StrUtil.format(".*{}.*", condition);

        String taskCode = tagQueryParam.getTaskCode();

        ParamBean paramBean = tagQueryParam.getParamBean();
        String type = tagQueryParam.getType();
        Boolean openWindow = tagQueryParam.getOpenWindow();

        // pageIndex is 1-based: pageIndex 3 with pageSize 20 gives offset 40. Both must be
        // non-null.
        Integer pageIndex = paramBean.getPageIndex();
        Integer pageSize = paramBean.getPageSize();
        Integer offset = (pageIndex - 1) * pageSize;
        // The count and the page are separate queries with the same filters.
        Long count = adTagService.findTaskTagsCount(taskCode, type, condition, pageSize, offset, openWindow);
        List<AdTag> taskTags = adTagService.findTaskTags(taskCode, type, condition, pageSize, offset, openWindow);
        Page<AdTag> page = new Page().setTotal(count).setRecords(taskTags);
        return page;
    }

    @Override
    @OperationRecordCommit
    public void copy(String newApplication,String taskCode, String domain, String newTaskCode, String newTaskName) {
        // Tags are copied first so the old-to-new id map exists before relations are rewritten.
        List<AdTag> tagList  = adTagService.findByTaskCode(taskCode);
        Map<Long,Long> tagIdMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(tagList)){
            tagList.forEach(tag->{
                tag.setTaskCode(newTaskCode);
                Long oldTagId = tag.getId();
                // Clearing the id makes save take the insert path under the new task and
                // application; a code already used there throws PRIMARY_KEY_EXIST part way through
                // the copy.
                tag.setId(null);
                tag.setApplicationCode(newApplication);
                Long saveId = save(tag);
                tagIdMap.put(oldTagId,saveId);
            });
        }
        // Relations are matched on the old task code and the given domain.
        List<TaskRelation> taskRelations = mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByTaskCodeAndDomain(taskCode, domain), TaskRelation.class);
        if(!CollectionUtils.isEmpty(taskRelations)){

            taskRelations.forEach(taskRelation->{
                // Clearing the object id makes each save store a new document instead of
                // overwriting the source relation.
                taskRelation.setObjectId(null);
                taskRelation.setTaskCode(newTaskCode);
                taskRelation.setTaskName(newTaskName);
                taskRelation.setApplicationCode(newApplication);
                List<TaskAction> actions = taskRelation.getActions();
                if(!CollectionUtils.isEmpty(actions)){
                    actions.forEach(action->{
                        LinkedList<Field> response = action.getResponse();
                        // tagIdMap is passed to handleTagIdInActionField for both response and
                        // request fields of each action.
                        taskRelation.handleTagIdInActionField(response, tagIdMap);

                        LinkedList<Field> request = action.getRequest();
                        taskRelation.handleTagIdInActionField(request, tagIdMap);

                    });
                }
                mongoMultiVersionsRepositoryDecorator.save(taskRelation);
                RecordCommitLocal.add(new OperationRecordWrapper(taskRelation.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(taskRelation)),"create"));

            });
        }

    }

    @Override
    public List<Field> queryOpenWindowAction(TaskRelationActionParam taskRelationActionParam) {
        String taskCode = taskRelationActionParam.getTaskCode();
        String actionId = taskRelationActionParam.getActionId();
        String role = taskRelationActionParam.getRole();

        // Searches the task's relations of every domain.
        List<TaskRelation> taskRelations = mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("taskCode").is(taskCode)), TaskRelation.class);
        for (TaskRelation taskRelation : taskRelations) {
            List<TaskAction> actions = taskRelation.getActions();
            for (TaskAction action : actions) {
                // Returns the response fields of the first popup action whose actionId matches and
                // whose type equals the role; with no match it returns an empty list.
                if (actionId.equals(action.getActionId()) && action.getOpenWindow() != null && action.getOpenWindow() && role.equals(action.getType())) {
                    return action.getResponse();
                }
            }
        }
        return new ArrayList<>();
    }

    @Deprecated
    public void clearNoBindings(String taskCode, String type, Boolean openWindow) {
        // Deletes this task's private tags of the type, with openWindow false, that no field of a
        // matching action references. delete also cleans bindings and writes the git and operation
        // records for each tag.
        List<AdTag> adTags = adTagService.findPrivate(taskCode, type, false);
        Set<Long> attrTagIds = getAttrTagIds(taskCode, type, false);

        adTags.forEach(adTag -> {
            if (!attrTagIds.contains(adTag.getId())) {
                this.delete(adTag.getId());
            }
        });
    }

    /******************************            Private             ********************************/

    private Long createTag(AdTag adTag) {
        // Inserts a new tag. The duplicate check runs first, and the returned id is whatever the
        // tag carries after adTagService.insert.
        primaryKeyExist(adTag);

        // Common tags are filed under COMMON; getCommon must be non-null because it is unboxed.
        if (adTag.getCommon()) {
            adTag.setApplicationCode("COMMON");
        }

        // A new tag gets the AdTag label, an empty relation table and the current branch.
        adTag.setLabels(Arrays.asList(new String[]{"AdTag"}));
        adTag.setRelationTable(new ArrayList<>());
        adTag.setBranch(getCurrentBranch());
        adTagService.insert(adTag);

        createNeo4jJsonToGit(adTag, adTag.getApplicationCode());
        RecordCommitLocal.add(new OperationRecordWrapper(adTag.getApplicationCode(),"adTag", JSON.parseObject(JSON.toJSONString(adTag)),"create"));

        return adTag.getId();
    }

    private boolean primaryKeyExist(AdTag adTag) {
        // Returns false or throws PRIMARY_KEY_EXIST. A common tag clashes with any tag of the same
        // code, and a private one only with tags of the same task, type and open-window flag. The
        // tag's own id is excluded, so updating tag 5 whose code only tag 5 uses passes. A new tag
        // with a null id clashes with any tag of the same code.
        boolean exist = false;
        if (adTag.getCommon()) {
            List<AdTag> dbAdTags = adTagService.findByCode(adTag.getCode());
            if (!CollectionUtils.isEmpty(dbAdTags) && dbAdTags.stream().anyMatch(tag -> !tag.getId().equals(adTag.getId()))) {
                exist = true;
            }
        } else {
            exist = adTagService.findPrivate(adTag.getTaskCode(), adTag.getType(), adTag.getOpenWindow())
                .stream().filter(tag -> adTag.getCode().equals(tag.getCode()) && !tag.getId().equals(adTag.getId())).findFirst().isPresent();
        }
        if (exist) {
            log.error("adTag code={} exists.", adTag.getCode());
            throw new ServiceException(ResultBean.fail(ResultCode.PRIMARY_KEY_EXIST));
        }
        return false;
    }

    private Long updateTag(AdTag adTag) {
        // The duplicate check runs before the existence check, so a clashing code fails even for
        // an unknown id.
        primaryKeyExist(adTag);
        AdTag dbAdTag = adTagService.findByTagId(adTag.getId());
        if (dbAdTag == null) {
            log.error("id = {} does not exist.", adTag.getId());
            throw new ServiceException(ResultBean.fail(ResultCode.ID_NOT_EXIST));
        }

        adTag.setBranch(getCurrentBranch());
        // upsert writes the incoming tag with the current branch.
        adTagService.upsert(adTag);
        updateNeo4jJsonToGit(adTag, adTag.getApplicationCode());
        RecordCommitLocal.add(new OperationRecordWrapper(adTag.getApplicationCode(),"adTag", JSON.parseObject(JSON.toJSONString(adTag)),"update"));
        return adTag.getId();
    }

    private void writeAdTagToJson(AdTag adTag) {
        // Path under neo4j keyed by application and id: application app1 and id 42 give
        // ./src/main/resources/middle/neo4j/app1/AdTag/42.json; common tags use COMMON.
        String applicationCode = adTag.getApplicationCode();
        if (adTag.getCommon()) {
            applicationCode = "COMMON";
        }
        String name = "AdTag";
        String key = adTag.getId().toString();
        String path = String.format("./src/main/resources/middle/neo4j/%s/%s/%s.json", applicationCode, name, key);
        writeToJson(path, key, adTag);
    }

    private void writeActionBindingTagToJson(ActionBindingTag actionBindingTag) {
        // Public bindings always use the COMMON folder, with the configured database name and the
        // action id as file name.
        String applicationCode = "COMMON";
        String db = mongodbConfig.getDatabase();
        String name = "actionBindingTag";
        String key = actionBindingTag.getActionId();
        String path = String.format("./src/main/resources/middle/mongo/%s/%s/%s/%s.json", applicationCode, db, name, key);
        writeToJson(path, key, actionBindingTag);
    }

    private void writeTaskRelationToJson(TaskRelation taskRelation) {
        // Relation files use the relation's application, the configured database name and the task
        // code as file name.
        String applicationCode = taskRelation.getApplicationCode();
        String db = mongodbConfig.getDatabase();
        String name = "taskRelation";
        String key = taskRelation.getTaskCode();
        String path = String.format("./src/main/resources/middle/mongo/%s/%s/%s/%s.json", applicationCode, db, name, key);
        writeToJson(path, key, taskRelation);
    }

    private void deleteTaskRelationJson(TaskRelation taskRelation) {
        // Builds the same path as writeTaskRelationToJson, so it targets the file that method
        // writes.
        String applicationCode = taskRelation.getApplicationCode();
        String db = mongodbConfig.getDatabase();
        String name = "taskRelation";
        String key = taskRelation.getTaskCode();
        String path = String.format("./src/main/resources/middle/mongo/%s/%s/%s/%s.json", applicationCode, db, name, key);
        deleteJson(path, key);
    }

    @GitLabCommit
    @OperationRecordCommit
    private void deleteRelation(AdTag adTag) {
        Long id = adTag.getId();
        // Common tags are removed from all public bindings; private tags only from their task's
        // relation.
        if (adTag.getCommon()) {
            deletePublicRelation(id);
        } else {
            deletePrivateRelation(adTag);
        }
    }

    private void deletePublicRelation(Long id) {
        // Loads every ActionBindingTag and scans both field lists, so the cost grows with the
        // number of documents.
        List<ActionBindingTag> actionBindingTags = IterableUtils.toList(mongoMultiVersionsRepositoryDecorator.findAll(ActionBindingTag.class));
        actionBindingTags.parallelStream().forEach(actionBindingTag -> {
            boolean needUpdate = false;
            for (Field field : actionBindingTag.getRequest()) {
                // Field tag sets must be non-null because contains is called on each.
                if (field.getTags().contains(id)) {
                    field.getTags().remove(id);
                    needUpdate = true;
                }
            }

            for (Field field : actionBindingTag.getResponse()) {
                if (field.getTags().contains(id)) {
                    field.getTags().remove(id);
                    needUpdate = true;
                }
            }

            // Only documents that actually held the id are saved, filed under COMMON and recorded.
            if (needUpdate) {
                actionBindingTag.setApplication("COMMON");
                ActionBindingTag save = mongoMultiVersionsRepositoryDecorator.save(actionBindingTag);
                updateMongoDbJsonToGit(actionBindingTag);
                RecordCommitLocal.add(new OperationRecordWrapper(actionBindingTag.getApplication(),"actionBindingTag", JSON.parseObject(JSON.toJSONString(actionBindingTag)),"update"));

            }
        });
    }

    private void deletePrivateRelation(AdTag adTag) {
        String taskCode = adTag.getTaskCode();
        Long tagId = adTag.getId();

        // 查询这个私有标签对应的任务与数据对象关系
        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(taskCode), TaskRelation.class);
        if (taskRelation == null) {
            return;
        }
        List<TaskAction> actions = taskRelation.getActions();
        if (CollectionUtils.isEmpty(actions)) {
            return;
        }

        // A lambda cannot assign a local, and the actions are processed in parallel, so the flag
        // is an AtomicBoolean.
        AtomicBoolean needUpdate = new AtomicBoolean(false);
        // Only actions with the tag's type and open-window flag are cleaned; both must match
        // exactly.
        actions.parallelStream().filter(
            action -> adTag.getType().equals(action.getType()) &&
                adTag.getOpenWindow().equals(action.getOpenWindow())
        ).forEach(action -> {
            List<Field> request = action.getRequest();
            if (!CollectionUtils.isEmpty(request)) {
                request.forEach(field -> {
                    if (field.getTags().contains(tagId)) {

                        List<TagExtInfo> extInfoList = field.getExtInfoList();

                        // 如果快照中存在，则将对应满足条件的快照信息进行删除
                        if (extInfoList != null) {
                            // The loop stops after the first entry for this tag, so at most one
                            // ext info entry per field is removed.
                            for (Iterator<TagExtInfo> iterator = extInfoList.iterator(); iterator.hasNext(); ) {
                                TagExtInfo tagExtInfo = iterator.next();
                                if (tagId.equals(tagExtInfo.getTagId())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }

                        // 将tags属性中的tag本身进行删除
                        field.getTags().remove(tagId);

                        needUpdate.set(true);
                    }
                });
            }

            List<Field> response = action.getResponse();
            if (!CollectionUtils.isEmpty(response)) {
                response.forEach(field -> {
                    if (field.getTags().contains(tagId)) {


                        List<TagExtInfo> extInfoList = field.getExtInfoList();

                        // 如果快照中存在，则将对应满足条件的快照信息进行删除
                        if (extInfoList != null) {
                            for (Iterator<TagExtInfo> iterator = extInfoList.iterator(); iterator.hasNext(); ) {
                                TagExtInfo tagExtInfo = iterator.next();
                                if (tagId.equals(tagExtInfo.getTagId())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }


                        field.getTags().remove(tagId);
                        needUpdate.set(true);
                    }
                });
            }
        });

        // The whole relation is saved once, and only when at least one field held the id.
        if (needUpdate.get()) {
            TaskRelation save = mongoMultiVersionsRepositoryDecorator.save(taskRelation);
            updateMongoDbJsonToGit(save, save.getApplicationCode());
            RecordCommitLocal.add(new OperationRecordWrapper(save.getApplicationCode(),"taskRelation", JSON.parseObject(JSON.toJSONString(save)),"update"));

        }
    }

    @GitLabCommit
    @OperationRecordCommit
    private void deleteTag(AdTag adTag) {
        // Removes only the tag record and its file entry; callers strip binding references first
        // or delete the relation themselves.
        adTagService.delete(Lists.newArrayList(adTag.getId()));
        deleteNeo4jJsonToGit(adTag, adTag.getApplicationCode());
        RecordCommitLocal.add(new OperationRecordWrapper(adTag.getApplicationCode(),"adTag", JSON.parseObject(JSON.toJSONString(adTag)),"delete"));
    }

    private void deleteTagJson(AdTag adTag) {
        String applicationCode = adTag.getApplicationCode();
        // Uses the same path rule as writeAdTagToJson, including the COMMON folder for common
        // tags.
        if (adTag.getCommon()) {
            applicationCode = "COMMON";
        }
        String name = "AdTag";
        String key = adTag.getId().toString();
        String path = String.format("./src/main/resources/middle/neo4j/%s/%s/%s.json", applicationCode, name, key);
        deleteJson(path, key);
    }

    private Map group(List<AdTag> adTags) {
        Map<String, List<AdTag>> result = new HashMap<>();
        // Category order follows the HashMap, while tags keep input order within a category; a
        // null category becomes a null key.
        adTags.forEach(tag -> {
            String categroy = tag.getCategory();
            result.computeIfAbsent(categroy, key -> new ArrayList<>()).add(tag);
        });
        return result;
    }

    private void addPublicField(List<Field> fieldList, Binding binding) {
        // Uses the first field with the attr, or appends a new one. The tag set is replaced, not
        // merged: stored {1, 2} with binding ids [3] becomes {3}.
        Field targetField = fieldList.stream().filter(field -> binding.getAttr().equals(field.getAttr())).findFirst().orElse(null);
        if (targetField == null) {
            targetField = Field.builder().attr(binding.getAttr()).build();
            fieldList.add(targetField);
        }

        targetField.setTags(new HashSet<>());
        targetField.getTags().addAll(binding.getTagIds());
    }

    private void clearPublicField(List<Field> fieldList, String attr) {
        // A missing attr throws DATA_NOT_EXIST; otherwise the field stays with an empty tag set.
        Field targetField = fieldList.stream().filter(field -> attr.equals(field.getAttr())).findFirst().orElse(null);
        if (targetField == null) {
            log.error("attr = {} does not exist.", attr);
            throw new ServiceException(ResultBean.fail(ResultCode.DATA_NOT_EXIST));
        }

        targetField.setTags(new HashSet<>());
    }

    private List<Task> getDiffTasks(List<Task> tasks, List<TaskRelation> taskRelations) {
        List<String> taskCodes1 = tasks.stream().map(task -> task.getCode()).collect(Collectors.toList());
        List<String> taskCodes2 = taskRelations.stream().map(task -> task.getTaskCode()).collect(Collectors.toList());
        // subtract keeps codes present in tasks but not in relations, counting duplicates; tasks
        // [t1, t2, t3] with relations [t1] give [t2, t3], in task order.
        List<String> diffCodes = new ArrayList<>(CollectionUtils.subtract(taskCodes1, taskCodes2));

        return tasks.stream().filter(task -> diffCodes.contains(task.getCode())).collect(Collectors.toList());
    }

    private List<AdTag> getAttrTags(List<Field> fieldList, String attr) {
        List<AdTag> result = new ArrayList<>();
        // Every field with an equal attr contributes, and each tag id costs one findByTagId call.
        fieldList.stream().forEach(field -> {
            if (attr.equals(field.getAttr())) {
                field.getTags().forEach(tagId -> {
                    result.add(adTagService.findByTagId(tagId));
                });
            }
        });
        return result;
    }

    private LinkedList<Field> filterPublicTag(LinkedList<Field> fieldList) {
        // A null or empty list gives a new empty list; otherwise the fields are changed in place
        // and the same list is returned.
        if (CollUtil.isEmpty(fieldList)) {
            return new LinkedList<>();
        }

        fieldList.forEach(field -> field.setTags(getPrivateTagIds(field.getTags())));
        return fieldList;
    }

    private Set<Long> getPrivateTagIds(Set<Long> tagIds) {
        if (CollUtil.isEmpty(tagIds)) {
            return new HashSet<>();
        }

        Set<Long> newTagIds = new HashSet<>();
        // Keeps ids whose tag exists and is not common: for {1, 2, 3}, where 1 is common and 3 is
        // missing, the result is {2}.
        tagIds.forEach(tagId -> {
            AdTag adTag = adTagService.findByTagId(tagId);
            if (adTag != null && !adTag.getCommon()) {
                newTagIds.add(tagId);
            }
        });

        return newTagIds;
    }

    private Set<Long> getAttrTagIds(String taskCode, String type, boolean openWindow) {
        Set<Long> attrTagIds = new HashSet<>();

        TaskRelation taskRelation = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByTaskCode(taskCode), TaskRelation.class);
        if (taskRelation != null) {
            List<TaskAction> actions = taskRelation.getActions();
            if (CollUtil.isNotEmpty(actions)) {
                actions.forEach(action -> {
                    // Collects tag ids from request and response fields of actions with the given
                    // type and open-window flag; the union is what clearNoBindings treats as still
                    // bound.
                    if (type.equals(action.getType()) && action.getOpenWindow() == openWindow) {
                        LinkedList<Field> requestFields = action.getRequest();
                        if (requestFields != null) {
                            requestFields.forEach(field -> {
                                attrTagIds.addAll(field.getTags());
                            });
                        }

                        LinkedList<Field> responseFields = action.getResponse();
                        if (responseFields != null) {
                            responseFields.forEach(field -> {
                                attrTagIds.addAll(field.getTags());
                            });
                        }
                    }
                });
            }
        }
        return attrTagIds;
    }

}
