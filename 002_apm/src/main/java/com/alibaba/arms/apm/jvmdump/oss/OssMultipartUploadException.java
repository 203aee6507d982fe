/*
 * Checked exception for OSS upload failures; throwException always throws, passing an
 * OssMultipartUploadException through unchanged and wrapping any other throwable as the cause.
 */
package com.alibaba.arms.apm.jvmdump.oss;

/**
 * oss multipart upload 说明类
 * 
 */
public class OssMultipartUploadException extends Exception {
    public OssMultipartUploadException(Throwable cause) {
        super(cause);
    }

    public static final void throwException(Throwable e) throws OssMultipartUploadException {
        if(e instanceof OssMultipartUploadException) {
            throw (OssMultipartUploadException)e;
        }
        throw new OssMultipartUploadException(e);
    }
}
