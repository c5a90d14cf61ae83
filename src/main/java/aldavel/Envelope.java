/*
 * Keeps one record made of an EntryHeader and a 128-byte buffer. Its reader methods parse a header
 * from a received block, then a four-byte dotted address, then small numeric fields.
 */
package aldavel;

public class Envelope {
  public EntryHeader header = new EntryHeader();
  public int BUFFER_SIZE = 128;
  public byte buffer[] = new byte[BUFFER_SIZE];
  public String address;
  public long lastSeen;
  public byte index;
  public short count;
  public short typeCode;
  public short version;
  public char title[] = new char[32];
  public char description[] = new char[3 * 14];
  public char keyword[] = new char[16];
  private int writePos = 0;

  public int getSize() {
    return BUFFER_SIZE;
  }

  /**
   * Only the header is written, at the start of the shared buffer. Bytes after it keep whatever
   * they held before, and every call returns the same array.
   */
  public byte[] toBytes() {
    writePos = 0;
    System.arraycopy(header.toBytes(), 0, buffer, writePos, header.getRecordSize());
    writePos += header.getRecordSize();
    return buffer;
  }

  public int readServerIndex(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    address = ByteUtils.formatDotted(block[pos++], block[pos++], block[pos++],
                                      block[pos++]);
    // The index byte sits four bytes past the address, the slot readServerCount also uses. With
    // header size H, the address is at pos+H to pos+H+3 and the index at pos+H+8.
    index = ByteUtils.LOW_BYTE_OF_SHORT(block[pos + 4]);
    return index;
  }

  public int readServerCount(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    address = ByteUtils.formatDotted(block[pos++], block[pos++], block[pos++],
                                      block[pos++]);
    pos += 4;
    index = ByteUtils.LOW_BYTE_OF_SHORT(block[pos]);
    // count is read two bytes after index, at pos+H+10.
    count = ByteUtils.LOW_BYTE_OF_SHORT(block[pos + 2]);
    return count;
  }

  public String readServerAddress(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    address = ByteUtils.formatDotted(block[pos++], block[pos++], block[pos++],
                                      block[pos++]);
    return address;
  }
}
