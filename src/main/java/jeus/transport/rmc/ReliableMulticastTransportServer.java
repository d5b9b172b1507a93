/*
 * Receiving side of the multicast transport. start joins the group on the configured interface,
 * creates the listener pool and launches a daemon thread that runs run; stop closes the socket,
 * which ends that loop, and shuts the pool down. Each datagram holds a sender name, a target name
 * and a length-prefixed payload, as ReliableTransport writes it. setTransportListener has to be
 * called before start, since the loop calls the listener without a null check.
 */
package jeus.transport.rmc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.util.pool.DaemonThreadFactory;

/**
 * Receives the group's datagrams and hands each one meant for the group or for this member to
 * the listener, in order of arrival.
 */
public class ReliableMulticastTransportServer implements Transport, Runnable {
	private final ReliableMulticastTransportConfig config;
	private ReliableTransportListener listener;
	private volatile MulticastSocket socket;
	private ExecutorService executor;

	ReliableMulticastTransportServer(ReliableMulticastTransportConfig config) {
		this.config = config;
	}

	public void setTransportListener(ReliableTransportListener listener) {
		this.listener = listener;
	}

	public synchronized void start() throws TransportException {
		try {
			MulticastSocket newSocket = new MulticastSocket(config.getPort());
			NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(config
					.getInterfaceAddress()));
			newSocket.joinGroup(new InetSocketAddress(InetAddress.getByName(config.getAddress()), 0), nif);
			// The field is set only after joining succeeds, so a failed start leaves stop with
			// nothing to close.
			socket = newSocket;
		} catch (IOException e) {
			throw new TransportException("Cannot join the multicast group", e);
		}
		executor = Executors.newFixedThreadPool(config.getExecutorSize(), new DaemonThreadFactory("RMC-listener-"
				+ config.getName()));
		Thread receiver = new Thread(this, "RMC-receiver-" + config.getName());
		receiver.setDaemon(true);
		receiver.start();
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
			executor.shutdown();
		}
	}

	public void run() {
		MulticastSocket current = socket;
		// One 64 KiB buffer serves every receive; the payload is copied into its own array before
		// it is queued, so the next receive cannot overwrite it.
		byte[] buffer = new byte[65536];
		while (current != null && !current.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				current.receive(packet);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0,
						packet.getLength()));
				final String sender = in.readUTF();
				String target = in.readUTF();
				// An empty target addresses the whole group; otherwise it must equal this member's
				// name.
				if (!target.isEmpty() && !target.equals(config.getName())) {
					continue;
				}
				final byte[] message = new byte[in.readInt()];
				in.readFully(message);
				executor.execute(new Runnable() {
					public void run() {
						listener.onMessage(sender, message);
					}
				});
			} catch (IOException e) {
				// Once stop has closed the socket, receive throws; that exception is expected and
				// not reported.
				if (!current.isClosed()) {
					listener.onException(this, e);
				}
			} catch (RuntimeException e) {
				if (!current.isClosed()) {
					listener.onException(this, e);
				}
			}
		}
	}
}
