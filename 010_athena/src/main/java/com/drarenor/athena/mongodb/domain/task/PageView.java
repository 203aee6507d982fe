/*
 * Maps a page design, stored in the MongoDB "pageView" collection, that belongs to a task or a
 * project: its data sources, processors, filters, pages, approval and grouping settings and
 * template relations. The formatNew overloads re-key a copied page view to a new task or project,
 * either as a raw JSONObject or as this entity. They drop the id so that saving the copy creates a
 * new document instead of overwriting the source. allRelationActionIds scans pages and dataSources
 * for text actionId values.
 */
package com.drarenor.athena.mongodb.domain.task;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.annotation.DesignerApplicationKey;
import com.drarenor.athena.annotation.DesignerPrimaryKey;
import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.domain.pagedesign.OperateTemplateRelate;
import com.drarenor.athena.domain.publish.PublishTenantInfo;
import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.JsonUtil;
import com.drarenor.athena.utils.user.UserHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * pageView集合
 */
@Document(collection = "pageView")
@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PageView extends MongoBaseDto {
    /**
     * Stored as the Mongo _id; the JSONObject variants of formatNew remove the "_id" key for the
     * same reason the entity variants set this to null.
     */
    @Id
    private String objectId;
    /**
     * The Task variants of formatNew set this to the same value as code; the Project variants
     * leave it as copied.
     */
    private String taskCode;
    @DesignerPrimaryKey
    private String code;
    private String name;
    @DesignerApplicationKey
    private String application;
    private String tenantId;
    /**
     * Untyped nested maps; allRelationActionIds searches this map and pages at any depth for
     * actionId keys.
     */
    private Map<String, Object> dataSources;
    private List<Map<String, Object>> dataProcessors;
    private List<Map<String, Object>> dataFilters;
    private Map<String, Object> pages;
    private String version;
    private UserDefinition assistant;
    private Boolean isMigrate;
    private JSONObject attachment;
    private String startApproveActivityName;
    private String project;
    private Integer groupDispatchType;

    private Integer pageType;
    private List<String> startApproveActivity;
    private Integer approveType;
    private GroupSetting groupSetting;

    /**
     * 项目编码：用命名空间path，projectCode/path
     */
    private String namespacePath;
    /**
     * 设计器版本
     */
    private String designVersion;
    /**
     * 创建来源
     */
    private String source;
    /**
     * 来源资源编号
     */
    private String sourceId;
    /**
     * 页面Code:design集合中的关联Code
     */
    private String businessCode;
    /**
     * 来源模板id
     */
    private String templateId;
    /**
     *  来源流程id
     */
    private String processId;
    /**
     *  来源技能
     */
    private String skillCode;
    /**
     * 主模型来源来源
     * 1.使用dataSources的第一个为主模型id
     * 2.兼容到所有设计资产使用master查找主模型id
     * 3.有masterFromDataSourceName为true才可以走dataSources 第一个为主模型逻辑
     */
    private Boolean masterFromDataSourceName;
    /**
     * adp版本
     */
    @Builder.Default
    private String adpVersion = StringUtils.isNotEmpty(CurThreadInfoUtils.getAdpStatus()) ? CurThreadInfoUtils.getAdpStatus() : null;
    /**
     * 用于ATDP场景关联页面
     */
    private String atdpUniqueId;
    /**
     * 引用操作模板集合：用于孪生智能体推理
     */
    private List<OperateTemplateRelate> operateTemplateRelates;

    private List<OperateTemplateRelate> operateCustomTemplateRelates;

    private Boolean customComponentContainsFlag;

    private List<CustomComponent> customComponents;

    /**
     * 该资源对应是那个adpStatus(test,)
     */
    private String adpStatus;
    /**
     * 操作人员信息
     */
    private OperationUnit eocInfo;

    @Schema(description = "发布的租户Id")
    private List<PublishTenantInfo> adpTenantList;


    /**
     * Mutates the given JSON in place: code and taskCode both become the task's code, and project
     * and tenant come from the task. Unlike the instance variant, no create or edit info is
     * stamped.
     */
    public static void formatNew(JSONObject pageView, Task newTask){
        pageView.remove("_id");
        pageView.put("code", newTask.getCode());
        pageView.put("taskCode", newTask.getCode());
        pageView.put("project", newTask.getProjectCode());
        pageView.put("tenantId", newTask.getTenantId());
    }

    /**
     * Takes code from the project's page code; taskCode and project keep whatever values were
     * copied.
     */
    public static void formatNew(JSONObject pageView, Project newProject){
        pageView.remove("_id");
        pageView.put("code", newProject.getPageCode());
        pageView.put("tenantId", newProject.getTenantId());
    }

    /**
     * Same re-keying as the static Task variant, but it also stamps create and edit info through
     * UserHelper, so the copy is attributed to the current user.
     */
    public void formatNew(Task newTask){
        this.objectId = null;
        this.code = newTask.getCode();
        this.taskCode = newTask.getCode();
        this.project = newTask.getProjectCode();
        this.tenantId = newTask.getTenantId();
        UserHelper.fillCreateInfo(this);
        UserHelper.fillEditInfo(this);
    }

    /**
     * Project counterpart: code comes from the page code, and taskCode and project are left
     * unchanged.
     */
    public void formatNew(Project newProject){
        this.objectId = null;
        this.code = newProject.getPageCode();
        this.tenantId = newProject.getTenantId();
        UserHelper.fillCreateInfo(this);
        UserHelper.fillEditInfo(this);
    }

    /**
     * 收集pages与dataSources中所有文本类型的actionId
     */
    public Collection<String> allRelationActionIds() {
        // A set, so an actionId found in both pages and dataSources, or several times in one, is
        // returned once.
        HashSet<String> res = new HashSet<>();
        final ObjectMapper objectMapper = new ObjectMapper();
        if(Objects.nonNull(this.pages)) {
            try {
                // Serializes the map with fastjson and re-parses it with Jackson so
                // JsonUtil.getNode can walk a JsonNode tree and gather the actionId nodes into
                // jsonNodes.
                final JsonNode rootNode = objectMapper.readTree(JSONObject.toJSONString(this.pages));
                List<JsonNode> jsonNodes = new ArrayList<>();
                JsonUtil.getNode(rootNode, "actionId", jsonNodes);
                // Only string values are kept; numeric, object or null actionIds are skipped.
                jsonNodes.stream().filter(JsonNode::isTextual).forEach(j ->  res.add(j.textValue()));
            } catch (JsonProcessingException e) {
                // A parse failure is rethrown unchecked, so dataSources is never scanned and no
                // partial result is returned.
                throw new RuntimeException(e);
            }
        }

        // Each null map is skipped, so when both are null the result is an empty set.
        if(Objects.nonNull(this.dataSources)) {
            try {
                final JsonNode rootNode = objectMapper.readTree(JSONObject.toJSONString(this.dataSources));
                List<JsonNode> jsonNodes = new ArrayList<>();
                JsonUtil.getNode(rootNode, "actionId", jsonNodes);
                jsonNodes.stream().filter(JsonNode::isTextual).forEach(j ->  res.add(j.textValue()));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }

        return res;
    }
}
