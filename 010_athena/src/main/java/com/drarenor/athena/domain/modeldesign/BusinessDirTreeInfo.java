/*
 * Describes one node of a business directory tree, with its action, model, view and multilingual
 * labels, nested through businessDirTree into a tree of any depth.
 */
package com.drarenor.athena.domain.modeldesign;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Equality and hashing use only the fields declared here, not those inherited from MongoBaseDto;
 * setters return this for chaining.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class BusinessDirTreeInfo extends MongoBaseDto {
    private String actionId;
    private String actionType;
    private Boolean autoGenerateFlag;
    private String businessCode;
    private List<BusinessDirTreeInfo> businessDirTree;
    private String businessSubCode;
    private String businessSubName;
    private String category;
    private Boolean defaultView;
    private String eventType;
    private Map<String,MultiLanguageDTO> lang;
    private String modelId;
    private String modelType;
    private String path;
    private String serviceCode;
    private String triggerType;
    private String type;
    private String viewType;
}
