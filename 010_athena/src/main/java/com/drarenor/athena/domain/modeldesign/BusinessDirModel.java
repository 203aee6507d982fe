package com.drarenor.athena.domain.modeldesign;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A business object of an application's business directory: its main model (modelId of serviceCode)
 * and the tree of what hangs below it (models, data views, pages, events...); isOther marks the
 * application's catch-all object.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Document("businessDir")
public class BusinessDirModel extends MongoBaseDto {
    @Id
    private String objectId;
    private String application;
    private String adpTenantId;
    private String businessCode;
    private String businessName;
    private String name;
    private String description;
    private String type;
    private String path;
    private String modelId;
    private String modelType;
    private String serviceCode;
    private Map<String, MultiLanguageDTO> lang;
    private Map<String, String> customProperties;
    private List<BusinessDirTreeInfo> businessDirTree;
    /** "manual" for a model made by hand, the API model type for one made from an API. */
    private String generateModelSource;
    private Boolean isOther;
    private Boolean needCreateApi;
    private Boolean canRollBack;
}
