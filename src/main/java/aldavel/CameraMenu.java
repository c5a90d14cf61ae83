/*
 * Keeps a list of cameras in the record store "CMenu", each record a string "name$id%ip&port^",
 * and lets the user browse, add, edit and delete them through LCDUI lists and forms. Every screen
 * routes its commands to commandAction, which picks the action from the screen currently shown
 * rather than from the displayable passed in. Lookups use RecordFilter inner classes that compare
 * against the static currentName, so a caller sets currentName just before each enumerateRecords
 * call. Saving an edited camera sends a 96-byte handshake to its ip:port over
 * eCAMitTMIDlet.instance.primaryConnection, waits up to 3000 ms for a reply, and opens a
 * ControlCanvas with the byte taken from that reply.
 */
package aldavel;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Datagram;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public class CameraMenu extends List
  implements CommandListener
{
  CameraSearchForm screen;

  private RecordStore store;

  private RecordEnumeration enumeration;

  eCAMitTMIDlet midlet;

  ControlCanvas canvas;

  private Display display;

  private Datagram outDatagram = null;

  private Datagram inDatagram = null;

  /**
   * Loop flag for waitForAck; it is cleared either by a matching reply or by the timer thread
   * after 3000 ms.
   */
  private boolean receiving = true;

  /**
   * Major byte of the last matching reply; waitForAck returns it, so after a timeout it still
   * holds the earlier value (0 if none arrived yet).
   */
  byte lastByte;

  Random random = new Random();

  /**
   * One Packet serves both ways: sendHandshake fills it for sending, and waitForAck overwrites it
   * with each 96-byte reply it parses.
   */
  Packet packet = new Packet();

  eCAMitTMIDlet midletInstance = eCAMitTMIDlet.instance;

  private Command selectCommand;

  private Command exitCommand;

  private Command backCommand;

  private List mainMenu;

  private List browseList;

  private List deleteList;

  private static String[] menuItems;

  private static Image[] icons;

  private TextField idField;

  private TextField portField;

  private TextField nameField;

  private TextField ipField;

  private StringItem nameItem;

  private Form addForm;

  private Form editForm;

  private Form spareFormA;

  private Form spareFormB;

  /**
   * Static so the inner filters can read it; it holds a name, or an id for IdFilter, and must be
   * set just before each filtered enumeration.
   */
  private static String currentName;

  /**
   * Last record string read by fetch; being static, it keeps its value across calls and across
   * instances.
   */
  private static String currentRecord;

  /**
   * RMS record id of the record being saved or deleted, found by a filtered enumeration.
   */
  private static int selectedRecordId;

  /**
   * List position that showBrowse and showDeleteList restore when they rebuild their lists.
   */
  private static int selectedIndex;

  private Alert alert;

  CameraMenu self = this;

  public CameraMenu(eCAMitTMIDlet midlet) {
    // List type 3 is List.IMPLICIT.
    super("For aldaVel", 3);
    try
    {
      // Passing true creates "CMenu" when it does not exist yet; if anything here throws, the rest
      // of the setup is skipped and the exception is only printed.
      this.store = RecordStore.openRecordStore("CMenu", true);
      System.out.println("Open student OK");

      selectedRecordId = 0;
      selectedIndex = 0;
      this.midlet = midlet;
      this.display = Display.getDisplay(this.midlet);
      initCommands();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initCommands()
    throws Exception
  {
    setCommandListener(this);
    // Type 1 is Command.SCREEN and 7 is Command.EXIT; the handler compares command objects, not
    // types, so the types only affect where the device places them.
    this.exitCommand = new Command("Exit", 1, 1);
    this.selectCommand = new Command("確認", 1, 1);
    this.backCommand = new Command("Back", 7, 1);
    showMainMenu();
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Each block runs only for commands issued while its own screen is showing, because the test
    // reads display.getCurrent().
    if (this.display.getCurrent() == this.mainMenu) {
      if (command == this.selectCommand)
      {
        switch (this.mainMenu.getSelectedIndex()) {
          case 0:
            showBrowse();
            break;
          case 1:
            showAddForm();
            break;
          case 2:
            showDeleteList();
        }
      }
      if (command == this.exitCommand) {
        try
        {
          this.store.closeRecordStore();
        } catch (Exception e) {
        }
        CameraSearchForm searchForm = new CameraSearchForm(eCAMitTMIDlet.midlet);
        eCAMitTMIDlet.display.setCurrent(searchForm);
      }
    }

    if (this.display.getCurrent() == this.browseList) {
      if (command == this.selectCommand)
      {
        // Stored so showBrowse can reselect this row when it rebuilds the list after a failed save
        // or Back.
        selectedIndex = this.browseList.getSelectedIndex();
        // fetch finds the record by the row's name and splits it into {name, id, ip, port}.
        String[] fields = fetch(this.browseList.getString(this.browseList.getSelectedIndex()));
        // The name is a read-only StringItem because the save step finds the record by that name;
        // only id, ip and port can change.
        this.nameItem = new StringItem("Name：", fields[0]);
        this.idField = new TextField("Camit_ID", fields[1], 9, 0);
        this.ipField = new TextField("Camit_IP", fields[2], 30, 0);
        // Constraint 2 is TextField.NUMERIC, limited to 5 characters, so the port later reaches
        // Integer.parseInt as a number.
        this.portField = new TextField("Camit_Port:", fields[3], 5, 2);

        this.editForm = new Form("");
        this.editForm.append(this.nameItem);
        this.editForm.append(this.idField);
        this.editForm.append(this.ipField);
        this.editForm.append(this.portField);
        this.editForm.addCommand(this.selectCommand);
        this.editForm.addCommand(this.exitCommand);
        this.editForm.addCommand(this.backCommand);
        this.editForm.setCommandListener(this);
        this.display.setCurrent(this.editForm);
        System.out.println("==editForm==");
      }
      if (command == this.backCommand) {
        showMainMenu();
      }
      if (command == this.exitCommand) {
        try
        {
          this.store.closeRecordStore();
        } catch (Exception e) {
        }
        CameraSearchForm searchForm = new CameraSearchForm(eCAMitTMIDlet.midlet);
        eCAMitTMIDlet.display.setCurrent(searchForm);
      }
    }

    if (this.display.getCurrent() == this.editForm) {
      if (command == this.selectCommand) {
        int ok = 0;
        selectedRecordId = 0;
        String message = "";
        String title = "";
        // Any blank id, ip or port leaves ok at 0, so nothing is written and the browse list comes
        // back under the alert.
        if ((this.idField.getString().trim().length() == 0) || (this.ipField.getString().trim().length() == 0) || (this.portField.getString().trim().length() == 0))
        {
          title = "資料不可空白";
          message = "請輸入資料";
          ok = 0;
        }
        else {
          currentName = this.nameItem.getText();
          try {
            // currentName is the record's own name here, so NameFilter finds the record being
            // edited; with no match ok stays 0 and nothing is saved.
            RecordEnumeration matches = this.store.enumerateRecords(new NameFilter(), null, false);
            if (matches.hasNextElement()) {
              ok = 1;
              selectedRecordId = matches.nextRecordId();
            }
          }
          catch (Exception e)
          {
            e.getMessage();
          }
        }
        if (ok != 0) {
          try {
            // setRecord replaces the whole record, rebuilt in the same name$id%ip&port^ layout so
            // fetch and the filters can still split it.
            this.store.setRecord(selectedRecordId, (currentName + "$" + this.idField.getString() + "%" + this.ipField.getString() + "&" + this.portField.getString() + "^").getBytes(), 0, (currentName + "$" + this.idField.getString() + "%" + this.ipField.getString() + "&" + this.portField.getString() + "^").getBytes().length);
            message = "連結中";
            System.out.println("save OK");
          }
          catch (Exception e)
          {
            System.out.println(e.getMessage());
          }
        }

        this.alert = new Alert(title, message, null, AlertType.INFO);
        this.alert.setTimeout(3000);
        this.display.setCurrent(this.alert);
        if (ok != 0) {
          // waitForAck gives up after 3000 ms, so this handler returns once a matching reply
          // arrives or the wait ends.
          sendHandshake();
          byte ackByte = waitForAck();
          // The port string is parsed and cast to char for two arguments; a char holds 0 to 65535,
          // so 8080 passes unchanged while 99999 would become 34463.
          ControlCanvas controlCanvas = new ControlCanvas(1, "yes", this.ipField.getString(), (char)Integer.parseInt(this.portField.getString()), (char)Integer.parseInt(this.portField.getString()), ackByte, this.idField.getString(), "", "", '-', '-', (byte)84, "", "", "", '-', '-', (byte)84, "", "", "", '-', '-', (byte)84, "", "");
          eCAMitTMIDlet.display.setCurrent(controlCanvas);
        } else {
          // The browse list is rebuilt and the alert shown over it, so the display returns to that
          // list when the alert times out.
          showBrowse();
          this.display.setCurrent(this.alert, this.browseList);
        }
      }
      if (command == this.backCommand) {
        showBrowse();
      }
      if (command == this.exitCommand) {
        try
        {
          this.store.closeRecordStore();
        } catch (Exception e) {
        }
        CameraSearchForm searchForm = new CameraSearchForm(eCAMitTMIDlet.midlet);
        eCAMitTMIDlet.display.setCurrent(searchForm);
      }
    }

    if (this.display.getCurrent() == this.addForm) {
      if (command == this.selectCommand) {
        int ok = 1;
        String message = "";
        String title = "";

        // All four fields are required; the name cannot be empty because it is the key the filters
        // and lists use.
        if ((this.nameField.getString().trim().length() == 0) || (this.idField.getString().trim().length() == 0) || (this.ipField.getString().trim().length() == 0) || (this.portField.getString().trim().length() == 0))
        {
          message = "資料不可空白";
          title = "請輸入資料";
          ok = 0;
        }
        else {
          // IdFilter compares the id field with currentName, so currentName holds the new id
          // during this check.
          currentName = this.idField.getString();
          selectedRecordId = 0;
          try {
            this.enumeration = this.store.enumerateRecords(new IdFilter(), null, false);
            if (this.enumeration.hasNextElement()) {
              ok = 0;
              title = "輸入錯誤";
              message = "CamID 已經存在!!";
              System.out.println("CamId已經存在" + this.store.getRecord(selectedRecordId));
            }

            // Both checks run, so when id and name are both taken the name message is the one left
            // in the alert.
            currentName = this.nameField.getString();

            this.enumeration = this.store.enumerateRecords(new NameFilter(), null, false);
            if (this.enumeration.hasNextElement()) {
              ok = 0;
              title = "輸入錯誤";
              message = "CamName 已經存在!!";
              System.out.println("CamName已經存在" + this.store.getRecord(selectedRecordId));
            }
          }
          catch (Exception e)
          {
            e.getMessage();
          }

        }

        if (ok != 0)
          try {
            this.store.addRecord((this.nameField.getString() + "$" + this.idField.getString() + "%" + this.ipField.getString() + "&" + this.portField.getString() + "^").getBytes(), 0, (this.nameField.getString() + "$" + this.idField.getString() + "%" + this.ipField.getString() + "&" + this.portField.getString() + "^").getBytes().length);
            message = "save OK";
            System.out.println("save OK");
            // Clearing the fields leaves the form ready for another entry after the alert.
            this.nameField.setString("");
            this.idField.setString("");
            this.ipField.setString("");
            this.portField.setString("");
          }
          catch (Exception e)
          {
            System.out.println(e.getMessage());
          }

        this.alert = new Alert(title, message, null, AlertType.INFO);
        this.alert.setTimeout(3000);
        // setCurrent with an Alert alone returns to the add form when the 3000 ms timeout ends.
        this.display.setCurrent(this.alert);
      }

      if (command == this.backCommand) {
        showMainMenu();
      }
    }

    if (this.display.getCurrent() == this.deleteList)
    {
      if (command == this.selectCommand)
      {
        // Reset to 0 so the rebuilt list, one row shorter, selects its first row rather than a
        // position that may no longer exist.
        selectedIndex = 0;

        currentName = fetch(this.deleteList.getString(this.deleteList.getSelectedIndex()))[0];
        try {
          RecordEnumeration matches = this.store.enumerateRecords(new NameFilter(), null, false);
          if (matches.hasNextElement()) {
            selectedRecordId = matches.nextRecordId();

            // Deletes the first record with that name; adding refuses duplicate names, so that is
            // the selected camera's record.
            this.store.deleteRecord(selectedRecordId);
            showDeleteList();
          }
        }
        catch (Exception e) {
          e.getMessage();
        }

      }

      if (command == this.backCommand)
        showMainMenu();
    }
  }

  private void showMainMenu() {
    try {
      // Prints every record and the record count to the console before the menu is built.
      this.enumeration = this.store.enumerateRecords(null, new RecordOrderComparator(), false);

      while (this.enumeration.hasNextElement()) {
        int recordId = this.enumeration.nextRecordId();
        System.out.println("id=" + recordId + "  " + new String(this.store.getRecord(recordId)));
      }
      System.out.println("RS.getNumRecords() =" + this.store.getNumRecords());
    }
    catch (Exception e)
    {
    }
    // Rebuilt on each call; indexes 0, 1 and 2 lead to browse, add and delete in commandAction.
    menuItems = new String[] { "瀏覽", "新增", "刪除" };
    this.mainMenu = new List("For aldaVel", 3, menuItems, null);
    this.mainMenu.addCommand(this.selectCommand);
    this.mainMenu.addCommand(this.exitCommand);
    this.mainMenu.setCommandListener(this);
    this.display.setCurrent(this.mainMenu);
    System.out.println("==mainMenu==");
  }

  private void showBrowse() {
    this.browseList = new List("瀏覽 按確認修改", 1);
    try {
      // Select is added only when records exist, so an empty store shows a list with only Back and
      // Exit.
      if (this.store.getNumRecords() > 0) {
        int i = 0;

        // RecordOrderComparator sorts whole record strings in descending order, and each starts
        // with its name, so rows follow the names in descending order.
        this.enumeration = this.store.enumerateRecords(null, new RecordOrderComparator(), false);

        while (this.enumeration.hasNextElement()) {
          int recordId = this.enumeration.nextRecordId();
          String record = new String(this.store.getRecord(recordId));
          // The name is the text before the first "$".
          String name = record.substring(0, record.indexOf("$"));
          this.browseList.insert(i, name, null);

          i++;
        }
        this.browseList.setSelectedIndex(selectedIndex, true);
        this.browseList.addCommand(this.selectCommand);
      }
    }
    catch (Exception e)
    {
    }
    this.browseList.addCommand(this.backCommand);
    this.browseList.addCommand(this.exitCommand);
    this.browseList.setCommandListener(this);
    this.display.setCurrent(this.browseList);
  }

  private void showAddForm() {
    this.nameField = new TextField("Name", "", 15, 0);
    this.idField = new TextField("Camit_ID", "", 9, 0);
    // Constraint 4 is TextField.URL for the IP, where the edit form uses 0 (ANY); 2 keeps the port
    // numeric.
    this.ipField = new TextField("Camit_IP", "", 30, 4);
    this.portField = new TextField("Camit_Port", "", 5, 2);
    this.addForm = new Form("新增");
    this.addForm.append(this.nameField);
    this.addForm.append(this.idField);
    this.addForm.append(this.ipField);
    this.addForm.append(this.portField);
    this.addForm.addCommand(this.selectCommand);
    this.addForm.addCommand(this.backCommand);
    this.addForm.setCommandListener(this);
    this.display.setCurrent(this.addForm);
  }

  private void showDeleteList() {
    this.deleteList = new List("刪除 按確認刪除", 1);
    try {
      if (this.store.getNumRecords() > 0) {
        int i = 0;
        this.enumeration = this.store.enumerateRecords(null, new RecordOrderComparator(), false);

        while (this.enumeration.hasNextElement()) {
          int recordId = this.enumeration.nextRecordId();
          String record = new String(this.store.getRecord(recordId));
          String name = record.substring(0, record.indexOf("$"));
          this.deleteList.insert(i, name, null);
          i++;
        }
        this.deleteList.setSelectedIndex(selectedIndex, true);
        this.deleteList.addCommand(this.selectCommand);
      }
    }
    catch (Exception e)
    {
    }
    this.deleteList.addCommand(this.backCommand);
    this.deleteList.addCommand(this.exitCommand);
    this.deleteList.setCommandListener(this);
    this.display.setCurrent(this.deleteList);
    System.out.println("==del==");
  }

  // Builds the 96-byte handshake packet for the camera ID and sends it to ip:port.
  private void sendHandshake()
  {
    this.ipField.getString().substring(0, this.ipField.getString().length());
    String address = "datagram://" + this.ipField.getString() + ":" + this.portField.getString();
    try {
      this.outDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(96, address);
    }
    catch (IOException e) {
    }
    long accessedStamp = this.random.nextInt();
    long modifiedStamp = this.random.nextInt();

    // The camera id is read as hexadecimal and cast to int, keeping its low 32 bits: "1A2B" gives
    // 6699 and the 9-digit "1FFFFFFFF" gives -1. A non-hex id throws NumberFormatException, which
    // this method does not catch.
    this.packet.stamp = (int)Long.parseLong(this.idField.getString(), 16);
    this.packet.header.magic1 = -93;
    this.packet.header.magic2 = -86;
    this.packet.header.magic3 = -88;
    this.packet.header.magic4 = 105;
    this.packet.header.createdTime = ByteUtils.swapIntBytes(this.random.nextInt());
    this.packet.header.accessedTime = ByteUtils.swapIntBytes(accessedStamp);
    this.packet.header.modifiedTime = ByteUtils.swapIntBytes(modifiedStamp);
    this.packet.header.attrA = (byte)this.random.nextInt();
    this.packet.header.attrB = (byte)this.random.nextInt();
    // The checksum is taken over the header after every other field is set, so it must stay the
    // last assignment; a header field changed after it would not be covered.
    this.packet.header.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(this.packet.header));

    this.outDatagram.setData(this.packet.toBytes(), 0, this.packet.getSize());
    try {
      eCAMitTMIDlet.instance.primaryConnection.send(this.outDatagram);
    }
    catch (IOException e)
    {
    }
  }

  // Blocks until a 96-byte reply with label -86 arrives, or for 3000 ms, after which a 15-byte
  // packet to this device ends the blocked receive.
  private byte waitForAck() {
    // receiving starts true and is only cleared below or by the timer. Nothing in this class sets
    // it true again, so a later call on the same instance returns the previous lastByte at once.
    Timer ackTimer = new Timer();
    ackTimer.schedule(new TimerTask() {
      public void run() {
        receiving = false;
        try {
          Datagram wakeUp = eCAMitTMIDlet.instance.primaryConnection.newDatagram(15, "datagram://127.0.0.1:" + eCAMitTMIDlet.instance.port.toString());
          eCAMitTMIDlet.instance.primaryConnection.send(wakeUp);
        }
        catch (IOException e) {
        }
      }
    }, 3000);
    while (this.receiving) {
      try {
        this.inDatagram = eCAMitTMIDlet.instance.primaryConnection.newDatagram(96);
      }
      catch (IOException e) {
        // If a receive buffer cannot be made, the handshake is sent again and the loop goes on
        // with the previous inDatagram.
        sendHandshake();
      }
      try {
        eCAMitTMIDlet.instance.primaryConnection.receive(this.inDatagram);
      }
      catch (IOException e) {
        // Receive errors are retried until receiving is cleared.
        continue;
      }
      // Only 96-byte datagrams are parsed; the 15-byte wake-up from the timer fails this test and
      // is dropped.
      if ((this.inDatagram.getLength() == 0) || (this.inDatagram.getLength() != 96)) {
        continue;
      }
      this.packet.fromBytes(this.inDatagram.getData(), 0);

      // -86 is the value sendHandshake writes into magic2; any other 96-byte packet is skipped and
      // the wait goes on.
      if (this.packet.header.magic2 == -86) {
        this.lastByte = this.packet.major;
        this.receiving = false;
      }

    }
    // Cancelling stops the wake-up datagram from being sent after a reply has already ended the
    // wait.
    ackTimer.cancel();
    return this.lastByte;
  }

  private String[] splitByDelimiters(String text, String first, String second, String third, String fourth)
  {
    String[] parts = { "", "", "", "" };

    int i = text.indexOf(first);
    int j = text.indexOf(second);
    int k = text.indexOf(third);
    int m = text.indexOf(fourth);

    parts[0] = text.substring(0, i);
    parts[1] = text.substring(i + 1, j);
    parts[2] = text.substring(j + 1, k);
    parts[3] = text.substring(k + 1, m);
    return parts;
  }

  // Records are stored as "name$id%ip&port^"; returns {name, id, ip, port} of the record with this name.
  private String[] fetch(String name)
  {
    // Setting currentName first is what makes NameFilter select this name.
    currentName = name;
    try
    {
      this.enumeration = this.store.enumerateRecords(new NameFilter(), null, false);

      // The loop keeps the last matching record; when nothing matches, currentRecord keeps the
      // value from an earlier call.
      while (this.enumeration.hasNextElement())
        currentRecord = new String(this.enumeration.nextRecord());
    }
    catch (Exception e)
    {
    }
    String[] parts = { "", "", "", "" };


    currentRecord = currentRecord.substring(0, currentRecord.length());

    // Same split as splitByDelimiters, applied to currentRecord.
    int i = currentRecord.indexOf("$");

    int j = currentRecord.indexOf("%");
    int k = currentRecord.indexOf("&");
    int m = currentRecord.indexOf("^");

    parts[0] = currentRecord.substring(0, i);
    parts[1] = currentRecord.substring(i + 1, j);
    parts[2] = currentRecord.substring(j + 1, k);
    parts[3] = currentRecord.substring(k + 1, m);
    return parts;
  }

  public void setScreen(CameraSearchForm screen) {
    this.screen = screen;
  }
  class NameFilter
    implements RecordFilter
  {
    NameFilter()
    {
    }

    public boolean matches(byte[] candidate)
    {
      // Every record is split and its first field compared with currentName.
      String[] parts = splitByDelimiters(new String(candidate), "$", "%", "&", "^");

      return parts[0].equals(CameraMenu.currentName);
    }
  }

  /**
   * Matches records whose id field equals the static CameraMenu.currentName.
   */
  class IdFilter
    implements RecordFilter
  {
    public boolean matches(byte[] candidate)
    {
      return splitByDelimiters(new String(candidate), "$", "%", "&", "^")[1].equals(CameraMenu.currentName);
    }
  }

  class RecordOrderComparator
    implements RecordComparator
  {
    RecordOrderComparator()
    {
    }

    /**
     * Returns 1 (FOLLOWS) when the first string sorts lower, so enumerations list records in
     * descending string order.
     */
    public int compare(byte[] first, byte[] second)
    {
      int result = new String(first).compareTo(new String(second));

      if (result == 0)
        return 0;
      if (result < 0) {
        return 1;
      }
      return -1;
    }
  }
}
