package com.navercorp.pinpoint.common.arms.logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Queues log entries and writes them from a daemon thread. When the queue is full, append waits up
 * to maxBlockMillis and then drops the entry.
 */
public class AsyncAppender {

	private final BlockingQueue<BaseContext> queue;
	private final int maxBlockMillis;
	// one permit per queued entry; an entry is taken and written under writeLock
	private final Semaphore queued = new Semaphore(0);
	private final Object writeLock = new Object();
	private volatile RollingFileAppender appender;
	private volatile ArmsCollectorLoggerEncoder encoder;

	public AsyncAppender(int queueSize, int maxBlockMillis) {
		this.queue = new ArrayBlockingQueue<BaseContext>(queueSize);
		this.maxBlockMillis = maxBlockMillis;
	}

	public void start(RollingFileAppender appender, ArmsCollectorLoggerEncoder encoder, String name) {
		this.appender = appender;
		this.encoder = encoder;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						queued.acquire();
						synchronized (writeLock) {
							BaseContext context = queue.poll();
							if (context != null) {
								write(context);
							}
						}
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, name);
		worker.setDaemon(true);
		worker.start();
	}

	public void append(BaseContext context) {
		try {
			if (queue.offer(context, maxBlockMillis, TimeUnit.MILLISECONDS)) {
				queued.release();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Writes what is queued now, in the caller's thread; on return every entry appended before is
	 * written.
	 */
	public void flush() {
		synchronized (writeLock) {
			List<BaseContext> pending = new ArrayList<BaseContext>();
			queue.drainTo(pending);
			for (BaseContext context : pending) {
				write(context);
			}
		}
	}

	void reload() {
		RollingFileAppender current = appender;
		if (current != null) {
			current.reload();
		}
	}

	private void write(BaseContext context) {
		RollingFileAppender current = appender;
		if (current != null) {
			current.append(encoder.encode(context));
		}
	}
}
