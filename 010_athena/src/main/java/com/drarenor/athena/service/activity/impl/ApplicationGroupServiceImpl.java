/*
 * Keeps the application groups, moves activities and page design models between groups, and stores
 * and applies a per-application display order. Group documents and activities are read and written
 * through the multi-version repository decorator, page design models through their own DAO, and
 * the single ApplicationGroupSort document per application directly through MongoTemplate. The
 * methods marked @OperationRecordCommit add a JSON snapshot of each written object to
 * RecordCommitLocal as they go. sortList stores an order; sort later rebuilds a tree of
 * ActivityDto from it. modifySort removes an item from its old group's stored children, so that
 * sort places it under its current group as a leftover.
 */
package com.drarenor.athena.service.activity.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.activity.ApplicationGroupSortFiled;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.mongodb.domain.activity.ApplicationGroup;
import com.drarenor.athena.mongodb.domain.activity.ApplicationGroupSort;
import com.drarenor.athena.mongodb.domain.activity.Neo4jActivity;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.activity.ApplicationGroupService;
import com.drarenor.athena.service.activity.Neo4jActivityService;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Spring service bean for ApplicationGroupService; it holds no state of its own besides the
 * injected collaborators.
 */
@Service
public class ApplicationGroupServiceImpl implements ApplicationGroupService {

    /**
     * Reads and writes ApplicationGroup and Neo4jActivity documents; the ApplicationGroupSort
     * document goes through mongoTemplate instead.
     */
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    private Neo4jActivityService neo4jActivityService;

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Injected lazily, so the DAO bean is resolved on first use rather than while this service is
     * being built.
     */
    @Autowired
    @Lazy
    private PageDesignModelDao pageDesignModelDao;
    /**
     * Returns every group whose application matches, using the shared application query from
     * QueryUtils.
     */
    @Override
    public List<ApplicationGroup> getGroupByApplication(String application) {
        Query query = QueryUtils.findByApplication(application);

        List<ApplicationGroup> applicationGroups = mongoMultiVersionsRepositoryDecorator.find(query, ApplicationGroup.class);

        return applicationGroups;
    }

    @OperationRecordCommit
    @Override
    public ApplicationGroup upsertApplicationGroup(ApplicationGroup applicationGroup) {
        String groupCode = applicationGroup.getGroupCode();
        String application = applicationGroup.getApplication();

        ApplicationGroup applicationGroup1 = new ApplicationGroup();


        // groupCode is empty add operation
        String type;
        if(StringUtils.isEmpty(groupCode)) {
            // The new code is the application, "_GROUP_" and a 32-character hex UUID without
            // dashes; for application "APP1" it looks like "APP1_GROUP_" followed by that hex
            // string.
            String prefix = application + "_GROUP_";

            String code = prefix + IdUtil.fastSimpleUUID();
            applicationGroup.setGroupCode(code);

            // On create the object returned by save is both recorded and returned.
            applicationGroup1 = mongoMultiVersionsRepositoryDecorator.save(applicationGroup);
            type = "create";
        } else {
            // groupCode is not empty update operation
            Query query = new Query(Criteria.where("groupCode").is(groupCode));

            // An unknown groupCode is rejected rather than created, so callers cannot choose their
            // own codes.
            ApplicationGroup applicationGroupDb = mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationGroup.class);
            if(applicationGroupDb == null) {
                throw new BusinessException("group not exist");
            }

            String id = applicationGroupDb.getId();
            // The stored id is copied onto the incoming object so that the upsert writes over the
            // existing group document.
            applicationGroup.setId(id);
            mongoMultiVersionsRepositoryDecorator.upsert(query, applicationGroup, ApplicationGroup.class);
            type = "update";
            // On update the incoming object is returned as given, not re-read from the database.
            applicationGroup1 = applicationGroup;
        }

        // The JSON round trip records the object's state at this moment as a fastjson JSONObject.
        RecordCommitLocal.add(new OperationRecordWrapper(application, "applicationGroup", JSON.parseObject(JSON.toJSONString(applicationGroup1)), type));
        return applicationGroup1;
    }

    @OperationRecordCommit
    @Override
    public void modifyApplicationGroup(List<Neo4jActivity> activityList) {
        for (Neo4jActivity neo4jActivity : activityList) {

            String code = neo4jActivity.getCode();

            String sourceType = neo4jActivity.getSourceType();


            // The exception stops the loop, but items earlier in the list have already been
            // written and recorded.
            if("GROUP".equals(sourceType)) {
                throw new BusinessException("Group cannot be added within the group");
            }

            if("DATA_ANALYSIS".equals(sourceType) || "MODEL_DRIVEN".equals(sourceType)) {
                // Only the groupCode of the stored document changes; the other fields of the
                // incoming item are ignored.
                Neo4jActivity neo4jActivityDb = mongoMultiVersionsRepositoryDecorator.findOne(QueryUtils.findByCode(code), Neo4jActivity.class);

                if(neo4jActivityDb == null) {
                    continue;
                }

                neo4jActivityDb.setGroupCode(neo4jActivity.getGroupCode());

                // The upsert matches on code, so it updates the document just read.
                neo4jActivityService.upsert(neo4jActivityDb);
                RecordCommitLocal.add(new OperationRecordWrapper(neo4jActivity.getNameSpace(), "neo4jActivity", JSON.parseObject(JSON.toJSONString(neo4jActivityDb)), "update"));
            }


            // model design report
            if("MODEL_DESIGN".equals(sourceType)) {
                // Looks the model up by code alone, without a group filter.
                PageDesignModel pageDesignModelDb = pageDesignModelDao.queryModelByCodeNoNeedGroup(code, null);
                if(pageDesignModelDb == null) {
                    continue;
                }

                pageDesignModelDb.setGroupCode(neo4jActivity.getGroupCode());

                // The model's own custom properties and children are passed back unchanged, so the
                // group code is the only change.
                pageDesignModelDao.update(pageDesignModelDb, pageDesignModelDb.getModel().getCustomProperties(), pageDesignModelDb.getModel().getChildren());

                RecordCommitLocal.add(new OperationRecordWrapper(neo4jActivity.getNameSpace(), "pageDesignModel", JSON.parseObject(JSON.toJSONString(pageDesignModelDb)), "update"));
            }

        }
    }

    @OperationRecordCommit
    @Override
    public void deleteApplicationGroup(String code) {
        Query query = new Query(Criteria.where("groupCode").is(code));
        ApplicationGroup applicationGroup = mongoMultiVersionsRepositoryDecorator.findOne(query, ApplicationGroup.class);
        if(applicationGroup == null) {
            throw new BusinessException("group not exist");
        }

        mongoMultiVersionsRepositoryDecorator.delete(query, ApplicationGroup.class);

        RecordCommitLocal.add(new OperationRecordWrapper(applicationGroup.getApplication(), "applicationGroup", JSON.parseObject(JSON.toJSONString(applicationGroup)), "delete"));
    }


    /**
     * Orders activityDtos by the application's stored ApplicationGroupSort, building a two-level
     * tree. Example: stored order [G1 with child A, B]; input G1 (GROUP, children A and C, where C
     * has groupCode G1), B, and D with no group. The stored loop gives [G1{A}, B]. C is then added
     * under G1 and D is appended, giving [G1{A, C}, B, D].
     */
    @Override
    public List<ActivityDto> sort(List<ActivityDto> activityDtos, String application) {

        Query query = QueryUtils.findByApplication(application);
        ApplicationGroupSort applicationGroupSort = mongoTemplate.findOne(query, ApplicationGroupSort.class);


        // Without a stored order the input list is returned as it is, nested children included.
        if(applicationGroupSort == null || CollectionUtil.isEmpty(applicationGroupSort.getList())) {
            return activityDtos;
        }

        List<ApplicationGroupSortFiled> list = applicationGroupSort.getList();

        Map<String, ActivityDto> map = new HashMap<>();
        // Every item, nested or not, is reachable by its code; a duplicate code keeps the later
        // item.
        handleApplicationGroupMap(activityDtos, map);

        List<ActivityDto> returnList = new ArrayList<>();

        /**
         * Looping sort value
         */
        for(ApplicationGroupSortFiled applicationGroupSortFiled : list) {
            String code = applicationGroupSortFiled.getCode();
            List<ApplicationGroupSortFiled> children = applicationGroupSortFiled.getChildren();

            ActivityDto activityDto = map.get(code);
            // Removing each placed code leaves in map only the items the stored order did not
            // place.
            map.remove(code);

            // When a stored top-level code has no item, its stored children are never looked at,
            // so their items stay in map and are treated as leftovers.
            if(activityDto == null) {
                continue;
            }

            List<ActivityDto> childrens = new ArrayList<>();

            if(CollectionUtil.isNotEmpty(children)) {
                for(ApplicationGroupSortFiled applicationGroupSortFiled1 : children) {

                    String code1 = applicationGroupSortFiled1.getCode();
                    ActivityDto activityDto1 = map.get(code1);

                    map.remove(code1);

                    if(activityDto1 == null) {
                        continue;
                    }

                    childrens.add(activityDto1);
                }
            }

            // Only a GROUP item gets the collected list, which replaces its incoming children.
            // Incoming children not named in the stored order are still in map and are attached
            // again below.
            if("GROUP".equals(activityDto.getSourceType())) {
                activityDto.setChildren(childrens);
            }
            returnList.add(activityDto);
        }


        /**
         * handle fail sort data
         */
        Collection<ActivityDto> values = map.values();
        // Items the stored sort does not mention are appended after the sorted entries. Ungrouped
        // items and groups go at the top level. Grouped items go into their group's children when
        // that group is in the result or is itself left over, and otherwise at the top level.
        if(CollectionUtil.isNotEmpty(values)) {
            // Leftovers come from a HashMap, so their relative order in the result is not fixed.
            for(ActivityDto activityDto : values) {
                String groupCode = activityDto.getGroupCode();
                if(StringUtils.isEmpty(groupCode) || "GROUP".equals(activityDto.getSourceType())) {
                    returnList.add(activityDto);
                    continue;
                }

                ActivityDto leftoverGroup = map.get(groupCode);
                // A leftover group still holds the children it arrived with, so the contains check
                // keeps an item that is already one of them from being added twice.
                if(leftoverGroup != null && "GROUP".equals(leftoverGroup.getSourceType())) {
                    List<ActivityDto> groupChildren = leftoverGroup.getChildren();
                    if(groupChildren == null) {
                        groupChildren = new ArrayList<>();
                        leftoverGroup.setChildren(groupChildren);
                    }
                    if(!groupChildren.contains(activityDto)) {
                        groupChildren.add(activityDto);
                    }
                    continue;
                }

                boolean isInGroup = false;
                // Leftover groups are handled above, so this search finds entries placed by the
                // stored sort.
                for(ActivityDto activityDto1 : returnList) {
                    String code = activityDto1.getCode();
                    if(!code.equals(groupCode)) {
                        continue;
                    }

                    isInGroup = true;

                    List<ActivityDto> children = activityDto1.getChildren();
                    // A placed group with no children list gets a new one here.
                    if(children == null) {
                        children = new ArrayList<>();
                    }
                    children.add(activityDto);
                    activityDto1.setChildren(children);
                    break;

                }

                // An item whose group is neither placed nor left over, such as a group that is
                // missing from the input, ends up at the top level.
                if(!isInGroup) {
                    returnList.add(activityDto);
                }
            }
        }

        return returnList;
    }

    /**
     * Adds the items to map depth-first, recursing into non-empty children, so nested items are
     * indexed too.
     */
    private void handleApplicationGroupMap(List<ActivityDto> activityDtos, Map<String, ActivityDto> map) {
        for(ActivityDto activityDto : activityDtos) {
            String code = activityDto.getCode();
            map.put(code, activityDto);

            List<ActivityDto> children = activityDto.getChildren();
            if(CollectionUtil.isNotEmpty(children)) {
                handleApplicationGroupMap(children, map);
            }
        }
    }

    /**
     * Normalizes the list and saves it as the application's single sort document. A group entry is
     * one whose code equals its own groupCode. Other entries whose groupCode names such a group
     * are dropped, since they are expected to be in that group's children. Example: [G (groupCode
     * G), A (groupCode G), B (groupCode null)] is stored as [G, B]. Every entry needs a non-null
     * code.
     */
    @Override
    public void sortList(ApplicationGroupSort applicationGroupSort) {
        String application = applicationGroupSort.getApplication();

        List<ApplicationGroupSortFiled> list = applicationGroupSort.getList();

        Set<String> groupCodes = new HashSet<>();

        List<ApplicationGroupSortFiled> handleList = new ArrayList<>();

        for(ApplicationGroupSortFiled applicationGroupSortFiled : list) {
            String code = applicationGroupSortFiled.getCode();
            String groupCode = applicationGroupSortFiled.getGroupCode();

            if(code.equals(groupCode)) {
                groupCodes.add(code);
            }
        }

        for(ApplicationGroupSortFiled applicationGroupSortFiled : list) {
            String code = applicationGroupSortFiled.getCode();
            String groupCode = applicationGroupSortFiled.getGroupCode();

            if(code.equals(groupCode)) {
                handleList.add(applicationGroupSortFiled);
                continue;
            }

            // An entry that points to a group not present in this list is kept at the top level.
            if(groupCodes.contains(groupCode)) {
                continue;
            }

            handleList.add(applicationGroupSortFiled);
        }

        applicationGroupSort.setList(handleList);

        Query query = QueryUtils.findByApplication(application);
        /**
         * find applicationGroupSort by application
         */
        ApplicationGroupSort applicationGroupSortDb = mongoTemplate.findOne(query, ApplicationGroupSort.class);
        // The first save stores the whole incoming object; later calls replace only its "list"
        // field.
        if(applicationGroupSortDb == null) {
            mongoTemplate.save(applicationGroupSort);
        } else {
            Update update = new Update();
            update.set("list", applicationGroupSort.getList());
            mongoTemplate.upsert(query, update, ApplicationGroupSort.class);
        }

    }


    @Override
    public void modifySort(ActivityDto activityDto) {
        String code = activityDto.getCode();
        String groupCode = activityDto.getGroupCode();
        String application = activityDto.getApplication();
        Query query = QueryUtils.findByApplication(application);
        ApplicationGroupSort applicationGroupSortDb = mongoTemplate.findOne(query, ApplicationGroupSort.class);
        // With no stored order there is nothing to adjust.
        if(applicationGroupSortDb == null) {
            return;
        }

        List<ApplicationGroupSortFiled> list = applicationGroupSortDb.getList();

        for(ApplicationGroupSortFiled applicationGroupSortFiled : list) {
            List<ApplicationGroupSortFiled> children = applicationGroupSortFiled.getChildren();
            if(CollectionUtil.isNotEmpty(children)) {
                String currentGroupCode = applicationGroupSortFiled.getCode();
                // The explicit iterator allows removal while looping; break stops after the first
                // match in this group only, and the scan goes on to the other groups.
                for(Iterator<ApplicationGroupSortFiled> iter = children.iterator(); iter.hasNext();) {
                    ApplicationGroupSortFiled item = iter.next();
                    if(code.equals(item.getCode())) {
                        if(!currentGroupCode.equals(groupCode)) {
                            iter.remove();
                            break;
                        }
                    }
                }
            }
        }


        // The list is written back even when nothing was removed.
        Update update = new Update();
        update.set("list", applicationGroupSortDb.getList());
        mongoTemplate.upsert(query, update, ApplicationGroupSort.class);
    }
}
