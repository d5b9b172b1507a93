package jeus.scf;

import java.io.Serializable;

import jeus.net.SocketID;

/**
 * What the cluster knows of one member. An alive member outranks one that is not; then the
 * earlier start wins the election and the name breaks ties, so a running leader keeps its place
 * when a member joins, and a stopping one gives it up.
 */
public class MemberInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final String group;
	private final String name;
	private final long startTime;
	private volatile long lastAvailableTime;
	private volatile MemberState state = MemberState.STANDBY;
	private volatile boolean suspicious;
	private SocketID address;

	public MemberInfo(String group, String name, long startTime, long lastAvailableTime) {
		this.group = group;
		this.name = name;
		this.startTime = startTime;
		this.lastAvailableTime = lastAvailableTime;
	}

	public String getGroup() {
		return group;
	}

	public String getName() {
		return name;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastAvailableTime() {
		return lastAvailableTime;
	}

	public void setLastAvailableTime(long lastAvailableTime) {
		this.lastAvailableTime = lastAvailableTime;
	}

	public MemberState getState() {
		return state;
	}

	public void setState(MemberState state) {
		this.state = state;
	}

	public boolean isRunning() {
		return state.isAlive();
	}

	public boolean isSuspicious() {
		return suspicious;
	}

	public void setSuspicious(boolean suspicious) {
		this.suspicious = suspicious;
	}

	public SocketID getAddress() {
		return address;
	}

	public void setAddress(SocketID address) {
		this.address = address;
	}

	/** The same member process: same name and same start. */
	public boolean isSameMember(MemberInfo other) {
		return other != null && name.equals(other.name) && startTime == other.startTime;
	}

	public boolean hasHigherPriorityThan(MemberInfo other) {
		if (isRunning() != other.isRunning()) {
			return isRunning();
		}
		if (startTime != other.startTime) {
			return startTime < other.startTime;
		}
		return name.compareTo(other.name) < 0;
	}

	public MemberInfo getClone() {
		try {
			return (MemberInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return name + "(" + state + ")";
	}
}
