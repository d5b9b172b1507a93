/*
 * Pairs each clustering log message with the level it is logged at. Each message constant and its
 * _LEVEL twin go to the logger together. The placeholders {0}, {1} and {2} are filled from the
 * logger's arguments in order.
 */
package jeus.scf;

import java.util.logging.Level;

/**
 * Log messages of the clustering framework.
 */
public class JeusMessage_SystemClusteringFramework {
	public static final String _110 = "The multicast transport for clustering is created.";
	public static final Level _110_LEVEL = Level.FINE;
	public static final String _111 = "The multicast transport failed to receive a message.";
	public static final Level _111_LEVEL = Level.WARNING;
	/**
	 * The placeholder {0} takes the suspected member's name.
	 */
	public static final String _112 = "The member {0} has been silent too long and is suspected of failure.";
	public static final Level _112_LEVEL = Level.INFO;
	public static final String _113 = "A clustering message could not be read.";
	public static final Level _113_LEVEL = Level.WARNING;
	/**
	 * ViewManager.setCurrent passes the member's name and its new state after the current view
	 * changes.
	 */
	public static final String _120 = "The current view now has {0} in state {1}.";
	public static final Level _120_LEVEL = Level.INFO;
	/**
	 * ViewManager logs this with the exception when a listener callback throws a RuntimeException.
	 * The other listeners still run.
	 */
	public static final String _121 = "A clustering listener failed.";
	public static final Level _121_LEVEL = Level.WARNING;
	public static final String _200 = "The leader election state changed from {0} to {1}.";
	public static final Level _200_LEVEL = Level.FINE;
	/**
	 * The placeholders are the target state, then the expected state, then the actual one.
	 */
	public static final String _201 = "The leader election state did not change to {0}: expected {1} but was {2}.";
	public static final Level _201_LEVEL = Level.FINEST;
	public static final String _202 = "The leader is {0}.";
	public static final Level _202_LEVEL = Level.INFO;
	public static final String _203 = "The leader query could not be sent; it will be retried.";
	public static final Level _203_LEVEL = Level.WARNING;
	public static final String _204 = "Received {0} from {1} in state {2}.";
	public static final Level _204_LEVEL = Level.FINEST;
	public static final String _299 = "The message {0} is not expected in state {1}.";
	public static final Level _299_LEVEL = Level.FINE;
}
