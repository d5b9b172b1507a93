package jeus.util.pool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the given name and a count: name-1, name-2, ...
 */
public class DaemonThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public DaemonThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable task) {
		Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
