package aldavel;

/**
 * The 64-byte power box / status packet and its acknowledgement. Bytes 0-21 header, 22 flagB,
 * 23 code, 24-27 checksum (the device id field), 28-30 checksumA, 31 tagA (on/off), 32 tagB (sum
 * of checksumA), 33-63 zero.
 */
public class Block64 {
	public static final int LENGTH = 64;

	public EntryHeader header = new EntryHeader();
	public byte flagB;
	public byte code;
	public long checksum;
	public byte[] checksumA = new byte[3];
	public byte tagA;
	public byte tagB;

	public int getSize() {
		return LENGTH;
	}

	public byte[] toBytes() {
		byte[] buff = new byte[LENGTH];
		System.arraycopy(header.toBytes(), 0, buff, 0, header.getRecordSize());
		int pos = header.getRecordSize();
		buff[pos++] = flagB;
		buff[pos++] = code;
		// checksum is written little-endian; callers store swapIntBytes(id)
		buff[pos++] = ByteUtils.byte0(checksum);
		buff[pos++] = ByteUtils.byte1(checksum);
		buff[pos++] = ByteUtils.byte2(checksum);
		buff[pos++] = ByteUtils.byte3(checksum);
		System.arraycopy(checksumA, 0, buff, pos, 3);
		pos += 3;
		buff[pos++] = tagA;
		buff[pos++] = tagB;
		return buff;
	}

	/** checksum is read big-endian, so it holds the id itself. */
	public boolean fromBytes(byte[] buff, int offset) {
		header.fromBytes(buff, offset);
		int pos = offset + header.getRecordSize();
		flagB = buff[pos++];
		code = buff[pos++];
		checksum = ByteUtils.fromBytesBE(buff[pos++], buff[pos++], buff[pos++], buff[pos++]);
		System.arraycopy(buff, pos, checksumA, 0, 3);
		pos += 3;
		tagA = buff[pos++];
		tagB = buff[pos++];
		return true;
	}
}
