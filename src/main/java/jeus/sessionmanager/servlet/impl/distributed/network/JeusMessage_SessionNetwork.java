/*
 * Log texts of the session network. Most have a level constant beside them: INFO for the listening
 * notice, FINE for an unreachable peer and cluster events, and WARNING for failed requests.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import java.util.logging.Level;

/**
 * Log messages of the session network: the transceiver, the backup table and the clustering service.
 */
public class JeusMessage_SessionNetwork {
    public static final String _100 = "The session transceiver of {0} listens on {1}.";
    public static final Level _100_LEVEL = Level.INFO;
    public static final String _101 = "The session transceiver of {0} cannot reach {1} at {2}.";
    public static final Level _101_LEVEL = Level.FINE;
    public static final String _102 = "The session request {0} for {1} failed.";
    public static final Level _102_LEVEL = Level.WARNING;
    public static final String _110 = "The backup table changed: {0}";
    public static final String _120 = "The session cluster {0}: {1} for {2}.";
    public static final Level _120_LEVEL = Level.FINE;
}
