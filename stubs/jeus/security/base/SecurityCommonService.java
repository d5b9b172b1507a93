package jeus.security.base;

import java.security.AccessController;

import javax.security.auth.Subject;

/**
 * Stand-in for the security service: the current subject is the one of the calling access
 * control context (set by Subject.doAs), null outside one.
 */
public class SecurityCommonService {
	@SuppressWarnings("removal")
	public static Subject getCurrentSubject() {
		return Subject.getSubject(AccessController.getContext());
	}
}
