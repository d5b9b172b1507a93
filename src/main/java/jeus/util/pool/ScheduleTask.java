package jeus.util.pool;

import java.util.concurrent.Future;

/**
 * A task for the ScheduledExecutor that can be cancelled before it runs.
 */
public abstract class ScheduleTask implements Runnable {
	private volatile boolean cancelled;
	private volatile Future<?> future;

	void setFuture(Future<?> future) {
		this.future = future;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
		Future<?> current = future;
		if (current != null) {
			current.cancel(false);
		}
	}
}
