package aldavel;

/**
 * The 10 fixed bytes after the header plus 256 data bytes leave at most 22 header bytes within
 * LENGTH 288.
 */
public class Frame {
	
	public static final int
		LENGTH = 288,
		DATA_LENGTH = 256;
	
	
	public EntryHeader header;		// required
	
	public byte type;				// required
	public byte flags;				// required
	
	class Body {
		public static final byte TYPE = 0x08;
		
		public long id;
		public byte flag;
		public byte[] extra;
		
		public Body() {
			extra = new byte[3];
		}
	}
	
	Body body;
	
	public byte[] data;				// required
	
	public Frame() {
		header = new EntryHeader();
		body = new Body();
		data = new byte[DATA_LENGTH];
	}
	
	public int length() {
		return LENGTH;
	}
	

	public byte[] toBytes() {
		
		byte[] tempBuffer = new byte[LENGTH];
		int recordPos = 0;
		
		// EntryHeader struct
		int headerLength = header.getRecordSize();
		System.arraycopy(header.toBytes(), 0, tempBuffer, recordPos, headerLength);
		recordPos += headerLength;
		
		tempBuffer[recordPos++] = type;
		tempBuffer[recordPos++] = flags;
		tempBuffer[recordPos++] = ByteUtils.byte0(body.id);
		tempBuffer[recordPos++] = ByteUtils.byte1(body.id);
		tempBuffer[recordPos++] = ByteUtils.byte2(body.id);
		tempBuffer[recordPos++] = ByteUtils.byte3(body.id);
		tempBuffer[recordPos++] = body.flag;
		// body.extra must keep at least three bytes.
		tempBuffer[recordPos++] = body.extra[0];
		tempBuffer[recordPos++] = body.extra[1];
		tempBuffer[recordPos++] = body.extra[2];
		System.arraycopy(data, 0, tempBuffer, recordPos, DATA_LENGTH);
		
		return tempBuffer;
	
	}
	
	/**
	 * frame must hold offset plus header size plus 266 bytes, or indexing throws. The method
	 * always returns true.
	 */
	public boolean fromBytes(byte[] frame, int offset) {
		int recordPos = offset;
		
		header.fromBytes(frame, offset);
		recordPos += header.getRecordSize();
		
		type = frame[recordPos++];
		flags = frame[recordPos++];
		long tempId = ByteUtils.fromBytesLE(frame[recordPos++], frame[recordPos++], frame[recordPos++], frame[recordPos++]);
		// The id read little-endian goes through swapIntBytes before it is stored, while toBytes
		// writes byte0..byte3 as they are.
		body.id = ByteUtils.swapIntBytes(tempId);
		body.flag = frame[recordPos++];
		body.extra[0] = frame[recordPos++];
		body.extra[1] = frame[recordPos++];
		body.extra[2] = frame[recordPos++];
		System.arraycopy(frame, recordPos, data, 0, DATA_LENGTH);
		
		return true;
	}
}
