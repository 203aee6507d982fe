/*
 * Runs one heap-dump job from start to finish and reports its progress to object storage by
 * overwriting a single status object. uniqueId and traceId are first decrypted with a Des keyed by
 * dumpId, and the result is used as the storage credentials. The current log is uploaded first.
 * Then the dump runs, and on success the dump file is multipart-uploaded and the local copy
 * deleted. A finally block uploads the log again under a timestamped name and stops the server.
 */
package com.alibaba.arms.apm.heap.intactheap;

import com.alibaba.arms.apm.heap.oss.OssServer;
import com.alibaba.arms.apm.heap.utils.SimpleLogger;
import com.alibaba.arms.apm.jvmdump.oss.OssService;
import com.aliyun.oss.ClientBuilderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IntactHeapDumpOperator {
    public static void dumpAndUpload(String pidStr, String dumpId, String uniqueId, String traceId, String ossPath, String ossEndpoint, String ossBucket, String token) {
        SimpleLogger.writeLog("dumpPid:" + pidStr + ", dumpId:" + dumpId + ", ossPath:" + ossPath + ", ossEndpoint:" + ossEndpoint + ", ossBucket:" + ossBucket);
        try {
            // If decryption throws, the error is only logged, and whichever of uniqueId and
            // traceId had not yet been reassigned is passed on as received.
            Des des = new Des(dumpId);
            uniqueId = des.getDecryptString(uniqueId);
            traceId = des.getDecryptString(traceId);

        } catch (Throwable e) {
            SimpleLogger.writeLog(e.fillInStackTrace().toString());
        }
        try {
            // This first log upload uses its own OssServer, which is stopped in finally. A failure
            // here is logged and does not stop the dump.
            OssServer ossServer = new OssServer();
            try {
                ossServer.start(ossEndpoint, uniqueId, traceId, ossBucket, token);
                ossServer.fileUpload(ossPath + "/attach.log", SimpleLogger.getLogPath());
            } finally {
                ossServer.stop();
            }
        } catch (Throwable e) {
            SimpleLogger.writeLog("fail upload log:", e);
        }
        OssServer ossServer = new OssServer();
        try {
            ossServer.start(ossEndpoint, uniqueId, traceId, ossBucket, token);
            IntactHeapAttach intactHeapAttach = new IntactHeapAttach();
            // Example: dumpId 42 writes /tmp/heap_dump_42.bin locally, which is uploaded as
            // ossPath + /heap_dump_42.bin.
            String heapFilePath = "/tmp/heap_dump_" + dumpId + ".bin";
            SimpleLogger.writeLog("ossBucket:" + ossBucket);
            SimpleLogger.writeLog("heapFilePath:" + heapFilePath);
            // The same status object is overwritten at each stage: -2 before the dump, 0 after it,
            // 100 after the upload and -3 in the catch.
            InputStream is = new ByteArrayInputStream("-2".getBytes());
            ossServer.putObject(ossPath + "/status", is);
            is.close();
            boolean isAttach = intactHeapAttach.dump(pidStr, heapFilePath);
            // This value is written whether dump returned true or false. When dump returned false,
            // nothing later changes it.
            InputStream status = new ByteArrayInputStream("0".getBytes());
            ossServer.putObject(ossPath + "/status", status);
            status.close();

            // upload file
            if (isAttach == true) {
                SimpleLogger.writeLog("start to upload");
                // doUpload to oss
                new ClientBuilderConfiguration();
                // The dump file is deleted only after multipartUpload returns. If the upload
                // throws, the file stays on disk and the catch writes -3.
                OssService ossService = new OssService(ossEndpoint, uniqueId, traceId, token);
                try {
                    ossService.multipartUpload(heapFilePath, ossBucket, ossPath + "/heap_dump_" + dumpId + ".bin");
                } finally {
                    ossService.close();
                }
                SimpleLogger.writeLog("finish upload");

                // rm heap file and update status
                File heapFile = new File(heapFilePath);
                if (heapFile.exists() == true) {
                    heapFile.delete();
                }
                status = new ByteArrayInputStream("100".getBytes());
                ossServer.putObject(ossPath + "/status", status);
                status.close();
                SimpleLogger.writeLog("success upload");
            }
        } catch (Throwable fail) {
            SimpleLogger.writeLog("fail dump:", fail);
            InputStream status = new ByteArrayInputStream("-3".getBytes());
            ossServer.putObject(ossPath + "/status", status);
            try {
                status.close();
            } catch (IOException e) {
                // closing an in-memory stream is harmless to ignore
            }
        } finally {
            try {
                // The 14-digit timestamp, precise to the second, gives each run's log its own
                // object name instead of overwriting attach.log.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String timeStr = df.format(new Date());
                try {
                    ossServer.fileUpload(ossPath + "/dumplog" + timeStr, SimpleLogger.getLogPath());
                } finally {
                    ossServer.stop();
                }
            } catch (Throwable e) {
                SimpleLogger.writeLog("fail upload log:", e);
            }
        }
    }
}
