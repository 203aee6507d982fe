/*
 * Describes a model: code, name, fields, indexes, nested child models, bound API lists, event
 * mappings, switches and language texts; children makes it a tree, and addChildren grows it.
 */
package com.drarenor.athena.domain.pagedesign;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.modeldesign.model.ModelEventMapping;
import com.drarenor.athena.mongodb.domain.api.RelevanceApiInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Builder plus no-arg and all-args constructors; the builder and the no-arg constructor leave
 * children null unless it is set.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class Model {
    private String classification;
    private String code;
    private String category;
    private String name;
    private List<ModelIndex> index;
    private List<ModelField> fields;
    private List<Model> children;
    private String comment;
    private String pk;
    private Boolean isPublished;
    private Map<String, Map<String, String>> lang;
    private Map<String, String> customProperties;
    private Boolean isSystem;
    private Boolean paging;
    private Boolean fromGpt;
    private List<RelevanceApiInfo> bindApiListConfig;
    private List<RelevanceApiInfo> bmdApiListConfig;
    private Date editDate;
    private Date createDate;
    private String modelType;
    private List<ModelEventMapping> eventMappings;
    private JSONObject switchCfg;
    private String useExistedTable;

    /**
     * Creates the children list on first use, so it works on models built without children; each
     * call appends, with no duplicate check.
     */
    public void addChildren(Model child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}

