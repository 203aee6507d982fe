/*
 * Writes a binary heap dump of the JVM with the given process id to a file by calling the jmap
 * tool's main method in this process through reflection. dump resolves that main method from the
 * JDK's tools.jar, or from a tools.jar resource on this class's classpath when the JDK loader
 * lacks the class. It then builds the jmap arguments, invokes main and logs the elapsed time; any
 * failure leaves as a JvmDumpException.
 */
package com.alibaba.arms.apm.jvmdump.jmap;

import com.alibaba.arms.apm.jvmdump.core.Constants;
import com.alibaba.arms.apm.jvmdump.utils.JarInJarUrlClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 进行jmap dump操作
 *
 */
public class JvmDumpService {
    private static final Logger log = LoggerFactory.getLogger(JvmDumpService.class);

    public void dump(String jvmPid, String dumpPath) throws JvmDumpException {

        log.info("[Heap_Dump-jvm_dump][start]:pid(" + jvmPid + "),saveq file:" + dumpPath);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        boolean flag = false;
        Throwable throwable = null;
        try {
            Method jMapMainMethod = loadJDKTools_JMap();
            Object[] args = buildJMapMainMethodArgs(jvmPid, dumpPath);
            invokeJMap(jMapMainMethod, args);
            flag = true;
        } catch (Throwable e) {
            flag = false;
            throwable = e;
            // Always throws; the finally block still logs the failure before the exception leaves
            // dump.
            JvmDumpException.throwException(e);
        } finally {
            stopWatch.stop();
            if (flag) {
                log.info("[Heap_Dump-jvm_dump][success][" + stopWatch.getTime() + "ms]");
            } else {
                log.info("[Heap_Dump-jvm_dump][fail][" + stopWatch.getTime() + "ms]", throwable);
            }
        }
    }


    private Method loadJDKTools_JMap() throws ClassNotFoundException, NoSuchMethodException, IOException {
        Class<?> clazz = null;
        Method mainMethod = null;

        File javaHome = new File(System.getProperty("java.home"));//获取jdk目录
        String toolsPath = null;
        // java.home may point at a JDK's embedded jre directory, in which case tools.jar is in the
        // sibling lib directory one level up.
        if (javaHome.getName().equalsIgnoreCase("jre")) {
            toolsPath = "../lib/tools.jar";
        } else {
            toolsPath = "lib/tools.jar";
        }
        URL jdkTools = new File(javaHome, toolsPath).getCanonicalFile().toURI().toURL();
        URL userTools = getClass().getResource("/tools.jar");
        URLClassLoader jdkClassLoader = new URLClassLoader(new URL[]{jdkTools});//加载jdk jmap
        try {
            clazz = jdkClassLoader.loadClass(Constants.JMAP_MAIN_CLASSNAME);
            log.info("[Heap_Dump-jvm_dump]:load jmap class from jdk！");
        } catch (ClassNotFoundException e) {
            // Used only when the JDK loader cannot find the jmap class, for example on a runtime
            // without tools.jar.
            JarInJarUrlClassLoader loader = new JarInJarUrlClassLoader(new URL[]{userTools}, "tools.jar");
            clazz = loader.loadClass(Constants.JMAP_MAIN_CLASSNAME);
            log.info("[Heap_Dump-jvm_dump]:load jmap from Probe！");
        }
        mainMethod = clazz.getMethod("main", new Class<?>[]{String[].class});
        return mainMethod;
    }

    private Object[] buildJMapMainMethodArgs(String jvmPid, String dumpPath) {
        // Example: pid "1234" and path "/tmp/h.hprof" give "-dump:format=b,file=/tmp/h.hprof" then
        // "1234".
        String[] jMapArgs = new String[]{"-dump:format=b,file=" + dumpPath, jvmPid};
        // Wrapping in Object[] makes Method.invoke pass the String[] as main's single parameter
        // rather than as separate arguments.
        return new Object[]{jMapArgs};
    }

    private void invokeJMap(Method jMapMainMethod, Object[] args) throws InvocationTargetException, IllegalAccessException {
        jMapMainMethod.invoke(null, args);
    }


}
