/*
 * Defines the serializable envelope the transport sends. It carries a type that selects the
 * receiving handler, an opcode within that type, and the sender's info, which the transport fills
 * when unset.
 */
package jeus.scf.message;

import java.io.Serializable;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public interface Message extends Serializable {
	byte getType();

	void setType(byte type);

	byte getOpcode();

	Object getData();

	void setData(Object data);

	/** The sender's info. */
	MemberInfo getMemberInfo();

	void setMemberInfo(MemberInfo info);

	View getView();

	void setView(View view);

	void setEvent(Serializable event);
}
