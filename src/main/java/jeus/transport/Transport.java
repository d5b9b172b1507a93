/*
 * Lifecycle of a transport endpoint: start opens it, stop closes it.
 */
package jeus.transport;

public interface Transport {
	void start() throws TransportException;

	void stop() throws TransportException;
}
