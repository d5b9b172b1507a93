package jeus.server.admin;

/**
 * A managed server's state as the admin server sees it.
 */
public enum ManagedServerState {
	SHUTDOWN, STANDBY, RUNNING, FAILED, DOWN_FAILED;

	public boolean isShutdown() {
		return this == SHUTDOWN;
	}

	public boolean isStandby() {
		return this == STANDBY;
	}

	public boolean isRunning() {
		return this == RUNNING;
	}

	public boolean isFailed() {
		return this == FAILED;
	}

	public boolean isDownFailed() {
		return this == DOWN_FAILED;
	}

	/** DOWN_FAILED prints as "DOWN FAILED". */
	public String toString() {
		return name().replace('_', ' ');
	}
}
