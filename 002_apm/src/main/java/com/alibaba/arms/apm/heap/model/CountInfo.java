/*
 * Mutable holder of three int counters, for objects, references and GC roots. The constructor sets
 * all three at once, and each can then be read or replaced on its own.
 */
package com.alibaba.arms.apm.heap.model;

public class CountInfo {
    //instance count
    int objCount;
    int refCount;
    int gcRootCount;

    public CountInfo(int objCount, int refCount, int gcRootCount) {
        this.gcRootCount = gcRootCount;
        this.objCount = objCount;
        this.refCount = refCount;
    }

    public int getObjCount() {
        return objCount;
    }

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    public int getGcRootCount() {
        return gcRootCount;
    }

    public void setGcRootCount(int gcRootCount) {
        this.gcRootCount = gcRootCount;
    }
}
