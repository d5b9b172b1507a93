package jeus.tool.console.executor;

/**
 * A command could not do what was asked; the console prints the message and goes on.
 */
public class CommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandException(String message) {
		super(message);
	}

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
