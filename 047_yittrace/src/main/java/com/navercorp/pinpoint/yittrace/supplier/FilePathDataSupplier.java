/*
 * Reads one named file from a fixed directory and returns its lines, trimmed and in file order.
 * Blank lines and lines starting with "#" are left out. A missing file returns an empty list, and
 * so does a read error after it is logged, so callers see the same result as for an empty file.
 */
package com.navercorp.pinpoint.yittrace.supplier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePathDataSupplier implements PathDataSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilePathDataSupplier.class.getName());
    private final String dir;


    /**
     * The directory must be non-null. A trailing slash is allowed because apply handles it.
     */
    public FilePathDataSupplier(String dir) {
        this.dir = Objects.requireNonNull(dir, "dir must no be null");
    }

    @Override
    public List<String> apply(String fileName) {
        // Example: dir "conf" with "a.txt" gives "conf/a.txt", and dir "conf/" also gives
        // "conf/a.txt" with no doubled slash. fileName is used as given.
        String filePath = dir + (dir.endsWith("/") ? fileName : "/" + fileName);
        File file = new File(filePath);
        if (!file.exists()) {
            LOGGER.warn("file no found, skip file({})", filePath);
            return Collections.emptyList();
        }
        List<String> stringList = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            //一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                String trim = tempString.trim();
                // The test runs after trimming, so "  # note" is dropped. "a # b" is kept whole,
                // because only a leading "#" marks a comment.
                if (!trim.isEmpty() && !trim.startsWith("#")) {
                    stringList.add(trim);
                }
            }
            // On success the reader is closed and nulled here so the finally block skips a second
            // close. On an exception the finally block closes it and ignores any error from close.
            reader.close();
            reader = null;
            return stringList;
        } catch (IOException e) {
            LOGGER.error(String.format("read file error(%s)", filePath), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        // Reached only after an IOException has been logged.
        return Collections.emptyList();
    }
}
