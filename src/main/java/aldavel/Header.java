package aldavel;

public class Header {
  public static final byte TAG_SIZE = 8;
  public static final int BLOCK_SIZE = 32;
  public long sequence;
  public long serial;
  public char leftCode;
  public char rightCode;
  public byte tag[] = new byte[TAG_SIZE];
  public byte checksum;
  public byte flags;
  public byte channel[] = new byte[10];

  public int getSize() {
    return BLOCK_SIZE;
  }

  public byte[] toBytes() {
    int pos = 0;
    byte[] buf = new byte[BLOCK_SIZE];
    buf[pos++] = ByteUtils.BYTE_0_OF_LONG(sequence);
    buf[pos++] = ByteUtils.BYTE_1_OF_LONG(sequence);
    buf[pos++] = ByteUtils.BYTE_2_OF_LONG(sequence);
    buf[pos++] = ByteUtils.BYTE_3_OF_LONG(sequence);

    buf[pos++] = ByteUtils.BYTE_0_OF_LONG(serial);
    buf[pos++] = ByteUtils.BYTE_1_OF_LONG(serial);
    buf[pos++] = ByteUtils.BYTE_2_OF_LONG(serial);
    buf[pos++] = ByteUtils.BYTE_3_OF_LONG(serial);

    buf[pos++] = ByteUtils.HIGH_BYTE_OF_CHAR(leftCode);
    buf[pos++] = ByteUtils.LOW_BYTE_OF_CHAR(leftCode);

    buf[pos++] = ByteUtils.HIGH_BYTE_OF_CHAR(rightCode);
    buf[pos++] = ByteUtils.LOW_BYTE_OF_CHAR(rightCode);

    System.arraycopy(tag, 0, buf, pos, TAG_SIZE);
    pos += TAG_SIZE;

    buf[pos++] = checksum;
    buf[pos++] = 0;
    return buf;
  }

  public boolean fromBytes(byte block[], int pos) {
    sequence = ByteUtils.packLongLE(block[pos++], block[pos++], block[pos++], block[pos++]) & ~0L;
    serial = ByteUtils.packLongLE(block[pos++], block[pos++], block[pos++], block[pos++]) & ~0L;
    leftCode =
      ByteUtils.packChar(block[pos++], block[pos++]);
    rightCode = ByteUtils.packChar(block[pos++], block[pos++]);
    System.arraycopy(block, pos, tag, 0, TAG_SIZE);
    pos += TAG_SIZE;
    checksum = block[pos++];
    flags = block[pos++];
    return true;
  }
}
