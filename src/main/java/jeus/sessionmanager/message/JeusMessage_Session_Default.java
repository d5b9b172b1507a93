/*
 * Message texts and levels of the session manager. Failures log at WARNING and the empty-scavenge
 * notice at FINE.
 */
package jeus.sessionmanager.message;

import java.util.logging.Level;

/**
 * Log messages of the session manager and its local stations.
 */
public class JeusMessage_Session_Default {
    public static final String LocalSessionIsEmpty_2002 = "{0}: there is no local session to scavenge.";
    public static final Level LocalSessionIsEmpty_2002_LEVEL = Level.FINE;
    /**
     * The session is dropped, not retried, when activation fails.
     */
    public static final String ActivationFailed_2011 = "The session {0} could not be activated and is dropped: {1}";
    public static final Level ActivationFailed_2011_LEVEL = Level.WARNING;
    public static final String PassivationFailed_2012 = "The session {0} could not be passivated to a file: {1}";
    public static final Level PassivationFailed_2012_LEVEL = Level.WARNING;
    public static final String BackupReadFailed_2013 = "A batch of backup sessions from {0} could not be read: {1}";
    public static final Level BackupReadFailed_2013_LEVEL = Level.WARNING;
    /**
     * updateSession fills this with getInfo() (manager@server), the session id and the exception.
     */
    public static final String UpdateSessionFailed_2014 = "{0}: the session {1} could not be updated after the request: {2}";
    public static final Level UpdateSessionFailed_2014_LEVEL = Level.WARNING;
    /**
     * A passivated session whose file cannot be read is not sent.
     */
    public static final String PassivatedReadFailed_2015 = "The passivated session {0} could not be read from its file and is not sent: {1}";
    public static final Level PassivatedReadFailed_2015_LEVEL = Level.WARNING;
}
