/*
 * Turns leader election opcodes into names for log lines. Any other code reads as UNKNOWN with its
 * number; the notice opcode 1, for example, gives "UNKNOWN(1)".
 */
package jeus.scf.message;

/**
 * Names of the leader election opcodes, for log lines.
 */
public class MessageConstants {
	public static String getNameByCode(byte opcode) {
		switch (opcode) {
		case 16:
			return "LEADER_QUERY";
		case 17:
			return "HEALTH";
		case 18:
			return "VIEW_SYNC";
		case 19:
			return "STOPPING";
		case 20:
			return "UPDATE_INFO";
		case 32:
			return "ELECTION_REQUEST";
		case 33:
			return "ELECTION_RESPONSE";
		case 34:
			return "ANNOUNCE";
		default:
			return "UNKNOWN(" + opcode + ")";
		}
	}
}
