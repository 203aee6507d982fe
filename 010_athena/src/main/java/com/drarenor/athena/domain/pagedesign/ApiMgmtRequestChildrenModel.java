/*
 * Describes one request field as a node in a tree, since each node can hold nested nodes of the
 * same type. Lombok generates the accessors, equals, hashCode and toString, and its chained
 * setters return this so that calls can be joined in one expression.
 */
package com.drarenor.athena.domain.pagedesign;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.athena.domain.pageview.Multilingual;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApiMgmtRequestChildrenModel{
    private String columnType;
    private String id;
    private String dataName;
    private String dataType;
    private Multilingual dataDescriptionMultilingual;
    private Multilingual dataNameRemarkMultilingual;
    private Multilingual listEnumMultilingual;
    private String dataDescription;
    private String dataNameRemark;
    private String isDatakey;
    private String canSort;
    /**
     * New instances start with filtering set to "Y", while every other String flag starts as null.
     */
    private String canFilter = "Y";
    private String isRequired;
    private String isArray;
    private String isBusinessKey;
    private String value;
    private String listEnum;
    private String editHistory;
    private String type;
    /**
     * Fastjson reads and writes this field under the JSON key "_uid" rather than "uid".
     */
    @JSONField(name = "_uid")
    private String uid;
    private boolean expand;
    private String parentId;
    /**
     * This list is null until it is set, so code that walks the tree must check for null.
     */
    private List<ApiMgmtRequestChildrenModel> childrens;
}
