/*
 * Stores and copies design-canvas content for an application: tasks, data descriptions with their
 * states, flow graphs with activities, and the canvas relationship JSON. batchSave runs in a fixed
 * order. It finds or creates the application's DataGroup, stamps application and group code on
 * every incoming entity, and rejects duplicate or already stored codes. Only then does it save
 * data, tasks, flows and finally the canvas. paste and pasteByCollect both build a map from module
 * key to objects, either from a copy search or from a favourite, and hand it to
 * copyDataBySearchData. That method copies each module, rewrites cross-module references through
 * old-to-new code maps, inserts the results and returns the task and data-state mappings.
 */
package com.drarenor.athena.service.task.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.drarenor.athena.asa.domain.skill.AssistantSkill;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.copy.ModuleCopy;
import com.drarenor.athena.copy.ModuleCopyConstant;
import com.drarenor.athena.copy.ModuleCopyDto;
import com.drarenor.athena.copy.ModuleCopyResultDto;
import com.drarenor.athena.dto.CopyDataResDto;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.favourite.DTDFavouriteDto;
import com.drarenor.athena.dto.task.DtdToolBatchSaveDto;
import com.drarenor.athena.dto.task.DtdToolPasteDto;
import com.drarenor.athena.dto.task.FlowDto;
import com.drarenor.athena.dto.task.TaskVo;
import com.drarenor.athena.enums.CodeVerifyEnum;
import com.drarenor.athena.mongodb.domain.activity.Activity;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataGroupSnapshot;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.flow.flow.FlowGraph;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.activity.ActivityService;
import com.drarenor.athena.service.copy.CopyDataService;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.favourite.FavouriteService;
import com.drarenor.athena.service.task.DtdToolService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.utils.QueryUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class DtdToolServiceImpl implements DtdToolService {
    @Autowired
    MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
    @Autowired
    MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    TaskService taskService;
    @Autowired
    DataService dataService;
    @Autowired
    ActivityService activityService;
    /**
     * Rewrites the canvas JSON before batchSave stores it on the DataGroup.
     */
    @Autowired
    private DtdBrushDataServiceImpl dtdBrushDataServiceImpl;
    @Autowired
    List<ModuleCopy> moduleCopyList;

    @Resource
    private CopyDataService copyDataService;

    /**
     * Resolves ModuleCopy beans by the bean name that ModuleCopyConstant.serviceMap gives for a
     * module key.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private FavouriteService favouriteService;

    /**
     * Reports whether any stored record of the given kind already has this code; the answer comes
     * from a count query on code.
     */
    @Override
    public Boolean verifyCode(String code, String type) {
        Boolean exist = false;
        CodeVerifyEnum codeVerifyEnum = CodeVerifyEnum.get(type);

        // The same code query is reused for every kind; only the target class and repository
        // change per case.
        Query query = QueryUtils.findByCode(code);
        switch (codeVerifyEnum) {
            case TASK:
                Long count = mongoMultiVersionsRepositoryDecorator.count(query, Task.class);
                if (count > 0L) {
                    exist = true;
                }
                break;
            case DATA_DESCRIPTION:
                count = mongoMultiVersionsRepositoryDecorator.count(query, DataDescription.class);
                if (count > 0L) {
                    exist = true;
                }
                break;
            case DATA_STATE:
                count = mongoMultiVersionsRepositoryDecorator.count(query, DataState.class);
                if (count > 0L) {
                    exist = true;
                }
                break;
            // Activities are counted through the user repository, while every other kind goes
            // through the multi-version repository.
            case ACTIVITY:
                count = mongoUserRepositoryDecorator.count(query, Activity.class);
                if (count > 0L) {
                    exist = true;
                }
                break;
            case FLOW_GRAPH:
                count = mongoMultiVersionsRepositoryDecorator.count(query, FlowGraph.class);
                if (count > 0L) {
                    exist = true;
                }
                break;
            // Any type without a case here, CELL included, ends in a BusinessException rather than
            // a false result.
            default:
                throw new BusinessException("type not exist");
        }
        return exist;
    }

    /**
     * Checks come before saves: every code list is validated first, so a duplicate or existing
     * code aborts the batch before tasks, data or flows are written. The DataGroup created below
     * is the only write that can happen before that point.
     */
    @Override
    public void batchSave(DtdToolBatchSaveDto dtdToolBatchSaveDto, String token) {
        String application = dtdToolBatchSaveDto.getApplication();
        List<TaskVo> taskList = dtdToolBatchSaveDto.getTaskList();
        List<DataDescriptionAndStateDto> dataList = dtdToolBatchSaveDto.getDataList();
        Object relationshipData = dtdToolBatchSaveDto.getRelationshipData();
        List<FlowDto> flowList = dtdToolBatchSaveDto.getFlowList();
        // 处理画布查重
        JSONObject relationshipJson = JSONObject.parseObject(JSON.toJSONString(relationshipData));
        // A null or absent relationship object yields no cells, so the cell duplicate check runs
        // on an empty list and passes.
        JSONArray cells = relationshipJson == null ? null : relationshipJson.getJSONArray("cells");
        List<String> cellIds = new ArrayList<>();
        if (cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                JSONObject cell = cells.getJSONObject(i);
                String id = cell.getString("id");
                cellIds.add(id);
            }
        }

        // 查询或生成dataGroup
        DataGroup dataGroup = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByApplication(application), DataGroup.class);
        if (dataGroup == null) {
            dataGroup = new DataGroup();
            dataGroup.setCode(application);
            dataGroup.setApplication(application);
            mongoMultiVersionsRepositoryDecorator.save(dataGroup);
        }
        String groupCode = dataGroup.getCode();
        // 处理任务查重
        List<String> taskCodes = new ArrayList<>();
        if (!CollectionUtil.isEmpty(taskList)) {
            taskCodes = taskList.stream().map(taskVo -> taskVo.getCode()).collect(Collectors.toList());
        }
        List<String> dataStateCodes = new ArrayList<>();
        // Entries sharing a data description code are merged into the first DTO seen with that
        // code. Their state lists are concatenated, so each description is saved once with all its
        // states.
        Map<String, DataDescriptionAndStateDto> dataDescriptionAndStateDtoHashMap = new HashMap<>();
        if (!CollectionUtil.isEmpty(dataList)) {
            dataList.forEach(dataDescriptionAndState -> {
                DataDescription dataDescription = dataDescriptionAndState.getDataDescription();
                dataDescription.setApplication(application);
                dataDescription.setGroupCode(groupCode);

                List<DataState> dataStatesOfDto = dataDescriptionAndState.getDataStates();

                if (!CollectionUtil.isEmpty(dataStatesOfDto)) {
                    dataStatesOfDto.forEach(dataState -> {
                        dataState.setApplication(application);
                        dataState.setGroupCode(groupCode);
                    });
                    // All state codes are collected before merging, so two entries that repeat a
                    // state code are caught by verifyCodeList below.
                    List<String> collect = dataStatesOfDto.stream().map(dataState -> dataState.getCode()).collect(Collectors.toList());
                    dataStateCodes.addAll(collect);
                }

                if (dataDescriptionAndStateDtoHashMap.containsKey(dataDescription.getCode())) {
                    DataDescriptionAndStateDto existingDto = dataDescriptionAndStateDtoHashMap.get(dataDescription.getCode());

                    List<DataState> existingDataStates = existingDto.getDataStates();
                    // If the first DTO had no state list, the later DTO's list is adopted as is;
                    // otherwise its states are appended into the existing list.
                    if (existingDataStates == null) {
                        existingDto.setDataStates(dataStatesOfDto);
                    } else if (dataStatesOfDto != null) {
                        existingDataStates.addAll(dataStatesOfDto);
                    }
                    dataDescriptionAndStateDtoHashMap.put(dataDescription.getCode(), existingDto);
                } else {
                    dataDescriptionAndStateDtoHashMap.put(dataDescription.getCode(), dataDescriptionAndState);
                }

            });
        }

        // 处理流程查重
        List<String> flowGraphCodes = new ArrayList<>();
        List<String> activityCodes = new ArrayList<>();
        if (!CollectionUtil.isEmpty(flowList)) {
            // Flow graph codes are taken from every FlowDto before the loop below stamps
            // application and group code onto each graph and its activities.
            flowGraphCodes = flowList.stream().map(flowDto -> flowDto.getFlowGraph().getCode()).collect(Collectors.toList());
            flowList.forEach(flowDto -> {
                FlowGraph flowGraph = flowDto.getFlowGraph();
                flowGraph.setApplication(application);
                flowGraph.setGroupCode(groupCode);


                List<Activity> activities = flowDto.getActivities();
                if (!CollectionUtil.isEmpty(activities)) {
                    activities.forEach(activity -> {
                        activity.setApplication(application);
                        activity.setGroupCode(groupCode);
                    });

                    List<String> collect = activities.stream().map(activity -> activity.getCode()).collect(Collectors.toList());
                    activityCodes.addAll(collect);
                }
            });
        }

        // Each code kind is checked twice, in this order: first for repeats inside this request,
        // then against stored records through verifyCode.
        verifyCodeList(taskCodes, CodeVerifyEnum.TASK.getType());
        verifyByType(taskCodes, CodeVerifyEnum.TASK.getType());

        verifyCodeList(dataStateCodes, CodeVerifyEnum.DATA_STATE.getType());
        verifyByType(dataStateCodes, CodeVerifyEnum.DATA_STATE.getType());

        verifyCodeList(flowGraphCodes, CodeVerifyEnum.FLOW_GRAPH.getType());
        verifyByType(flowGraphCodes, CodeVerifyEnum.FLOW_GRAPH.getType());

        verifyCodeList(activityCodes, CodeVerifyEnum.ACTIVITY.getType());
        verifyByType(activityCodes, CodeVerifyEnum.ACTIVITY.getType());

        // Cell ids are only checked for repeats within the canvas; verifyByType is not called for
        // CELL.
        verifyCodeList(cellIds, CodeVerifyEnum.CELL.getType());

        // 处理dataList
        List<DataDescriptionAndStateDto> dataListSave = new ArrayList<>();
        for (String code : dataDescriptionAndStateDtoHashMap.keySet()) {
            DataDescriptionAndStateDto dataDescriptionAndStateDto = dataDescriptionAndStateDtoHashMap.get(code);

            // States already stored under this data code are appended to the DTO's list, so
            // saveDataDescriptionAndState receives stored and incoming states together.
            Query query = new Query(Criteria.where("dataCode").is(code));
            List<DataState> ds = mongoMultiVersionsRepositoryDecorator.find(query, DataState.class);
            if (!CollectionUtil.isEmpty(ds)) {
                List<DataState> dataStates = dataDescriptionAndStateDto.getDataStates();
                dataStates.addAll(ds);
            }

            dataListSave.add(dataDescriptionAndStateDto);
        }

        dataListSave.forEach(dataDescriptionAndState -> {
            dataService.saveDataDescriptionAndState(dataDescriptionAndState);
        });

        // Tasks get the same application and group code as the other entities before being saved
        // in one batchSaveTask call with the caller's token.
        if (!CollectionUtil.isEmpty(taskList)) {
            taskList.forEach(taskVo -> {
                taskVo.setApplication(application);
                taskVo.setGroupCode(groupCode);
            });
            taskService.batchSaveTask(taskList, token);
        }

        if (!CollectionUtil.isEmpty(flowList)) {
            flowList.forEach(flowDto -> {
                Map<String, Object> map = new HashMap<>();
                String flowGraphCode = flowDto.getFlowGraph().getCode();
                // When a flow graph with this code is found, its objectId is copied onto the
                // incoming graph before graph and activities are saved together.
                FlowGraph flowGraph = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(flowGraphCode), FlowGraph.class);
                if (flowGraph != null) {
                    flowDto.getFlowGraph().setObjectId(flowGraph.getObjectId());
                }
                map.put("activities", flowDto.getActivities());
                map.put("flowGraph", flowDto.getFlowGraph());
                activityService.saveActivitiesAndFlowGraph(map);
            });
        }

        // StringUtils.isEmpty on an Object is true for null or an empty string; such a value is
        // stored on the group unchanged.
        if (StringUtils.isEmpty(relationshipData)) {
            dataGroup.setRelationshipData(relationshipData);
        } else {
            //解析时不支持使用BigDecimal，如果存在浮点数以double存储
            int disableDecimalFeature = JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask();
            JSONObject relationshipDataJSON = JSONObject.parseObject(JSONObject.toJSONString(relationshipData), JSONObject.class, disableDecimalFeature);
            dataGroup.setRelationshipData(dtdBrushDataServiceImpl.brushRelationshipData(relationshipDataJSON));
        }
        // The DataGroup, now carrying the brushed or empty canvas, is handed to
        // saveStateAndTaskRelation as the last step.
        taskService.saveStateAndTaskRelation(dataGroup);
    }

    /**
     * 根据任务与数据状态编码查询需要copy的数据并复制到应用中 <br/>
     * 返回任务与数据状态的新旧编码映射 <br/>
     */
    @Override
    public Map paste(DtdToolPasteDto dtdToolPasteDto) {
        String application = dtdToolPasteDto.getApplication();
        Map<String, Object> data = dtdToolPasteDto.getData();
        // The request's data map holds task codes under "task" and data-state codes under "data";
        // they are renamed to "codes" and "dataStateCodes" for the copy search.
        List<String> taskList = (List<String>) data.get("task");
        List<String> dataList = (List<String>) data.get("data");
        HashMap<String, Object> map = new HashMap<>();
        map.put("codes", taskList);
        map.put("dataStateCodes", dataList);
        map.put("application", application);
        List<List<CopyDataResDto>> taskCopy = new ArrayList<>();
        // Any exception from the search is logged and rethrown as a BusinessException, so nothing
        // is copied when the search fails.
        try {
            taskCopy = copyDataService.searchNeedCopyData("task_copy_key", map);
        } catch (Exception e) {
            log.error("dtd复制数据失败" + e.getMessage(), e);
            throw new BusinessException("dtd复制数据失败" + e.getMessage());
        }
        // The paste DTO's code is passed as the favourite code, which copySkillDataGroup uses to
        // find snapshots by templateId.
        return copyDataBySearchData(handleCopyDataBySearchData(taskCopy), application, dtdToolPasteDto.getSkillCode(), dtdToolPasteDto.getCode());
    }

    @Override
    public Map pasteByCollect(DtdToolPasteDto dtdToolPasteDto) {
        //根据code获取到收藏的数据信息
        DTDFavouriteDto dtdFavouriteDto = favouriteService.findFavouriteDTDByCode(dtdToolPasteDto.getCode());
        return copyDataBySearchData(handleCopyDataByFavouriteData(dtdFavouriteDto), dtdToolPasteDto.getApplication(),
                dtdToolPasteDto.getSkillCode(), dtdToolPasteDto.getCode());
    }

    /**
     * 需要copy的数据 <br/>
     * Map保存结构 :<Module,dataList> <br/>
     * Module : 需要copy所涉及的Module <br/>
     * dataList : 所涉及的数据 <br/>
     */
    private Map<String, List> handleCopyDataBySearchData(List<List<CopyDataResDto>> taskCopy) {
        Map<String, List> copyDataMap = new HashMap<>();
        // Returns an empty map when the search found nothing.
        if (CollectionUtil.isEmpty(taskCopy)) {
            return copyDataMap;
        }
        // Only top-level primary tables that are a Task or a DataState are filed, under "task" or
        // "dataState". Associated tables of every result are still walked.
        for (List<CopyDataResDto> copyDataResDtoList : taskCopy) {
            if (CollectionUtil.isEmpty(copyDataResDtoList)) {
                continue;
            }
            for (CopyDataResDto copyDataResDto : copyDataResDtoList) {
                //获取primary table 对应的 module
                Object primaryTable = copyDataResDto.getPrimaryTable();
                if (primaryTable instanceof Task) {
                    addMapData("task", copyDataMap, primaryTable);
                } else if (primaryTable instanceof DataState) {
                    addMapData("dataState", copyDataMap, primaryTable);
                }
                Map<String, Set<CopyDataResDto>> associateTable = copyDataResDto.getAssociateTable();
                for (String key : associateTable.keySet()) {
                    handleAssociateTable(key, associateTable.get(key), copyDataMap);
                }
            }
        }
        return copyDataMap;
    }

    /**
     * 将从收藏中获取到的数据按照moduleCopyDto中的格式组装好
     *
     * @param dtdFavouriteDto 存储的dtd数据
     * @return dto转换后的结果
     */
    private Map<String, List> handleCopyDataByFavouriteData(DTDFavouriteDto dtdFavouriteDto) {
        // Task data and the remaining data are merged into one map, so the same module key from
        // both lists shares one deduplicated list.
        Map<String, List> copyDataMap = new HashMap<>();
        List<Map<String, Collection<Object>>> taskAllData = dtdFavouriteDto.getTaskAllData();
        List<Map<String, Collection<Object>>> data = dtdFavouriteDto.getData();

        // A conversion failure is only logged: the map returned holds whatever was added before
        // the exception, and if the first list fails the second is never read.
        try {
            listToMap(taskAllData, copyDataMap);
            listToMap(data, copyDataMap);
        } catch (Exception e) {
            log.error("转换数据失败：" + e.getMessage(), e);
        }

        return copyDataMap;
    }

    /**
     * 将list中的map数据按module归集到copyDataMap
     *
     * @param list        list数据集合
     * @param copyDataMap map存储数据集合
     * @throws ClassNotFoundException 存储的实体类转换失败
     */
    private void listToMap(List<Map<String, Collection<Object>>> list, Map<String, List> copyDataMap)
            throws ClassNotFoundException {
        if (CollectionUtil.isNotEmpty(list)) {
            //存储的mapdata数据结构为<String className,Collection<Object> objectCollect>
            for (Map<String, Collection<Object>> map : list) {
                for (String key : map.keySet()) {
                    // A key is a fully qualified class name with dots written as underscores. For
                    // example, "com_drarenor_athena_mongodb_domain_task_Task" gives mapKey "task"
                    // and className "com.drarenor.athena.mongodb.domain.task.Task". Each stored
                    // object is re-parsed into that class.
                    String mapKey = key.substring(key.lastIndexOf("_") + 1);
                    mapKey = Character.toLowerCase(mapKey.charAt(0)) + mapKey.substring(1);
                    String className = key.replaceAll("_", ".");
                    Collection<Object> objects = map.get(key);
                    if (CollectionUtil.isEmpty(objects)) {
                        continue;
                    }
                    for (Object object : objects) {
                        // Class.forName throws ClassNotFoundException for a key that does not name
                        // a loadable class, which ends both listToMap calls through the caller's
                        // catch.
                        addMapData(mapKey, copyDataMap,
                                JSONObject.parseObject(JSON.toJSONString(object), Class.forName(className)));
                    }
                }
            }
        }
    }

    /**
     * Works in three phases: copy each module, rewrite references between modules, then insert
     * everything. The rewrite must finish before any insert, so stored objects already carry the
     * new codes.
     */
    private Map copyDataBySearchData(Map<String, List> copyDataMap, String application, String skillCode, String favoriteCode) {
        // 关键词
        String suffix = "_KEYWORD_" + IdUtil.fastSimpleUUID().substring(0, 16) + "_KEYWORD_";
        Map<String, List> afterCopyMap = new HashMap<>();
        // 各module复制前后的编码映射
        Map<String, Map> relationMaps = new HashMap<>();
        for (String key : copyDataMap.keySet()) {
            // A module key with no entry in serviceMap gives a null bean name, so every key in
            // copyDataMap must be registered there.
            ModuleCopy moduleCopy = (ModuleCopy) applicationContext.getBean(ModuleCopyConstant.serviceMap.get(key));
            ModuleCopyDto moduleCopyDto = new ModuleCopyDto();
            moduleCopyDto.setApplication(application);
            moduleCopyDto.setDataList(copyDataMap.get(key));
            moduleCopyDto.setSuffix(suffix);
            moduleCopyDto.setSkillCode(skillCode);
            ModuleCopyResultDto copy = moduleCopy.copy(moduleCopyDto);
            afterCopyMap.put(key, copy.getDataList());
            //有RelationMap才进行存储
            Map relationMap = copy.getRelationMap();
            if (CollectionUtil.isNotEmpty(relationMap)) {
                relationMaps.put(key, relationMap);
            }
        }

        // 根据关系处理属性值
        for (String key : ModuleCopyConstant.moduleRelationMap.keySet()) {
            List<String> strings = ModuleCopyConstant.moduleRelationMap.get(key);
            for (String string : strings) {
                ModuleCopy moduleCopy = (ModuleCopy) applicationContext.getBean(ModuleCopyConstant.serviceMap.get(string));
                Map relationMap = relationMaps.get(key);
                if (CollectionUtil.isEmpty(relationMap)) {
                    continue;
                }
                moduleCopy.handleAfterCopy(afterCopyMap.get(string), relationMap, key);
            }
        }

        // 保存数据
        for (String key : afterCopyMap.keySet()) {
            try {
                List list = afterCopyMap.get(key);
                for (Object o : list) {
                    mongoUserRepositoryDecorator.insert(o);
                }
            } catch (Exception e) {
                log.error("dtd粘贴失败" + e.getMessage(), e);
                throw new BusinessException("dtd粘贴失败" + e.getMessage());
            }
        }

        Map returnMap = new HashMap<>();
        // Missing task or data-state mappings are returned as empty maps, so callers always get
        // both keys.
        returnMap.put("taskMapping", CollectionUtil.isEmpty(relationMaps.get("task")) ? new HashMap<>() : relationMaps.get("task"));
        returnMap.put("dataMapping", CollectionUtil.isEmpty(relationMaps.get("dataState")) ? new HashMap<>() : relationMaps.get("dataState"));

        // The skill canvas is rewritten only when a skill code is supplied, after the copied data
        // has been inserted.
        if (!StringUtils.isEmpty(skillCode)) {
            copySkillDataGroup(skillCode, favoriteCode, relationMaps);
        }

        return returnMap;
    }

    /**
     * Rewrites codes in the canvas of each snapshot whose templateId equals favoriteCode and
     * stores that canvas on the skill found by skillCode. With several snapshots the skill is
     * saved once per snapshot, and the last one processed wins.
     */
    private void copySkillDataGroup(String skillCode, String favoriteCode, Map<String, Map> relationMaps) {

        Query dataGroupQuery = new Query(Criteria.where("templateId").is(favoriteCode));
        List<DataGroupSnapshot> dataGroupSnapshots = mongoUserRepositoryDecorator.find(dataGroupQuery, DataGroupSnapshot.class);
        //循环遍历查询到的data group
        for (DataGroupSnapshot dataGroupSnapshot : dataGroupSnapshots) {
            Object relationShip = dataGroupSnapshot.getRelationshipData();
            // Snapshots with no relationship data, or one whose string form is empty, leave the
            // skill untouched.
            if (relationShip == null || StringUtils.isEmpty(relationShip.toString())) {
                continue;
            }
            // The stored canvas is read as a LinkedHashMap with a "cells" list, and cell data maps
            // are edited in place. The same object is then set on the skill, so the edits are what
            // get saved.
            LinkedHashMap relationShipData = (LinkedHashMap) relationShip;
            List<LinkedHashMap> cells = (List<LinkedHashMap>) relationShipData.get("cells");
            for (LinkedHashMap cellData : cells) {
                Object dataTemp = cellData.get("data");
                if (dataTemp == null) {
                    continue;
                }
                LinkedHashMap data = (LinkedHashMap) dataTemp;
                String type = (String) data.get("type");
                //type为datastate时执行datastate&datadescription code更新
                if ("datastate".equals(type)) {
                    Map relationMap = relationMaps.get("dataState");
                    Map dataDescRelationMap = relationMaps.get("dataDescription");
                    String originalDataStateCode = (String) data.get("code");
                    // A code absent from the mapping is replaced by null, because Map.get returns
                    // null for unknown keys.
                    String newDataStateCode = (String) relationMap.get(originalDataStateCode);
                    data.put("code", newDataStateCode);
                    String originalDataCode = (String) data.get("dataCode");
                    // The state's dataCode is mapped through the dataDescription module's map, not
                    // the dataState one.
                    String newDataCode = (String) dataDescRelationMap.get(originalDataCode);
                    data.put("dataCode", newDataCode);
                    //type为task时执行task code更新
                } else if ("task".equals(type)) {
                    Map relationMap = relationMaps.get("task");
                    String originalTaskCode = (String) data.get("code");
                    String newTaskCode = (String) relationMap.get(originalTaskCode);
                    data.put("code", newTaskCode);
                }
            }

            Query newSkillQuery = QueryUtils.findByCode(skillCode);
            // The skill is looked up again for each snapshot, so each save starts from the stored
            // skill with only its relationship data replaced.
            AssistantSkill assistantSkill = mongoUserRepositoryDecorator.findOne(newSkillQuery, AssistantSkill.class);
            assistantSkill.setRelationshipData(relationShip);
            mongoUserRepositoryDecorator.save(assistantSkill);

        }

    }

    /**
     * Groups objects by module key and drops an object whose primary key, named per module in
     * moduleBeanPrimarykeyMap, is already in the list. For example, with ids "a" and "b" stored, a
     * new "a" is skipped and "c" is appended.
     */
    private void addMapData(String key, Map<String, List> copyDataMap, Object o) {
        if (copyDataMap.containsKey(key)) {
            List list = copyDataMap.get(key);
            // 不进行去重删除
            if ("actionFieldRelation".equals(key)) {
                list.add(o);
                return;
            }
            // The id set is rebuilt from JSON copies of the list on every call, so each add costs
            // a pass over the current list. Objects lacking the key field all read as null, so
            // only the first of them is kept.
            Set<String> ids = new HashSet<>();
            for (Object o1 : list) {
                JSONObject jsonObject = JSON.parseObject(JSONObject.toJSONString(o1));
                String primaryKey = jsonObject.getString(ModuleCopyConstant.moduleBeanPrimarykeyMap.get(key));
                ids.add(primaryKey);
            }
            JSONObject jsonObject = JSON.parseObject(JSONObject.toJSONString(o));
            String primaryKey = jsonObject.getString(ModuleCopyConstant.moduleBeanPrimarykeyMap.get(key));
            if (!ids.contains(primaryKey)) {
                list.add(o);
            }
        } else {
            // The first object for a key creates that key's list, so later calls always find a
            // list to check against.
            List list = new ArrayList<>();
            list.add(o);
            copyDataMap.put(key, list);
        }
    }

    /**
     * Derives the module key from a table key by dropping the package part and anything after the
     * first underscore, then lower-casing the first letter. For example, "x.y.Activity_ref"
     * becomes "activity". The method recurses into nested associations at any depth.
     */
    private void handleAssociateTable(String key, Set<CopyDataResDto> copyDataResDtoSet, Map<String, List> copyDataMap) {
        String table = key.substring(key.lastIndexOf(".") + 1).split("_")[0];
        //相关bean的首字母需要小写处理
        table = Character.toLowerCase(table.charAt(0)) + table.substring(1);
        for (CopyDataResDto copyDataResDto : copyDataResDtoSet) {
            addMapData(table, copyDataMap, copyDataResDto.getPrimaryTable());
            HashMap<String, Set<CopyDataResDto>> associateTable = copyDataResDto.getAssociateTable();
            for (String nestedKey : associateTable.keySet()) {
                handleAssociateTable(nestedKey, associateTable.get(nestedKey), copyDataMap);
            }
        }
    }

    /**
     * Throws on the first code already stored, naming the type and code; codes after it are not
     * checked.
     */
    private void verifyByType(List<String> codes, String type) {
        codes.forEach(code -> {
            if (verifyCode(code, type)) {
                throw new BusinessException(type + " : " + code + " already exist ");
            }
        });
    }

    /**
     * Throws on the first repeat. For ["a","b","a"] the third element fails, because HashSet.add
     * returns false for an element already present.
     */
    private void verifyCodeList(List<String> codes, String type) {
        Set<String> codeSet = new HashSet<>();
        codes.forEach(code -> {
            boolean add = codeSet.add(code);
            if (!add) {
                throw new BusinessException(type + " has duplicate code : " + code);
            }
        });
    }
}
