/*
 * Uploads one part with the shared OSS client and returns its ETag for the completion request. The
 * latch is counted down in finally, so it drops by exactly one per task whether the upload
 * succeeds or throws, and the batch waiting on it sees every finished part.
 */
package com.alibaba.arms.apm.jvmdump.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * 分片上传任务
 *
 */
@SuppressWarnings("Duplicates")
public class PartUpTask implements Callable<PartETag> {

    private UploadPartRequest uploadPartRequest;
    private OSS ossClient;
    private CountDownLatch latch;

    public PartUpTask(UploadPartRequest uploadPartRequest, OSS ossClient, CountDownLatch latch) {
        this.uploadPartRequest = uploadPartRequest;
        this.ossClient = ossClient;
        this.latch = latch;
    }

    @Override
    public PartETag call() throws Exception {
        try {
            UploadPartResult uploadPartResult = ossClient.uploadPart(uploadPartRequest);
            return uploadPartResult.getPartETag();
        }
        finally {
            latch.countDown();//完成一个分片任务
        }
    }
}
