/*
 * Runs the heap-dump programs end to end against an in-process object-store stub that accepts the
 * test-ak/test-sk pair. Each dump test starts a child JVM from this class's main as the target,
 * waits for its ready line, drives a program at its pid and then inspects what landed in the
 * stub's bucket folder. The shared store is created once before all tests and closed after them.
 */
package com.alibaba.arms.apm.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.arms.apm.heap.attach.HeapAttach;
import com.alibaba.arms.apm.heap.intactheap.IntactHeapMain;
import com.alibaba.arms.apm.heap.oss.OssServer;
import com.alibaba.arms.apm.heap.utils.FileUtil;
import com.alibaba.arms.apm.heap.utils.ZipUtil;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.oss.OssStubServer;

public class HeapDumpProgramsTest {
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String BUCKET = "heap-dumps";
    private static Path store;
    private static OssStubServer oss;
    private static String endpoint;

    /** The target JVM of the dumps. */
    public static void main(String[] args) throws Exception {
        System.out.println("ready");
        // Sleeps long enough to outlive a dump; the tests destroy the process when they finish.
        Thread.sleep(120_000);
    }

    @BeforeClass
    public static void startStore() throws Exception {
        store = Files.createTempDirectory("oss");
        // Port 0 lets the stub pick a free port, which is read back to build the endpoint.
        oss = new OssStubServer(0, store, Collections.singletonMap("test-ak", "test-sk"));
        endpoint = "http://127.0.0.1:" + oss.getPort();
    }

    @AfterClass
    public static void stopStore() {
        oss.close();
    }

    @Test
    public void intactHeapMainDumpsWithJmapAndUploads() throws Exception {
        String dumpId = "1700000000_agent-1";
        Process target = startTarget();
        try {
            // IntactHeapMain runs in its own JVM with the jmap tool module exported to it. The
            // access key id is passed as uniqueId and the secret as traceId, each encrypted by des
            // with the dumpId as key.
            Process main = new ProcessBuilder(JAVA, "--add-modules", "jdk.jcmd", "--add-exports", "jdk.jcmd/sun.tools.jmap=ALL-UNNAMED",
                    "-DdumpPid=" + target.pid(), "-DdumpId=" + dumpId, "-DossPath=dumps/app1", "-DossEndpoint=" + endpoint,
                    "-DossBucket=" + BUCKET, "-DuniqueId=" + des("test-ak", dumpId), "-DtraceId=" + des("test-sk", dumpId), "-Dtoken=sts-token",
                    "-cp", System.getProperty("java.class.path"), IntactHeapMain.class.getName()).inheritIO().start();
            assertTrue(main.waitFor(3, TimeUnit.MINUTES));
        } finally {
            target.destroy();
            // The local dump the program wrote under /tmp/jvmdump is removed whether or not the
            // run passed.
            new File("/tmp/jvmdump/heap_dump_" + dumpId + ".bin").delete();
        }
        Path dir = store.resolve(BUCKET).resolve("dumps/app1");
        // The upload leaves a status object reading 100, a status log with a start line and an end
        // line for each stage, the dump starting with the HPROF header, and a log copy.
        assertEquals("100", Files.readString(dir.resolve("status")));
        assertEquals(Arrays.asList("dump start", "dump end[success]", "upload dump file start", "upload dump file end[success]"),
                Files.readAllLines(dir.resolve("status.txt")));
        assertTrue(Files.readString(dir.resolve("heap_dump_" + dumpId + ".bin"), StandardCharsets.ISO_8859_1).startsWith("JAVA PROFILE 1.0.2"));
        assertTrue(Files.exists(dir.resolve("heap_dump_" + dumpId + ".log.txt")));
    }

    @Test
    public void heapMainAttachesTheNativeAgentAndUploadsTheZippedDump() throws Exception {
        String dumpId = "1700000001_agent-2";
        // The key file is named after the dumpId and sits under logs/; the last assertion checks
        // that the program deleted it.
        File keyFile = writeKey(new File(FileUtil.getAgentDir(), "logs/" + dumpId));
        Process target = startTarget();
        try {
            // HeapMain reads its target from system properties, so they are set before the
            // in-process call and cleared afterwards to keep the later tests unaffected.
            System.setProperty("dumpPid", String.valueOf(target.pid()));
            System.setProperty("dumpId", dumpId);
            HeapMain.main(new String[0]);
        } finally {
            System.clearProperty("dumpPid");
            System.clearProperty("dumpId");
            target.destroy();
        }
        // The expected folder splits the dumpId at the underscore and puts the agent part before
        // the number part.
        Path dir = store.resolve(BUCKET).resolve("agent-2/1700000001");
        assertEquals("begin dump", Files.readString(dir.resolve("agent")));
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("heap_dump.zip")))) {
            assertEquals("heap_dump.bin", zip.getNextEntry().getName());
            // 18 is the length of the HPROF header text, so the first zip entry must begin with
            // exactly that text.
            assertEquals("JAVA PROFILE 1.0.2", new String(zip.readNBytes(18), StandardCharsets.ISO_8859_1));
        }
        assertTrue(Files.list(dir).anyMatch(p -> p.getFileName().toString().startsWith("attach.log")));
        assertFalse(keyFile.exists());
    }

    @Test
    public void heapAttachReportsNoDumpForAPidThatIsNoJvm() throws Exception {
        Process sleep = new ProcessBuilder("sleep", "60").start();
        try {
            // A plain sleep process has no JVM to attach to, so dump must return false without
            // throwing.
            assertFalse(new HeapAttach().dump(String.valueOf(sleep.pid())));
        } finally {
            sleep.destroy();
        }
    }

    @Test
    public void heapMainParsesADumpFromTheStore() throws Exception {
        Path work = Files.createTempDirectory("dump");
        File bin = work.resolve("heap_dump.bin").toFile();
        // Dumps this test JVM's live objects only (the true flag), then renames and zips the file
        // into the heap_dump.zip with a heap_dump.bin entry that the dump flow produces.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(work + "/heap.hprof", true);
        Files.move(work.resolve("heap.hprof"), bin.toPath());
        ZipUtil.zip(bin.getPath(), work + "/heap_dump.zip");
        OssServer upload = new OssServer();
        upload.start(endpoint, "test-ak", "test-sk", BUCKET, null);
        upload.fileUpload("lk@app/parse-1/heap_dump.zip", work + "/heap_dump.zip");
        upload.stopNoCleanKey();
        // HeapMain is run with ossPath naming the uploaded zip and with the key in ossKey; its
        // result.log and parse.log are expected next to the zip.
        writeKey(new File(FileUtil.getAgentDir(), "ossKey"));
        System.setProperty("ossPath", "lk@app/parse-1/heap_dump.zip");
        try {
            HeapMain.main(new String[0]);
        } finally {
            System.clearProperty("ossPath");
        }
        String result = Files.readString(store.resolve(BUCKET).resolve("lk@app/parse-1/result.log"));
        assertTrue(result.startsWith("========Dominator Tree"));
        // The report must name this test method's frame and the String class in source form.
        assertTrue(result.contains(".heapMainParsesADumpFromTheStore(...)"));
        assertTrue(result.contains("java.lang.String\n"));
        assertTrue(Files.exists(store.resolve(BUCKET).resolve("lk@app/parse-1/parse.log")));
    }

    private static Process startTarget() throws Exception {
        Process target = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), HeapDumpProgramsTest.class.getName()).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(target.getInputStream())).readLine());
        return target;
    }

    /**
     * The file has no token line, so clients started from it use long-term keys.
     */
    private static File writeKey(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList("endpoint=" + endpoint, "accessKeyId=test-ak", "accessKeySecret=test-sk", "bucket=" + BUCKET));
        return file;
    }

    /** The input format of the credentials: DES with the dumpId as key, Base64. */
    private static String des(String text, String dumpId) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(Arrays.copyOf(dumpId.getBytes(StandardCharsets.UTF_8), 8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
