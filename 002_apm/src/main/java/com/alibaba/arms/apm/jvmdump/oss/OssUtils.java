/*
 * Builds the request for one multipart-upload part: partSize bytes read from the stream under the
 * given part number and upload id, wrapped in a request context.
 */
package com.alibaba.arms.apm.jvmdump.oss;

import com.aliyun.oss.model.UploadPartRequest;

import java.io.InputStream;

/**
 * 分片请求构建
 */
public final class OssUtils {

    public static UploadPartRequestContext mkUploadPartRequest(InputStream inputStream, long partSize, int partNumber, String uploadId, String bucket, String key) {
        UploadPartRequest request = new UploadPartRequest(bucket, key, uploadId, partNumber, inputStream, partSize);
        return new UploadPartRequestContext(request);
    }
}
