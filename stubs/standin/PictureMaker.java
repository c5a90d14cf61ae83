// Stand-in part of the camera stand-in: makes the camera's 160x120 test picture
// (moving colour bars with a clock) and encodes it as JPEG with InitData's tables,
// as a camera does: the scan (SOS..EOI) for InitData.headData, or a whole file.
package standin;

import aldavel.InitData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageOutputStream;
import org.w3c.dom.NodeList;

public class PictureMaker {
  static {
    System.setProperty("java.awt.headless", "true");
  }

  static final int DHT = 21;      // DHT segment in headData
  static final int DQT = 452;     // first DQT segment in headData (tailData at 0)
  private static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
  private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
  private static final int[] ZIGZAG = {
      0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
      35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};

  /** The SOS..EOI part of frame frameNo, for headData (or for the 'ZZ' tail's tables when altTables). */
  public static byte[] scan(int frameNo, boolean altTables) {
    return scanOf(encode(picture(frameNo), altTables));
  }

  /** A complete JPEG file of frame frameNo (a camera of kind 0xCA sends these). */
  public static byte[] wholeJpeg(int frameNo) {
    return encode(picture(frameNo), false);
  }

  /** Colour bars moved by the frame number, the time under them. */
  public static BufferedImage picture(int frameNo) {
    BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 160; x++) {
      int c = BARS[((x + 4 * frameNo) % 160 + 160) % 160 / 20];
      for (int y = 0; y < 88; y++) {
        img.setRGB(x, y, c);
      }
    }
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0x202040));
    g.fillRect(0, 88, 160, 32);
    g.setColor(Color.WHITE);
    Calendar now = Calendar.getInstance();
    int[] t = {now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)};
    int x = 18;
    for (int i = 0; i < 3; i++) {
      digit(g, x, 94, t[i] / 10);
      digit(g, x + 14, 94, t[i] % 10);
      if (i < 2) {
        g.fillRect(x + 29, 99, 3, 3);
        g.fillRect(x + 29, 107, 3, 3);
      }
      x += 44;
    }
    g.dispose();
    return img;
  }

  // a 7-segment digit, 10x20 pixels
  private static void digit(Graphics2D g, int x, int y, int d) {
    int s = SEGMENTS[d];
    int[][] r = {{x, y, 10, 2}, {x + 8, y, 2, 10}, {x + 8, y + 10, 2, 10}, {x, y + 18, 10, 2},
        {x, y + 10, 2, 10}, {x, y, 2, 10}, {x, y + 9, 10, 2}};
    for (int i = 0; i < 7; i++) {
      if ((s & (1 << i)) != 0) {
        g.fillRect(r[i][0], r[i][1], r[i][2], r[i][3]);
      }
    }
  }

  /** Encodes img with InitData's Huffman tables, quantization tables and sampling (Y 2x1). */
  public static byte[] encode(BufferedImage img, boolean altTables) {
    byte[] h = InitData.headData;
    byte[] qb = altTables ? InitData.tailData : h;
    int qAt = altTables ? 0 : DQT;
    JPEGQTable[] q = new JPEGQTable[2];
    for (int t = 0; t < 2; t++) {
      int[] nat = new int[64];
      for (int i = 0; i < 64; i++) {
        nat[ZIGZAG[i]] = qb[qAt + 69 * t + 5 + i] & 0xFF;
      }
      q[t] = new JPEGQTable(nat);
    }
    JPEGHuffmanTable[][] ht = new JPEGHuffmanTable[2][2]; // [class][id]
    int p = DHT + 4;
    int endDht = DHT + 2 + ((h[DHT + 2] & 0xFF) << 8 | (h[DHT + 3] & 0xFF));
    while (p < endDht) {
      int tc = h[p++] & 0xFF;
      short[] lengths = new short[16];
      int n = 0;
      for (int i = 0; i < 16; i++) {
        lengths[i] = (short) (h[p++] & 0xFF);
        n += lengths[i];
      }
      short[] values = new short[n];
      for (int i = 0; i < n; i++) {
        values[i] = (short) (h[p++] & 0xFF);
      }
      ht[tc >> 4][tc & 15] = new JPEGHuffmanTable(lengths, values);
    }
    try {
      ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
      JPEGImageWriteParam param = new JPEGImageWriteParam(null); // tables come from the metadata
      IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
      String fmt = "javax_imageio_jpeg_image_1.0";
      IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(fmt);
      NodeList comps = root.getElementsByTagName("componentSpec");
      for (int i = 0; i < comps.getLength(); i++) {
        IIOMetadataNode c = (IIOMetadataNode) comps.item(i);
        c.setAttribute("HsamplingFactor", i == 0 ? "2" : "1");
        c.setAttribute("VsamplingFactor", "1");
      }
      NodeList dq = root.getElementsByTagName("dqtable");
      for (int i = 0; i < dq.getLength(); i++) {
        IIOMetadataNode n = (IIOMetadataNode) dq.item(i);
        n.setUserObject(q[Integer.parseInt(n.getAttribute("qtableId"))]);
      }
      NodeList dh = root.getElementsByTagName("dhtable");
      for (int i = 0; i < dh.getLength(); i++) {
        IIOMetadataNode n = (IIOMetadataNode) dh.item(i);
        n.setUserObject(ht[Integer.parseInt(n.getAttribute("class"))][Integer.parseInt(n.getAttribute("htableId"))]);
      }
      meta.setFromTree(fmt, root);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageOutputStream ios = ImageIO.createImageOutputStream(out);
      w.setOutput(ios);
      w.write(null, new IIOImage(img, null, meta), param);
      ios.close();
      w.dispose();
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The part of a JPEG file from its SOS marker to the end. */
  public static byte[] scanOf(byte[] jpeg) {
    int p = 2;
    while ((jpeg[p + 1] & 0xFF) != 0xDA) {
      p += 2 + ((jpeg[p + 2] & 0xFF) << 8 | (jpeg[p + 3] & 0xFF));
    }
    byte[] s = new byte[jpeg.length - p];
    System.arraycopy(jpeg, p, s, 0, s.length);
    return s;
  }
}
