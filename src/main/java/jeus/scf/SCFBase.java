/*
 * Assembles one member's clustering. It creates this member's info stamped with its start time, a
 * ViewManager holding that info, a multicast transport and a leader election. It then registers
 * itself on the transport as the handler for type 80. Each accepted message first marks its sender
 * alive, which answers any pending failure suspicion of that member. Type-80 messages with the
 * NOTICE opcode go on to the ViewManager's listeners. Suspicions are keyed by member name, so
 * concurrent reports about one member share a single probe.
 */
package jeus.scf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jeus.net.SocketID;
import jeus.scf.leader.Leader;
import jeus.scf.message.Message;
import jeus.scf.message.MessageHandler;
import jeus.scf.message.SCFMessage;
import jeus.scf.net.AbstractTransport;
import jeus.scf.net.hybrid.HybridMulticastTransport;

/**
 * The clustering base of one member: its info, its views, the transport and the leader election.
 */
public class SCFBase implements MessageHandler {
	/**
	 * The opcode of service notices; onMessage acts on no other opcode.
	 */
	private static final byte NOTICE = 1;

	private final SCFConfig config;
	private final ViewManager viewManager;
	private final AbstractTransport transport;
	private final Leader leader;
	/**
	 * Holds one pending probe per member name. Entries leave through memberAlive or verifyDone.
	 */
	private final ConcurrentMap<String, FutureMemberInfo> suspicions = new ConcurrentHashMap<String, FutureMemberInfo>();

	public SCFBase(SCFConfig config, SocketID address) {
		this.config = config;
		// MemberInfo ranks election priority by start time, so it is fixed once here. The last
		// available time starts at 0.
		MemberInfo myInfo = new MemberInfo(config.getGroupName(), config.getInstanceName(),
				System.currentTimeMillis(), 0L);
		myInfo.setAddress(address);
		viewManager = new ViewManager(this, myInfo);
		transport = new HybridMulticastTransport(this);
		leader = new Leader(this, transport);
		// Registering on the transport routes incoming type-80 messages to onMessage.
		transport.registerMessageHandler(this);
	}

	public void start() throws IOException {
		leader.start();
	}

	public void stop() throws Exception {
		leader.stop();
	}

	public SCFConfig getConfig() {
		return config;
	}

	public ViewManager getViewManager() {
		return viewManager;
	}

	public MemberInfo getMyInfo() {
		return viewManager.getMyInfo();
	}

	public Leader getLeader() {
		return leader;
	}

	public AbstractTransport getTransport() {
		return transport;
	}

	/** The other alive members of the current view. */
	public List<MemberInfo> getCurrentAliveMembers() {
		List<MemberInfo> alive = new ArrayList<MemberInfo>();
		for (MemberInfo info : viewManager.getAllMembers()) {
			// Keeps STANDBY as well as RUNNING members, because isRunning means alive. This member
			// is excluded by name.
			if (info.isRunning() && !info.getName().equals(config.getInstanceName())) {
				alive.add(info);
			}
		}
		return alive;
	}

	/**
	 * Someone could not reach the member: it is probed, and its health message answers the
	 * suspicion.
	 */
	public FutureMemberInfo reportMemberFailureSuspection(String memberName) {
		FutureMemberInfo future = new FutureMemberInfo();
		// putIfAbsent hands a repeat report for the same member the first future. Only one probe
		// is sent until the entry is removed.
		FutureMemberInfo pending = suspicions.putIfAbsent(memberName, future);
		if (pending != null) {
			return pending;
		}
		transport.reportMemberFailureSuspectionInternal(memberName, future);
		return future;
	}

	/** Another member probes it already. */
	public void suppressVerifying(String memberName) {
		FutureMemberInfo future = suspicions.get(memberName);
		if (future != null) {
			future.suppress();
		}
	}

	public void verifyDone(String memberName) {
		suspicions.remove(memberName);
	}

	/** A message of the member arrived: a pending suspicion of it is answered. */
	void memberAlive(MemberInfo info) {
		// Removing the entry also answers it, so a later report starts a new probe.
		FutureMemberInfo future = suspicions.remove(info.getName());
		if (future != null) {
			future.done(info);
		}
	}

	void sendNotice(String[] notice) throws IOException {
		Message message = new SCFMessage(NOTICE);
		// Setting the type routes the notice to the type-80 handler on each receiver.
		message.setType(getType());
		message.setData(notice);
		transport.send(message);
	}

	public byte getType() {
		return 80;
	}

	public void onMessage(Message message) {
		if (message.getOpcode() == NOTICE) {
			// The data is the four-element array built by SCFContext.sendMessage: service,
			// message, scope and parameter.
			String[] notice = (String[]) message.getData();
			viewManager.notifyMessage(notice);
		}
	}
}
