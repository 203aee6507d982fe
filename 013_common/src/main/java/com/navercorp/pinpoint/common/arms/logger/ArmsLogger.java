package com.navercorp.pinpoint.common.arms.logger;

public final class ArmsLogger {

	private ArmsLogger() {
	}

	/**
	 * Rank of a level name, ignoring case: ERROR 0, WARN 1, INFO 2, DEBUG 3; a lower value is more
	 * severe. An unknown name ranks below every level.
	 */
	public static int calLOGLEVEL(String levelName) {
		for (LogLevel level : LogLevel.values()) {
			if (level.name().equalsIgnoreCase(levelName)) {
				return level.ordinal();
			}
		}
		return Integer.MAX_VALUE;
	}
}
