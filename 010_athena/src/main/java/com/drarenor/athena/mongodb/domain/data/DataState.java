/*
 * State of a data code in an application, with a condition, feature sets named by code, a parent
 * state and a priority. DataStateVo extends it with a reference flag.
 */
package com.drarenor.athena.mongodb.domain.data;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class DataState extends MongoBaseDto {
    private String adpStatus;
    private String application;
    private String code;
    private DataCondition condition;
    private String dataCode;
    private List<String> dataFeatureSets;
    private String groupCode;
    /**
     * A String rather than a Boolean, so its values are compared as text.
     */
    private String isComposite;
    private Map<String, MultiLanguageDTO> lang;
    private String name;
    @Id
    private String objectId;
    private String parentStateCode;
    private Integer priority;
    private String skillCode;
    private String templateId;
    private String tenantId;
    /**
     * A fastjson array, so the variables are kept as loose JSON.
     */
    private JSONArray variables;
    private String gptSessionId;
}
