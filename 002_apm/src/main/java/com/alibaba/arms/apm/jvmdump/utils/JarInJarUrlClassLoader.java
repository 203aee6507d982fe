/*
 * Loads classes either from ordinary file URLs, through the standard URLClassLoader search, or
 * from a jar nested inside another jar. For each non-file URL, findClass opens the outer jar,
 * streams the inner entry named by jarFileName and scans it for the requested class file, then
 * defines the class from the bytes readClassData collects. For file URLs, the superclass does the
 * search, and a miss there is logged before the next URL is tried.
 */
package com.alibaba.arms.apm.jvmdump.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarInJarUrlClassLoader extends URLClassLoader {

    private static final Logger log = LoggerFactory.getLogger(JarInJarUrlClassLoader.class);

    /**
     * Entry name of the inner jar inside each non-file URL's outer jar; the same name is used for
     * every such URL.
     */
    private String jarFileName;

    /**
     * @param urls        URLs to search for classes
     * @param jarFileName name of the nested jar to search inside non-file URLs
     */
    public JarInJarUrlClassLoader(URL[] urls, String jarFileName) {
        super(urls);
        this.jarFileName = jarFileName;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] classBytes = null;
        for (URL url : getURLs()) {
            // Any URL not starting with file: is cast to JarURLConnection, so it must be a jar:
            // URL or the cast throws ClassCastException.
            if (!url.toString().startsWith("file:")) {
                // the URL points into an outer jar; read the class from the nested jar entry
                try {
                    JarURLConnection jarURLConnection = (JarURLConnection) url.openConnection();
                    JarFile jarFile = jarURLConnection.getJarFile();
                    JarEntry jarEntry = jarFile.getJarEntry(jarFileName);
                    try (InputStream is = jarFile.getInputStream(jarEntry);
                            JarInputStream jarInputStream = new JarInputStream(is)) {

                    // For example com.foo.Bar becomes com/foo/Bar.class, the path compared against
                    // each inner entry.
                    String location = name.replace('.', '/') + ".class";
                    ZipEntry entry;
                    while ((entry = jarInputStream.getNextEntry()) != null) {
                        String entryName = entry.getName();
                        if (entryName.toLowerCase().endsWith(".class")
                                && entryName.equals(location)) {
                            classBytes = readClassData(jarInputStream);
                        }
                    }
                    // A miss in this nested jar throws at once instead of moving on to later URLs.
                    if (classBytes == null || classBytes.length == 0) {
                        log.info("load class[fail]:" + name + " from " + url.toString());
                        throw new ClassNotFoundException(name);
                    }
                    log.info("load class[success]:" + name + " from " + url.toString());
                    return defineClass(name, classBytes, 0, classBytes.length);
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            } else {
                try {
                    // The superclass searches all of this loader's URLs, not only the current one;
                    // a miss is logged and the loop continues.
                    return super.findClass(name);
                } catch (ClassNotFoundException e) {
                    log.info("load class[fail]:" + name + " from " + url.toString());
                }
            }
        }
        throw new ClassNotFoundException(name);
    }

    private byte[] readClassData(JarInputStream jarInputStream) throws IOException {
        ByteArrayOutputStream classData = new ByteArrayOutputStream();
        // ZipInputStream-based streams report 0 once the current entry is fully read, which ends
        // the loop at the class's last byte.
        while (jarInputStream.available() != 0) {
            byte[] buffer = new byte[jarInputStream.available()];
            int readSize = jarInputStream.read(buffer, 0, buffer.length);
            if (readSize < 0) {
                break;
            }
            classData.write(buffer, 0, readSize);
        }
        return classData.toByteArray();
    }
}
