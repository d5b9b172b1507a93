/*
 * Runs delayed tasks for the whole process on one ScheduledThreadPoolExecutor with four daemon
 * threads, reached through getInstance.
 */
package jeus.util.pool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import jeus.util.logging.JeusLogger;

/**
 * The process-wide timer: runs tasks after a delay on a few daemon threads.
 */
public class ScheduledExecutor {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(ScheduledExecutor.class);
	private static final ScheduledExecutor instance = new ScheduledExecutor();

	private final ScheduledThreadPoolExecutor executor;

	private ScheduledExecutor() {
		executor = new ScheduledThreadPoolExecutor(4, new DaemonThreadFactory("ScheduledExecutor"));
		// Cancelled tasks leave the queue at once instead of staying until their delay ends.
		executor.setRemoveOnCancelPolicy(true);
	}

	public static ScheduledExecutor getInstance() {
		return instance;
	}

	public void schedule(Runnable task, long delay) {
		schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	public void schedule(final Runnable task, long delay, TimeUnit unit) {
		Runnable guarded = new Runnable() {
			public void run() {
				// A ScheduleTask cancelled after its Future could no longer be stopped is still
				// skipped here.
				if (task instanceof ScheduleTask && ((ScheduleTask) task).isCancelled()) {
					return;
				}
				try {
					task.run();
				} catch (Throwable t) {
					logger.log(Level.WARNING, "A scheduled task failed.", t);
				}
			}
		};
		// Only a ScheduleTask keeps its Future, which its cancel uses to take it off the queue.
		if (task instanceof ScheduleTask) {
			((ScheduleTask) task).setFuture(executor.schedule(guarded, delay, unit));
		} else {
			executor.schedule(guarded, delay, unit);
		}
	}
}
