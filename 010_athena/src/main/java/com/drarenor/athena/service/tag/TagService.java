/*
 * Declares the tag operations: saving, copying and deleting tags, reading public and private tags
 * and categories, binding tags to attributes and actions, and keeping task relations and task
 * actions. saveTagV2 and removeAction both take a Map<String,TaskAction>, so one map can be passed
 * along several such calls. Results come back as lists, maps, a Pagination or a MyBatis-Plus Page.
 */
package com.drarenor.athena.service.tag;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarenor.athena.domain.tag.TagQueryParam;
import com.drarenor.athena.domain.tag.TaskRelationActionParam;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.tag.AttrRelatedDto;
import com.drarenor.athena.mongodb.domain.tag.AdTag;
import com.drarenor.athena.mongodb.domain.tag.Field;
import com.drarenor.athena.mongodb.domain.tag.TaskAction;
import com.drarenor.athena.mongodb.domain.tag.TaskRelation;
import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;
import com.drarenor.athena.neo4j.domain.tag.TagInfoV2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface TagService {
    void clearPublicBindings(String actionId, String type, String attr);

    void copy(String newApplication, String taskCode, String domain, String newTaskCode, String newTaskName);

    void delete(Long id);

    void deleteTaskAction(AttrRelatedDto attrRelatedDto);

    void deleteTaskRelation(String taskCode);

    Map<String,List<AdTag>> get(String condition);

    Pagination getAllActions(String labelType, String actionId, Integer pageNum, Integer pageSize);

    List<TagExtInfo> getAttrExtInfo(AttrRelatedDto attrRelatedDto);

    Map getAttrRelatedTags(AttrRelatedDto attrRelatedDto);

    List getBuiltInAttrs();

    List getCategories(String type);

    Map getPrivateTags(String taskCode, String type, boolean openWindow);

    Map getPublicBinding(String actionId, String type, String attr);

    List<AdTag> getPublicTags(String category);

    TaskAction getTaskAction(String actionId);

    TaskRelation getTaskRelationByCode(String applicationCode, String code);

    List<TaskRelation> getTaskRelations(String applicationCode, String projectCode);

    List<Field> queryOpenWindowAction(TaskRelationActionParam taskRelationActionParam);

    Page<AdTag> queryPage(TagQueryParam tagQueryParam);

    /**
     * openWindow is a boxed Boolean here, while getPrivateTags takes a primitive boolean, so null
     * can reach this method but not that one.
     */
    void removeAction(String taskCode, String actionId, Boolean openWindow, String type, Map<String,TaskAction> map);

    Long save(AdTag adTag);

    void saveAttrRelatedTags(AttrRelatedDto attrRelatedDto);

    void savePublicBinding(List<LinkedHashMap> bindings);

    String saveTagV2(String application, String taskCode, JSONObject intelligentWord, String type, List<TagInfoV2> tagInfos, String domain, Map<String,TaskAction> map);

    /**
     * Differs from the overload above only by otherTagInfos, a second TagInfoV2 list placed before
     * the action map.
     */
    String saveTagV2(String application, String taskCode, JSONObject intelligentWord, String type, List<TagInfoV2> tagInfos, String domain, List<TagInfoV2> otherTagInfos, Map<String,TaskAction> map);

    void saveTaskRelation(TaskRelation taskRelation);

    TaskAction syncTaskAction(AttrRelatedDto attrRelatedDto);
}

