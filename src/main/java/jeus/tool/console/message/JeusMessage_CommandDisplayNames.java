/*
 * Column titles for result tables, plain strings with no placeholders.
 */
package jeus.tool.console.message;

public class JeusMessage_CommandDisplayNames {
	public static final String _301 = "Node Name";
	public static final String _303 = "Server Name";
	public static final String _304 = "Result";
}
