package jeus.node.exception;

/**
 * The node, or the node of a server, is not in the domain configuration.
 */
public class NoSuchNodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoSuchNodeException(String message) {
		super(message);
	}
}
