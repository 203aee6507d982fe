/*
 * Holds one page view record stored in the MongoDB "pageView" collection; Lombok generates the
 * accessors, equals/hashCode, both constructors and a builder.
 */
package com.drarenor.athena.backendmanage.domain;

import cn.hutool.json.JSONObject;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "pageView")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PageView extends MongoBaseDto {

    /**
     * Spring Data maps objectId to the document's _id; if it is null on insert, an id is
     * generated.
     */
    @Id
    private String objectId;

    private String taskCode;

    private String code;
    private String name;
    private String application;
    private String tenantId;
    /**
     * Processors and filters are stored as free-form maps, so their keys and values are not
     * checked here.
     */
    private List<Map<String, Object>> dataProcessors;
    private List<Map<String, Object>> dataFilters;
    private String version;
    private Boolean isMigrate;

    private JSONObject attachment;
    
    private String startApproveActivityName;

    private String project;
    private Integer groupDispatchType;

    private Integer pageType;

    private List<String> startApproveActivity;

    private Integer approveType;

    private String namespacePath;
    
    /**
     * Lombok keeps the underscore, giving getAthena_namespace and setAthena_namespace.
     */
    private String athena_namespace;
    private String designVersion;
}
