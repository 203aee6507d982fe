package com.navercorp.pinpoint.common.replay;

public class ReplayResultConstants {

    /**
     * The outcome a task or a replayed call reports. NORMAL and the *_REPORT types are not errors.
     */
    public enum MsgType {
        NORMAL(0, false),
        FUZZY_SEARCH_REPORT(1, false),
        RESULT_CHECK_SAME_REPORT(2, false),
        RESULT_CHECK_NO_SAME_REPORT(3, false),
        FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION(100, true),
        FAIL_EVENT_THROW_EXPECT_SERVICE_EXCEPTION(101, true),
        FAIL_CAN_NOT_FOUND_REPLAY_EVENT(102, true),
        FAIL_DATASOURCE_EMPTY_EXCEPTION(103, true),
        FAIL_DATASOURCE_READ_EXCEPTION(104, true),
        FAIL_COMMAND_RUN_ERROR(105, true),
        FAIL_COMMAND_FORMAT_ERROR(106, true),
        FAIL_DUBBO_REPLAY_PROVIDER(107, true),
        FAIL_DUBBO_REPLAY_TASK_ERROR(108, true),
        FAIL_DUBBO_REPLAY_TASK_INVOKE_ERROR(109, true),
        FAIL_JUNIT_TEST_ERROR(110, true),
        FAIL_MEMCACHED_CAST_TO_RESULT_ERROR(111, true);

        private final int code;
        private final boolean error;

        MsgType(int code, boolean error) {
            this.code = code;
            this.error = error;
        }

        public int getCode() {
            return code;
        }

        public boolean isError() {
            return error;
        }
    }

    /**
     * The life-cycle point a task report belongs to.
     */
    public enum Stat {
        STAT_STARTED_RUN((byte) 1),
        STAT_FINISH((byte) 2),
        STAT_REPORT((byte) 3);

        private final byte code;

        Stat(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    public static MsgType findMsgTypeByCode(int code) {
        for (MsgType msgType : MsgType.values()) {
            if (msgType.getCode() == code) {
                return msgType;
            }
        }
        throw new RuntimeException("can not found MsgType by code : " + code);
    }

    public static Stat findStatByCode(byte code) {
        for (Stat stat : Stat.values()) {
            if (stat.getCode() == code) {
                return stat;
            }
        }
        throw new RuntimeException("can not found Stat by code : " + code);
    }
}
