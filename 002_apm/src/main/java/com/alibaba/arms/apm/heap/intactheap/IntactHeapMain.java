/*
 * Command-line entry point that reads the dump job from -D system properties. When dumpPid is set,
 * it runs HeapDumpService.dumpAndUpload with the storage endpoint, credentials, bucket and path,
 * and then ends the JVM.
 */
package com.alibaba.arms.apm.heap.intactheap;

import com.alibaba.arms.apm.jvmdump.core.HeapDumpService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntactHeapMain {
    private static final Logger log = LoggerFactory.getLogger(IntactHeapMain.class);

    public static void main(String[] args) {

        String pidStr = System.getProperty("dumpPid");

        String dumpId = System.getProperty("dumpId");
        String ossPath = System.getProperty("ossPath");
        String ossEndpoint = System.getProperty("ossEndpoint");
        String ossBucket = System.getProperty("ossBucket");
        String uniqueId = System.getProperty("uniqueId");
        String traceId = System.getProperty("traceId");
        System.getProperty("licenseKey");
        System.getProperty("agentId");
        String token = System.getProperty("token");

        log.info("pid=" + pidStr);
        log.info("dumpId=" + dumpId);

        if (pidStr != null) {
            HeapDumpService heapDumpService = new HeapDumpService(ossEndpoint, uniqueId, traceId, token, dumpId);
            heapDumpService.dumpAndUpload(pidStr, dumpId, ossBucket, ossPath);
            // The explicit exit ends the process even if threads started by the service are still
            // running.
            System.exit(0);
        } else {
            // Without dumpPid nothing is dumped: a fixed marker is printed and main returns
            // normally.
            System.out.println(111);
        }

    }
}
