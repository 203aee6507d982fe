/*
 * Turns a BaseContext into the text line that AsyncAppender hands to its file appender.
 */
package com.navercorp.pinpoint.common.arms.logger;

/**
 * One line per entry: logTime|traceId|rpcId|level|loggerType|className|methodName|content, with an
 * empty field for each value not set.
 */
public class ArmsCollectorLoggerEncoder {

	private static final char SEPARATOR = '|';

	public String encode(BaseContext context) {
		// Sized at 64 characters plus the message length to cut regrowth for long messages.
		StringBuilder line = new StringBuilder(64 + (context.callBackMsg == null ? 0 : context.callBackMsg.length()));
		line.append(context.logTime).append(SEPARATOR);
		append(line, context.traceId);
		append(line, context.rpcId);
		append(line, context.logLevel);
		append(line, context.loggerType);
		append(line, context.clazzName);
		append(line, context.methodName);
		// With a null message the line ends on the separator after methodName. For example, time 5
		// with only level INFO set gives 5|||INFO||||.
		if (context.callBackMsg != null) {
			line.append(context.callBackMsg);
		}
		return line.toString();
	}

	private static void append(StringBuilder line, String value) {
		if (value != null) {
			line.append(value);
		}
		line.append(SEPARATOR);
	}
}
