package jeus.util.pool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A named pool of daemon threads that grows as work is submitted.
 */
public class ManagedThreadPool {
	private final ExecutorService executor;

	public ManagedThreadPool(String name) {
		executor = Executors.newCachedThreadPool(new DaemonThreadFactory(name));
	}

	public <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}
}
