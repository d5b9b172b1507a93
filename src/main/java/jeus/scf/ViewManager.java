package jeus.scf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.scf.event.SCFEventListener;
import jeus.scf.leader.Leader;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.DaemonThreadFactory;

/**
 * Keeps the individual view (what this member hears) and the current view (the one the leader
 * distributes), and tells the listeners of every change of the current view: a member joins when
 * it becomes RUNNING, and leaves by stop or by failure.
 */
public class ViewManager {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(ViewManager.class);

	private final SCFBase base;
	private final MemberInfo myInfo;
	private final Map<String, MemberInfo> individualView = new ConcurrentHashMap<String, MemberInfo>();
	private final Map<String, MemberInfo> currentView = new ConcurrentHashMap<String, MemberInfo>();
	private final List<SCFEventListener> listeners = new CopyOnWriteArrayList<SCFEventListener>();
	// Listeners hear the events in order, outside the view's lock.
	private final ExecutorService notifier = Executors.newSingleThreadExecutor(new DaemonThreadFactory(
			"SCF-event-notifier"));

	public ViewManager(SCFBase base, MemberInfo myInfo) {
		this.base = base;
		this.myInfo = myInfo;
	}

	private Leader getLeader() {
		return base.getLeader();
	}

	public MemberInfo getMyInfo() {
		return myInfo;
	}

	/** A new listener first hears of the members already running. */
	public void addListener(final SCFEventListener listener) {
		listeners.add(listener);
		for (MemberInfo info : currentView.values()) {
			if (info.getState() == MemberState.RUNNING) {
				fire(info, 0, listener);
			}
		}
	}

	public void removeListener(SCFEventListener listener) {
		listeners.remove(listener);
	}

	public MemberInfo getMemberByNameFromIndividualView(String name) {
		return individualView.get(name);
	}

	public Collection<MemberInfo> getAllMembersFromIndividualView() {
		return new ArrayList<MemberInfo>(individualView.values());
	}

	public MemberInfo getMemberByName(String name) {
		return currentView.get(name);
	}

	public Collection<MemberInfo> getAllMembers() {
		return new ArrayList<MemberInfo>(currentView.values());
	}

	public View getCurrentView() {
		return new View(currentView.values());
	}

	/** The first leader assignment puts this member into its own individual view. */
	public void notifyLocally(MemberInfo info) {
		individualView.put(info.getName(), info);
	}

	/** A message of the member arrived: it is alive, and a new member joins. */
	public void markAlive(MemberInfo sender) {
		if (sender == null || sender.getName().equals(myInfo.getName())) {
			return;
		}
		sender.setLastAvailableTime(System.currentTimeMillis());
		sender.setSuspicious(false);
		individualView.put(sender.getName(), sender);
		base.memberAlive(sender);
	}

	public void updateMemberInfo(MemberInfo info, boolean current) {
		if (!current) {
			individualView.put(info.getName(), info);
		} else if (setCurrent(info) && getLeader().isLeader()) {
			getLeader().syncView();
		}
	}

	public void applyLeaderView(View view) {
		if (view == null) {
			return;
		}
		for (MemberInfo info : view.getMembers()) {
			if (info.getName().equals(myInfo.getName()) && myInfo.getState() == MemberState.STOPPED
					&& info.getState() == MemberState.STOPPED) {
				getLeader().confirmStopping();
			}
			setCurrent(info);
		}
	}

	/** This member became leader: what it hears becomes the current view. */
	public void upgradeIndividualView() {
		for (MemberInfo info : individualView.values()) {
			setCurrent(info);
		}
	}

	public void onFailure(String name) {
		MemberInfo info = individualView.get(name);
		if (info == null) {
			info = currentView.get(name);
		}
		if (info == null || name.equals(myInfo.getName())) {
			return;
		}
		MemberInfo failed = info.getClone();
		failed.setState(MemberState.FAILED);
		individualView.put(name, failed);
		boolean changed = setCurrent(failed);
		if (name.equals(getLeader().getCurrentLeaderName())) {
			getLeader().leaderFailureDetected();
		} else if (changed && getLeader().isLeader()) {
			getLeader().syncView();
		}
	}

	void notifyMessage(final String[] notice) {
		notifier.execute(new Runnable() {
			public void run() {
				for (SCFEventListener listener : listeners) {
					listener.messageReceived(notice[0], notice[1], notice[2], notice[3]);
				}
			}
		});
	}

	/** Returns true when the current view changed. */
	private synchronized boolean setCurrent(MemberInfo info) {
		final MemberInfo old = currentView.get(info.getName());
		if (old != null && old.getState() == info.getState() && old.getStartTime() == info.getStartTime()) {
			return false;
		}
		final MemberInfo copy = info.getClone();
		currentView.put(info.getName(), copy);
		// A member joins when it becomes RUNNING; it leaves when it stops or fails.
		if (copy.getState() == MemberState.RUNNING
				&& (old == null || old.getState() != MemberState.RUNNING || old.getStartTime() != copy.getStartTime())) {
			fire(copy, 0);
		} else if (!copy.isRunning() && old != null && old.isRunning()) {
			fire(copy, copy.getState() == MemberState.FAILED ? 2 : 1);
		}
		logger.log(JeusMessage_SystemClusteringFramework._120_LEVEL, JeusMessage_SystemClusteringFramework._120,
				copy.getName(), copy.getState());
		return true;
	}

	private void fire(final MemberInfo info, final int event) {
		for (SCFEventListener listener : listeners) {
			fire(info, event, listener);
		}
	}

	private void fire(final MemberInfo info, final int event, final SCFEventListener listener) {
		notifier.execute(new Runnable() {
			public void run() {
				try {
					if (event == 0) {
						listener.memberJoined(info);
					} else if (event == 1) {
						listener.memberLeftByStop(info);
					} else {
						listener.memberLeftByFailure(info);
					}
				} catch (RuntimeException e) {
					logger.log(JeusMessage_SystemClusteringFramework._121_LEVEL,
							JeusMessage_SystemClusteringFramework._121, e);
				}
			}
		});
	}
}
