/*
 * Message texts of the stop commands; only _24 takes an argument, filled through MessageFormat.
 */
package jeus.tool.console.message;

public class JeusMessage_ServerManagementCommands {
	public static final String _23 = "Stops managed servers, named or by their nodes.";
	public static final String _24 = "Unable to stop the server: {0}";
	public static final String _104 = "The admin server is not stopped by this command; it keeps running.";
}
