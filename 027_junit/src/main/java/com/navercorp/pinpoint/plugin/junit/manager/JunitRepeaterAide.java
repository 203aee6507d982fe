/*
 * Places replay data where a test method can read it, then clears it once the method has run.
 * get() returns the shared implementation when JunitRepeaterAideSwitch.enabled() reports true, and
 * otherwise returns EMPTY, whose methods do nothing, so callers never need null checks.
 */
package com.navercorp.pinpoint.plugin.junit.manager;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;

public interface JunitRepeaterAide {
	public static final JunitRepeaterAide EMPTY = new JunitRepeaterAide() {
		@Override
		public void injectReplayContext(ReplayDatasource datasource, Object target, ReplayCallContext replayCallContext) {}

		@Override
		public void clearReplayContext() {}
	};

	/**
	 * inject repeater data
	 */
	public void injectReplayContext(ReplayDatasource datasource, Object target, ReplayCallContext replayCallContext);

	/**
	 * after method invoke need clear replay context
	 */
	public void clearReplayContext();

	public static JunitRepeaterAide get() {
		if (JunitRepeaterAideSwitch.enabled()) {
			return JunitRepeaterAideImpl.getINSTANCE();
		}

		return EMPTY;
	}
}
