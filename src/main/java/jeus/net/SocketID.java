package jeus.net;

import java.io.Serializable;

/**
 * A host and port that a server listens on.
 */
public class SocketID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;

	public SocketID(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		return host + ":" + port;
	}
}
