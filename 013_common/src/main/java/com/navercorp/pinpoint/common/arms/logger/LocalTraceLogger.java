/*
 * Builds a rolling file appender for a named local file, wraps it in a SyncAppender, hands the
 * wrapper to LogDaemon, and forwards each appended string event to it.
 */
package com.navercorp.pinpoint.common.arms.logger;

public class LocalTraceLogger{
	
	private final Appender appender;
	
	public LocalTraceLogger(String filename) {
		// The file size limit and backup count come from system properties, defaulting to 50485760
		// and 1.
		Appender selfAppender = new RollingFileAppender(filename, ArmsLoggerUtils.getSystemPropertyForLong("ARMSLOGGER.LOG.LOCAL.FILESIZE", 50485760L), false);
		((RollingFileAppender)selfAppender).setMaxBackupIndex(ArmsLoggerUtils.getSystemPropertyForLong("ARMSLOGGER.LOG.LOCAL.BACKUPSIZE", 1L).intValue());	
		appender = new SyncAppender(selfAppender);
		// LogDaemon watches the wrapper, not the inner file appender.
		LogDaemon.watch(appender);
	}
	
	public void append(String event){
		appender.append(event);
	}

}
