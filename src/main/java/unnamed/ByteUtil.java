/*
 * Reads and writes big-endian integers at an index inside a byte array; reads mask each byte with
 * 0xFF so sign bits do not spread, and writes keep only the low bytes of the number.
 */
package unnamed;

public final class ByteUtil {

	public static final int readUnsignedByte(byte[] dataStack, int index) {
		return (dataStack[index] & 0xFF);
	}

	public static final int readUnsignedShort(byte[] dataStack, int index) {
		return ( (dataStack[index] & 0xFF) << 8) | (dataStack[index + 1] & 0xFF);
	}

	/**
	 * The result is negative when the first byte is 0x80 or more.
	 */
	public static final int readInt(byte[] dataStack, int index) {
		return ( (dataStack[index] &0xFF) << 24) | ( (dataStack[index + 1] & 0xFF) << 16)
		| ( (dataStack[index + 2] & 0xFF) << 8) | (dataStack[index + 3] & 0xFF);
	}

	public static final void writeUnsignedShort(byte[] dataStack, int index, int number) {
		dataStack[index] = (byte)(number >> 8);
		dataStack[index + 1] = (byte)(number);
	}

	/**
	 * Writes the low three bytes, most significant first; e.g. 0x123456 gives 0x12 0x34 0x56.
	 */
	public static final void writeUnsignedMedium(byte[] dataStack, int index, int number) {
		dataStack[index] = (byte)(number >> 16);
		dataStack[index + 1] = (byte)(number >> 8);
		dataStack[index + 2] = (byte)number;
	}

	public static final void writeInt(byte[] dataStack, int index, int number) {
		dataStack[index] =(byte)(number >> 24);
		dataStack[index + 1] =(byte)(number >> 16);
		dataStack[index + 2] =(byte)(number >> 8);
		dataStack[index + 3] =(byte)(number);
	}

}
