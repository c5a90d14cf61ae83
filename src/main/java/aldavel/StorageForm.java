/*
 * Shows the size of the "aldaVel_image" record store in four uneditable fields: total space (used
 * plus available), used bytes, available bytes and the record count. The store is opened when the
 * form is built and stays open until Exit or Back closes it. Back returns to the screen given to
 * the constructor, and Exit quits through the MIDlet.
 */
package aldavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class StorageForm
    extends Form implements CommandListener {

  private RecordStore store;
  Displayable screen;
  private Form infoForm;
  TextField totalField = new TextField("", "", 15, TextField.UNEDITABLE);
  TextField usedField = new TextField("", "", 15, TextField.UNEDITABLE);
  TextField availableField = new TextField("", "", 15, TextField.UNEDITABLE);
  TextField imagesField = new TextField("", "", 15, TextField.UNEDITABLE);

  public StorageForm(Displayable screen) {
    super(LocalizedStrings.rmsInfoTitle);
    try {
      this.screen = screen;
      // Exceptions from init are printed, and the form is left partly filled; store stays null if
      // opening failed.
      init();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

 private void init() throws Exception {
    setCommandListener(this);
    addCommand(new Command(LocalizedStrings.exitButton, Command.EXIT, 1));
    addCommand(new Command(LocalizedStrings.backButton, Command.BACK, 1));
    // Passing true creates the store when it is absent.
    store = RecordStore.openRecordStore("aldaVel_image", true);
    int total ;
    int size ;
    int available ;
    int numRecords ;

    infoForm = new Form("RMS 資訊");

    append(totalField);
    append(usedField);
    append(availableField);
    append(imagesField);

    eCAMitTMIDlet.display.setCurrent(infoForm);


    totalField.setLabel(LocalizedStrings.totalSizeLabel);
    totalField.setPreferredSize(169, 40);

    usedField.setLabel(LocalizedStrings.usedSpaceLabel);
    usedField.setPreferredSize(169, 40);

    availableField.setLabel(LocalizedStrings.availableSpaceLabel);
    availableField.setPreferredSize(169, 40);

    imagesField.setLabel(LocalizedStrings.imagesStoredLabel);
    imagesField.setPreferredSize(169, 40);

    total = store.getSize() + store.getSizeAvailable();
    totalField.setString(Integer.toString(total));

    size = store.getSize() ;
    usedField.setString(Integer.toString(size));

    // This equals getSizeAvailable. With 2000 used and 8000 available, total is 10000, used is
    // 2000 and available is 10000 - 2000 = 8000.
    available = total - size;
    availableField.setString(Integer.toString(available));

    // The record count is shown as the number of stored images.
    numRecords = store.getNumRecords();
    imagesField.setString(Integer.toString(numRecords));
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.EXIT) {
      // Close failures are swallowed, so saveAndQuit runs either way.
      try{

      store.closeRecordStore();
      }catch (Exception e) {
        e.getMessage();
      }
      eCAMitTMIDlet.instance.saveAndQuit();
    }
    // Both ifs are checked, but EXIT and BACK are different types, so at most one branch runs per
    // command.
    if(command.getCommandType()==Command.BACK){
      try{ store.closeRecordStore(); }catch (Exception e) { e.getMessage(); }
      eCAMitTMIDlet.display.setCurrent(screen);
    }
  }
}
