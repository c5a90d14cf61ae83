package aldavel;

/**
 * The 64-byte power box / status packet and its acknowledgement. Bytes 0-21 header, 22 flagB,
 * 23 code, 24-27 deviceId, 28-30 saltBytes, 31 powerState (on/off), 32 saltSum (sum of
 * saltBytes), 33-63 zero.
 */
public class PowerPacket {
	public static final int LENGTH = 64;

	public EntryHeader header = new EntryHeader();
	public byte flagB;
	public byte code;
	public long deviceId;
	public byte[] saltBytes = new byte[3];
	public byte powerState;
	public byte saltSum;

	public int getSize() {
		return LENGTH;
	}

	public byte[] toBytes() {
		byte[] buff = new byte[LENGTH];
		System.arraycopy(header.toBytes(), 0, buff, 0, header.getRecordSize());
		int pos = header.getRecordSize();
		buff[pos++] = flagB;
		buff[pos++] = code;
		// deviceId is written little-endian; callers store swapIntBytes(id)
		buff[pos++] = ByteUtils.byte0(deviceId);
		buff[pos++] = ByteUtils.byte1(deviceId);
		buff[pos++] = ByteUtils.byte2(deviceId);
		buff[pos++] = ByteUtils.byte3(deviceId);
		System.arraycopy(saltBytes, 0, buff, pos, 3);
		pos += 3;
		buff[pos++] = powerState;
		buff[pos++] = saltSum;
		return buff;
	}

	/** deviceId is read big-endian, so it holds the id itself. */
	public boolean fromBytes(byte[] buff, int offset) {
		header.fromBytes(buff, offset);
		int pos = offset + header.getRecordSize();
		flagB = buff[pos++];
		code = buff[pos++];
		deviceId = ByteUtils.fromBytesBE(buff[pos++], buff[pos++], buff[pos++], buff[pos++]);
		System.arraycopy(buff, pos, saltBytes, 0, 3);
		pos += 3;
		powerState = buff[pos++];
		saltSum = buff[pos++];
		return true;
	}
}
