/*
 * Failure to open or use a transport, with its underlying cause when there is one.
 */
package jeus.transport;

public class TransportException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
