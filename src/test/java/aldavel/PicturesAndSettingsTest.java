package aldavel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import standin.PictureMaker;

/** Stored pictures, storage information, settings and languages, worked through the program's own screens. */
public class PicturesAndSettingsTest {
  /** Saves a picture record as the live view's Save Image writes it. */
  static void save(int frameNo, boolean flipped, boolean wholeJpeg, String stamp) throws Exception {
    byte[] picture = wholeJpeg ? PictureMaker.wholeJpeg(frameNo) : PictureMaker.scan(frameNo, false);
    byte[] frame = new byte[0x3000];
    System.arraycopy(InitData.headData, 0, frame, 0, 590);
    System.arraycopy(picture, 0, frame, 590, picture.length);
    byte[] split = "split".getBytes();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(frame);
    out.write(split);
    out.write(flipped ? 1 : 0);
    out.write(split);
    out.write(Integer.toString(picture.length + (wholeJpeg ? 0 : 590)).getBytes());
    out.write(split);
    out.write(stamp.getBytes());
    out.write(split);
    out.write(wholeJpeg ? 1 : 0);
    RecordStore store = RecordStore.openRecordStore("aldaVel_image", true);
    store.addRecord(out.toByteArray(), 0, out.size());
    store.closeRecordStore();
  }

  static RecordViewer viewer() {
    return eCAMitTMIDlet.mainForm.listForm;
  }

  /** The viewer's message right after the step, before its repaint shows and clears it. */
  static String says(final Program.Step step) throws Exception {
    final String[] message = new String[1];
    Program.onEvents(() -> {
      step.run();
      message[0] = viewer().message;
    });
    return message[0];
  }

  /** Paints the viewer and checks the shown picture's time stamp and colour at two points. */
  static void shows(String stamp, int x1, int y1, int rgb1, int x2, int y2, int rgb2) throws Exception {
    final Image[] image = new Image[1];
    Program.onEvents(() -> image[0] = Program.paint(viewer()));
    assertEquals(stamp, viewer().caption);
    int[] p = new int[2];
    image[0].getRGB(p, 0, 1, x1, y1, 1, 1);
    image[0].getRGB(p, 1, 1, x2, y2, 1, 1);
    for (int i = 0; i < 24; i += 8) {
      assertEquals(stamp + " at " + i, rgb1 >> i & 255, p[0] >> i & 255, 64);
      assertEquals(stamp + " at " + i, rgb2 >> i & 255, p[1] >> i & 255, 64);
    }
  }

  static final String A = "2026/12/11 Fri 10:00:01 ", B = "2026/12/12 Sat 10:00:02 ", C = "2026/12/13 Sun 10:00:03 ";

  @Test(timeout = 60000)
  public void picturesShowMoveDeleteAndGoBack() throws Exception {
    Program.restart();
    Program.clearPictures();
    assertEquals(LocalizedStrings.noImageMessage, says(() -> Program.command(LocalizedStrings.imageLabel)));
    Program.waitForScreen(RecordViewer.class, 5000);
    Program.command(LocalizedStrings.backButton);
    Program.waitFor(() -> Program.current() == eCAMitTMIDlet.mainForm, 5000);

    save(5, false, true, A);   // a whole JPEG (kind 0xCA)
    save(10, true, false, B);  // the scan for InitData's header, saved flipped
    save(15, false, false, C);
    Program.onEvents(() -> Program.command(LocalizedStrings.imageLabel));
    Program.waitForScreen(RecordViewer.class, 5000);
    // 176 wide: the picture is scaled from 160; bars move 4 px per frame; flipped shows the clock strip top left
    shows(C, 5, 5, 0x00FF00, 170, 5, 0x00FFFF);
    Program.onEvents(() -> Program.key(Canvas.KEY_NUM8));
    shows(B, 5, 5, 0x202040, 170, 125, 0x00FFFF);
    Program.onEvents(() -> Program.command(LocalizedStrings.nextButton));
    shows(A, 5, 5, 0xFFFF00, 150, 60, 0x000000);
    assertEquals(LocalizedStrings.noNextMessage, says(() -> Program.command(LocalizedStrings.nextButton)));
    assertEquals("", says(() -> Program.key(Canvas.KEY_NUM2)));
    shows(A, 5, 5, 0xFFFF00, 150, 60, 0x000000);
    Program.onEvents(() -> Program.command(LocalizedStrings.previousButton));
    Program.onEvents(() -> Program.key(Canvas.KEY_NUM2));
    shows(C, 5, 5, 0x00FF00, 170, 5, 0x00FFFF);
    assertEquals(LocalizedStrings.noPreviousMessage, says(() -> Program.key(Canvas.KEY_NUM2)));

    Program.onEvents(() -> Program.command(LocalizedStrings.nextButton));
    shows(C, 5, 5, 0x00FF00, 170, 5, 0x00FFFF);
    Program.onEvents(() -> Program.command(LocalizedStrings.deleteImageButton));
    shows(B, 5, 5, 0x202040, 170, 125, 0x00FFFF);
    Program.onEvents(() -> Program.command(LocalizedStrings.deleteImageButton));
    shows(A, 5, 5, 0xFFFF00, 150, 60, 0x000000);
    assertEquals(LocalizedStrings.noNextMessage, says(() -> Program.command(LocalizedStrings.nextButton)));
    Program.onEvents(() -> Program.command(LocalizedStrings.previousButton));
    Program.command(LocalizedStrings.informationLabel); // its store is closed again on Back
    Program.waitForScreen(StorageForm.class, 5000);
    Program.command(LocalizedStrings.backButton);
    Program.waitForScreen(RecordViewer.class, 5000);
    Program.onEvents(() -> Program.command(LocalizedStrings.deleteImageButton));
    Program.waitFor(() -> Program.current() == eCAMitTMIDlet.mainForm, 5000);
    assertEquals(0, RecordStore.listRecordStores() == null ? 0
        : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("aldaVel_image") + 1);
  }

  /** List, then the digits 1 9 7 9 0 1 0 4 on the viewer. */
  static SettingsForm openSettings() throws Exception {
    Program.onEvents(() -> Program.command(LocalizedStrings.imageLabel));
    Program.waitForScreen(RecordViewer.class, 5000);
    for (char digit : "19790104".toCharArray()) Program.key(digit);
    return (SettingsForm) Program.waitForScreen(SettingsForm.class, 5000);
  }

  /** Types the four settings and chooses Exit, which ends the program. */
  static void type(SettingsForm form, String count, String language, String wait, String pin) throws Exception {
    form.countField.setString(count);
    form.languageField.setString(language);
    form.delayField.setString(wait);
    form.pinField.setString(pin);
    Program.command(LocalizedStrings.exitButton);
    new java.net.DatagramSocket(eCAMitTMIDlet.LOCAL_PORT).close(); // the program has ended
  }

  @Test(timeout = 60000)
  public void settingsAreKeptInRangeAndTheNextStartFollowsThem() throws Exception {
    Program.restart();
    Program.setRecord(19, "3");
    Program.setRecord(20, "1");
    Program.setRecord(21, "25000");
    Program.setRecord(23, "4321");
    SettingsForm form = openSettings();
    assertEquals("3 1 25 4321", form.countField.getString() + " " + form.languageField.getString() + " "
        + form.delayField.getString() + " " + form.pinField.getString());
    type(form, "0", "7", "5", "12");
    assertEquals("1 0 10000 0000", Program.record(19) + " " + Program.record(20) + " " + Program.record(21) + " " + Program.record(23));
    Program.restart();
    assertEquals(1, eCAMitTMIDlet.mainForm.size());

    type(openSettings(), "20", "2", "99", "1234");
    assertEquals("14 2 60000 1234", Program.record(19) + " " + Program.record(20) + " " + Program.record(21) + " " + Program.record(23));
    Program.restart();
    assertEquals(14, eCAMitTMIDlet.mainForm.size());
    assertEquals(60000, eCAMitTMIDlet.settings.sampleInterval);
    assertEquals("1234", Program.record(23));
  }

  @Test(timeout = 60000)
  public void informationShowsThePictureStoreAndGoesBack() throws Exception {
    Program.restart();
    Program.clearPictures();
    save(15, false, false, C);
    save(10, true, true, B);
    Program.onEvents(() -> Program.command(LocalizedStrings.imageLabel));
    Displayable viewer = Program.waitForScreen(RecordViewer.class, 5000);
    Program.command(LocalizedStrings.informationLabel);
    StorageForm info = (StorageForm) Program.waitForScreen(StorageForm.class, 5000);
    RecordStore store = RecordStore.openRecordStore("aldaVel_image", false); // the viewer's, left open
    int used = store.getSize();
    int total = Integer.parseInt(info.totalField.getString()), free = Integer.parseInt(info.availableField.getString());
    assertTrue(used > 2 * 0x3000 && free > 0); // the emulator's free bytes follow its heap
    assertEquals(used + " " + (total - used) + " 2", info.usedField.getString() + " " + free + " "
        + info.imagesField.getString());
    Program.command(LocalizedStrings.backButton);
    assertSame(viewer, Program.waitForScreen(RecordViewer.class, 5000));
    Program.command(LocalizedStrings.exitButton);
    new java.net.DatagramSocket(eCAMitTMIDlet.LOCAL_PORT).close(); // the program has ended
  }

  /** Title, commands (and item labels) of the screen are texts of the loaded language. */
  static void localized(Displayable screen, boolean items) throws Exception {
    java.util.Set<Object> texts = new java.util.HashSet<Object>();
    for (java.lang.reflect.Field f : LocalizedStrings.class.getFields()) {
      if (f.getType() == String.class) texts.add(f.get(null));
    }
    java.util.List<String> labels = new java.util.ArrayList<String>();
    if (screen instanceof Form) labels.add(screen.getTitle());
    for (Object command : Program.commands(screen)) labels.add(((Command) command).getLabel());
    for (int i = 0; items && i < ((Form) screen).size(); i++) labels.add(((Form) screen).get(i).getLabel());
    for (String label : labels) {
      assertTrue(label + " on " + Program.describe(screen), label.trim().length() > 0 && texts.contains(label));
    }
  }

  @Test(timeout = 60000)
  public void everyScreenSpeaksTheStoredLanguage() throws Exception {
    Program.restart();
    Program.clearPictures();
    save(15, false, false, C);
    String[] titles = {"Camera Search", "搜尋Camera", "搜寻Camera"};
    for (int language = 0; language <= 2; language++) {
      Program.setRecord(20, "" + language);
      Program.restart();
      assertEquals(titles[language], Program.current().getTitle());
      localized(Program.current(), false);
      SettingsForm settings = openSettings();
      localized(settings, true);
      Program.command(LocalizedStrings.exitButton);
      Program.restart();
      Program.onEvents(() -> Program.command(LocalizedStrings.imageLabel));
      localized(Program.waitForScreen(RecordViewer.class, 5000), false);
      Program.command(LocalizedStrings.informationLabel);
      localized(Program.waitForScreen(StorageForm.class, 5000), true);
    }
  }
}
