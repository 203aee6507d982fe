package com.alibaba.arms.apm.heap.utils;

public class CacheUtil {
    /** The scratch folder under the agent folder, cleared after a failed parse. */
    public static String getCacheFilePath() {
        return FileUtil.getAgentDir() + "/cache";
    }
}
