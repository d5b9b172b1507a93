/*
 * Callbacks from the multicast receiver for each delivered payload and for receive errors.
 */
package jeus.transport.rmc;

import jeus.transport.Transport;

public interface ReliableTransportListener {
	void onMessage(String senderName, byte[] message);

	void onException(Transport transport, Exception exception);
}
