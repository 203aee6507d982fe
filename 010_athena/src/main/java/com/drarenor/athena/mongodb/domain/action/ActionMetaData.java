/*
 * Maps one document of the actionMetadata collection. Its equals and hashCode ignore the inherited
 * audit fields.
 */
package com.drarenor.athena.mongodb.domain.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A stored action (API, ESP action, data pulling, variable, service composition ...): what the action editor sends as
 * CommonActionVo (copied over property by property), plus what only the store keeps (names in zh_TW, labels, remarks,
 * version and generation marks, the tenant and application it belongs to).
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document(collection = "actionMetadata")
public class ActionMetaData extends MongoBaseDto {
    /**
     * This is the Mongo _id; id, code and actionId below are ordinary fields.
     */
    @Id
    private String objectId;
    private String id;
    private String code;
    private String actionId;
    private String actionName;
    private String actionName_tw;
    private String type;
    private String label;
    private List<String> labels;
    private String innerType;
    private String serviceName;
    private String serviceVersion;
    private String url;
    private String relativeUrl;
    private String method;
    private String allocateType;
    private String invokeType;
    private String expression;
    private String target;
    private String dataEventId;
    private Boolean split;
    private String subject;
    /**
     * Both annotations pin the JSON name to isServiceComposition for fastjson and Jackson.
     * Otherwise both would derive the name serviceComposition from the Lombok getter
     * isServiceComposition().
     */
    @JSONField(name = "isServiceComposition")
    @JsonProperty("isServiceComposition")
    private boolean isServiceComposition;
    private String processId;
    private String taskId;
    /**
     * Starts at 50, so a document or JSON without this key keeps 50 after reading.
     */
    private int emergency = 50;
    private String serviceComposerId;
    private Boolean asyncComplete;
    private String variableName;
    private String variableValue;
    private String ruleId;
    private String ruleName;
    private TransformActionRule transRule;
    private String tenant;
    private String tenantId;
    /**
     * These snake_case names are the JSON keys as stored and sent, so renaming them changes the
     * format.
     */
    private List<ApiDataFieldMetadataDTO> request_parameters;
    private ApiDataFieldMetadataDTO response_object;
    private ApiDataFieldMetadataDTO response_error_info_object;
    private String application;
    private String adpApplication;
    private String projectCode;
    private String pageDesignCode;
    private String module;
    private String eocLevel;
    private String pluginId;
    private String businessCode;
    private String source;
    private String remark_cn;
    private String remark_tw;
    private Boolean generatedEnumKeys;
    private Boolean formApiConfig;
    private String lastUpdateTime;
    private Map<String, MultiLanguageDTO> lang;
}
