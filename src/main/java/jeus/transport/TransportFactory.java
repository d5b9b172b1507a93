/*
 * Chooses a transport implementation by kind and gives its config object and its endpoints.
 */
package jeus.transport;

import jeus.transport.rmc.ReliableMulticastTransportFactory;

/**
 * Gives the factory of a transport kind by its name.
 */
public abstract class TransportFactory {
	/**
	 * Only "rmc" is known; any other kind, null included, throws with a null cause.
	 */
	public static TransportFactory getTransportFactory(String kind) throws TransportException {
		if ("rmc".equals(kind)) {
			return new ReliableMulticastTransportFactory();
		}
		throw new TransportException("Unknown transport: " + kind, null);
	}

	public abstract Object createTransportConfig();

	/**
	 * bind gives the receiving side, connect the sending side; each expects the config from
	 * createTransportConfig of the same factory.
	 */
	public abstract Transport bind(Object config) throws TransportException;

	public abstract Transport connect(Object config) throws TransportException;
}
