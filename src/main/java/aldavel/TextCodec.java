package aldavel;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Percent-encoding of the sign-in values and of the sign-in answer (UTF-8 bytes, space as '+',
 * letters, digits and ".-*_" kept as they are).
 */
public class TextCodec {
  private static final String HEX = "0123456789ABCDEF";

  public static String encode(String text) {
    byte[] bytes;
    try {
      bytes = text.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      bytes = text.getBytes();
    }
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
          || b == '.' || b == '-' || b == '*' || b == '_') {
        out.append((char) b);
      }
      else if (b == ' ') {
        out.append('+');
      }
      else {
        out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0x0F));
      }
    }
    return out.toString();
  }

  /** A '%' not followed by two hex digits is kept as it is. */
  public static String decode(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      if (c == '+') {
        out.write(' ');
      }
      else if (c == '%' && i + 2 < length && hexValue(text.charAt(i + 1)) >= 0
          && hexValue(text.charAt(i + 2)) >= 0) {
        out.write(hexValue(text.charAt(i + 1)) * 16 + hexValue(text.charAt(i + 2)));
        i += 2;
      }
      else if (c < 0x80) {
        out.write(c);
      }
      else {
        int end = (c >= 0xD800 && c <= 0xDBFF && i + 1 < length) ? i + 2 : i + 1;
        String part = text.substring(i, end);
        i = end - 1;
        byte[] bytes;
        try {
          bytes = part.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
          bytes = part.getBytes();
        }
        out.write(bytes, 0, bytes.length);
      }
    }
    try {
      return new String(out.toByteArray(), "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      return new String(out.toByteArray());
    }
  }

  private static int hexValue(char c) {
    if (c >= '0' && c <= '9') {
      return c - '0';
    }
    if (c >= 'A' && c <= 'F') {
      return c - 'A' + 10;
    }
    if (c >= 'a' && c <= 'f') {
      return c - 'a' + 10;
    }
    return -1;
  }
}
