package aldavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;

/**
 * Password prompt for a ControlCanvas. OK stores the text in the owner's key for its presetIndex
 * and passes it to ControlCanvas.worker. Cancel only changes the worker state.
 */
public class PasswordForm extends Form
  implements CommandListener
{
  ControlCanvas owner;
  String password = "";
  /**
   * Takes at most 8 characters. 65536 is TextField.PASSWORD added to ANY, so the input is masked.
   */
  TextField passwordField = new TextField("Enter Password :", "", 8, 65536);
  Spacer spacer = new Spacer(200, 58);

  public PasswordForm(ControlCanvas owner) {
    super("Please Enter Password:");
    this.owner = owner;
    try {
      buildForm();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.passwordField.setString(this.password);
  }

  private void buildForm() throws Exception {
    setCommandListener(this);
    addCommand(new Command("Cancel", 7, 1));
    addCommand(new Command("OK", 4, 1));
    this.passwordField.setPreferredSize(200, 44);


    append(this.spacer);
    append(this.passwordField);
    setTitle("");
  }

  public void commandAction(Command command, Displayable displayable) {
    // Type 7 is the Cancel command's EXIT type, and 4 is the OK command's type.
    if (command.getCommandType() == 7) {
      ControlCanvas.worker.state = 3;
      eCAMitTMIDlet.display.setCurrent(this.owner);
      // needsClear is set before repaint(), so the next paint sees it.
      this.owner.needsClear = true;
      this.owner.repaint();
    } else if (command.getCommandType() == 4) {
      // A presetIndex outside 1 to 4 stores no key, but the worker still gets the password.
      switch (this.owner.presetIndex) {
        case 1:
          this.owner.key1 = this.passwordField.getString();

          break;
        case 2:
          this.owner.key2 = this.passwordField.getString();

          break;
        case 3:
          this.owner.key3 = this.passwordField.getString();

          break;
        case 4:
          this.owner.key4 = this.passwordField.getString();
      }

      ControlCanvas.worker.password = this.passwordField.getString();
      ControlCanvas.worker.state = 4;

      eCAMitTMIDlet.display.setCurrent(this.owner);
      this.owner.needsClear = true;
      this.owner.repaint();
    }
  }
}
