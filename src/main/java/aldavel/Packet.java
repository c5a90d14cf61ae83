package aldavel;

public class Packet {
  public static final int BLOCK_SIZE = 96;
  public Identity header = new Identity();
  public Block body = new Block();
  public long stamp;
  public char nameBuffer[] = new char[30];
  public long counter;
  public byte major;
  public byte minor;
  public byte flag;
  public char extra;

  public int getSize() {
    return BLOCK_SIZE;
  }

  public byte[] toBytes() {
    byte[] buf = new byte[BLOCK_SIZE];
    int pos = 0;

    System.arraycopy(header.toBytes(), 0, buf, pos, header.getSize());
    pos += header.getSize();
    System.arraycopy(body.toBytes(), 0, buf, pos, body.getSize());
    pos += body.getSize();
    buf[pos++] = ByteUtils.BYTE_3_OF_LONG(stamp);
    buf[pos++] = ByteUtils.BYTE_2_OF_LONG(stamp);
    buf[pos++] = ByteUtils.BYTE_1_OF_LONG(stamp);
    buf[pos++] = ByteUtils.BYTE_0_OF_LONG(stamp);
    return buf;
  }

  public boolean fromBytes(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getSize();
    body.fromBytes(block, pos);
    pos += body.getSize();
    pos += 4 + nameBuffer.length;
    counter &= ~0L;
    pos += 4;
    major = block[pos++];
    minor = block[pos++];
    flag = block[pos++];
    return true;
  }
}
