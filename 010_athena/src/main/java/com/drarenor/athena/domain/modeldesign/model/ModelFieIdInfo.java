package com.drarenor.athena.domain.modeldesign.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A field of a model (or of an API's answer) in the field tree of the designer: key is its path, children
 * its sub fields (a group or structure is no leaf).
 */
@Data
public class ModelFieIdInfo {
    private String key;
    private String fieldName;
    private String fieldType;
    private String fieldCategory;
    private String description;
    private String data_name;
    private String data_type;
    private String fullPath;
    private String search_table_path;
    private String variableCode;
    private Boolean isLeaf;
    private Map<String, Map<String, String>> lang;
    private List<ModelFieIdInfo> children = new ArrayList<>();
}
