/*
 * Holds one action's definition (request and response fields, built-in data, tenant and flags),
 * with Lombok generating accessors, a builder and both constructors. replaceTagId rewrites the tag
 * ids in both field lists in place, using a map from old id to new id.
 */
package com.drarenor.athena.mongodb.domain.tag;

import cn.hutool.core.collection.CollectionUtil;

import com.drarenor.athena.neo4j.domain.tag.TagExtInfo;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskAction {


    /**
     * 动作id
     */
    private String actionId;

    /**
     * 动作名称
     */
    private String actionName;

    /**
     * 类型
     */
    private String type;

    /**
     * 操作窗口
     */
    private Boolean openWindow;

    /**
     * 请求实例来源
     */
    private String requestCustomPath;

    /**
     * 请求内置数据
     */
    private List<BuiltInData> requestBuiltInDatas;

    /**
     * 响应实例来源
     */
    private String responseCustomPath;

    /**
     * 响应内置数据
     */
    private List<BuiltInData> responseBuiltInDatas;

    /**
     * 栏位
     */
    private LinkedList<Field> request;

    /**
     * 响应栏位
     */
    private LinkedList<Field> response;

    /**
     * 租户id
     */
    private String tenantId;

    /**
     * 最后修改时间
     */
    private Date updateTime;

    /**
     * 是否页面设计動作
     */
    private Boolean pageDesign;

    /**
     * 是否智能助手动作
     */
    private Boolean intelligentWord;


    /**
     * Request fields are processed before response fields. Each list is skipped when null or
     * empty. The map must be non-null whenever a field has tags or ext info.
     */
    public void replaceTagId(Map<Long, Long> newTagIdsMap) {
        handleFields(request, newTagIdsMap);
        handleFields(response, newTagIdsMap);
    }

    private void handleFields(List<Field> fieldList, Map<Long, Long> newTagIdsMap) {
        if (CollectionUtil.isEmpty(fieldList)) {
            return;
        }
        for (Field field : fieldList) {
            Set<Long> tags = field.getTags();
            // Replacing the set means two old ids that map to the same new id collapse into one.
            // For example, tags {1,2} with map {1→10, 2→10} become {10}.
            Set<Long> newTags = new HashSet<>();
            if (CollectionUtil.isNotEmpty(tags)) {
                // tags without a mapping are dropped
                for (Long tag : tags) {
                    if (newTagIdsMap.containsKey(tag)) {
                        newTags.add(newTagIdsMap.get(tag));
                    }
                }
                // A null or empty tag set is left untouched rather than replaced with an empty
                // set.
                field.setTags(newTags);
            }
            List<TagExtInfo> extInfoList = field.getExtInfoList();
            if (CollectionUtil.isNotEmpty(extInfoList)) {
                for (TagExtInfo extInfo : extInfoList) {
                    Long tagId = extInfo.getTagId();
                    // Unlike tags, ext info entries whose id has no mapping keep their old id. A
                    // null id is skipped, and each entry is updated in place. For example, tagId 2
                    // with map {1→10} stays 2.
                    if (tagId != null && newTagIdsMap.containsKey(tagId)) {
                        Long newTagId = newTagIdsMap.get(tagId);
                        extInfo.setTagId(newTagId);
                    }
                }
            }
        }

    }
}
