/*
 * Holds the local dump directory, a jmap main class name and file-name templates with ${...}
 * placeholders, used to build local dump paths and OSS object keys.
 */
package com.alibaba.arms.apm.jvmdump.core;

public final class Constants {

    public static final String DUMP_FILE_DIR = "/tmp/jvmdump/";

    public static final String JMAP_MAIN_CLASSNAME = "sun.tools.jmap.JMap";

    public static final String DUMP_FILE_TEMP = "heap_dump_${dumpId}.bin";

    public static final String DUMP_LOG_TEMP = "heap_dump_${dumpid}.log.txt";

    public static final String DUMP_STATUS_NEW_FILE = "status.txt";

    public static final String DUMP_STATUS_FILE = "status";
}
