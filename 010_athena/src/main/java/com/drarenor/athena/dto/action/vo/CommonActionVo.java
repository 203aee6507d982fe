/*
 * Holds the settings of an action: how it is called, the process and task it belongs to, its
 * request and response field metadata, related rules and per-language entries. Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString, so the class has no hand-written
 * logic.
 */
package com.drarenor.athena.dto.action.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.action.ActionFieldRelation;
import com.drarenor.athena.mongodb.domain.action.TransformActionRule;
import com.drarenor.athena.mongodb.domain.monitorRule.MonitorRule;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class CommonActionVo {
    private String actionId;
    private String actionName;
    private String type;
    private String label;

    private String labelName;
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
    /**
     * Wrapper Boolean fields such as this one stay null when unset, unlike the primitive
     * isServiceComposition, which defaults to false.
     */
    private Boolean split;
    private String subject;

    /**
     * Both annotations pin the JSON key, because Lombok names this primitive boolean's accessors
     * isServiceComposition() and setServiceComposition(), from which bean serializers would derive
     * "serviceComposition".
     */
    @JSONField(name = "isServiceComposition")
    @JsonProperty("isServiceComposition")
    private boolean isServiceComposition;

    private String processId;
    private String taskId;
    /**
     * Primitive int, so it is never null and reads 50 unless set.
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

    /**
     * Renaming these snake_case fields changes the generated accessor names and thus the
     * serialized keys.
     */
    private List<ApiDataFieldMetadataDTO> request_parameters;
    private ApiDataFieldMetadataDTO response_object;
    private List<ApiDataFieldMetadataDTO> request_parameters_flat;
    private List<ApiDataFieldMetadataDTO> response_parameters_flat;
    private String application;
    private List<ActionFieldRelation> actionFieldRelations;

    //project code
    private String projectCode;

    private String module;

    private String eocLevel;

    private String pluginId;

    //monitor rules
    private Set<MonitorRule> monitorRule;

    private String businessCode;

    private String source;
    //多语言
    private Map<String, MultiLanguageDTO> lang;
}
