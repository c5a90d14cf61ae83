package aldavel;

public class Envelope {
  public EntryHeader header = new EntryHeader();
  public int BUFFER_SIZE = 128;
  public byte buffer[] = new byte[BUFFER_SIZE];
  public String deviceId;
  public long lastSeen;
  public byte channel;
  public short kind;
  public short typeCode;
  public short version;
  public char title[] = new char[32];
  public char description[] = new char[3 * 14];
  public char keyword[] = new char[16];
  private int writePos = 0;

  public int getSize() {
    return BUFFER_SIZE;
  }

  public byte[] toBytes() {
    writePos = 0;
    System.arraycopy(header.toBytes(), 0, buffer, writePos, header.getRecordSize());
    writePos += header.getRecordSize();
    return buffer;
  }

  public int readChannel(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    deviceId = ByteUtils.formatDotted(block[pos++], block[pos++], block[pos++],
                                      block[pos++]);
    channel = ByteUtils.LOW_BYTE_OF_SHORT(block[pos + 4]);
    return channel;
  }

  public int readKind(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    deviceId = ByteUtils.formatDotted(block[pos++], block[pos++], block[pos++],
                                      block[pos++]);
    pos += 4;
    channel = ByteUtils.LOW_BYTE_OF_SHORT(block[pos]);
    kind = ByteUtils.LOW_BYTE_OF_SHORT(block[pos + 2]);
    return kind;
  }

  public String readDeviceId(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    deviceId = ByteUtils.formatDotted(block[pos++], block[pos++], block[pos++],
                                      block[pos++]);
    return deviceId;
  }
}
