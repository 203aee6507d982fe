/*
 * Takes a heap dump of a target process and uploads it to an OSS bucket, reporting progress as it
 * goes. The constructor decrypts the access key pair with des3Key and builds a single OssService.
 * dumpAndUpload runs the dump through JvmDumpService into a file under DUMP_FILE_DIR and
 * multipart-uploads that file. At each step it writes a task-state text to status.txt and a code
 * to the status object under the same ossPath. At the end of the call the local dump.log is
 * uploaded and the OssService is closed.
 */
package com.alibaba.arms.apm.jvmdump.core;

import com.alibaba.arms.apm.heap.intactheap.Des;
import com.alibaba.arms.apm.jvmdump.jmap.JvmDumpException;
import com.alibaba.arms.apm.jvmdump.jmap.JvmDumpService;
import com.alibaba.arms.apm.jvmdump.oss.OssMultipartUploadException;
import com.alibaba.arms.apm.jvmdump.oss.OssService;
import com.aliyun.oss.ClientBuilderConfiguration;

import java.util.concurrent.Executors;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeapDumpService {

    private final static Logger log = LoggerFactory.getLogger(HeapDumpService.class);

    private JvmDumpService jvmDumpService = new JvmDumpService();

    private OssService ossService;

    public HeapDumpService(String ossEndPoint, String ossAccessKey, String ossAccessKeySecret, String ossToken, String des3Key) {
        // Decryption happens before the client is built, so OssService receives the decrypted key
        // pair. ossToken is passed through unchanged.
        DecodeDto decodeDto = decode(des3Key, ossAccessKey, ossAccessKeySecret);
        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        ossService = new OssService(
                ossEndPoint,
                decodeDto.getOssAccessKey(),
                decodeDto.getOssAccessKeySecret(),
                ossToken, conf,
                Executors.newScheduledThreadPool(10));
    }

    /**
     * Runs the whole flow for process pid. Each OSS key is ossPath joined with "/" and a fixed
     * name, so ossPath "a/b" gives "a/b/status.txt" and "a/b/status". Failures of the dump or
     * upload are caught and reported through these objects and the log instead of being thrown to
     * the caller.
     */
    public void dumpAndUpload(String pid, String dumpId, String ossBucket, String ossPath) {
        printEnv();

        StopWatch stopWatch = new StopWatch();
        log.info("[Heap_Dump][start]:pid=" + pid + ",dumpId=" + dumpId + ",ossBucket=" + ossBucket + ",ossPath=" + ossPath);
        stopWatch.start();
        boolean success = false;
        // Each step writes the state text with appendUploadLine to status.txt before writing a
        // code with simpleUploadContent to status. The catch branches keep the same order.
        try {
            //0 start node
            uploadStatusLogToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_NEW_FILE, HeapDumpTaskState.DUMP_START.getDesc());
            uploadStatusToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_FILE, "-2");

            //1 dump
            JvmDumpDto jvmDumpDto = jvmDump(pid, dumpId);
            uploadStatusLogToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_NEW_FILE, HeapDumpTaskState.DUMP_SUCCESS.getDesc());
            //2 upload
            uploadStatusLogToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_NEW_FILE, HeapDumpTaskState.UPLOAD_START.getDesc());
            uploadStatusToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_FILE, "-8");
            // Reads the local path that jvmDump built. An OssMultipartUploadException here goes to
            // the upload-failure branch, after UPLOAD_START has already been written.
            uploadDumpFileToOss(jvmDumpDto.getFile(), ossBucket, ossPath, dumpId);
            uploadStatusLogToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_NEW_FILE, HeapDumpTaskState.UPLOAD_SUCCESS.getDesc());
            //upload end
            uploadStatusToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_FILE, "100");

            // This is set only after the final status write, so a throw from any status upload in
            // the try block counts as a failure.
            success = true;
        } catch (JvmDumpException e) { //dump error
            uploadStatusLogToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_NEW_FILE, HeapDumpTaskState.DUMP_FAIL.getDesc());
            uploadStatusToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_FILE, "-3");
            success = false;
        } catch (OssMultipartUploadException e) {
            uploadStatusLogToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_NEW_FILE, HeapDumpTaskState.UPLOAD_FAIL.getDesc());
            uploadStatusToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_FILE, "-7");
            success = false;
        } catch (Throwable e) {
            log.error("unknown error [bug]:", e);
            uploadStatusLogToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_NEW_FILE, HeapDumpTaskState.DUMP_UPLOAD_UNKNOWN.getDesc());
            uploadStatusToOss(ossBucket, ossPath + "/" + Constants.DUMP_STATUS_FILE, "-4");
            success = false;
        } finally {
            stopWatch.stop();
            if (success) {
                log.info("[Heap_Dump][success][" + stopWatch.getTime() + "ms]");
            } else {
                log.info("[Heap_Dump][fail][" + stopWatch.getTime() + "ms]");
            }
            // The finally block runs on every exit, so dump.log is uploaded even after a failed
            // dump. Failures of the log upload and of close are logged and swallowed, so they do
            // not replace an exception already in flight.
            if (ossService != null) {
                try {
                    // DUMP_LOG_TEMP uses the lowercase placeholder ${dumpid}, and replace is
                    // case-sensitive, so the spelling must match exactly. With dumpId "abc" the
                    // key becomes ossPath + "/heap_dump_abc.log.txt".
                    String logPath = ossPath + "/" + Constants.DUMP_LOG_TEMP.replace("${dumpid}", dumpId);
                    ossService.simpleUpload(Constants.DUMP_FILE_DIR + "dump.log", ossBucket, logPath);
                } catch (Throwable e1) {
                    log.error("unknown error[impossible]:", e1);
                } finally {
                    try {
                        // close sits in a nested finally so it still runs when the log upload
                        // throws.
                        ossService.close();
                    } catch (Throwable e2) {
                        log.error("unknown error[impossible]:", e2);
                    }
                }
            } else {
                log.error("unknown error[impossible]");
            }
        }
    }

    /**
     * Logs OS and JVM system properties at the start of each run, so the run's log begins with the
     * environment the dump was taken in.
     */
    private void printEnv() {
        log.info("os.name=" + System.getProperty("os.name"));
        log.info("os.arch=" + System.getProperty("os.arch"));
        log.info("os.version=" + System.getProperty("os.version"));
        log.info("java.version=" + System.getProperty("java.version"));
        log.info("java.vendor=" + System.getProperty("java.vendor"));
        log.info("java.vm.version=" + System.getProperty("java.vm.version"));
        log.info("java.vm.vendor=" + System.getProperty("java.vm.vendor"));
    }

    /**
     * The object name reuses the local file name. For dumpId "abc" and ossPath "a/b" the object is
     * "a/b/heap_dump_abc.bin".
     */
    private void uploadDumpFileToOss(String file, String ossBucket, String ossPath, String dumpId) throws OssMultipartUploadException {
        String providePath = Constants.DUMP_FILE_TEMP.replace("${dumpId}", dumpId);
        String objectName = ossPath + "/" + providePath;
        ossService.multipartUpload(file, ossBucket, objectName);
    }

    /**
     * 用 des3Key 对 ossAccessKey, ossAccessKeySecret 进行解密
     */
    private DecodeDto decode(String des3Key, String encryptedOssAccessKey, String encryptedOssAccessKeySecret) {
        Des des = new Des(des3Key);
        String ossAccessKey = des.getDecryptString(encryptedOssAccessKey);
        String ossAccessKeySecret = des.getDecryptString(encryptedOssAccessKeySecret);
        return new DecodeDto(ossAccessKey, ossAccessKeySecret);
    }

    /**
     * Builds the local path as DUMP_FILE_DIR plus the templated name, for example
     * "/tmp/jvmdump/heap_dump_abc.bin". The path is wrapped and returned only if dump returns
     * without throwing.
     */
    private JvmDumpDto jvmDump(String pid, String dumpId) throws JvmDumpException {
        String providePath = Constants.DUMP_FILE_DIR + Constants.DUMP_FILE_TEMP.replace("${dumpId}", dumpId);
        jvmDumpService.dump(pid, providePath);
        return new JvmDumpDto(providePath);
    }

    /**
     * Writes content as the whole object at ossObjectKey through simpleUploadContent.
     * uploadStatusLogToOss goes through appendUploadLine instead.
     */
    private void uploadStatusToOss(String ossBucket, String ossObjectKey, String content) {
        ossService.simpleUploadContent(ossBucket, ossObjectKey, content);
    }

    private void uploadStatusLogToOss(String ossBucket, String ossObjectKey, String content) {
        ossService.appendUploadLine(ossBucket, ossObjectKey, content);
    }

    /**
     * Carries the decrypted key pair from decode to the constructor.
     */
    public static final class DecodeDto {
        String ossAccessKey;
        String ossAccessKeySecret;

        public DecodeDto(String ossAccessKey, String ossAccessKeySecret) {
            this.ossAccessKey = ossAccessKey;
            this.ossAccessKeySecret = ossAccessKeySecret;
        }

        public String getOssAccessKey() {
            return ossAccessKey;
        }

        public String getOssAccessKeySecret() {
            return ossAccessKeySecret;
        }
    }

    /**
     * Carries the local dump file path from jvmDump to uploadDumpFileToOss.
     */
    public static final class JvmDumpDto {
        String file;

        public JvmDumpDto(String file) {
            this.file = file;
        }

        public String getFile() {
            return file;
        }
    }
}
