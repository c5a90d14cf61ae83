/*
 * Lays out a fixed 96-byte record as an EntryHeader, a Header body, a four-byte timestamp and a
 * 30-character label, and reads it back from a larger buffer at a given offset. toBytes fills a
 * new array part by part, while fromBytes walks the same order with a running position, then reads
 * a mask and three single bytes, and always returns true.
 */
package aldavel;

public class InfoRecord {
	public static final int SIZE=96;
	public EntryHeader header=new EntryHeader();
	public Header body=new Header();
	public long timestamp;
	public char[] label=new char[30];
	public long mask;
	public byte kind;
	public byte status;
	public byte level;
	public char index;
	public InfoRecord() {
	}
	public int getSize(){
		return SIZE;
	}
	public byte[] toBytes(){
		int pos=0;
		byte[] ret=new byte[SIZE];
		System.arraycopy(header.toBytes(), 0, ret, 0, header.getRecordSize());
		pos+=header.getRecordSize();
		System.arraycopy(body.toBytes(), 0, ret, pos, body.getSize());
		pos+=body.getSize();
		// The timestamp bytes go out byte3 first, the order fromBytes reads back with fromBytesBE.
		ret[pos++]=ByteUtils.byte3(timestamp);
		ret[pos++]=ByteUtils.byte2(timestamp);
		ret[pos++]=ByteUtils.byte1(timestamp);
		ret[pos++]=ByteUtils.byte0(timestamp);
		for(int i=0;i<label.length;i++)
			ret[pos++]=(byte)label[i];
		return ret;
	}
	public boolean fromBytes(byte[] data,int pos){
		header.fromBytes(data, pos);
		pos+=header.getRecordSize();
		body.fromBytes(data, pos);
		pos+=body.getSize();
		timestamp=ByteUtils.fromBytesBE(data[pos],data[pos+1],data[pos+2],data[pos+3]);
		for(int i=0;i<label.length;i++)
			label[i]=(char)(data[pos+4+i]&0xFF);
		pos+=4+label.length;
		// mask uses fromBytesLE, the opposite byte order to the timestamp.
		mask=ByteUtils.fromBytesLE(data[pos],data[pos+1],data[pos+2],data[pos+3]);
		pos+=4;
		kind=data[pos++];
		status=data[pos++];
		level=data[pos++];
		return true;
	}
}
