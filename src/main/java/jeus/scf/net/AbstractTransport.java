/*
 * Base of the clustering transports. Subclasses move the bytes; this class fills in the sender,
 * serializes messages with Java object streams and dispatches received ones. A received message is
 * dropped while stopped, when it lacks a sender, or when it comes from another group. Otherwise
 * its sender is marked alive in the view before the handler registered for its type runs.
 */
package jeus.scf.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.scf.FutureMemberInfo;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.SCFBase;
import jeus.scf.message.Message;
import jeus.scf.message.MessageHandler;
import jeus.util.logging.JeusLogger;

/**
 * Sends messages to the group or to one member and hands received ones to the handler of their
 * type.
 */
public abstract class AbstractTransport {
	protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(AbstractTransport.class);

	protected final SCFBase base;
	/**
	 * Starts true, so handleMessage ignores everything until a subclass clears the flag.
	 */
	protected volatile boolean stopped = true;
	private final Map<Byte, MessageHandler> handlers = new ConcurrentHashMap<Byte, MessageHandler>();

	protected AbstractTransport(SCFBase base) {
		this.base = base;
	}

	public void registerMessageHandler(MessageHandler handler) {
		// Keeps one handler per type; a second registration for the same type replaces the first.
		handlers.put(handler.getType(), handler);
	}

	public abstract void start() throws IOException;

	public void stop() throws Exception {
		stopped = true;
	}

	public void send(Message message) throws IOException {
		// Sender info the caller set is kept. Otherwise this member's live MemberInfo is attached,
		// and serialization captures its state at send time.
		if (message.getMemberInfo() == null) {
			message.setMemberInfo(base.getMyInfo());
		}
		doSend(message);
	}

	public void send(Message message, String target) throws IOException {
		if (message.getMemberInfo() == null) {
			message.setMemberInfo(base.getMyInfo());
		}
		doSend(message, target);
	}

	public abstract void doSend(Message message) throws IOException;

	public abstract void doSend(Message message, String target) throws IOException;

	public abstract void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future);

	protected byte[] convertMessage(Message message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the object stream flushes it before the bytes are read.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(message);
		}
		return bytes.toByteArray();
	}

	protected Message parseMessage(byte[] bytes) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (Message) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			logger.log(JeusMessage_SystemClusteringFramework._113_LEVEL, JeusMessage_SystemClusteringFramework._113, e);
			return null;
		}
	}

	protected void handleMessage(Message message) {
		// The group check drops traffic from other domains that share the multicast address and
		// port.
		if (stopped || message.getMemberInfo() == null
				|| !message.getMemberInfo().getGroup().equals(base.getMyInfo().getGroup())) {
			return;
		}
		// Every accepted message counts as a sign of life, even when no handler is registered for
		// its type and it is then ignored.
		base.getViewManager().markAlive(message.getMemberInfo());
		MessageHandler handler = handlers.get(message.getType());
		if (handler != null) {
			handler.onMessage(message);
		}
	}
}
