/*
 * Reads a named file under a fixed directory and returns its lines trimmed, with blank lines and
 * lines starting with "#" dropped. A missing file gives an empty list after a warning, and a read
 * error gives an empty list after an error log, so callers never receive an exception.
 */
package com.navercorp.pinpoint.yittrace.config;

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

public class FileConfigContent implements ConfigContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileConfigContent.class.getName());

    private final String dir;

    public FileConfigContent(String dir) {
        this.dir = Objects.requireNonNull(dir, "dir must no be null");

    }

    @Override
    public List<String> contentList(String fileName) {
        // Adds a slash only when dir lacks a trailing one, so "conf" and "conf/" both join with
        // "a.txt" as "conf/a.txt".
        final String filePath = dir + (dir.endsWith("/") ? fileName : "/" + fileName);
        final File file = new File(filePath);
        if (!file.exists()) {
            LOGGER.warn("file no found, skip file({})", filePath);
            return Collections.emptyList();
        }

        List<String> stringList = new ArrayList<>();
        BufferedReader reader = null;

        try {
            // FileReader decodes with the platform default charset.
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                final String trim = tempString.trim();
                if (trim.isEmpty()) {
                    continue;
                }
                // The check runs on the trimmed text, so indented "#" lines are skipped as well.
                if (trim.startsWith("#")) {
                    continue;
                }
                stringList.add(trim);
            }
            // Closing here and then nulling the reference keeps the finally block from closing it
            // a second time. If this close throws, the lines already read are discarded and an
            // empty list is returned.
            reader.close();
            reader = null;
            return stringList;
        } catch (IOException e) {
            LOGGER.error(String.format("read file error(%s)", filePath), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after an IOException was caught and logged.
        return Collections.emptyList();

    }
}
