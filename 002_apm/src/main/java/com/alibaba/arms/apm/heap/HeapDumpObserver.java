/*
 * Dumps the heap of the process named by the dumpPid system property and uploads it through
 * OssServer under a path built from the dumpId property. The id is split into a time and an agent
 * part, and an "agent" marker object under agentId/time/ is checked and then written before any
 * dump, so a second run for the same id stops early. HeapAttach does the dump; the fixed /tmp dump
 * file is zipped, uploaded and deleted. Every path that gets past the id check ends by uploading
 * the log and stopping the server in finally.
 */
package com.alibaba.arms.apm.heap;

import com.alibaba.arms.apm.heap.attach.HeapAttach;
import com.alibaba.arms.apm.heap.oss.OssServer;
import com.alibaba.arms.apm.heap.utils.FileUtil;
import com.alibaba.arms.apm.heap.utils.SimpleLogger;
import com.alibaba.arms.apm.heap.utils.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HeapDumpObserver {
    public static void dumpAndUpload() {
        String pidStr = System.getProperty("dumpPid");
        String dumpId = System.getProperty("dumpId");
        String agentId = null;
        String time = null;
        boolean parseDumpId = false;
        if(dumpId!=null) {
            // The split is at the first underscore, and it must come after position 0: "T_A_B"
            // gives time "T", agentId "A_B" and path "A_B/T/", while "_x" is not parsed.
            int ipIndex = dumpId.indexOf("_");
            if(ipIndex>0) {
                agentId = dumpId.substring(ipIndex+1);
                time = dumpId.substring(0,ipIndex);
                parseDumpId = true;
            }
        }
        String agentDir = FileUtil.getAgentDir();
        String ossKeyPath = agentDir +"/logs/"+dumpId;
        // When the id can't be parsed, only the log is uploaded, as dumpId/attach.log, with no
        // dump attempted.
        if(!parseDumpId) {
            SimpleLogger.writeLog("fail parse dumpId:"+dumpId);
            OssServer ossServer = new OssServer();
            try {
                ossServer.start(ossKeyPath);
                ossServer.fileUpload(dumpId+"/attach.log",SimpleLogger.getLogPath());
            } catch (Throwable e) {
                SimpleLogger.writeLog("fail upload log:",e);
            }
            ossServer.stop();
            return;
        }
        String path = agentId+"/"+time+"/";
        OssServer ossServer = new OssServer();
        try {
            ossServer.start(ossKeyPath);
            String agentPath = path + "agent";
            // An existing marker means an earlier run for this id already began; the return still
            // passes through finally, so the log is uploaded and the server stopped.
            if(ossServer.isExsitFile(agentPath)) {
                SimpleLogger.writeLog("fail to dump,had dumped");
                return;
            }
            // The marker is written before attaching, so it stays in place even if the dump then
            // fails.
            InputStream is = new ByteArrayInputStream("begin dump".getBytes());
            ossServer.putObject(agentPath,is);
            HeapAttach heapAttach = new HeapAttach();
            boolean isAttach = heapAttach.dump(pidStr);
            // A failed attach skips zipping and upload, and only the log goes up in finally.
            if(isAttach) {
                // Fixed local paths: the zip reads heap_dump.bin from /tmp, and both files are
                // removed after the upload.
                String heapFilePath = "/tmp/heap_dump.bin";
                String heapZipFilePath = "/tmp/heap_dump.zip";
                ZipUtil.zip(heapFilePath,heapZipFilePath);
                ossServer.fileUpload(path+"heap_dump.zip",heapZipFilePath);

                File heapFile = new File(heapFilePath);
                if(heapFile.exists()) {
                    heapFile.delete();
                }
                File heapZipFile = new File(heapZipFilePath);
                if(heapZipFile.exists()) {
                    heapZipFile.delete();
                }
                SimpleLogger.writeLog("suc upload");
            }
        } catch (Throwable e) {
            SimpleLogger.writeLog("fail dump:",e);
        }finally {
            try {
                // The 14-digit timestamp suffix gives each log upload its own object name under
                // the same path.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String timeStr = df.format(new Date());
                ossServer.fileUpload(path+"attach.log"+timeStr,SimpleLogger.getLogPath());
            } catch (Throwable e) {
                SimpleLogger.writeLog("fail upload log:",e);
            }
            try {
                ossServer.stop();
            } catch (Throwable e) {
                SimpleLogger.writeLog("fail stop oss server:",e);
            }
        }
    }
}
