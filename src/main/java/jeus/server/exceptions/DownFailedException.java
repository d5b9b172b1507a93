package jeus.server.exceptions;

/**
 * A managed server was not stopped, or did not leave in time.
 */
public class DownFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public DownFailedException(String message) {
		super(message);
	}
}
