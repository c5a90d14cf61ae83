/*
 * Packs and unpacks a 22-byte record of four marker bytes, four 32-bit little-endian timestamps
 * and two attribute bytes, at fixed positions that toBytes and fromBytes walk in the same order.
 * DirectoryEntry puts this record at the start of each of its layouts.
 */
package aldavel;

public class EntryHeader {
	public byte magic1;
	public byte magic2;
	public byte magic3;
	public byte magic4;
	
	public long  createdTime;
	public long  modifiedTime;
	public long  accessedTime;
	public long  changedTime;
	
	public byte attrA;
	public byte attrB;
	
	public static final int RECORD_SIZE = 22;
	public int getRecordSize() {
		return RECORD_SIZE;
	}	
	
	public byte[]	toBytes(){
		byte[] buff = new byte[RECORD_SIZE];
		int pos = 0;
		buff[pos++] = magic1;
		buff[pos++] = magic2;
		buff[pos++] = magic3;
		buff[pos++] = magic4;
		// timestamps are stored little-endian
		buff[pos++] = ByteUtils.byte0(createdTime);
		buff[pos++] = ByteUtils.byte1(createdTime);
		buff[pos++] = ByteUtils.byte2(createdTime);
		buff[pos++] = ByteUtils.byte3(createdTime);
		buff[pos++] = ByteUtils.byte0(modifiedTime);
		buff[pos++] = ByteUtils.byte1(modifiedTime);
		buff[pos++] = ByteUtils.byte2(modifiedTime);
		buff[pos++] = ByteUtils.byte3(modifiedTime);
		buff[pos++] = ByteUtils.byte0(accessedTime);
		buff[pos++] = ByteUtils.byte1(accessedTime);
		buff[pos++] = ByteUtils.byte2(accessedTime);
		buff[pos++] = ByteUtils.byte3(accessedTime);
		buff[pos++] = ByteUtils.byte0(changedTime);
		buff[pos++] = ByteUtils.byte1(changedTime);
		buff[pos++] = ByteUtils.byte2(changedTime);
		buff[pos++] = ByteUtils.byte3(changedTime);
		buff[pos++] = attrA;
		buff[pos++] = attrB;
		return buff;
	}
	
	public boolean fromBytes(byte[] buff, int offset) {
		int pos = offset;
		this.magic1 = buff[pos++];
		this.magic2 = buff[pos++];
		this.magic3 = buff[pos++];
		this.magic4 = buff[pos++];
		// Java evaluates the arguments left to right, so the four pos++ reads take bytes in buffer
		// order; for offset 0, createdTime comes from bytes 4 to 7 and changedTime from bytes 16
		// to 19.
		this.createdTime = ByteUtils.fromBytesLE(buff[pos++],buff[pos++],buff[pos++],buff[pos++]);
		// The mask keeps the value unsigned, between 0 and 4294967295.
		this.createdTime  = this.createdTime  & 0x00000000FFFFFFFFL;
		this.modifiedTime = ByteUtils.fromBytesLE(buff[pos++],buff[pos++],buff[pos++],buff[pos++]);
		this.modifiedTime = this.modifiedTime & 0x00000000FFFFFFFFL;
		this.accessedTime = ByteUtils.fromBytesLE(buff[pos++],buff[pos++],buff[pos++],buff[pos++]);
		this.accessedTime = this.accessedTime & 0x00000000FFFFFFFFL;
		this.changedTime  = ByteUtils.fromBytesLE(buff[pos++],buff[pos++],buff[pos++],buff[pos++]);
		this.changedTime  = this.changedTime  & 0x00000000FFFFFFFFL;
		this.attrA = buff[pos++];
		this.attrB = buff[pos++];
		return true;
	}
}
