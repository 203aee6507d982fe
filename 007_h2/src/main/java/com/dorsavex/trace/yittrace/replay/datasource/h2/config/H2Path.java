/*
 * Derives H2 database file paths and file-mode JDBC URLs from a directory passed through
 * FileUtils.dirPath, or, through classPathDb2Path, from pinpoint/h2/db under the class path root.
 * getDbConnectionByPath works the other way: it starts from an existing .mv.db file and strips its
 * suffix, since an H2 file URL names the database without that suffix.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.config;

import com.dorsavex.trace.yittrace.replay.datasource.h2.util.FileUtils;

import java.io.File;

public class H2Path {

    private final String dirPath;

    private H2Path(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getDbConnectionUrl(String dbName) {
        return String
                .format(H2TableConstants.PINPOINT_REPLAY_DB_CONNECTION_FORMAT, getDirPath() + dbName);
    }

    /**
     * Adds no separator of its own; the prefix is dirPath exactly as FileUtils.dirPath returned
     * it.
     */
    private String getFilePath(String fileName) {
        return getDirPath() + fileName;
    }

    public String getDbFilePath(String dbName) {
        return getFilePath(String.format(H2TableConstants.PINPOINT_H2_DB_FILE_FORMAT, dbName));
    }

    public String getDbTraceFilePath(String dbName) {
        return getFilePath(String.format(H2TableConstants.PINPOINT_H2_DB_TRACE_FILE_FORMAT, dbName));
    }

    public static H2Path build(String dirPath) {
        return new H2Path(FileUtils.dirPath(dirPath));
    }

    public static H2Path classPathDb2Path() {
        return build(FileUtils.dirPath(ClassPathUtils.getClassPath()) + H2TableConstants.PINPOINT_H2_DB_DIR_PATH);
    }

    /**
     * @return .mv.db前面的
     */
    public static String getDbName(String filePath) {
        if(!(filePath.endsWith(H2TableConstants.H2_DB_FILE_SUFFIX))) {
            throw new RuntimeException("h2 db file must suffix " + H2TableConstants.H2_DB_FILE_SUFFIX);
        }
        // For "/tmp/pinpoint/db/my-db.mv.db" the suffix starts right after "my-db" and the last
        // slash comes just before it, so the result is "my-db". With no slash, lastIndexOf returns
        // -1 and the name starts at index 0.
        int suffixIndex = filePath.lastIndexOf(H2TableConstants.H2_DB_FILE_SUFFIX);
        int beginIndex = filePath.lastIndexOf("/");
        return filePath.substring(beginIndex + 1, suffixIndex);
    }

    /**
     * @param filePath example: '/tmp/pinpoint/db/my-db.mv.db'
     */
    public static String getDbConnectionByPath(String filePath) {
        File dbFile = new File(filePath);
        if(!dbFile.exists() || !dbFile.isFile()) {
            throw new RuntimeException("can not found file : " + filePath);
        }
        String dbName = getDbName(filePath);
        return String
                .format(H2TableConstants.PINPOINT_REPLAY_DB_CONNECTION_FORMAT,
                        FileUtils.dirPath(dbFile.getParent()) + dbName);
    }
}
