/*
 * Appender that discards every string passed to append and does nothing else.
 */
package com.navercorp.pinpoint.common.arms.logger;

/**
 * Empty output Appender.
 *
 */
public class NoOpAppender extends Appender {

	NoOpAppender() {

	}

	@Override
	public void append(String log) {
	}

	@Override
	public String toString() {
		return "NoOpAppender";
	}
}
