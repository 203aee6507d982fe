/*
 * Uploads local files and text to OSS through one client and an executor that the service keeps
 * until close. multipartUpload is the main path: it checks the file and obtains an upload id from
 * claimUploadId. batchUpload then cuts the file into Constants.PART_SIZE (50 MB) parts, runs one
 * PartUpTask per part on the executor, and completes the upload from the collected part ETags or
 * aborts it on any error. simpleUpload and simpleUploadContent send one put request each, and
 * appendUploadLine appends a line at the object's current end. close shuts down the executor first
 * and the client last.
 */
package com.alibaba.arms.apm.jvmdump.oss;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.AppendObjectRequest;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arms oss bucket 上传服务
 *
 */
public class OssService {

    private static final Logger log = LoggerFactory.getLogger(OssService.class);


    /**
     * Created in the constructor and shared by all uploads, including part tasks running on
     * executor threads.
     */
    final private OSS ossClient;

    /**
     * 创建独立线程池，在close之前，一直使用
     */
    private ExecutorService executorService;

    private String endpoint;

    /**
     * Constructors differ in whether a security token is passed, whether client configuration is
     * supplied or default, and whether the executor is supplied or created.
     */
    public OssService(String endpoint, String accessKeyId, String secretAccessKey, ClientBuilderConfiguration config, ExecutorService executorService) {
        ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, secretAccessKey, config);
        this.executorService = executorService;
        this.endpoint = endpoint;
    }

    public OssService(String endpoint, String accessKeyId, String secretAccessKey, String token, ClientBuilderConfiguration config, ExecutorService executorService) {
        ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, secretAccessKey, token, config);
        this.executorService = executorService;
        this.endpoint = endpoint;
    }

    public OssService(String endpoint, String accessKeyId, String secretAccessKey, String token, ExecutorService executorService) {
        ClientBuilderConfiguration config = new ClientBuilderConfiguration();
        ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, secretAccessKey, token, config);
        this.executorService = executorService;
        this.endpoint = endpoint;
    }

    public OssService(String endpoint, String accessKeyId, String secretAccessKey, String token) {
        ClientBuilderConfiguration config = new ClientBuilderConfiguration();
        ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, secretAccessKey, token, config);
        // Own pool of 10 threads, shut down by close; with it, parts upload at most 10 at a time.
        this.executorService = Executors.newScheduledThreadPool(10);
        this.endpoint = endpoint;
    }

    public void multipartUpload(String localFilePath, String bucket, String objectName) throws OssMultipartUploadException {
        log.info("[Heap_Dump-multipart_upload][start]:" + localFilePath + "==>" + endpoint + "/" + bucket + "/" + objectName);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        boolean flag = false;
        Throwable throwable = null;
        try {
            File file = new File(localFilePath);
            // Rejects directories and missing paths before any request, so no upload id is
            // claimed; the generic catch below wraps this IllegalArgumentException.
            if (!file.isFile() || !file.exists()) {
                throw new IllegalArgumentException("localFilePath" + localFilePath + ": is not file or exists!");
            }
            String uploadId = null;

            //初始化上传,获取uploadID
            uploadId = claimUploadId(bucket, objectName);
            //批量上传
            batchUpload(uploadId, Constants.PART_SIZE, file, bucket, objectName);
            flag = true;
        } catch (OssMultipartUploadException e) {
            throwable = e;
            flag = false;
            throw e;
        } catch (Throwable e) {
            throwable = e;
            flag = false;
            OssMultipartUploadException.throwException(e);
        } finally {
            stopWatch.stop();
            if (flag) {
                log.info("[Heap_Dump-multipart_upload][success][" + stopWatch.getTime() + "ms]");
            } else {
                log.error("[Heap_Dump-multipart_upload][fail][" + stopWatch.getTime() + "ms]", throwable);
            }

        }
    }

    /**
     * Sends the file in one PutObject request; a bad path raises the unchecked
     * IllegalArgumentException rather than the declared exception.
     */
    public void simpleUpload(String localFilePath, String bucket, String objectName) throws OssMultipartUploadException {
        File file = new File(localFilePath);
        if (file.isFile() && file.exists()) {
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectName, file);
            putObjectRequest.withProgressListener(new GenericRequestProgressListener<>(putObjectRequest));
            ossClient.putObject(putObjectRequest);
        } else {
            throw new IllegalArgumentException("localFilePath" + localFilePath + ": is not file or exists!");
        }
    }

    public void simpleUploadContent(String bucket, String objectName, String content) {
        ObjectMetadata meta = new ObjectMetadata();
        meta.setContentType("text/plain");
        meta.setContentEncoding("utf-8");
        meta.setObjectAcl(CannedAccessControlList.Default);

        byte[] contentBytes = content.getBytes();
        // The length is the byte count of the encoded content, which differs from the character
        // count for non-ASCII text.
        meta.setContentLength(contentBytes.length);
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectName, new ByteArrayInputStream(contentBytes), meta);
        putObjectRequest.withProgressListener(new GenericRequestProgressListener<>(putObjectRequest));
        ossClient.putObject(putObjectRequest);
    }

    public void appendUploadLine(String bucket, String objectName, String line) {
        // Makes each call add one terminated line; a line already ending with the platform
        // separator is sent as is.
        if(!line.endsWith(System.getProperty("line.separator"))) {
            line += System.getProperty("line.separator");
        }
        // appendObject
        final AppendObjectRequest appendObjectRequest = new AppendObjectRequest(bucket, objectName, new ByteArrayInputStream(line.getBytes()));
        ObjectMetadata objectMetadata = null;
        try {
            // The append position must equal the object's current length, e.g. an object of 120
            // bytes takes the next line at offset 120.
            objectMetadata = ossClient.getObjectMetadata(bucket, objectName);
            appendObjectRequest.setPosition(objectMetadata.getContentLength());
        } catch (OSSException e) {
            // When the metadata lookup throws OSSException, the append starts at position 0, the
            // position an appendable object begins with.
            appendObjectRequest.setPosition(0L);
        } finally {
            ossClient.appendObject(appendObjectRequest);
        }
    }

    /**
     * 释放线程池和ossClient
     */
    public void close() {
        //避免重复释放
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets queued and running tasks finish but accepts no new ones.
            executorService.shutdown();
        }

        try {
            // Waits at most 10 seconds; then shutdownNow interrupts running tasks and returns
            // queued ones, which are dropped unrun.
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                List<Runnable> waitToExecuteTaskList = executorService.shutdownNow();
                for (Runnable runnable : waitToExecuteTaskList) {
                    //ignore
                }
            }


        } catch (InterruptedException e) {
            List<Runnable> waitToExecuteTaskList = executorService.shutdownNow();
            for (Runnable runnable : waitToExecuteTaskList) {
                //ignore
            }
        } finally {

            // In finally, so the client is shut down even when the wait is interrupted.
            if (ossClient != null) {
                ossClient.shutdown();
            }

        }
    }

    /**
     * 初始化分片上传
     *
     * @param bucket
     * @param key
     * @return uploadId
     * @throws OssMultipartUploadException
     */
    final private String claimUploadId(String bucket, String key) throws OssMultipartUploadException {
        try {
            InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key);
            // The returned upload id ties together every later part, complete and abort request
            // for this object.
            InitiateMultipartUploadResult upResult = ossClient.initiateMultipartUpload(request);
            return upResult.getUploadId();
        } catch (Throwable e) {
            OssMultipartUploadException.throwException(e);
            // Never reached, since throwException always throws; Java still needs a return on this
            // path.
            return null;
        }
    }

    /**
     * 批量上传
     *
     * @param uploadId
     * @param partSize
     * @param file
     * @param bucketName
     * @param objectName
     * @throws OssMultipartUploadException
     */
    private void batchUpload(final String uploadId, long partSize, File file, String bucketName, String objectName) throws OssMultipartUploadException {
        // Declared before try so finally can close the part streams even when setup stops partway.
        Collection<UploadPartRequestContext> uploadPartRequestContextCollection = null;


        try {

            List<PartETag> partETags = Collections.synchronizedList(new ArrayList<PartETag>());

            // 计算分片数量
            long fileLength = file.length();
            // Ceiling division: a 120 MB file with 50 MB parts gives 120 / 50 = 2, plus 1 for the
            // 20 MB remainder, so 3 parts; an empty file gives 0.
            int partCount = (int) (fileLength / partSize);
            if (fileLength % partSize != 0) {
                partCount++;
            }


            Collection<Callable<PartETag>> tasks = new ArrayList<Callable<PartETag>>(partCount);

            uploadPartRequestContextCollection = new ArrayList<UploadPartRequestContext>(partCount);
            final CountDownLatch latch = new CountDownLatch(partCount);//等待所有分片任务结束

            //创建分片上传请求
            for (int i = 0; i < partCount; i++) {
                long startPos = i * partSize;
                // Only the last part is shorter: in the 120 MB example, part index 2 starts at 100
                // MB and takes the remaining 20 MB.
                long curPartSize = (i + 1 == partCount) ? (fileLength - startPos) : partSize;
                //创建上传流对象，流在上传结束后统一关闭
                InputStream inputStream = new FileInputStream(file);
                // Each part reads through its own stream moved to its start offset, so concurrent
                // parts never share a file position; part numbers are 1-based.
                inputStream.skip(startPos);
                UploadPartRequestContext uploadPartRequestContext = OssUtils.mkUploadPartRequest(inputStream, curPartSize, i + 1, uploadId, bucketName, objectName);
                uploadPartRequestContextCollection.add(uploadPartRequestContext);
            }

            // 执行分片上传
            for (UploadPartRequestContext context : uploadPartRequestContextCollection) {
                // Every listener gets the shared context collection so it can count finished parts
                // across the whole upload.
                context.withProgressListener(new UploadPartRequestProgressListener(uploadId, file, context, uploadPartRequestContextCollection));
                Callable<PartETag> task = new PartUpTask(context.getUploadPartRequest(), ossClient, latch);
                tasks.add(task);
            }

            // Blocks until every task ends or 30 minutes pass, cancelling any unfinished; futures
            // return in task order, i.e. ascending part number.
            List<Future<PartETag>> futureList = executorService.invokeAll(tasks, 30, TimeUnit.MINUTES);

            for (Future<PartETag> future : futureList) {
                // get throws ExecutionException for a failed part and CancellationException for a
                // timed-out one, which sends control to the abort path.
                partETags.add(future.get());
            }

            //等待线程全部结束
            latch.await(30, TimeUnit.MINUTES);

            // One ETag per part, in part-number order, tells OSS how to assemble the object.
            CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(bucketName, objectName, uploadId, partETags);
            ossClient.completeMultipartUpload(completeMultipartUploadRequest);

        } catch (Throwable e) {
            try {
                // Abort discards the uploaded parts; an abort failure is only logged so the
                // original error is the one thrown.
                ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, objectName, uploadId));
            } catch (Throwable abortError) {
                log.warn("[Heap_Dump-multipart_upload][abort fail]", abortError);
            }
            OssMultipartUploadException.throwException(e);

        } finally {
            try {
                if (uploadPartRequestContextCollection != null) {
                    for (UploadPartRequestContext context : uploadPartRequestContextCollection) {
                        // Every part stream is closed on success and on failure; a close
                        // IOException is thrown as OssMultipartUploadException.
                        context.getUploadPartRequest().getInputStream().close();
                    }
                }
            } catch (IOException e) {
                OssMultipartUploadException.throwException(e);
            }
        }
    }
}
