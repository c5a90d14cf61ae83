package aldavel;

/**
 * The 64-byte hello (0x3D), keep-alive / data request (0x48), disconnect (0x4B) and the camera's
 * answer or greeting (0x3E..0x46, 0x70). Bytes 0-21 idBlock, 22-25 checksum, 26-29 sessionId,
 * 30 statusBlock.mode, 31 statusBlock.stage, 32-35 options, 36-51 seed (the key, see
 * ByteUtils.transformSeed), 52-63 zero.
 */
public class CameraPacket {
	public static final int LENGTH = 64;
	public static final int SEED_LENGTH = 16;

	public EntryHeader idBlock = new EntryHeader();
	public byte[] checksum = new byte[4];
	public long sessionId;

	class Status {
		public byte mode;
		public byte stage;
	}

	public Status statusBlock = new Status();
	public byte[] options = new byte[4];
	public byte[] seed = new byte[SEED_LENGTH];

	public int getLength() {
		return LENGTH;
	}

	public byte[] toBytes() {
		byte[] buff = new byte[LENGTH];
		System.arraycopy(idBlock.toBytes(), 0, buff, 0, idBlock.getRecordSize());
		int pos = idBlock.getRecordSize();
		System.arraycopy(checksum, 0, buff, pos, 4);
		pos += 4;
		// sessionId is written little-endian; callers store swapIntBytes(id)
		buff[pos++] = ByteUtils.byte0(sessionId);
		buff[pos++] = ByteUtils.byte1(sessionId);
		buff[pos++] = ByteUtils.byte2(sessionId);
		buff[pos++] = ByteUtils.byte3(sessionId);
		buff[pos++] = statusBlock.mode;
		buff[pos++] = statusBlock.stage;
		System.arraycopy(options, 0, buff, pos, 4);
		pos += 4;
		System.arraycopy(seed, 0, buff, pos, SEED_LENGTH);
		return buff;
	}

	/** sessionId is read big-endian, so it holds the camera id itself. */
	public boolean fromBytes(byte[] buff, int offset) {
		idBlock.fromBytes(buff, offset);
		int pos = offset + idBlock.getRecordSize();
		System.arraycopy(buff, pos, checksum, 0, 4);
		pos += 4;
		sessionId = ByteUtils.fromBytesBE(buff[pos++], buff[pos++], buff[pos++], buff[pos++]);
		statusBlock.mode = buff[pos++];
		statusBlock.stage = buff[pos++];
		System.arraycopy(buff, pos, options, 0, 4);
		pos += 4;
		System.arraycopy(buff, pos, seed, 0, SEED_LENGTH);
		return true;
	}
}
