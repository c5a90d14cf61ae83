package aldavel;

/**
 * One fixed 512-byte record: the request for up to 14 cameras and the server's answer. toBytes
 * and fromBytes must walk the fields in the same order.
 */
public class FramePacket {
	public EntryHeader header = new EntryHeader();
	
	public Header entry1 = new Header();
	public Header entry2 = new Header();
	public Header entry3 = new Header();
	public Header entry4 = new Header();
	public Header entry5 = new Header();
	public Header entry6 = new Header();
	public Header entry7 = new Header();
	public Header entry8 = new Header();
	public Header entry9 = new Header();
	public Header entry10 = new Header();
	public Header entry11 = new Header();
	public Header entry12 = new Header();
	public Header entry13 = new Header();
	public Header entry14 = new Header();
	
	public byte requestCount;
	public byte resultCount;
	
	public long relayAddress;
	public char channel;
	public byte trailer;
	
	public static final int TOTAL_SIZE = 512;
	public int getSize() {
		return TOTAL_SIZE;
	}
	
	Header[] entries() {
		return new Header[] { entry1, entry2, entry3, entry4, entry5, entry6, entry7,
				entry8, entry9, entry10, entry11, entry12, entry13, entry14 };
	}
	
	/**
	 * Layout is header, fourteen entries, then the two counts, the relay address (first byte
	 * first, as Header.address), the relay channel (high byte first, as Header.port) and the
	 * trailer; the remaining 33 of the 42 trailing bytes stay zero.
	 */
	public byte[]	toBytes(){
		byte[] buff = new byte[TOTAL_SIZE];
		int pos = 0;
		System.arraycopy(header.toBytes(), 0, buff, pos, header.getRecordSize());
		pos += header.getRecordSize();
		
		Header[] list = entries();
		for (int i = 0; i < list.length; i++) {
			System.arraycopy(list[i].toBytes(), 0, buff, pos, list[i].getSize());
			pos += list[i].getSize();
		}
		
		buff[pos++] = requestCount;
		buff[pos++] = resultCount;
		buff[pos++] = ByteUtils.byte0(relayAddress);
		buff[pos++] = ByteUtils.byte1(relayAddress);
		buff[pos++] = ByteUtils.byte2(relayAddress);
		buff[pos++] = ByteUtils.byte3(relayAddress);
		buff[pos++] = ByteUtils.HIGH_BYTE_OF_CHAR(channel);
		buff[pos++] = ByteUtils.LOW_BYTE_OF_CHAR(channel);
		buff[pos++] = trailer;
		return buff;
	}
	
	/**
	 * Needs 512 readable bytes from offset and always returns true.
	 */
	public boolean fromBytes(byte[] buff, int offset)
	{
		int pos = offset;
		this.header.fromBytes(buff, pos);
		pos += this.header.getRecordSize();
		
		Header[] list = entries();
		for (int i = 0; i < list.length; i++) {
			list[i].fromBytes(buff, pos);
			pos += list[i].getSize();
		}
		
		requestCount = buff[pos++];
		resultCount = buff[pos++];
		// Java evaluates arguments left to right, so pos++ reads the bytes in order.
		relayAddress = ByteUtils.fromBytesLE(buff[pos++], buff[pos++], buff[pos++], buff[pos++]);
		channel = ByteUtils.packChar(buff[pos++], buff[pos++]);
		trailer = buff[pos++];
		return true;
	}
	
	/** The relay address as "a.b.c.d". */
	public String getStatusInfo() {
		return ByteUtils.toDottedString(relayAddress);
	}
}
