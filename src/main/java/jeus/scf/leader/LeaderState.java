/*
 * Lists the phases a member's leader election moves through.
 */
package jeus.scf.leader;

public enum LeaderState {
	UNKNOWN, ELECTING, WAITING_FOR_ANNOUNCE, ASSIGNED
}
