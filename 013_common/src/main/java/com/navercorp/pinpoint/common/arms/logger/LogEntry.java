package com.navercorp.pinpoint.common.arms.logger;

/**
 * A log kept back until an observer registers: a context with its level, or a custom log with its
 * type (level null).
 */
public class LogEntry {

	private final BaseContext line;
	private final LogLevel level;
	private final String customLog;
	private final String logType;

	public LogEntry(BaseContext line, LogLevel level) {
		this.line = line;
		this.level = level;
		this.customLog = null;
		this.logType = null;
	}

	public LogEntry(String customLog, String logType) {
		this.line = null;
		this.level = null;
		this.customLog = customLog;
		this.logType = logType;
	}

	public BaseContext getLine() {
		return line;
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getCustomLog() {
		return customLog;
	}

	public String getLogType() {
		return logType;
	}
}
