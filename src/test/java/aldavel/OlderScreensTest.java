package aldavel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import standin.Camera;
import standin.LosingCamera;
import standin.StandIns;

/** The older screens the main form reaches: the camera list by IP, its live view and key form, the older search. */
public class OlderScreensTest {
  static StandIns standIns;

  @BeforeClass
  public static void startStandIns() throws Exception {
    standIns = StandIns.start();
  }

  @AfterClass
  public static void stopStandIns() {
    standIns.stop();
  }

  static void on(Program.Step step) throws Exception {
    Program.onEvents(step);
  }

  static Displayable screen(String title) throws Exception {
    Program.waitFor(() -> Program.current() != null && title.equals(Program.current().getTitle()), 5000);
    return Program.current();
  }

  /** Picks an entry of the shown list and confirms it. */
  static void choose(int index) throws Exception {
    on(() -> {
      ((List) Program.current()).setSelectedIndex(index, true);
      Program.command("確認");
    });
  }

  static void fill(String... values) throws Exception {
    on(() -> {
      Form form = (Form) Program.current();
      for (int i = 0, n = 0; i < form.size(); i++) {
        if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(values[n++]);
      }
    });
  }

  /** Confirms the shown form and returns the alert it gives, once the alert has gone. */
  static String confirm() throws Exception {
    on(() -> Program.command("確認"));
    Alert alert = (Alert) Program.waitForScreen(Alert.class, 5000);
    Program.waitFor(() -> !(Program.current() instanceof Alert), 6000);
    return alert.getTitle() + ": " + alert.getString();
  }

  static String records() throws Exception {
    RecordStore store = RecordStore.openRecordStore("CMenu", true);
    String all = "";
    for (int id = 1; id < store.getNextRecordID(); id++) {
      try {
        all += new String(store.getRecord(id)) + ",";
      } catch (Exception deleted) {
      }
    }
    return all; // left open: the emulator's close would close the list's store too
  }

  @Test(timeout = 90000)
  public void cameraListAddsBrowsesAndDeletes() throws Exception {
    Program.restart();
    on(() -> Program.command(LocalizedStrings.ipKey));
    screen("For aldaVel");
    choose(1);
    screen("新增");
    fill("", "1A2B", "127.0.0.2", "9000");
    assertEquals("請輸入資料: 資料不可空白", confirm());
    fill("cam", "1A2B", "127.0.0.2", "9000");
    assertEquals(": save OK", confirm());
    assertEquals("", ((TextField) ((Form) Program.current()).get(0)).getString());
    fill("cam", "3C4D", "127.0.0.3", "9001");
    assertEquals("輸入錯誤: CamName 已經存在!!", confirm());
    fill("pad", "1A2B", "127.0.0.3", "9001");
    assertEquals("輸入錯誤: CamID 已經存在!!", confirm());
    fill("pad", "3C4D", "127.0.0.3", "9001");
    assertEquals(": save OK", confirm());
    assertEquals("cam$1A2B%127.0.0.2&9000^,pad$3C4D%127.0.0.3&9001^,", records());

    on(() -> Program.command("Back"));
    screen("For aldaVel");
    choose(0);
    List browse = (List) screen("瀏覽 按確認修改");
    assertEquals("pad cam", browse.getString(0) + " " + browse.getString(1));
    choose(1);
    screen("");
    fill("1A2B", "127.0.0.2", "");
    on(() -> Program.command("確認"));
    screen("瀏覽 按確認修改");
    on(() -> Program.command("Back"));
    choose(2);
    screen("刪除 按確認刪除");
    choose(1);
    Program.waitFor(() -> ((List) Program.current()).size() == 1, 5000);
    assertEquals("pad$3C4D%127.0.0.3&9001^,", records());
    choose(0);
    Program.waitFor(() -> ((List) Program.current()).size() == 0, 5000);
    assertEquals("", records());
    on(() -> Program.command("Back"));
    screen("For aldaVel");
    on(() -> Program.command("Exit"));
    Program.waitForScreen(CameraSearchForm.class, 5000);
  }

  /** Menu, then the list's Exit: the older search form. */
  static CameraSearchForm searchForm() throws Exception {
    Program.restart();
    on(() -> Program.command(LocalizedStrings.ipKey));
    screen("For aldaVel");
    on(() -> Program.command("Exit"));
    return (CameraSearchForm) Program.waitForScreen(CameraSearchForm.class, 5000);
  }

  /** Paints the older viewer; returns its time stamp, and "blank" if no picture is drawn at 5,5. */
  static String shows(ImageViewer viewer) throws Exception {
    Image[] image = new Image[1];
    on(() -> image[0] = Program.paint(viewer));
    int[] rgb = new int[1];
    image[0].getRGB(rgb, 0, 1, 5, 5, 1, 1);
    return viewer.label + ((rgb[0] & 0xFFFFFF) == 0xFFFFFF ? "blank" : "");
  }

  @Test(timeout = 60000)
  public void imageOpensTheOlderViewerOnTheStoredPictures() throws Exception {
    searchForm();
    Program.clearPictures();
    PicturesAndSettingsTest.save(5, false, true, PicturesAndSettingsTest.A);
    PicturesAndSettingsTest.save(10, true, false, PicturesAndSettingsTest.B);
    PicturesAndSettingsTest.save(15, false, false, PicturesAndSettingsTest.C);
    on(() -> Program.command("image"));
    ImageViewer viewer = (ImageViewer) Program.waitForScreen(ImageViewer.class, 5000);
    assertEquals(PicturesAndSettingsTest.C, shows(viewer));
    on(() -> Program.command("Next"));
    assertEquals(PicturesAndSettingsTest.B, shows(viewer));
    on(() -> Program.command("Dele"));
    assertEquals(PicturesAndSettingsTest.A, shows(viewer));
    on(() -> Program.command("Dele"));
    assertEquals(PicturesAndSettingsTest.C, shows(viewer));
    RecordStore store = RecordStore.openRecordStore("aldaVel_image", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    on(() -> Program.command("Dele"));
    Program.waitForScreen(CameraSearchForm.class, 5000);
  }

  /** Adds the camera to the list (if new) and confirms its entry: the older live view opens. */
  static ControlCanvas connect(String name, Camera camera) throws Exception {
    on(() -> Program.command(LocalizedStrings.ipKey));
    screen("For aldaVel");
    if (records().indexOf(name + "$") < 0) {
      choose(1);
      screen("新增");
      fill(name, Long.toHexString(camera.id).toUpperCase(), camera.host, "" + camera.port);
      assertEquals(": save OK", confirm());
      on(() -> Program.command("Back"));
      screen("For aldaVel");
    }
    choose(0);
    List browse = (List) screen("瀏覽 按確認修改");
    for (int i = 0; i < browse.size(); i++) {
      if (browse.getString(i).equals(name)) choose(i);
    }
    screen("");
    on(() -> Program.command("確認"));
    return (ControlCanvas) Program.waitForScreen(ControlCanvas.class, 10000);
  }

  /** Waits for the next picture and paints the live view as the screen shows it. */
  static int[] picture(ControlCanvas canvas) throws Exception {
    Image shown = ControlCanvas.sourceImage;
    Program.waitFor(() -> ControlCanvas.sourceImage != shown && "".equals(canvas.message), 10000);
    Image[] image = new Image[1];
    on(() -> image[0] = Program.paint(canvas));
    assertTrue(canvas.statusText, canvas.statusText.matches("20\\d\\d/\\d\\d/\\d\\d [A-Z][a-z]{2} \\d\\d:\\d\\d:\\d\\d "));
    int[] rgb = new int[1];
    image[0].getRGB(rgb, 0, 1, 5, 5, 1, 1);
    return rgb;
  }

  /** Waits until the camera's last packet that starts with prefix starts with expected. */
  static void got(Camera camera, String prefix, String expected) throws Exception {
    String[] last = new String[1];
    try {
      Program.waitFor(() -> {
        synchronized (camera.received) {
          for (int i = camera.received.size() - 1; i >= 0; i--) {
            if (camera.received.get(i).startsWith(prefix)) return (last[0] = camera.received.get(i)).startsWith(expected);
          }
        }
        return false;
      }, 5000);
    } catch (AssertionError e) {
      assertEquals(expected, "" + last[0]);
    }
  }

  static void says(ControlCanvas canvas, String command, String text) throws Exception {
    on(() -> Program.command(command));
    Program.waitFor(() -> text.equals(canvas.message), 10000);
  }

  @Test(timeout = 90000)
  public void listEntryOpensTheOlderLiveView() throws Exception {
    Program.restart();
    Program.clearPictures();
    Camera door = standIns.cameras[0]; // kind 0xA8, command mode 3
    ControlCanvas canvas = connect("door", door);
    got(door, "0x69", "0x69 96 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0"); // the 96-byte handshake
    assertNotEquals(0x202040, picture(canvas)[0] & 0xE0E0E0);
    on(() -> Program.key('2'));
    got(door, "0x4E 64", "0x4E 64 0 15 181 17 64 153 1 1 0 0 0 250 1 0 0 16 0 11");
    on(() -> Program.key('0'));
    picture(canvas);
    assertEquals(0x202040, picture(canvas)[0] & 0xF0F0F0);
    on(() -> Program.key('2'));
    got(door, "0x4E 64", "0x4E 64 0 15 181 17 64 153 1 1 0 0 0 250 2 0 0 16 0 12");
    says(canvas, "Activate Power Box", "Activate Power Box.OK");
    got(door, "0x4E 64", "0x4E 64 0 10 181 17 64 153 10 20 30 1 60 0 0 0 0 0 0 0");
    says(canvas, "Activate Motion Function", "Activate Motion.OK");
    got(door, "0x4E 160", "0x4E 160 5 0 181 17 64 153 1 0 0 0 0 0 0 0 0 0 0 0");
    on(() -> Program.command("Save Image"));
    String stamp = canvas.statusText;
    Program.waitFor(() -> RecordStore.openRecordStore("aldaVel_image", true).getNumRecords() == 1, 5000);
    on(() -> Program.command("Exit"));
    new java.net.DatagramSocket(eCAMitTMIDlet.LOCAL_PORT).close(); // the program has ended

    searchForm();
    on(() -> Program.command("image"));
    assertEquals(stamp, shows((ImageViewer) Program.waitForScreen(ImageViewer.class, 5000)));
  }

  @Test(timeout = 90000)
  public void unansweredProbeStillOpensTheOlderLiveView() throws Exception {
    Program.restart();
    Camera none = new Camera(0x1A2BL, "", "None", "127.0.0.8", 6008, 0xA8, 3);
    none.close(); // nothing answers at its address
    connect("none", none); // the wait for the probe's reply ends
    on(() -> Program.command("Exit"));
  }

  @Test(timeout = 90000)
  public void lostRegistrationReplyIsRegisteredAgain() throws Exception {
    Program.restart();
    LosingCamera lost = new LosingCamera(0xB5119009L, "127.0.0.9", 6009);
    lost.start();
    ControlCanvas canvas = connect("lost", lost);
    picture(canvas); // registered again on the next time-out tick
    assertEquals(2, lost.registrations);
    lost.close();
    on(() -> Program.command("Exit"));
  }

  @Test(timeout = 90000)
  public void wrongKeyBringsTheOlderKeyForm() throws Exception {
    Program.restart();
    Camera shop = standIns.cameras[2]; // its key is 1234; the list keeps none
    ControlCanvas canvas = connect("shop", shop);
    Program.waitForScreen(PasswordForm.class, 10000);
    on(() -> Program.command("Cancel"));
    Program.waitFor(() -> Program.current() == canvas, 5000);
    Thread.sleep(1000);
    assertEquals(3, ControlCanvas.worker.state); // idle: no picture request
    assertFalse(shop.received.toString().contains("0x48"));
    on(() -> Program.command(" B5AA0033")); // connects again with no key
    Program.waitForScreen(PasswordForm.class, 10000);
    fill("1234");
    on(() -> Program.command("OK"));
    picture(canvas);
    got(shop, "0x48", "0x48 64 66 153 0 80 181 170 0 51");
    on(() -> Program.command("Exit"));
  }

  @Test(timeout = 90000)
  public void olderSearchFindsCamerasThroughTheInfoHosts() throws Exception {
    Program.start();
    Program.setRecord(8, "no"); // the results screen shows pictures as they come
    CameraSearchForm form = searchForm();
    fill("12121212", "", "", "");
    on(() -> Program.command("Search"));
    Program.waitFor(() -> Program.current() instanceof CameraSearchForm.SearchCanvas
        && "No Cameras were found.".equals(((CameraSearchForm.SearchCanvas) Program.current()).message), 10000);
    Program.waitFor(() -> Program.current() == form, 10000);

    fill("B511009G", "", "", ""); // eight characters, not hex
    on(() -> Program.command("Search"));
    Program.waitFor(() -> Program.current() instanceof CameraSearchForm.SearchCanvas
        && "Camera ID Error.".equals(((CameraSearchForm.SearchCanvas) Program.current()).message), 10000);
    on(() -> Program.command("Cancel"));
    Program.waitFor(() -> Program.current() == form, 5000);

    fill("B5110090", "B5110882", "", "");
    on(() -> Program.command("Search"));
    ControlCanvas canvas = (ControlCanvas) Program.waitForScreen(ControlCanvas.class, 10000);
    assertTrue(ControlCanvas.worker.rawImage);
    Thread.sleep(300);
    int progress = form.searchThread.screen.progress;
    Thread.sleep(300);
    assertEquals(progress, form.searchThread.screen.progress); // the search's animation has stopped
    RecordStore ini = RecordStore.openRecordStore("aldaVel_INI", false);
    String ids = "";
    for (int id = 2; id <= 5; id++) ids += (ini.getRecord(id) == null ? "" : new String(ini.getRecord(id))) + ",";
    assertEquals("B5110090,B5110882,,,", ids);
    Camera yard = standIns.camera(0xB5110090L), hall = standIns.camera(0xB5110882L);
    picture(canvas); // the first found: kind 0xCA, a whole JPEG
    says(canvas, "Activate Security Function", "Activate Security.OK");
    got(yard, "0x4E 160", "0x4E 160 5 1 181 17 0 144 0 0"); // asked once: the motion flag is left as it is
    on(() -> Program.command(" B5110882")); // the second found: kind 0xCC
    picture(canvas);
    got(hall, "0x48", "0x48 64 66 153 0 80 181 17 8 130 0 0 0 0 0 131");
    on(() -> Program.command("CH3"));
    got(hall, "0x48", "0x48 64 66 153 0 80 181 17 8 130 0 0 0 0 0 129");
    on(() -> Program.command("Exit"));
  }
}
