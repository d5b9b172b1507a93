package jeus.util.pool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of daemon threads that grows as work is submitted.
 */
public class ManagedThreadPool {
	private final ExecutorService executor;

	public ManagedThreadPool(final String name) {
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	public <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}
}
