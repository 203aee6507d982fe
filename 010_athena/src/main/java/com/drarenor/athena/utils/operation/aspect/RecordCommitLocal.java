/*
 * Keeps a per-thread stack of record lists: begin pushes an empty list and returns the previous
 * one, add appends to the current list, and end returns the current list and restores the saved
 * one.
 */
package com.drarenor.athena.utils.operation.aspect;

import com.drarenor.athena.utils.operation.OperationRecordWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the changes made on this thread inside an @OperationRecordCommit method; outside one
 * nothing is kept.
 */
public class RecordCommitLocal {
    private static final ThreadLocal<List<OperationRecordWrapper>> RECORDS = new ThreadLocal<>();

    /**
     * Outside a begin/end pair the thread has no list, so the record is dropped.
     */
    public static void add(OperationRecordWrapper record) {
        List<OperationRecordWrapper> records = RECORDS.get();
        if (records != null) {
            records.add(record);
        }
    }

    static List<OperationRecordWrapper> begin() {
        List<OperationRecordWrapper> outer = RECORDS.get();
        RECORDS.set(new ArrayList<>());
        return outer;
    }

    static List<OperationRecordWrapper> end(List<OperationRecordWrapper> outer) {
        List<OperationRecordWrapper> records = RECORDS.get();
        if (outer == null) {
            // remove clears the thread's entry, so pooled threads carry no list into later work.
            RECORDS.remove();
        } else {
            RECORDS.set(outer);
        }
        return records;
    }
}
