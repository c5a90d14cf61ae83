package aldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/** The texts of the three languages. */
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
      if (language > 0) { // security switches the security inputs, motion the motion detection
        assertTrue(LocalizedStrings.activateSecurityLabel.contains("保全") && LocalizedStrings.deactivateSecurityLabel.contains("保全"));
        assertTrue(LocalizedStrings.activateMotionLabel.contains("偵測") || LocalizedStrings.activateMotionLabel.contains("侦测"));
      }
    }
    assertEquals("设定窗口", LocalizedStrings.setupTitle);
  }
}
