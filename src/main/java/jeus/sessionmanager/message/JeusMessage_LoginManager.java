/*
 * Message texts of the login manager's take-over, each paired with its log level in a _LEVEL
 * constant. Failures with no other login manager server alive log at WARNING. Hand-overs to a live
 * server log at INFO, and the primary notice logs at FINE. The {0} and {1} placeholders take the
 * server name, or the session id and the user.
 */
package jeus.sessionmanager.message;

import java.util.logging.Level;

/**
 * Log messages of the login manager and its take-over.
 */
public class JeusMessage_LoginManager {
    public static final String _45214 = "The login manager failed; login requests now go to {0}.";
    public static final Level _45214_LEVEL = Level.INFO;
    public static final String _45215 = "The login manager failed and the other login manager server {0} is not alive.";
    public static final Level _45215_LEVEL = Level.WARNING;
    public static final String _45216 = "The login manager was stopped; login requests now go to {0}.";
    public static final Level _45216_LEVEL = Level.INFO;
    /**
     * Unlike _45215, this states that no login manager is left, for the stopped case.
     */
    public static final String _45217 = "The login manager was stopped and the other login manager server {0} is not alive: no login manager is available.";
    public static final Level _45217_LEVEL = Level.WARNING;
    public static final String _45218 = "The login manager runs on the primary server {0}.";
    public static final Level _45218_LEVEL = Level.FINE;
    public static final String _45219 = "The notice to destroy the older session {0} of user {1} could not be sent.";
    public static final Level _45219_LEVEL = Level.WARNING;
    public static final String _45220 = "The login table could not be copied to the other login manager server {0}.";
    public static final Level _45220_LEVEL = Level.WARNING;
}
