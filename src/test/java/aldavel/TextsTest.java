package aldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;

import org.junit.Test;

/** The texts of the three languages, and the sign-in codec. */
public class TextsTest {

  @Test
  public void everyLanguageFillsEveryText() throws Exception {
    for (int language = 0; language <= 2; language++) {
      for (Field f : LocalizedStrings.class.getFields()) {
        if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
          f.set(null, null);
        }
      }
      LocalizedStrings settings = new LocalizedStrings();
      settings.language = language;
      settings.loadLocalizedStrings();
      for (Field f : LocalizedStrings.class.getFields()) {
        if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
          String text = (String) f.get(null);
          assertNotNull(f.getName() + " in language " + language, text);
          assertTrue(f.getName() + " in language " + language, text.trim().length() > 0);
        }
      }
    }
    assertEquals("设定窗口", LocalizedStrings.setupTitle);
  }

  @Test
  public void codecRoundTripsReservedAndNonAsciiText() throws Exception {
    String value = "12345:a b&c=d%e/f?g+h 相機";
    String encoded = TextCodec.encode(value);
    assertEquals(URLEncoder.encode(value, "UTF-8"), encoded);
    assertTrue(encoded.matches("[A-Za-z0-9.*_+%-]*"));
    assertEquals(value, TextCodec.decode(encoded));
    assertEquals("a b%", TextCodec.decode("a%20b%"));
  }
}
