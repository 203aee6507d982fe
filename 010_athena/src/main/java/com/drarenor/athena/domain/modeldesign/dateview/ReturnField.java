/*
 * Mutable Lombok data holder for one returned field of a data view, with getters, setters, equals
 * and toString generated.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 回传字段
 */
@Data
@NoArgsConstructor
public class ReturnField {
    private String fieldId;
    private String fieldType;
    private String fullPath;
    private String shortPath;
    private String sourceFieldId;
    private String type;
    private QuoteQueryExt quoteQueryExt;
    private String table;
    /**
     * 关联表名
     */
    private String relateTableName;
    /**
     * Child fields of the same type, so one returned field can head a tree of any depth.
     */
    private List<ReturnField> fields;
    private List<AssociatedField> associatedFields; //引用查询功能关联字段数组
    private String expression;
    /**
     * 是否需要移除的临时标记
     */
    private Boolean needRemove = false;
}
