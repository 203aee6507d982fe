/*
 * Each switch method saves the thread's current value in CurThreadInfoUtils, sets the new one and
 * runs the call. In finally it restores the old value, or removes the entry when there was none,
 * so the thread is left as it was even when the call throws. The Runnable forms wrap their action
 * as a Supplier that returns null.
 */
package com.drarenor.athena.utils;

import java.util.function.Supplier;

/**
 * Runs a call with another design version (adpVersion) or version status (adpStatus) on the
 * thread, then restores the thread's own.
 */
public class SwitchAdpVersionUtils {

    public static <T> T switchAdpVersion(String adpVersion, Supplier<T> supplier) {
        String old = CurThreadInfoUtils.getAdpVersion();
        CurThreadInfoUtils.setAdpVersion(adpVersion);
        try {
            return supplier.get();
        } finally {
            // When no version was set before, the entry is removed instead of being set back.
            if (old == null) {
                CurThreadInfoUtils.removeAdpVersion();
            } else {
                CurThreadInfoUtils.setAdpVersion(old);
            }
        }
    }

    public static void switchAdpVersion(String adpVersion, Runnable runnable) {
        switchAdpVersion(adpVersion, () -> {
            runnable.run();
            return null;
        });
    }

    public static <T> T switchAdpStatus(String adpStatus, Supplier<T> supplier) {
        String old = CurThreadInfoUtils.getAdpStatus();
        CurThreadInfoUtils.setAdpStatus(adpStatus);
        try {
            return supplier.get();
        } finally {
            if (old == null) {
                CurThreadInfoUtils.removeAdpStatus();
            } else {
                CurThreadInfoUtils.setAdpStatus(old);
            }
        }
    }

    public static void switchAdpStatus(String adpStatus, Runnable runnable) {
        switchAdpStatus(adpStatus, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Runs the call with no design version and no version status on the thread (unversioned data).
     */
    public static <T> T withTemporaryVersionReset(Supplier<T> supplier) {
        // Nested so that both values are cleared for the call and restored in reverse order:
        // status first, then version.
        return switchAdpVersion(null, () -> switchAdpStatus(null, supplier));
    }

    public static void withTemporaryVersionReset(Runnable runnable) {
        withTemporaryVersionReset(() -> {
            runnable.run();
            return null;
        });
    }
}
