package com.alibaba.arms.apm.heap.utils;

import java.io.File;

public class FileUtil {
    /**
     * The folder that holds the jar (or class folder) of this class; its logs/ folder holds the log and the
     * per-dump key files.
     */
    public static String getAgentDir() {
        try {
            return new File(FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getAbsolutePath();
        } catch (Exception e) {
            return new File(".").getAbsolutePath();
        }
    }
}
