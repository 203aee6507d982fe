/*
 * Attaches to a local JVM by pid through the Attach API, loaded by reflection, and loads the
 * native library libheap_dump.so into it. The API classes come from the system class loader when
 * the jdk.attach module is present, otherwise from the ToolProvider tool loader, and if that is
 * null, from a tools.jar found beside this class's jar. dump lists the running VMs and calls
 * attach only for a listed id equal to the pid; attach detaches in finally, whether or not loading
 * the library succeeds. getFile turns a resource into a file on disk, copying it out of the jar
 * when it isn't already there.
 */
package com.alibaba.arms.apm.heap.attach;

import com.alibaba.arms.apm.heap.utils.SimpleLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import javax.tools.ToolProvider;

public class HeapAttach {
    public boolean dump(String pid) {
        boolean isDump = false;
        URLClassLoader loader = null;
        try {
            if(pid!=null && pid.length()>0) {
                // ModuleLayer is a Java 9+ API, so this line needs a Java 9+ runtime.
                ClassLoader toolsLoader = ModuleLayer.boot().findModule("jdk.attach").isPresent() ? ClassLoader.getSystemClassLoader() : ToolProvider.getSystemToolClassLoader();
                Class virtualMachine = null;
                Class virtualMachineDescriptor = null;
                if(toolsLoader==null) {
                    SimpleLogger.writeLog("use class to load tools.jar");
                    File toolsjar = getFile("/tools.jar");
                    if(toolsjar!=null && toolsjar.exists()) {
                        loader = new URLClassLoader(new URL[] { toolsjar.toURI().toURL() });
                        virtualMachine = loader.loadClass("com.sun.tools.attach.VirtualMachine");
                        virtualMachineDescriptor = loader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");
                    } else {
                        SimpleLogger.writeLog("fail to get tools.jar");
                        return false;
                    }
                } else {
                    virtualMachine = toolsLoader.loadClass("com.sun.tools.attach.VirtualMachine");
                    virtualMachineDescriptor = toolsLoader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");
                }
                // list is static, so it is invoked with a null receiver; id on each descriptor
                // gives the process id string compared below.
                Method listMethod = virtualMachine.getMethod("list");
                Object list = listMethod.invoke(null);
                Method idMethod = virtualMachineDescriptor.getMethod("id");
                if(list instanceof List) {
                    boolean isAttach = false;
                    boolean exeAttach = false;
                    List allJavaProcesses = (List)list;
                    StringBuilder sb = new StringBuilder();
                    // sb collects every listed id, such as "123|456|", only for the failure log.
                    for(Object o : allJavaProcesses) {
                        Object idObj = idMethod.invoke(o);
                        sb.append((String)idObj+"|");
                        if (pid.equals((String)idObj)) {
                            if(attach(pid)) {
                                isDump = true;
                                isAttach = true;
                                exeAttach = true;
                            }
                        }
                    }
                    // Logged when the pid isn't among the listed VMs or attach returned false.
                    if(!isAttach) {
                        SimpleLogger.writeLog("fail attach err,pid:"+pid+",exeAttach:"+exeAttach+",pids:"+sb.toString());
                    }
                }
            } else {
                SimpleLogger.writeLog("pid err:"+pid);
            }
            // Returning inside try still runs finally, so a loader built from tools.jar is closed
            // on every path.
            return isDump;
        } catch (Throwable e) {
            SimpleLogger.writeLog("attachFail:",e);
        } finally {
            if (loader != null) {
                try {
                    loader.close();
                } catch (Exception e) {
                    SimpleLogger.writeLog("attachFail:",e);
                }
            }
        }
        return isDump;
    }

    /**
     * Resolves the Attach API again on its own, closing its own tools.jar loader in finally;
     * exceptions from attaching propagate to dump's catch, which logs them and returns the current
     * isDump.
     */
    private boolean attach(String pid) throws Exception{
        File file = getFile("/libheap_dump.so");
        if(file!=null && file.exists()) {
               String path = file.getAbsolutePath();
                SimpleLogger.writeLog("so path::"+path);
            ClassLoader toolsLoader = ModuleLayer.boot().findModule("jdk.attach").isPresent() ? ClassLoader.getSystemClassLoader() : ToolProvider.getSystemToolClassLoader();
            Class virtualMachine = null;
            Class virtualMachineDescriptor = null;
            URLClassLoader loader = null;
            if (toolsLoader == null) {
                File toolsjar = getFile("/tools.jar");
                if (toolsjar != null && toolsjar.exists()) {
                    loader = new URLClassLoader(new URL[]{toolsjar.toURI().toURL()});
                    virtualMachine = loader.loadClass("com.sun.tools.attach.VirtualMachine");
                } else {
                    SimpleLogger.writeLog("fail to get tools.jar");
                    return false;
                }
            } else {
                virtualMachine = toolsLoader.loadClass("com.sun.tools.attach.VirtualMachine");
            }
            try {
                Method attachMethod = virtualMachine.getMethod("attach",String.class);
                Object vm = attachMethod.invoke(null,pid);
                try {
                    // The library is loaded by absolute path; detach runs in finally, even if
                    // loadAgentPath throws.
                    Method loadAgentPath = virtualMachine.getMethod("loadAgentPath",String.class);
                    loadAgentPath.invoke(vm,path);
                } finally {
                    virtualMachine.getMethod("detach").invoke(vm);
                }
            } finally {
                if (loader != null) {
                    loader.close();
                }
            }
            return true;
        }else {
            SimpleLogger.writeLog("err file path::"+file.getAbsolutePath());
        }
        return false;

    }

    /**
     * For a resource inside a jar, the path is resolved to the same file name beside the jar:
     * "file:/opt/agent/heap.jar!/tools.jar" becomes "file:/opt/agent/tools.jar", then the text up
     * to the first ":" is stripped to give "/opt/agent/tools.jar".
     */
    private File getFile(String resource) throws Exception{
        URL res = this.getClass().getResource(resource);
        String path = res.getPath();
        if (path.indexOf("!") > 0) {
            // resolve the resource next to the containing jar
            path = path.substring(0, path.substring(0, path.indexOf("!")).lastIndexOf("/")) + resource;
        }
        if (path.indexOf(":") > 0) {
            path = path.substring(path.indexOf(":") + 1);
        }
        File tmpFile = new File(path);
        File file = null;
        // A file already beside the jar is used as is; otherwise the jar entry is copied there in
        // 1 KB chunks, and try-with-resources closes both streams.
        if(tmpFile.exists()) {
            file = tmpFile;
        } else if (res.toString().startsWith("jar:")) {
            InputStream input = this.getClass().getResourceAsStream(resource);
            file = new File(path);
            if(!file.exists()) {
                file.createNewFile();
            }
            try (input; OutputStream out = new FileOutputStream(file)) {
                int read = 0;
                byte[] bytes = new byte[1024];

                while ((read = input.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
            }
        } else {
            // For a resource outside any jar, the file comes from the URL's own file part.
            file = new File(res.getFile());
        }
        return file;

    }
}
