/*
 * Parses a zipped heap dump stored at an object path and writes the analysis next to it. The zip
 * is downloaded into a /tmp directory and unzipped, and JvmtiHeapParser then runs on its own
 * thread while the calling thread polls once a minute, rewriting a status object with the begin
 * and current time. The parser's dominator, thread stack and histogram text are joined into
 * result.log; an existing result.log stops the run before any download. In finally the local log
 * is uploaded as parse.log and the server stopped with stopNoCleanKey.
 */
package com.alibaba.arms.apm.heap;

import com.alibaba.arms.apm.heap.analysis.JvmtiHeapParser;
import com.alibaba.arms.apm.heap.oss.OssServer;
import com.alibaba.arms.apm.heap.utils.CacheUtil;
import com.alibaba.arms.apm.heap.utils.FileUtil;
import com.alibaba.arms.apm.heap.utils.SimpleLogger;
import com.alibaba.arms.apm.heap.utils.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class HeapParseObserver {
    public static boolean parse(String ossPath) {
        // A "/" is needed after position 0: "a/heap.bin" gives ossDir "a", and a path with no
        // directory part is rejected with false.
        if(ossPath == null || ossPath.lastIndexOf("/") <=0 ) {
            SimpleLogger.writeLog("fail to parse, err path:"+ossPath);
            return false;
        }
        final OssServer ossServer = new OssServer();
        String ossDir = ossPath.substring(0,ossPath.lastIndexOf("/"));
        String parseLog = ossDir+"/parse.log";
        String resultLog = ossDir+"/result.log";
        String statusLog = ossDir+"/status";
        String dumpTmpPath =  "/tmp/"+ UUID.randomUUID();
        // The local directory reuses the last segment of ossDir: "x/y/heap_dump.bin" gives ossDir
        // "x/y" and dumpTmpPath "/tmp/y". An ossDir without "/" keeps the random UUID directory.
        if(ossDir.lastIndexOf("/") > 0) {
            dumpTmpPath = "/tmp"+ossDir.substring(ossDir.lastIndexOf("/"));
        }
        final String dumpDir = dumpTmpPath;
        // The parser expects the unzipped archive to hold heap_dump.bin at its top level.
        final String dumpPath = dumpTmpPath + "/heap_dump.bin";
        // Runs on the worker thread and reports through its Boolean result; any Throwable inside
        // is caught, so the FutureTask completes with false rather than an exception.
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                try {
                    JvmtiHeapParser heapParser = new JvmtiHeapParser();
                    boolean isSuc = heapParser.parse(new File(dumpPath));
                    if(isSuc) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(heapParser.getDominator());
                        sb.append(heapParser.getThreadStack());
                        sb.append(heapParser.getHisto());
                        // The three sections are joined with no separators and encoded in the
                        // platform default charset; the unzipped dump is deleted only after the
                        // result upload succeeds.
                        ossServer.putObject(resultLog,new ByteArrayInputStream(sb.toString().getBytes()));
                        File dumpFile = new File(dumpPath);
                        if(dumpFile.exists()) {
                            dumpFile.delete();
                        }
                    }
                } catch (Throwable e) {
                    SimpleLogger.writeLog("fail to parse ",e);
                    // On failure, the entries directly inside the CacheUtil cache directory are
                    // deleted.
                    File f = new File(CacheUtil.getCacheFilePath());
                    if(f.exists() && f.isDirectory()) {
                        File[] children = f.listFiles();
                        for (File child : children) {
                            child.delete();
                        }
                    }
                    return false;
                }

                return true;
            }
        };
        Date begin = new Date();
        DateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        try {
            String agentDir = FileUtil.getAgentDir();
            String ossKeyPath = agentDir +"/ossKey";
            ossServer.start(ossKeyPath);
            // A result already present means this dump was parsed before; the return skips the
            // status write, but finally still uploads the log.
            if(ossServer.isExsitFile(resultLog)) {
                SimpleLogger.writeLog("had result file");
                return false;
            }
            // Status is first written before the download, so it shows the begin time while the
            // zip is fetched.
            ossServer.putObject(statusLog,getStatusInfo(dataFormat,begin));

            File dumpDirFile = new File(dumpDir);
            if (!dumpDirFile.exists() || !dumpDirFile.isDirectory()) {
                dumpDirFile.mkdirs();
            }
            String zipFile = dumpDir+"/heap_dump.zip";
            // If the download fails, nothing is parsed, and the method still ends by returning
            // true after finally.
            boolean isDownload = ossServer.fileDownload(ossPath,zipFile);
            if(isDownload) {
                ZipUtil.unzip(zipFile,dumpDir);
                FutureTask<Boolean> future = new FutureTask<Boolean>(callable);
                (new Thread(future)).start();
                // poll every minute, refreshing the status file while parsing runs
                while(true) {
                    // Sleeping comes before the check, so even a fast parse is noticed only after
                    // at least one minute.
                    Thread.sleep(60*1000);
                    if(future.isDone()) {
                        // get does not block here, since isDone is already true.
                        if(future.get()) {
                            SimpleLogger.writeLog("suc to parse");
                            // Only the zip is deleted on success; the unzipped directory itself is
                            // left in place.
                            File dumpZipFile = new File(zipFile);
                            if(dumpZipFile.exists()) {
                                dumpZipFile.delete();
                            }
                        } else {
                            SimpleLogger.writeLog("fail to write");
                        }
                        break;
                    }
                    else {
                        ossServer.putObject(statusLog,getStatusInfo(dataFormat,begin));
                    }
                }
            }
        } catch (Throwable e) {
            SimpleLogger.writeLog("fail to parse",e);
        }
        finally {
            try {
                ossServer.fileUpload(parseLog,SimpleLogger.getLogPath());
            } catch (Throwable e) {
                SimpleLogger.writeLog("fail to upload parse log ",e);
            }
            ossServer.stopNoCleanKey();
        }
        return true;
    }

    /**
     * The format ends in a space and no newline is added, so the text reads like "yyyy-MM-dd
     * HH:mm:ss : beginyyyy-MM-dd HH:mm:ss : running".
     */
    private static InputStream getStatusInfo(DateFormat dateFormat,Date begin) {
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(begin)+": begin");
        Date now = new Date();
        sb.append(dateFormat.format(now)+": running");
        return new ByteArrayInputStream(sb.toString().getBytes());
    }

    public static void main(String[] args) {
        String ossPath = "LICENSE_KEY@APP_ID/201804031049192.168.5.1/heap_dump.bin";
        HeapParseObserver.parse(ossPath);
    }
}
