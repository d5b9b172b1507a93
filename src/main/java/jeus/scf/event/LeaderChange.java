package jeus.scf.event;

import java.io.Serializable;

import jeus.scf.MemberInfo;

/**
 * The event an announce carries: who leads now.
 */
public class LeaderChange implements Serializable {
	private static final long serialVersionUID = 1L;

	private final MemberInfo leader;

	public LeaderChange(MemberInfo leader) {
		this.leader = leader;
	}
}
