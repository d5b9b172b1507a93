package jeus.scf;

public enum MemberState {
	STANDBY, RUNNING, STOPPED, FAILED;

	/** A member in STANDBY or RUNNING is alive. */
	public boolean isAlive() {
		return this == STANDBY || this == RUNNING;
	}
}
