/*
 * Marker type for a finished command's result, adding nothing to CommandFinishInfo.
 */
package com.navercorp.pinpoint.yittrace.task.result;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFinishInfo;

public interface FinishResult extends CommandFinishInfo {
}
