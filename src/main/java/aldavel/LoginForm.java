/*
 * Shows a login form and acts on its commands. Exit quits through the MIDlet, and the help-type
 * command opens an ImageViewer on session. Save Login writes both field texts into records 6 and 7
 * of "aldaVel_INI". Login runs an HTTP authorization request on its own thread and scans the reply
 * text for <total>, up to four <camera> entries and <infoserver>. The results stay in public
 * arrays for the next screen, so setSession must be called before Login or the help command, since
 * both use session.
 */
package aldavel;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LoginForm
    extends Form implements CommandListener {
  public CameraSearchForm session;
  public TextCodec encoder = new TextCodec();
  private final int cameraSlots = 4;
  private Display display;
  Graphics graphics;
  private String encodedUser = "";
  private String encodedPassword = "";
  private String response = "";
  private int totalStart = 0;
  private int totalEnd = 0;
  public int cameraCount = 0;
  /**
   * After a login with cameras, the first cameraCount slots hold each id as a lowercase hex
   * string. cameraDetails holds the text after the colon, and cameraIds holds the decimal value.
   */
  public String cameraEntries[] = new String[cameraSlots];
  public String cameraDetails[] = new String[cameraSlots];
  private int cameraStarts[] = new int[cameraSlots];
  private int cameraEnds[] = new int[cameraSlots];
  private int scanPos;
  private int searchFrom;
  private int infoStart = 0;
  private int infoEnd = 0;
  private int colonPos[] = new int[cameraSlots];
  public int cameraIds[] = new int[cameraSlots];

  ImageViewer cameraScreen = null;
  eCAMitTMIDlet midlet;

  public TextField userField = new TextField("User_Name :", "", 9, TextField.ANY);
  public TextField passwordField = new TextField("Password :", "", 9, TextField.PASSWORD);
  public String infoServer;
  LoginForm self = this;
  Thread loginThread;

  ImageItem logoItem = new ImageItem("", null, Item.LAYOUT_DEFAULT, "");

  public LoginForm(eCAMitTMIDlet m) {
    super("TrueCam-M");
    try {
      // If building fails, for instance when /ture.png cannot be loaded, the exception is printed
      // and every item after the failing step is left off the form. midlet and display are still
      // set below.
      buildForm();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    midlet = m;
    display = Display.getDisplay(m);
  }

  private void buildForm() throws Exception {
    setCommandListener(this);
    addCommand(new Command("Exit", Command.EXIT, 1));
    addCommand(new Command("Login", Command.OK, 1));
    // 1 is the value of Command.SCREEN, the type that commandAction tests for this command.
    addCommand(new Command("Save Login", 1, 2));
    addCommand(new Command("image", Command.HELP, 2));
    //append logo image
    append(logoItem);
    logoItem.setImage(Image.createImage("/ture.png"));
    logoItem.setPreferredSize(200, 46);

    append(userField);
    userField.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_TOP);
    userField.setLabel("User_name :");
    userField.setMaxSize(9);
    userField.setPreferredSize(143, 46);

    append(passwordField);
    passwordField.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_TOP);
    passwordField.setLabel("Passwerd :");
    passwordField.setMaxSize(9);
    passwordField.setPreferredSize(143, 46);

  }

  public void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.EXIT) {
      eCAMitTMIDlet.instance.saveAndQuit();
    }
    else if (command.getCommandType() == Command.HELP) {
      cameraScreen = new ImageViewer(session);
      eCAMitTMIDlet.display.setCurrent(cameraScreen);
    }
    else if (command.getCommandType() == 1) {
      // Saves when either field has non-blank text. The untrimmed text is stored in the platform
      // default encoding, and a blank field stores zero bytes.
      if (userField.getString().trim().length() > 0 || passwordField.getString().trim().length() > 0) {
        try {
          eCAMitTMIDlet.iniStore = RecordStore.
              openRecordStore("aldaVel_INI", true);
          byte username[] = userField.getString().getBytes();
          int usernamerecordlength = username.length;
          // setRecord replaces existing records, so records 6 and 7 must already exist. Otherwise
          // the RecordStoreException is caught below and the store is closed. A failure on record
          // 7 leaves record 6 already replaced.
          eCAMitTMIDlet.iniStore.setRecord(6, username, 0,
                                       usernamerecordlength);

          byte password[] = passwordField.getString().getBytes();
          int passwordrecordlength = password.length;
          eCAMitTMIDlet.iniStore.setRecord(7, password, 0,
                                       passwordrecordlength);

          eCAMitTMIDlet.iniStore.closeRecordStore(); //close connection
        }
        catch (RecordStoreException ex) {
          try { eCAMitTMIDlet.iniStore.closeRecordStore(); } catch (RecordStoreException closed) { }
        }

      }
      else {
        Alert alert = new Alert("Error", "Null value does not allow to file!!", null,
                                AlertType.ERROR);
        display.setCurrent(alert);
      }
    }
    else if (command.getCommandType() == 4 && Thread.currentThread() != loginThread) {
      // the request blocks: it runs on a thread of its own, not on the UI's
      final Command login = command;
      final Displayable from = displayable;
      // 4 is the value of Command.OK, the Login type. The worker re-enters commandAction with the
      // same command. On that thread currentThread equals loginThread, so the next branch runs the
      // request instead of starting another thread.
      loginThread = new Thread() {
        public void run() {
          commandAction(login, from);
        }
      };
      loginThread.start();
    }
    else if (command.getCommandType() == 4) {
      try {
        response = "";
        encodedUser = userField.getString();
        encodedUser = TextCodec.encode(encodedUser);
        encodedPassword = passwordField.getString();
        encodedPassword = TextCodec.encode(encodedPassword);

        //fetch http as string
        response = fetch(
            "http://login.example/auth/authorize.jsp?user=" +
            encodedUser + "&password=" +
            encodedPassword);

      }
      catch (Exception ex) {
        // Any exception while encoding or fetching ends the application.
        eCAMitTMIDlet.instance.saveAndQuit();
        return;
      }
      // The count is the text between the first <total> and </total>. A missing tag or a
      // non-integer there throws out of this method on the login thread, outside the try above.
      totalStart = response.indexOf("<total>");
      totalEnd = response.indexOf("</total>");
      totalStart = totalStart + "<total>".length();
      cameraCount = Integer.parseInt(response.substring(totalStart, totalEnd));

      // For a count of zero or below, an alert is shown and both camera loops are skipped. The
      // infoserver tag is still read, and the method ends in startApp.
      if (cameraCount <= -1) {
        Alert alert = new Alert("", "Password Error!!", null,
                                AlertType.ERROR);
        display.setCurrent(alert);
      }
      else if (cameraCount == 0) {
        Alert alert = new Alert("", "NO camit ID!!", null, AlertType.ERROR);
        display.setCurrent(alert);

      }
      else if (cameraCount >= cameraSlots) {
        // Only four slots exist, so a reply announcing 7 cameras keeps just its first 4 entries.
        cameraCount = cameraSlots;
      }

      for (int i = 0; i < cameraCount; i++) {
        if (i == 0) {
          cameraStarts[i] = response.indexOf("<camera>");
          cameraEnds[i] = response.indexOf("</camera>");
        }
        else {
          // Each search starts after the previous match. scanPos is the previous start, already
          // moved past "<camera>", and the previous "</camera>" position plus 8 still lies inside
          // that tag. Example with "<camera>A</camera><camera>B</camera>": i=0 gives start 8, end
          // 9 and entry "A". For i=1 the searches find 18 and 27, so the start becomes 26 and the
          // entry is "B".
          scanPos = cameraStarts[i - 1];
          searchFrom = cameraEnds[i - 1];
          searchFrom = searchFrom + 8;
          cameraStarts[i] = response.indexOf("<camera>", scanPos);
          cameraEnds[i] = response.indexOf("</camera>", searchFrom);
        }
        scanPos = cameraStarts[i];
        scanPos = scanPos + "<camera>".length();
        // The next iteration relies on cameraStarts holding the content start. If the reply has
        // fewer tags than the count, indexOf gives -1 and substring throws.
        cameraStarts[i] = scanPos;
        cameraEntries[i] = response.substring(cameraStarts[i], cameraEnds[i]);
      }

      infoStart = response.indexOf("<infoserver>");
      infoEnd = response.indexOf("</infoserver>");
      infoStart = infoStart + "<infoserver>".length();
      infoServer = response.substring(infoStart, infoEnd);

      infoServer = TextCodec.decode(infoServer);

      // each entry is "<decimal id>:<details>"
      for (int i = 0; i < cameraCount; i++) {
        // The entry is split at its first colon. Example: decoded "255:Front door" gives details
        // "Front door", id 255 and entry "ff". Without a colon, colonPos becomes 0 and
        // substring(0, -1) throws.
        cameraEntries[i] = TextCodec.decode(cameraEntries[i]);
        colonPos[i] = cameraEntries[i].indexOf(":");
        colonPos[i] = colonPos[i] + 1;
        cameraDetails[i] = cameraEntries[i].substring(colonPos[i]);
        cameraEntries[i] = cameraEntries[i].substring(0, colonPos[i] - 1);
        cameraIds[i] = Integer.parseInt(cameraEntries[i]);
        cameraEntries[i] = Integer.toHexString(cameraIds[i]);
      }
      if (cameraCount >= 1) {
        session.startSearch();
      }
      else {
        eCAMitTMIDlet.instance.startApp();
      }
    }
  }

  /**
   * Reads the body one byte at a time, and each byte 0 to 255 becomes the char with that code, so
   * multibyte text is not decoded. An empty body returns "". The stream and then the connection
   * are closed even on failure, and an IOException from close propagates.
   */
  public String fetch(String url) throws IOException {
    String home = "";
    HttpConnection connection = null;
    InputStream stream = null;
    try {
      connection = (HttpConnection) Connector.open(url);
      stream = connection.openInputStream();
      int count;
      while ( (count = stream.read()) !=
             -1) { //read all bytes until the end of stream is found
        home += (char) count;
      }
    }
    finally {
      if (stream != null) {
        stream.close();
      }
      if (connection != null) {
        connection.close();
      }
    }
    return home; //Return what we got !!!
  }

  public void setSession(CameraSearchForm session) {
    this.session = session;
  }
}
