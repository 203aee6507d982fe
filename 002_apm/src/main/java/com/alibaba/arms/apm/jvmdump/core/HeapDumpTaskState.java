/*
 * Lists the stages of a heap dump task, each with a numeric-string id and a readable desc.
 * HeapDumpService writes only the desc values of the dump, upload and unknown-failure states,
 * appending them as lines of the status.txt object.
 */
package com.alibaba.arms.apm.jvmdump.core;

public enum HeapDumpTaskState {

    CREATE("0", "console create"),
    PUBLISH("1", "publish"),
    SUBSCRIBE("2", "subscribe"),
    TASK_EXPIRE("3", "expire"),
    DUMP_START("4", "dump start"),
    DUMP_FAIL("5", "dump end[fail]"),
    DUMP_SUCCESS("6", "dump end[success]"),
    UPLOAD_START("7", "upload dump file start"),
    UPLOAD_FAIL("8", "upload dump file end[fail]"),
    UPLOAD_SUCCESS("9", "upload dump file end[success]"),
    GRACE_DOWNLOADING("10", "grace downloading"),
    GRACE_DOWNLOAD_FAIL("11", "grace download fail!"),
    GRACE_DOWNLOAD_SUCCESS("12", "grace download success"),
    GRACE_HANDLING("13", "grace handling"),
    GRACE_HANDLE_FAIL("14", "grace fail"),
    GRACE_HANDLE_SUCCESS("15", "grace success"),
    DUMP_UPLOAD_UNKNOWN("16", "dump or upload bug!")
    ;

    HeapDumpTaskState(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    private String id;
    private String desc;

    public String getId() {
        return id;
    }

    /**
     * Enum constants are single shared instances, so this setter, like setDesc, changes the value
     * for every user of the constant in the JVM.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
