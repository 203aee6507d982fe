/*
 * Entry point that picks a mode from system properties: a set dumpPid runs dump and upload and
 * wins over ossPath, a set ossPath alone runs parsing, and with neither nothing happens.
 */
package com.alibaba.arms.apm.heap;

import com.alibaba.arms.apm.heap.utils.SimpleLogger;

public class HeapMain {
    public static void main(String[] args) {
        String pidStr = System.getProperty("dumpPid");
        String ossPath = System.getProperty("ossPath");
        if(pidStr != null) {
            SimpleLogger.writeLog("begin dump:" + System.getProperty("dumpId") );
            HeapDumpObserver.dumpAndUpload();
        } else if(ossPath != null) {
            SimpleLogger.writeLog("begin parse:"+ossPath);
            HeapParseObserver.parse(ossPath);
        }
    }
}
