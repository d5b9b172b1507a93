package jeus.util;

/**
 * A byte array carried as one content unit of a session packet.
 */
public class ByteArray {
	private final byte[] array;

	public ByteArray(byte[] array) {
		this.array = array;
	}

	public byte[] getArray() {
		return array;
	}
}
