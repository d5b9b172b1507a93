package jeus.tool.console.message;

import java.text.MessageFormat;

/**
 * Formats the console's messages: each constant of the JeusMessage_* classes is a MessageFormat
 * pattern.
 */
public class ConsoleMessageBundle {
	public static String getMessage(String message, Object... args) {
		return MessageFormat.format(message, args);
	}
}
