package jeus.scf.event;

import jeus.scf.MemberInfo;

/**
 * Hears the changes of the current view of an SCFContext, and the service notices sent to it.
 */
public interface SCFEventListener {
	default void memberJoined(MemberInfo info) {
	}

	default void memberLeftByStop(MemberInfo info) {
	}

	default void memberLeftByFailure(MemberInfo info) {
	}

	default void messageReceived(String service, String message, String scope, String parameter) {
	}
}
