/*
 * Writes and reads a fixed-size directory record of an EntryHeader, four Header blocks, two flag
 * bytes and four fixed-length arrays, with toBytes and fromBytes walking the same order. A shorter
 * layout, used by toHeaderBytes, readName and readOffset, holds a 32-bit offset 32 bytes past the
 * header and then a 30-byte BIG5 name.
 */
package aldavel;

import java.io.UnsupportedEncodingException;

public class DirectoryEntry {
	public EntryHeader header = new EntryHeader();
	
	public Header block1 = new Header();
	public Header block2 = new Header();
	public Header block3 = new Header();
	public Header block4 = new Header();
	
	public byte flagA;
	public byte flagB;

	public byte[] digest = new byte[16];
	public byte[] tag = new byte[4];
	public byte[] checksum = new byte[4];
	public byte[] guid = new byte[16];
	
	public String name;
	public long   offset;
	
	public static final int SLOT_SIZE = 16;
	public static final int TOTAL_SIZE = 192;
	public int getRecordSize() {
		return TOTAL_SIZE;
	}
	
	public byte[]	toBytes(){
		byte[] buff = new byte[TOTAL_SIZE];
		int pos = 0;
		System.arraycopy(header.toBytes(), 0, buff, pos, header.getRecordSize());
		pos += header.getRecordSize();
		
		System.arraycopy(block1.toBytes(), 0, buff, pos, block1.getSize());
		pos += block1.getSize();
		System.arraycopy(block2.toBytes(), 0, buff, pos, block2.getSize());
		pos += block2.getSize();
		System.arraycopy(block3.toBytes(), 0, buff, pos, block3.getSize());
		pos += block3.getSize();
		System.arraycopy(block4.toBytes(), 0, buff, pos, block4.getSize());
		pos += block4.getSize();
		
		buff[pos++] = flagA;
		buff[pos++] = flagB;
		System.arraycopy(tag, 0, buff, pos, 4);
		pos += 4;
		System.arraycopy(guid, 0, buff, pos, 16);
		pos += 16;
		System.arraycopy(checksum, 0, buff, pos, 4);
		pos += 4;
		System.arraycopy(digest, 0, buff, pos, 16);
		return buff;
	}

	public byte[]	toHeaderBytes(){
		byte[] buff = new byte[96];
		int pos = 0;
		System.arraycopy(header.toBytes(), 0, buff, pos, header.getRecordSize());
		// Skips 32 bytes and leaves them zero, so after the 22-byte header the offset lands at
		// bytes 54 to 57, where readOffset reads it; bytes 58 to 95 stay zero.
		pos += header.getRecordSize() + 8 + 8 + 8 + 8;
		
		// offset is stored big-endian
		buff[pos++] = ByteUtils.byte3(offset);
		buff[pos++] = ByteUtils.byte2(offset);
		buff[pos++] = ByteUtils.byte1(offset);
		buff[pos++] = ByteUtils.byte0(offset);
		return buff;
	}
	
	/**
	 * Needs buff to hold the whole record from offset; a short buffer throws instead of returning
	 * false, because the method always returns true.
	 */
	public boolean fromBytes(byte[] buff, int offset)
	{
		int pos = offset;
		this.header.fromBytes(buff, pos);
		pos += this.header.getRecordSize();
		
		this.block1.fromBytes(buff, pos);
		pos += this.block1.getSize();
		this.block2.fromBytes(buff, pos);
		pos += this.block2.getSize();
		this.block3.fromBytes(buff, pos);
		pos += this.block3.getSize();
		this.block4.fromBytes(buff, pos);
		pos += this.block4.getSize();
		
		flagA = buff[pos++];
		flagB = buff[pos++];
		
		System.arraycopy(buff, pos, tag, 0, 4);
		pos += 4;
		System.arraycopy(buff, pos, guid, 0, 16);
		pos += 16;
		System.arraycopy(buff, pos, checksum, 0, 4);
		pos += 4;
		System.arraycopy(buff, pos, digest, 0, 16);
		
		return true;
	}
	
	public String readName(byte[] buff, int offset, String fn) {
		name = "";
		this.header.fromBytes(buff, offset);
		int pos = offset;
		pos += this.header.getRecordSize();
		
		// 30-byte BIG5 encoded name
		byte[] data  = new byte[30];
		// Skips 32 bytes plus the 4-byte offset field, so for offset 0 the name takes bytes 58 to
		// 87.
		System.arraycopy(buff, pos +32 +4, data, 0, data.length);
		
		try {
			name = new String(data, "BIG5");
		} catch (UnsupportedEncodingException e) {
			// Uses the platform default charset; trim then strips NUL padding and edge spaces.
			name = new String(data);
		}
		
		name = name.trim();
		return name;
	}
	
	public long readOffset(byte[] buff, int offset) {
		long o = 0;
		this.header.fromBytes(buff, offset);
		int pos = offset;
		pos += this.header.getRecordSize() +32;
		o = ByteUtils.fromBytesBE(buff[pos++], buff[pos++],buff[pos++],buff[pos++]);
		// Keeps only the low 32 bits, so the result is always between 0 and 4294967295, even when
		// the first byte is 0x80 or more.
		o = o & 0x00000000FFFFFFFFL;
		this.offset = o;
		return o;
	}	
}
