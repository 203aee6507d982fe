package com.navercorp.pinpoint.common.arms.logger;

import java.io.File;

import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

/**
 * Where the log files go, and the loggers' own messages (written to stderr).
 */
public final class ArmsLoggerDispatch {

	/**
	 * Directory of the log files, ending with a separator: system property ARMS.LOG.PATH, else
	 * ArmsApmConstants.agentDir + "logs".
	 */
	public static String LOG_PATH = logPath();

	private ArmsLoggerDispatch() {
	}

	public static void selfLog(String log) {
		System.err.println("[ArmsLogger] " + log);
	}

	public static void selfLog(String log, Throwable e) {
		selfLog(log);
		if (e != null) {
			e.printStackTrace();
		}
	}

	private static String logPath() {
		String path = System.getProperty("ARMS.LOG.PATH", ArmsApmConstants.agentDir + "logs");
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
