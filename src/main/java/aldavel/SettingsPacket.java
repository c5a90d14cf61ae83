package aldavel;

/**
 * The 64-byte lighting / macro settings command (magic4 0x4E, typeCode 17). Bytes 0-21 header,
 * 22 flags, 23 typeCode, 24-27 deviceField (the device id field), 28 subtype, 29 commandId,
 * 30 channelId, 31 hexHigh, 32 hexLow (the pin), 33 opcode, 34 operand, 35-63 zero.
 */
public class SettingsPacket {
	public static final int LENGTH = 64;

	public EntryHeader header = new EntryHeader();
	public byte flags;
	public byte typeCode;
	public long deviceField;
	public byte subtype;
	public byte commandId;
	public byte channelId;
	public byte hexHigh;
	public byte hexLow;
	public byte opcode;
	public byte operand;

	public int getSize() {
		return LENGTH;
	}

	public byte[] toBytes() {
		byte[] buff = new byte[LENGTH];
		System.arraycopy(header.toBytes(), 0, buff, 0, header.getRecordSize());
		int pos = header.getRecordSize();
		buff[pos++] = flags;
		buff[pos++] = typeCode;
		// deviceField is written little-endian; callers store swapIntBytes(id)
		buff[pos++] = ByteUtils.byte0(deviceField);
		buff[pos++] = ByteUtils.byte1(deviceField);
		buff[pos++] = ByteUtils.byte2(deviceField);
		buff[pos++] = ByteUtils.byte3(deviceField);
		buff[pos++] = subtype;
		buff[pos++] = commandId;
		buff[pos++] = channelId;
		buff[pos++] = hexHigh;
		buff[pos++] = hexLow;
		buff[pos++] = opcode;
		buff[pos++] = operand;
		return buff;
	}

}
