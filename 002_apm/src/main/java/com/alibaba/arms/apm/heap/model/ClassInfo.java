/*
 * Mutable per-class record of heap statistics set and read through plain accessors. It holds the
 * signature, numeric ids, an array flag, a byte size, an instance count, an instance size, and
 * field name ids with their type codes.
 */
package com.alibaba.arms.apm.heap.model;

public class ClassInfo {
    private String classSignature;
    private int classId;
    private long parentId;
    private boolean isArr;
    private long size;
    private int count;
    private int instanceSize;
    /**
     * Field names are held as long ids and field types as one byte each. Nothing in this class
     * ties the lengths of the two arrays together.
     */
    private long[] fieldName;
    private byte[] fieldType;
    private byte[] staticFieldType;

    public String getClassSignature() {
        return classSignature;
    }

    public void setClassSignature(String classSignature) {
        this.classSignature = classSignature;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public byte[] getFieldType() {
        return fieldType;
    }

    public void setFieldType(byte[] fieldType) {
        this.fieldType = fieldType;
    }

    public long[] getFieldName() {
        return fieldName;
    }

    public void setFieldName(long[] fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isArr() {
        return isArr;
    }

    public void setArr(boolean arr) {
        isArr = arr;
    }

    /**
     * Array classes return size unchanged. Other classes multiply size by count, so size 24 and
     * count 1,000 give 24,000. Because size is a long, the product is computed in long arithmetic
     * rather than int.
     */
    public long getTotalSize() {
        return isArr ? size : size * count;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getInstanceSize() {
        return instanceSize;
    }

    public void setInstanceSize(int instanceSize) {
        this.instanceSize = instanceSize;
    }

    public byte[] getStaticFieldType() {
        return staticFieldType;
    }

    public void setStaticFieldType(byte[] staticFieldType) {
        this.staticFieldType = staticFieldType;
    }
}
