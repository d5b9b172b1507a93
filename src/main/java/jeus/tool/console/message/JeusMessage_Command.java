/*
 * Holds the console command name for listing servers.
 */
package jeus.tool.console.message;

public class JeusMessage_Command {
	public static final String _205 = "server-list";
}
