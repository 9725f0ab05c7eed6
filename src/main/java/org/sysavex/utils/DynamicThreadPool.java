package org.sysavex.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of threads growing from min to max threads with the load
 */
public class DynamicThreadPool {

	private final ThreadPoolExecutor executor;

	/**
	 * @param min
	 *            threads kept
	 * @param max
	 *            threads at most
	 * @param priority
	 *            unused
	 * @param keepAliveSec
	 *            seconds an idle thread over min is kept
	 */
	public DynamicThreadPool(int min, int max, int priority, int keepAliveSec) {
		executor = new ThreadPoolExecutor(min, max, keepAliveSec, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	public void shutdown() {
		executor.shutdown();
	}
}
