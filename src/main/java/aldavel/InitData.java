package aldavel;

/**
 * The JPEG header (590 bytes) that a camera's scan data, starting with its
 * SOS segment, is appended to, and the alternate tail laid over bytes
 * 452..589 when a frame marks 'ZZ'. The header ends with its two
 * quantization tables (452..520 luminance, 521..589 chrominance), so the
 * tail swaps in other tables; byte 589 is the last chrominance value, 25
 * only with the alternate tail.
 */
public class InitData {
  public static final byte[] headData = new byte[590];
  public static final byte[] tailData = new byte[138];

  // SOI, SOF0, DHT, COM (bytes 0..451)
  private static final String START =
      // SOI
      "FFD8"
      // SOF0: 8 bit, 120 lines, 160 columns, Y 2x1 q0, Cb 1x1 q1, Cr 1x1 q1
      + "FFC0001108007800A003012100021101031101"
      // DHT: the standard tables of ITU T.81 Annex K.3
      + "FFC401A2"
      // DC table 0
      + "0000010501010101010100000000000000000102030405060708090A0B"
      // AC table 0
      + "100002010303020403050504040000017D01020300041105122131410613516107227114328191A1082342B1C11552D1"
      + "F02433627282090A161718191A25262728292A3435363738393A434445464748494A535455565758595A636465666768"
      + "696A737475767778797A838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4"
      + "C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1F2F3F4F5F6F7F8F9FA"
      // DC table 1
      + "0100030101010101010101010000000000000102030405060708090A0B"
      // AC table 1
      + "1100020102040403040705040400010277000102031104052131061241510761711322328108144291A1B1C109233352"
      + "F0156272D10A162434E125F11718191A262728292A35363738393A434445464748494A535455565758595A6364656667"
      + "68696A737475767778797A82838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2"
      + "C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE2E3E4E5E6E7E8E9EAF2F3F4F5F6F7F8F9FA"
      // COM "160x120", pads the header so that DQT starts at 452
      + "FFFE000931363078313230";

  // Annex K.1 luminance and chrominance tables, in zigzag order
  private static final int[] LUMA = {
      16, 11, 12, 14, 12, 10, 16, 14, 13, 14, 18, 17, 16, 19, 24, 40,
      26, 24, 22, 22, 24, 49, 35, 37, 29, 40, 58, 51, 61, 60, 57, 51,
      56, 55, 64, 72, 92, 78, 64, 68, 87, 69, 55, 56, 80, 109, 81, 87,
      95, 98, 103, 104, 103, 62, 77, 113, 121, 112, 100, 120, 92, 101, 103, 99};
  private static final int[] CHROMA = {
      17, 18, 18, 24, 21, 24, 47, 26, 26, 47, 99, 66, 56, 66, 99, 99,
      99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
      99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
      99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};

  static {
    for (int i = 0; i < 452; i++) {
      headData[i] = (byte) Integer.parseInt(START.substring(2 * i, 2 * i + 2), 16);
    }
    // header: the Annex K tables at 50 %, tail: at 25 %
    putTables(headData, 452, 50);
    putTables(tailData, 0, 25);
  }

  public InitData() {
  }

  // two DQT segments (69 bytes each): table 0 luminance, table 1 chrominance
  private static void putTables(byte[] b, int at, int percent) {
    for (int t = 0; t < 2; t++) {
      int p = at + 69 * t;
      b[p] = (byte) 0xFF;
      b[p + 1] = (byte) 0xDB;
      b[p + 2] = 0;
      b[p + 3] = 67;
      b[p + 4] = (byte) t;
      int[] base = t == 0 ? LUMA : CHROMA;
      for (int i = 0; i < 64; i++) {
        int q = (base[i] * percent + 50) / 100;
        b[p + 5 + i] = (byte) (q < 1 ? 1 : q);
      }
    }
  }
}
