package com.navercorp.pinpoint.common.arms.logger;

/**
 * Writes each line at once in the caller's thread, one caller at a time.
 */
public class SyncAppender extends Appender {

	private final Appender delegate;

	public SyncAppender(Appender delegate) {
		this.delegate = delegate;
	}

	@Override
	public synchronized void append(String log) {
		delegate.append(log);
	}

	@Override
	public synchronized void reload() {
		delegate.reload();
	}
}
