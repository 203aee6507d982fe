/*
 * Holds one mobile card field as strings for id, key, schema, labels, category, type and tree
 * position, plus boxed flags, a JSON setting, nested subContent and texts.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A field of a mobile card (title, subtitle or content) as the mobile DSL holds it.
 */
@Data
public class MobileField {
    private String componentId;
    private String fieldId;
    private String key;
    private String schema;
    private String label;
    private String title;
    private String category;
    private String type;
    private String fullPath;
    private String parentId;
    private String target;
    private String root;
    private String hierarchy;
    private Boolean editable;
    private Boolean visible;
    /**
     * The three Boolean flags are boxed, so each stays null until set.
     */
    private Boolean isLeaf;
    private JSONObject setting;
    private List<Object> subContent;
    private Map<String, MultiLanguageDTO> lang;
}
