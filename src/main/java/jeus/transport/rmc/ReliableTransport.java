/*
 * Sending side of the multicast transport. start resolves the group and opens an unbound multicast
 * socket on the configured interface and time to live; sendReliably frames each message and sends
 * it to the group at the configured port; stop closes the socket. A send before start or after
 * stop fails with IOException.
 */
package jeus.transport.rmc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;

import jeus.transport.Transport;
import jeus.transport.TransportException;

/**
 * Sends datagrams to the multicast group, on the configured interface and time to live. Each
 * carries the sender's name and, when it is meant for one member, that member's name.
 */
public class ReliableTransport implements Transport {
	private final ReliableMulticastTransportConfig config;
	private volatile MulticastSocket socket;
	private InetAddress group;

	ReliableTransport(ReliableMulticastTransportConfig config) {
		this.config = config;
	}

	public synchronized void start() throws TransportException {
		try {
			group = InetAddress.getByName(config.getAddress());
			MulticastSocket newSocket = new MulticastSocket();
			newSocket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(config
					.getInterfaceAddress())));
			newSocket.setTimeToLive(config.getTimeToLive());
			// Loopback is on, so receivers on the sender's own host also get its datagrams.
			newSocket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
			socket = newSocket;
		} catch (IOException e) {
			throw new TransportException("Cannot open the multicast sender", e);
		}
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public boolean isRunning() {
		return socket != null;
	}

	public void sendReliably(byte[] message) throws IOException {
		sendReliably(null, message);
	}

	public void sendReliably(String target, byte[] message) throws IOException {
		// The socket is read once into a local, so a concurrent stop cannot null it between the
		// check and the send.
		MulticastSocket current = socket;
		if (current == null) {
			throw new IOException("The multicast sender is not running");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(message.length + 64);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(config.getName());
		// A null target is written as an empty string, which the receiver takes as addressed to
		// every member. writeUTF writes a two-byte length and then the text, so "server1" takes 9
		// bytes.
		out.writeUTF(target == null ? "" : target);
		out.writeInt(message.length);
		out.write(message);
		byte[] datagram = bytes.toByteArray();
		current.send(new DatagramPacket(datagram, datagram.length, group, config.getPort()));
	}
}
