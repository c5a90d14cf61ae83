package aldavel;

/**
 * Byte helpers shared by every packet class: byte order, packing and the header checksum.
 */
public class ByteUtils {

	/** Reverses the four bytes of the low 32 bits; the result is in 0 to 4294967295. */
	public static long swapIntBytes(long value) {
		return fromBytesBE(byte0(value), byte1(value), byte2(value), byte3(value));
	}

	/** Sum of the header's bytes except changedTime (bytes 16 to 19), which carries the sum. */
	public static long headerChecksum(EntryHeader header) {
		byte[] bytes = header.toBytes();
		long sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (i < 16 || i > 19) {
				sum = (sum * 31 + (bytes[i] & 0xFF)) & 0xFFFFFFFFL;
			}
		}
		return sum;
	}

	public static byte byte0(long value) {
		return (byte) value;
	}

	public static byte byte1(long value) {
		return (byte) (value >> 8);
	}

	public static byte byte2(long value) {
		return (byte) (value >> 16);
	}

	public static byte byte3(long value) {
		return (byte) (value >> 24);
	}

	/** Four bytes, least significant first. */
	public static long fromBytesLE(byte b0, byte b1, byte b2, byte b3) {
		return fromBytesBE(b3, b2, b1, b0);
	}

	/** Four bytes, most significant first. */
	public static long fromBytesBE(byte b0, byte b1, byte b2, byte b3) {
		return ((long) (b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
	}

	public static short packShort(byte low, byte high) {
		return (short) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	public static char packChar(byte high, byte low) {
		return (char) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	public static byte HIGH_BYTE_OF_CHAR(char value) {
		return (byte) (value >> 8);
	}

	public static byte LOW_BYTE_OF_CHAR(char value) {
		return (byte) value;
	}

	public static byte HIGH_BYTE_OF_SHORT(short value) {
		return (byte) (value >> 8);
	}

	public static byte LOW_BYTE_OF_SHORT(short value) {
		return (byte) value;
	}

	public static char[] toCharArray(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	/** "a.b.c.d" from four bytes. */
	public static String formatDotted(byte b0, byte b1, byte b2, byte b3) {
		return (b0 & 0xFF) + "." + (b1 & 0xFF) + "." + (b2 & 0xFF) + "." + (b3 & 0xFF);
	}

	/** "a.b.c.d" from an IPv4 address stored as read little-endian from its four bytes. */
	public static String toDottedString(long address) {
		return formatDotted(byte0(address), byte1(address), byte2(address), byte3(address));
	}

	/** The search key made from the four block ids and a constant; the server echoes it. */
	public static long mixKeyState(DirectoryEntry entry, long constant) {
		long key = constant;
		key = mixWord(key, entry.block1.id);
		key = mixWord(key, entry.block2.id);
		key = mixWord(key, entry.block3.id);
		key = mixWord(key, entry.block4.id);
		return key;
	}

	static long mixWord(long key, long word) {
		key = (key ^ (word & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
		return ((key << 7) | (key >>> 25)) & 0xFFFFFFFFL;
	}

	/** The camera request's key: mixKeyState's mix over the 14 entry ids; the server echoes it. */
	public static long mixKeySchedule(FramePacket packet, long constant) {
		long key = constant;
		Header[] list = packet.entries();
		for (int i = 0; i < list.length; i++) {
			key = mixWord(key, list[i].id);
		}
		return key;
	}

	/**
	 * Puts the key into the hello packet's seed (bytes 36..51): seed[i] = k[i] XOR checksum[i % 4],
	 * with k the key bytes padded with zeros to 16 (longer keys are cut). The camera XORs back and
	 * drops the trailing zeros.
	 */
	public static void transformSeed(byte[] key, CameraPacket packet) {
		for (int i = 0; i < CameraPacket.SEED_LENGTH; i++) {
			byte k = (i < key.length) ? key[i] : 0;
			packet.seed[i] = (byte) (k ^ packet.checksum[i % 4]);
		}
	}
}
