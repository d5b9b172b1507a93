/*
 * Holds one shared cached pool of daemon threads, created when the class is loaded.
 */
package jeus.util.pool;

/**
 * The process-wide pools.
 */
public class ManagedThreadPoolFactory {
	private static final ManagedThreadPool systemThreadPool = new ManagedThreadPool("SystemThreadPool");

	public static ManagedThreadPool getSystemThreadPool() {
		return systemThreadPool;
	}
}
