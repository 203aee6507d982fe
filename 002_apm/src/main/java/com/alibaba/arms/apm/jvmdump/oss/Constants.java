package com.alibaba.arms.apm.jvmdump.oss;

/**
 * 常量辅助类
 *
 */
public final class Constants {

    /**
     * 分片大小：50MB
     */
    public static final long PART_SIZE = 1024 * 1024 * 50;

    /**
     * true is always multipart upload;
     */
    public static final boolean ALWAYS_MULTIPART_UPLOAD = true;
}
