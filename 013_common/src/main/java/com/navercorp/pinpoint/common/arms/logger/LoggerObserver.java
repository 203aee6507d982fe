package com.navercorp.pinpoint.common.arms.logger;

/**
 * Action after listen to logging
 *
 */
public interface LoggerObserver {

	void observe(BaseContext line, LogLevel level);

	/**
	 * Receives logs passed as plain strings together with a type name instead of a level.
	 */
	void observeCustomLog(String log, String logType);
}
