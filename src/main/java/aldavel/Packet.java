/*
 * Packs a reply into a 96-byte block: an EntryHeader record, a 32-byte Header, a four-byte stamp
 * and 30 name bytes. It parses the same layout back, then reads counter and three single bytes
 * that toBytes does not write.
 */
package aldavel;

public class Packet {
  public static final int BLOCK_SIZE = 96;
  public EntryHeader header = new EntryHeader();
  public Header body = new Header();
  public long stamp;
  public char nameBuffer[] = new char[30];
  public long counter;
  public byte major;
  public byte minor;
  public byte flag;
  public char extra;
  public String label;
  public char charA;
  public char charB;

  public int getSize() {
    return BLOCK_SIZE;
  }

  public byte[] toBytes() {
    byte[] buf = new byte[BLOCK_SIZE];
    int pos = 0;

    System.arraycopy(header.toBytes(), 0, buf, pos, header.getRecordSize());
    pos += header.getRecordSize();
    System.arraycopy(body.toBytes(), 0, buf, pos, body.getSize());
    pos += body.getSize();
    // stamp is written byte3 first, the reverse of Header's order, and is read back with
    // fromBytesBE.
    buf[pos++] = ByteUtils.byte3(stamp);
    buf[pos++] = ByteUtils.byte2(stamp);
    buf[pos++] = ByteUtils.byte1(stamp);
    buf[pos++] = ByteUtils.byte0(stamp);
    for (int i = 0; i < nameBuffer.length; i++) {
      // The cast keeps the low 8 bits of each char. The block fits only while the EntryHeader
      // record is at most 30 bytes, since 32 + 4 + 30 bytes fill the remaining 66.
      buf[pos++] = (byte) nameBuffer[i];
    }
    return buf;
  }

  public boolean fromBytes(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    body.fromBytes(block, pos);
    // pos advances by the full 32 bytes of body, though Header.fromBytes reads only 22 of them.
    pos += body.getSize();
    stamp = ByteUtils.fromBytesBE(block[pos++], block[pos++], block[pos++], block[pos++]);
    for (int i = 0; i < nameBuffer.length; i++) {
      // Masking with 0xFF keeps each char in 0 to 255, so getName's cast back to byte restores the
      // original byte.
      nameBuffer[i] = (char) (block[pos++] & 0xFF);
    }
    counter = ByteUtils.fromBytesLE(block[pos++], block[pos++], block[pos++], block[pos++]);
    major = block[pos++];
    minor = block[pos++];
    flag = block[pos++];
    return true;
  }

  /** The BIG5 name that a reply carries, trimmed of its padding. */
  public String getName() {
    byte[] data = new byte[nameBuffer.length];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) nameBuffer[i];
    }
    try {
      return new String(data, "BIG5").trim();
    } catch (java.io.UnsupportedEncodingException e) {
      return new String(data).trim();
    }
  }
}
