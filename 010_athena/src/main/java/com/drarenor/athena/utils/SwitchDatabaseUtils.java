package com.drarenor.athena.utils;

import java.util.function.Supplier;

/**
 * Runs a call against other databases than the thread's own, then restores the thread's state.
 */
public class SwitchDatabaseUtils {

    /**
     * Runs the call on the standard (not individual-case) databases.
     */
    public static <T> T switchStandardDatabase(Supplier<T> supplier) {
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        CurThreadInfoUtils.setIndividualCase(false);
        try {
            return supplier.get();
        } finally {
            CurThreadInfoUtils.setIndividualCase(individualCase);
        }
    }

    /**
     * Runs the call on the databases of the given branch.
     */
    public static <T> T switchBranchDatabase(String branch, Supplier<T> supplier) {
        String branchKey = CurThreadInfoUtils.getBranchKey();
        CurThreadInfoUtils.setBranchKey(branch);
        try {
            return supplier.get();
        } finally {
            CurThreadInfoUtils.setBranchKey(branchKey);
        }
    }

    /**
     * Runs the call on the individual-case (customised application) databases.
     */
    public static <T> T switchIndividualDatabase(Supplier<T> supplier) {
        Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
        CurThreadInfoUtils.setIndividualCase(true);
        try {
            return supplier.get();
        } finally {
            CurThreadInfoUtils.setIndividualCase(individualCase);
        }
    }

    /**
     * Runs the action on the individual-case databases.
     */
    public static void switchIndividualDatabase(Runnable runnable) {
        switchIndividualDatabase(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Runs the action on the standard databases.
     */
    public static void switchStandardDatabase(Runnable runnable) {
        switchStandardDatabase(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Runs the action on the databases of the given branch.
     */
    public static void switchBranchDatabase(String branch, Runnable runnable) {
        switchBranchDatabase(branch, () -> {
            runnable.run();
            return null;
        });
    }
}
