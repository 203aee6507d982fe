/*
 * begin and end bracket one commit scope. begin swaps in a fresh list and returns the enclosing
 * one, and end puts that list back, or clears the thread when there was none, and returns the
 * scope's changes. Nested commits therefore keep separate lists.
 */
package com.drarenor.athena.utils.git.commitaspect;

import com.drarenor.athena.utils.git.CommitWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the design changes made on this thread inside a @GitLabCommit method; outside one
 * nothing is kept.
 */
public class CommitLocal {
    private static final ThreadLocal<List<CommitWrapper>> COMMITS = new ThreadLocal<>();

    public static void add(CommitWrapper commit) {
        List<CommitWrapper> commits = COMMITS.get();
        // A null list means no scope is open, so the change is dropped.
        if (commits != null) {
            commits.add(commit);
        }
    }

    static List<CommitWrapper> begin() {
        List<CommitWrapper> outer = COMMITS.get();
        COMMITS.set(new ArrayList<>());
        return outer;
    }

    static List<CommitWrapper> end(List<CommitWrapper> outer) {
        List<CommitWrapper> commits = COMMITS.get();
        if (outer == null) {
            COMMITS.remove();
        } else {
            COMMITS.set(outer);
        }
        return commits;
    }
}
