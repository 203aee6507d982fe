/*
 * Packs one file into a single-entry zip and unpacks a zip into a folder. zip names the entry
 * after the source file's bare name, so its folder part is dropped. unzip resolves every entry
 * against the canonical target folder.
 */
package com.alibaba.arms.apm.heap.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /** Writes zipFile holding srcFile as one entry named after the file. */
    public static void zip(String srcFile, String zipFile) throws IOException {
        File src = new File(srcFile);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
             InputStream in = new FileInputStream(src)) {
            out.putNextEntry(new ZipEntry(src.getName()));
            in.transferTo(out);
            out.closeEntry();
        }
    }

    /** Extracts every file entry of zipFile into destDir; entries that would leave destDir are refused. */
    public static void unzip(String zipFile, String destDir) throws IOException {
        File dest = new File(destDir).getCanonicalFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File target = new File(dest, e.getName()).getCanonicalFile();
                // Comparing canonical paths catches names such as ../x that resolve outside the
                // folder. The unzip stops at the first such entry, and entries written before it
                // stay on disk.
                if (!target.toPath().startsWith(dest.toPath())) {
                    throw new IOException("bad zip entry: " + e.getName());
                }
                if (e.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    // Copies only the current entry's bytes, because the zip stream ends each read
                    // at the entry boundary; an existing file is overwritten.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
