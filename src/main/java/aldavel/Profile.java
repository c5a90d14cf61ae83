/*
 * Maps a 288-byte settings block to named byte, short and four-byte fields: an EntryHeader record,
 * then 110 bytes of fields that toBytes and fromBytes walk in the same order. Shorts go low byte
 * first, and four-byte values go byte0 through byte3. The 37-byte label comes last in the block
 * even though mtu and maxClients are declared after it.
 */
package aldavel;

public class Profile {
  /**
   * 32 * 9 = 288 bytes. With 110 field bytes, the EntryHeader record may take at most 178 bytes
   * before toBytes runs past the array.
   */
  public static final int BLOCK_SIZE = 32 * 9;
  /**
   * The label is copied in and out whole, without trimming or a terminator.
   */
  public static final int NAME_SIZE = 37;
  public EntryHeader header = new EntryHeader();

  public byte format;
  public byte codec;
  public long timeStamp;
  public byte reserved[] = new byte[4];

  public byte brightness;
  public byte contrast;
  public byte saturation;
  public byte hue;
  public byte sharpness;
  public byte gamma;
  public byte exposure;
  public byte whiteBalance;
  public byte zoom;
  public byte pan;
  public byte tilt;
  public byte focus;
  public byte iris;
  public byte gain;
  public byte shutter;
  public byte flash;
  public short width;
  public short height;
  public long bitRate;
  public long bytesSent;
  public byte serialNumber[] = new byte[8];

  public byte powerMode;
  public byte alarm;
  public byte motion;
  public byte recording;
  public byte audio;
  public byte audioLevel;
  public byte nightMode;
  public byte ledState;
  public byte macAddress[] = new byte[8];

  public byte linkType;
  public byte retries;
  public byte protocol;
  public short port;
  public byte dns;
  public byte dhcp;
  public byte ntp;
  public byte label[] = new byte[NAME_SIZE];
  public short mtu;
  public byte maxClients;

  public int getSize() {
    return BLOCK_SIZE;
  }

  public byte[] toBytes() {
    // A fresh zeroed array is made on each call, so the bytes after the label are 0.
    byte[] buf = new byte[BLOCK_SIZE];
    int pos = 0;
    System.arraycopy(header.toBytes(), 0, buf, pos, header.getRecordSize());
    pos += header.getRecordSize();
    buf[pos++] = format;
    buf[pos++] = codec;
    // Only four bytes of each long are stored.
    buf[pos++] = ByteUtils.byte0(timeStamp);
    buf[pos++] = ByteUtils.byte1(timeStamp);
    buf[pos++] = ByteUtils.byte2(timeStamp);
    buf[pos++] = ByteUtils.byte3(timeStamp);

    System.arraycopy(reserved, 0, buf, pos, 4);
    pos += 4;
    buf[pos++] = brightness;
    buf[pos++] = contrast;
    buf[pos++] = saturation;
    buf[pos++] = hue;
    buf[pos++] = sharpness;
    buf[pos++] = gamma;
    buf[pos++] = exposure;
    buf[pos++] = whiteBalance;
    buf[pos++] = zoom;
    buf[pos++] = pan;
    buf[pos++] = tilt;
    buf[pos++] = focus;
    buf[pos++] = iris;
    buf[pos++] = gain;
    buf[pos++] = shutter;
    buf[pos++] = flash;
    buf[pos++] = ByteUtils.LOW_BYTE_OF_SHORT(width);
    buf[pos++] = ByteUtils.HIGH_BYTE_OF_SHORT(width);
    buf[pos++] = ByteUtils.LOW_BYTE_OF_SHORT(height);
    buf[pos++] = ByteUtils.HIGH_BYTE_OF_SHORT(height);
    buf[pos++] = ByteUtils.byte0(bitRate);
    buf[pos++] = ByteUtils.byte1(bitRate);
    buf[pos++] = ByteUtils.byte2(bitRate);
    buf[pos++] = ByteUtils.byte3(bitRate);
    buf[pos++] = ByteUtils.byte0(bytesSent);
    buf[pos++] = ByteUtils.byte1(bytesSent);
    buf[pos++] = ByteUtils.byte2(bytesSent);
    buf[pos++] = ByteUtils.byte3(bytesSent);
    System.arraycopy(serialNumber, 0, buf, pos, 8);
    pos += 8;
    buf[pos++] = powerMode;
    buf[pos++] = alarm;
    buf[pos++] = motion;
    buf[pos++] = recording;
    buf[pos++] = audio;
    buf[pos++] = audioLevel;
    buf[pos++] = nightMode;
    buf[pos++] = ledState;
    System.arraycopy(macAddress, 0, buf, pos, 8);
    pos += 8;
    buf[pos++] = linkType;
    buf[pos++] = retries;
    buf[pos++] = protocol;
    buf[pos++] = ByteUtils.LOW_BYTE_OF_SHORT(port);
    buf[pos++] = ByteUtils.HIGH_BYTE_OF_SHORT(port);
    buf[pos++] = dns;
    buf[pos++] = dhcp;
    buf[pos++] = ntp;
    // mtu and maxClients go into the stream before label, unlike their declaration order.
    buf[pos++] = ByteUtils.LOW_BYTE_OF_SHORT(mtu);
    buf[pos++] = ByteUtils.HIGH_BYTE_OF_SHORT(mtu);
    buf[pos++] = maxClients;
    // label is public and can be replaced; an array shorter than 37 makes this copy throw.
    System.arraycopy(label, 0, buf, pos, NAME_SIZE);
    pos += NAME_SIZE;
    return buf;
  }

  public boolean fromBytes(byte block[], int pos) {
    header.fromBytes(block, pos);
    pos += header.getRecordSize();
    format = block[pos++];
    codec = block[pos++];
    timeStamp =
        ByteUtils.fromBytesLE(block[pos++], block[pos++], block[pos++], block[pos++]);
    // The mask keeps only the low 32 bits, so the result is always in 0 to 4294967295. If
    // fromBytesLE gave -1, timeStamp becomes 4294967295.
    timeStamp = timeStamp & 0xFFFFFFFFL;
    System.arraycopy(block, pos, reserved, 0, 4);
    pos += 4;
    brightness = block[pos++];
    contrast = block[pos++];
    saturation = block[pos++];
    hue = block[pos++];
    sharpness = block[pos++];
    gamma = block[pos++];
    exposure = block[pos++];
    whiteBalance = block[pos++];
    zoom = block[pos++];
    pan = block[pos++];
    tilt = block[pos++];
    focus = block[pos++];
    iris = block[pos++];
    gain = block[pos++];
    shutter = block[pos++];
    flash = block[pos++];

    // The first byte passed to packShort is the one toBytes fills with LOW_BYTE_OF_SHORT.
    width = ByteUtils.packShort(block[pos++], block[pos++]);
    height = ByteUtils.packShort(block[pos++], block[pos++]);

    bitRate = ByteUtils.fromBytesLE(block[pos++], block[pos++], block[pos++],
                                   block[pos++]);
    bitRate &= 0xFFFFFFFFL;
    bytesSent = ByteUtils.fromBytesLE(block[pos++], block[pos++], block[pos++],
                                     block[pos++]);
    bytesSent &= 0xFFFFFFFFL;

    // The arrays are copied, so the caller may reuse block after fromBytes returns.
    System.arraycopy(block, pos, serialNumber, 0, 8);
    pos += 8;
    powerMode = block[pos++];
    alarm = block[pos++];
    motion = block[pos++];
    recording = block[pos++];
    audio = block[pos++];
    audioLevel = block[pos++];
    nightMode = block[pos++];
    ledState = block[pos++];

    System.arraycopy(block, pos, macAddress, 0, 8);
    pos += 8;
    linkType = block[pos++];
    retries = block[pos++];
    protocol = block[pos++];
    port = ByteUtils.packShort(block[pos++], block[pos++]);
    dns = block[pos++];
    dhcp = block[pos++];
    ntp = block[pos++];
    mtu = ByteUtils.packShort(block[pos++], block[pos++]);
    maxClients = block[pos++];
    // block must hold the header size plus 110 bytes from pos, or arraycopy throws.
    System.arraycopy(block, pos, label, 0, NAME_SIZE);
    pos += NAME_SIZE;
    return true;
  }
}
