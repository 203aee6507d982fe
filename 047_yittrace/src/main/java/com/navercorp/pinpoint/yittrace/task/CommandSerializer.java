/*
 * Builds comma-joined command strings whose first field is a command keyword. Each thread uses its
 * own string builder and date format. Example: replayRealTimeCommand("t1", 5) gives
 * "REPLAY_DUBBO_REAL_TIME_REGRESSION_TEST,t1,5". Arguments are not escaped, so a comma inside a
 * group or txId adds extra fields for any parser that splits on commas.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.common.buffer.ThreadLocalStringBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandSerializer {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own. The pattern uses hyphens
     * only, for example 2020-01-02-03-04-05, so it adds no commas.
     */
    private static ThreadLocal<DateFormat> RANGE_DATE_FORMAT_THREAD_LOCAL = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"));

    private static final ThreadLocalStringBuilder STRING_BUILDER = new ThreadLocalStringBuilder();

    public static String replayRealTimeCommand(String txId, long spanId) {
        return STRING_BUILDER.toString("REPLAY_DUBBO_REAL_TIME_REGRESSION_TEST"
                , ",", txId, ",", Long.toString(spanId));

    }

    /**
     * Both times are epoch milliseconds, formatted in the JVM's default time zone to the second.
     */
    public static String replayRealTimeCommand(long startTime, long endTime) {
        DateFormat dataFormat = RANGE_DATE_FORMAT_THREAD_LOCAL.get();
        String startTimeStr = dataFormat.format(new Date(startTime));
        String endTimeStr = dataFormat.format(new Date(endTime));

        return STRING_BUILDER.toString("REPLAY_DUBBO_REAL_TIME_REGRESSION_TEST"
                , ",", startTimeStr, ",", endTimeStr);

    }

    public static String replayPerpetualCommand(String group, String txId, long spanId) {
        return STRING_BUILDER.toString("REPLAY_DUBBO_PERPETUAL_REGRESSION_TEST"
                , ",", group, ",", txId, ",", Long.toString(spanId));
    }

    /**
     * Puts the literal "all" in the third field instead of a txId and spanId.
     */
    public static String replayPerpetualCommand(String group) {
        return STRING_BUILDER.toString("REPLAY_DUBBO_PERPETUAL_REGRESSION_TEST"
                , ",", group, ",", "all");
    }

    public static String filterCommand(String arg) {
        return STRING_BUILDER.toString("REPLAY_FILTER_COMMAND"
                , ",", arg);
    }
}
