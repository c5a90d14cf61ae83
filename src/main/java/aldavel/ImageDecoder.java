package aldavel;

/**
 * The program's own baseline JPEG decoder (huffman, sequential), for phones
 * that can't decode JPEG pictures themselves. decode() reads the header and
 * scan of a 160x120 picture; buildRgb() turns it into 0xRRGGBB values in
 * pixels.
 */
public class ImageDecoder {
  private static final int WIDTH = 160;
  private static final int HEIGHT = 120;
  public static int[] pixels = new int[WIDTH * HEIGHT];

  // zigzag position -> natural position
  private static final int[] ZIGZAG = {
      0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
      12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
      35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
      58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
  // IDCT matrix: C(u)/2 * cos((2x+1)u pi/16) * 2048, at [x*8+u]
  private static final int[] IDCT = new int[64];

  static {
    for (int x = 0; x < 8; x++) {
      for (int u = 0; u < 8; u++) {
        double c = Math.cos((2 * x + 1) * u * Math.PI / 16) / 2;
        if (u == 0) {
          c = c / Math.sqrt(2);
        }
        IDCT[x * 8 + u] = (int) Math.floor(c * 2048 + 0.5);
      }
    }
  }

  private final int[][] qt = new int[4][64];           // zigzag order
  // huffman tables: 0..3 DC, 4..7 AC
  private final int[][] maxCode = new int[8][17];
  private final int[][] valPtr = new int[8][17];
  private final int[][] minCode = new int[8][17];
  private final int[][] huffVal = new int[8][];

  private int count;                                   // components
  private final int[] ids = new int[3];
  private final int[] hs = new int[3];
  private final int[] vs = new int[3];
  private final int[] tq = new int[3];
  private int hMax, vMax;
  private final byte[][] planes = new byte[3][];
  private final int[] planeWidth = new int[3];
  private boolean ready;

  private byte[] data;
  private int pos, end, bits, bitCount, restartInterval;
  private final int[] block = new int[64];
  private final int[] work = new int[64];

  /** Reads header and scan from c.data[c.offset .. c.offset+c.length). */
  public boolean decode(Chunk c) {
    ready = false;
    try {
      data = c.data;
      pos = c.offset;
      end = Math.min(c.offset + c.length, data.length);
      count = 0;
      restartInterval = 0;
      if (u8() != 0xFF || u8() != 0xD8) {
        return false;
      }
      while (true) {
        int m = u8();
        if (m != 0xFF) {
          return false;
        }
        while (m == 0xFF) {
          m = u8();
        }
        if (m == 0xD9 || m == 0xD8 || (m >= 0xD0 && m <= 0xD7)) {
          return false;
        }
        int len = u16() - 2;
        int next = pos + len;
        if (len < 0 || next > end) {
          return false;
        }
        if (m == 0xC0 || m == 0xC1) {
          if (!readFrame()) {
            return false;
          }
        } else if (m == 0xC4) {
          while (pos < next) {
            readHuffman();
          }
        } else if (m == 0xDB) {
          while (pos < next) {
            int pt = u8();
            int[] q = qt[pt & 3];
            for (int i = 0; i < 64; i++) {
              q[i] = (pt >> 4) == 0 ? u8() : u16();
            }
          }
        } else if (m == 0xDD) {
          restartInterval = u16();
        } else if (m == 0xDA) {
          ready = readScan();
          return ready;
        } else if (m >= 0xC2 && m <= 0xCF) {
          return false; // progressive, lossless, arithmetic
        }
        pos = next;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Builds the decoded picture as 0xRRGGBB into pixels, turned 180 degrees
   * when flip is set. altTail tells that the alternate tail is in use; its
   * tables were already read from the data by decode().
   */
  public boolean buildRgb(boolean flip, boolean altTail) {
    if (!ready) {
      return false;
    }
    int i = 0;
    for (int y = 0; y < HEIGHT; y++) {
      for (int x = 0; x < WIDTH; x++) {
        int lum = sample(0, x, y);
        int r = lum, g = lum, b = lum;
        if (count == 3) {
          int cb = sample(1, x, y) - 128;
          int cr = sample(2, x, y) - 128;
          r = clamp(lum + ((91881 * cr + 32768) >> 16));
          g = clamp(lum - ((22554 * cb + 46802 * cr - 32768) >> 16));
          b = clamp(lum + ((116130 * cb + 32768) >> 16));
        }
        pixels[flip ? WIDTH * HEIGHT - 1 - i : i] = (r << 16) | (g << 8) | b;
        i++;
      }
    }
    return true;
  }

  private int sample(int k, int x, int y) {
    return planes[k][(y * vs[k] / vMax) * planeWidth[k] + x * hs[k] / hMax] & 0xFF;
  }

  private static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
  }

  private boolean readFrame() {
    if (u8() != 8 || u16() != HEIGHT || u16() != WIDTH) {
      return false;
    }
    count = u8();
    if (count != 1 && count != 3) {
      return false;
    }
    hMax = 1;
    vMax = 1;
    for (int k = 0; k < count; k++) {
      ids[k] = u8();
      int s = u8();
      hs[k] = count == 1 ? 1 : s >> 4;
      vs[k] = count == 1 ? 1 : s & 15;
      tq[k] = u8() & 3;
      if (hs[k] < 1 || hs[k] > 2 || vs[k] < 1 || vs[k] > 2) {
        return false;
      }
      hMax = Math.max(hMax, hs[k]);
      vMax = Math.max(vMax, vs[k]);
    }
    int mcusX = (WIDTH + 8 * hMax - 1) / (8 * hMax);
    int mcusY = (HEIGHT + 8 * vMax - 1) / (8 * vMax);
    for (int k = 0; k < count; k++) {
      planeWidth[k] = mcusX * hs[k] * 8;
      int size = planeWidth[k] * mcusY * vs[k] * 8;
      if (planes[k] == null || planes[k].length != size) {
        planes[k] = new byte[size];
      }
    }
    return true;
  }

  private void readHuffman() {
    int tc = u8();
    int t = ((tc >> 4) & 1) * 4 + (tc & 3);
    int[] counts = new int[17];
    int total = 0;
    for (int l = 1; l <= 16; l++) {
      counts[l] = u8();
      total += counts[l];
    }
    int[] vals = new int[total];
    for (int i = 0; i < total; i++) {
      vals[i] = u8();
    }
    huffVal[t] = vals;
    int code = 0, k = 0;
    for (int l = 1; l <= 16; l++) {
      valPtr[t][l] = k;
      minCode[t][l] = code;
      code += counts[l];
      k += counts[l];
      maxCode[t][l] = counts[l] > 0 ? code - 1 : -1;
      code <<= 1;
    }
  }

  private boolean readScan() {
    int n = u8();
    if (count == 0 || n != count) {
      return false;
    }
    int[] dc = new int[3];
    int[] ac = new int[3];
    for (int i = 0; i < n; i++) {
      int id = u8();
      int t = u8();
      if (ids[i] != id || huffVal[t >> 4 & 3] == null || huffVal[4 + (t & 3)] == null) {
        return false;
      }
      dc[i] = t >> 4 & 3;
      ac[i] = 4 + (t & 3);
    }
    if (u8() != 0 || u8() != 63 || u8() != 0) {
      return false;
    }
    bits = 0;
    bitCount = 0;
    int[] pred = new int[3];
    int mcusX = planeWidth[0] / (8 * hs[0]);
    int mcusY = planes[0].length / planeWidth[0] / (8 * vs[0]);
    int left = restartInterval;
    for (int my = 0; my < mcusY; my++) {
      for (int mx = 0; mx < mcusX; mx++) {
        if (restartInterval > 0) {
          if (left == 0) {
            bitCount = 0;
            if (u8() != 0xFF || (u8() & 0xF8) != 0xD0) {
              return false;
            }
            pred[0] = pred[1] = pred[2] = 0;
            left = restartInterval;
          }
          left--;
        }
        for (int k = 0; k < n; k++) {
          for (int by = 0; by < vs[k]; by++) {
            for (int bx = 0; bx < hs[k]; bx++) {
              if (!readBlock(dc[k], ac[k], qt[tq[k]], pred, k)) {
                return false;
              }
              store(k, (mx * hs[k] + bx) * 8, (my * vs[k] + by) * 8);
            }
          }
        }
      }
    }
    return true;
  }

  private boolean readBlock(int dcTable, int acTable, int[] q, int[] pred, int k) {
    for (int i = 0; i < 64; i++) {
      block[i] = 0;
    }
    int s = huff(dcTable);
    if (s > 11) {
      return false;
    }
    pred[k] += receive(s);
    block[0] = pred[k] * q[0];
    for (int i = 1; i < 64; i++) {
      int rs = huff(acTable);
      s = rs & 15;
      if (s == 0) {
        if (rs != 0xF0) {
          break;
        }
        i += 15;
      } else {
        i += rs >> 4;
        if (i > 63) {
          return false;
        }
        block[ZIGZAG[i]] = receive(s) * q[i];
      }
    }
    return true;
  }

  // inverse DCT of block into plane k at (px, py)
  private void store(int k, int px, int py) {
    for (int v = 0; v < 8; v++) {
      for (int x = 0; x < 8; x++) {
        int sum = 0;
        for (int u = 0; u < 8; u++) {
          sum += IDCT[x * 8 + u] * block[v * 8 + u];
        }
        work[v * 8 + x] = (sum + 128) >> 8;
      }
    }
    byte[] p = planes[k];
    int w = planeWidth[k];
    for (int y = 0; y < 8; y++) {
      int row = (py + y) * w + px;
      for (int x = 0; x < 8; x++) {
        int sum = 0;
        for (int v = 0; v < 8; v++) {
          sum += IDCT[y * 8 + v] * work[v * 8 + x];
        }
        p[row + x] = (byte) clamp(((sum + (1 << 13)) >> 14) + 128);
      }
    }
  }

  private int huff(int t) {
    int code = bit();
    int l = 1;
    while (code > maxCode[t][l]) {
      if (++l > 16) {
        throw new RuntimeException();
      }
      code = (code << 1) | bit();
    }
    return huffVal[t][valPtr[t][l] + code - minCode[t][l]];
  }

  private int receive(int s) {
    int v = 0;
    for (int i = 0; i < s; i++) {
      v = (v << 1) | bit();
    }
    return s > 0 && v < (1 << (s - 1)) ? v - (1 << s) + 1 : v;
  }

  private int bit() {
    if (bitCount == 0) {
      bits = u8();
      if (bits == 0xFF && u8() != 0) {
        throw new RuntimeException(); // a marker inside the entropy data
      }
      bitCount = 8;
    }
    bitCount--;
    return (bits >> bitCount) & 1;
  }

  private int u8() {
    if (pos >= end) {
      throw new RuntimeException();
    }
    return data[pos++] & 0xFF;
  }

  private int u16() {
    return (u8() << 8) | u8();
  }
}
