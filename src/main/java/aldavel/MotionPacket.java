package aldavel;

/**
 * The 160-byte motion / security packet (magic1 0xA5) and its acknowledgement. Bytes 0-21 header,
 * 22 kind, 23 version, 24-27 deviceId, 28 mode (1 on, 0 off), 29 end (0 on, 0xAA off),
 * 30-31 limit (low byte first), 32-159 zero.
 */
public class MotionPacket {
	public static final int LENGTH = 160;

	public EntryHeader header = new EntryHeader();
	public byte kind;
	public byte version;
	public long deviceId;
	public byte mode;
	public byte end;
	public short limit;

	public int getSize() {
		return LENGTH;
	}

	public byte[] toBytes() {
		byte[] buff = new byte[LENGTH];
		System.arraycopy(header.toBytes(), 0, buff, 0, header.getRecordSize());
		int pos = header.getRecordSize();
		buff[pos++] = kind;
		buff[pos++] = version;
		// deviceId is written little-endian; callers store swapIntBytes(id)
		buff[pos++] = ByteUtils.byte0(deviceId);
		buff[pos++] = ByteUtils.byte1(deviceId);
		buff[pos++] = ByteUtils.byte2(deviceId);
		buff[pos++] = ByteUtils.byte3(deviceId);
		buff[pos++] = mode;
		buff[pos++] = end;
		buff[pos++] = ByteUtils.LOW_BYTE_OF_SHORT(limit);
		buff[pos++] = ByteUtils.HIGH_BYTE_OF_SHORT(limit);
		return buff;
	}

	/** deviceId is read big-endian, so it holds the id itself. */
	public boolean fromBytes(byte[] buff, int offset) {
		header.fromBytes(buff, offset);
		int pos = offset + header.getRecordSize();
		kind = buff[pos++];
		version = buff[pos++];
		deviceId = ByteUtils.fromBytesBE(buff[pos++], buff[pos++], buff[pos++], buff[pos++]);
		mode = buff[pos++];
		end = buff[pos++];
		limit = ByteUtils.packShort(buff[pos++], buff[pos++]);
		return true;
	}
}
