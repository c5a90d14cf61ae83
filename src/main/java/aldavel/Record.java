package aldavel;

/**
 * The 64-byte camera command (magic4 0x4E). Bytes 0-21 header, 22 tagA, 23 typeCode, 24-27
 * timestamp, then from byte 28 the fields of the camera kind given to toBytes; the rest is zero.
 * Fields of a kind that is not listed are not written.
 */
public class Record {
	public static final int LENGTH = 64;
	public static final int FIELDS_START = 28;

	public EntryHeader header = new EntryHeader();

	public byte tagA;
	public byte typeCode;
	public long timestamp;

	/** The camera kind (picture info byte 24); the caller passes it to toBytes. */
	public byte kind;

	// kind 1
	public byte levelA, levelB, levelC, levelD;
	public byte enabled;
	public byte count;
	public byte[] values = new byte[4];

	// kind 3; checksum is the 7-bit sum of codeE, codeG, codeB, codeC, codeF and codeD
	public byte codeA, codeB, codeC, codeD, codeE, codeF, codeG;
	public byte checksum;
	public byte[] flags = new byte[4];

	// kind 5; checksumA is the sum of modeO, modeD, modeE, sizeA and sizeB
	public byte modeR, modeC, modeO, modeD, modeE;
	public byte sizeA, sizeB;
	public byte checksumA;
	public byte[] flagBytes = new byte[4];

	// kind 4; modeM is the XOR of codeH, modeG, modeH, modeL, modeI, modeJ and modeK
	public byte modeF, codeH, modeG, modeH, modeL, modeI, modeJ, modeK, modeM;
	public byte[] dataBytes = new byte[4];

	// kind 8
	public byte modeX, modeN, modeW;

	// kind 7; codeArr, step and code are set by the older screen only
	public byte modeP, modeQ, modeB, modeS, modeT, modeU, modeV;
	public byte[] codeArr = new byte[4];
	public byte step;
	public byte code;

	// kind 9
	public byte modeAB, modeAC, modeAD, modeAE;
	public byte[] flagArr = new byte[4];

	// kind 6; codeI is the XOR of codeJ, codeN, codeK, codeO, modeY, modeZ and codeL
	public byte codeM, codeJ, codeN, codeK, codeO, modeY, modeZ, codeL, codeI;
	public byte[] dataArr = new byte[4];

	public int length() {
		return LENGTH;
	}

	public byte[] toBytes(int mode) {
		byte[] buff = new byte[LENGTH];
		System.arraycopy(header.toBytes(), 0, buff, 0, header.getRecordSize());
		int pos = header.getRecordSize();
		buff[pos++] = tagA;
		buff[pos++] = typeCode;
		// timestamp is written little-endian; callers store swapIntBytes(id)
		buff[pos++] = ByteUtils.byte0(timestamp);
		buff[pos++] = ByteUtils.byte1(timestamp);
		buff[pos++] = ByteUtils.byte2(timestamp);
		buff[pos++] = ByteUtils.byte3(timestamp);
		byte[] f = fields(mode);
		if (f != null) {
			System.arraycopy(f, 0, buff, pos, f.length);
		}
		return buff;
	}

	private byte[] fields(int mode) {
		switch (mode) {
		case 1:
			return new byte[] { levelA, levelB, levelC, levelD, enabled, count,
					values[0], values[1], values[2], values[3] };
		case 3:
			return new byte[] { codeA, flags[0], flags[1], flags[2], flags[3],
					codeE, codeG, codeB, codeC, codeF, codeD, checksum };
		case 5:
			return new byte[] { modeR, modeC, flagBytes[0], flagBytes[1], flagBytes[2], flagBytes[3],
					modeO, modeD, modeE, sizeA, sizeB, checksumA };
		case 4:
			return new byte[] { modeF, dataBytes[0], dataBytes[1], dataBytes[2], dataBytes[3],
					codeH, modeG, modeH, modeL, modeI, modeJ, modeK, modeM };
		case 8:
			return new byte[] { modeX, modeN, modeW };
		case 7:
			return new byte[] { modeP, modeQ, modeB, modeS, modeT, modeU, modeV,
					codeArr[0], codeArr[1], codeArr[2], codeArr[3], step, code };
		case 9:
			return new byte[] { modeAB, flagArr[0], flagArr[1], flagArr[2], flagArr[3],
					modeAC, modeAD, modeAE };
		case 6:
			return new byte[] { codeM, dataArr[0], dataArr[1], dataArr[2], dataArr[3],
					codeJ, codeN, codeK, codeO, modeY, modeZ, codeL, codeI };
		}
		return null;
	}
}
