/*
 * Elects and tracks the cluster leader by exchanging messages over the transport. start sends a
 * leader query and schedules AssigningSelfAsLeader after electionTimeout; if no higher-priority
 * member has answered by then, this member makes itself leader and broadcasts an announce (34)
 * carrying its view. onMessage handles each incoming message according to the current LeaderState
 * and the opcode. Against a higher-priority sender this member waits for an announce; against a
 * lower-priority sender it replies or starts its own election. Every state change goes through a
 * compare-and-set in shiftState, so message handling and timer tasks acting at once cannot both
 * win the same transition, and currentTask holds the one pending timer task.
 */
package jeus.scf.leader;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.SCFBase;
import jeus.scf.ViewManager;
import jeus.scf.event.LeaderChange;
import jeus.scf.message.Message;
import jeus.scf.message.MessageConstants;
import jeus.scf.message.MessageHandler;
import jeus.scf.message.SCFMessage;
import jeus.scf.net.AbstractTransport;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public class Leader implements MessageHandler {
	private static final JeusLogger logger = (JeusLogger) JeusLogger
			.getLogger(Leader.class);

	/**
	 * Name of the current leader; null until the first assignment, which assignLeader uses to
	 * notify its own info locally exactly once.
	 */
	private volatile String leader;

	private final SCFBase base;
	private final AbstractTransport transport;

	/**
	 * Reference to the latest scheduled timer task, cleared by each task when it runs and
	 * cancelled when an announce is accepted, when waiting starts or when stopping.
	 */
	private volatile ScheduleTask currentTask;
	private final long electionTimeout;
	/**
	 * Created by stop and counted down by confirmStopping.
	 */
	private CountDownLatch stopper;

	private final AtomicReference<LeaderState> state = new AtomicReference<LeaderState>(
			LeaderState.UNKNOWN);
	/**
	 * Set when member info changes while no leader is assigned; assignLeader replays the update
	 * once a leader is known.
	 */
	private volatile boolean needToUpdate = false;

	public Leader(SCFBase base, AbstractTransport transport) {
		this.base = base;
		// Milliseconds used as the delay of all three timer tasks.
		this.electionTimeout = base.getConfig().getDiscoveryTimeout();
		this.transport = transport;
		transport.registerMessageHandler(this);
	}

	private ViewManager getViewManager() {
		return base.getViewManager();
	}

	public String getCurrentLeaderName() {
		return leader;
	}

	public boolean isLeaderAssigned() {
		return state.get().equals(LeaderState.ASSIGNED);
	}

	/**
	 * Requires ASSIGNED, so while electing or waiting this returns false even if leader still
	 * names this member.
	 */
	public boolean isLeader() {
		return isLeaderAssigned() && leader != null
				&& leader.equals(base.getMyInfo().getName());
	}

	/**
	 * The transport must be running first because discovery sends a query immediately.
	 */
	public void start() throws IOException {
		transport.start();
		discoverCurrentLeader();
	}

	private void discoverCurrentLeader() {
		// Only acts from UNKNOWN; a call while already electing or assigned does nothing, so
		// retries cannot start overlapping discoveries.
		if (shiftState(LeaderState.UNKNOWN, LeaderState.ELECTING)) {
			// leader query
			final Message message = new SCFMessage((byte) 16);
			try {
				sendMessage(message);
				// Runs after electionTimeout but only takes effect if the state is still ELECTING,
				// meaning no higher-priority member moved this one to waiting or assigned.
				currentTask = new AssigningSelfAsLeader();
				ScheduledExecutor.getInstance().schedule(currentTask,
						electionTimeout, TimeUnit.MILLISECONDS);
			} catch (IOException e) {
				if (logger
						.isLoggable(JeusMessage_SystemClusteringFramework._203_LEVEL)) {
					logger.log(JeusMessage_SystemClusteringFramework._203_LEVEL,
							JeusMessage_SystemClusteringFramework._203, e);
				}
				// Back to UNKNOWN, so the retry can start discovery again.
				shiftState(LeaderState.ELECTING, LeaderState.UNKNOWN);
				// A failing transport is retried once per electionTimeout rather than in a tight
				// loop.
				currentTask = new LeaderDiscoveryRetry();
				ScheduledExecutor.getInstance().schedule(currentTask,
						electionTimeout, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * The individual view always gets the new info. A leader writes it straight into the leader
	 * view, a follower sends opcode 20, and with no leader the update is deferred. needToUpdate is
	 * cleared even if the send fails.
	 */
	public void updateMyInfo(final MemberInfo newMyInfo) {
		getViewManager().updateMemberInfo(newMyInfo, false);
		if (isLeader()) {
			getViewManager().updateMemberInfo(newMyInfo, true);
		} else if (isLeaderAssigned()) {
			final Message message = new SCFMessage((byte) 20);
			message.setMemberInfo(newMyInfo);
			try {
				sendMessage(message);
			} catch (IOException e) {
				logger.severe("[DEBUG] Sending updating request failed.", e);
			}
			needToUpdate = false;
		} else {
			needToUpdate = true;
		}
	}

	public void leaderFailureDetected() {
		// Only from ASSIGNED, so several failure reports start a single election.
		if (shiftState(LeaderState.ASSIGNED, LeaderState.ELECTING)) {
			requestElection();
		}
	}

	public void syncView() {
		// Only the leader broadcasts; followers apply it in the ASSIGNED branch only when it comes
		// from the member named as leader.
		if (isLeader()) {
			final Message message = new SCFMessage((byte) 18);
			message.setView(getViewManager().getCurrentView());
			try {
				sendMessage(message);
			} catch (IOException e) {
				logger.severe("[DEBUG] Synchronizing leader view failed.", e);
			}
		}
	}

	/**
	 * Assumes the state is already ELECTING: the failure path relies on that to shift back to
	 * UNKNOWN so discoverCurrentLeader's guard passes and discovery restarts with a query.
	 */
	private void requestElection() {
		final Message message = new SCFMessage((byte) 32);
		try {
			sendMessage(message);
			currentTask = new AssigningSelfAsLeader();
			ScheduledExecutor.getInstance().schedule(currentTask,
					electionTimeout, TimeUnit.MILLISECONDS);
		} catch (IOException e) {
			logger.severe("[DEBUG] Sending election request failed.", e);
			shiftState(LeaderState.ELECTING, LeaderState.UNKNOWN);
			discoverCurrentLeader();
		}
	}

	private void assignLeader(final String newLeader) {
		// A repeated announce from the same leader changes nothing.
		if (leader == null || !leader.equals(newLeader)) {
			if (leader == null) {
				getViewManager().notifyLocally(base.getMyInfo());
			}
			leader = newLeader;
			if (logger
					.isLoggable(JeusMessage_SystemClusteringFramework._202_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._202_LEVEL,
						JeusMessage_SystemClusteringFramework._202, leader);
			}

			// The deferred update uses this member's entry from the individual view; callers shift
			// to ASSIGNED before calling here, so updateMyInfo now sends it to the leader or
			// applies it locally.
			if (needToUpdate) {
				updateMyInfo(getViewManager().getMemberByNameFromIndividualView(
						base.getMyInfo().getName()));
			}
		}
	}

	public void stop() throws Exception {
		try {
			getViewManager().getMyInfo().setState(MemberState.STOPPED);
			final Message message = new SCFMessage((byte) 19);
			message.setType(getType());
			// With no alive members the count is 0 and await returns at once; otherwise it waits
			// until confirmStopping or the detection timeout, whichever comes first.
			stopper = new CountDownLatch(base.getCurrentAliveMembers().isEmpty() ? 0
					: 1);
			transport.send(message);
			stopper.await(base.getConfig().getDetectionTimeout(),
					TimeUnit.MILLISECONDS);
		} finally {
			// The transport stops even if sending or waiting throws, and no retry is left pending.
			transport.stop();
			cancelCurrentTask();
		}
	}

	public void confirmStopping() {
		// Does nothing if stop has not yet created the latch.
		if (stopper != null) {
			stopper.countDown();
		}
	}

	private void sendMessage(Message message) throws IOException {
		message.setType(getType());
		transport.send(message);
	}

	private void sendMessage(Message message, String target) throws IOException {
		message.setType(getType());
		transport.send(message, target);
	}

	/**
	 * Returns false when another thread already moved the state; callers treat true as owning the
	 * follow-up step.
	 */
	private boolean shiftState(LeaderState expect, LeaderState update) {
		if (state.compareAndSet(expect, update)) {
			if (logger.isLoggable(JeusMessage_SystemClusteringFramework._200_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._200_LEVEL,
						JeusMessage_SystemClusteringFramework._200, expect, update);
			}
			return true;
		} else {
			if (logger.isLoggable(JeusMessage_SystemClusteringFramework._201_LEVEL)) {
				logger.log(JeusMessage_SystemClusteringFramework._201_LEVEL,
						JeusMessage_SystemClusteringFramework._201, update,
						expect, state.get());
			}
			return false;
		}
	}

	private void reportIllegalState(byte opcode) {
		if (logger.isLoggable(JeusMessage_SystemClusteringFramework._299_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._299_LEVEL,
					JeusMessage_SystemClusteringFramework._299,
					MessageConstants.getNameByCode(opcode), state.get());
		}
	}

	public byte getType() {
		return 76;
	}

	public void onMessage(Message message) {
		final MemberInfo info = message.getMemberInfo();
		final byte opcode = message.getOpcode();
		// Messages from this member itself are dropped.
		if (info.isSameMember(base.getMyInfo())) {
			return;
		}

		// The leader records every sender's latest info in the leader view before any
		// state-specific handling.
		if (isLeader()) {
			getViewManager().updateMemberInfo(info.getClone(), true);
		}

		if (logger
				.isLoggable(JeusMessage_SystemClusteringFramework._204_LEVEL)) {
			logger.log(JeusMessage_SystemClusteringFramework._204_LEVEL,
					JeusMessage_SystemClusteringFramework._204,
					MessageConstants.getNameByCode(opcode), info.getName(),
					state.get());
		}

		// Decides who backs off: the lower-priority side either waits or answers, the
		// higher-priority side keeps electing.
		final boolean senderHasHigherPriority = info.hasHigherPriorityThan(base
				.getMyInfo());
		Message reply;

		// UNKNOWN falls into default, so messages are ignored until discovery begins.
		switch (state.get()) {
		case ASSIGNED:
			switch (opcode) {
			case 16:
				// the leader answers a query with its view
				if (isLeader()) {
					reply = new SCFMessage((byte) 34);
					reply.setView(getViewManager().getCurrentView());
					reply.setEvent(new LeaderChange(base.getMyInfo()));
				} else {
					reply = new SCFMessage((byte) 17);
				}
				try {
					sendMessage(reply, info.getName());
				} catch (IOException e) {
					logger.severe("[DEBUG] Replying for LeaderQuery failed.", e);
				}
				break;
			case 17:
			case 20:
				break;
			case 32:
			case 33:
				if (shiftState(LeaderState.ASSIGNED, LeaderState.ELECTING)) {
					// A higher-priority requester will announce itself, so this member waits; a
					// lower-priority one is answered by this member's own election.
					if (senderHasHigherPriority) {
						if (shiftState(LeaderState.ELECTING,
								LeaderState.WAITING_FOR_ANNOUNCE)) {
							waitForAnnounce();
						}
					} else {
						requestElection();
					}
				}
				break;
			case 18:
				if (!isLeader() && info.getName().equals(getCurrentLeaderName())) {
					getViewManager().applyLeaderView(message.getView());
				} else if (isLeader() && shiftState(LeaderState.ASSIGNED,
						LeaderState.ELECTING)) {
					requestElection();
				}
				break;
			case 19:
				// Losing the leader to a stop message starts a new election.
				if (leader.equals(info.getName())) {
					if (shiftState(LeaderState.ASSIGNED, LeaderState.ELECTING)) {
						requestElection();
					}
				}
				break;
			case 34:
				// A lower-priority announce, or any announce while this member leads, is contested
				// with a new election.
				if (!isLeader() && senderHasHigherPriority) {
					getViewManager().applyLeaderView(message.getView());
					assignLeader(info.getName());
				} else if (shiftState(LeaderState.ASSIGNED, LeaderState.ELECTING)) {
					requestElection();
				}
				break;
			default:
				reportIllegalState(opcode);
				break;
			}

			break;
		case ELECTING:
			switch (opcode) {
			case 32:
			case 33:
			case 16:
				// A lower-priority sender gets reply 33, which makes it, in ELECTING, move to
				// waiting because this member outranks it.
				if (senderHasHigherPriority) {
					if (shiftState(LeaderState.ELECTING,
							LeaderState.WAITING_FOR_ANNOUNCE)) {
						waitForAnnounce();
					}
				} else {
					reply = new SCFMessage((byte) 33);
					try {
						sendMessage(reply, info.getName());
					} catch (IOException e) {
						logger.severe("[DEBUG] Sending election response failed.", e);
					}
				}
				break;
			case 34:
				if (senderHasHigherPriority) {
					if (shiftState(LeaderState.ELECTING, LeaderState.ASSIGNED)) {
						// Cancelled first so the pending self-assignment cannot announce this
						// member after another leader is accepted.
						cancelCurrentTask();
						assignLeader(info.getName());

						getViewManager().applyLeaderView(message.getView());
					}
				} else {
					requestElection();
				}
				break;
			case 20:
			case 19:
			case 18:
			case 17:
				break;
			default:
				reportIllegalState(opcode);
				break;
			}

			break;
		// Only a higher-priority announce is accepted; if none arrives, ElectionRetry resumes
		// electing.
		case WAITING_FOR_ANNOUNCE:
			switch (opcode) {
			case 34:
				if (senderHasHigherPriority) {
					if (shiftState(LeaderState.WAITING_FOR_ANNOUNCE,
							LeaderState.ASSIGNED)) {
						cancelCurrentTask();
						assignLeader(info.getName());

						getViewManager().applyLeaderView(message.getView());
					}
				}
				break;
			case 32:
			case 33:
			case 16:
			case 20:
			case 18:
			case 19:
			case 17:
				break;
			default:
				reportIllegalState(opcode);
				break;
			}

			break;
		default:
			break;
		}
	}

	private void cancelCurrentTask() {
		if (currentTask != null) {
			currentTask.cancel();
		}
	}

	private void waitForAnnounce() {
		// Cancels the previous task so only ElectionRetry remains pending.
		cancelCurrentTask();
		currentTask = new ElectionRetry();
		ScheduledExecutor.getInstance().schedule(currentTask, electionTimeout,
				TimeUnit.MILLISECONDS);
	}

	private class ElectionRetry extends ScheduleTask {
		public void run() {
			// Cleared on run so a later cancelCurrentTask does not touch a finished task.
			currentTask = null;
			if (shiftState(LeaderState.WAITING_FOR_ANNOUNCE,
					LeaderState.ELECTING)) {
				requestElection();
			}
		}
	}

	private class AssigningSelfAsLeader extends ScheduleTask {
		public void run() {
			currentTask = null;
			// Succeeds only if the timeout passed with the state still ELECTING.
			if (shiftState(LeaderState.ELECTING, LeaderState.ASSIGNED)) {
				assignLeader(base.getMyInfo().getName());
				// The view is upgraded before the announce so the announce carries it. If sending
				// fails, the state falls back to UNKNOWN and discovery starts again.
				getViewManager().upgradeIndividualView();
				final Message message = new SCFMessage((byte) 34);
				try {
					message.setView(getViewManager().getCurrentView());
					sendMessage(message);
				} catch (IOException e) {
					logger.severe("[DEBUG] Sending election announce failed.", e);
					shiftState(LeaderState.ASSIGNED, LeaderState.UNKNOWN);
					discoverCurrentLeader();
				}
			}
		}
	}

	private class LeaderDiscoveryRetry extends ScheduleTask {
		public void run() {
			currentTask = null;
			// The failed discovery reset the state to UNKNOWN, so this call can shift it to
			// ELECTING again.
			discoverCurrentLeader();
		}
	}
}
