/*
 * Snapshots members as a serializable list for messages. Each MemberInfo is cloned when the view
 * is built, so later state changes on the originals do not alter a view already built.
 */
package jeus.scf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A copy of a view that travels in messages.
 */
public class View implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<MemberInfo> members = new ArrayList<MemberInfo>();

	public View(Collection<MemberInfo> members) {
		for (MemberInfo info : members) {
			// getClone is a shallow Object.clone, so the SocketID address object is shared with
			// the original.
			this.members.add(info.getClone());
		}
	}

	public List<MemberInfo> getMembers() {
		return members;
	}

	public String toString() {
		return members.toString();
	}
}
