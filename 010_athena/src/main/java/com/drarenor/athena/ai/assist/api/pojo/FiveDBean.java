/*
 * Holds the innermost nested element, the type that FourDBean lists as children: name, note and a
 * field list, with no child list below it, plus non-null, object and array flags. The explicit
 * boolean methods give each flag a get-prefixed reader and two writers.
 */
package com.drarenor.athena.ai.assist.api.pojo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Setters here return void, since chain accessors are not enabled.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FiveDBean implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * 名称
     */
    private String name;
    /**
     * 描述
     */
    private String note;
    /**
     * 字段列表
     */
    private List<FieldBean> fiveDfList;
    /**
     * 非空
     */
    private boolean notNull;
    /**
     * 是否对象
     */
    private boolean isPojo;
    /**
     * 是否数组
     */
    private boolean isArray;

    /**
     * 得到 非空
     */
    public boolean getNotNull() {
        // Reads the flag under the get-prefixed name, so bean introspection sees property notNull.
        return notNull;
    }

    /**
     * 设置 非空 true
     */
    public void setNotNull() {
        // Sets the flag to true; only setNotNull(false) clears it again.
        this.notNull = true;
    }

    /**
     * 设置 非空
     */
    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    /**
     * 得到 是否对象
     */
    public boolean getIsPojo() {
        // Keeps the full field name, so introspection names the property isPojo.
        return isPojo;
    }

    /**
     * 设置 是否对象 true
     */
    public void setIsPojo() {
        // One-way setter; resetting needs the boolean overload.
        this.isPojo = true;
    }

    /**
     * 设置 是否对象
     */
    public void setIsPojo(boolean isPojo) {
        this.isPojo = isPojo;
    }

    /**
     * 得到 是否数组
     */
    public boolean getIsArray() {
        return isArray;
    }

    /**
     * 设置 是否数组 true
     */
    public void setIsArray() {
        // Only sets the array flag; the overload below can clear it.
        this.isArray = true;
    }

    /**
     * 设置 是否数组
     */
    public void setIsArray(boolean isArray) {
        this.isArray = isArray;
    }
}
