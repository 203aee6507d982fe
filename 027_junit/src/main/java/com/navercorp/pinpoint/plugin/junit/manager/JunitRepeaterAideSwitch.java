package com.navercorp.pinpoint.plugin.junit.manager;

public class JunitRepeaterAideSwitch {
	private static final JunitRepeaterAide junitRepeaterAide;

	static {
		junitRepeaterAide = null;
	}

	/**
	 * Checked with Class.forName on every call. The result is not cached.
	 */
	public static boolean enabled() {
		try {
			// enabled only when the repeater aide annotations are on the classpath
	        Class.forName("com.navercorp.pinpoint.yittrace.junit.repeater.aide.annotation.RepeaterGetter");
	        return true;
        } catch (ClassNotFoundException e) {
	        return false;
        }
	}
}
