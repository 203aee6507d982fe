/*
 * Keeps two static registries of appenders, each a CopyOnWriteArrayList so watch can add while the
 * loop iterates. start launches one daemon thread that sleeps a second and then calls reload on
 * each registered appender, plain ones first.
 */
package com.navercorp.pinpoint.common.arms.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Once started, reloads every watched appender each second, so a log file that was moved or
 * deleted is created again.
 */
public final class LogDaemon {

	private static final List<Appender> APPENDERS = new CopyOnWriteArrayList<Appender>();
	private static final List<AsyncAppender> ASYNC_APPENDERS = new CopyOnWriteArrayList<AsyncAppender>();
	private static Thread daemon;

	private LogDaemon() {
	}

	public static void watch(Appender appender) {
		APPENDERS.add(appender);
	}

	public static void watch(AsyncAppender appender) {
		ASYNC_APPENDERS.add(appender);
	}

	/**
	 * Synchronized around the null check, so repeated calls start a single thread. Appenders
	 * watched later are picked up on the next pass.
	 */
	public static synchronized void start() {
		if (daemon != null) {
			return;
		}
		daemon = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// An interrupt during the sleep ends the loop, but daemon stays set, so
						// start never launches another thread afterwards.
						return;
					}
					for (Appender appender : APPENDERS) {
						appender.reload();
					}
					for (AsyncAppender appender : ASYNC_APPENDERS) {
						appender.reload();
					}
				}
			}
		}, "ArmsLogDaemon");
		daemon.setDaemon(true);
		daemon.start();
	}
}
