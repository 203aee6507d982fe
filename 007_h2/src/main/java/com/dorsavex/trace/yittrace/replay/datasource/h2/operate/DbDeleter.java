/*
 * Removes one database's files from disk, using file paths that H2Path builds from the database
 * name.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.operate;

import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;

import org.h2.store.fs.FileUtils;

public class DbDeleter {
    private final H2Path h2Path;
    private final String dbName;

    public DbDeleter(H2Path h2Path, String dbName) {
        this.h2Path = h2Path;
        this.dbName = dbName;
    }

    public void delete() {
        // Deletes the trace file first, then the database file.
        FileUtils.delete(h2Path.getDbTraceFilePath(dbName));
        FileUtils.delete(h2Path.getDbFilePath(dbName));
    }

}
