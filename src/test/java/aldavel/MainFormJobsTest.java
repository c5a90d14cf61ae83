package aldavel;

import static org.junit.Assert.*;

import java.util.List;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import standin.Camera;
import standin.StandIns;

/** The main form's jobs against the stand-ins: search, live view, camera functions, camera key. */
public class MainFormJobsTest {
  static StandIns standIns;
  static final String DOOR = "B5114099", YARD = "B5110090", SHOP = "B5AA0033", HALL = "B5110882";

  @BeforeClass
  public static void startStandIns() throws Exception {
    standIns = StandIns.start();
  }

  /** Ends what the last search left running, as Exit and Cancel do. */
  @After
  public void endLiveView() throws Exception {
    CameraLinkThread session = CameraCanvas.peerSession;
    for (int i = 0; session != null && session.isAlive() && i < 10; i++) { // its wake-up may reach another receiver
      session.shutdown();
      session.join(2000);
    }
    CameraIdForm form = eCAMitTMIDlet.mainForm;
    if (form != null && form.connectionThread != null && form.connectionThread.isAlive()) form.connectionThread.stopThread();
  }

  static void user(Program.Step step) throws Exception {
    Program.onEvents(step);
  }

  /** Starts the program, types the ids into the main form's fields and chooses Search. */
  void search(String... ids) throws Exception {
    endLiveView();
    Program.restart();
    CameraIdForm form = eCAMitTMIDlet.mainForm;
    TextField[] fields = {form.cameraId1, form.cameraId2, form.cameraId3, form.cameraId4};
    for (int i = 0; i < 4; i++) fields[i].setString(i < ids.length ? ids[i] : "");
    CameraCanvas.cameraImage = null;
    user(() -> Program.command(LocalizedStrings.searchButton));
  }

  CameraCanvas liveView(String... ids) throws Exception {
    search(ids);
    return (CameraCanvas) Program.waitForScreen(CameraCanvas.class, 40000);
  }

  static String labels(Displayable screen) throws Exception {
    String text = "";
    for (Object command : Program.commands(screen)) text += ((Command) command).getLabel() + "|";
    return text;
  }

  static Camera camera(String id) {
    return standIns.camera(Long.parseLong(id, 16));
  }

  /** Waits for a new picture of the given kind, as the camera's session shows it. */
  static void pictures(final CameraCanvas canvas, final int kind) throws Exception {
    user(() -> CameraCanvas.cameraImage = null);
    Program.waitFor(() -> CameraCanvas.cameraImage != null && CameraCanvas.peerSession.protocolVariant == (byte) kind
        && "".equals(canvas.statusMessage), 30000);
  }

  static int rgb(Image image, int x, int y) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    return pixel[0];
  }

  static void near(int expected, int rgb) {
    for (int i = 0; i < 24; i += 8) assertEquals(expected >> i & 255, rgb >> i & 255, 64);
  }

  /** The message the session shows for a moment after the step. */
  static void shows(final CameraCanvas canvas, final String message, Program.Step step) throws Exception {
    user(step);
    Program.waitFor(() -> message.equals(canvas.statusMessage), 10000);
  }

  /** The packets the camera received after the step (0x48 picture requests left out). */
  static String sent(Camera camera, Program.Step step) throws Exception {
    int from = camera.received.size();
    user(step);
    Thread.sleep(600);
    String text = "";
    synchronized (camera.received) {
      List<String> lines = camera.received.subList(from, camera.received.size());
      for (String line : lines) if (!line.startsWith("0x48")) text += line + "\n";
    }
    return text;
  }

  @Test(timeout = 180000)
  public void searchSavesTheIdsAndOpensTheLiveViewOrReturns() throws Exception {
    standIns.camera(0x12345678L).close(); // a found camera that doesn't answer its probe
    int[] counters = eCAMitTMIDlet.counters.clone();
    CameraCanvas canvas = liveView(DOOR, "12345678", "00000001", "");
    assertEquals(DOOR + counters[0], Program.record(2));
    assertEquals("12345678" + counters[1], Program.record(3));
    assertEquals("" + counters[3], Program.record(5));
    assertEquals(eCAMitTMIDlet.mainForm.cameraId5.getString() + counters[4], Program.record(9));
    RecordStore servers = RecordStore.openRecordStore("infoserverRms", false);
    assertEquals("127.0.0.1&127.0.0.1&", new String(servers.getRecord(1)));
    servers.closeRecordStore();
    assertTrue(labels(canvas), labels(canvas).contains("| \u5927\u9580 Door| 12345678|"));
    pictures(canvas, 0xA8);
    CameraIdForm.ProgressCanvas searched = eCAMitTMIDlet.mainForm.connectionThread.progressCanvas;
    Thread.sleep(300);
    int step = searched.progress;
    Thread.sleep(300);
    assertEquals(step, searched.progress); // the search's animation has stopped

    search("00000001", "00000002");
    final CameraIdForm.ProgressCanvas progress = (CameraIdForm.ProgressCanvas) Program.waitForScreen(CameraIdForm.ProgressCanvas.class, 5000);
    Program.waitFor(() -> LocalizedStrings.noCamerasFoundMessage.equals(progress.statusText), 30000);
    Program.waitFor(() -> Program.current() == eCAMitTMIDlet.mainForm, 10000);
    user(() -> Program.command(LocalizedStrings.searchButton)); // the same search again in this run
    Program.waitFor(() -> Program.current() != eCAMitTMIDlet.mainForm, 5000);
    Program.waitFor(() -> Program.current() == eCAMitTMIDlet.mainForm, 60000);
    servers = RecordStore.openRecordStore("infoserverRms", false);
    assertEquals(1, servers.getNumRecords());
    servers.closeRecordStore();

    eCAMitTMIDlet.mainForm.cameraId1.setString("GGGGGGGG"); // eight characters, not hex
    user(() -> Program.command(LocalizedStrings.searchButton));
    final CameraIdForm.ProgressCanvas wrong = (CameraIdForm.ProgressCanvas) Program.waitForScreen(CameraIdForm.ProgressCanvas.class, 5000);
    Program.waitFor(() -> LocalizedStrings.messageCode9.equals(wrong.statusText), 30000);
    user(() -> Program.command(LocalizedStrings.cancelButton));
    assertSame(eCAMitTMIDlet.mainForm, Program.current());

    search(DOOR);
    Program.waitForScreen(CameraIdForm.ProgressCanvas.class, 5000);
    long cancelled = System.currentTimeMillis();
    user(() -> Program.command(LocalizedStrings.cancelButton)); // while the search waits to begin
    assertTrue(System.currentTimeMillis() - cancelled < 2000);
    assertSame(eCAMitTMIDlet.mainForm, Program.current());

    search(DOOR);
    final CameraIdForm.ProgressCanvas waiting = (CameraIdForm.ProgressCanvas) Program.waitForScreen(CameraIdForm.ProgressCanvas.class, 5000);
    Program.waitFor(() -> LocalizedStrings.searchStep2WaitMessage.equals(waiting.statusText), 30000);
    user(() -> Program.command(LocalizedStrings.cancelButton));
    assertSame(eCAMitTMIDlet.mainForm, Program.current());
  }

  @Test(timeout = 120000)
  public void liveViewShowsPicturesSwitchesSavesAndExits() throws Exception {
    final CameraCanvas canvas = liveView(DOOR, YARD);
    pictures(canvas, 0xA8);
    final Image[] screen = new Image[1];
    user(() -> screen[0] = Program.paint(canvas));
    int height = canvas.getWidth() / 4 * 3; // scaled from 160 x 120 to the width
    near(0x202040, rgb(screen[0], 3, height - 4)); // the picture's clock strip reaches the bottom
    assertTrue(canvas.displayedCode, canvas.displayedCode.matches("20\\d\\d/\\d\\d/\\d\\d \\w{3} \\d\\d:\\d\\d:\\d\\d "));
    assertEquals(Long.parseLong(DOOR, 16), CameraCanvas.peerSession.deviceNumber & 0xFFFFFFFFL);

    user(() -> Program.command(" Yard"));
    pictures(canvas, 0xCA);
    byte[] jpeg = CameraCanvas.peerSession.frameCopy;
    assertEquals(0xFFD8, (jpeg[590] & 255) << 8 | jpeg[591] & 255); // a whole JPEG after the header's room
    assertEquals(160, CameraCanvas.cameraImage.getWidth());

    Program.clearPictures();
    final String[] stamp = new String[1];
    user(() -> {
      Program.command(LocalizedStrings.saveImageLabel);
      stamp[0] = canvas.displayedCode; // the time stamp shown when saved
    });
    RecordStore images = RecordStore.openRecordStore("aldaVel_image", false);
    String record = new String(images.getRecord(1), "ISO-8859-1");
    images.closeRecordStore();
    assertTrue(record.endsWith("split" + stamp[0] + "split\1"));

    user(() -> Program.command(LocalizedStrings.exitButton));
    new java.net.DatagramSocket(eCAMitTMIDlet.LOCAL_PORT).close(); // the program has ended
    assertEquals(YARD + eCAMitTMIDlet.counters[1], Program.record(3));
  }

  @Test(timeout = 150000)
  public void functionsSendTheirPacketsAndShowTheAcknowledgement() throws Exception {
    Program.restart();
    Program.setRecord(23, "1234"); // the pin
    final CameraCanvas canvas = liveView(DOOR, YARD, HALL);
    pictures(canvas, 0xA8);
    Camera door = camera(DOOR);
    String keys = sent(door, () -> {
      for (char key = '1'; key <= '9'; key++) Program.key(key);
    });
    assertEquals(keys, 10, keys.split("\n").length); // kind 3: key 5 sends twice
    assertTrue(keys, keys.startsWith("0x4E 64 0 15 181 17 64 153 ")); // typeCode 15, the id
    String key2 = sent(door, () -> Program.key('2'));
    assertEquals("0x4E 64 0 15 181 17 64 153 1 1 0 0 0 250 1 0 0 16 0 11\n", key2);
    user(() -> Program.key('0'));
    assertEquals("0x4E 64 0 15 181 17 64 153 1 1 0 0 0 250 2 0 0 16 0 12\n", sent(door, () -> Program.key('2')));
    pictures(canvas, 0xA8);
    final Image[] screen = new Image[1];
    user(() -> screen[0] = Program.paint(canvas));
    near(0x202040, rgb(screen[0], 3, 4)); // turned: the clock strip on top

    shows(canvas, LocalizedStrings.activatePowerBoxDoneMessage, () -> Program.command(LocalizedStrings.activatePowerBoxLabel));
    assertTrue(door.received.toString().contains("0x4E 64 0 10 181 17 64 153 10 20 30 1 60"));
    shows(canvas, LocalizedStrings.deactivatePowerBoxDoneMessage, () -> Program.command(LocalizedStrings.deactivatePowerBoxLabel));
    shows(canvas, LocalizedStrings.activateSecurityDoneMessage, () -> Program.command(LocalizedStrings.activateSecurityLabel));
    assertTrue(door.received.toString().contains("0x4E 160 5 0 181 17 64 153 1 0"));

    user(() -> Program.command(LocalizedStrings.activateLightingLabel));
    assertEquals("", sent(door, () -> Program.key('*')));
    assertEquals("0x4E 64 0 17 181 17 64 153 2 35 3 18 52 82 131 0 0 0 0 0\n", sent(door, () -> Program.key('3')));
    user(() -> Program.command(LocalizedStrings.activateMacroLabel));
    assertEquals("0x4E 64 0 17 181 17 64 153 2 35 3 18 52 32 7 0 0 0 0 0\n", sent(door, () -> Program.key('2')));
    user(() -> Program.command(LocalizedStrings.deactivateMacroLabel));

    user(() -> Program.command(" Yard"));
    pictures(canvas, 0xCA);
    assertTrue(labels(canvas), labels(canvas).contains(LocalizedStrings.activateMotionLabel));
    shows(canvas, LocalizedStrings.activateMotionDoneMessage, () -> Program.command(LocalizedStrings.activateMotionLabel));
    assertTrue(camera(YARD).received.toString().contains("0x4E 160 5 0 181 17 0 144 0 0"));

    user(() -> Program.command(" Hall"));
    pictures(canvas, 0xCC);
    for (String group : new String[] {LocalizedStrings.channel2Label, LocalizedStrings.channel3Label, LocalizedStrings.channel4Label}) {
      assertTrue(labels(canvas), labels(canvas).contains("|" + group + "|"));
    }
    user(() -> Program.command(LocalizedStrings.channel3Label));
    Program.waitFor(() -> camera(HALL).received.get(camera(HALL).received.size() - 1).contains(" 181 17 8 130 0 0 0 0 0 129"), 10000);
  }

  @Test(timeout = 120000)
  public void aWrongKeyOpensTheKeyFormAndTheRightKeyBringsPictures() throws Exception {
    final CameraCanvas canvas = liveView(SHOP);
    PasswordForm form = (PasswordForm) Program.waitForScreen(PasswordForm.class, 30000);
    assertTrue(camera(SHOP).received.toString().contains("0x3D"));
    user(() -> Program.command("Cancel"));
    assertSame(canvas, Program.current());
    assertEquals(3, CameraCanvas.peerSession.state);
    Thread.sleep(2000);
    assertEquals("", sent(camera(SHOP), () -> { })); // idle: nothing more is sent

    user(() -> Program.command(" Shop"));
    assertSame(form, Program.waitForScreen(PasswordForm.class, 30000));
    form.passwordField.setString("1234");
    user(() -> Program.command("OK"));
    pictures(canvas, 0xA8);
    assertEquals("1234", canvas.extra0);
    user(() -> Program.command(LocalizedStrings.activatePresetLabel)); // mode 5 has presets
    assertTrue(sent(camera(SHOP), () -> Program.key('4')).startsWith("0x4E 64 0 15 181 170 0 51 "));
  }
}
