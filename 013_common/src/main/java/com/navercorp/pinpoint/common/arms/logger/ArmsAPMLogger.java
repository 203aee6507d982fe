/*
 * Writes log lines for one user and log type to a rolling file through an asynchronous appender.
 * The constructor builds the file path and calls init, which creates the queue and file appender
 * from system properties, starts them with an encoder, registers the appender with LogDaemon and
 * starts the daemon. Errors in init are reported through selfLog instead of being thrown. Both
 * public logLine overloads wrap their arguments in a BaseContext and pass it to the
 * package-private logLine, which does the appending.
 */
package com.navercorp.pinpoint.common.arms.logger;

import java.io.File;

public class ArmsAPMLogger {

	final String ARMSLOGGER_LOG_FILE;

	private AsyncAppender bizAppender;

	/**
	 * Default size cap per file is 300 MiB (314,572,800 bytes); the ARMS.LOG.BIZ.FILESIZE property
	 * overrides it.
	 */
	static final long MAX_ARMS_LOG_FILE_SIZE = 300 * 1024 * 1024;

	public static final String CLASS_LOCATION = ArmsLoggerUtils
			.getClassLocation(ArmsAPMLogger.class);

	// 业务日志满大小的死扛日志长度 for example: 4kb
	public static final int MAX_BIZ_LOG_SIZE = 1024 * 4;


	/**
	 * 日志文件: LOG_PATH + userId + 分隔符 + logType + ".log"
	 * 
	 * @param logType 日志文件名(不含后缀)
	 */
	public ArmsAPMLogger(String userId, String logType) {
		// With userId "u1" and logType "biz", the path is LOG_PATH + "u1/biz.log" on Unix, so each
		// user gets its own directory.
		this.ARMSLOGGER_LOG_FILE = ArmsLoggerDispatch.LOG_PATH + userId + File.separator + logType + ".log";
		selfLog("[ArmsAPMLogger Start] ARMSLOGGER_LOG_FILE: " + ARMSLOGGER_LOG_FILE);
		this.init();
	}

	public void logLine(String logContent) {
		BaseContext req = new BaseContext();
		req.callBackMsg = logContent;
		logLine(req);
	}

	/**
	 * 创建调用信息(logline)
	 *
	 * @param level        日志级别
	 * @param traceId
	 * @param clazzName    日志文件写入类名
	 * @param methodName   日志文件写入方法名
	 * @param logContent   日志主体信息
	 */
	public void logLine(String level, String traceId, String rpcId, String clazzName, String methodName, String LogType, String logContent) {
		BaseContext req = new BaseContext(traceId, rpcId);
		req.setLogLevel(level);
		req.setLoggerType(LogType);
		req.setClazzName(clazzName);
		req.setMethodName(methodName);
		req.callBackMsg = logContent;
		logLine(req);
	}

	void logLine(BaseContext biz) {

		String logContent = biz.callBackMsg;
		// A context with null content is dropped with a warning and is never queued.
		if (logContent == null) {
			selfLog("[WARN] ArmsLogger not logged for logContent is null");
			return;
		}
		// A timestamp the caller set is kept; only a zero or negative value is replaced with the
		// current time.
		if (biz.logTime <= 0) {
			biz.logTime = System.currentTimeMillis();// 记录业务日志时间戳
		}

		final int logLen = logContent.length();
		// A 5000-character line is over the 4096 limit, so it is flushed right after it is
		// appended; shorter lines wait in the queue.
		if (logLen > MAX_BIZ_LOG_SIZE) {
			bizAppender.append(biz);
			bizAppender.flush();
			return;
		}

		bizAppender.append(biz);

	}

	private void init() {

		try {

			// Queue capacity comes from ARMS.LOG.BIZ.QUEUESIZE, defaults to 5120 and is cast from
			// long to int.
			bizAppender = new AsyncAppender(
					(int) ArmsLoggerUtils.getSystemPropertyForLong("ARMS.LOG.BIZ.QUEUESIZE", 1024 * 5L).longValue(), // 5k
					0
			);
			RollingFileAppender armsLogger = new RollingFileAppender(ARMSLOGGER_LOG_FILE,
					ArmsLoggerUtils.getSystemPropertyForLong("ARMS.LOG.BIZ.FILESIZE", MAX_ARMS_LOG_FILE_SIZE),
					true);
			armsLogger.setMaxBackupIndex(
					ArmsLoggerUtils.getSystemPropertyForLong("ARMS.LOG.BIZ.BACKUPSIZE", 2L).intValue());
			bizAppender.start(armsLogger, new ArmsCollectorLoggerEncoder(), "ArmsLoggerLog");

			// The appender is registered with the daemon before the daemon is started below.
			LogDaemon.watch(bizAppender);

		} catch (Throwable e) {

			selfLog("[ERROR] fail to create ARMS Logger", e);

		}

		try {

			selfLog("[INFO] ARMS Logger started (" + CLASS_LOCATION + ")" + ", classloader="
					+ ArmsAPMLogger.class.getClassLoader() + ", pid=" + ArmsLoggerUtils.getCurrrentPid());

		} catch (Throwable e) {

			// If getClassLoader throws, for example a SecurityException, this message is logged
			// without the classloader.
			selfLog("[INFO] ARMS Logger started (" + CLASS_LOCATION + "), pid=" + ArmsLoggerUtils.getCurrrentPid());

		}

		try {

			LogDaemon.start();

		} catch (Throwable e) {

			selfLog("[ERROR] fail to start LogDaemon", e);

		}

	}

	public void selfLog(String log) {
		ArmsLoggerDispatch.selfLog(log);
	}

	public void selfLog(String log, Throwable e) {
		ArmsLoggerDispatch.selfLog(log, e);
	}

}
