package com.alibaba.arms.apm.heap.model;

/**
 * One row of the dominator tree (or one local variable): depth below a top entry, number, retained size, class
 * name and the field of the row above that leads to it.
 */
public class ObjectRefInfo {
    private final int depth;
    private final int num;
    private final long retainSize;
    private final String className;
    private final String fieldName;

    public ObjectRefInfo(int depth, int num, long retainSize, String className, String fieldName) {
        this.depth = depth;
        this.num = num;
        this.retainSize = retainSize;
        this.className = className;
        this.fieldName = fieldName;
    }

    public int getDepth() {
        return depth;
    }

    public int getNum() {
        return num;
    }

    public long getRetainSize() {
        return retainSize;
    }

    public String getClassName() {
        return className;
    }

    public String getFieldName() {
        return fieldName;
    }
}
