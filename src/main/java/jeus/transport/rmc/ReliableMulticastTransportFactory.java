package jeus.transport.rmc;

import jeus.transport.Transport;
import jeus.transport.TransportFactory;

/**
 * UDP multicast: a server that receives the group's datagrams, and a sender.
 */
public class ReliableMulticastTransportFactory extends TransportFactory {
	public Object createTransportConfig() {
		return new ReliableMulticastTransportConfig();
	}

	public Transport bind(Object config) {
		return new ReliableMulticastTransportServer((ReliableMulticastTransportConfig) config);
	}

	public Transport connect(Object config) {
		return new ReliableTransport((ReliableMulticastTransportConfig) config);
	}
}
