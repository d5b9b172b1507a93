package jeus.scf.message;

/**
 * Receives the messages of one type.
 */
public interface MessageHandler {
	byte getType();

	void onMessage(Message message);
}
