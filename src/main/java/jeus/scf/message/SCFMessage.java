/*
 * Carries one clustering message through Java serialization. The opcode is fixed at construction;
 * type, data, sender info, view and event are set afterwards. All fields are serialized, so data
 * must be serializable for convertMessage to succeed.
 */
package jeus.scf.message;

import java.io.Serializable;

import jeus.scf.MemberInfo;
import jeus.scf.View;

public class SCFMessage implements Message {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setType is called. AbstractTransport routes by this value.
	 */
	private byte type;
	private final byte opcode;
	private Object data;
	private MemberInfo memberInfo;
	private View view;
	private Serializable event;

	public SCFMessage(byte opcode) {
		this.opcode = opcode;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getOpcode() {
		return opcode;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public MemberInfo getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(MemberInfo memberInfo) {
		this.memberInfo = memberInfo;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setEvent(Serializable event) {
		this.event = event;
	}
}
