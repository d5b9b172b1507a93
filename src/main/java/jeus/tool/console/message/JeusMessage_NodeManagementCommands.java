/*
 * MessageFormat patterns for starting and stopping servers, filled through
 * ConsoleMessageBundle.getMessage, where {0} and {1} take the arguments in the order given.
 */
package jeus.tool.console.message;

public class JeusMessage_NodeManagementCommands {
	public static final String _112 = "Starts managed servers, named or by their nodes.";
	public static final String _302 = "The server {0} has been stopped.";
	public static final String _315 = "All the servers have been started successfully.";
	public static final String _316 = "Some servers failed to start.";
	public static final String _324 = "All the servers have been stopped successfully.";
	public static final String _325 = "Some servers failed to stop.";
	public static final String _330 = "Unable to start the server {0}.";
	/**
	 * Used for a server whose state allows no start; {1} prints that state object as MessageFormat
	 * renders it.
	 */
	public static final String _331 = "Unable to start the server {0}: it is {1}.";
	public static final String _335 = "Starting the servers {0}.";
	public static final String _336 = "Stopping the servers {0}.";
	public static final String _337 = "The server {0} is {1}.";
}
