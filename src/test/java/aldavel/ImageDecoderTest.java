package aldavel;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Test;
import standin.PictureMaker;

/** InitData's header plus a scan from Java SE's JPEG writer (same tables) decodes in ImageDecoder. */
public class ImageDecoderTest {
  static final int[] COLOURS = {0xC03020, 0x30A040, 0x3040C0, 0xE0E0E0};

  static BufferedImage quadrants() {
    BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    for (int i = 0; i < 4; i++) {
      g.setColor(new Color(COLOURS[i]));
      g.fillRect(i % 2 * 80, i / 2 * 60, 80, 60);
    }
    return img;
  }

  /** headData (with the alternate tail laid over 452..589 when alt) followed by the writer's scan. */
  static byte[] frame(boolean alt) {
    byte[] scan = PictureMaker.scanOf(PictureMaker.encode(quadrants(), alt));
    byte[] f = new byte[590 + scan.length];
    System.arraycopy(InitData.headData, 0, f, 0, 590);
    if (alt) {
      System.arraycopy(InitData.tailData, 0, f, 452, 138);
    }
    System.arraycopy(scan, 0, f, 590, scan.length);
    return f;
  }

  static boolean decode(ImageDecoder d, byte[] f, int length, boolean flip, boolean alt) {
    Chunk c = new Chunk();
    c.data = f;
    c.offset = 0;
    c.length = length;
    return d.decode(c) && d.buildRgb(flip, alt);
  }

  static void assertColours() {
    for (int i = 0; i < 4; i++) {
      int p = ImageDecoder.pixels[(30 + i / 2 * 60) * 160 + 40 + i % 2 * 80];
      for (int s = 0; s < 24; s += 8) {
        assertEquals("quadrant " + i, COLOURS[i] >> s & 255, p >> s & 255, 12);
      }
    }
  }

  @Test
  public void headerPlusScanDecodesToDrawnColoursAndTurnsWhenFlipped() throws Exception {
    byte[] f = frame(false);
    ImageDecoder d = new ImageDecoder();
    assertTrue(decode(d, f, f.length, false, false));
    assertColours();
    int[] plain = (int[]) ImageDecoder.pixels.clone();
    assertTrue(decode(d, f, f.length, true, false));
    assertEquals(plain[119 * 160 + 159], ImageDecoder.pixels[0]);
    for (int i = 0; i < plain.length; i++) {
      assertEquals(plain[i], ImageDecoder.pixels[plain.length - 1 - i]);
    }
  }

  @Test
  public void alternateTailDecodes() {
    assertTrue(InitData.headData[589] != 25);
    assertEquals(25, InitData.tailData[137]);
    byte[] f = frame(true);
    assertEquals(25, f[589]);
    assertTrue(decode(new ImageDecoder(), f, f.length, false, true));
    assertColours();
  }

  @Test
  public void brokenScanIsRefused() {
    ImageDecoder d = new ImageDecoder();
    byte[] f = frame(false);
    assertFalse("truncated", decode(d, f, 590 + (f.length - 590) / 2, false, false));
    assertFalse("no picture after a failed decode", d.buildRgb(false, false));
    for (int i = 590 + 14; i < f.length; i++) {
      f[i] = (byte) 0xFF;
    }
    assertFalse("garbage", decode(d, f, f.length, false, false));
  }
}
