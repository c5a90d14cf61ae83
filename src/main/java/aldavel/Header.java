/*
 * Converts a fixed 32-byte block to and from its fields. toBytes writes id, address, two ports,
 * the tag and statusCode. fromBytes reads them back in the same order and then reads one more byte
 * into active.
 */
package aldavel;

public class Header {
  public static final byte TAG_SIZE = 8;
  public static final int BLOCK_SIZE = 32;
  public long id;
  public long address;
  public char port;
  public char secondPort;
  public byte tag[] = new byte[TAG_SIZE];
  public byte statusCode;
  public byte active;
  public byte channel[] = new byte[10];

  public int getSize() {
    return BLOCK_SIZE;
  }

  /**
   * The fields fill 22 bytes, so the last 10 bytes of the new array stay zero. channel is neither
   * written nor read.
   */
  public byte[] toBytes() {
    int pos = 0;
    byte[] buf = new byte[BLOCK_SIZE];
    buf[pos++] = ByteUtils.byte0(id);
    buf[pos++] = ByteUtils.byte1(id);
    buf[pos++] = ByteUtils.byte2(id);
    buf[pos++] = ByteUtils.byte3(id);

    buf[pos++] = ByteUtils.byte0(address);
    buf[pos++] = ByteUtils.byte1(address);
    buf[pos++] = ByteUtils.byte2(address);
    buf[pos++] = ByteUtils.byte3(address);

    buf[pos++] = ByteUtils.HIGH_BYTE_OF_CHAR(port);
    buf[pos++] = ByteUtils.LOW_BYTE_OF_CHAR(port);

    buf[pos++] = ByteUtils.HIGH_BYTE_OF_CHAR(secondPort);
    buf[pos++] = ByteUtils.LOW_BYTE_OF_CHAR(secondPort);

    System.arraycopy(tag, 0, buf, pos, TAG_SIZE);
    pos += TAG_SIZE;

    buf[pos++] = statusCode;
    // This is the slot that fromBytes reads as active; it is always written as 0.
    buf[pos++] = 0;
    return buf;
  }

  public boolean fromBytes(byte block[], int pos) {
    // Masking with ~0L keeps every bit, so id is exactly what fromBytesLE returns. fromBytes needs
    // 22 bytes from pos and always returns true.
    id = ByteUtils.fromBytesLE(block[pos++], block[pos++], block[pos++], block[pos++]) & ~0L;
    address = ByteUtils.fromBytesLE(block[pos++], block[pos++], block[pos++], block[pos++]) & ~0L;
    port =
      ByteUtils.packChar(block[pos++], block[pos++]);
    secondPort = ByteUtils.packChar(block[pos++], block[pos++]);
    System.arraycopy(block, pos, tag, 0, TAG_SIZE);
    pos += TAG_SIZE;
    statusCode = block[pos++];
    active = block[pos++];
    return true;
  }
}
