package jeus.server.exceptions;

/**
 * A managed server did not reach the state it was started for.
 */
public class StartFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public StartFailedException(String message) {
		super(message);
	}
}
