package com.navercorp.pinpoint.common.arms.logger;

import java.security.CodeSource;

public final class ArmsLoggerUtils {

	private ArmsLoggerUtils() {
	}

	/**
	 * The system property as a number, or defaultValue when it is unset or not a number.
	 */
	public static Long getSystemPropertyForLong(String key, long defaultValue) {
		String value = System.getProperty(key);
		if (value != null) {
			try {
				return Long.valueOf(value.trim());
			} catch (NumberFormatException e) {
				ArmsLoggerDispatch.selfLog("[WARN] " + key + " is not a number: " + value);
			}
		}
		return defaultValue;
	}

	/**
	 * Where the class was loaded from (jar or directory), or null when that is not known.
	 */
	public static String getClassLocation(Class<?> clazz) {
		try {
			CodeSource source = clazz.getProtectionDomain().getCodeSource();
			return source == null || source.getLocation() == null ? null : source.getLocation().toString();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static long getCurrrentPid() {
		return ProcessHandle.current().pid();
	}
}
