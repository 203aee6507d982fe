/*
 * Maps replay message types to the report buckets that CommandReportBuilder tallies, and describes
 * each bucket by the message types it covers. One shared lookup table names the specific buckets.
 * The normal and error finders fall back to their catch-all bucket for types the table does not
 * list. The reverse table pairs each specific bucket with include true and its own types, and each
 * catch-all bucket with include false and the types its sibling buckets take.
 */
package com.navercorp.pinpoint.yittrace.report;

import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.yittrace.modle.report.CommandReport.ReportType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandReportBuilderConstants {
    private static final Map<MsgType, ReportType> msgTypeToReportType;
    private static final Map<ReportType, MsgTypeArray> reportTypeToMsgType;

    static {
        // Same and not-same result checks share one bucket. The two expected-service-exception
        // failures also share one bucket.
        msgTypeToReportType = new HashMap<>();
        msgTypeToReportType.put(MsgType.FUZZY_SEARCH_REPORT, ReportType.NORMAL_FUZZY_SEARCH);
        msgTypeToReportType.put(MsgType.RESULT_CHECK_SAME_REPORT, ReportType.NORMAL_RESULT_CHECK);
        msgTypeToReportType.put(MsgType.RESULT_CHECK_NO_SAME_REPORT, ReportType.NORMAL_RESULT_CHECK);

        msgTypeToReportType.put(MsgType.FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION, ReportType.ERROR_THROW_EXPECT_SERVICE_EXCEPTION);
        msgTypeToReportType.put(MsgType.FAIL_EVENT_THROW_EXPECT_SERVICE_EXCEPTION, ReportType.ERROR_THROW_EXPECT_SERVICE_EXCEPTION);
        msgTypeToReportType.put(MsgType.FAIL_CAN_NOT_FOUND_REPLAY_EVENT, ReportType.ERROR_FAIL_CAN_NOT_FOUND_REPLAY_EVENT);

        reportTypeToMsgType = new HashMap<>();

        Set<MsgType> normalFuzzySearchMsgTypes = Collections.singleton(MsgType.FUZZY_SEARCH_REPORT);
        final Set<MsgType> normalResultCheckMsgTypes = Collections.unmodifiableSet(Collections.unmodifiableSet(new HashSet<MsgType>(Arrays.asList(MsgType.RESULT_CHECK_SAME_REPORT, MsgType.RESULT_CHECK_NO_SAME_REPORT))));
        // The catch-all normal set is the union of the two specific normal sets, which are exactly
        // the normal types the lookup table sends elsewhere.
        Set<MsgType> normalOtherNormalMsgTypes = new HashSet<>();
        normalOtherNormalMsgTypes.addAll(normalFuzzySearchMsgTypes);
        normalOtherNormalMsgTypes.addAll(normalResultCheckMsgTypes);
        normalOtherNormalMsgTypes = Collections.unmodifiableSet(normalOtherNormalMsgTypes);

        reportTypeToMsgType.put(ReportType.NORMAL_FUZZY_SEARCH, new MsgTypeArray(true, normalFuzzySearchMsgTypes));
        reportTypeToMsgType.put(ReportType.NORMAL_RESULT_CHECK, new MsgTypeArray(true, normalResultCheckMsgTypes));
        reportTypeToMsgType.put(ReportType.NORMAL_OTHER_NORMAL, new MsgTypeArray(false, normalOtherNormalMsgTypes));

        Set<MsgType> errorThrowExpectServiceExceptionMsgType = Collections.unmodifiableSet(Collections.unmodifiableSet(new HashSet<MsgType>(Arrays.asList(MsgType.FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION, MsgType.FAIL_EVENT_THROW_EXPECT_SERVICE_EXCEPTION))));
        Set<MsgType> errorFailCanNotFoundReplayEventMsgType = Collections.singleton(MsgType.FAIL_CAN_NOT_FOUND_REPLAY_EVENT);

        // Likewise, the catch-all error set is the union of the two specific error sets.
        Set<MsgType> errorOtherFailReportMsgTypes = new HashSet<>();
        errorOtherFailReportMsgTypes.addAll(errorThrowExpectServiceExceptionMsgType);
        errorOtherFailReportMsgTypes.addAll(errorFailCanNotFoundReplayEventMsgType);
        errorOtherFailReportMsgTypes = Collections.unmodifiableSet(errorOtherFailReportMsgTypes);

        reportTypeToMsgType.put(ReportType.ERROR_THROW_EXPECT_SERVICE_EXCEPTION, new MsgTypeArray(true, errorThrowExpectServiceExceptionMsgType));
        reportTypeToMsgType.put(ReportType.ERROR_FAIL_CAN_NOT_FOUND_REPLAY_EVENT, new MsgTypeArray(true, errorFailCanNotFoundReplayEventMsgType));
        reportTypeToMsgType.put(ReportType.ERROR_OTHER_FAIL_REPORT, new MsgTypeArray(false, errorOtherFailReportMsgTypes));
    }

    /**
     * The table is shared with findErrorReportType, so a listed error type passed here still gets
     * its error bucket; only unlisted types get NORMAL_OTHER_NORMAL. For example,
     * FUZZY_SEARCH_REPORT gives NORMAL_FUZZY_SEARCH, while a type absent from the table gives
     * NORMAL_OTHER_NORMAL.
     */
    public static ReportType findNormalReportType(MsgType msgType) {
        ReportType reportType = msgTypeToReportType.get(msgType);
        if (reportType == null) {
            reportType = ReportType.NORMAL_OTHER_NORMAL;
        }
        return reportType;
    }

    /**
     * Same lookup with ERROR_OTHER_FAIL_REPORT as the fallback. A listed normal type passed here
     * keeps its normal bucket, and an unlisted type gets ERROR_OTHER_FAIL_REPORT.
     */
    public static ReportType findErrorReportType(MsgType msgType) {
        ReportType reportType = msgTypeToReportType.get(msgType);
        if (reportType == null) {
            reportType = ReportType.ERROR_OTHER_FAIL_REPORT;
        }
        return reportType;
    }

    /**
     * Returns null for a report type that has no registered entry.
     */
    public static MsgTypeArray findMsgTypeArray(ReportType reportType) {
        return reportTypeToMsgType.get(reportType);
    }


    /**
     * Pairs a flag with a set of message types. In the table above, true accompanies a specific
     * bucket's own mapped types, and false accompanies a catch-all bucket's set of types that are
     * mapped to its siblings.
     */
    public static class MsgTypeArray {
        private final boolean include;
        private final Set<MsgType> msgTypes;

        public MsgTypeArray(boolean include, Set<MsgType> msgTypes) {
            this.include = include;
            this.msgTypes = msgTypes;
        }

        public boolean isInclude() {
            return include;
        }

        public Set<MsgType> getMsgTypes() {
            return msgTypes;
        }
    }
}
