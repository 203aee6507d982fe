/*
 * Builds the Thrift report of a command from its id, its stat as the enum constant's name, and the
 * whole CommandInfo serialized to JSON bytes by TReplayBinaryWriter.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util;

import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayCommandReport;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.TReplayBinaryWriter;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;

public class ReplayCommandReportUtils {

    public static TReplayCommandReport buildTReplayCommandReport(CommandInfo commandInfo) {
        TReplayCommandReport report = new TReplayCommandReport();
        report.setCommandId(commandInfo.getId());
        report.setStat(commandInfo.getStat().name());
        // A serialization failure surfaces here as IllegalArgumentException from the writer.
        report.setCommandInfo(new TReplayBinaryWriter<>(commandInfo));
        return report;
    }
}
