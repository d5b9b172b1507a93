/*
 * Holds the logger shared by the distributed session manager classes.
 */
package jeus.sessionmanager.servlet;

import jeus.util.logging.JeusLogger;

public class JeusSessionManagerConstants {
    public static final JeusLogger DISTRIBUTED_SESSION_LOGGER = JeusLogger.getLogger("jeus.session.distributed", true);
}
