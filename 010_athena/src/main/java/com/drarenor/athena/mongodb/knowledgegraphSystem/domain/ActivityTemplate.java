/*
 * Plain record of one activity template, stored as a document in the MongoDB collection
 * "activityTemplate"; Lombok generates its accessors, equality and toString, plus a builder for
 * construction.
 */
package com.drarenor.athena.mongodb.knowledgegraphSystem.domain;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@Document(collection = "activityTemplate")
public class ActivityTemplate {

    private String uniqueId;

    private String type;
    private String sourceId;
    private String originId;

    private String tenantId;

    private String activityId;
    private String pattern;
    private String code;
    private String version;
    private String client;
    private String templateId;
    private String status;

    private String locale;
    private String name;
    private String adpDataSourceType;
    private String adpDataSourceId;

    private String application;

    /**
     * Stored as an embedded map, with each string key paired with one MultiLanguageDTO value.
     */
    private Map<String, MultiLanguageDTO> lang;
    private Date createDate;
    /**
     * Typed as Object, so any value type may be set here and in editBy.
     */
    private Object createBy;
    private Date editDate;
    private Object editBy;
}
