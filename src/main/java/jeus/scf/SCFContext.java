package jeus.scf;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.scf.event.SCFEventListener;

/**
 * The part of the cluster that a service sees: the members named in its scope, or the whole
 * domain when the scope is null.
 */
public class SCFContext {
	private final SCFBase base;
	private final Set<String> members;
	private final Map<SCFEventListener, SCFEventListener> filters = new ConcurrentHashMap<SCFEventListener, SCFEventListener>();

	public SCFContext(SCFBase base, Collection<String> members) {
		this.base = base;
		this.members = members == null ? null : new HashSet<String>(members);
	}

	private boolean inScope(String name) {
		return members == null || members.contains(name);
	}

	public MemberInfo getMyInfo() {
		return base.getMyInfo();
	}

	/** The RUNNING members of the scope in the current view, this member included; a copy. */
	public Set<String> getCurrentAliveMemberNames() {
		Set<String> names = new HashSet<String>();
		for (MemberInfo info : base.getViewManager().getAllMembers()) {
			if (info.getState() == MemberState.RUNNING && inScope(info.getName())) {
				names.add(info.getName());
			}
		}
		return names;
	}

	public MemberInfo getCurrentMemberInfo(String name) {
		return inScope(name) ? base.getViewManager().getMemberByName(name) : null;
	}

	public void registerListener(final SCFEventListener listener) {
		SCFEventListener filter = new SCFEventListener() {
			public void memberJoined(MemberInfo info) {
				if (inScope(info.getName()))
					listener.memberJoined(info);
			}

			public void memberLeftByStop(MemberInfo info) {
				if (inScope(info.getName()))
					listener.memberLeftByStop(info);
			}

			public void memberLeftByFailure(MemberInfo info) {
				if (inScope(info.getName()))
					listener.memberLeftByFailure(info);
			}

			public void messageReceived(String service, String message, String scope, String parameter) {
				listener.messageReceived(service, message, scope, parameter);
			}
		};
		filters.put(listener, filter);
		base.getViewManager().addListener(filter);
	}

	public void deregisterListener(SCFEventListener listener) {
		SCFEventListener filter = filters.remove(listener);
		if (filter != null) {
			base.getViewManager().removeListener(filter);
		}
	}

	/** Sends a notice to the listeners of the service on every member, this one included. */
	public void sendMessage(String service, String message, String scope, String parameter) throws IOException {
		base.sendNotice(new String[] { service, message, scope, parameter });
	}
}
