/*
 * Takes a full binary heap dump of another JVM by loading the JMap class from a tools.jar bundled
 * as a classpath resource and calling its main method reflectively with a dump option and the
 * target pid. getFile turns that resource into a real file: when the resource sits inside a jar,
 * the file is a tools.jar beside that jar, copied out of the jar if it is missing. dump returns
 * true only when JMap.main returns without throwing; a missing jar or any Throwable, including one
 * from getFile, gives false.
 */
package com.alibaba.arms.apm.heap.intactheap;

import com.alibaba.arms.apm.heap.utils.SimpleLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.ToolProvider;

public class IntactHeapAttach {
    public boolean dump(String pid, String dumpPath) {
        boolean isDump = false;
        try {
            // A null or empty pid returns false without dumping.
            if (pid == null || pid.length() <= 0) {
                SimpleLogger.writeLog("pid err:" + pid);
                return false;
            }

            ToolProvider.getSystemToolClassLoader();
            Class jmapClass = null;
                SimpleLogger.writeLog("use class to load tools.jar");
                File toolsjar = getFile("/tools.jar");
                if (toolsjar != null && toolsjar.exists() == true) {
                    // The loader is closed once JMap.main returns. Its parent is the system class
                    // loader, so JMap is looked up there first and then in the jar.
                    try (URLClassLoader loader = new URLClassLoader(new URL[]{toolsjar.toURI().toURL()})) {
                    SimpleLogger.writeLog(toolsjar.getPath());
                    jmapClass = loader.loadClass("sun.tools.jmap.JMap");
                    Method mainMethod = jmapClass.getMethod("main", String[].class);
                    String[] jmapArgs = new String[2];
                    // The arguments follow the jmap command line: a binary-format dump written to
                    // dumpPath, then the pid last.
                    jmapArgs[0] = "-dump:format=b,file=" + dumpPath;
                    jmapArgs[1] = pid;
                    SimpleLogger.writeLog("jmapArgs:" + jmapArgs[0] + ":" + jmapArgs[1]);
                    // The String[] is wrapped in an Object[] so that invoke passes it as the
                    // single argument of main instead of spreading its elements.
                    Object[] fakeArgs = new Object[1];
                    fakeArgs[0] = jmapArgs;
                    mainMethod.invoke(null, fakeArgs);
                    return true;
                    }
                } else {
                    SimpleLogger.writeLog("fail to get tools.jar");
                    return false;
                }

        } catch (Throwable e) {
            SimpleLogger.writeLog("attachFail:", e);
            e.printStackTrace();
        }
        return isDump;
    }

    private File getFile(String resource) throws Exception {
        // If the resource is not found, getResource returns null and the getPath call throws;
        // dump's catch then turns this into false.
        URL res = getClass().getResource(resource);
        String path = res.getPath();
        SimpleLogger.writeLog("path:"+path);
        SimpleLogger.writeLog("res:"+res.getPath());
        if (path.indexOf("!") > 0) {
            // Example: file:/opt/agent/apm.jar!/tools.jar keeps file:/opt/agent and appends the
            // resource name. The colon step below then strips the scheme, leaving
            // /opt/agent/tools.jar.
            path = path.substring(0, path.substring(0, path.indexOf("!")).lastIndexOf("/")) + resource;
        }
        if (path.indexOf(":") > 0) {
            path = path.substring(path.indexOf(":") + 1);
        }
        File tmpFile = new File(path);
        if (tmpFile.exists() == true) {
            return tmpFile;
        } else {
            File file = null;
            // For a resource inside a jar, the bytes are copied to the sibling path in 1024-byte
            // chunks until read returns -1, so the class loader gets a real file.
            if (res.toString().startsWith("jar:")) {
                file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                try (InputStream input = getClass().getResourceAsStream(resource);
                        OutputStream out = new FileOutputStream(file)) {
                    int read;
                    byte[] bytes = new byte[1024];
                    while ((read = input.read(bytes)) != -1) {
                        out.write(bytes, 0, read);
                    }
                }
            } else {
                // A resource loaded from a directory is used directly at its URL file path.
                file = new File(res.getFile());
            }
            return file;
        }
    }
}
