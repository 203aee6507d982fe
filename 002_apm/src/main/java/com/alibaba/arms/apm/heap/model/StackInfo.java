/*
 * Holds a frame's class signature and method name. The local-variable list starts empty, and
 * getLocalVarList hands out the live list itself, so callers fill it in place rather than through
 * a setter.
 */
package com.alibaba.arms.apm.heap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One frame: class, method and the numbers of the local variables it holds.
 */
public class StackInfo {
    private final String classSignature;
    private final String methodName;
    private final List<Integer> localVarList = new ArrayList<Integer>();

    public StackInfo(String classSignature, String methodName) {
        this.classSignature = classSignature;
        this.methodName = methodName;
    }

    public String getClassSignature() {
        return classSignature;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Integer> getLocalVarList() {
        return localVarList;
    }
}
