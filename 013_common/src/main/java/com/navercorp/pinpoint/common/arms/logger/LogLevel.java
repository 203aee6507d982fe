package com.navercorp.pinpoint.common.arms.logger;

/**
 * Levels from the most to the least severe.
 */
public enum LogLevel {
	ERROR, WARN, INFO, DEBUG
}
