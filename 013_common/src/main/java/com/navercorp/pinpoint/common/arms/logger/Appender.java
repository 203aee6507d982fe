package com.navercorp.pinpoint.common.arms.logger;

/**
 * Output of log lines.
 */
public abstract class Appender {

	public abstract void append(String log);

	/**
	 * Called by LogDaemon from time to time; an appender over a file reopens it here when the file
	 * was moved or deleted.
	 */
	public void reload() {
	}
}
