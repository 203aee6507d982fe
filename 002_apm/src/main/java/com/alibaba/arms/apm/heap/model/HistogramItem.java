/*
 * Per-class tally for a heap histogram: each add counts one instance and adds its size, so adds of
 * 16 and 24 leave 2 instances and 40 bytes.
 */
package com.alibaba.arms.apm.heap.model;

/**
 * Instances and shallow bytes of one class.
 */
public class HistogramItem {
    private final String className;
    private long instance;
    private long bytes;

    public HistogramItem(String className) {
        this.className = className;
    }

    public void add(long size) {
        instance++;
        bytes += size;
    }

    public long getInstance() {
        return instance;
    }

    public long getBytes() {
        return bytes;
    }

    public String getClassName() {
        return className;
    }
}
