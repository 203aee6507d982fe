/*
 * Holds a thread's name and id with a frame list that starts empty; getStackInfoList returns that
 * live list, so frames are appended by the caller.
 */
package com.alibaba.arms.apm.heap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread and its frames, the innermost first.
 */
public class ThreadInfo {
    private final String name;
    private final int id;
    private final List<StackInfo> stackInfoList = new ArrayList<StackInfo>();

    public ThreadInfo(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public List<StackInfo> getStackInfoList() {
        return stackInfoList;
    }
}
